/*
 * Drives the dismissal bill form: it sets the caption before opening, fills default statuses and
 * the quick-dismiss flag before binding, and switches panels and toolbar buttons after binding
 * from the operation status and the appoint status. Field changes fill the derived fields.
 * Employee changes copy the primary employment, and position changes copy the matching tenure
 * record. The page cache links the two position steps: beforeF7Select stores the employee's tenure
 * records, and dismissPositionChange reads them back once a position is picked. Other page-cache
 * keys record which employee each embedded form was loaded for, so the forms are not reopened
 * needlessly. Saving a new bill first needs a permission check, while unsubmit and terminate
 * checks and their callbacks go to the appoint form services.
 */
package kd.tdc.cadm.formplugin.web.dismiss;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.DismissBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.common.enums.StatusTypeEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;

/**
 * @Description 免职申请编辑页面插件
 */
public class DismissBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    /**
     * The service fields are static final, so each is fetched from ServiceFactory once when the
     * class loads and is shared by every instance of this plugin.
     */
    private final static CadmFormService cadmFormService =
            ServiceFactory.getService(CadmFormService.class);

    private final static DismissBillApplicationService dismissBillApplicationService =
            ServiceFactory.getService(DismissBillApplicationService.class);

    private final static TenureApplicationService tenureApplicationService =
            ServiceFactory.getService(TenureApplicationService.class);

    private final static AppointBatchTerminateFormService terminateFormService =
            ServiceFactory.getService(AppointBatchTerminateFormService.class);

    private final static AppointBatchUnSubmitFormService unSubmitFormService =
            ServiceFactory.getService(AppointBatchUnSubmitFormService.class);

    /**
     * Container keys that setViewVisible shows or hides to switch between the blank, edit and view
     * layouts.
     */
    private static final String FLEX_HEADFLEXVIEW = "headflexview";
    private static final String FLEX_DISMISSINFO = "flexdismissinfo";
    private static final String FLEX_BILLBLANK = "flexbillblank";
    private static final String FLEX_EDITINFO = "flexeditinfo";
    private static final String FLEX_PERSONINFOCARDVIEW = "personinfocardview";
    private static final String FLEX_PERSONINFOCARDEDIT = "personinfocardedit";
    private static final String LBL_QUICKDISMISS = "lblquickdismiss";
    private static final String LBL_APPOINTTYPENAME = "appointtypename";
    //按钮标识
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_SUBMIT = "bar_submit";
    private static final String BTN_UNSUBMIT = "bar_unsubmit";
    private static final String BTN_TERMINATE = "bar_terminate";
    private static final String BTN_DEL = "bar_del";
    private static final String BTN_VIEWFLOWCHART = "bar_viewflowchart";
    /**
     * flex标识
     */
    private static final String FLEX_TERMINATERDATEFLEX = "terminaterdateflex";
    private static final String FLEX_TERMINATIONIDEA = "terminationideaflex";

    /**
     * 内嵌表单加载缓存标识
     */
    public static final String CACHE_PERSONINFOCARD = "personinfocardcache";
    /**
     * The card key is used as a prefix joined with a container key, so each card container tracks
     * its loaded employee separately; the record key is used alone.
     */
    public static final String CACHE_PERSONINFORECORD = "personinforecordcache";


    /**
     * Holds a Base64-serialized map from position id to tenure record, written when the position
     * picker opens and read when a position is chosen.
     */
    private static final String CACHE_TENUREDATA = "tenuredata";

    /**
     * The full set of toolbar buttons that showBtn manages; any key here that is not passed to
     * showBtn gets hidden.
     */
    private static final String[] ALL_BTN_STR_ARR =
            {BTN_SAVE, BTN_SUBMIT, BTN_UNSUBMIT, BTN_TERMINATE, BTN_DEL, BTN_VIEWFLOWCHART};

    /**
     * 打开表单之前事件
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getFormShowParameter();
        // A value of "1" marks a quick dismissal; null or any other value gives the normal
        // captions.
        String isQuickDismiss = (String) billShowParameter.getCustomParam("applytype");
        OperationStatus status = billShowParameter.getStatus();
        // This default stays when adding a normal bill, and also for an existing bill whose person
        // is empty.
        String caption = ResManager.loadKDString("新增免职申请", "DismissBillEdit_0", "tdc-cadm-formplugin");
        //新增，根据是否快速免职标识定制标题
        if (status.equals(OperationStatus.ADDNEW)) {
            if (HRStringUtils.equals(isQuickDismiss, "1")) {
                caption = ResManager.loadKDString("新增快速免职", "DismissBillEdit_3", "tdc-cadm-formplugin");
            }
        } else {
            /*
             * 查看界面，先查出人员名称
             */
            Long pkId = (Long) billShowParameter.getPkId();
            // Loads only the person property of the stored bill, which is all the caption needs.
            DynamicObject dismissBill = dismissBillApplicationService.getDismissBillById("person", pkId);
            DynamicObject person = dismissBill.getDynamicObject("person");
            // With no person on the bill, the caption keeps the add-new default text.
            if (person != null) {
                String personName = person.getString("name");
                if (HRStringUtils.equals(isQuickDismiss, "1")) {
                    caption = ResManager.loadKDString("快速免职-{0}", "DismissBillEdit_4", "tdc-cadm-formplugin", personName);
                } else {
                    caption = ResManager.loadKDString("免职申请-{0}", "DismissBillEdit_1", "tdc-cadm-formplugin", personName);
                }
            }
        }
        billShowParameter.setCaption(caption);
    }

    /**
     * 注册事件监听器
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //监听基础资料字段的选择
        BasedataEdit positionEdit = (BasedataEdit) this.getControl("dposition");
        // Both pickers call back into beforeF7Select, which branches on the property name.
        positionEdit.addBeforeF7SelectListener(this);
        BasedataEdit appointType = (BasedataEdit) this.getControl("appointtype");
        appointType.addBeforeF7SelectListener(this);
    }

    /**
     * 基础资料f7选择事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (propertyName.equals("dposition")) {
            //选择免职岗位时
            long employeeId = HRDyObjectPropUtil.getId(this.getModel().getDataEntity().getDynamicObject("employee"));
            // The selected fields are the ones dismissPositionChange later copies into the bill,
            // plus the position used as the key.
            DynamicObject[] tenureObjs = tenureApplicationService.queryNonLeaveDataByEmployee(
                    "position,realstartdate,planenddate,adminorg,company,depemp,cmpemp", employeeId);
            // The picker is limited to positions found in the employee's non-leave tenure records.
            List<Long> positionIds = Arrays.stream(tenureObjs)
                    .map(tenureObj -> tenureObj.getLong("position.id"))
                    .collect(Collectors.toList());
            //限制任职记录的岗位
            beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("id", "in", positionIds));
            // When two records share a position the merge keeps the later one; for records A then
            // B both on position 100, the map holds B.
            Map<Long, DynamicObject> tenureDataMap = Arrays.stream(tenureObjs)
                    .collect(Collectors.toMap(tenureObj -> tenureObj.getLong("position.id"),
                            tenureObj -> tenureObj,
                            (v1, v2) -> v2));
            // Overwritten each time the picker opens, so the cache reflects the tenure records
            // from the latest opening.
            this.getPageCache().put(CACHE_TENUREDATA, SerializationUtils.serializeToBase64(tenureDataMap));
        }
        // Limits the appointment type picker to one fixed group number.
        if (propertyName.equals("appointtype")) {
            //限制调岗类型的分组
            beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("group.number", "=", "1020_S"));
        }
    }

    /**
     * 数据绑定前事件
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both steps act only in add-new status: the quick flag and label come first, then the
        // starting nominate, appoint and kind values.
        this.setIsQuickDismissBill();
        this.setAddNewBillStatus();
    }

    /**
     * 数据绑定后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Layout first, then buttons; the layout step also opens the embedded person forms when an
        // employee is set.
        this.setViewVisible();
        this.setBtnVisible();
    }

    /**
     * 字段值变更事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The checks are separate ifs on one property name, so at most one branch runs per change
        // event.
        if (propertyName.equals("employee")) {
            //人员字段变更
            this.employeeFieldChange(dataEntity);
        }
        if (propertyName.equals("dposition")) {
            //免职岗位字段变更
            this.dismissPositionChange(dataEntity);
        }
        if (propertyName.equals("appointstartdate")) {
            //任职起始日期变更事件
            this.appointStartDateChange();
        }
        if (propertyName.equals("appointtype")) {
            //调岗类型变更事件
            this.setAppointTypeVisible();
        }
    }

    /**
     * 操作提交之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate operate = (FormOperate) source;
            String operateKey = operate.getOperateKey();
            // Permission is checked only when saving in add-new status; saving an existing bill
            // skips the check.
            if (operateKey.equals("save")) {
                //新增权限校验
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                if (status.equals(OperationStatus.ADDNEW)) {
                    // On failure the form caption from metadata fills the message placeholder and
                    // the save is cancelled.
                    if (!this.checkSavePermission()) {
                        String formId = this.getView().getFormShowParameter().getFormId();
                        LocaleString formName = FormMetadataCache.getFormConfig(formId).getCaption();
                        String errorMsg = ResManager.loadKDString("无{0}新增权限，请联系管理员。",
                                "DismissBillEdit_2", "tdc-cadm-formplugin", formName);
                        this.getView().showErrorNotification(errorMsg);
                        args.setCancel(true);
                    }
                }
            }
            if (operateKey.equals("unsubmit")) {
                //调用撤回校验
                unSubmitFormService.callSingleBillValidatorBeforeDoOp(args, this);
            }
            if (operateKey.equals("terminate")) {
                //调用终止校验
                terminateFormService.callSingleBillTerminateValidatorBeforeDoOp(args, this);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Refresh is decided by the operation key and its success.
        this.refreshAfterOp(afterDoOperationEventArgs);
    }

    /**
     * 消息框点击事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //回调id
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //撤回操作消息框回调
        if (callBackId.equals("unsubmit")) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                unSubmitFormService.doOperationConfirmCallBack(this);
            }
        }
    }

    /**
     * 点击事件回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //回调值
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A child form closed without returning data ends the callback here.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // The termination dialog's result is handed to the terminate form service to finish the
        // operation.
        if (actionId.equals("cadm_termination")) {
            //终止方法关闭回调
            terminateFormService.doTerminateAllCloseCallBack(returnData, this);
        }
    }

    /**
     * 表单关闭之前事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //设置部分字段不提示数据已经更改（字段比较多）
        this.setPropertyNotShowChangeNotify();
    }

    private void employeeFieldChange(DynamicObject dataEntity) {
        //员工信息
        //清空免职岗位
        this.getModel().setValue("dposition", null);
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        // When the employee is cleared, only dposition is reset here and the other derived fields
        // keep their values.
        if (employee != null) {
            DynamicObject person = employee.getDynamicObject("person");
            long personId = HRDyObjectPropUtil.getId(person);
            //查询人员主任职信息
            Map<String, Object> primaryEmpposorgrel = ExternalDataService.queryPrimaryEmpposorgrel(personId);
            Long depempId = (Long) primaryEmpposorgrel.get("depemp_id");
            Long companyId = (Long) primaryEmpposorgrel.get("company_id");
            Long adminorgId = (Long) primaryEmpposorgrel.get("adminorg_id");
            Long positionId = (Long) primaryEmpposorgrel.get("position_id");
            Long jobId = (Long) primaryEmpposorgrel.get("job_id");
            // Stores the person and the current company, department, position and job as history
            // values on the bill.
            this.getModel().setValue("person", personId);
            this.getModel().setValue("depemp", depempId);
            this.getModel().setValue("bcompanyhis", companyId);
            this.getModel().setValue("badminorghis", adminorgId);
            this.getModel().setValue("bpositionhis", positionId);
            this.getModel().setValue("bjobhis", jobId);
        }
        //清空人员卡片左侧内嵌表单
        this.getPageCache().remove(CACHE_PERSONINFOCARD + FLEX_PERSONINFOCARDEDIT);
        this.getPageCache().remove(CACHE_PERSONINFOCARD + FLEX_PERSONINFOCARDVIEW);
        //清空人员卡片右侧内嵌表单
        this.getPageCache().remove(CACHE_PERSONINFORECORD);
        //动态设置界面
        this.setViewVisible();
    }

    private void dismissPositionChange(DynamicObject dataEntity) {
        //免职岗位字段变更
        //若清空，所有任免信息（除免职岗位）清空
        DynamicObject position = dataEntity.getDynamicObject("dposition");
        // Clearing the position clears company, department and both dates, but depemp and cmpemp
        // keep their values.
        if (position == null) {
            this.getModel().setValue("dcompany", null);
            this.getModel().setValue("dadminorg", null);
            this.getModel().setValue("appointstartdate", null);
            this.getModel().setValue("appointenddate", null);
            return;
        }
        long positionId = HRDyObjectPropUtil.getId(position);
        // Depends on beforeF7Select having cached the map when the picker was opened.
        String tenureDataString = this.getPageCache().get(CACHE_TENUREDATA);
        Map<Long, DynamicObject> tenureDataMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(tenureDataString);
        // With no cached map, the chosen position fills nothing and the fields keep their values.
        if (CollectionUtils.isEmpty(tenureDataMap)) {
            return;
        }
        // The record is looked up by the chosen position id, the same key the map was built on.
        DynamicObject tenureData = tenureDataMap.get(positionId);
        DynamicObject depemp = tenureData.getDynamicObject("depemp");
        DynamicObject cmpemp = tenureData.getDynamicObject("cmpemp");
        // Copies the employment record ids, organisation, company and the real start and planned
        // end dates of that tenure.
        this.getModel().setValue("depemp", HRDyObjectPropUtil.getId(depemp));
        this.getModel().setValue("cmpemp", HRDyObjectPropUtil.getId(cmpemp));
        DynamicObject adminorg = tenureData.getDynamicObject("adminorg");
        DynamicObject company = tenureData.getDynamicObject("company");
        this.getModel().setValue("dadminorg", HRDyObjectPropUtil.getId(adminorg));
        this.getModel().setValue("dcompany", HRDyObjectPropUtil.getId(company));
        Date startDate = tenureData.getDate("realstartdate");
        this.getModel().setValue("appointstartdate", startDate);
        Date planEndDate = tenureData.getDate("planenddate");
        this.getModel().setValue("appointenddate", planEndDate);
    }

    private void appointStartDateChange() {
        Date startDate = (Date) this.getModel().getValue("appointstartdate");
        //任职结束日期最早不能小于任职起始日期
        DateEdit endDateEdit = (DateEdit) this.getControl("appointenddate");
        // Sets the end date control's earliest selectable day to the start date.
        endDateEdit.setMinDate(startDate);
        Date endDate = (Date) this.getModel().getValue("appointenddate");
        // Before is strict: with start on day 10, an end on day 5 is cleared, while an end on day
        // 10 or 12 is kept.
        if (endDate != null && startDate != null) {
            if (endDate.before(startDate)) {
                this.getModel().setValue("appointenddate", null);
            }
        }
    }

    private void setAppointTypeVisible() {
        DynamicObject appointType = this.getModel().getDataEntity().getDynamicObject("appointtype");
        // Hides the label when the type is empty; a non-empty type leaves its visibility as it
        // was.
        if (appointType == null) {
            this.getView().setVisible(Boolean.FALSE, LBL_APPOINTTYPENAME);
        }
    }

    private boolean checkSavePermission() {
        /*
         * 判断用户是否有免职申请新增/快速免职新增权限
         */
        String quickDismiss = this.getModel().getDataEntity().getString("applytype");
        String permItemId;
        // The permission item depends on whether the bill is a quick dismissal.
        if (HRStringUtils.equals(quickDismiss, "1")) {
            permItemId = "2KZS2EJDYE9=";
        } else {
            permItemId = "2KZS13/GDPV4";
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        // Checks the current user against the "cadm" app, this form id and the chosen permission
        // item.
        return PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "cadm", formId, permItemId);
    }

    /**
     * 操作执行结束后，刷新界面，保证能获取到所需数据
     */
    private void refreshAfterOp(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        // Only these four operations trigger a refresh, and only when they succeed, so the status
        // values they change are reloaded into the form.
        List<String> needRefreshOp = new ArrayList<>(10);
        needRefreshOp.add("save");
        needRefreshOp.add("submit");
        needRefreshOp.add("unsubmit");
        needRefreshOp.add("terminate");
        if (needRefreshOp.contains(operateKey)) {
            if (eventArgs.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }

    }

    private void setPropertyNotShowChangeNotify() {
        // These fields are filled by code, not typed by the user, so they are left out of the
        // change check on close.
        List<String> propertyNameList = new ArrayList<>(10);
        propertyNameList.add("applytype");//快速免职标识
        propertyNameList.add("bcompanyhis");//所在单位（历史信息）
        propertyNameList.add("badminorghis");//所在部门（历史信息）
        propertyNameList.add("bpositionhis");//所在岗位（历史信息）
        propertyNameList.add("bjobhis");//所在职务（历史信息）
        propertyNameList.add("depemp");//任职经历编号（辅助）
        propertyNameList.add("person");// 人员（辅助）
        propertyNameList.add("cmpemp");//雇佣/受雇经历编号（辅助）
        propertyNameList.add("dadminorg");//拟任部门
        propertyNameList.add("dcompany");//拟任单位
        propertyNameList.add("appointstartdate");// 任职起始日期
        propertyNameList.add("appointstatus");// 任职状态（非用户输入，系统取值）
        propertyNameList.add("applykind");//申请种类（非用户输入，系统取值）
        propertyNameList.add("billno");//申请编号
        propertyNameList.add("billnocopy");//免职申请单编号
        propertyNameList.add("orgcopy");//组织
        propertyNameList.add("creatorcopy");//申请人
        propertyNameList.add("createtimecopy");//申请日期
        propertyNameList.add("createtimecopy");//申请日期
        propertyNameList.add("createtimecopy");//申请日期
        propertyNameList.add("createtimecopy");//申请日期
        propertyNameList.add("underway");//状态
        propertyNameList.add("completed");//状态
        propertyNameList.add("invalid");//状态
        // The shared form service applies the no-change marking to each listed property on the
        // model.
        cadmFormService.setPropertyNotDataChanged(getModel(),
                propertyNameList.toArray(new String[0]));
    }

    private void setIsQuickDismissBill() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String isQuickDismiss = (String) this.getView().getFormShowParameter().getCustomParam("applytype");
        //新增，根据是否快速免职标识进行定制化
        if (status.equals(OperationStatus.ADDNEW)) {
            if (HRStringUtils.equals(isQuickDismiss, "1")) {
                //快速免职
                this.getModel().setValue("applytype", "1");
                this.getView().setVisible(Boolean.TRUE, LBL_QUICKDISMISS);
            } else {
                this.getModel().setValue("applytype", "0");
                //其他来源的
                this.getView().setVisible(Boolean.FALSE, LBL_QUICKDISMISS);
            }
        }
    }

    private void setAddNewBillStatus() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //新增时,设置默认申请状态到界面
        if (status.equals(OperationStatus.ADDNEW)) {
            // These starting values are what setBtnVisible and setViewVisible compare against once
            // the bill is reopened.
            this.getModel().setValue("nominatestatus", NominateStatusEnum.WAIT_NOMINATE.getVal());
            this.getModel().setValue("appointstatus", AppointStatusEnum.WAIT_APPOINT.getVal());
            this.getModel().setValue("applykind", ApplyKindEnum.DISMISS.getNumber());
        }
    }

    private void setBtnVisible() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //新增
        if (status.equals(OperationStatus.ADDNEW)) {
            showBtn(BTN_SAVE, BTN_SUBMIT);
            return;
        }
        //编辑，查看
        String appointStatus = this.getModel().getDataEntity().getString("appointstatus");
        String applyStatus = this.getModel().getDataEntity().getString("nominatestatus");
        // Each showBtn call resets the whole button set, so the last matching branch decides; if
        // no branch matches, the buttons keep their loaded visibility.
        if (appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal())
                && applyStatus.equals(NominateStatusEnum.WAIT_NOMINATE.getVal())) {
            //待任免+待提名
            showBtn(BTN_SAVE, BTN_SUBMIT, BTN_DEL);
        }
        // A rejected nomination that is still waiting for appointment can be edited again,
        // terminated, or traced in the flowchart.
        if (appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal())
                && applyStatus.equals(NominateStatusEnum.RESUBMIT_NOMINATE.getVal())) {
            //待任免+待提名(驳回）
            showBtn(BTN_SAVE, BTN_SUBMIT, BTN_TERMINATE, BTN_VIEWFLOWCHART);
        }
        // While appointment is in progress, save is hidden and only unsubmit, terminate and the
        // flowchart stay.
        if (appointStatus.equals(AppointStatusEnum.ING_APPOINT.getVal())) {
            //任免中（保存按钮隐藏）
            showBtn(BTN_UNSUBMIT, BTN_TERMINATE, BTN_VIEWFLOWCHART);
        }
        // An effective or terminated appointment leaves only the flowchart button.
        if (appointStatus.equals(AppointStatusEnum.SUCCESS_APPOINT.getVal()) || appointStatus.equals(AppointStatusEnum.TERMINATE_APPOINT.getVal())) {
            //任免生效\任免终止
            showBtn(BTN_VIEWFLOWCHART);
        }
        // In view status save is hidden whatever the earlier branches showed.
        if (status.equals(OperationStatus.VIEW)) {
            this.getView().setVisible(Boolean.FALSE, BTN_SAVE);
        }
    }


    /**
     * Shows the given keys and hides the rest of ALL_BTN_STR_ARR; showBtn(save, submit) hides
     * unsubmit, terminate, del and viewflowchart.
     */
    private void showBtn(String... btnKey) {
        List<String> showBtnList = new ArrayList<>(Arrays.asList(btnKey));
        this.getView().setVisible(Boolean.TRUE, btnKey);
        List<String> allBtn = new ArrayList<>(Arrays.asList(ALL_BTN_STR_ARR));
        allBtn.removeAll(showBtnList);
        this.getView().setVisible(Boolean.FALSE, allBtn.toArray(new String[0]));
    }

    private void setViewVisible() {
        // The termination panels start hidden, and only the terminated view case shows them again.
        this.getView().setVisible(Boolean.FALSE,
                FLEX_TERMINATERDATEFLEX,
                FLEX_TERMINATIONIDEA
                );
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        // With no employee yet, only the edit area and the blank placeholder show, and the card,
        // header and dismissal panels are hidden.
        if (employee == null) {
            //新增带出的界面
            this.getView().setVisible(Boolean.TRUE, FLEX_EDITINFO, FLEX_BILLBLANK);
            this.getView().setVisible(Boolean.FALSE, FLEX_PERSONINFOCARDEDIT, FLEX_HEADFLEXVIEW, FLEX_DISMISSINFO);
            return;
        }
        //编辑，查看界面显示,备注：人员信息卡片区域
        this.showPersonInfoRecord();
        String appointStatus = dataEntity.getString("appointstatus");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The edit layout needs an editable status and a bill still waiting for appointment.
        if ((status.equals(OperationStatus.EDIT) || status.equals(OperationStatus.ADDNEW))
                && appointStatus.equals(AppointStatusEnum.WAIT_APPOINT.getVal())) {
            //编辑模式，标题信息不做展示，任免信息可编辑
            this.getView().setVisible(Boolean.TRUE, FLEX_EDITINFO, FLEX_PERSONINFOCARDEDIT, FLEX_DISMISSINFO);
            this.getView().setVisible(Boolean.FALSE, FLEX_HEADFLEXVIEW, FLEX_BILLBLANK);
            this.showPerInfoCardFlex(dataEntity, FLEX_PERSONINFOCARDEDIT);
            // Re-applies the end-date minimum for the start date loaded with the bill.
            this.appointStartDateChange();
        }
        // These statuses force the read-only layout even when the form is opened in edit status.
        Set<String> viewStatusValue = Sets.newHashSet(AppointStatusEnum.ING_APPOINT.getVal(),
                AppointStatusEnum.SUCCESS_APPOINT.getVal(),
                AppointStatusEnum.TERMINATE_APPOINT.getVal());
        if (status.equals(OperationStatus.VIEW) || viewStatusValue.contains(appointStatus)) {
            this.getView().setVisible(Boolean.TRUE, FLEX_HEADFLEXVIEW, FLEX_DISMISSINFO);
            this.getView().setVisible(Boolean.FALSE, FLEX_EDITINFO, FLEX_BILLBLANK);
            // The copy fields feed the read-only header, so they are filled from the bill each
            // time this layout is shown.
            this.getModel().setValue("billnocopy", dataEntity.getString("billno"));
            this.getModel().setValue("orgcopy", HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("org")));
            String creatorName = HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("creator"));
            String creatorNumber = HRDyObjectPropUtil.getString(dataEntity.getDynamicObject("creator"), "number");
            // Joins the creator's name and number with one space, such as a name "N" and number
            // "001" giving "N 001".
            this.getModel().setValue("creatorcopy", creatorName + " " + creatorNumber);
            this.getModel().setValue("createtimecopy", dataEntity.getDate("createtime"));
            //查看模式，标题信息展示，任免信息不可编辑,使用新的卡片
            this.showPerInfoCardFlex(dataEntity, FLEX_PERSONINFOCARDVIEW);
            //处理在办，已完成，其他状态(增加全局状态)
            this.appointStatusBtnControl();
            String isQuickDismiss = dataEntity.getString("applytype");
            if (HRStringUtils.equals(isQuickDismiss, "1")) {
                this.getView().setVisible(Boolean.TRUE, LBL_QUICKDISMISS);
            } else {
                this.getView().setVisible(Boolean.FALSE, LBL_QUICKDISMISS);
            }
            //如果是终止生效状态，则显示终止信息标题
            if(appointStatus.equals(AppointStatusEnum.TERMINATE_APPOINT.getVal())){
                this.getView().setVisible(Boolean.TRUE, FLEX_TERMINATERDATEFLEX, FLEX_TERMINATIONIDEA);
            }
            //设置调岗类型可见性
            this.setAppointTypeVisible();
        }

    }

    /**
     * 在办，已完成，其他状态控件处理
     */
    private void appointStatusBtnControl() {
        // All three badges start hidden, so at most the badge for the current status type is
        // shown.
        this.getView().setVisible(Boolean.FALSE, "underway", "completed", "invalid");
        String appointStatus = this.getModel().getDataEntity().getString("appointstatus");
        // An empty status leaves every badge hidden and their values untouched.
        if (HRStringUtils.isNotEmpty(appointStatus)) {
            AppointStatusEnum appointStatusEnum = AppointStatusEnum.getEnumByVal(appointStatus);
            String statusType = appointStatusEnum.getStatusType().name();
            String statusName = appointStatusEnum.getName();
            if (StatusTypeEnum.INVALID.name().equals(statusType)) {
                this.getView().setVisible(Boolean.TRUE, "invalid");
            }
            if (StatusTypeEnum.UNDERWAY.name().equals(statusType)) {
                this.getView().setVisible(Boolean.TRUE, "underway");
            }
            if (StatusTypeEnum.COMPLETED.name().equals(statusType)) {
                this.getView().setVisible(Boolean.TRUE, "completed");
            }
            // All three fields get the same status name; only their visibility differs.
            this.getModel().setValue("underway", statusName);
            this.getModel().setValue("completed", statusName);
            this.getModel().setValue("invalid", statusName);
        }
    }

    /**
     * Opens the appointment base info form inside the target container.
     */
    private void showPerInfoCardFlex(DynamicObject dataEntity, String targetKey) {
        // Each container has its own card cache key, so the card is loaded once per employee in
        // each container.
        if (this.isInfoHasLoaded(CACHE_PERSONINFOCARD + targetKey)) {
            return;
        }
        // The card opens in view status in the target container, with the employment record and
        // person ids passed as strings.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("depEmpId", dataEntity.getString("depemp.id"));
        showParameter.setCustomParam("personId", dataEntity.getString("person.id"));
        showParameter.getOpenStyle().setTargetKey(targetKey);
        this.getView().showForm(showParameter);
    }

    private void showPersonInfoRecord() {
        // The resume uses one cache key and the fixed container "persontab".
        if (this.isInfoHasLoaded(CACHE_PERSONINFORECORD)) {
            return;
        }
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_personresume");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // With no employee, empty strings are passed instead of ids.
        formShowParameter.setCustomParam("personId", HRObjectUtils.isEmpty(employee) ? "" : employee.getString("person.id"));
        formShowParameter.setCustomParam("employee", HRObjectUtils.isEmpty(employee) ? "" : employee.getString("id"));
        formShowParameter.getOpenStyle().setTargetKey("persontab");
        this.getView().showForm(formShowParameter);
    }

    /**
     * 判断是否加载过此人任职信息
     *
     * @return
     */
    private boolean isInfoHasLoaded(String cacheKey) {
        // Compares the employee id stored under the key with the current one; on a mismatch it
        // stores the current id and returns false.
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        Long employeeId = HRDyObjectPropUtil.getId(employee);
        String personInfoCache = this.getPageCache().get(cacheKey);
        if (HRStringUtils.equals(personInfoCache, String.valueOf(employeeId))) {
            return true;
        }
        // Storing here makes the next call for the same employee return true: 42 returns false
        // then true, and switching to 57 returns false again.
        this.getPageCache().put(cacheKey, String.valueOf(employeeId));
        return false;
    }


}
