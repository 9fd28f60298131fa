/*
 * Drives the edit form of an examine bill. On opening, preOpenForm rejects bills whose examine has
 * not been triggered and users not listed as handlers. Before binding, it loads the bill's
 * cooperation records and hides results and scores on any record that is not completed. It fills
 * the entry grid and builds one tab page of rating controls per item group, then shows a tally of
 * results. Submitting asks for confirmation while any record is still pending. Starting an examine
 * opens a modal form whose close callback runs save_startexam, and an urge link on a grid row runs
 * the urge operation and reloads the grid.
 */
package kd.tdc.cadm.formplugin.web.examine;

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
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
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
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamCoopBo;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamPlanTypeEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;

/**
 * Receives hyperlink clicks from the entryentity grid, but only because registerListener adds this
 * plugin as that grid's listener.
 */
public class ExamineBillEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener {

    /**
     * Services are looked up once when the class loads and are shared by every form instance.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final ExamineFormService examineFormService = ServiceFactory.getService(ExamineFormService.class);
    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);

    private static final CallRuleEngineService ruleService = ServiceFactory.getService(CallRuleEngineService.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("before_submit".equals(operateKey)) {
            long examineId = getModel().getDataEntity().getLong("id");
            DynamicObject[] coops = examineBillApplicationService.queryExamineCoopById("coopstatus", examineId);
            // Only coopstatus is loaded, which is all this check needs; an examine with no
            // cooperation records gives false and submits without a prompt.
            boolean existUnHandledCoop = Arrays.stream(coops).anyMatch(coop -> ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coop.getString("coopstatus")));
            if (existUnHandledCoop) {
                getView().showConfirm(ResManager.loadKDString("存在未提交的考察协作待办，提交后未完成的考察协作将关闭，是否确认要提交考察？", "ExamineBillEdit_2", "tdc-cadm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("before_submit", this));
                args.setCancel(true);
            } else {
                getView().invokeOperation("submit");
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("before_submit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                getView().invokeOperation("submit");
            }
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObject dataEntity = getModel().getDataEntity();
        Long id = dataEntity.getLong("id");
        DynamicObject[] coopBills = getExamCoopDataByExamineId(id);
        if (coopBills.length > 0) {
            List<ExamCoopBo> examCoopBos = parseCoopBills(coopBills);
            setExamCoopEntryVisible(true);
            loadExamCoopEntry(examCoopBos);
            // 动态创建考察详情控件
            FlexPanelAp flexPanelAp = createAp(examCoopBos);
            Container flexPanel = getView().getControl("examdetailsflex");
            // The built runtime items are added to the live container so getControl can find the
            // new tab and rating controls before their metadata is sent to the client.
            flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());

            List<ExamItemBo> list = examCoopBos.stream().map(ExamCoopBo::getExamItemBoList).flatMap(Collection::stream).collect(Collectors.toList());
            for (ExamItemBo examItemBo : list) {
                String examItemId = examItemBo.getExamItemId();
                BigDecimal score = examItemBo.getScore();
                // The cast holds because onGetControl returns a Rate for any key starting with
                // rateap-; scores of non-completed records were already zeroed when they were
                // loaded.
                Rate rate = (Rate) getView().getControl("rateap-" + examItemId);
                rate.setRateScore(score);
            }

            getView().updateControlMetadata("examdetailsflex", flexPanelAp.createControl());

            setResultStatistics(examCoopBos);
            // 设置第一个TabPage为激活
            Tab tab = getControl("examdetailstabap");
            List<Control> items = tab.getItems();
            if (!CollectionUtils.isEmpty(items)) {
                String key = items.get(0).getKey();
                tab.selectTab(key);
            }
        } else {
            setExamCoopEntryVisible(false);
        }
        initHeadFlex();
        initPersonCardFlex();
        initAppointInfoTab();
        initPersonResumeTab();
        cadmFormService.updateAppointInfoTabPageName(getView(), "tabpageap");

        getModel().setDataChanged(false);
    }

    /**
     * 查询考察协作
     */
    private DynamicObject[] getExamCoopDataByExamineId(Long id) {
        String selectProperties = "coopstatus,examplan,coopresult,coopcomment,examsla,isurge,createtime,cooptaketime,itemgroup,entryentity.examitem,entryentity.score";
        DynamicObject[] coops = examineBillApplicationService.queryExamineCoopById(selectProperties, id);
        Arrays.stream(coops).forEach(coop -> {
            if (!ExamCoopStatusEnum.COMPLETED.getNumber().equals(coop.getString("coopstatus"))) {
                coop.set("coopresult", "");
                coop.set("coopcomment", "");
                DynamicObjectCollection entryEntity = coop.getDynamicObjectCollection("entryentity");
                entryEntity.forEach(element -> {
                    element.set("score", 0);
                });
            }
        });
        return coops;
    }

    /**
     * 设置考察协作分录的控件是否显示
     */
    private void setExamCoopEntryVisible(boolean visible) {
        getView().setVisible(visible, "entryentity", "flexpanelap1", "flexpanelap2", "examdetailsflex");
        getView().setVisible(!visible, "examcoopisemptyflex");
        String examineStatus = (String) getModel().getValue("examinestatus");
        // nodataflex is hidden first and shown again only when there are no records and the
        // examine status is complete or terminated. That case also hides nonstartexamflex;
        // otherwise nonstartexamflex keeps whatever visibility it had.
        getView().setVisible(false, "nodataflex");
        if (!visible && (ExamineStatusEnum.COMPLETE.getNumber().equals(examineStatus) || ExamineStatusEnum.TERMINATED.getNumber().equals(examineStatus))) {
            getView().setVisible(true, "nodataflex");
            getView().setVisible(false, "nonstartexamflex");
        }
    }

    /**
     * 设置结果分布
     */
    private void setResultStatistics(List<ExamCoopBo> examCoopBos) {
        // Counts each non-empty result. Results A, A, B and an empty one give A 2 and B 1, joined
        // by five spaces as "A 2     B 1"; groupingBy uses a hash map, so the order of the pairs
        // is not fixed.
        Map<String, Long> resultStatisticsMap = examCoopBos.stream().map(ExamCoopBo::getCoopResult).filter(HRStringUtils::isNotEmpty).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        String resultStatisticsStr = resultStatisticsMap.entrySet().stream().map(entry -> MessageFormat.format("{0} {1}", entry.getKey(), entry.getValue())).collect(Collectors.joining("     "));
        Label resultStatisticsLabel = getControl("resultstatistics");
        resultStatisticsLabel.setText(resultStatisticsStr);
    }

    /**
     * 加载考察协作分录
     */
    private void loadExamCoopEntry(List<ExamCoopBo> examCoopBos) {
        // Replaces all grid rows with one row per record. batchCreateNewEntryRow returns as many
        // indexes as records requested, so position i in the list maps to row indexArr[i].
        getModel().deleteEntryData("entryentity");
        int[] indexArr = getModel().batchCreateNewEntryRow("entryentity", examCoopBos.size());
        for (int i = 0; i < indexArr.length; i++) {
            ExamCoopBo examCoopBo = examCoopBos.get(i);
            getModel().setValue("examinecoop", examCoopBo.getCoopId(), indexArr[i]);
            getModel().setValue("remainingdays", examCoopBo.getRemainingDays(), indexArr[i]);
            // Result and comment are written only for completed records. Other rows keep these
            // cells empty, matching the blanking done in getExamCoopDataByExamineId.
            if (ExamCoopStatusEnum.COMPLETED.getNumber().equals(examCoopBo.getCoopStatus())) {
                getModel().setValue("coopresultvalue", examCoopBo.getCoopResult(), indexArr[i]);
                getModel().setValue("coopcomment", examCoopBo.getCoopComment(), indexArr[i]);
            }
            Boolean canUrge = examCoopBo.getCanUrge();
            // The urge cell gets link text only when parseCoopBills marked the record as pending;
            // hyperLinkClick acts on clicks in this field.
            getModel().setValue("urge", canUrge ? ResManager.loadKDString("催办", "ExamineBillEdit_3", "tdc-cadm-formplugin") : "", indexArr[i]);
            List<ExamItemBo> examItemBoList = examCoopBo.getExamItemBoList();
            // Item ids are converted from strings to Long so the multi-value field planexamitem
            // can take them as an array.
            Object[] examItemIdArr = examItemBoList.stream().map(item -> Long.valueOf(item.getExamItemId())).toArray();
            getModel().setValue("planexamitem", examItemIdArr, indexArr[i]);
        }
        getView().updateView("entryentity");
        getModel().setDataChanged(false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("rateap-")) {
            Rate rate = new Rate();
            rate.setKey(key);
            rate.setView(getView());
            e.setControl(rate);
        }
    }

    private void initPersonCardFlex() {
        cadmFormService.showPersonInfoCard(getView(), "personcardflex");
    }

    private void initHeadFlex() {
        cadmFormService.showBillHead(getView(), "headbillinfo");
    }

    /**
     * The tab page filled here is renamed later in beforeBindData by updateAppointInfoTabPageName.
     */
    private void initAppointInfoTab() {
        cadmFormService.showAppointInfoFlex(getView(), "tabpageap");
    }

    private void initPersonResumeTab() {
        cadmFormService.showPersonInfoFlex(getView(), "tabpageap1");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if ("submit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().invokeOperation("refresh");
        }
        if ("donothing_startexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObject nominateBill = dataEntity.getDynamicObject("nominatebill");
            List<Long> planIds = examineBillApplicationService.queryExamPlanIds(dataEntity.getLong("id"));
            // Keeps only plan ids that match this bill's org for the appoint-exam plan type; an
            // empty result shows a message and opens nothing.
            List<Long> ids = examineFormService.getControlledExamPlanData(planIds, getModel().getDataEntity().getLong("org.id"), ExamPlanTypeEnum.APPOINT_EXAM);
            if (CollectionUtils.isEmpty(ids)) {
                getView().showMessage(ResManager.loadKDString("未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确", "ExamineBillEdit_5", "tdc-cadm-formplugin"), MessageTypes.Image_m, null);
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            // The nominate bill is passed as a Base64 string because custom parameters carry plain
            // values to the modal form.
            parameter.setCustomParam("nominatebill", SerializationUtils.serializeToBase64(nominateBill));
            // 再启考察：考察协作分录是否为空
            boolean empty = dataEntity.getDynamicObjectCollection("entryentity").isEmpty();
            // A grid that already has rows means cooperation records exist, so the modal form is
            // told this is a restart.
            parameter.setCustomParam("isRestartExamCoop", !empty);
            parameter.setCustomParam("examplan", ids);
            parameter.setCustomParam("org", getModel().getDataEntity().getLong("org.id"));
            parameter.setCustomParam("id", dataEntity.getLong("id"));
            parameter.setFormId("cadm_startexam");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the modal form calls closedCallBack with this action id, which may then run
            // save_startexam.
            parameter.setCloseCallBack(new CloseCallBack(this, "startExamCloseCallBack"));
            getView().showForm(parameter);
        }

        if ("save_startexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().invokeOperation("refresh");
        }

        if ("urge".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Long id = (Long) getModel().getValue("id");
            DynamicObject[] examCoopArr = getExamCoopDataByExamineId(id);
            List<ExamCoopBo> examCoopBos = parseCoopBills(examCoopArr);
            loadExamCoopEntry(examCoopBos);
        }

        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().invokeOperation("refresh");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("startExamCloseCallBack".equals(actionId)) {
            Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
            if (!returnData.containsKey("examplan")) {
                //不纳入考察，不需要启动考察
                return;
            }
            Long examPlanSourceVid = (Long) returnData.get("examplan");
            OperateOption option = OperateOption.create();
            option.setVariableValue("examplan", examPlanSourceVid.toString());
            getView().invokeOperation("save_startexam", option);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(Long.valueOf(pkId));
        }

        // 考察未触发时不允许打开单据
        DynamicObject bill = examineBillApplicationService.queryOne("examinestatus,handleridtxt,person.name", billShowParameter.getPkId());
        String examineStatus = bill.getString("examinestatus");
        if (ExamineStatusEnum.NOT_TRIGGER.getNumber().equals(examineStatus)) {
            e.setCancelMessage(ResManager.loadKDString("当前单据状态发生变化，您的访问链接已失效", "ExamineBillEdit_0", "tdc-cadm-formplugin"));
            e.setCancel(true);
            return;
        }

        String handlerIdTxt = bill.getString("handleridtxt");
        String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
        // Access requires the current user id to be one of the ids in the handler id text.
        if (!Arrays.asList(handlerIdTxt.split("\\D+")).contains(currUserId)) {
            e.setCancelMessage(ResManager.loadKDString("您不是当前单据的处理人，无法访问该单据", "ExamineBillEdit_1", "tdc-cadm-formplugin"));
            e.setCancel(true);
            return;
        }

        String personName = bill.getString("person.name");
        String caption = ResManager.loadKDString("考察记录-{0}", "ExamineBillEdit_4", "tdc-cadm-formplugin", personName);
        // 设置单据标题
        billShowParameter.setCaption(caption);

    }

    /**
     * Builds one tab container with one page per cooperation record, keyed and titled by its item
     * group name. Each exam item adds a label and then a rating control to its page.
     * beforeBindData later looks these controls up by rateap- plus the item id.
     */
    private FlexPanelAp createAp(List<ExamCoopBo> examCoopBos) {
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("examdetailsflex");
        TabAp tabAp = new TabAp();
        tabAp.setKey("examdetailstabap");
        tabAp.setTabStyle(3);
        for (ExamCoopBo examCoopBo : examCoopBos) {
            String itemGroupName = examCoopBo.getItemGroupName();
            // 每个分组生成一个tabpage
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("examdetailstabpageap-" + itemGroupName);
            tabPageAp.setName(new LocaleString(itemGroupName));
            //考察项分类
            List<ExamItemBo> examItemBoList = examCoopBo.getExamItemBoList();
            // Label numbering restarts at 1 on each page, so the second item of any group gets
            // index 2.
            int index = 1;
            for (ExamItemBo examItemBo : examItemBoList) {
                String examItemId = examItemBo.getExamItemId();
                LabelAp labelAp = cadmFormService.createLabelAp(index, examItemBo);
                tabPageAp.getItems().add(labelAp);
                RateAp rateAp = cadmFormService.createRateAp(examItemId, "new,edit,view,submit,audit");
                tabPageAp.getItems().add(rateAp);
                index++;
            }
            tabAp.getItems().add(tabPageAp);
        }
        containerAp.getItems().add(tabAp);
        return containerAp;
    }

    /**
     * Turns each record into an ExamCoopBo, in the same order as the input. A single current time
     * is taken for the whole loop, so every record's remaining days are measured against the same
     * moment.
     */
    private List<ExamCoopBo> parseCoopBills(DynamicObject[] coopBills) {
        List<ExamCoopBo> examCoopBos = new ArrayList<>(coopBills.length);
        Date currentDate = new Date();
        for (DynamicObject coopBill : coopBills) {
            Long coopBillId = coopBill.getLong("id");
            String itemGroupName = coopBill.getDynamicObject("itemgroup").getString("name");
            BigDecimal examSla = coopBill.getBigDecimal("examsla");
            Date createTime = coopBill.getDate("createtime");
            String coopResult = coopBill.getString("coopresult");
            String coopStatus = coopBill.getString("coopstatus");
            String coopComment = coopBill.getString("coopcomment");
            BigDecimal remainingDays = calculateRemainingDays(currentDate, createTime, examSla, coopStatus);
            // 是否可催办：待办时可催办
            Boolean showUrgeBtn = Boolean.FALSE;
            if (ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
                showUrgeBtn = Boolean.TRUE;
            }
            // 考察项
            List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(coopBill);
            ExamCoopBo examCoopBo = new ExamCoopBo(coopBillId, itemGroupName, coopResult, remainingDays, showUrgeBtn, examItemBoList);
            examCoopBo.setCoopComment(coopComment);
            examCoopBo.setCoopStatus(coopStatus);
            examCoopBos.add(examCoopBo);
        }
        return examCoopBos;
    }

    /**
     * 考察剩余天数=考察SLA-（当前时间-创建时间），仅待办状态计算，其他状态返回null
     */
    private BigDecimal calculateRemainingDays(Date currentDate, Date createTime, BigDecimal examSla, String coopStatus) {

        if (ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
            long num = currentDate.getTime() - createTime.getTime();
            BigDecimal costTimeMills = BigDecimal.valueOf(num);
            BigDecimal costDay = costTimeMills.divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
            return examSla.subtract(costDay);
        } else {
            return null;
        }

    }

    /**
     * 催办的超链接监听
     *
     * @param evt the event object
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("urge".equals(fieldName)) {
            DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
            long examCoopId = entryRow.getDynamicObject("examinecoop").getLong("id");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("id", String.valueOf(examCoopId));
            getView().invokeOperation("urge", operateOption);
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }
}
