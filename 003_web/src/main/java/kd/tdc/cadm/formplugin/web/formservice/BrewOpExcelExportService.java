/*
 * Builds the header and rows of the Excel file attached to a brew-bill batch confirmation page.
 * The header always has bill number, position and status columns. It adds a match-flag column and
 * a failure-reason column only when the operation key is "revocation" or "listdelete". Rows are
 * built from the reloaded bills and matched to validation messages by bill id, so a bill with no
 * message is marked as matching.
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;

public class BrewOpExcelExportService {


    /*** 创建表头数据 ***/
    public List<HRExportHeadObject> createExcelHeadData(String opKey) {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "BrewOpExcelExportService_0", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("position", ResManager.loadKDString("酝酿岗位", "BrewOpExcelExportService_1", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("status", ResManager.loadKDString("酝酿状态", "BrewOpExcelExportService_2", "tdc-cadm-formplugin")));
        // The operation key must not be null, or equals throws NullPointerException. A key other
        // than the two checked here yields only the three base columns.
        if (opKey.equals("revocation")) {
            headDatalist.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可撤销", "BrewOpExcelExportService_3", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可撤销的原因", "BrewOpExcelExportService_4", "tdc-cadm-formplugin")));
        }
        if (opKey.equals("listdelete")) {
            headDatalist.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可删除", "BrewOpExcelExportService_7", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可删除的原因", "BrewOpExcelExportService_8", "tdc-cadm-formplugin")));
        }
        return headDatalist;
    }


    /*** 创建导出数据 ***/
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] brewBills) {

        // operationResult:1.组装失败的错误信息Map,构造:{单据内码,错误原因}
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Messages are grouped by primary key parsed as a Long. Several messages for one bill are
        // joined with the line separator, so bill 100 with two errors gets both on separate lines.
        // Without the merge function, a repeated key would throw IllegalStateException.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));

        // 2.组装导出数据,构造:{字段名,值}
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // One row is produced for each bill passed in, in array order, whether or not it failed.
        for (DynamicObject brewBill : brewBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            // 单据编号
            String billNo = brewBill.getString("billno");
            excelRowData.put("billno", billNo);

            // 酝酿状态
            String billStatus = brewBill.getString("brewstatus");
            // The stored status code is turned into its display name through BrewStatusEnum.
            excelRowData.put("status", BrewStatusEnum.getName(billStatus));

            // 酝酿岗位
            String brewPosition = brewBill.getDynamicObject("brewposition").getString("name");
            excelRowData.put("position", brewPosition);
            // The long id is boxed to a Long so it matches the keys of errorInfo.
            long billId = brewBill.getLong("id");

            // 导出错误信息
            String errorMessage = errorInfo.get(billId);
            // No message means the bill can be processed, so it is marked yes; otherwise it is
            // marked no, and failreason holds the joined messages. For matching bills, failreason
            // stays null.
            excelRowData.put("ismatch", HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "BrewOpExcelExportService_5", "tdc-cadm-formplugin") : ResManager.loadKDString("否", "BrewOpExcelExportService_6", "tdc-cadm-formplugin"));
            excelRowData.put("failreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

}
