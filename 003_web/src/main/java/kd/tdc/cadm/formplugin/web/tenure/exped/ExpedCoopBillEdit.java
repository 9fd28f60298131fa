/*
 * Drives the collaboration bill of a probation review, on which a handler scores exam items using
 * rating controls built at runtime. preOpenForm loads the bill, refuses to open it for a user who
 * is not a handler, and picks edit or view status from the collaboration status. beforeBindData
 * builds one label and one rating control per exam item, seeds each rating and the page cache with
 * the stored score, embeds a person card and fills the result dropdown. The page cache, keyed by
 * "rateap-" plus the exam item id, is the shared state: update writes rating changes into it, and
 * beforeDoOperation copies it into the entry rows on save or submit.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/**
 * 转正考察-协作单据
 */
public class ExpedCoopBillEdit extends HRDataBaseEdit implements RateListener {

    private static final TenureApplicationService tenureService =
            ServiceFactory.getService(TenureApplicationService.class);
    private static final CadmFormService cadmFormService =
            ServiceFactory.getService(CadmFormService.class);
    private static final ExpedCoopBillApplicationService expedCoopService =
            ServiceFactory.getService(ExpedCoopBillApplicationService.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        this.getModel().setValue("createdatenew", dataEntity.getDate("createtime"));
        Long id = dataEntity.getLong("id");
        // The lock string is passed to every rating control; any status other than to-be-handled
        // uses the longer list and also hides the save and submit buttons.
        String coopStatus = dataEntity.getString("coopstatus");  // 打开协作单数据待处理，则可以编辑，否则只能查看
        String lock = "view,submit,audit";

        if (!ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
            lock = "new,edit,view,submit,audit";
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit");

        }

        // Only the entries' exam item and score are loaded, which is what the conversion to
        // ExamItemBo reads.
        DynamicObject expedCoop =
                expedCoopService.queryExpedCoopBillById("entryentity.examitem,entryentity.score",
                        id);
        List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(expedCoop);
        FlexPanelAp flexPanelAp = createAp(examItemBoList, lock);

        Container flexPanel = (Container) this.getView().getControl("rateflex");
        // Adding the built controls to the existing container lets getControl find each rating by
        // key in the loop below; updateControlMetadata then sends the same metadata to the client.
        flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());

        // 5、打开页面时从后台设置评分
        for (ExamItemBo examItemBo : examItemBoList) {
            String examItemId = examItemBo.getExamItemId();
            BigDecimal score = examItemBo.getScore();
            String key = "rateap-" + examItemId;
            // Each stored score goes both to the cache, which save reads back, and to the rating
            // for display; for example, item id 7 with score 3.5 is cached under rateap-7 as
            // "3.5".
            this.getView().getPageCache().put(key, score.toString());
            Rate rate = this.getView().getControl(key);
            rate.setRateScore(score);
        }

        this.getView().updateControlMetadata("rateflex", flexPanelAp.createControl());

        // 6、显示人员卡片信息
        showPerInfoCardFlex(dataEntity);

        // 7、给协作结果设置下拉值
        setCoopResultCombo();

        // The date copy and the control setup above touch the model, so the flag is cleared to
        // keep a freshly opened bill from reading as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String coopStatus = this.getModel().getDataEntity().getString("coopstatus");
        // Each of the four markers is shown only when the status equals its enum number, so at
        // most one of them is visible and an unknown status shows none.
        this.getView().setVisible(ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus), "behandle");
        this.getView().setVisible(ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus), "completed");
        this.getView().setVisible(ExpedCoopStatusEnum.TERMINATED.getNumber().equals(coopStatus), "terminated");
        this.getView().setVisible(ExpedCoopStatusEnum.ABANDONED.getNumber().equals(coopStatus), "abandoned");
    }

    /**
     * Embeds the person information card in the personinfocardview container in view mode, passing
     * the tenure's depemp id, queried again by the tenure's key, and the bill's person id as
     * custom parameters.
     */
    private void showPerInfoCardFlex(DynamicObject dataEntity) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        DynamicObject tenureDy =
                tenureService.queryTenureOriginalOneById("depemp.id", dataEntity.getDynamicObject("tenure").getPkValue());
        showParameter.setCustomParam("depEmpId", tenureDy.getString("depemp.id"));
        showParameter.setCustomParam("personId", dataEntity.getString("person.id"));
        showParameter.getOpenStyle().setTargetKey("personinfocardview");
        this.getView().showForm(showParameter);
    }

    /**
     * 给协作结果设置下拉值
     */
    private void setCoopResultCombo() {
        // The options come from the exam result plan linked to the bill's plan, in entry order,
        // and each row's result string serves as both caption and value.
        DynamicObject examPlan = (DynamicObject) this.getModel().getValue("expedplan");
        Long examResultPlanId = examPlan.getDynamicObject("examresultplan").getLong("id");
        DynamicObject examResultPlan =
                expedCoopService.queryExamResultPlanByExamResultPlanId(examResultPlanId);
        ComboEdit comboEdit = (ComboEdit) this.getControl("coopresult");
        List<ComboItem> data = new ArrayList<>();
        DynamicObjectCollection resultPlanEntry = examResultPlan.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : resultPlanEntry) {
            String result = entryRow.getString("result");
            data.add(new ComboItem(new LocaleString(result), result));
        }
        comboEdit.setComboItems(data);

    }

    /**
     * 为动态创建的评分控件生成实例并注册评分监听
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        // Any key starting with "rateap-" gets a new Rate bound to this view with this plugin as
        // its listener, so that update receives its changes; other keys keep the superclass
        // result.
        String key = args.getKey();
        // 1、如果是评分控件，则设置监听器
        if (key.startsWith("rateap-")) {
            Rate rate = new Rate();
            rate.setKey(key);
            rate.setView(this.getView());
            rate.addRateListener(this);
            args.setControl(rate);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only save and submit copy scores: entry row i takes the cached string under rateap- plus
        // its exam item id, for example row 0 with item 7 and "4" gets score 4 in row 0.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            Map<String, String> rateScoreMap = this.getView().getPageCache().getAll();
            DynamicObjectCollection examItemScoreRows =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (int i = 0; i < examItemScoreRows.size(); i++) {
                DynamicObject row = examItemScoreRows.get(i);
                String examItemId = row.getDynamicObject("examitem").getString("id");
                String key = "rateap-" + examItemId;
                BigDecimal score = new BigDecimal(rateScoreMap.get(key));
                this.getModel().setValue("score", score, i);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "submit") && args.getOperationResult()
                .isSuccess()) {
            // On a successful submit the parent view gets the notification and the refresh,
            // sendFormAction is called with it, and only then is this form closed.
            IFormView parentView = this.getView().getParentView();
            parentView.showSuccessNotification(
                    ResManager.loadKDString("提交成功。", "ExpedCoopBillEdit_0", "tdc-cadm-formplugin",
                            new Object[0]));
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
            this.getView().close();

        }

    }

    /**
     * 构建评分容器
     */
    private FlexPanelAp createAp(List<ExamItemBo> examItemBoList, String lock) {
        // Starts a container keyed rateflex and adds a label numbered from 1, followed by a rating
        // control keyed by the exam item id with the lock, for each item; three items give six
        // children in label, rating order.
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("rateflex");

        int index = 1;
        for (ExamItemBo examItemBo : examItemBoList) {
            String examItemId = examItemBo.getExamItemId();
            // 考察项目标签、评分控件
            LabelAp labelAp = cadmFormService.createLabelAp(index, examItemBo);
            containerAp.getItems().add(labelAp);

            RateAp rateAp = cadmFormService.createRateAp(examItemId, lock);
            containerAp.getItems().add(rateAp);

            index++;
        }
        return containerAp;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter baseShowParameter = (BillShowParameter) e.getSource();
        // A non-empty formPkId custom parameter overrides the primary key; the key is then cast to
        // Long for the query, so it must be a Long at this point.
        String pkId = (String) baseShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            baseShowParameter.setPkId(Long.valueOf(pkId));
        }
        DynamicObject expedCoopDy =
                expedCoopService.queryExpedCoopBillById("coopstatus,coophandler,person.name",
                        (Long) baseShowParameter.getPkId());
        String expedCoopStatus = expedCoopDy.getString("coopstatus");
        // Handler user ids are read from the fbasedataid_id field of each handler row.
        List<Long> handlerIds =
                expedCoopDy.getDynamicObjectCollection("coophandler").stream().map(value -> value.getLong("fbasedataid_id")).collect(
                        Collectors.toList());

        // 查看状态，界面不可编辑
        if (ExpedCoopStatusEnum.isViewStatus(expedCoopStatus)) {
            baseShowParameter.setStatus(OperationStatus.VIEW);
        }

        baseShowParameter.setCaption(ResManager.loadKDString(
                "转正考察协作-%s", "ExpedCoopBillEdit_3", "tdc-cadm-formplugin",
                new Object[]{expedCoopDy.getString("person.name")}));

        //        获取当前人用户id
        long currUserId = RequestContext.get().getCurrUserId();

        // Opening is cancelled with a message when the current user's id is not among the handler
        // ids; the status below is still set either way.
        if (!handlerIds.contains(currUserId)) {
            // 不是单据上的处理人
            e.setCancelMessage(
                    ResManager.loadKDString("您不是当前单据的处理人，无法访问该单据。", "ExpedCoopBillEdit_1",
                            "tdc-cadm-formplugin", new Object[0]));
            e.setCancel(true);
        }

        // The final status depends only on the to-be-handled check, edit for that status and view
        // for every other, and it replaces the view status set above.
        boolean opStatus = ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(expedCoopStatus);
        baseShowParameter.setStatus(opStatus ? OperationStatus.EDIT : OperationStatus.VIEW);
    }

    @Override
    public void update(RateEvent rateEvent) {
        Control rate = (Control) rateEvent.getSource();
        String key = rate.getKey();
        Number rateScore = rateEvent.getRateScore();
        this.getView().getPageCache().put(key, rateScore.toString());
    }
}
