/*
 * Wraps the unsubmit operation on nomination bills in a confirmation step. On a single bill form,
 * the before-operation hook cancels the user's first run and shows an OK/Cancel warning under the
 * callback id unsubmit. In a list, the overridden validation-result handlers show the same warning
 * when every row passes. When some rows fail, they show a batch confirm page with passing and
 * failing counts and an Excel export of the selected bills. doOperationConfirmCallBack invokes
 * unsubmit again with isopcancel 0, which the hook lets pass.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 批量撤销操作业务处理流程
 * 
 */
public class AppointBatchUnSubmitFormService extends BatchOpBaseFormService {

    /**
     * Static, so it is looked up once and shared by every instance; only createExcelExportData
     * uses it.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    /**
     * 撤销前切面(单笔数据) 主要用于拜访单笔数据的服务，切面逻辑处理。
     *
     * @param args       系统给的参数信息
     * @param formPlugin 页面上下文
     */
    public void callSingleBillValidatorBeforeDoOp(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin) {

        FormOperate operate = (FormOperate) args.getSource();

        // A missing or empty isopcancel marks a run the user started. The re-invoked run sets 0
        // and skips the confirmation.
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);

        if (HRStringUtils.isEmpty(isOpCancel)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("unsubmit");
            formPlugin.getView().showConfirm(ResManager.loadKDString("数据撤销后，将终止并撤回任免流程，请确定是否继续？", "AppointUnSubmitFormService_0",
                            "tdc-cadm-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBackListener);

            // The operation is cancelled right after the warning opens, so unsubmit runs only when
            // it is invoked again.
            args.setCancel(true);
        }

    }

    /**
     * Takes no dialog answer and always invokes unsubmit again with isopcancel 0, so the
     * before-operation hook does not show the warning a second time.
     */
    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation("unsubmit", option);
    }

    /**
     * Every row passed, so the same warning as the single-bill path is shown before anything runs.
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(final OperationResult operationResult, final FormOperate operate,
                                                        final AbstractFormPlugin formPlugin) {

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("unsubmit");
        formPlugin.getView().showConfirm(ResManager.loadKDString("数据撤销后，将终止并撤回任免流程，请确定是否继续？", "AppointUnSubmitFormService_0",
                        "tdc-cadm-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBackListener);
        // true 代表已处理 反之没处理到交给默认提示框
        return true;
    }

    /**
     * Builds the batch confirm page. Example: with allRowsSize 8 and failSize 2, the labels read 6
     * passing and 2 skipped. Unlike terminate, this page asks for no reason.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(final OperationResult operationResult, final FormOperate operate, final int allRowsSize, final int failSize,
                                                      final AbstractFormPlugin formPlugin) {

        IListView listView = (IListView) formPlugin.getView();
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "AppointUnSubmitFormService_2",
                "tdc-cadm-formplugin", new Object[]{allRowsSize});
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作撤销，", "AppointUnSubmitFormService_3",
                "tdc-cadm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "AppointUnSubmitFormService_4",
                "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤销操作确认数据", "AppointUnSubmitFormService_5",
                "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("撤销选中的数据后将终止并撤回任免流程，确定要继续吗？", "AppointUnSubmitFormService_6",
                "tdc-cadm-formplugin");

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);

        // The page closes back to formPlugin under the action id unsubmit.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "unsubmit"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointUnSubmitFormService_7", "tdc-cadm-formplugin"));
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
        // Selected primary keys are parsed to Long from their string form, so non-numeric keys
        // would throw.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // Loads the selected nomination bills with only the fields the export rows use, then pairs
        // them with the operation result.
        DynamicObject[] appointBills = nominateApplicationService.queryNominateBillsByIds("person,employee,billno,aposition,dposition,appointstatus,nominatestatus", pkIds);
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, appointBills);
    }

}
