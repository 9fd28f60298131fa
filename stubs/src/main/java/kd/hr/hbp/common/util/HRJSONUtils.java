// Stand-in for the platform class kd.hr.hbp.common.util.HRJSONUtils: JSON messages as maps.
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class HRJSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A JSON object given as text (or already as a map) as a map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertJSONObjectToMap(Object json) {
        if (json instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) json);
        }
        try {
            return MAPPER.readValue(json.toString(), LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a JSON object: " + json, e);
        }
    }

    /** A number or numeric text as Long; null stays null. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
