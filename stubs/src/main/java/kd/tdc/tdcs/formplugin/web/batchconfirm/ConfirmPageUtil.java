// Stand-in for the tdcs app class kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil: builds
// the modal batch confirm page (form tdcs_batchconfirm, plug-in BatchConfirmPlugin).
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public class ConfirmPageUtil {

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
            String noFitLbl, String finalLbl, String excelName, List<Map<String, Object>> exportDataList,
            List<HRExportHeadObject> headDataList) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("tdcs_batchconfirm");
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("allnumlbl", allNumLbl);
        page.setCustomParam("fitnumlbl", fitNumLbl);
        page.setCustomParam("fitlbl", fitLbl);
        page.setCustomParam("nofitnumlbl", noFitNumLbl);
        page.setCustomParam("nofitlbl", noFitLbl);
        page.setCustomParam("finallbl", finalLbl);
        page.setCustomParam("excelname", excelName);
        page.setCustomParam("exportdata", exportDataList);
        page.setCustomParam("exporthead", headDataList);
        return page;
    }

    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
            String noFitLbl, String excelName, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList,
            String reasonName, String finalLbl) {
        FormShowParameter page = getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName,
                exportDataList, headDataList);
        page.setCustomParam("reasonname", reasonName);
        return page;
    }
}
