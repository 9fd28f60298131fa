/*
 * Builds rule-engine requests for cadm bills and turns the engine's replies into a plan code, plan
 * ids or a map from policy to handler. Each public method first calls a constructParams overload.
 * That overload fills bizApp, sceneNumber, the current org's number as buNumber, optional
 * executePolicyIds and an inputParams map holding the bill and its org longnumber lookup. The
 * method then passes the request to one of three private callers of the brm IBRMRuleService
 * callRuleEngine service, which differ only in which policy and rule results they keep. Exceptions
 * inside the engine calls and the result parsing are caught and logged, leaving empty or partial
 * results; all helper fields are static and shared.
 */
package kd.tdc.cadm.bussiness.application.external;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;

public class CallRuleEngineService {
    private static final Log logger = LogFactory.getLog(CallRuleEngineService.class);
    /**
     * Passed as the first argument of ADMINORG_HELPER.queryByFilter in both constructParams
     * overloads when the org longnumber input parameter is filled.
     */
    private static final String LONG_NUMBER = "longnumber";
    /**
     * Obtained once from ServiceFactory when the class loads and shared by both constructParams
     * overloads.
     */
    private final static BosAdminorgService ADMINORG_HELPER = ServiceFactory.getService(BosAdminorgService.class);
    /**
     * Response code that all three engine callers require; any other code logs responseDesc and
     * returns an empty result.
     */
    private static final String SUCCESS = "200";
    /**
     * Queries the brm_policy_edit entity to turn a policy number into the id sent as
     * executePolicyIds.
     */
    private static final HRBaseServiceHelper ruleEngineHelper = new HRBaseServiceHelper("brm_policy_edit");

    /**
     * Returns, as a string, the plan_code of the first rule of the first policy in the reply. It
     * returns "" when the engine call yields an empty map, and logs the bill number in that case.
     */
    public String matchPlanCode(String handlerRuleNum, String strategyNum, DynamicObject nominateBill) {
        Map<String, Object> constructParams = constructParams(handlerRuleNum, strategyNum, nominateBill);
        Map<String, Object> matchResults = callRuleEngine(constructParams);
        if (!matchResults.isEmpty()) {
            // A result without a plan_code key yields the empty string here.
            return Objects.toString(matchResults.get("plan_code"), "");
        }
        logger.error(MessageFormat.format("RuleEngineApplicationService.matchPlanCode(): get plan code form rule engine is null, nominate billno is {0}", nominateBill.getString("billno")));
        return "";
    }


    /**
     * Collects plan ids for the given scene and strategy: the rule results of the policy whose
     * number equals strategyNum, plus the default results of policies without rules, parsed by
     * parseResultPlanList. An empty match is logged, but the empty list is still returned.
     */
    public List<Long> matchPlan(String handlerRuleNum, String strategyNum, DynamicObject nominateBill) {
        Map<String, Object> constructParams = constructParams(handlerRuleNum, strategyNum, nominateBill);
        List<Map<String, Object>> matchResults = planCallRuleEngine(constructParams, strategyNum);
        if (matchResults.isEmpty()) {
            logger.error(MessageFormat.format("RuleEngineApplicationService.matchPlanCode(): get plan code form rule engine is null, nominate billno is {0}", nominateBill.getString("billno")));
        }
        return parseResultPlanList(matchResults);

    }

    /**
     * 按规划分录中的处理场景和处理策略逐条调用规则引擎，汇总处理策略与处理人的对应关系
     *
     * @param examPlan 激励规划对象
     * @param billDy   平台单据对象
     * @return 处理策略编码 -> 处理人
     */
    public Map<String, Object> matchExpedCoopHandler(DynamicObject examPlan, DynamicObject billDy) {
        // Each row needs a handler scene; a row whose inputParams map could not be built by
        // constructParams is skipped.
        DynamicObjectCollection examPlanEntry = examPlan.getDynamicObjectCollection("examplanentry");
        // Keyed by policy number; when several rows or results carry the same policy, the later
        // put overwrites the earlier handler.
        Map<String, Object> resultMap = new HashMap<>(16);
        //遍历激励规划策略条目
        for (DynamicObject examPlanEntryRow : examPlanEntry) {
            //获取激励方案分录【处理场景】
            String sceneNumber = examPlanEntryRow.getDynamicObject("handlerscene").getString("number");
            //获取激励方案分录【处理策略】
            String policyNumber = HRDyObjectPropUtil.getString(examPlanEntryRow.getDynamicObject("handlerpolicy"), "number");
            //构造策略引擎入参
            Map<String, Object> requestMap = constructParams(sceneNumber, policyNumber, billDy);
            //获取入参【输入参数】
            Map<String, Object> paramMap = (Map<String, Object>) requestMap.get("inputParams");
            if (paramMap == null) {
                continue;
            }
            //设置【输入参数】的规划
            paramMap.put("cadm_plan", examPlan);
            //调用策略平台，规则引擎
            List<Map<String, Object>> matchResults = callRuleEngineReturnAll(requestMap);

            try {
                // Each result carries the handlerpolicy entry added by callRuleEngineReturnAll, so
                // the map pairs each policy number with that result's cadm_handler value, which
                // may be null if the result lacks it.
                if (!CollectionUtils.isEmpty(matchResults)) {
                    matchResults.forEach((value) -> {
                        //数据结果处理场景和策略
                        resultMap.put((String) value.get("handlerpolicy"), value.get("cadm_handler"));
                    });
                }
            } catch (Exception exception) {
                logger.error(exception);
            }
        }
        logger.info("callRuleEngineReturnAll:{}", resultMap);
        return resultMap;
    }

    /**
     * 调用规则引擎，取第一个策略第一条规则的匹配结果
     */
    private Map<String, Object> callRuleEngine(Map<String, Object> requestMap) {
        logger.info("plan requestMap == " + SerializationUtils.toJsonString(requestMap));
        Map<String, Object> matchResults = new HashMap<>(16);
        try {
            // 推送数据
            Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService", "callRuleEngine",
                    new Object[]{requestMap});
            logger.info("plan responseMap == " + SerializationUtils.toJsonString(responseMap));
            // The raw reply is converted into a SceneResult so that the response code and the
            // policy and rule results can be read the same way in every caller.
            SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
            if (!SUCCESS.equals(sceneResult.getResponseCode())) {
                logger.error((String) responseMap.get("responseDesc"));
                return matchResults;
            }
            List<PolicyResult> policyResults = sceneResult.getPolicyResults();
            // Only the first policy's first rule is used. If either list is empty, get(0) throws,
            // the catch logs it and the empty map created above is returned.
            List<RuleResult> ruleResults = policyResults.get(0).getRuleResults();
            matchResults = ruleResults.get(0).getMatchResults();
        } catch (Exception e) {
            logger.error(e);
        }
        return matchResults;
    }

    /**
     * 调用规则引擎，收集指定策略的规则匹配结果及无规则策略的默认结果
     */
    private List<java.util.Map<String, Object>> planCallRuleEngine(Map<String, Object> requestMap, String strategyNum) {
        logger.info("plan requestMap == " + SerializationUtils.toJsonString(requestMap));
        List<Map<String, Object>> matchResults = Lists.newArrayListWithExpectedSize(10);
        try {
            // 推送数据
            Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService", "callRuleEngine",
                    new Object[]{requestMap});
            logger.info("plan responseMap == " + SerializationUtils.toJsonString(responseMap));
            SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
            if (!SUCCESS.equals(sceneResult.getResponseCode())) {
                logger.error((String) responseMap.get("responseDesc"));
                return matchResults;
            }
            List<PolicyResult> policyResults = sceneResult.getPolicyResults();
            logger.info("sceneResult==:{},policyResults==:{}", sceneResult, policyResults);
            // A policy without rule results contributes its non-empty default results whatever its
            // number. A policy with rule results contributes every rule's match map only when its
            // number equals strategyNum. Example: P1 (no rules, defaults D) and P2 (rules R1, R2)
            // give [D, R1 match, R2 match] for strategyNum P2, but only [D] for P3.
            policyResults.forEach((value) -> {
                List<RuleResult> ruleResults = value.getRuleResults();
                if (CollectionUtils.isEmpty(ruleResults)) {
                    Map<String, Object> defaultResults = value.getDefaultResults();
                    if (!CollectionUtils.isEmpty(defaultResults)) {
                        matchResults.add(defaultResults);
                    }
                    // This return only leaves the lambda for the current policy; iteration
                    // continues with the next one.
                    return;
                }
                final String strategy = value.getPolicyNumber();
                if (HRStringUtils.equals(strategy, strategyNum)) {
                    ruleResults.forEach((element) -> matchResults.add(element.getMatchResults()));
                }
            });
        } catch (Exception e) {
            logger.error(e);
        }
        logger.info("matchResults==:{}", matchResults);
        return matchResults;
    }

    /**
     * 调用规则引擎，返回所有策略的匹配结果，并在每条结果中记录所属策略编码
     */
    private List<Map<String, Object>> callRuleEngineReturnAll(Map<String, Object> requestMap) {
        logger.info("plan requestMap == " + SerializationUtils.toJsonString(requestMap));
        List<Map<String, Object>> matchResults = Lists.newArrayListWithExpectedSize(10);
        try {
            // 推送数据
            Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService", "callRuleEngine",
                    new Object[]{requestMap});
            logger.info("plan responseMap == " + SerializationUtils.toJsonString(responseMap));
            SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
            if (!SUCCESS.equals(sceneResult.getResponseCode())) {
                logger.error((String) responseMap.get("responseDesc"));
                return matchResults;
            }
            List<PolicyResult> policyResults = sceneResult.getPolicyResults();
            logger.info("sceneResult==:{},policyResults==:{}", sceneResult, policyResults);
            // Unlike planCallRuleEngine, every policy is kept. Each default or rule match map
            // receives a handlerpolicy entry holding its policy number, which
            // matchExpedCoopHandler uses as its result key.
            policyResults.forEach((value) -> {
                List<RuleResult> ruleResults = value.getRuleResults();
                final String strategy = value.getPolicyNumber();
                if (CollectionUtils.isEmpty(ruleResults)) {
                    Map<String, Object> defaultResults = value.getDefaultResults();
                    if (!CollectionUtils.isEmpty(defaultResults)) {
                        defaultResults.put("handlerpolicy", strategy);
                        matchResults.add(defaultResults);
                    }
                    return;
                }
                ruleResults.forEach((element) ->
                {
                    Map<String, Object> matchResult = element.getMatchResults();
                    matchResult.put("handlerpolicy", strategy);
                    matchResults.add(matchResult);
                });
            });
        } catch (Exception e) {
            logger.error(e);
        }
        logger.info("matchResults==:{}", matchResults);
        return matchResults;
    }


    /**
     * 构造规则引擎入参
     *
     * @param sceneNumber  场景编码
     * @param policyNumber 策略编码
     * @param billDy       单据对象
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> constructParams(String sceneNumber, String policyNumber, DynamicObject billDy) {
        Map<String, Object> requestMap = new HashMap<>(16);
        try {
            requestMap.put("bizApp", "cadm");
            //场景编码
            requestMap.put("sceneNumber", sceneNumber);

            // buNumber is the number of the org whose id comes from the current request context,
            // looked up through ExternalDataService.
            DynamicObject dynamicObject = ExternalDataService.getBosOrg(RequestContext.get().getOrgId(), "number");
            requestMap.put("buNumber", dynamicObject.getString("number"));

            //动态设置策略
            DynamicObject dy = ruleEngineHelper.queryOriginalOne("id", new QFilter[]{new QFilter("number", "=", policyNumber)});
            // executePolicyIds is set only when a brm_policy_edit record has the given policy
            // number; otherwise the key is absent from the request.
            if (!Objects.isNull(dy)) {
                requestMap.put("executePolicyIds", Lists.newArrayList(dy.getLong("id")));
            }

            Map<String, Object> paramMap = new HashMap<>(16);

            // The entity type name of the bill decides which org field feeds the longnumber input
            // parameter.
            String billPageKey = billDy.getDataEntityType().getName();

            paramMap.put("cadm_base", billDy);

            String number = "";
            String paramKey = "";
            // Example: a cadm_probation bill whose affiliateadminorg.number is A01 adds
            // cadm_base.affiliateadminorg.longnumber mapped to queryByFilter(longnumber, A01). Any
            // entity type other than the four listed keeps number empty, so no org parameter is
            // added.
            if ("cadm_tenure".equals(billPageKey) || "cadm_probation".equals(billPageKey)) {
                number = billDy.getString("affiliateadminorg.number");
                paramKey = "cadm_base.affiliateadminorg.longnumber";
            } else if ("cadm_nominatebill".equals(billPageKey) || "cadm_nominatedata".equals(billPageKey)) {
                //提名
                number = billDy.getString("org.number");
                paramKey = "cadm_base.org.longnumber";
            }

            if (!HRStringUtils.isEmpty(number)) {
                paramMap.put(paramKey, ADMINORG_HELPER.queryByFilter(LONG_NUMBER, number));
            }

            requestMap.put("inputParams", paramMap);
        } catch (Exception e) {
            // On any exception it is logged and the partly filled map is returned,
            // so later keys such as inputParams may be missing.
            logger.error(e);
        }
        return requestMap;
    }


    /**
     * Matches plans in the fixed cadm_expedplan scene without restricting the executed policies,
     * keeps the results from every policy, and returns their plan ids.
     */
    public List<Long> matchExpedPlan(DynamicObject billDy) {
        Map<String, Object> requestMap = constructParams(billDy);
        List<Map<String, Object>> matchResults = callRuleEngineReturnAll(requestMap);

        return parseResultPlanList(matchResults);
    }

    /**
     * Gathers ids from each result's plan_code: a DynamicObjectCollection contributes every
     * element's id, a single DynamicObject contributes its id, and any other or missing value is
     * ignored. Example: plan_code values {5, 7} and 9 give [5, 7, 9]. A failure part way is logged
     * and the ids gathered so far are returned.
     */
    private List<Long> parseResultPlanList(List<Map<String, Object>> matchResults) {
        List<Long> resultList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(matchResults)) {
            try {
                matchResults.forEach((value) -> {
                    Object plan_code = value.get("plan_code");
                    if (plan_code instanceof DynamicObjectCollection) {
                        ((DynamicObjectCollection) plan_code).forEach((element) ->
                                resultList.add(element.getLong("id"))
                        );
                    } else if (plan_code instanceof DynamicObject) {
                        resultList.add(((DynamicObject) plan_code).getLong("id"));
                    }
                });
            } catch (Exception exception) {
                logger.error(exception);
            }
        }
        return resultList;
    }

    /**
     * Request builder for matchExpedPlan: sceneNumber is fixed to cadm_expedplan and no
     * executePolicyIds entry is sent.
     */
    private Map<String, Object> constructParams(DynamicObject billDy) {
        Map<String, Object> requestMap = new HashMap<>(16);

        try {
            requestMap.put("bizApp", "cadm");
            //场景编码  cadm_expedplan
            requestMap.put("sceneNumber", "cadm_expedplan");
            DynamicObject dynamicObject = ExternalDataService.getBosOrg(RequestContext.get().getOrgId(), "number");
            requestMap.put("buNumber", dynamicObject.getString("number"));

            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("cadm_base", billDy);
            String name = billDy.getDataEntityType().getName();
            String adminNum;
            String paramKey;
            // Only cadm_tenure reads affiliateadminorg. Every other entity type, including
            // cadm_probation, falls back to org.number, unlike in the other overload.
            if ("cadm_tenure".equals(name)) {
                adminNum = "affiliateadminorg.number";
                paramKey = "cadm_base.affiliateadminorg.longnumber";
            } else {
                adminNum = "org.number";
                paramKey = "cadm_base.org.longnumber";
            }
            String number = billDy.getString(adminNum);

            if (!HRStringUtils.isEmpty(number)) {
                paramMap.put(paramKey, ADMINORG_HELPER.queryByFilter(LONG_NUMBER, number));
            }
            requestMap.put("inputParams", paramMap);
        } catch (Exception exception) {
            logger.error(exception);
        }
        return requestMap;
    }
}
