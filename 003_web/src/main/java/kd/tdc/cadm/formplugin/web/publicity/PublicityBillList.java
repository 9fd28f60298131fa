/*
 * Drives the appointment publicity bill list. It shows only bills the current user handles whose
 * publicity status is neither not-triggered nor deleted, and it passes reject and withdraw
 * operations to shared form services that validate before the operation and refresh after it.
 * Publicity takes two steps: afterDoOperation checks the status of each selected bill and opens a
 * modal entry window, and closedCallBack, keyed by the "publicity" action id, checks permission
 * and submits the returned data for the selected ids. Reject and withdraw dialogs return through
 * the same callback under their own action ids.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 公示单列表
 */
public class PublicityBillList extends HRCoreBaseBillList {

    /**
     * Operation key invoked in closedCallBack to test whether the user may publicize; a null or
     * unsuccessful result stops the flow with an error.
     */
    private static final String HAS_PUB_PERM = "haspubperm";

    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);
    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);
    /**
     * These services are static and shared by every list instance. The reject and withdraw
     * services receive the selected bills just before validating, so beforeDoOperation locks each
     * service object around that pair of calls.
     */
    private static final AppointBatchRejectFormService rejectFormService = ServiceFactory.getService(AppointBatchRejectFormService.class);
    private static final AppointBatchWithdrawFormService withdrawFormService = ServiceFactory.getService(AppointBatchWithdrawFormService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * 无需查询的公示状态
     */
    private static final List<String> statusList = Arrays.asList(
            PublicityStatusEnum.NOT_TRIGGER.getPubStatus(),
            PublicityStatusEnum.DEL.getPubStatus());

    /**
     * 列表数据打包，处理经办人列的显示
     * @param eve packageDataEvent
     */
    public void packageData(PackageDataEvent eve) {
        // The event source is the column being packaged; only the handler name column is handed to
        // the form service, and other columns keep their default values.
        ColumnDesc colDesc = (ColumnDesc) eve.getSource();
        String fieldKey = colDesc.getFieldKey();
        if ("handler.name".equals(fieldKey)) {
            cadmFormService.billListShowHandler(eve);
        }
    }

    /**
     * 设置过滤
     * @param setFilterEvent setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are built first, and these conditions are added on top of them.
        super.setFilter(setFilterEvent);
        // 经办人
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        // Matches rows whose handler entries include the current user's id, so each user sees only
        // the bills they handle.
        setFilterEvent.getQFilters().add(handlerFilter);
        // 没公示单不显示在列表 / 忽略删除状态公示单
        setFilterEvent.getQFilters().add(new QFilter("pubstatus", "not in", statusList));
        // Sorts on the stored status code ascending, then newest first within each status.
        setFilterEvent.setOrderBy("pubstatus asc,createtime desc");
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Column setup is delegated to the common service, with person.number as the field key it
        // works on.
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("reject".equals(operateKey)) {
            // 获取公示单据信息，设置到参数中
            synchronized (rejectFormService) {
                // Loads the selected bills with person, position and status fields and hands them
                // to the service, inside the lock, before its validator runs, so the validator
                // works on this list's selection.
                rejectFormService.setExportBills(getPublicityBills());
                rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
            }
        }
        if ("withdraw".equals(operateKey)) {
            // 获取公示单据信息，设置到参数中
            synchronized (withdrawFormService) {
                // Same sequence as reject, but through the withdraw service and with the withdraw
                // operation key.
                withdrawFormService.setExportBills(getPublicityBills());
                withdrawFormService.callValidatorBeforeDoOperation(args, "withdraw", this);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("donothing_publicity_list")) {
            // For the publicity operation, the selected bills are reloaded so their current status
            // is checked rather than what the list shows.
            DynamicObject[] pubBills = publicityBillApplicationService.queryPublicityBillById("id,nominatebill,pubstatus",
                    HRArrayUtils.objects2ArrayList(getSelectedRows().getPrimaryKeyValues()));
            // If any single bill fails the check, the whole request is refused. For example, with
            // three rows selected and one whose status is not awaiting (re)publicity, this is
            // true, so an error is shown and logged and no window opens.
            boolean checkResult = Arrays.stream(pubBills).anyMatch(pubBill -> !PublicityStatusEnum.canBePublicity(pubBill.getString("pubstatus")));
            if (checkResult) {
                String tipNotification = ResManager.loadKDString("只能公示状态为待（重新）公示的拟任人。",
                        "PublicityBillList_9", "tdc-cadm-formplugin", new Object[0]);
                getView().showErrorNotification(tipNotification);
                String opName = ResManager.loadKDString("公示", "PublicityBillList_13", "tdc-cadm-formplugin", new Object[0]);
                LogServiceHelper.addLog(this.getView(), opName, tipNotification);
                return;
            }
            showPubWindowForm();
        }
        if (operateKey.equals("reject") || operateKey.equals("withdraw")) {
            // Both reject and withdraw refresh through the withdraw service, passing this list as
            // the context.
            withdrawFormService.refreshAfterDoOperation(args, this);
        }
    }

    /**
     * 显示公示信息填写单据
     */
    private void showPubWindowForm() {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_pubwindow");
        Map<String, Object> customParam = Maps.newHashMap();
        if (HRStringUtils.equals("publicity", "publicity")) {
            // The first selected bill serves as the context for the code rules below and as the
            // source of default values.
            DynamicObject pubBill = publicityBillApplicationService.queryOriginalOneById("id,pubstartdate,pubenddate,pubfile,pubinstruction",
                    getSelectedRows().getPrimaryKeyValues()[0]);

            // 公示单号
            String pubBatchNum = CodeRuleServiceHelper.readNumber("cadm_publicity", pubBill, String.valueOf(RequestContext.get().getOrgId()));
            // 公示文件编号
            String pubFileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill", pubBill, String.valueOf(RequestContext.get().getOrgId()));
            // The batch number and the file number come from two different code rules, both read
            // against the current organization id.
            customParam.put("pubbatchnum", pubBatchNum);
            customParam.put("pubfilenum", pubFileNum);
            customParam.put("ids", getSelectedRows().getPrimaryKeyValues());
            // Opens the window in add-new status, so the entered publicity data forms a new
            // record.
            showParameter.setStatus(OperationStatus.ADDNEW);

            // 批量公示不需要进行默认值填充
            if (getSelectedRows().size() == 1) {
                // Defaults are copied only when exactly one row is selected; a batch of several
                // starts with empty fields.
                customParam.put("pubfile", pubBill.getString("pubfile"));
                customParam.put("pubstartdate", pubBill.getDate("pubstartdate"));
                customParam.put("pubenddate", pubBill.getDate("pubenddate"));
                customParam.put("pubinstruction", pubBill.getString("pubinstruction"));
            }
        }
        customParam.put("ids", getSelectedRows().getPrimaryKeyValues());
        showParameter.setCustomParams(customParam);
        // The action id "publicity" ties the window's closing to the matching branch in
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "publicity"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 弹窗回调
     * @param callBackEvent 弹窗回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        // Return data is cast to a string-keyed map. Each branch below tests it for emptiness, so
        // a dialog closed without data does nothing.
        Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(), String.class);
        // 配合多个弹窗释放逻辑处理，根据各自的标识符区分
        String actionId = callBackEvent.getActionId();
        // Each dialog is told apart by its own action id; withdraw and reject each have an "all"
        // and a "part" variant.
        if ("withdraw_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            // 全部撤回
            withdrawFormService.withdrawAllCloseCallBack(returnMap, this);
        }
        if ("withdraw_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            // 选择撤回
            withdrawFormService.withdrawPartCloseCallBack(returnMap, this);
        }
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            // 全部不公示
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            // 选择不公示
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }

        // The publicity branch runs when the window returns an empty map (cancelled) or sets
        // isClose to true.
        Boolean isOperationClose = (Boolean) returnMap.get("isClose");
        if ("publicity".equals(actionId) && (CollectionUtils.isEmpty(returnMap) || Boolean.TRUE.equals(isOperationClose))) {
            // Permission is checked after the window closes, before either the cancel log or the
            // submission.
            OperationResult hasPubPerm = this.getView().invokeOperation(HAS_PUB_PERM);
            if (hasPubPerm == null || !hasPubPerm.isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“任命公示”的“公示”权限，请联系管理员。",
                        "PublicityBillList_14", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            String opName = ResManager.loadKDString("公示", "PublicityBillList_13", "tdc-cadm-formplugin", new Object[0]);
            // 取消公示后传递空 map，添加操作记录后直接返回对应提示
            if (CollectionUtils.isEmpty(returnMap)) {
                // The cancel is logged only if the operation name resource loaded as non-empty
                // text.
                if (HRStringUtils.isNotEmpty(opName)) {
                    LogServiceHelper.addLog(this.getView(), opName,
                            ResManager.loadKDString("取消公示操作成功。", "PublicityBillList_21",
                                    "tdc-cadm-formplugin", new Object[0]));
                }
                return;
            }
            // get view
            IFormView view = this.getView();
            String successNotification = ResManager.loadKDString("公示成功。", "PublicityBillList_5", "tdc-cadm-formplugin", new Object[0]);
            // 公示
            // get pks
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Keys are converted through their string form; for example "123" becomes 123L, and a
            // key that is not numeric throws NumberFormatException.
            List<Long> pkIds = Arrays.stream(primaryKeyValues).map(primaryKey -> Long.valueOf(primaryKey.toString()))
                    .collect(Collectors.toList());
            // The service returns the numbers of the bills it could not publicize; an empty or
            // null set means every selected bill succeeded.
            Set<String> failedBillNos = publicityBillApplicationService.doPublicAfterConfirmOp(returnMap, pkIds);
            if (CollectionUtils.isEmpty(failedBillNos)) {
                view.showSuccessNotification(successNotification);
                LogServiceHelper.addLog(this.getView(), opName, successNotification);
                // 刷新列表
                view.invokeOperation("refresh");
                // Refreshes the list and then pushes the queued actions to the client so the new
                // statuses appear at once.
                view.sendFormAction(view);
                return;
            }
            String tipNotification = ResManager.loadKDString("只能公示状态为待（重新）公示的拟任人。",
                    "PublicityBillList_9", "tdc-cadm-formplugin", new Object[0]);
            // only one
            if (getSelectedRows().size() == 1) {
                // A single selected bill that fails gets a plain notification instead of a result
                // box.
                view.showErrorNotification(tipNotification);
                LogServiceHelper.addLog(this.getView(), opName, tipNotification);
                view.invokeOperation("refresh");
                view.sendFormAction(view);
                return;
            }
            // 存在一个或者以上失败的情况，展示bos结果框提示
            List<String> errorMsgList = Lists.newArrayList();
            int total = getSelectedRows().size();
            int failedNum = failedBillNos.size();
            // For example, 5 selected rows with 2 failed bill numbers give 3 successes, and the
            // title reads 5, 3 and 2 in that order.
            int successNum = total - failedNum;
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条单据，公示操作成功{1}条，失败{2}条",
                    "PublicityBillList_1", "tdc-cadm-formplugin", new Object[0]), total, successNum, failedNum);
            // Each failed bill adds one line in the form "billno:message", and these lines fill
            // the result box and the log entry.
            failedBillNos.forEach(billNo -> errorMsgList.add(billNo + ":" + tipNotification));
            cadmFormService.showBosDefaultOperationResult(title, errorMsgList, view);
            LogServiceHelper.addLog(this.getView(), opName, errorMsgList.toString());
        }
    }

    private DynamicObject[] getPublicityBills() {
        // Collects the primary key of each selected row and loads the person, bill number,
        // nominate positions, appointment status and publicity status.
        List<Object> pkIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        return publicityBillApplicationService.queryPublicityBillById("id,person.name,person.number,billno,"
                        + "nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,pubstatus", pkIds);
    }


}
