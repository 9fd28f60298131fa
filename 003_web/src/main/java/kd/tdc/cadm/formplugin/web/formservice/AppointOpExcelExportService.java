/*
 * Builds the Excel header columns and row data that summarize a batch terminate, unsubmit or
 * delete run on nomination or dismissal bills. createExcelHeadData chooses columns from the form
 * id and the operation key. createExcelExportData fills every row with all keys and marks each
 * bill operable or not from the operation's error messages. Both methods rely on the same column
 * keys, so a key renamed in one must be renamed in the other.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;

/**
 * 任免单列表批量操作导出Excel服务类
 */
public class AppointOpExcelExportService {

    private static final String EXCEL_IS_OPERABLE = "isoperable";

    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * formId and opKey are compared with equals on the receiver, so both must be non-null.
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey, String formId) {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号",
            "AppointOpExcelExportService_0", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名",
            "AppointOpExcelExportService_1", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("number", ResManager.loadKDString("工号",
            "AppointOpExcelExportService_2", "tdc-cadm-formplugin")));
        // The proposed appointment position column appears only for nomination bills. Dismissal
        // bills omit it, but rows still carry the key.
        if (formId.equals("cadm_nominatebill")) {
            headDatalist.add(new HRExportHeadObject("aposition", ResManager
                .loadKDString("拟任命岗位", "AppointOpExcelExportService_3", "tdc-cadm-formplugin")));
        }
        headDatalist.add(new HRExportHeadObject("dposition", ResManager
            .loadKDString("拟免职岗位", "AppointOpExcelExportService_4", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("appointstatus", ResManager
            .loadKDString("任免状态", "AppointOpExcelExportService_5", "tdc-cadm-formplugin")));
        // Both bill types get a status column under the same key with different headers, and any
        // other form id gets none.
        if (formId.equals("cadm_dismissbill")) {
            headDatalist.add(new HRExportHeadObject("nominatestatus", ResManager
                .loadKDString("免职申请状态", "AppointOpExcelExportService_6", "tdc-cadm-formplugin")));
        }

        else if (formId.equals("cadm_nominatebill")) {
            headDatalist.add(new HRExportHeadObject("nominatestatus", ResManager
                .loadKDString("任命提名状态", "AppointOpExcelExportService_7", "tdc-cadm-formplugin")));
        }
        // Only "terminate", "unsubmit" and "listdelete" add the operable and reason columns. Any
        // other key yields a sheet without them, though the row data still holds them.
        if (opKey.equals("terminate")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可终止任免",
                "AppointOpExcelExportService_8", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager
                .loadKDString("不可终止的原因", "AppointOpExcelExportService_9", "tdc-cadm-formplugin")));
        }
        if (opKey.equals("unsubmit")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可撤销",
                "AppointOpExcelExportService_10", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager
                .loadKDString("不可撤销的原因", "AppointOpExcelExportService_111", "tdc-cadm-formplugin")));
        }
        if (opKey.equals("listdelete")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可删除",
                "AppointOpExcelExportService_12", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager
                .loadKDString("不可删除的原因", "AppointOpExcelExportService_13", "tdc-cadm-formplugin")));
        }

        return headDatalist;
    }

    /**
     * Builds one row per given bill in array order, with every column key filled whether or not
     * the header shows it.
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
        DynamicObject[] appointBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Failure messages are keyed by bill id as a Long, and repeated ids are merged with a line
        // separator. For example, two messages for bill 100 become one two-line string, so that
        // bill is marked not operable.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        for (DynamicObject appointBill : appointBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            String billNo = appointBill.getString("billno");
            excelRowData.put("billno", billNo);
            DynamicObject person = appointBill.getDynamicObject("person");
            // A bill without a person still gets a row, with empty name and number cells instead
            // of a lookup on a missing object.
            if (HRObjectUtils.isEmpty(person)) {
                excelRowData.put("name", "");
                excelRowData.put("number", "");
            } else {
                excelRowData.put("name", person.getString("name"));
                excelRowData.put("number", person.getString("number"));
            }
            // Positions are written as names read from the referenced position objects.
            String appointPosition = HRDyObjectPropUtil.getName(appointBill.getDynamicObject("aposition"));
            excelRowData.put("aposition", appointPosition);

            String dismissPosition = HRDyObjectPropUtil.getName(appointBill.getDynamicObject("dposition"));
            excelRowData.put("dposition", dismissPosition);

            String appointStatus = appointBill.getString("appointstatus");
            excelRowData.put("appointstatus", AppointStatusEnum.getEnumByVal(appointStatus).getName());

            String nominateStatus = appointBill.getString("nominatestatus");
            // Status cells hold enum display names, so the stored status values must resolve
            // through getEnumByVal.
            excelRowData.put("nominatestatus", NominateStatusEnum.getEnumByVal(nominateStatus).getName());

            long billId = appointBill.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // A bill with no merged message is marked operable ("是"). Otherwise it is marked "否"
            // and its messages fill the reason cell.
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是",
                "AppointOpExcelExportService_14", "tdc-cadm-formplugin")
                : ResManager.loadKDString("否", "AppointOpExcelExportService_15", "tdc-cadm-formplugin"));

            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
