/*
 * Runs a list batch operation in two passes so that invalid rows can be skipped.
 * callValidatorBeforeDoOperation cancels the first attempt, runs the operation on the server with
 * isopcancel 1, and sorts the outcome. If every row is valid, the operation reruns with isopcancel
 * 0; if every row fails, the errors are shown. In a mix, the failing keys are cached and a confirm
 * page opens. Once confirmed, doOperationClosedCallBack removes those rows and reruns. A
 * successful result then refreshes the list.
 */
package kd.tdc.cadm.formplugin.web.formservice.batchopbase;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public abstract class BatchOpBaseFormService implements IBatchOpFormService {

    private static final Log logger = LogFactory.getLog(BatchOpBaseFormService.class);

    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String opKey, AbstractFormPlugin formPlugin) {
        // The event source is the operation itself, which carries the key and the option flags
        // read below.
        FormOperate operate = (FormOperate)args.getSource();

        // 实际操作类型
        String opAction = operate.getOperateKey();
        // Other operations on the same list pass through untouched.
        if (!opKey.equals(opAction)) {
            return;
        }
        // 取消操作标识（"1":执行操作校验器；"0":直接执行操作）
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        // isOpCancel为空，表示未执行执行操作的校验器，此时要先执行校验器，再过滤错误数据，不直接执行本操作
        if (HRStringUtils.isEmpty(isOpCancel)) {

            IListView listView = (IListView)formPlugin.getView();

            args.setCancel(true);
            OperateOption operateOption = OperateOption.create();
            // 由默认取消变为执行操作校验规则
            operateOption.setVariableValue("isopcancel","1");

            // The operation runs against the list's bill form, using the primary keys of the
            // currently selected rows.
            String fromId = ((ListShowParameter)listView.getFormShowParameter()).getBillFormId();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(), fromId,
                    selectedRows.getPrimaryKeyValues(), operateOption);

            handleValidateResult(preOpResult, operate, formPlugin);
        }
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>)returnData;
        // Nothing happens unless the confirm page returned a non-empty map whose iscofirm entry is
        // true.
        if (CollectionUtils.isEmpty(result) || !(Boolean) result.get("iscofirm")) {
            return;
        }

        IListView listView = (IListView)formPlugin.getView();
        // handleValidateResult caches the failing keys only in the mixed case; with no cached
        // value the whole selection is rerun.
        String failPkIdString = listView.getPageCache().get("failpkid");
        if (!HRStringUtils.isEmpty(failPkIdString)) {
            @SuppressWarnings("unchecked")
            List<Object> failPkIds = (List<Object>)SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream()
                    .map(ListSelectedRow::new)
                    .collect(Collectors.toList());
            // 从已选中的数据中，剔除校验失败的数据
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Each failing key is wrapped in a ListSelectedRow and removed from the selection; for
            // example, selecting A, B and C with B cached as failing leaves A and C to run.
            selectedRows.removeAll(failRows);
        }

        OperateOption option = OperateOption.create();
        // Flag 0 makes the next pass skip validation and run the operation on the remaining rows.
        option.setVariableValue("isopcancel","0");
        listView.invokeOperation(opKey, option);
    }

    @Override
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        OperationResult operationResult = args.getOperationResult();
        // A missing result counts as failure, so the list refreshes only after a successful
        // operation.
        boolean isSuccess = Optional.ofNullable(operationResult).map(OperationResult::isSuccess).orElse(false);
        if (isSuccess) {
            formPlugin.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {

    }

    /**
     * Hook for the all-valid case; returning true marks it handled and suppresses the default
     * rerun.
     */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        //do nothing
        return false;
    }

    /**
     * Hook for the all-invalid case; returning true suppresses the default error message.
     */
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        //do nothing
        return false;
    }

    /**
     * Handles the mixed case, or returns false to fall back to the default confirm page; the
     * failing keys are already cached when it is called.
     */
    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                               int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    /**
     * Column headers for the export data passed to the default confirm page.
     */
    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                                       AbstractFormPlugin formPlugin);

    private void handleValidateResult(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // Clears keys left by an earlier run so that a stale list cannot filter a later confirm.
        listView.getPageCache().remove("failpkid");

        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Errors are counted per primary key, so a row with three errors still counts once and
        // failSize is comparable with the selected row count.
        List<Object> failPkId = operationResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getPkValue)
                .distinct()
                .collect(Collectors.toList());
        // 不合法数据量
        int failSize = failPkId.size();
        // 总选择数据量
        int allRowsSize = selectedRows.size();
        // For example, 5 rows selected with 2 distinct failing keys take the mixed branch and
        // cache those 2 keys, while 5 of 5 failing go to the error message.
        if (failSize == 0) {
            // 全部数据校验成功
            if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)) {
                // 直接执行操作
                OperateOption option = OperateOption.create();
                option.setVariableValue("isopcancel","0");
                listView.invokeOperation(operate.getOperateKey(), option);
            }
        } else if (failSize == allRowsSize) {
            // 全部数据校验失败
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                showValidateErrorMessage(operationResult, operate);
            }
        } else {
            // 部分数据校验失败
            String failPkIdString = SerializationUtils.serializeToBase64(failPkId);
            listView.getPageCache().put("failpkid", failPkIdString);
            if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin)) {
                showBatchConfirmPageDefault(operationResult, operate, allRowsSize, failSize, formPlugin);
            }
        }
    }

    private void showBatchConfirmPageDefault(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize,
                                             AbstractFormPlugin formPlugin) {
        // With 10 selected and 3 failing, the labels read 10 in total, 7 that fit and 3 skipped,
        // with the operation name filled into the rest.
        String opName = operate.getOperateName().getLocaleValue();

        // 共选择{0}条数据，其中:
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "BatchOpCommonFormService_1", "tdc-cadm-formplugin",
                allRowsSize);
        // 符合条件数
        String fitNumLbl = allRowsSize - failSize + "";
        // 条符合条件，可操作{0}，
        String fitLbl = ResManager.loadKDString("条符合条件，可操作{0}，", "BatchOpCommonFormService_2", "tdc-cadm-formplugin", opName);

        // 不符合条件数
        String noFitNumLbl = failSize + "";
        // 条不符合条件，将为你跳过
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "BatchOpCommonFormService_3", "tdc-cadm-formplugin", new Object[0]);

        // {0}操作确认数据
        String excelName = ResManager.loadKDString("{0}操作确认数据", "BatchOpCommonFormService_4", "tdc-cadm-formplugin", opName);

        // {0}选中的数据，确定要继续吗？
        String finalLbl = ResManager.loadKDString("{0}选中的数据，确定要继续吗？", "BatchOpCommonFormService_5", "tdc-cadm-formplugin",
                opName);

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
                noFitLbl, finalLbl, excelName, exportDataList, headDataList
        );
        // The close callback carries the operation key as its action id, so the plugin's close
        // handler can tell which operation to resume.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));

        // 操作确认
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BatchOpCommonFormService_6", "tdc-cadm-formplugin", new Object[0]));
        formPlugin.getView().showForm(confirmPage);
    }

    private void showValidateErrorMessage(OperationResult result, FormOperate operate) {
        IListView listView = (IListView)operate.getView();

        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        // Reached only when every selected row failed, so the list holds at least one entry.
        String firstMessage = allErrorOrValidateInfo.get(0).getMessage();
        // A message containing a space is reduced to its second space-separated token; for
        // example, "X1 invalid" becomes "invalid".
        String firstErrorMsg = HRStringUtils.isNotEmpty(firstMessage) && firstMessage.contains(" ") ?
                firstMessage.split(" ", -1)[1] : firstMessage;
        // 是否存在不同的校验失败消息
        boolean isExistsDifferentError = allErrorOrValidateInfo.stream()
                .map(errorInfo -> HRStringUtils.isNotEmpty(errorInfo.getMessage()) && errorInfo.getMessage().contains(" ") ?
                        errorInfo.getMessage().split(" ", -1)[1] : errorInfo.getMessage())
                .anyMatch(errorMsg -> !errorMsg.equals(firstErrorMsg));
        // If the messages still differ after this reduction, the full operation result is shown;
        // if they are identical, they collapse into one notification.
        if (isExistsDifferentError) {
            listView.showOperationResult(result, operate.getOperateName().getLocaleValue());
        } else {
            listView.showErrorNotification(firstErrorMsg);
        }
    }

}
