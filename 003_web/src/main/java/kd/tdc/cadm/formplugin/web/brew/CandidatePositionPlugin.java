/*
 * Lists a candidate's job assignments in an entry when the form binds. The candidate person id
 * arrives as a string custom parameter, and the assignments come from the application service as
 * maps keyed by column alias. Each map becomes one row holding the administrative org, position,
 * assignment id and a service length converted from days to years.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;

public class CandidatePositionPlugin extends HRDynamicFormBasePlugin {

    /**
     * One service instance is shared by every instance of this plugin.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    /**
     * 分录
     */
    public static final String ENTRY_ENTRYENTITY = "entryentity";

    /**
     * 行政组织
     */
    public static final String ENTRYFIELD_ADMINORG = "adminorg";
    /**
     * 任职岗位
     */
    public static final String ENTRYFIELD_POSITION = "position";
    /**
     * 任职，主键id
     */
    public static final String ENTRYFIELD_EMPPOSORGREL = "empposorgrel";
    /**
     * 分录，任职年限
     */
    public static final String ENTRYFIELD_SERVICELEN = "servicelen";
    /**
     * 一年折算成天数
     */
    public static final int YEAR_DAYS = 365;



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parameter must be a numeric string, or Long.valueOf throws.
        Long candidatePersonId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("candidatepersonid"));
        //获取候选人任职信息
        List<Map<String,Object>> personEmpposorgrels = queryEmpposorgrels(candidatePersonId);

        showEntryInfo(personEmpposorgrels);
    }

    /**
     * 展示任职信息
     * @param personEmpposorgrels
     */
    private void showEntryInfo(List<Map<String, Object>> personEmpposorgrels) {
        getModel().deleteEntryData(ENTRY_ENTRYENTITY);
        // Rows are recreated so row i matches the i-th assignment map.
        int[] entryRow = this.getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, personEmpposorgrels.size());

        for (int i = 0; i < entryRow.length; i++) {
            Map<String, Object> empposorgrelObj = personEmpposorgrels.get(i);
            // The casts require the service to return Long ids and an Integer service length.
            Long adminorgId = (Long) empposorgrelObj.get("adminorg_id");
            Long positionId = (Long) empposorgrelObj.get("position_id");
            Long empposorgrelId = (Long) empposorgrelObj.get("id");
            // 年限换算，天数换成年折算
            Integer serviceLength = (Integer) empposorgrelObj.get("servicelength");
            BigDecimal serviceLenYear = BigDecimal.ZERO;
            if (serviceLength != null) {
                // Days become years rounded up to one decimal: 400 / 365 = 1.0958 gives 1.1, and
                // 366 gives 1.1 as well; a null length stays at zero.
                serviceLenYear = BigDecimal.valueOf(serviceLength).divide(BigDecimal.valueOf(YEAR_DAYS), 1, RoundingMode.UP);
            }

            this.getModel().setValue(ENTRYFIELD_ADMINORG, adminorgId,entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_POSITION, positionId,entryRow[i]);
            this.getModel().setValue(ENTRYFIELD_EMPPOSORGREL, empposorgrelId,entryRow[i]);
            // stripTrailingZeros turns 365 days (1.0) into 1 and leaves 1.1 unchanged.
            this.getModel().setValue(ENTRYFIELD_SERVICELEN, serviceLenYear.stripTrailingZeros(),entryRow[i]);
        }
    }

    /**
     * 获取候选人任职信息
     * @param personId
     * @return
     */
    private List<Map<String, Object>> queryEmpposorgrels(Long personId) {
        // The service accepts a list of person ids and groups results per person; Map.get returns
        // null when this id has no entry.
        Map<Long, List<Map<String, Object>>> empposorgrels = brewBillApplicationService.queryEmpposorgrels(Collections.singletonList(personId));
        return empposorgrels.get(personId);
    }
}
