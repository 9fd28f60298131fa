/*
 * Runs the withdraw operation on appointment bills, either from one bill's form or from a list
 * with several rows selected. The first pass executes the operation with the option "isopcancel"
 * set to "1" and counts the bills that failed. If none failed, a modal reason dialog opens. If
 * only some listed rows failed, a confirmation page with counts and an Excel summary opens
 * instead. Both dialogs close into callbacks that rerun "withdraw" with the entered reason and
 * "isopcancel" set to "0", and the partial path first drops the failed rows from the selection.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 任命单批量撤回表单类
 */
public class AppointBatchWithdrawFormService extends BatchOpBaseFormService {

    /**
     * Column key shared by the Excel header list and each row map, so the header and the cell line
     * up.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";

    /**
     * Column key for the merged failure messages, used in both the header and the rows.
     */
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * Static service that gives the header text for the actual bill status column and the status
     * name for each bill.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * Bills listed in the Excel summary. Set through setExportBills and read only by
     * createExcelExportData, so it must be set before the some-fail path builds the confirmation
     * page.
     */
    private DynamicObject[] exportBills;

    /**
     * Single-bill entry point. It runs only when "isopcancel" is empty, which means a user-started
     * withdraw. The rerun passes set it to "1" or "0", so they pass through untouched.
     */
    public void beforeWithdrawOperationWithSingle(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.isEmpty(isOpCancel)) {
            IFormView view = formPlugin.getView();
            // The user's own operation is cancelled so that only the re-executed operation below
            // and the later reasoned run take effect.
            args.setCancel(true);

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isopcancel", "1");

            BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
            String fromId = billShowParameter.getFormId();
            Object pkId = billShowParameter.getPkId();
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(), fromId,
                new Object[]{pkId}, operateOption);

            // Distinct primary keys make several messages for one bill count once. For this single
            // bill, failSize is therefore 0 or 1.
            List<Object> failPkId = preOpResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
                .distinct().collect(Collectors.toList());
            int failSize = failPkId.size();
            if (failSize == 0) {
                showWithdrawWindowForm(formPlugin);
            } else {
                // 失败
                view.showOperationResult(preOpResult);
            }
        }
    }

    /**
     * Handles only the pass marked "1". It hides that pass's default message and opens the reason
     * dialog when no bill reported an error.
     */
    public void afterWithdrawOperationWithSingle(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            OperationResult operationResult = args.getOperationResult();
            operationResult.setShowMessage(false);
            List<Object> failPkId = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
                .distinct().collect(Collectors.toList());
            int failSize = failPkId.size();
            if (failSize == 0) {
                showWithdrawWindowForm(formPlugin);
            }
        }
    }

    /**
     * Reason dialog callback for the all-success path. The reason is read from the "details"
     * entry. The value "0" keeps the before handler from intercepting again and keeps the after
     * handler from reopening the dialog.
     */
    public void withdrawAllCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        String reason = (String) returnData.get("details");
        option.setVariableValue("textedittitle", reason);
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation("withdraw", option);
    }

    /**
     * Confirmation page callback for the some-fail path. The page cache entry "failpkid" must
     * already hold a Base64-serialized list of the failed primary keys.
     */
    public void withdrawPartCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        IListView listView = ((IListView) formPlugin.getView());
        String failPkIdString = listView.getPageCache().get("failpkid");
        List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);

        List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The failed rows are removed from the list selection, so the final withdraw acts only on
        // the rows that passed. For example, selecting 5 rows with 2 cached failures leaves 3
        // rows.
        selectedRows.removeAll(failRows);

        String reason = (String) returnData.get("details");
        OperateOption option = OperateOption.create();
        option.setVariableValue("textedittitle", reason);
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation("withdraw", option);
    }

    private void showWithdrawWindowForm(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_withdraw");
        // The callback id "withdraw_all" tells this dialog apart from the confirmation page, which
        // uses "withdraw_part".
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_all"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * Picks the closing prompt for the confirmation page by list entity. The publicity and release
     * lists warn that publication stops, and any other entity gets an empty prompt.
     */
    private String getFinalLbl(String entityId) {
        switch (entityId) {
            case "cadm_publicity":
                return ResManager.loadKDString("相关任免公示文件将停止公示，确定请填写以下信息：",
                    "AppointWithdrawFormService_2", "tdc-cadm-formplugin");
            case "cadm_appointrelease":
                return ResManager.loadKDString("相关任免发布文件将停止发布，确定请填写以下信息：",
                    "AppointWithdrawFormService_3", "tdc-cadm-formplugin");
            default:
                return "";
        }
    }

    /**
     * When every selected bill passes, the reason dialog opens directly with no confirmation page.
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        showWithdrawWindowForm(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = ((IListView) formPlugin.getView());

        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "AppointWithdrawFormService_6",
            "tdc-cadm-formplugin", allRowsSize);
        // The count of rows that can be withdrawn is the selection size minus the failures. For
        // example, 10 selected with 3 failing shows "10", then "7" fitting and "3" skipped.
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作撤回，",
            "AppointWithdrawFormService_7", "tdc-cadm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过",
            "AppointWithdrawFormService_8", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤回操作确认数据",
            "AppointWithdrawFormService_9", "tdc-cadm-formplugin");

        String reasonName = ResManager.loadKDString("撤回原因",
            "AppointWithdrawFormService_10", "tdc-cadm-formplugin");

        String entityId = listView.getBillFormId();
        String finalLbl = getFinalLbl(entityId);

        // Header entries and row maps use the same keys, so a column added to one method also
        // needs a matching entry in the other.
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 构建参数
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl,
            fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, reasonName, finalLbl);
        // "withdraw_part" routes the page's close to the path that drops the failed rows before
        // withdrawing.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_part"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointWithdrawFormService_12",
            "tdc-cadm-formplugin"));
        // 展示表单
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The operate's view is used as a list view. Its bill form id only decides the header text
        // of the actual status column.
        IListView listView = ((IListView) operate.getView());
        String formId = listView.getBillFormId();
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        headDataList.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号",
            "AppointWithdrawFormService_13", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名",
            "AppointWithdrawFormService_14", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号",
            "AppointWithdrawFormService_15", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.aposition.name", ResManager
            .loadKDString("拟任命岗位", "AppointWithdrawFormService_16", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.dposition.name", ResManager
            .loadKDString("拟免职岗位", "AppointWithdrawFormService_17", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.appointstatus", ResManager
            .loadKDString("任免状态", "AppointWithdrawFormService_18", "tdc-cadm-formplugin")));
        // 实际业务单据状态
        headDataList.add(new HRExportHeadObject("actstatus", cadmFormService.getActBillStatusDesc(formId)));
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可撤回",
            "AppointWithdrawFormService_19", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager
            .loadKDString("不可撤回的原因", "AppointWithdrawFormService_20", "tdc-cadm-formplugin")));
        return headDataList;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Keys failures by bill id as a Long. If one bill has several messages, toMap's merge
        // joins them with the system line separator instead of throwing on the duplicate key.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);

        // Rows come from exportBills, not from the operation result, so bills with no error still
        // appear and are marked operable.
        DynamicObject[] actBills = getExportBills();
        for (DynamicObject actBill : actBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            // 单据编号
            excelRowData.put("billno", actBill.get("billno"));
            // 姓名
            excelRowData.put("name", actBill.getString("person.name"));
            // 工号
            excelRowData.put("number", actBill.getString("person.number"));
            // 拟任命岗位
            excelRowData.put("nominatebill.aposition.name", actBill.getString("nominatebill.aposition.name"));
            // 拟免职岗位
            excelRowData.put("nominatebill.dposition.name", actBill.getString("nominatebill.dposition.name"));
            // 任免状态
            String appointStatus = actBill.getString("nominatebill.appointstatus");
            // Stores the display name of the appointment status enum rather than its stored value.
            excelRowData.put("nominatebill.appointstatus", AppointStatusEnum.getEnumByVal(appointStatus).getName());
            // 实际业务单据状态
            excelRowData.put("actstatus", cadmFormService.getStatusName(actBill));
            // 是否可撤回
            long billId = actBill.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // An empty or missing merged message marks the bill withdrawable ("是"). Any message
            // marks it not withdrawable ("否") and fills the reason column.
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是",
                "AppointWithdrawFormService_4", "tdc-cadm-formplugin")
                : ResManager.loadKDString("否", "AppointWithdrawFormService_5", "tdc-cadm-formplugin"));
            // 不可撤回的原因
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

    /**
     * Returns the bills set by setExportBills, which createExcelExportData iterates.
     */
    public DynamicObject[] getExportBills() {
        return exportBills;
    }

    /**
     * Must be called before the some-fail path, because createExcelExportData loops over this
     * array.
     */
    public void setExportBills(DynamicObject[] exportBills) {
        this.exportBills = exportBills;
    }
}
