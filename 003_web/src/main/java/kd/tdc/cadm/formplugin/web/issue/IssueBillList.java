/*
 * Restricts the issue-bill list to bills where the current user is a handler, hiding the
 * untriggered and deleted statuses. After a successful "batchsubmit", every selected bill must be
 * in the to-be-issued status. If they are, the action is logged and a modal dialog opens with the
 * selected ids. When that dialog closes with data, the data is serialized and passed to the
 * "listbatchsubmit" operation. Rejection goes through the shared reject form service: selected
 * bills are loaded and validated before the operation, the list is refreshed after it, and the
 * whole and partial reject dialogs report back through closedCallBack.
 */
package kd.tdc.cadm.formplugin.web.issue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class IssueBillList extends HRCoreBaseList {

    /**
     * Loads the selected bills with the fixed field list in getIssueBills, which feeds the reject
     * flow.
     */
    private static final IssueBillApplicationService issueApplicationService = ServiceFactory.getService(IssueBillApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final AppointBatchRejectFormService rejectFormService =
            ServiceFactory.getService(AppointBatchRejectFormService.class);


    /**
     * Status numbers kept out of the list by the "not in" filter in setFilter.
     */
    private static final List<String> statusList = Arrays.asList(IssueStatusEnum.UN_TRIGGER.getNumber(), IssueStatusEnum.DEL.getNumber());

    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Matches rows whose handler field contains the current user's id, so each user sees only
        // the bills assigned to them.
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("issuestatus", "not in", statusList);

        e.addCustomQFilter(handlerFilter);
        e.addCustomQFilter(statusFilter);
        // Sorts by status first and then newest first within each status.
        e.setOrderBy("issuestatus asc,createtime desc");

    }

    @Override
    public void packageData(PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        // Only cells of the handler name column are formatted by the shared form service; every
        // other column keeps its default value.
        if ("handler.name".equals(fieldKey)) {
            cadmFormService.billListShowHandler(eve);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("reject".equals(operateKey)) {
            // setExportBills stores the bills on a static service that all list instances share,
            // and the validator reads them back. Locking on the service keeps another list's bills
            // from being set between these two calls.
            synchronized (rejectFormService) {
                rejectFormService.setExportBills(getIssueBills());
                rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null operation result counts as a failure, so the submit branch runs only on a
        // confirmed success.
        boolean success = Optional.ofNullable(operationResult).map(OperationResult::isSuccess).orElse(false);
        if ("batchsubmit".equals(operateKey) && success) {
            // The status check runs only after the operation itself succeeded. A failed check
            // shows an error and logs it, and the dialog never opens.
            boolean isPass = checkIssueStatus();
            String submitOpName = ResManager.loadKDString("提交", "IssueBillList_8", "tdc-cadm-formplugin");
            if (!isPass) {
                recordSubmitErrorInfo(submitOpName);
                return;
            }

            LogServiceHelper.addLog(getView(), submitOpName, ResManager.loadKDString("点击了“提交”按钮", "IssueBillList_9", "tdc-cadm-formplugin"));
            showBatchIssueDlg();
        }
        // Runs for "reject" whether or not the operation succeeded.
        if (operateKey.equals("reject")) {
            rejectFormService.refreshAfterDoOperation(args, this);
        }

    }

    private void showBatchIssueDlg() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cadm_batchissuedlg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The action id "batchsubmit" routes the dialog's close back to the matching branch in
        // closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "batchsubmit"));
        // Passes the primary keys of the currently selected rows, the same rows that
        // checkIssueStatus just checked.
        parameter.setCustomParam("ids", getSelectedRows().getPrimaryKeyValues());
        getView().showForm(parameter);
    }

    /**
     * 提交失败添加操作日志
     *
     * @param submitOpName 操作名称
     */
    private void recordSubmitErrorInfo(String submitOpName) {
        String errorMsg = ResManager.loadKDString("只可操作待签发的单据。", "IssueBillList_7", "tdc-cadm-formplugin");
        getView().showErrorNotification(errorMsg);

        LogServiceHelper.addLog(getView(), submitOpName, errorMsg);
    }

    /**
     * 校验所选签发单状态
     */
    private boolean checkIssueStatus() {
        // Example: if the selected statuses are to-be-issued and untriggered, anyMatch finds the
        // untriggered one and the method returns false. An empty selection returns true, because
        // anyMatch is false on an empty stream.
        DynamicObjectCollection issueBillObjs = getIssueBillListData();

        //判断提交签发单是否存在已流转单据，只允许提交待签发单据
        boolean isStatusError = issueBillObjs.stream()
                .anyMatch(issueBill -> !IssueStatusEnum.TOBE_ISSUE.getNumber().equals(issueBill.getString("issuestatus")));

        return !isStatusError;
    }

    /**
     * 获取当前列表复选的签发单集合
     */
    private DynamicObjectCollection getIssueBillListData() {
        DynamicObjectCollection issueBillObjs = new DynamicObjectCollection();

        ListSelectedRowCollection selectedRows = getSelectedRows();
        // With no rows selected, an empty collection is returned and nothing is loaded.
        if (selectedRows.isEmpty()) {
            return issueBillObjs;
        }

        Object[] billIds = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .toArray();

        // The entity number comes from the list's bill form id, so the load targets whatever
        // entity this list shows.
        String entityNumber = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        // loadFromCache returns a map keyed by id. Only the values are kept, so the order follows
        // the map, not the selection.
        Map<Object, DynamicObject> issueBillObjsMap = BusinessDataServiceHelper.loadFromCache(billIds, entityNumber);
        issueBillObjs.addAll(issueBillObjsMap.values());

        return issueBillObjs;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if ("batchsubmit".equals(actionId)) {
            // Empty return data means the dialog closed without a submission, so no operation is
            // invoked.
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }

            OperateOption operateOption = OperateOption.create();
            // The dialog's return data goes to "listbatchsubmit" as a Base64 string under the
            // option variable "batchIssueParams".
            operateOption.setVariableValue("batchIssueParams", SerializationUtils.serializeToBase64(returnData));
            getView().invokeOperation("listbatchsubmit", operateOption);
        }
        // Both reject branches need a non-empty map with string keys built from the same return
        // data.
        Map<String, Object> returnMap = CastUtils.castMap(returnData, String.class);
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 设置列表隐私号码
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    /**
     * Collects the primary keys of the selected rows in selection order and loads those bills with
     * the listed person, bill number, nominating-bill and status fields.
     */
    private DynamicObject[] getIssueBills() {
        List<Object> pkIds = getSelectedRows().stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());

        return issueApplicationService.queryIssueBillById("id,person.name,person.number,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,issuestatus", pkIds);

    }
}
