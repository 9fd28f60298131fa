/*
 * Runs the batch revocation of brew bills in two steps: the user gives a reason first, and only
 * then does the operation run. If every selected bill passes validation, a modal reason form opens
 * directly. If some fail, a confirmation page opens instead, with counts, an Excel export and a
 * reason field. Both pages close back with the "revocation" key. doOperationClosedCallBack then
 * reads the reason, drops the failed rows recorded in the page cache under "failpkid" from the
 * selection, and invokes the "revocation" operation with the reason passed as an option variable.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * @Description 酝酿单撤销
 */
public class BrewBatchUnSubmitFormService extends BatchOpBaseFormService {

    /**
     * One service instance is shared by all instances of this class and is used to reload the
     * selected bills for the export.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // Nothing failed, so no export is needed and the user goes straight to entering a reason.
        showRevocationForm(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) (formPlugin.getView());
        // 参数
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "BrewListPlugin_1", "tdc-cadm-formplugin", new Object[]{allRowsSize});
        // The revocable count is the total minus the failures; for example, 8 selected with 2
        // failed shows "6".
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作撤销，", "BrewListPlugin_2", "tdc-cadm-formplugin");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "BrewListPlugin_3", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤销操作确认数据", "BrewListPlugin_4", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("撤销原因", "BrewListPlugin_5", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("撤销成功后，酝酿动议单将回退至酝酿中状态，确定请填写以下信息：", "BrewListPlugin_6", "tdc-cadm-formplugin");

        // 导出数据
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        // 撤销原因录入页面
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, reasonName, finalLbl);
        // The fixed key "revocation" is used here instead of the operation key, so this page and
        // the reason form both close into the same handler.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin,"revocation"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BrewListPlugin_7", "tdc-cadm-formplugin"));
        // 显示页面
        listView.showForm(confirmPage);
        return true;
    }



    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        String revokeReason = "";
        // A String result is taken as the reason itself. Any other result must be a Map whose
        // "iscofirm" entry is a Boolean; false means the user declined, and nothing runs.
        if (returnData instanceof String) {
            revokeReason = returnData.toString();
        } else {
            Map<String, Object> returnMap = (Map) returnData;
            if (!(Boolean) returnMap.get("iscofirm")) {
                return;
            }
            // A missing or empty "details" entry gives an empty reason rather than null.
            revokeReason = HRObjectUtils.isEmpty(returnMap.get("details")) ? "" : returnMap.get("details").toString();
        }
        IListView listView = (IListView) (formPlugin.getView());
        // 处理失败的数据,在运行的时候去掉前面失败的数据
        String failPkIdString = listView.getPageCache().get("failpkid");
        if (!HRStringUtils.isEmpty(failPkIdString)) {
            List<Object> failPkIds = (List) SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Removing rows built from those keys leaves only the passing bills in the selection
            // before the operation is invoked.
            selectedRows.removeAll(failRows);
            // The entry is cleared so that a later run does not skip the same rows again.
            listView.getPageCache().remove("failpkid");
        }
        OperateOption option = OperateOption.create();
        // The reason and the "isopcancel" flag travel to the "revocation" operation as option
        // variables.
        option.setVariableValue("withdrawreason", revokeReason);
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation("revocation", option);
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
        // A confirm callback reopens the reason form, which leads to the same close handler.
        showRevocationForm(formPlugin);
    }

    /** ExcelExport **/
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelHeadData(operate.getOperateKey());
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) (formPlugin.getView());
        // Each primary key is parsed from its string form into a Long, and all selected rows are
        // reloaded, including failed ones.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // These fields cover what createExcelExportData reads: id, bill number, status and
        // position.
        DynamicObject[] brewBills = brewBillApplicationService.getBrewBillByIds("id,billno,brewstatus,brewposition,withdrawreason", pkIds);
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, brewBills);
    }

    /**
     * Opens the "cadm_unsubmitbrew" form as a modal dialog. Its close returns through
     * doOperationClosedCallBack with the key "revocation".
     */
    private void showRevocationForm(AbstractFormPlugin formPlugin) {
        // 撤销原因录入页面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_unsubmitbrew");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "revocation"));
        formPlugin.getView().showForm(formShowParameter);
    }
}
