/*
 * Runs batch reject on appointment list bills in two rounds. On the first reject, if every row
 * passes validation, a modal cadm_reject form opens with callback key reject_all. If only some
 * rows pass, a confirmation page with counts, a reason field and an Excel of the bills opens with
 * key reject_part. rejectAllCloseCallBack and rejectPartCloseCallBack take the returned details
 * and invoke reject again, passing the reason and isopcancel "0"; the partial path first removes
 * from the selection the failed pk ids stored in the page cache under failpkid. The Excel rows
 * come from bills that setExportBills must provide before createExcelExportData runs.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 任免驳回操作服务
 */
public class AppointBatchRejectFormService extends BatchOpBaseFormService {

    /**
     * Column key shared by the Excel head and each row, marking whether a bill can be rejected.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";

    /**
     * Column key shared by the head and the rows for the validation messages of a bill that cannot
     * be rejected.
     */
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * Supplies the column title of the activity status and the status name for each bill.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * Holds the bills that createExcelExportData turns into rows; only setExportBills assigns it,
     * and it stays on this instance between calls.
     */
    private DynamicObject[] exportBills;

    /**
     * 显示驳回编辑页
     * 
     * @param formPlugin 任免批量驳回列表插件
     */
    private void showRejectWindowForm(AbstractFormPlugin formPlugin) {
        // The reject form is opened from the plugin's own view, so the reject_all callback reaches
        // that same plugin.
        IFormView view = formPlugin.getView();
        FormShowParameter showParameter = new FormShowParameter();
        // 配置驳回页面（动态表单）
        showParameter.setFormId("cadm_reject");
        // 设置弹窗关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "reject_all"));
        // The form opens modally, so the reason is entered before the list can be used again.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 选择全部驳回操作的填入驳回详情原因
     * 
     * @param returnData 回调参数
     * @param formPlugin 任免批量驳回列表插件
     */
    public void rejectAllCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        // 构建操作参数
        OperateOption option = OperateOption.create();
        // 获取驳回详情原因
        String reason = (String)returnData.get("details");
        // 回调函数带入驳回操作插件重新执行
        option.setVariableValue("textedittitle", reason);
        // The reason goes in as textedittitle alongside isopcancel "0", and reject runs again on
        // the same view with the rows selected there.
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation("reject", option);
    }

    /**
     * 选择部分驳回操作的更新选择行数据并填入驳回详情原因
     * 
     * @param returnData 回调参数
     * @param formPlugin 任免批量驳回列表插件
     */
    public void rejectPartCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // 取出全部不符合条件数据Id
        String failPkIdString = listView.getPageCache().get("failpkid");
        List<Object> failPkIds = (List<Object>)SerializationUtils.deSerializeFromBase64(failPkIdString);
        // Each failed pk is wrapped in a ListSelectedRow so that the wrappers can be removed from
        // the selection collection.
        List<ListSelectedRow> failRows =
            failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
        // 获取已选择行
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // 移除全部不合法数据
        selectedRows.removeAll(failRows);
        // 获取驳回详情原因
        String reason = (String)returnData.get("details");
        // 构建操作参数
        OperateOption option = OperateOption.create();
        // 回调函数带入驳回操作插件重新执行
        option.setVariableValue("textedittitle", reason);
        option.setVariableValue("isopcancel", "0");
        // Reject is invoked again on the list view after the failed rows have been removed from
        // the collection returned by getSelectedRows.
        listView.invokeOperation("reject", option);
    }

    /**
     * 全部符合条件执行
     * 
     * @param operationResult 操作结果
     * @param operate 操作
     * @param formPlugin 表单插件
     * @return 不可继续操作
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        // Even when every row passes, the reject does not run yet: it waits until the reason has
        // been gathered in cadm_reject and reject_all calls back.
        showRejectWindowForm(formPlugin);
        return true;
    }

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
        IListView listView = (IListView)formPlugin.getView();

        // 1.提示框相关描述
        String allNumLbl =
            ResManager.loadKDString("共选择{0}条数据，其中：", "AppointRejectFormService_6", "tdc-cadm-formplugin", allRowsSize);
        // The passing count is the selected count minus the failing count; for example, 5 selected
        // with 2 failing gives "3".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作驳回，", "AppointRejectFormService_7", "tdc-cadm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "AppointRejectFormService_8", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("驳回操作确认数据", "AppointRejectFormService_9", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("驳回原因", "AppointRejectFormService_10", "tdc-cadm-formplugin");
        // Warning shown above the reason field on the confirmation page, explaining where the flow
        // returns to.
        String finalLbl = ResManager.loadKDString(
            "流程将被驳回至上一活动环节处理人，且对应单据在当前活动环节将被隐藏，确定请填写以下信息：",
            "AppointRejectFormService_11", "tdc-cadm-formplugin");

        // 2.tip页excel头部数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);

        // 3.tip页excel单元格内容
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        // 4.配置确认页面
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
            noFitLbl, excelName, exportDataList, headDataList, reasonName,
            finalLbl);
        // 5.设置弹窗关闭回调（部分驳回回调）
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "reject_part"));
        // The caption is set on the page parameter that getSigReasonConfirmPage has built.
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointRejectFormService_12", "tdc-cadm-formplugin"));
        // 6.显示确认页面
        listView.showForm(confirmPage);
        // Returns true, so this round stops; the reject continues only through the reject_part
        // callback.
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
        // The form id is used only to title the activity status column.
        IListView listView = (IListView)operate.getView();
        String formId = listView.getBillFormId();
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);

        // Each head key must match a key that createExcelExportData puts into every row, otherwise
        // that column stays empty.
        headDataList
            .add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "AppointRejectFormService_13", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AppointRejectFormService_14", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AppointRejectFormService_15", "tdc-cadm-formplugin")));
        headDataList.add(
            new HRExportHeadObject("nominatebill.aposition.name", ResManager.loadKDString("拟任命岗位", "AppointRejectFormService_16", "tdc-cadm-formplugin")));
        headDataList.add(
            new HRExportHeadObject("nominatebill.dposition.name", ResManager.loadKDString("拟免职岗位", "AppointRejectFormService_17", "tdc-cadm-formplugin")));
        headDataList.add(
            new HRExportHeadObject("nominatebill.appointstatus", ResManager.loadKDString("任免状态", "AppointRejectFormService_18", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("actstatus", cadmFormService.getActBillStatusDesc(formId)));
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
            ResManager.loadKDString("是否可驳回", "AppointRejectFormService_19", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
            ResManager.loadKDString("不可驳回的原因", "AppointRejectFormService_20", "tdc-cadm-formplugin")));
        return headDataList;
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
        // Every error or validation message in the result is gathered by bill pk.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // The pk is parsed from its string form, and messages for the same bill are joined; for
        // example, two messages on bill 42 become one cell with a line break between them.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap((opInfo) -> Long.valueOf(opInfo.getPkValue().toString()),
                IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));

        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // 取出待导出bills
        DynamicObject[] actBills = getExportBills();
        for (DynamicObject actBill : actBills) {
            // excel行数据
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("billno", actBill.get("billno"));
            excelRowData.put("name", actBill.getString("person.name"));
            excelRowData.put("number", actBill.getString("person.number"));
            excelRowData.put("nominatebill.aposition.name",
                actBill.getString("nominatebill.aposition.name"));
            excelRowData.put("nominatebill.dposition.name",
                actBill.getString("nominatebill.dposition.name"));
            // The stored appointment status value is translated into its enum's display name.
            String appointStatus = actBill.getString("nominatebill.appointstatus");
            excelRowData.put("nominatebill.appointstatus",
                AppointStatusEnum.getEnumByVal(appointStatus).getName());
            // The activity status text comes from the form service, worked out from the whole
            // bill.
            excelRowData.put("actstatus", cadmFormService.getStatusName(actBill));
            long billId = actBill.getLong("id");
            // A null or empty message means the bill passed, so the row is marked "是"; otherwise
            // it is marked "否" and the messages become the reason.
            String errorMessage = errorInfo.get(billId);
            // 是否可驳回
            excelRowData.put(EXCEL_IS_OPERABLE,
                HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "AppointRejectFormService_21", "tdc-cadm-formplugin")
                    : ResManager.loadKDString("否", "AppointRejectFormService_22", "tdc-cadm-formplugin"));
            // 不可驳回的原因
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

    /**
     * get待导出bills
     * 
     * @return 待导出的bills
     */
    public DynamicObject[] getExportBills() {
        // Returns whatever setExportBills last stored, which is null if it has not been called.
        return exportBills;
    }

    /**
     * set导出bills
     * 
     * @param exportBills set导出bills
     */
    public void setExportBills(DynamicObject[] exportBills) {
        // Stores the array reference as given; createExcelExportData reads it later.
        this.exportBills = exportBills;
    }
}
