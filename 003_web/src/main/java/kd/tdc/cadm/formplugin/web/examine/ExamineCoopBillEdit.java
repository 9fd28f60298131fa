/*
 * Edit plugin for the examination collaboration bill, where a handler scores each exam item with a
 * rate control. preOpenForm opens the bill by an optional "formPkId" param and cancels the open
 * for users not listed in the handler id text. It opens in edit status only when the bill is to be
 * handled. beforeBindData builds one label and one rate control per exam item into the "rateflex"
 * panel and seeds each score in the page cache under "rateap-" plus the item id; it also fills the
 * head, person and appoint panels, the remaining days and the result choices. Rate changes reach
 * update, which rewrites the cache entry, and save or submit copies the cached scores into the
 * entry rows.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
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
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.common.constants.AppointCommonConstants;

/**
 * 【类简介】
 * 考察协作评分页面
 *
 */
public class ExamineCoopBillEdit extends HRCoreBaseBillEdit implements RateListener {

    private static final CadmFormService cadmFormService =
            ServiceFactory.getService(CadmFormService.class);
    private static final ExamCoopBillApplicationService examCoopBillApplicationService =
            ServiceFactory.getService(ExamCoopBillApplicationService.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long id = dataEntity.getLong("id");
        String coopStatus = dataEntity.getString("coopstatus");
        // Lock string passed to each rate control. A to-be-handled bill locks only view, submit
        // and audit. Any other status adds new and edit and hides the save and submit buttons.
        String lock = "view,submit,audit";
        if (!ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
            lock = "new,edit,view,submit,audit";
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit"});
        }

        // Loads only each entry row's exam item and score to build the rating controls.
        DynamicObject examCoop = examCoopBillApplicationService.queryExamCoopBillById(
                "entryentity.examitem,entryentity.score", id);
        // 构建考察方案项评分包装类
        List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(examCoop);
        // 使用考评构建成平铺包装类
        FlexPanelAp flexPanelAp = createAp(examItemBoList, lock);
        // 把控件加到容器中
        Container flexPanel = (Container) this.getView().getControl("rateflex");
        // The built panel's runtime children are appended to the live "rateflex" container.
        // updateControlMetadata after the loop then sends the panel layout to the client.
        flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        // 加载考评数据
        for (ExamItemBo examItemBo : examItemBoList) {
            String examItemId = examItemBo.getExamItemId();
            BigDecimal score = examItemBo.getScore();
            // 先初始化缓存数据
            String key = "rateap-" + examItemId;
            // Cache keys equal the rate control keys, so update and beforeDoOperation can map a
            // control back to its exam item. Each item must carry a score because toString is
            // called on it.
            this.getView().getPageCache().put(key, score.toString());
            // 设置评分卡数据
            Rate rate = (Rate) this.getView().getControl(key);
            rate.setRateScore(score);
        }
        this.getView().updateControlMetadata("rateflex",
                flexPanelAp.createControl());

        Map<String, Object> customParams = buildCustomParams();
        cadmFormService.showBillHead(this.getView(), "headbillinfo", customParams);
        // 人员卡片数据注入
        cadmFormService.showPersonInfoCard(this.getView(), "personcardflex");
        cadmFormService.showAppointInfoFlex(this.getView(), "tabpageap");

        cadmFormService.showPersonInfoFlex(this.getView(), "tabpageap1");
        // 更新标签页名称
        cadmFormService.updateAppointInfoTabPageName(this.getView(), "tabpageap");
        // 计算剩余天数
        this.calculateRemainingDays(dataEntity);
        setCoopResultCombo();
        // 设置状态标签值
        this.getModel().setValue("coopstatuslab",
                ExamCoopStatusEnum.getEnumByVal(coopStatus).getName());
        // Clears the changed flag raised by the setValue calls above, so opening the bill alone
        // does not count as an edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 构造参数
     *
     * @return 自定义参数
     */
    private Map<String, Object> buildCustomParams() {
        DynamicObject bill = this.getModel().getDataEntity();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("billno", bill.getString("billno"));
        DynamicObject nominateBill = bill.getDynamicObject("nominatebill");
        customParams.put("appointtype",
                nominateBill.getString("appointtype.name"));
        customParams.put("orgname", nominateBill.getString("org.name"));
        customParams.put("billtypename",
                ResManager.loadKDString("考察协作", "ExamineCoopBillEdit_2",
                        "tdc-cadm-formplugin", new Object[0]));
        // getEnumByVal is used without a null check, so coopstatus must be a known status value.
        ExamCoopStatusEnum coopStatusEnum = ExamCoopStatusEnum
                .getEnumByVal(bill.getString("coopstatus"));
        customParams.put("statusname", coopStatusEnum.getName());
        customParams.put("statustype", coopStatusEnum.getStatusType());
        DynamicObject handler = bill.getDynamicObject("handler");
        // Handler name and number are added only when a handler is set; otherwise the header gets
        // no handler keys.
        if (!Objects.isNull(handler)) {
            String handlerName = handler.getString("name");
            String handlerNumber = handler.getString("number");
            customParams.put("handlername", handlerName);
            customParams.put("handlernumber", handlerNumber);
        }
        customParams.put("handletime", bill.getDate("handletime"));
        String applyType = bill.getString("nominatebill.applytype");
        // True only when the nominate bill's apply type equals the FAST value; a null apply type
        // gives false.
        customParams.put("isfastapply", ApplyTypeEnum.FAST.getVal().equals(applyType));
        return customParams;
    }

    /**
     * Fills the coop result drop-down from the result plan linked to the bill's exam plan. Each
     * entry row's result text becomes both caption and value, in entry order.
     */
    private void setCoopResultCombo() {
        DynamicObject examPlan = (DynamicObject) this.getModel().getValue("examplan");
        // The bill must have an exam plan with a result plan set, because both are dereferenced
        // directly.
        Long examResultPlanId = examPlan.getDynamicObject("examresultplan").getLong("id");
        DynamicObject examResultPlan =
                examCoopBillApplicationService.queryExamResultPlanByExamResultPlanId(examResultPlanId);
        ComboEdit comboEdit = this.getControl("coopresult");
        List<ComboItem> data = new ArrayList<>();
        DynamicObjectCollection resultPlanEntry =
                examResultPlan.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : resultPlanEntry) {
            String result = entryRow.getString("result");
            data.add(new ComboItem(new LocaleString(result), result));
        }
        comboEdit.setComboItems(data);
    }

    private void calculateRemainingDays(DynamicObject dataEntity) {
        // 计算剩余天数
        String coopStatus = dataEntity.getString("coopstatus");
        // Remaining days apply only to to-be-handled bills; any other status shows "-".
        if (ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
            long dateTime = calculateLatestCompletionTimeMills(dataEntity);
            long remainingTimeMillis = dateTime - System.currentTimeMillis();
            // Rounded half up to one decimal. For example, one and a half days' worth of
            // milliseconds gives 1.5. A deadline already passed gives a negative value.
            BigDecimal remainingDays = BigDecimal.valueOf(remainingTimeMillis)
                    .divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
            this.getModel().setValue("remainingdays", remainingDays.toString());
        } else {
            this.getModel().setValue("remainingdays", "-");
        }
    }

    /**
     * 计算最新的完成时间
     * 基于单据创建时间和考察方案完成时限,完成时限以天为单位
     *
     * @param dataEntity 单据实体
     *
     * @return 时间戳的毫秒数
     */
    private long calculateLatestCompletionTimeMills(DynamicObject dataEntity) {
        // 获取表单创建时间
        Date createTime = dataEntity.getDate("createtime");
        // 获取完成时限（天）
        BigDecimal examSla = dataEntity.getBigDecimal("examsla");
        // Deadline is creation time plus examsla days in milliseconds. Fractional days count until
        // longValue truncates the product, so examsla 2.5 adds two and a half days. Both
        // createtime and examsla must be set.
        return createTime.getTime() + examSla.multiply(AppointCommonConstants.MILLISECONDS_IN_A_DAY).longValue();
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();

        // Each dynamic "rateap-" key gets a new Rate bound to the view with this plugin as
        // listener, so rating changes reach update.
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
        // On save or submit, scores come from the page cache rather than the controls. Each entry
        // row looks up "rateap-" plus its item id and writes the value to that row's score. A row
        // with no cache entry makes new BigDecimal throw.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            boolean hasZero = false;
            // 从缓存里获取数据，设置各项目的评分
            Map<String, String> rateScoreMap = this.getView().getPageCache().getAll();
            DynamicObjectCollection examItemScoreRows = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            for (int i = 0; i < examItemScoreRows.size(); i++) {
                DynamicObject row = examItemScoreRows.get(i);
                String examItemId = row.getDynamicObject("examitem").getString("id");
                String key = "rateap-" + examItemId;
                // 设置评分数据到后台模型中
                BigDecimal score = new BigDecimal(rateScoreMap.get(key));
                this.getModel().setValue("score", score, i);
                if (BigDecimal.ZERO.compareTo(score) == 0) {
                    hasZero = true;
                }
            }
        }
    }

    /**
     * Builds a panel layout that pairs, for each exam item in list order, a numbered label and a
     * rate control keyed by item id with the given lock.
     */
    private FlexPanelAp createAp(List<ExamItemBo> examItemBoList, String lock) {
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("rateflex");
        // 序号计数器
        int index = 1;
        for (ExamItemBo examItemBo : examItemBoList) {
            // 构造一个标签
            String examItemId = examItemBo.getExamItemId();
            LabelAp labelAp = cadmFormService.createLabelAp(index, examItemBo);
            containerAp.getItems().add(labelAp);
            // 构造一个评分控件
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
        // When the "formPkId" custom param is non-empty, it replaces the primary key the form
        // opens.
        String pkId = (String) baseShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            baseShowParameter.setPkId(pkId);
        }
        // The primary key must be numeric text; it is parsed to load the status, handler id text
        // and person.
        Long id = Long.valueOf(baseShowParameter.getPkId().toString());
        DynamicObject bill = examCoopBillApplicationService.queryExamCoopBillById(
                "coopstatus,handleridtxt,person", id);
        String examineCoopStatus = bill.getString("coopstatus");
        // 校验：检查当前用户是否为处理人
        String handlerIdTxt = bill.getString("handleridtxt");
        // The user id is compared as text against the digit runs of handlerIdTxt, split on any
        // non-digit characters. For example, "101;202" yields 101 and 202.
        String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
        // The open is cancelled with a message when the current user id is not one of the ids in
        // the handler id text.
        if (!Arrays.asList(handlerIdTxt.split("\\D+")).contains(currUserId)) {
            e.setCancelMessage(ResManager
                    .loadKDString("您不是当前单据的处理人，无法访问该单据", "ExamineCoopBillEdit_1", "tdc-cadm-formplugin",
                            new Object[0]));
            e.setCancel(true);
        }
        // Only a to-be-handled bill opens in edit status; every other status opens in view status.
        boolean opStatus = ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(examineCoopStatus);
        baseShowParameter.setStatus(opStatus ? OperationStatus.EDIT : OperationStatus.VIEW);
        String personName = bill.getString("person.name");
        // The caption shows the examined person's name after the localized title.
        String caption = ResManager.loadKDString("考察协作-{0}", "ExamineCoopBillEdit_3",
                "tdc-cadm-formplugin", new Object[] {personName});
        baseShowParameter.setCaption(caption);
    }

    @Override
    public void update(RateEvent rateEvent) {
        // Stores the latest score under the control's key, the same key beforeBindData seeded, so
        // save reads the value chosen on the page.
        Control rate = (Control) rateEvent.getSource();
        String key = rate.getKey();
        Number rateScore = rateEvent.getRateScore();
        this.getView().getPageCache().put(key, rateScore.toString());
    }
}
