// Stand-in for the tdcs app's class kd.tdc.tdcs.bussiness.application.TenureApplicationService: links a completed appointment
// or dismissal to tdcs's relation rows (tdcs_relational, tdcs_dismissrelation) that cadm later pulls into tenures.
package kd.tdc.tdcs.bussiness.application;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TenureApplicationService {

    /**
     * params: appointid, employee, position.
     */
    public void updateRelationalConfig(Map<String, Object> params) {
        link("tdcs_relational", "appointid", params);
    }

    /**
     * params: dismissbillid, employee, position.
     */
    public void updateDismissRelationalConfig(Map<String, Object> params) {
        link("tdcs_dismissrelation", "dismissbillid", params);
    }

    /**
     * Sets the bill id on the employee's not yet pulled rows for the position, or adds such a row when there is none.
     */
    private void link(String entity, String billField, Map<String, Object> params) {
        long employee = ((Number) params.get("employee")).longValue();
        long position = ((Number) params.get("position")).longValue();
        boolean found = false;
        for (DynamicObject row : Store.all(entity)) {
            if (row.getLong("employee_id") == employee && row.getLong("position_id") == position && !row.getBoolean("ispull")) {
                row.set(billField, params.get(billField));
                Store.save(row);
                found = true;
            }
        }
        if (!found) {
            DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
            row.set("employee", employee);
            row.set("position", position);
            row.set(billField, params.get(billField));
            row.set("ispull", Boolean.FALSE);
            Store.save(row);
        }
    }
}
