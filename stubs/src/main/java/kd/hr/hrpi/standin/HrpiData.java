// Stand-in helper of the hrpi app (person data): reads the stored hrpi_* rows and turns them into the maps hrpi's services answer with.
package kd.hr.hrpi.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.Store;

final class HrpiData {

    /**
     * Rows of the entity whose reference field points at one of the ids, current version only where the entity keeps versions.
     */
    static List<DynamicObject> current(String entity, String refField, Collection<Long> ids) {
        boolean versioned = fields(entity).has("iscurrentversion");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            if (ids.contains(row.getLong(refField + "_id")) && (!versioned || isTrue(row.get("iscurrentversion")))) {
                rows.add(row);
            }
        }
        return rows;
    }

    static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The whole row: plain fields as stored, a reference as its name plus xxx_id, a flag as "1"/"0".
     */
    static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", row.getPkValue());
        JsonNode fields = fields(row.getDataEntityType().getName());
        Iterator<String> names = fields.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            String type = fields.get(name).asText();
            if (type.startsWith("basedata:")) {
                map.put(name + "_id", row.getLong(name + "_id"));
                map.put(name, name(row.getDynamicObject(name)));
            } else if (!type.startsWith("mulbasedata:")) {
                map.put(name, plain(row.get(name)));
            }
        }
        return map;
    }

    /**
     * The listed properties (dotted paths allowed) of the row: a reference as its id, a flag as "1"/"0".
     */
    static Map<String, Object> toMap(DynamicObject row, String properties) {
        Map<String, Object> map = new HashMap<>();
        JsonNode fields = fields(row.getDataEntityType().getName());
        for (String property : properties.split(",")) {
            String name = property.trim();
            boolean reference = fields.path(name).asText().startsWith("basedata:");
            map.put(name, reference ? (Object) row.getLong(name + "_id") : plain(row.get(name)));
        }
        return map;
    }

    static String name(DynamicObject ref) {
        return ref == null || !fields(ref.getDataEntityType().getName()).has("name") ? null : ref.getString("name");
    }

    /**
     * Whole years from the date to today.
     */
    static Integer age(Date birthday) {
        if (birthday == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    /**
     * Years from the date to today, two decimals.
     */
    static BigDecimal years(Date from) {
        return from == null ? null : BigDecimal.valueOf(days(from, null)).divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP);
    }

    static long days(Date from, Date to) {
        long end = to == null ? System.currentTimeMillis() : Math.min(to.getTime(), System.currentTimeMillis());
        return Math.max(0, (end - from.getTime()) / 86400000L);
    }

    static boolean isTrue(Object flag) {
        return Boolean.TRUE.equals(flag) || "1".equals(flag) || "true".equals(flag);
    }

    private static Object plain(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
    }

    private static JsonNode fields(String entity) {
        JsonNode form = EntityMetadataCache.getFormJson(entity);
        if (form == null) {
            throw new IllegalStateException("no metadata for entity " + entity);
        }
        return form.path("fields");
    }
}
