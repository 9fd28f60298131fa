// Stand-in for the platform class kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils: reads the map the rule engine
// answers with ({responseCode, responseDesc, policyResults:[{policyNumber, ruleResults:[{matchResults}], defaultResults}]}).
package kd.hr.hbp.common.model.ruleengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuleEngineResponseUtils {

    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        List<PolicyResult> policyResults = new ArrayList<>();
        List<Map<String, Object>> policies = (List<Map<String, Object>>) response.get("policyResults");
        if (policies != null) {
            for (Map<String, Object> policy : policies) {
                List<RuleResult> ruleResults = new ArrayList<>();
                List<Map<String, Object>> rules = (List<Map<String, Object>>) policy.get("ruleResults");
                if (rules != null) {
                    for (Map<String, Object> rule : rules) {
                        ruleResults.add(new RuleResult((Map<String, Object>) rule.get("matchResults")));
                    }
                }
                policyResults.add(new PolicyResult((String) policy.get("policyNumber"), ruleResults,
                        (Map<String, Object>) policy.get("defaultResults")));
            }
        }
        return new SceneResult((String) response.get("responseCode"), policyResults);
    }
}
