// Stand-in for the hrpi app's employee service IHRPIEmployeeService: answers from the stored hrpi_employee, hrpi_empentrel and
// employee attachment (hrpi_empjobrel ...) rows.
package kd.hr.hrpi.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class IHRPIEmployeeService {

    public Map<String, Object> getEmployee(Long employeeId) {
        DynamicObject employee = Store.load("hrpi_employee", employeeId);
        return employee == null ? new HashMap<>() : HrpiData.toMap(employee);
    }

    /**
     * The employee's current employment relation (hrpi_empentrel): startdate, laborreltype, laborrelstatus ...
     */
    public Map<String, Object> getEmpentrel(Long employeeId) {
        DynamicObject rel = HrpiData.first(HrpiData.current("hrpi_empentrel", "employee", Collections.singletonList(employeeId)));
        return rel == null ? new HashMap<>() : HrpiData.toMap(rel);
    }

    /**
     * The listed properties of the employees' rows of the attachment entity.
     */
    public List<Map<String, Object>> listBatchPropEmployeeAttachs(List<Long> employeeIds, String properties, String entity) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : HrpiData.current(entity, "employee", employeeIds)) {
            list.add(HrpiData.toMap(row, properties));
        }
        return list;
    }
}
