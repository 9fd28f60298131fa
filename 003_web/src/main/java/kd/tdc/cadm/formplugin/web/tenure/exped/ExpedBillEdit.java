/*
 * Drives the edit form of a confirmation-exam bill: it fills defaults on new bills, loads the coop
 * bills linked to the bill's id, and turns them into entry rows, a tabbed panel of rating controls
 * and a count of results. beforeBindData builds that panel at runtime, and onGetControl supplies
 * the Rate objects behind its "rateap-" keys, so the two must stay in step. afterBindData and
 * preOpenForm choose panels, status badges, caption and view status from expedstatus. Start,
 * finish and stop operations open modal windows whose close callbacks, keyed by the operation key,
 * call the services and refresh the form, while save and urge sync the tenure record or reload the
 * entry.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.CallRuleEngineService;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamPlanTypeEnum;
import kd.tdc.cadm.bussiness.domain.exped.entity.ExpedCoopBo;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;

/**
 * 转正考察单编辑
 */
public class ExpedBillEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Service handles are looked up once, when the class loads, and shared by every instance of
     * the plugin; none of these fields holds per-form state.
     */
    private static final CallRuleEngineService ruleService = ServiceFactory.getService(CallRuleEngineService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final ExamineFormService examineFormService = ServiceFactory.getService(ExamineFormService.class);
    private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);
    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);
    private static final ExpedCoopBillApplicationService expedCoopService = ServiceFactory.getService(ExpedCoopBillApplicationService.class);
    private static final CadmFormService cadmService = ServiceFactory.getService(CadmFormService.class);
    private static final TenureFormService TENURE_FORM_SERVICE = FormServiceFactory.getService(TenureFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Hyperlink clicks in the coop entry grid are routed to hyperLinkClick, which acts only on
        // the urge column.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        // Opening the person picker is intercepted by beforeF7Select, which redirects the user to
        // the tenure picker instead.
        BasedataEdit basedataEdit = this.getView().getControl("person");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The "false" marker is written only after custom params have been applied below, so a
        // later new-data event on the same page returns here and skips every default, creator and
        // createtime included.
        String isDefault = this.getPageCache().get("isDefault");
        if (HRStringUtils.equals(isDefault,"false")){
            return;
        }

        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
        this.getModel().setValue("createtime", new Date());

        // Person and tenure are taken as given from the caller's custom params; with no custom
        // params only creator and createtime are filled and no marker is cached.
        if (!CollectionUtils.isEmpty(customParams)) {
            // 避免重复赋默认值
            this.getPageCache().put("isDefault", "false");
            this.getModel().setValue("person", customParams.get("person"));
            this.getModel().setValue("tenure", customParams.get("tenure"));
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        DynamicObject dataEntity = this.getModel().getDataEntity();

        //  获取转正单对应的转正考察数据并处理
        Long expedId = dataEntity.getLong("id");
        // Coop bills that are not completed come back with their result, comment and item scores
        // blanked (see getExpedCoopDataByExpedId), so an unfinished exam shows no partial ratings.
        DynamicObject[] coopBills = this.getExpedCoopDataByExpedId(expedId);
        if (coopBills.length > 0) {
            List<ExpedCoopBo> expedCoopBos = parseCoopBills(coopBills);

            // 显示转正考察单据体以及考察结果
            setExpedCoopEntryVisible(true);
            loadExamCoopEntry(expedCoopBos);
            // 根据考察部分创建考察结果评分点位
            FlexPanelAp flexPanelAp = createAp(expedCoopBos);
            Container flexPanel = this.getView().getControl("examdetailsflex");
            flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
            // 为每个点位的评分设置参数
            List<ExamItemBo> examItemBoList = expedCoopBos.stream().map(ExpedCoopBo::getExamItemBoList)
                    .flatMap(Collection::stream).collect(Collectors.toList());
            // Each exam item maps to one Rate control keyed "rateap-" plus the item id, the same
            // key createAp gives the rating metadata, so a change to either key format must be
            // made in both places.
            for (ExamItemBo examItemBo : examItemBoList) {
                String examItemId = examItemBo.getExamItemId();
                BigDecimal score = examItemBo.getScore();
                Rate rate = this.getView().getControl("rateap-" + examItemId);
                rate.setRateScore(score);
            }
            this.getView().updateControlMetadata("examdetailsflex",flexPanelAp.createControl());

            // 获取考察统计结果
            setResultStatistics(expedCoopBos);
            // 默认选中第一个发起的考察
            Tab tab = this.getControl("examdetailstabap");
            // Tab pages are added in the order of the coop bills returned by the query, so the
            // first tab selected here belongs to the first coop bill in that result.
            List<Control> items = tab.getItems();
            if (!CollectionUtils.isEmpty(items)) {
                String key = items.get(0).getKey();
                tab.selectTab(key);
            }
        } else {
            // 不显示转正考察单据体以及考察结果
            setExpedCoopEntryVisible(false);
        }
        // Loading the entry writes values through the model; clearing the dirty flag keeps simply
        // opening a bill from counting as an unsaved edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity();

        /**
         * 考察配比默认为-
         * */
        if (HRStringUtils.isEmpty(dataEntity.getString("expedcoopratio"))) {
            dataEntity.set("expedcoopratio", "-");
        }
        String expedStatus = dataEntity.getString("expedstatus");
        DynamicObject person = dataEntity.getDynamicObject("person");
        /**
         * 转正考察单据状态为“待启动”，或者没有 人员属性定位信息和关联转正信息的不显示转正定位信息卡
         */
        if (ExpedStatusEnum.NOT.getNumber().equals(expedStatus)) {
            this.getView().setVisible(Boolean.FALSE, "headflexview");
            if (Objects.isNull(person)) {
                this.getView().setVisible(Boolean.FALSE, "personinfocardedit");
            }
        } else if (HRStringUtils.isEmpty(expedStatus)) {
            this.getModel().setValue("expedstatus", ExpedStatusEnum.NOT.getNumber());
        } else {
            this.getModel().setValue("billnocopy", dataEntity.getString("billno"));
            this.getModel().setValue("orgcopy", dataEntity.getDynamicObject("org").getString("name"));
            this.getModel().setValue("createtimecopy",dataEntity.getDate("createtime"));
            this.getModel().setValue("createdatenew",dataEntity.getDate("createtime"));
            this.getModel().setValue("creatorcopy",dataEntity.get("creator"));
            this.getView().setVisible(Boolean.FALSE, "headflexedit");
            showPerInfoCardFlex(dataEntity,"personinfocardview");
        }

        // The edit card is loaded whenever a person is set, whatever the status, in addition to
        // the view card loaded above for later statuses.
        if (!Objects.isNull(person)) {
            showPerInfoCardFlex(dataEntity,"personinfocardedit");
        }

        // 根据申请状态设置相应的已办样式
        this.getView().setVisible(ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus), "bestart");
        this.getView().setVisible(ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus), "inexplore");
        this.getView().setVisible(ExpedStatusEnum.COMPLETE.getNumber().equals(expedStatus), "finishstatus");
        this.getView().setVisible(ExpedStatusEnum.TERMINATED.getNumber().equals(expedStatus), "stopstatus");
        this.getModel().setDataChanged(false);
    }

    /**
     * 在指定容器中显示人员信息卡
     */
    private void showPerInfoCardFlex(DynamicObject dataEntity,String targetKey) {
        // Opens the appointment base-info form in view mode inside the target container. The
        // bill's tenure must be set, because its primary key is used to look up the
        // department-employee id passed as depEmpId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("depemp.id",dataEntity.getDynamicObject("tenure").getPkValue());
        // 传递人机关系Id
        showParameter.setCustomParam("depEmpId", tenureDy.getString("depemp.id"));
        // 传递人员Id
        showParameter.setCustomParam("personId", dataEntity.getString("person.id"));
        showParameter.getOpenStyle().setTargetKey(targetKey);
        this.getView().showForm(showParameter);
    }

    private DynamicObject[] getExpedCoopDataByExpedId(Long expedId) {
        // This property list has to cover every field read later from the coop bills:
        // parseCoopBills reads status, item group, take time, create time, result and comment, and
        // the entry's exam items and scores are turned into ExamItemBo objects.
        String selectProperties = "coopstatus,expedplan,coopresult,coopcomment,expedsla,createtime,cooptaketime,itemgroup,entryentity.examitem,entryentity.score";
        DynamicObject[] expedCoopBills = expedCoopService.queryNotAbandonedDataByExpedId(selectProperties, expedId);

        // For every coop bill not in COMPLETED status, the result and comment are emptied and each
        // entry score is set to 0. The change is made on the loaded objects only; nothing in this
        // method saves them.
        Arrays.stream(expedCoopBills).forEach((value) -> {
            // 没有考察完成，清空历史考察结果信息
            if (!ExpedCoopStatusEnum.COMPLETED.getNumber().equals(value.getString("coopstatus"))) {
                value.set("coopresult", "");
                value.set("coopcomment", "");
                DynamicObjectCollection entryEntity = value.getDynamicObjectCollection("entryentity");
                entryEntity.forEach((element) -> {
                    element.set("score", 0);
                });
            }
        });
        return expedCoopBills;
    }

    // 显示转正考察单据体以及考察结果
    private void setExpedCoopEntryVisible(boolean visible) {
        // Passing true shows the coop entry, info, detail and rating panels and hides the empty
        // placeholder; passing false does the reverse.
        this.getView().setVisible(visible, new String[]{"entryentity", "expedinfoflex", "expeddetailflex", "examdetailsflex"});
        this.getView().setVisible(!visible, new String[]{"emptyexpedcoopflex"});

        String expedStatus = this.getModel().getDataEntity().getString("expedstatus");

        // nodataflex is hidden first and shown again only for a completed or terminated bill
        // without coop bills. Example: status COMPLETE and visible false shows nodataflex, while
        // IN_EXAMINE and visible false shows only emptyexpedcoopflex. For completed or terminated
        // bills recordsflex is disabled whatever the value of visible.
        this.getView().setVisible(false, new String[]{"nodataflex"});
        // 如果考察状态为完成、终止 而且无考察单据体数据，应该显示无考察单据体flex
        if (ExpedStatusEnum.COMPLETE.getNumber().equals(expedStatus) || ExpedStatusEnum.TERMINATED.getNumber().equals(expedStatus)) {
            this.getView().setVisible(!visible, new String[]{"nodataflex"});
            this.getView().setEnable(false, new String[]{"recordsflex"});
        }
    }

    private void setResultStatistics(List<ExpedCoopBo> expedCoopBos) {
        // 按考察结果分组统计数量
        Map<String, Long> resultStatisticsMap = expedCoopBos.stream()
                .map(ExpedCoopBo::getCoopResult)
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        String resultStatisticsStr = resultStatisticsMap.entrySet()
                .stream()
                .map(entry -> MessageFormat.format("{0} {1}", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("     "));

        // 注意，如果没有数据，resultStatisticsStr会是""，需要给一个默认值"-"
        Label resultStatisticsLabel = this.getControl("resultstatistics");
        if (HRStringUtils.isEmpty(resultStatisticsStr)) {
            resultStatisticsStr = "-";
        }
        resultStatisticsLabel.setText(resultStatisticsStr);
    }

    // 展示转正考察单据体
    private void loadExamCoopEntry(List<ExpedCoopBo> expedCoopBos) {
        // All existing rows are removed first, so a reload after urging replaces the rows rather
        // than adding to them; row i is filled from list element i.
        this.getModel().deleteEntryData("entryentity");
        int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", expedCoopBos.size());
        for (int i = 0; i < indexArr.length; i++) {
            ExpedCoopBo expedCoopBo = expedCoopBos.get(i);
            this.getModel().setValue("expedcoop", expedCoopBo.getCoopId(), indexArr[i]);
            // remainingdays is null for any coop bill not waiting to be handled, as
            // calculateRemainingDays returns null then.
            this.getModel().setValue("remainingdays", expedCoopBo.getRemainingDays(), indexArr[i]);
            this.getModel().setValue("coopresultvalue", expedCoopBo.getCoopResult(), indexArr[i]);
            this.getModel().setValue("coopcomment", expedCoopBo.getCoopComment(), indexArr[i]);
            // 处于待处理状态的考察合作单可催办
            boolean canUrge = HRStringUtils.equals(expedCoopBo.getCoopStatus(), ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber());
            // Rows that cannot be urged get an empty string, so their link cell shows no text; the
            // label is loaded as a localized resource.
            this.getModel().setValue("urge", canUrge ? ResManager.loadKDString("催办", "ExpedBillEdit_0", "tdc-cadm-formplugin") : "", indexArr[i]);
            List<ExamItemBo> examItemBoList = expedCoopBo.getExamItemBoList();
            // Item ids are stored as strings and parsed with Long.valueOf to fill the multi-select
            // planexpeditem field, so a non-numeric id would throw NumberFormatException here.
            Object[] examItemIdArr = examItemBoList.stream().map(item -> Long.valueOf(item.getExamItemId())).toArray();
            this.getModel().setValue("planexpeditem", examItemIdArr, indexArr[i]);
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The rating controls are created at runtime and are not in the form's static layout, so
        // any key starting with "rateap-" is answered with a new Rate bound to this view;
        // beforeBindData depends on this to set scores.
        if (key.startsWith("rateap-")) {
            Rate rate = new Rate();
            rate.setKey(key);
            rate.setView(this.getView());
            e.setControl(rate);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // A save on a bill with an empty or "not started" status moves it to "to be examined"
        // before the save runs, so the saved record, and the status synced to the tenure in
        // afterDoOperation, both carry the new value.
        if (HRStringUtils.equals(formOperate.getOperateKey(), "save")) {
            String expedStatus = this.getModel().getDataEntity().getString("expedstatus");
            if (HRStringUtils.isEmpty(expedStatus) || ExpedStatusEnum.NOT.getNumber().equals(expedStatus)) {
                this.getModel().setValue("expedstatus", ExpedStatusEnum.TO_BE_EXAMINE.getNumber());

            }
        }
    }

    private FlexPanelAp createAp(List<ExpedCoopBo> expedCoopBos) {
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("examdetailsflex");
        TabAp tabAp = new TabAp();
        tabAp.setKey("examdetailstabap");
        // A tab page is created for every coop bill, keyed and named by its item group name;
        // within a page the labels are numbered from 1, and each label is followed by its rating
        // control.
        tabAp.setTabStyle(3);
        for (ExpedCoopBo expedCoopBo : expedCoopBos) {
            String itemGroupName = expedCoopBo.getItemGroupName();
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("examdetailstabpageap-" + itemGroupName);
            tabPageAp.setName(new LocaleString(itemGroupName));
            List<ExamItemBo> examItemBoList = expedCoopBo.getExamItemBoList();
            int index = 1;
            // 根据评分点生成评分点名称和评分组件
            for (ExamItemBo examItemBo : examItemBoList) {
                String examItemId = examItemBo.getExamItemId();
                LabelAp labelAp = cadmFormService.createLabelAp(index, examItemBo);
                tabPageAp.getItems().add(labelAp);

                // The rating control takes the exam item id, from which the "rateap-" key used by
                // beforeBindData and onGetControl is formed.
                RateAp rateAp = cadmFormService.createRateAp(examItemId, "new,edit,view,submit,audit");
                tabPageAp.getItems().add(rateAp);
                index++;
            }
            tabAp.getItems().add(tabPageAp);
        }
        containerAp.getItems().add(tabAp);
        return containerAp;
    }


    private List<ExpedCoopBo> parseCoopBills(DynamicObject[] coopBills) {
        // 解析转正考察合作单并组装成转正考察合作实体
        List<ExpedCoopBo> expedCoopBos = new ArrayList<>(coopBills.length);
        // One timestamp is taken for all coop bills, so their remaining days are measured from the
        // same moment.
        Date currentDate = new Date();
        for (DynamicObject coopBill : coopBills) {
            Long coopBillId = coopBill.getLong("id");
            // Every coop bill needs an item group, since its name is read without a null check and
            // is also used in the tab key.
            String itemGroupName = coopBill.getDynamicObject("itemgroup").getString("name");
            BigDecimal examSla = coopBill.getBigDecimal("cooptaketime");
            Date createTime = coopBill.getDate("createtime");
            String coopResult = coopBill.getString("coopresult");
            String coopComment = coopBill.getString("coopcomment");
            String coopStatus = coopBill.getString("coopstatus");
            BigDecimal remainingDays = calculateRemainingDays(currentDate, createTime, examSla, coopStatus);

            List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(coopBill);

            ExpedCoopBo expedCoopBo = new ExpedCoopBo(coopBillId, itemGroupName, coopResult, coopComment, remainingDays, examItemBoList, coopStatus);
            expedCoopBos.add(expedCoopBo);
        }
        return expedCoopBos;
    }

    // 计算剩余考察天数
    private BigDecimal calculateRemainingDays(Date currentDate, Date createTime, BigDecimal examSla, String coopStatus) {
        // Only a coop bill waiting to be handled gets a value. Elapsed milliseconds are divided by
        // the day constant to one decimal place, rounding half up, and subtracted from the allowed
        // days. Example: created 36 hours ago with 5 allowed days gives 129,600,000 ms = 1.5 days,
        // so 3.5; an overdue bill yields a negative number.
        if (ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
            long num = currentDate.getTime() - createTime.getTime();
            BigDecimal costTimeMills = BigDecimal.valueOf(num);
            BigDecimal costDay = costTimeMills.divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
            return examSla.subtract(costDay);
        }
        return null;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // 仅处理催办列的超链接
        if ("urge".equals(fieldName)) {
            DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
            long examCoopId = entryRow.getDynamicObject("expedcoop").getLong("id");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("id", String.valueOf(examCoopId));
            this.getView().invokeOperation("donothing_urge", operateOption);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        // Direct person selection is cancelled and the tenure picker is opened instead, so the
        // person is only filled from the chosen tenure in propertyChanged.
        if (HRStringUtils.equals(fieldName,"person")) {
            event.setCancel(true);
            BasedataEdit control = this.getControl("tenure");
            control.click();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        /**
         * 如果转正改变，人员定位信息也随之联动
         * */
        if (HRStringUtils.equals(name,"tenure") && !Objects.isNull(this.getModel().getValue("tenure"))) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change in the set is read, and its new value is taken as the tenure
            // reference for the lookup.
            DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
            // The person is read from the tenure record stored for that id, and the edit card is
            // shown again and reloaded for the new person.
            DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("person",newValue.getPkValue());
            this.getModel().setValue("person",tenureDy.get("person"));
            cadmService.setPropertyNotDataChanged(this.getModel(),new String[]{"tenure"});
            this.getView().setVisible(Boolean.TRUE,"personinfocardedit");
            showPerInfoCardFlex(this.getModel().getDataEntity(),"personinfocardedit");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 同步转正中的转正考察信息
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // After a successful save, the status and coop ratio are pushed to the linked tenure
            // record and the result is set to a single space; a refresh then reloads the bill from
            // storage.
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("expedstatus", dataEntity.getString("expedstatus"));
            paramMap.put("expedcoopratio", dataEntity.getString("expedcoopratio"));
            // 初始化考察结果
            paramMap.put("expedresult", " ");
            // 处理转正单关联考察信息
            long tenureId = dataEntity.getDynamicObject("tenure").getLong("id");
            tenureService.updateExpedBillInfo(tenureId, dataEntity.getLong("id"), paramMap);
            this.getView().invokeOperation("refresh");
        }

        if ("donothing_startexped".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject tenureDy = dataEntity.getDynamicObject("tenure");
            // The creator is copied onto the in-memory tenure reference before rule matching, and
            // that same reference is serialized into the start window below, so the creator
            // travels with it.
            tenureDy.set("creator",dataEntity.get("creator"));
            List<Long> planIds = ruleService.matchExpedPlan(tenureDy);
            // Matched plans are narrowed to those controlled for the bill's org and of the
            // positive-exam type; with none left, a message is shown and the method returns before
            // any window opens.
            List<Long> ids = examineFormService.getControlledExamPlanData(planIds,this.getModel().getDataEntity().getLong("org.id"), ExamPlanTypeEnum.POSITIVE_EXAM);
            if (CollectionUtils.isEmpty(ids)){
                this.getView().showMessage(ResManager.loadKDString("未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确","ExpedBillEdit_6","tdc-cadm-formplugin"),MessageTypes.Image_m,null);
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("tenure", SerializationUtils.serializeToBase64(dataEntity.getDynamicObject("tenure")));
            parameter.setCustomParam("id", dataEntity.getLong("id"));
            // The start window is told it is a restart only when the bill already has coop rows
            // and is in the "in examination" status.
            boolean isRestartExamCoop = !dataEntity.getDynamicObjectCollection("entryentity").isEmpty() &&
                    ExpedStatusEnum.IN_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"));
            parameter.setCustomParam("isRestartExamCoop", isRestartExamCoop);
            // 设置转正考察单Id,单据类型
            parameter.setFormId("cadm_startexped");

            parameter.setCustomParam("expedplan", ids);
            parameter.setFormId("cadm_startexped");
            // 设置窗口模型
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The operation key becomes the callback's action id, which closedCallBack uses to
            // choose the "donothing_startexped" branch.
            parameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            // 弹出启动转正窗口
            this.getView().showForm(parameter);
        }

        if ("donothing_urge".equals(operateKey) && args.getOperationResult().isSuccess()) {

            // A successful urge reloads only the coop entry rows; the rating panel and the result
            // statistics are left as they were.
            Long id = (Long)this.getModel().getValue("id");
            DynamicObject[] examCoopArr = this.getExpedCoopDataByExpedId(id);
            List<ExpedCoopBo> expedCoopBos = parseCoopBills(examCoopArr);
            loadExamCoopEntry(expedCoopBos);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this,operateKey));

        if ("donothing_finishexped".equals(operateKey) && args.getOperationResult().isSuccess()){
            // Finishing is allowed only for bills that are "to be examined" or "in examination";
            // any other status gets an error notification and no window.
            if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))&&
                    !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))){
                this.getView().showErrorNotification(ResManager.loadKDString("只可对待启动、考察中的数据执行完成考察操作。","ProbationManageEdit_1","tdc-cadm-formplugin"));
                return;
            }
            TENURE_FORM_SERVICE.showFinishWindow(this.getView(),this.getModel().getDataEntity().getPkValue(),new CloseCallBack(this,operateKey));
        }else if ("donothing_stopexped".equals(operateKey) && args.getOperationResult().isSuccess()){
            // Terminating follows the same status rule; the terminate window receives the person's
            // name, and its reason comes back in the close callback's return data.
            if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))&&
                    !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))){
                this.getView().showErrorNotification(ResManager.loadKDString("只可对待启动、考察中的数据执行终止考察操作。","ProbationManageEdit_2","tdc-cadm-formplugin"));
                return;
            }
            TENURE_FORM_SERVICE.showTerminateWindow(this.getView(),dataEntity.get("person.name"),new CloseCallBack(this,operateKey));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The tenure id is read before the action id is checked, so any close callback on this
        // form needs the bill's tenure to be set.
        long tenureId = this.getModel().getDataEntity().getDynamicObject("tenure").getLong("id");
        Object returnData = evt.getReturnData();

        if ("donothing_finishexped".equals(actionId)) {
            // A return value that is not a Map, such as a window closed without returning data,
            // leaves the bill unchanged.
            if (returnData instanceof Map) {
                Boolean success = (Boolean) ((Map<?, ?>) returnData).get("success");
                if (success) {
                    // 完成转正考察窗口弹出成功后执行完成考察操作
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null, tenureId, (Long) this.getModel().getDataEntity().getPkValue());
                    this.getView().showSuccessNotification(ResManager.loadKDString("完成考察操作成功。", "ExpedBillEdit_7", "tdc-cadm-formplugin"));
                    this.getView().invokeOperation("refresh");
                }
            }
        }

        if ("donothing_stopexped".equals(actionId)) {
            if (returnData instanceof Map) {
                Boolean success = (Boolean) ((Map<?, ?>) returnData).get("success");
                if (success) {
                    // 转正考察终止窗口弹出成功后执行终止考察操作
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED, ((Map<?, ?>) returnData).get("terminatereason"), tenureId, (Long) this.getModel().getDataEntity().getPkValue());
                    this.getView().showSuccessNotification(ResManager.loadKDString("终止考察操作成功。", "ExpedBillEdit_1", "tdc-cadm-formplugin"));
                    this.getView().invokeOperation("refresh");
                }
            }
        }

        if ("donothing_startexped".equals(actionId)) {
            if (returnData instanceof Map) {
                Boolean success = (Boolean) ((Map<?, ?>) returnData).get("success");
                // 转正考察启动窗口弹出成功后执行启动考察操作
                if (success) {
                    Long examPlanSourceVid = (Long) ((Map<?, ?>) returnData).get("expedplan");
                    // 选择了考察方案时才启动考察
                    if (examPlanSourceVid != 0L) {
                        this.getModel().setValue("expedplan", examPlanSourceVid);
                        this.getView().invokeOperation("save_startexped");
                        this.getView().invokeOperation("refresh");
                    }
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();

        // 从自定义参数中获取单据主键
        String pkValue = (String) showParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkValue)) {
            showParameter.setPkId(Long.valueOf(pkValue));
        }


        Long pkId = (Long) showParameter.getPkId();
        // 主键为空时不处理
        if (Objects.isNull(pkId) || pkId == 0L) {
            return;
        }


        // Only person name and status are loaded, which is all the caption and the view-status
        // check below need.
        DynamicObject dynamicObject = expedService.queryExpedOneById("person.name,expedstatus",pkId);
        /**
         * 动态修改转正考察单标题
         * key:cadm_expedbill
         * */
        if ("cadm_expedbill".equals(showParameter.getFormId())){
            showParameter.setCaption(ResManager.loadKDString("转正考察记录-%s","ExpedBillEdit_3","tdc-cadm-formplugin", dynamicObject.getString("person.name")));
        }
        // 动态设置成视图状态
        if (ExpedStatusEnum.isViewStatus(dynamicObject.getString("expedstatus"))) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
    }
}
