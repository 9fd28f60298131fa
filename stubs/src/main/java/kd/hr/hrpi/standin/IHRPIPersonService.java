// Stand-in for the hrpi app's person service IHRPIPersonService: answers from the stored hrpi_person, hrpi_pernontsprop,
// hrpi_empposorgrel, hrpi_empentrel, hrpi_baselocation and attachment (hrpi_pereduexp ...) rows.
package kd.hr.hrpi.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class IHRPIPersonService {

    /**
     * Name, number, photo, the primary post's company/adminorg/position names, workplace and the base info below.
     */
    public Map<String, Object> getPersonInfo(Long personId) {
        DynamicObject person = Store.load("hrpi_person", personId);
        if (person == null) {
            return new HashMap<>();
        }
        Map<String, Object> info = getPersonBaseInfo(personId);
        info.put("name", person.getString("name"));
        info.put("number", person.getString("number"));
        info.put("headsculpture", person.getString("headsculpture"));
        DynamicObject primary = primary(personId);
        if (primary != null) {
            info.put("company", HrpiData.name(primary.getDynamicObject("company")));
            info.put("adminorg", HrpiData.name(primary.getDynamicObject("adminorg")));
            info.put("position", HrpiData.name(primary.getDynamicObject("position")));
            DynamicObject location = HrpiData.first(HrpiData.current("hrpi_baselocation", "employee",
                    Collections.singletonList(primary.getLong("employee_id"))));
            info.put("workplace", location == null ? null : HrpiData.name(location.getDynamicObject("location")));
        }
        return info;
    }

    /**
     * From hrpi_pernontsprop: gender, nationality, folk, birthday, age, beginservicedate and servicelen (years since it);
     * entservicelen = years since the earliest start of the person's hrpi_empentrel rows.
     */
    public Map<String, Object> getPersonBaseInfo(Long personId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject prop = HrpiData.first(HrpiData.current("hrpi_pernontsprop", "person", Collections.singletonList(personId)));
        if (prop != null) {
            info.put("gender_id", prop.getLong("gender_id"));
            info.put("gender", HrpiData.name(prop.getDynamicObject("gender")));
            info.put("nationality", HrpiData.name(prop.getDynamicObject("nationality")));
            info.put("folk", HrpiData.name(prop.getDynamicObject("folk")));
            info.put("birthday", prop.get("birthday"));
            info.put("age", HrpiData.age((Date) prop.get("birthday")));
            info.put("beginservicedate", prop.get("beginservicedate"));
            info.put("servicelen", HrpiData.years((Date) prop.get("beginservicedate")));
        }
        Date entry = null;
        for (DynamicObject rel : HrpiData.current("hrpi_empentrel", "person", Collections.singletonList(personId))) {
            Date start = (Date) rel.get("startdate");
            if (start != null && (entry == null || start.before(entry))) {
                entry = start;
            }
        }
        info.put("entservicelen", HrpiData.years(entry));
        return info;
    }

    /**
     * The person's rows of the attachment entity (e.g. hrpi_pereduexp).
     */
    public List<Map<String, Object>> listPersonAttachs(Long personId, String entity) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : HrpiData.current(entity, "person", Collections.singletonList(personId))) {
            list.add(HrpiData.toMap(row));
        }
        return list;
    }

    /**
     * The person's posts (hrpi_empposorgrel), each with servicelength = days from its start to its end or today.
     */
    public List<Map<String, Object>> listEmpposorgrels(Long personId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject rel : HrpiData.current("hrpi_empposorgrel", "person", Collections.singletonList(personId))) {
            list.add(post(rel));
        }
        return list;
    }

    public Map<String, Object> getPrimaryEmpposorgrel(Long personId) {
        DynamicObject primary = primary(personId);
        return primary == null ? new HashMap<>() : post(primary);
    }

    private static Map<String, Object> post(DynamicObject rel) {
        Map<String, Object> map = HrpiData.toMap(rel);
        Date start = (Date) rel.get("startdate");
        map.put("servicelength", start == null ? null : (int) HrpiData.days(start, (Date) rel.get("enddate")));
        return map;
    }

    private static DynamicObject primary(Long personId) {
        for (DynamicObject rel : HrpiData.current("hrpi_empposorgrel", "person", Collections.singletonList(personId))) {
            if (HrpiData.isTrue(rel.get("isprimary"))) {
                return rel;
            }
        }
        return null;
    }
}
