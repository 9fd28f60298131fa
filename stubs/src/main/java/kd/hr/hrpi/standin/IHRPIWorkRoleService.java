// Stand-in for the hrpi app's service IHRPIWorkRoleService: a post's direct superiors are the other people whose current post
// is on the parent position (hbpm_positionhr.parent) of the post's position (stored hrpi_empposorgrel, hrpi_person rows).
package kd.hr.hrpi.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class IHRPIWorkRoleService {

    /**
     * depemp id -> its superiors (superior.id, superior.name, superior.number, superior.headsculpture); a post without
     * a superior has no key.
     */
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depEmpIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (DynamicObject rel : HrpiData.current("hrpi_empposorgrel", "depemp", depEmpIds)) {
            DynamicObject position = Store.load("hbpm_positionhr", rel.getLong("position_id"));
            long parentId = position == null ? 0 : position.getLong("parent_id");
            if (parentId == 0) {
                continue;
            }
            List<Map<String, Object>> superiors = new ArrayList<>();
            for (DynamicObject superiorRel : HrpiData.current("hrpi_empposorgrel", "position", Collections.singletonList(parentId))) {
                DynamicObject person = Store.load("hrpi_person", superiorRel.getLong("person_id"));
                if (person != null && superiorRel.getLong("person_id") != rel.getLong("person_id")) {
                    Map<String, Object> superior = new HashMap<>();
                    superior.put("superior.id", person.getPkValue());
                    superior.put("superior.name", person.getString("name"));
                    superior.put("superior.number", person.getString("number"));
                    superior.put("superior.headsculpture", person.getString("headsculpture"));
                    superiors.add(superior);
                }
            }
            if (!superiors.isEmpty()) {
                result.put(rel.getLong("depemp_id"), superiors);
            }
        }
        return result;
    }
}
