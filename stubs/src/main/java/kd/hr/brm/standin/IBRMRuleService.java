// Stand-in for the brm app's rule service IBRMRuleService: a scene (brm_scene) has policies (brm_policy_edit, scene), each with
// rules (entry ruleentry: paramkey, operator =, !=, in or like (% = any text), paramvalue, no paramkey = always; isdefault marks
// the policy's default result), each giving one result: under resultkey, the stored rows of resultentity whose ids are the
// comma-separated resultids.
package kd.hr.brm.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

public class IBRMRuleService {

    /**
     * request: sceneNumber, executePolicyIds (optional), inputParams. Answer: responseCode ("200" or "404" for an unknown
     * scene), responseDesc, policyResults [{policyNumber, ruleResults [{matchResults}], defaultResults}].
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngine(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        String sceneNumber = (String) request.get("sceneNumber");
        DynamicObject scene = null;
        for (DynamicObject row : Store.all("brm_scene")) {
            if (row.getString("number").equals(sceneNumber)) {
                scene = row;
            }
        }
        if (scene == null) {
            response.put("responseCode", "404");
            response.put("responseDesc", "scene " + sceneNumber + " not found");
            return response;
        }
        List<Long> policyIds = (List<Long>) request.get("executePolicyIds");
        Map<String, Object> inputs = (Map<String, Object>) request.get("inputParams");
        List<Map<String, Object>> policyResults = new ArrayList<>();
        for (DynamicObject policy : Store.all("brm_policy_edit")) {
            if (policy.getLong("scene_id") != (Long) scene.getPkValue()
                    || policyIds != null && !policyIds.contains((Long) policy.getPkValue())) {
                continue;
            }
            List<Map<String, Object>> ruleResults = new ArrayList<>();
            Map<String, Object> policyResult = new HashMap<>();
            for (DynamicObject rule : policy.getDynamicObjectCollection("ruleentry")) {
                if (rule.getBoolean("isdefault")) {
                    policyResult.put("defaultResults", results(rule));
                } else if (matches(rule, inputs)) {
                    Map<String, Object> ruleResult = new HashMap<>();
                    ruleResult.put("matchResults", results(rule));
                    ruleResults.add(ruleResult);
                }
            }
            policyResult.put("policyNumber", policy.getString("number"));
            policyResult.put("ruleResults", ruleResults);
            policyResults.add(policyResult);
        }
        response.put("responseCode", "200");
        response.put("responseDesc", "success");
        response.put("policyResults", policyResults);
        return response;
    }

    private static boolean matches(DynamicObject rule, Map<String, Object> inputs) {
        String key = rule.getString("paramkey");
        if (key == null || key.isEmpty()) {
            return true;
        }
        Object value = inputs == null ? null : inputs.get(key);
        int dot = key.indexOf('.');
        if (value == null && dot > 0 && inputs != null && inputs.get(key.substring(0, dot)) instanceof DynamicObject) {
            value = ((DynamicObject) inputs.get(key.substring(0, dot))).get(key.substring(dot + 1));
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String actual = value == null ? "" : String.valueOf(value);
        String expected = rule.getString("paramvalue");
        switch (rule.getString("operator")) {
            case "=":
                return actual.equals(expected);
            case "!=":
                return !actual.equals(expected);
            case "in":
                return Arrays.asList(expected.split(",")).contains(actual);
            case "like":
                List<String> parts = new ArrayList<>();
                for (String part : expected.split("%", -1)) {
                    parts.add(Pattern.quote(part));
                }
                return actual.matches(String.join(".*", parts));
            default:
                throw new IllegalStateException("unknown rule operator " + rule.getString("operator"));
        }
    }

    private static Map<String, Object> results(DynamicObject rule) {
        Map<String, Object> results = new HashMap<>();
        Object rows = load(rule.getString("resultentity"), rule.getString("resultids"));
        if (rows != null) {
            results.put(rule.getString("resultkey"), rows);
        }
        return results;
    }

    /**
     * One stored row as a DynamicObject, several as a DynamicObjectCollection, none as null.
     */
    private static Object load(String entity, String ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            DynamicObject row = id.trim().isEmpty() ? null : Store.load(entity, Long.valueOf(id.trim()));
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.isEmpty() ? null : rows.size() == 1 ? rows.get(0) : rows;
    }
}
