/*
 * Drives a candidate comparison page. afterBindData decodes a Base64-serialized map from the
 * custom parameter "candidateCompareData" and caches the raw string in the page cache under
 * "param". It then pushes one payload (job name, three comparison dimensions and one row per
 * candidate) to the custom control "customcontrolap". That cached string is the only state shared
 * between requests: every handler decodes it, edits the "person" and "employee" id lists and
 * re-encodes it. "addNewCandidate" opens the addcandf7 picker preset to the cached employees,
 * "delCurrentCandidate" drops one person/employee pair, and a change of addcandf7 rebuilds both
 * lists and re-renders.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;

/**
 * @Description 候选人比较页面
 */

public class BrewCandidateCompPlugin extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(BrewCandidateCompPlugin.class);
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);
    private static final String DES = "des";
    /**
     * Key under which each dimension stores its list of rows.
     */
    private static final String INFORMATION = "infomation";
    private static final String REQUESTED = "requested";
    /**
     * Each dimension row's value under this key equals a key in every candidate row, such as
     * "workYear" or "skill", so the two can be matched cell by cell.
     */
    private static final String DES_SIGN = "desSign";
    private static final String AVATAR = "avatar";
    private static final String PARAM = "param";
    private static final String WORK_YEAR = "workYear";
    private static final String COMPANY_YEAR = "companyYear";
    private static final String AGE = "age";
    private static final String EDUCATION = "education";
    /**
     * Every cell map built in this class sets this key to "0".
     */
    private static final String IS_N = "isN";
    private static final String ADD_CAND_F7 = "addcandf7";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String param = (String) getView().getFormShowParameter().getCustomParam("candidateCompareData");
        if (HRStringUtils.isEmpty(param)) {
            return;
        }
        // The map is expected to carry "brewposition" as a DynamicObject and "person" and
        // "employee" as lists of Long ids.
        Map<String, Object> compareMap = (Map) SerializationUtils.deSerializeFromBase64(param);
        if (CollectionUtils.isEmpty(compareMap)) {
            return;
        }
        // The string is cached only once the map proved non-empty, so the later handlers return
        // early when the page opened without data.
        getView().getPageCache().put(PARAM, param);
        showCandidateInfo(compareMap);
    }

    /**
     * 数据传输到页面
     */
    private void showCandidateInfo(Map<String, Object> compareMap) {
        // Capacity 3 fits the three keys put below.
        Map<String, Object> paramsMap = new HashMap<>(3);
        // 岗位名称
        paramsMap.put("jobName", getJobNameMap(compareMap));
        // 比较维度数据
        paramsMap.put("compareDimensions", getCompareDimensions(compareMap));
        // 参与比较的候选人信息列表
        paramsMap.put("candidateList", getCandidateList((List<Long>) compareMap.get("person")));
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        LOG.info("showCandidateInfo send paramsMap:{}", paramsMap);
        // The whole payload is set on the control's "data" property, replacing what was shown
        // before, so every call must send the complete state.
        proxy.setEntryProperty("customcontrolap", "data", paramsMap);
    }

    /**
     * 组织岗位信息
     */
    private Map<String, String> getJobNameMap(Map<String, Object> compareMap) {
        Map<String, String> jobNameMap = new HashMap<>(2);
        if (CollectionUtils.isEmpty(compareMap)) {
            return jobNameMap;
        }
        DynamicObject brewPosition = (DynamicObject) compareMap.get("brewposition");
        // The department comes from the position's admin org name and the title from the
        // position's own name.
        jobNameMap.put("department", brewPosition.getString("adminorg.name"));
        jobNameMap.put("title", brewPosition.getString("name"));
        return jobNameMap;
    }

    /**
     * 组织信息维度
     */
    private List<Map<String, Object>> getCompareDimensions(Map<String, Object> compareMap) {
        List<Map<String, Object>> list = new ArrayList<>(3);
        // 个人信息维度
        Map<String, Object> personMap = getCompareDimensionsPersonInfo();
        // 岗位要求维度
        Map<String, Object> positionMap = getCompareDimensionsPositionInfo((DynamicObject) compareMap.get("brewposition"));
        // 维度匹配映射
        Map<String, Object> matchMap = getCompareDimensionsMatch();
        // The list order (person dimension, position dimension, match legend) is the order sent to
        // the control.
        list.add(personMap);
        list.add(positionMap);
        list.add(matchMap);
        return list;
    }

    /**
     * 人员维度内容信息
     */
    private Map<String, Object> getCompareDimensionsPersonInfo() {
        Map<String, Object> personMap = new HashMap<>(2);
        personMap.put(DES, ResManager.loadKDString("个人信息", "BrewCandidateCompEdit_0", "tdc-cadm-formplugin"));
        List<Map<String, String>> informationList = new ArrayList<>();
        // 工龄
        Map<String, String> personAgeMap = new HashMap<>(3);
        personAgeMap.put(DES, ResManager.loadKDString("工龄", "BrewCandidateCompEdit_1", "tdc-cadm-formplugin"));
        // Service years have no position requirement, so both rows of this dimension always show
        // "-" as the requested value.
        personAgeMap.put(REQUESTED, "-");
        personAgeMap.put(DES_SIGN, WORK_YEAR);
        informationList.add(personAgeMap);
        // 司龄
        Map<String, String> companyAgeMap = new HashMap<>(3);
        companyAgeMap.put(DES, ResManager.loadKDString("司龄", "BrewCandidateCompEdit_2", "tdc-cadm-formplugin"));
        companyAgeMap.put(REQUESTED, "-");
        companyAgeMap.put(DES_SIGN, COMPANY_YEAR);
        informationList.add(companyAgeMap);
        personMap.put(INFORMATION, informationList);

        return personMap;
    }

    /**
     * 岗位维度信息
     */
    private Map<String, Object> getCompareDimensionsPositionInfo(DynamicObject position) {
        Map<String, Object> positionMap = new HashMap<>(3);
        positionMap.put(DES, ResManager.loadKDString("岗位要求", "BrewCandidateCompEdit_3", "tdc-cadm-formplugin"));
        List<Map<String, String>> informationList = new ArrayList<>();

        // 学历diplomareq
        Map<String, String> educationMap = new HashMap<>(3);
        educationMap.put(DES, ResManager.loadKDString("学历", "BrewCandidateCompEdit_4", "tdc-cadm-formplugin"));
        DynamicObject eduDO = position.getDynamicObject("diplomareq");
        // When StringUtils.isEmpty reports the diploma requirement empty, the requested value is
        // "-"; otherwise it is the requirement's name.
        educationMap.put(REQUESTED, StringUtils.isEmpty(eduDO) ? "-" : eduDO.getString("name"));
        educationMap.put(DES_SIGN, "education");
        informationList.add(educationMap);

        // 年龄 agereq
        Map<String, String> ageMap = new HashMap<>(3);
        ageMap.put(DES, ResManager.loadKDString("年龄", "BrewCandidateCompEdit_5", "tdc-cadm-formplugin"));
        // Age, experience, knowledge and skill requirements are shown as stored text on the
        // position, or "-" when empty.
        ageMap.put(REQUESTED, StringUtils.isEmpty(position.getString("agereq")) ? "-" : position.getString("agereq"));
        ageMap.put(DES_SIGN, AGE);
        informationList.add(ageMap);

        // 相关从业经验 experiencereq
        Map<String, String> expMap = new HashMap<>(3);
        expMap.put(DES, ResManager.loadKDString("相关从业经验", "BrewCandidateCompEdit_6", "tdc-cadm-formplugin"));
        expMap.put(REQUESTED, StringUtils.isEmpty(position.getString("experiencereq")) ? "-" : position.getString("experiencereq"));
        expMap.put(DES_SIGN, "experience");
        informationList.add(expMap);

        // 近三年绩效
        Map<String, String> performanceMap = new HashMap<>(3);
        performanceMap.put(DES, ResManager.loadKDString("近三年绩效", "BrewCandidateCompEdit_7", "tdc-cadm-formplugin"));
        // Performance and qualification have no field on the position, so their requested value is
        // fixed at "-".
        performanceMap.put(REQUESTED, "-");
        performanceMap.put(DES_SIGN, "performance");
        informationList.add(performanceMap);

        // 任职资格
        Map<String, String> quaMap = new HashMap<>(3);
        quaMap.put(DES, ResManager.loadKDString("任职资格", "BrewCandidateCompEdit_8", "tdc-cadm-formplugin"));
        quaMap.put(REQUESTED, "-");
        quaMap.put(DES_SIGN, "qualification");
        informationList.add(quaMap);

        // 知识 knowledgereq
        Map<String, String> knowledgeMap = new HashMap<>(3);
        knowledgeMap.put(DES, ResManager.loadKDString("知识", "BrewCandidateCompEdit_9", "tdc-cadm-formplugin"));
        knowledgeMap.put(REQUESTED, StringUtils.isEmpty(position.getString("knowledgereq")) ? "-" : position.getString("knowledgereq"));
        knowledgeMap.put(DES_SIGN, "knowledge");
        informationList.add(knowledgeMap);

        // 技能 skillreq
        Map<String, String> skillMap = new HashMap<>(3);
        skillMap.put(DES, ResManager.loadKDString("技能", "BrewCandidateCompEdit_10", "tdc-cadm-formplugin"));
        skillMap.put(REQUESTED, StringUtils.isEmpty(position.getString("skillreq")) ? "-" : position.getString("skillreq"));
        skillMap.put(DES_SIGN, "skill");
        informationList.add(skillMap);

        positionMap.put(INFORMATION, informationList);
        return positionMap;
    }

    /**
     * 维度匹配信息（写死）
     */
    private Map<String, Object> getCompareDimensionsMatch() {
        Map<String, Object> matchMap = new HashMap<>(3);
        matchMap.put(DES, ResManager.loadKDString("是否匹配", "BrewCandidateCompEdit_11", "tdc-cadm-formplugin"));
        List<Map<String, String>> list = new ArrayList<>(3);
        Map<String, String> strongMismatchMap = new HashMap<>();
        // The legend maps code "3" to strong mismatch, "2" to medium mismatch and "1" to match.
        // Each pair is its own single-entry map, listed in that order.
        strongMismatchMap.put("3", ResManager.loadKDString("不符合-强校验", "BrewCandidateCompEdit_12", "tdc-cadm-formplugin"));
        Map<String, String> mediumMismatchMap = new HashMap<>();
        mediumMismatchMap.put("2", ResManager.loadKDString("不符合-中度校验", "BrewCandidateCompEdit_13", "tdc-cadm-formplugin"));
        Map<String, String> matchedMap = new HashMap<>();
        matchedMap.put("1", ResManager.loadKDString("符合", "BrewCandidateCompEdit_14", "tdc-cadm-formplugin"));
        list.add(strongMismatchMap);
        list.add(mediumMismatchMap);
        list.add(matchedMap);
        matchMap.put(INFORMATION, list);
        return matchMap;
    }

    /**
     * 参与比较的候选人信息列表
     */
    private List<Map<String, Object>> getCandidateList(List<Long> personList) {

        // One row is built per person id, in input order; a null or empty list yields an empty
        // list.
        List<Map<String, Object>> list = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(personList)) {
            return list;
        }
        for (Long personId : personList) {
            Map<String, Object> map = new HashMap<>(16);
            // When no person info is found, the text fields become "-" and age becomes the
            // placeholder cell. Education and qualification are still looked up below.
            Map<String, Object> perMap = ExternalDataService.getPersonInfo(personId);
            map.put("id", personId);
            if (CollectionUtils.isEmpty(perMap)) {
                map.put(WORK_YEAR, "-");
                map.put(COMPANY_YEAR, "-");
                map.put("name", "-");
                map.put("Tnumber", "-");
                map.put(AVATAR, "-");
                map.put(AGE, createEmptyBusMap());
            } else {
                // Work years come from "servicelen" and company years from "entservicelen".
                map.put(WORK_YEAR, perMap.get("servicelen"));
                map.put(COMPANY_YEAR, perMap.get("entservicelen"));
                map.put("name", perMap.get("name"));
                map.put("Tnumber", perMap.get("number"));
                //赋头像路径
                Object headImageObject = perMap.get("headsculpture");
                if (!HRObjectUtils.isEmpty(headImageObject)) {
                    // The stored head sculpture value is turned into a full image URL; an empty
                    // value gives "-".
                    map.put(AVATAR, HRImageUrlUtil.getImageFullUrl(headImageObject.toString()));
                } else {
                    map.put(AVATAR, "-");
                }
                //获取年龄
                if (HRObjectUtils.isEmpty(perMap.get("age"))) {
                    map.put(AGE, createEmptyBusMap());
                } else {
                    Map<String, String> ageMap = new HashMap<>(2);
                    // Age is sent as a cell map, so its text is converted with toString.
                    ageMap.put(DES, perMap.get("age").toString());
                    ageMap.put(IS_N, "0");
                    map.put(AGE, ageMap);
                }
            }
            //获取学历
            String highestEdu = ExternalDataService.getHighestEdu(personId);
            if (HRStringUtils.isEmpty(highestEdu)) {
                map.put(EDUCATION, createEmptyBusMap());
            } else {
                Map<String, String> educationMap = new HashMap<>(2);
                educationMap.put(DES, highestEdu);
                educationMap.put(IS_N, "0");
                map.put(EDUCATION, educationMap);
            }
            // Experience, performance, knowledge and skill have no candidate data here and always
            // get the placeholder cell.
            map.put("experience", createEmptyBusMap());
            map.put("performance", createEmptyBusMap());
            map.put("knowledge", createEmptyBusMap());
            map.put("skill", createEmptyBusMap());
            //获取从业资格证
            map.put("qualification", getQualification(personId));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取空map
     */
    private Map<String, String> createEmptyBusMap() {
        // A new map on each call, so no two cells share one instance.
        Map<String, String> map = new HashMap<>(2);
        map.put(DES, "-");
        map.put(IS_N, "0");
        return map;
    }

    /**
     * 获取从业资格证
     */
    private Map<String, String> getQualification(long personId) {
        Map<String, String> map = new HashMap<>(2);
        // The qualification text comes from the application service, and an empty result becomes
        // "-".
        String qualificationString = brewBillApplicationService.getCerProService(personId);
        if (HRStringUtils.isEmpty(qualificationString)) {
            map.put(DES, "-");
        } else {
            map.put(DES, qualificationString);
        }
        map.put(IS_N, "0");
        return map;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        // Opens the picker with the currently compared employees preselected, taken from the
        // cached map.
        if ("addNewCandidate".equals(eventName)) {
            String param = getView().getPageCache().get(PARAM);
            if (HRStringUtils.isEmpty(param)) {
                return;
            }
            Map<String, Object> compareMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
            if (CollectionUtils.isEmpty(compareMap)) {
                return;
            }
            showSelectCandidateF7((List<Long>) compareMap.get("employee"));
        }
        if ("delCurrentCandidate".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            // The event args are JSON holding the row's "Tnumber", which getCandidateList filled
            // from the person's number. A row sent with "-" has no real number to look up.
            Map map = (Map) SerializationUtils.fromJsonString(eventArgs, Map.class);
            // 获取候选人的number
            String number = HRObjectUtils.isEmpty(map.get("Tnumber")) ? "" : map.get("Tnumber").toString();
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            DynamicObject employeeDy = brewBillApplicationService.getPersonBaseInfoByNumber(number);
            if (HRObjectUtils.isEmpty(employeeDy)) {
                return;
            }
            // Both ids are needed because the cache keeps the person and employee lists side by
            // side.
            long personId = employeeDy.getLong("person.id");
            long employeeId = employeeDy.getLong("id");
            String param = getView().getPageCache().get(PARAM);
            if (HRStringUtils.isEmpty(param)) {
                return;
            }
            Map<String, Object> compareMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
            if (CollectionUtils.isEmpty(compareMap)) {
                return;
            }
            List<Long> personList = (List<Long>) compareMap.get("person");
            List<Long> employeeList = (List<Long>) compareMap.get("employee");
            // A long argument boxes to Long, so List.remove(Object) runs and drops the first equal
            // id rather than an element by index. An id not in the list leaves it unchanged.
            personList.remove(personId);
            employeeList.remove(employeeId);
            compareMap.put("person", personList);
            compareMap.put("employee", employeeList);
            // The edited map is re-encoded and cached. showCandidateInfo is not called here, so no
            // new payload is sent to the control.
            String compareMapDeSer = SerializationUtils.serializeToBase64(compareMap);
            getView().getPageCache().put(PARAM, compareMapDeSer);
        }
    }

    /**
     * 显示添加候选人F7
     */
    private void showSelectCandidateF7(List<Long> employeeList) {
        // Setting the prior selection between beginInit and endInit loads it as initial data, so
        // propertyChanged does not rebuild the comparison before the user picks.
        getModel().beginInit();
        // 设置之前选中的
        Object[] employeeIds = employeeList.toArray();
        getModel().setValue(ADD_CAND_F7, employeeIds);
        getModel().endInit();
        BasedataEdit addCandidateF7 = (BasedataEdit) this.getControl(ADD_CAND_F7);
        // Clicking the field opens its selection dialog, and the page cache then marks the page as
        // in add-candidate mode with "isaddcandidate" set to "1".
        addCandidateF7.click();
        // 标记为添加候选人
        this.getPageCache().put("isaddcandidate", "1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        //当选择的候选人修改时
        if (propertyName.equals(ADD_CAND_F7)) {
            String param = getView().getPageCache().get(PARAM);
            if (HRStringUtils.isEmpty(param)) {
                return;
            }
            Map<String, Object> compareMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
            if (CollectionUtils.isEmpty(compareMap)) {
                return;
            }
            // Each row of the multi-select collection holds the chosen employee under
            // "fbasedataid", and its "person.id" gives the matching person.
            MulBasedataDynamicObjectCollection employeeIdDOC = (MulBasedataDynamicObjectCollection) getModel().getValue(ADD_CAND_F7);
            List<Long> personList = new ArrayList<>();
            List<Long> employeeList = new ArrayList<>();
            // An empty selection leaves both lists empty, so the comparison is re-rendered with no
            // candidates.
            if (!CollectionUtils.isEmpty(employeeIdDOC)) {
                // Both streams walk the same collection in order, so index i of each list refers
                // to the same selected employee.
                personList = employeeIdDOC.stream()
                        .map(dynamicObject -> ((DynamicObject) dynamicObject.get("fbasedataid")).getLong("person.id"))
                        .collect(Collectors.toList());
                employeeList = employeeIdDOC.stream()
                        .map(dynamicObject -> ((DynamicObject) dynamicObject.get("fbasedataid")).getLong("id"))
                        .collect(Collectors.toList());
            }
            compareMap.put("person", personList);
            compareMap.put("employee", employeeList);
            String compareMapDeSer = SerializationUtils.serializeToBase64(compareMap);
            getView().getPageCache().put(PARAM, compareMapDeSer);
            // The new selection replaces both lists, so the cached map and the shown page stay in
            // step.
            showCandidateInfo(compareMap);
        }
    }
}
