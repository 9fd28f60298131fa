/*
 * Shows a confirmation page for a batch delete of brew bills when only part of the selection
 * passed validation. The handler gets the total and failed row counts, fills the page's count and
 * warning labels, and attaches an Excel export listing every selected bill with its pass flag and
 * failure reason. The page is shown with a close callback keyed on the operation key. Export rows
 * come from reloading the selected bills by id and merging them with the validation messages
 * through BrewOpExcelExportService.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * @Description 删除酝酿单
 */
public class BrewBatchDeleteFormService extends BatchOpBaseFormService {

    /**
     * One service instance is shared by all instances of this class and is used to reload the
     * selected bills for the export.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "BrewListPlugin_1", "tdc-cadm-formplugin", new Object[] { allRowsSize });
        // The count of bills that can be deleted is the total minus the failures; for example, 10
        // selected with 3 failed shows "7".
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作删除，", "BrewListPlugin_8", "tdc-cadm-formplugin", new Object[0]);
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "BrewListPlugin_3", "tdc-cadm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("删除操作确认数据", "BrewListPlugin_9", "tdc-cadm-formplugin", new Object[0]);
        String finalLbl = ResManager.loadKDString("删除选中的数据后将无法恢复，确定要继续吗？", "BrewListPlugin_10", "tdc-cadm-formplugin", new Object[0]);
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The callback carries the operation key, so the plugin's close handler can tell which
        // operation's confirmation page closed.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin,operate.getOperateKey()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BrewListPlugin_8", "tdc-cadm-formplugin", new Object[0]));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelHeadData(operate.getOperateKey());
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // This uses every selected row, failed ones included, so the export lists the whole
        // selection. Each primary key is parsed from its string form into a Long, and a
        // non-numeric key throws NumberFormatException.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // The field list must include id, billno, brewstatus and brewposition, because
        // createExcelExportData reads all four.
        DynamicObject[] brewBills = brewBillApplicationService.getBrewBillByIds("id,billno,brewstatus,brewposition,withdrawreason",pkIds);
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, brewBills);
    }

}
