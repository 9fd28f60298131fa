/*
 * Runs the terminate operation on nomination bills by stopping the user's first run, checking the
 * bills, and invoking terminate again once the user gives a reason. On a single bill form, the
 * before-operation hook cancels the run and pre-runs the operation on the server with isopcancel
 * set to 1. It opens the cadm_termination reason form only if no error comes back. For a list, the
 * overridden validation-result handlers open either that reason form or a confirm page that counts
 * the failed rows and offers an Excel export. The close callbacks then invoke terminate with
 * isopcancel 0 and the reason under terminationidea, so the hook lets that run pass.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 批量终止/终止任免 操作业务处理流程
 *
 */
public class AppointBatchTerminateFormService extends BatchOpBaseFormService {

    /**
     * Static, so it is looked up once and shared by every instance; only createExcelExportData
     * uses it.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    /**
     * Page-cache key whose value is a Base64-serialized list of the primary keys that failed
     * validation.
     */
    private static final String CACHE_FAILPKID = "failpkid";


    /**
     * 终止前切面(单笔数据) 主要用于拜访单笔数据的服务，切面逻辑处理。
     *
     * @param args       事件参数
     * @param formPlugin 插件上下文
     */
    public void callSingleBillTerminateValidatorBeforeDoOp(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin) {

        FormOperate operate = (FormOperate) args.getSource();

        OperateOption option = operate.getOption();

        // A missing or empty value marks a run the user started. Runs this class starts itself set
        // 1 (pre-check) or 0 (final run), so they are not intercepted again here.
        String isOpCancel = option.getVariableValue("isopcancel", null);

        if (HRStringUtils.isEmpty(isOpCancel)) {

            IFormView view = formPlugin.getView();

            // 1、中断终止操作
            args.setCancel(true);

            // 2、只进行前2步操作(不中断)
            OperateOption operateOption = OperateOption.create();
            // The nested run carries isopcancel 1, which sets it apart from the user's first run
            // (empty) and from the final run (0).
            operateOption.setVariableValue("isopcancel", "1");

            // 3、执行一次前2步，返回结果
            BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();

            String fromId = billShowParameter.getFormId();

            Object pkId = billShowParameter.getPkId();

            // Runs the same operation key on the server for just this bill's primary key, so its
            // errors and validation messages show whether the bill passes.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(), fromId, new Object[]{pkId}, operateOption);

            // 4、根据结果，决定直接结束(给出提示）/ 继续流程
            List<Object> failPkId = preOpResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).distinct().collect(Collectors.toList());

            // Errors are reduced to distinct primary keys, so several messages for one bill count
            // once. With a single key the count is 0 or 1.
            int failSize = failPkId.size();

            // Nothing failed, so the user is asked for a termination reason. The cancelled
            // operation is only run again from that form's close callback.
            if (failSize == 0) {
                showTerminateForm(formPlugin);
            } else {
                // Otherwise the pre-run's messages are shown and the flow stops, with the
                // operation still cancelled.
                view.showOperationResult(preOpResult);
            }
        }

    }

    /**
     * 任免终止确认窗口（终止全部）
     *
     * @param returnData
     * @param formPlugin
     */
    public void doTerminateAllCloseCallBack(Object returnData, AbstractFormPlugin formPlugin) {
        //返回参数缓存
        Map<String, Object> terminateReasonMap = (Map<String, Object>) returnData;
        //获取参数
        String reason = (String) terminateReasonMap.get("terminatereason");
        // The reason comes from the terminatereason entry of the reason form's return map.
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminationidea", reason);
        // A non-empty isopcancel lets this final terminate run pass the before-operation hook.
        option.setVariableValue("isopcancel", "0");
        //重新调用终止操作
        formPlugin.getView().invokeOperation("terminate", option);
    }

    /**
     * 任免批量终止确认窗口（终止部分）
     *
     * @param returnData
     * @param formPlugin
     */
    public void doTerminatePartCloseCallBack(Object returnData, AbstractFormPlugin formPlugin) {
        //返回参数缓存
        Map<String, Object> result = (Map<String, Object>) returnData;

        IListView listView = (IListView) formPlugin.getView();

        // Returns with nothing done when the page returns no data or iscofirm is false.
        if (CollectionUtils.isEmpty(result) || !((Boolean) result.get("iscofirm"))) {//未确认操作
            return;
        }

        String failPkIdString = listView.getPageCache().get(CACHE_FAILPKID);

        // Turns the cached Base64 string back into the list of failed primary keys.
        List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);

        // 组建需要移除的行信息
        List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());//过滤的错误行数据

        ListSelectedRowCollection selectedRows = listView.getSelectedRows();

        // Drops the rows for the failed keys from the current selection, so the terminate invoked
        // below covers only the passing rows.
        selectedRows.removeAll(failRows); //从选择的行数据中移除错误数据行

        // The part flow reads the reason from details, whereas the all flow reads terminatereason.
        String reason = (String) result.get("details");
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminationidea", reason);
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation("terminate", option);//重新调用执行任免批量终止

    }

    /**
     * Every row passed, so the user is asked for a reason instead of the operation running
     * straight away. Returning true marks the result as handled.
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(final OperationResult operationResult, final FormOperate operate, final AbstractFormPlugin formPlugin) {
        showTerminateForm(formPlugin);
        return true;
    }

    /**
     * Opens cadm_termination modally. Its close callback goes back to formPlugin under the action
     * id cadm_termination.
     */
    private void showTerminateForm(AbstractFormPlugin formPlugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_termination");
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "cadm_termination"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * Some rows failed, so this builds a confirm page that splits the selection into passing and
     * failing counts and asks for a reason. Example: with allRowsSize 10 and failSize 3, the
     * labels get 7 passing and 3 skipped.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(final OperationResult operationResult, final FormOperate operate, final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {

        IListView listView = (IListView) formPlugin.getView();

        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "AppointTerminateFormService_1",
                "tdc-cadm-formplugin",new Object[]{allRowsSize});
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作终止任免，", "AppointTerminateFormService_2",
                "tdc-cadm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "AppointTerminateFormService_3",
                "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("终止任免操作确认数据", "AppointTerminateFormService_4",
                "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("终止原因", "AppointTerminateFormService_5",
                "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("终止任免后，所选人员的任免流程将全部终止，不可撤销。确认继续操作请填写终止原因：",
                "AppointTerminateFormService_6", "tdc-cadm-formplugin");

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        // Builds the confirm page variant that also takes a reason, using reasonName as the field
        // label and finalLbl as the closing warning.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, reasonName, finalLbl);

        // The page closes back to formPlugin under the action id terminate.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "terminate"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointTerminateFormService_7",
                "tdc-cadm-formplugin"));
        listView.showForm(confirmPage);

        // true 代表已处理 反之没处理到交给默认提示框
        return true;
    }

    /**
     * The Excel header depends on the operation key and on the list's bill form id.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(final FormOperate operate) {
        String opKey = operate.getOperateKey();
        IListView listView = (IListView) operate.getView();
        String formId = listView.getBillFormId();
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(final OperationResult operationResult, final FormOperate operate, final AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Each selected primary key is parsed to a Long from its string form, so only numeric keys
        // are accepted.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // Loads the selected nomination bills with only the fields the export rows need, then
        // pairs them with the operation result for each row.
        DynamicObject[] appointBills = nominateApplicationService.queryNominateBillsByIds("person,employee,billno,aposition,dposition,appointstatus,nominatestatus", pkIds);
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, appointBills);
    }

}
