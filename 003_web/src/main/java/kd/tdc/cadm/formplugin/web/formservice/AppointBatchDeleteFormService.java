/*
 * Handles a batch delete on an appointment list when only part of the selection passes validation.
 * Instead of deleting, it opens a batch confirmation page showing the selected, passing and
 * skipped counts, a warning that deletion cannot be undone, and an Excel of the selected bills.
 * The head and rows of that Excel come from AppointOpExcelExportService, through the two builder
 * overrides that the partial-fail handler calls itself. When the page closes, it calls back the
 * form plugin with the key listdelete.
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
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 任免批量删除操作相关服务
 */
public class AppointBatchDeleteFormService extends BatchOpBaseFormService {

    /**
     * Loads the appointment bills whose data fills the Excel rows.
     */
    private static final NominateApplicationService nominateApplicationService =
        ServiceFactory.getService(NominateApplicationService.class);

    /**
     * 仅处理部分数据可操作的场景,若存在不可操作数据所作的处理
     * 
     * @param operationResult 操作结果
     * @param operate 操作
     * @param allRowsSize 全部数据行数
     * @param failSize 不符合条件数据行数
     * @param formPlugin 表单插件
     * @return 不可继续操作
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize,
        int failSize, AbstractFormPlugin formPlugin) {
        // The plugin's view must be a list view; the selection and the page display both go
        // through it.
        IListView listView = (IListView)formPlugin.getView();

        // 1.提示框相关描述
        String allNumLbl =
            ResManager.loadKDString("共选择{0}条数据，其中：", "AppointDeleteFormService_1", "tdc-cadm-formplugin", allRowsSize);
        // The passing count is derived rather than passed in; for example, 10 selected with 3
        // failing gives "7".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作删除，", "AppointDeleteFormService_2", "tdc-cadm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "AppointDeleteFormService_3", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("删除操作确认数据", "AppointDeleteFormService_4", "tdc-cadm-formplugin");
        String finalLbl =
            ResManager.loadKDString("删除选中的数据后将无法恢复，确定要继续吗？", "AppointDeleteFormService_5", "tdc-cadm-formplugin");

        // 2.tip页excel头部数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);

        // 3.tip页excel单元格内容
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        // 4.配置确认页面
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
            noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // 5.设置弹窗关闭回调(删除确认回调)
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "listdelete"));
        // The caption is set after the page parameter has been built by ConfirmPageUtil.
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointDeleteFormService_6", "tdc-cadm-formplugin"));
        // 6.显示确认页面
        listView.showForm(confirmPage);
        // Returns true, which the method's contract documents as "cannot continue", so the delete
        // does not run here; whatever follows happens in the listdelete callback.
        return true;
    }

    /**
     * 设置excel头行内容
     *
     * @param operate 操作
     * @return 导出列头
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The operation key and the list's bill form id are passed on, so the export service can
        // pick its columns for this operation and form.
        String opKey = operate.getOperateKey();
        IListView listView = (IListView)operate.getView();
        String formId = listView.getBillFormId();
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    /**
     * 设置excel内容
     *
     * @param operationResult 操作结果
     * @param operate 操作
     * @param formPlugin 表单插件
     * @return 导出内容
     */
    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        // The pk ids of every selected row are collected, not just those that failed, so the Excel
        // lists the whole selection.
        IListView listView = (IListView)formPlugin.getView();
        // 所有pkIds
        List<Long> pkIds = listView.getSelectedRows().stream()
            .map((selectedRow) -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // Only the listed fields are loaded, which are the ones the export service reads.
        DynamicObject[] appointBills =
            nominateApplicationService.queryNominateBillsByIds("person,employee,billno,aposition,dposition,appointstatus,nominatestatus", pkIds);

        // 获取excel 内容
        AppointOpExcelExportService excelExportService = new AppointOpExcelExportService();
        // The operation result is handed over together with the loaded bills, so the rows can be
        // built from both.
        return excelExportService.createExcelExportData(operationResult, appointBills);
    }

}
