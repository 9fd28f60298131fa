// Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: one number sequence per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> LAST = new HashMap<>();

    /** Draws the entity's next number ("<ENTITY>-000001", ...). */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        int next = LAST.getOrDefault(entityNumber, 0) + 1;
        LAST.put(entityNumber, next);
        return format(entityNumber, next);
    }

    /** The number getNumber would draw next, without drawing it. */
    public static synchronized String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return format(entityNumber, LAST.getOrDefault(entityNumber, 0) + 1);
    }

    private static String format(String entityNumber, int number) {
        return String.format("%s-%06d", entityNumber.toUpperCase(), number);
    }
}
