// Stand-in for the hrpi app's service IHRPIDepempService: who holds the given positions, from the stored hrpi_empposorgrel rows.
package kd.hr.hrpi.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IHRPIDepempService {

    /**
     * One map per current post on the positions: employee.id, person.id, age, gender.id, socialworkage (years of work)
     * and servicelength (years with the company).
     */
    public List<Map<String, Object>> listEmpersonByDutyworkroles(List<Long> positionIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        IHRPIPersonService persons = new IHRPIPersonService();
        for (DynamicObject rel : HrpiData.current("hrpi_empposorgrel", "position", positionIds)) {
            Map<String, Object> map = HrpiData.toMap(rel, "employee.id,person.id");
            Map<String, Object> base = persons.getPersonBaseInfo(rel.getLong("person_id"));
            map.put("age", base.get("age"));
            map.put("gender.id", base.get("gender_id"));
            map.put("socialworkage", base.get("servicelen"));
            map.put("servicelength", base.get("entservicelen"));
            list.add(map);
        }
        return list;
    }
}
