/*
 * Builds and maintains the candidate card entry "candidateentry" on a bill form, either rebuilt
 * from the bill's "entryentity" rows or extended from employees picked in the "addcandf7"
 * selector, then shows pass, not-pass and pending counts. showSelectCandidateF7 opens the picker
 * and sets the page-cache flag "isaddcandidate" to "1". When the selection changes,
 * candidateF7Changed turns the picked employees into a person-to-employee map, and
 * loadCandidateCardEntry does the same from the bill rows with the flag at "0". Both feed
 * loadCandidateCardInfo, which queries person and post data, writes one card per person and
 * recounts conclusions. The flag, a serialized card collection and serialized match details are
 * shared through the page cache.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewPersonPositionMatchEnum;

/**
 * 人选卡片页面服务
 */
public class BrewBillCandidateFormService {
    /**
     * Used only in queryPersonBaseInfo, to log a person for whom no job relation was returned.
     */
    private static final Log LOG = LogFactory.getLog(BrewBillCandidateFormService.class);
    /**
     * Resolved once when the class loads and shared by every instance; every data query in this
     * class goes through it.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    private static final String PROPERTY_PERSON = "person";
    /**
     * Key of the multi-select selector field, used both as the model property and as the control
     * key; each selected row holds the chosen employee under "fbasedataid".
     */
    private static final String FIELD_ADDCANDF7 = "addcandf7";
    /**
     * 默认性别未知
     */
    private static final Long DEFAULT_GENDER_ID = 1030L;
    /**
     * 标识选择人选
     */
    private static final String CACHEKEY_ISADDCANDIDATE = "isaddcandidate";
    /**
     * Page-cache key for a Base64-serialized Map of employee id to match results; when it is
     * present, queryBrewMatchData returns it and skips the service query. This class only reads
     * it.
     */
    private static final String CACHE_BREWMATCHDETAIL = "brewmatchdetail";
    /**
     * 人选数
     */
    private static final String LBL_CANDIDATENUM = "lblcandidatenum";
    /**
     * 通过数
     */
    private static final String LBL_PASSNUM = "lblpassnum";
    /**
     * 不通过数
     */
    private static final String LBL_NOTPASSNUM = "lblnotpassnum";
    /**
     * 结论待补充
     */
    private static final String LBL_CONCLUSIONNUM = "lblconclusionnum";

    /**
     * F7弹窗界面点击人选F7选择
     *
     * @param plugin 当前面板
     */
    public void showSelectCandidateF7(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // The current employees are written into the selector between beginInit and endInit, in
        // init mode rather than as an ordinary edit, so the picker opens with the existing cards
        // preselected.
        model.beginInit();
        // One id per existing card, taken from its "candcardemployee" object, in card order.
        Object[] employeeIds = candidateEntry.stream().map(
                entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("candcardemployee"))).toArray();
        model.setValue(FIELD_ADDCANDF7, employeeIds);
        model.endInit();
        BasedataEdit addCandidateF7 = plugin.getControl(FIELD_ADDCANDF7);
        addCandidateF7.click();
        // Set after the picker opens so that the next selection change counts as an append.
        // setCandidateCardInfo resets it to "0" once the old cards have been merged back.
        plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, "1");
    }

    /**
     * F7改变的时候
     *
     * @param plugin 当前面板
     */
    public void candidateF7Changed(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection candidateCollection = model.getDataEntity().getDynamicObjectCollection(FIELD_ADDCANDF7);
        // An empty selection leaves the cards and counts untouched.
        if (candidateCollection.isEmpty()) {
            // 未选择人选,不需后续处理
            return;
        }
        // 追加人选时,过滤已在人选卡片中的人员
        List<Long> candidatePersonIds = new ArrayList<>();
        String isAddCandidate = plugin.getPageCache().get(CACHEKEY_ISADDCANDIDATE);
        // Existing card persons are collected only in append mode; otherwise the list stays empty
        // and no picked employee is filtered out.
        if ("1".equals(isAddCandidate)) {
            DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
            candidatePersonIds = candidateEntry.stream().map(entry -> HRDyObjectPropUtil.getId(
                    entry.getDynamicObject("candcardperson")))
                    .collect(Collectors.toList());
        }
        // Effectively final copy so the list can be captured by the filter lambda below.
        List<Long> finalCandidatePersonIds = candidatePersonIds;
        // Maps each picked employee's person id to its employee id, dropping persons already on a
        // card; if two picks share a person, the later one wins. Example: picks E1(P1), E2(P2),
        // E3(P1) with P2 already on a card give {P1=E3}.
        Map<Long, Long> personEmployeeIdMap = candidateCollection.stream().filter(
                candidateObj -> !finalCandidatePersonIds.contains(HRDyObjectPropUtil.getId(
                        candidateObj.getDynamicObject("fbasedataid").getDynamicObject("person")))).
                collect(Collectors.toMap(candidateObj -> HRDyObjectPropUtil.getId(
                        candidateObj.getDynamicObject("fbasedataid").getDynamicObject("person")),
                        candidateObj -> HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("fbasedataid")),
                        (v1, v2) -> v2));
        // The flag may be null if the picker was not opened through showSelectCandidateF7;
        // loadCandidateCardInfo treats anything other than "1" as a full rebuild. If every pick
        // was filtered out, the map is empty, no card is written and the flag stays "1".
        loadCandidateCardInfo(isAddCandidate, personEmployeeIdMap, plugin);
    }

    /**
     * 加载人选卡片
     *
     * @param plugin 当前页面
     */
    public void loadCandidateCardEntry(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // With no bill rows, the existing cards are left as they are.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // Page-cache entry holding a Base64-serialized card collection; this class only reads it
        // and removes it.
        String candidateBase64String = plugin.getPageCache().get("candidateentry");
        // 缓存中存在序列化的人选卡片时,反序列化后直接加载
        if (!HRStringUtils.isEmpty(candidateBase64String)) {
            // Restore path: the old rows are cleared, the deserialized rows are added straight to
            // the data entity without any query, and the cache entry is removed so that the next
            // call rebuilds from the bill rows. Counts are not recalculated on this path.
            model.deleteEntryData("candidateentry");
            DynamicObjectCollection candidateEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(
                    candidateBase64String);
            model.getDataEntity(true).getDynamicObjectCollection("candidateentry").addAll(candidateEntry);
            setCandidateCardVisible(plugin);
            plugin.getPageCache().remove("candidateentry");
            return;
        }
        // Person id to candidate employee id from the bill rows; a person on several rows keeps
        // the last row's employee.
        Map<Long, Long> personEmployeeIdMap = entryEntity.stream().collect(Collectors.toMap(
                entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("person")),
                entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candidate")), (v1, v2) -> v2));
        // "0" means a full reload: cards sorted by entryentity order and the old cards replaced,
        // so a flag an earlier pick left at "1" is reset first.
        String isAddCandidate = "0";
        plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, isAddCandidate);
        loadCandidateCardInfo(isAddCandidate, personEmployeeIdMap, plugin);
    }

    /**
     * 加载人选卡片数据
     *
     * @param plugin 当前页面
     */
    public void loadCandidateCardInfo(String isAddCandidate, Map<Long, Long> personEmployeeIdMap,
                                      AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // The query returns people in the key order of a HashMap, which has no defined order, so a
        // full rebuild sorts them below.
        List<Map<String, Object>> personInfos = queryCandidatePersonInfo(personEmployeeIdMap);
        // Full rebuild: cards follow the order of persons in "entryentity", and a person missing
        // there gets index -1 and sorts first. Example: bill persons [P3, P1] and query order [P1,
        // P3] give indexes 1 and 0, so the result is [P3, P1]. In append mode the new cards keep
        // query order and are placed after the restored old cards.
        if (!"1".equals(isAddCandidate)) {
            // 排序,按人选的顺序排序
            DynamicObjectCollection candidateDBEntry = model.getEntryEntity("entryentity");
            List<Long> candPersonIds = candidateDBEntry.stream().map(
                    entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("person"))).
                    collect(Collectors.toList());
            personInfos = personInfos.stream().sorted(Comparator.comparingInt(
                    personInfo -> {
                        Long personId = (Long) personInfo.get("card_person");
                        return candPersonIds.indexOf(personId);
                    })).collect(Collectors.toList());
        }
        // A bill in ADDNEW status has no saved match results, so its cards get no match fields. In
        // other statuses the results come from the page cache or the service.
        Map<Long, List<BrewMatchBo>> brewMatchData = new HashMap<>(16);
        if (!plugin.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            brewMatchData = queryBrewMatchData(plugin);
        }
        setCandidateCardInfo(personInfos, brewMatchData, plugin);
        // Runs after the cards are written so the counts reflect the new rows.
        calculateCandidateEntryData(plugin);
    }

    /**
     * 计算人选页签结论栏数据
     *
     * @param plugin 当前面板
     */
    public void calculateCandidateEntryData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        int candidateNum;
        int passNum = 0;
        int notPassNum = 0;
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // With no cards, nothing is written, so the labels keep their previous text and the bill
        // fields keep their values.
        if (CollectionUtils.isEmpty(candidateEntry)) {
            return;
        }
        // 人选数
        candidateNum = candidateEntry.size();
        for (DynamicObject entryRow : candidateEntry) {
            // "1" counts as pass and "0" as not pass; any other value, including empty, falls into
            // the pending count below. Example: five cards with 1, 1, 0, empty, empty give pass 2,
            // not pass 1, pending 5-2-1 = 2.
            String isBrewPass = entryRow.getString("isbrewpass");
            passNum = calculateBrewPass(isBrewPass, passNum);
            notPassNum = calculateBrewNotPass(isBrewPass, notPassNum);
        }
        // 结论待补充的人数
        int conclusionNum = candidateNum - passNum - notPassNum;
        setCandidateCountData(candidateNum, passNum, notPassNum, conclusionNum, plugin);
        // Label text is always refreshed, but the bill's stored counts change only in the statuses
        // handled by setCandidateNumValue.
        setCandidateNumValue(candidateNum, passNum, plugin);
    }

    /**
     * 若为通过，则通过数+1
     *
     * @param isBrewPass 是否为通过
     * @param passCount  通过数
     * @return int 通过数
     */
    private int calculateBrewPass(String isBrewPass, int passCount) {
        if (HRStringUtils.equals(isBrewPass, "1")) {
            passCount++;
        }
        return passCount;
    }

    /**
     * 若为不通过，则不通过数+1
     *
     * @param isBrewPass 是否为通过
     * @param notPassNum 不通过数
     * @return int 不通过数
     */
    private int calculateBrewNotPass(String isBrewPass, int notPassNum) {
        if (HRStringUtils.equals(isBrewPass, "0")) {
            notPassNum++;
        }
        return notPassNum;
    }

    /**
     * 设置人选数、通过数、不通过数、结论待补充的数量
     *
     * @param candidateCount  人选数
     * @param passCount       通过数
     * @param notPassCount    不通过数
     * @param conclusionCount 结论待补充人数
     * @param plugin          当前面板
     */
    private void setCandidateCountData(int candidateCount, int passCount, int notPassCount, int conclusionCount,
                                       AbstractFormPlugin plugin) {
        Label candidateCountLabel = plugin.getControl(LBL_CANDIDATENUM);
        Label passCountLabel = plugin.getControl(LBL_PASSNUM);
        Label notPassCountLabel = plugin.getControl(LBL_NOTPASSNUM);
        Label conclusionCountLabel = plugin.getControl(LBL_CONCLUSIONNUM);
        candidateCountLabel.setText(String.valueOf(candidateCount));
        passCountLabel.setText(String.valueOf(passCount));
        notPassCountLabel.setText(String.valueOf(notPassCount));
        conclusionCountLabel.setText(String.valueOf(conclusionCount));
    }

    /**
     * 新增和编辑时设置人选数，通过数的值
     *
     * @param candidateNum 人选数
     * @param passNum      通过数量
     * @param plugin       当前面板
     */
    private void setCandidateNumValue(int candidateNum, int passNum, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        OperationStatus status = plugin.getView().getFormShowParameter().getStatus();
        // In any other status, such as view, the stored "candidatenum" and "brewpassnum" are left
        // unchanged.
        if (status.equals(OperationStatus.ADDNEW) || status.equals(OperationStatus.EDIT)) {
            model.setValue("candidatenum", candidateNum);
            model.setValue("brewpassnum", passNum);
        }
    }

    /**
     * 设置人选卡片显示内容
     *
     * @param personInfos   人员信息
     * @param brewMatchData 人职匹配信息
     * @param plugin        当前面板
     */
    private void setCandidateCardInfo(List<Map<String, Object>> personInfos, Map<Long,
            List<BrewMatchBo>> brewMatchData, AbstractFormPlugin plugin) {
        int size = personInfos.size();
        // Returns before any deletion, so an empty result keeps the existing cards and leaves the
        // append flag as it was.
        if (size <= 0) {
            return;
        }
        IDataModel model = plugin.getView().getModel();
        // 提前获取页面的人选页签行
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // Snapshot taken before the rows are deleted, so that in append mode the old cards can be
        // put back ahead of the new ones.
        DynamicObjectCollection candidateEntryClone = (DynamicObjectCollection) candidateEntry.clone();
        // 删除人选页签，重新添加数据
        model.deleteEntryData("candidateentry");
        String isAddCandidate = plugin.getPageCache().get(CACHEKEY_ISADDCANDIDATE);
        // In append mode with existing cards, the old rows are re-added and the flag is reset to
        // "0". Otherwise the old cards are dropped and only the queried people remain.
        if ("1".equals(isAddCandidate) && !CollectionUtils.isEmpty(candidateEntryClone)) {
            model.getDataEntity(true).getDynamicObjectCollection("candidateentry").addAll(candidateEntryClone);
            plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, "0");
        }
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Bill rows keyed by person id, used to copy back each card's saved conclusion, comment
        // and handler; a duplicate person keeps the last row.
        Map<Long, DynamicObject> candidateEntryMap = entryEntity.stream().collect(Collectors.toMap(
                entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("person")), entry -> entry,
                (v1, v2) -> v2)
        );
        // 批量创建空行
        int[] entryIndex = model.batchCreateNewEntryRow("candidateentry", size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> personInfo = personInfos.get(i);
            // A missing or empty info map leaves its freshly created row blank.
            if (personInfo == null || personInfo.isEmpty()) {
                continue;
            }
            Long personId = (Long) personInfo.get("card_person");
            String ageValue = (String) personInfo.get("card_age");
            Long genderId = (Long) personInfo.get("card_gender");
            // A gender id of 0, the default that queryPersonBaseInfo gives when none was found, is
            // replaced by DEFAULT_GENDER_ID.
            genderId = genderId == 0 ? DEFAULT_GENDER_ID : genderId;
            Long adminorgId = (Long) personInfo.get("card_adminorg");
            Long positionId = (Long) personInfo.get("card_position");
            Long employeeId = (Long) personInfo.get("card_employee");
            Long companyId = (Long) personInfo.get("card_company");
            Long cmpEmpId = (Long) personInfo.get("card_cmpemp");
            Long depEmpId = (Long) personInfo.get("card_depemp");
            // These keys are always filled by queryCandidatePersonInfo for every info map it
            // returns, so the unboxing casts receive values.
            int positionNum = (int) personInfo.get("card_positionnum");
            int managePositionNum = (int) personInfo.get("card_managepositionnum");
            String serviceLenValue = (String) personInfo.get("card_servicelen");
            String entServiceLenValue = (String) personInfo.get("card_entservicelen");
            // Empty when no job relation was found; it is then stored as an empty string and the
            // job-level block is hidden.
            StringBuilder jobLevelInfo = (StringBuilder) personInfo.get("card_joblevel");
            boolean isManagePos = (boolean) personInfo.get("card_ismanageposition");
            // 设置人选卡片字段
            model.setValue("candcardperson", personId, entryIndex[i]);
            model.setValue("candcardemployee", employeeId, entryIndex[i]);
            model.setValue("candcardadminorg", adminorgId, entryIndex[i]);
            model.setValue("candcardposition", positionId, entryIndex[i]);
            model.setValue("candcardcompany", companyId, entryIndex[i]);
            model.setValue("candcardcmpemp", cmpEmpId, entryIndex[i]);
            model.setValue("candcarddepemp", depEmpId, entryIndex[i]);
            model.setValue("candcardage", ageValue, entryIndex[i]);
            model.setValue("candcardgender", genderId, entryIndex[i]);
            model.setValue("candcardservicelen", serviceLenValue, entryIndex[i]);
            model.setValue("candcardentservicelen", entServiceLenValue, entryIndex[i]);
            model.setValue("candcardjoblevel", jobLevelInfo.toString(), entryIndex[i]);
            model.setValue("candcardposnum", String.valueOf(positionNum), entryIndex[i]);
            model.setValue("candcardmanageposnum", String.valueOf(managePositionNum), entryIndex[i]);
            // The boolean is stored as the string "1" or "0".
            model.setValue("candcardismanagepos", isManagePos ? "1" : "0", entryIndex[i]);
            // Match results are keyed by employee id. Each result's item number is translated
            // through getCardMatchFieldMapping into a card field, and its result is written into
            // that field on this row.
            List<BrewMatchBo> brewMatchBoList = brewMatchData.get(employeeId);
            if (!CollectionUtils.isEmpty(brewMatchBoList)) {
                Map<String, String> propertyMapping = getCardMatchFieldMapping();
                for (BrewMatchBo brewMatchBo : brewMatchBoList) {
                    String matchFieldName = propertyMapping.get(brewMatchBo.getMatchItemNumber());
                    model.setValue(matchFieldName, brewMatchBo.getMatchResult(), entryIndex[i]);
                }
            }
            // 初始化保存的信息
            DynamicObject candidateObj = candidateEntryMap.get(personId);
            if (candidateObj != null) {
                // The saved "brewconclusion" becomes the card's "isbrewpass", which
                // calculateCandidateEntryData counts.
                String isBrewPass = candidateObj.getString("brewconclusion");
                String brewComment = candidateObj.getString("brewcomment");
                long nominateHandlerId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("nomhandler"));
                model.setValue("isbrewpass", isBrewPass, entryIndex[i]);
                model.setValue("candbrewcomment", brewComment, entryIndex[i]);
                model.setValue("nominatehandler", nominateHandlerId, entryIndex[i]);
            }
        }

        // The cache is updated before the visibility rules read the rows, and the entry is
        // refreshed last so the view shows both the values and the hidden blocks.
        model.updateCache();
        setCandidateCardVisible(plugin);
        plugin.getView().updateView("candidateentry");
    }

    /**
     * 获取人职匹配项目和字段关系
     *
     * @return Map(matchitemnumber, fieldname)
     */
    public Map<String, String> getCardMatchFieldMapping() {
        // Links each of the six person-position match items to its card field; a new map is built
        // on every call.
        Map<String, String> propertyMapping = new HashMap<>(16);
        propertyMapping.put(BrewPersonPositionMatchEnum.DIPLOMA.getNumber(), "diplomaismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.AGE.getNumber(), "ageismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.KNOWLEDGE.getNumber(), "knowledgeismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.SKILL.getNumber(), "skillismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.ABILITY.getNumber(), "abilityismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.EXPERIENCE.getNumber(), "expismatch");
        return propertyMapping;
    }

    /**
     * 获取人职匹配详情数据
     *
     * @param plugin 当前面板
     * @return Map(Key = candemployeeid, Value = BrewMatchBo)
     */
    private Map<Long, List<BrewMatchBo>> queryBrewMatchData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        String allMatchDataBase64String = plugin.getPageCache().get(CACHE_BREWMATCHDETAIL);
        // A cached map is returned as deserialized, with no check against the current bill.
        if (!HRStringUtils.isEmpty(allMatchDataBase64String)) {
            Map<Long, List<BrewMatchBo>> allMatchData = (Map<Long, List<BrewMatchBo>>) SerializationUtils.
                    deSerializeFromBase64(allMatchDataBase64String);
            return allMatchData;
        }
        // Otherwise the saved results are loaded by bill id, each row is converted to a
        // BrewMatchBo, and the results are grouped by candidate employee. Example: rows (E1, AGE),
        // (E1, SKILL), (E2, AGE) give {E1=[AGE, SKILL], E2=[AGE]}. The result is not written back
        // to the page cache.
        long billId = model.getDataEntity().getLong("id");
        DynamicObject[] brewMatchResult = brewBillApplicationService.queryBrewMatchResult(billId);
        Map<Long, List<BrewMatchBo>> brewMatchData = Arrays.stream(brewMatchResult).map(matchResultDy -> {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            brewMatchBo.setBrewBillId(billId);
            brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("candemployee")));
            brewMatchBo.setPersonPositionId(HRDyObjectPropUtil.getId(
                    matchResultDy.getDynamicObject("personposition")));
            brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(matchResultDy.
                    getDynamicObject("matchposition")));
            brewMatchBo.setMatchResult(matchResultDy.getString("matchresult"));
            brewMatchBo.setMatchItemNumber(matchResultDy.getString("matchitemnumber"));
            brewMatchBo.setPersonInfo(matchResultDy.getLocaleString("personinfo"));
            brewMatchBo.setPositionReq(matchResultDy.getLocaleString("positionreq"));
            return brewMatchBo;
        }).collect(Collectors.groupingBy(BrewMatchBo::getCandEmployeeId));
        return brewMatchData;
    }

    /**
     * 查询年龄，性别，司龄，任职资格信息等
     *
     * @param personEmployeeIdMap Map = (person,employee)
     * @return List(Map)
     */
    private List<Map<String, Object>> queryCandidatePersonInfo(Map<Long, Long> personEmployeeIdMap) {
        // Person ids and employee ids are passed as two separate lists taken from the same map.
        List<Long> candidatePersonIds = new ArrayList<>(personEmployeeIdMap.keySet());
        List<Long> candidateEmployeeIds = new ArrayList<>(personEmployeeIdMap.values());
        // 查询人员基本信息
        List<Map<String, Object>> personInfos = queryPersonBaseInfo(candidatePersonIds, candidateEmployeeIds);
        Map<Long, List<Map<String, Object>>> personEmpposorgrelMap = brewBillApplicationService.
                queryEmpposorgrels(candidatePersonIds);
        Map<Long, Map<String, Object>> primaryEmpposorgrelMap = new HashMap<>(16);
        // Keeps, per person, the first relation whose "isprimary" is "1"; a person with no primary
        // relation gets no entry here.
        Iterator<Map.Entry<Long, List<Map<String, Object>>>> iterator = personEmpposorgrelMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Map<String, Object>>> entry = iterator.next();
            Optional<Map<String, Object>> optionalObject = entry.getValue().stream().filter(objMap -> objMap.
                    get("isprimary").equals("1")).findFirst();
            if (optionalObject.isPresent()) {
                Map<String, Object> primaryEmpposorgrel = optionalObject.get();
                primaryEmpposorgrelMap.put(entry.getKey(), primaryEmpposorgrel);
            }
        }
        Long adminorgId;
        Map<String, Object> primaryEmpposorgrelInfo;
        for (Map<String, Object> personInfo : personInfos) {
            Long personId = (Long) personInfo.get("card_person");
            primaryEmpposorgrelInfo = primaryEmpposorgrelMap.get(personId);
            // Without a primary relation an empty map is used, so org, position, department,
            // company and related ids all default to 0L.
            if (primaryEmpposorgrelInfo == null) {
                primaryEmpposorgrelInfo = new HashMap<>(16);
            }
            adminorgId = (Long) setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("adminorg_id"), Long.class);
            Long positionId = (Long) setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("position_id"), Long.class);
            Long depEmpId = (Long) setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("depemp_id"), Long.class);
            Long companyId = (Long) setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("company_id"), Long.class);
            Long cmpEmpId = (Long) setDefaultValueIfNullObject(primaryEmpposorgrelInfo.get("cmpemp_id"), Long.class);
            Long employeeId = personEmployeeIdMap.get(personId);
            List<Map<String, Object>> empposorgrelList = personEmpposorgrelMap.get(personId);
            // 任职岗位数、管理岗位数
            int positionNum = 0;
            boolean isExists = false;
            int managePositionNum = 0;
            if (!CollectionUtils.isEmpty(empposorgrelList)) {
                // The post count includes every relation of the person, primary or not.
                positionNum = empposorgrelList.size();
                List<Object> positionIds = empposorgrelList.stream().map(empposorgrelMap -> empposorgrelMap.
                        get("position_id")).collect(Collectors.toList());
                // 查询其中的管理岗位
                DynamicObject[] managePositionObjs = brewBillApplicationService.queryManagePosition(positionIds);
                if (!HRArrayUtils.isEmpty(managePositionObjs)) {
                    isExists = Arrays.stream(managePositionObjs).anyMatch(
                            managePositionObj -> positionId.equals(HRDyObjectPropUtil.getId(managePositionObj)));
                    managePositionNum = managePositionObjs.length;
                }
            }
            personInfo.put("card_adminorg", adminorgId);
            personInfo.put("card_position", positionId);
            personInfo.put("card_employee", employeeId);
            personInfo.put("card_depemp", depEmpId);
            personInfo.put("card_company", companyId);
            personInfo.put("card_cmpemp", cmpEmpId);
            personInfo.put("card_positionnum", positionNum);
            personInfo.put("card_managepositionnum", managePositionNum);
            personInfo.put("card_ismanageposition", isExists);
        }
        return personInfos;
    }

    /**
     * 查询人员年龄、性别、工龄、司龄及职级信息
     *
     * @param personIds            人员id列表
     * @param candidateEmployeeIds 员工id列表
     * @return List(Map)
     */
    private List<Map<String, Object>> queryPersonBaseInfo(List<Long> personIds,
                                                          List<Long> candidateEmployeeIds) {
        // Queried by employee ids, but the result is looked up by person id below.
        Map<Long, Map<String, Object>> empJobRelObjMap = brewBillApplicationService.getEmpJobRelGroupByPersonId(
                candidateEmployeeIds);
        Map<Long, Map<String, Object>> personBaseInfoMap = brewBillApplicationService.getPersonBaseInfo(personIds);
        List<Map<String, Object>> personInfoList = new ArrayList<>(personIds.size());
        // Produces one info map per person id, in input order. Each person id needs an entry in
        // personBaseInfoMap, because its values are read without a null check.
        for (Long personId : personIds) {
            //人员卡片信息
            Map<String, Object> personInfoMap = new HashMap<>(16);
            Map<String, Object> personBaseInfo = personBaseInfoMap.get(personId);
            Map<String, Object> empJobRel = empJobRelObjMap.get(personId);
            // Values that HRObjectUtils treats as empty become 0, 0L or zero, and those zeros
            // later hide the matching card blocks.
            Integer age = (Integer) setDefaultValueIfNullObject(personBaseInfo.get("age"), Integer.class);
            Long genderId = (Long) setDefaultValueIfNullObject(personBaseInfo.get("gender_id"), Long.class);
            BigDecimal serviceLength = (BigDecimal) setDefaultValueIfNullObject(personBaseInfo.get("servicelen"), BigDecimal.class);
            // Rounded half-up to one decimal, then trailing zeros are stripped and the value is
            // printed without exponent. Examples: 3.46 gives "3.5", 4.04 gives "4", 10 gives "10"
            // and 0 gives "0", which hides the block.
            BigDecimal serviceLengthValue = serviceLength.setScale(1, RoundingMode.HALF_UP);
            BigDecimal entServiceLen = (BigDecimal) setDefaultValueIfNullObject(personBaseInfo.get("entservicelen"), BigDecimal.class);
            BigDecimal entServiceLenValue = entServiceLen.setScale(1, RoundingMode.HALF_UP);
            StringBuilder jobLevelInfo = new StringBuilder();
            if (empJobRel != null) {
                String jobSeq = (String) setDefaultValueIfNullObject(empJobRel.get("jobseq.name"), String.class);
                String jobLevel = (String) setDefaultValueIfNullObject(empJobRel.get("joblevel.name"), String.class);
                String jobGrade = (String) setDefaultValueIfNullObject(empJobRel.get("jobgrade.name"), String.class);
                // Sequence and level are joined directly, then "-" and the grade; names "A", "B"
                // and "C" give "AB-C". If all three are empty the text is "-", which
                // setCandidateCardVisible hides.
                jobLevelInfo.append(jobSeq).append(jobLevel).append("-").append(jobGrade);
            } else {
                // The card still gets a row, with an empty job-level text.
                LOG.error("BrewBillEdit.queryCardPersonInfo: PersonId is {0}, query empjobrel is empty", personId);
            }
            personInfoMap.put("card_person", personId);
            // A missing age becomes "0", which hides the age block.
            personInfoMap.put("card_age", String.valueOf(age));
            personInfoMap.put("card_gender", genderId);
            personInfoMap.put("card_servicelen", serviceLengthValue.stripTrailingZeros().toPlainString());
            personInfoMap.put("card_entservicelen", entServiceLenValue.stripTrailingZeros().toPlainString());
            personInfoMap.put("card_joblevel", jobLevelInfo);
            personInfoList.add(personInfoMap);
        }
        return personInfoList;
    }

    /**
     * 如果map中对应Key值输入为null，则赋默认值，默认Object
     *
     * @param obj :Object
     * @param clz :Class
     * @return Object
     */
    public Object setDefaultValueIfNullObject(Object obj, Class clz) {
        // Non-empty values are returned unchanged; empty ones get a zero-like default of the
        // requested type: "", 0L, 0 or BigDecimal.ZERO.
        if (!HRObjectUtils.isEmpty(obj)) {
            return obj;
        }
        if (clz.equals(String.class)) {
            return "";
        } else if (clz.equals(Long.class)) {
            return 0L;
        } else if (clz.equals(Integer.class)) {
            return 0;
        } else if (clz.equals(BigDecimal.class)) {
            return BigDecimal.ZERO;
        } else {
            // 不支持的类型
            throw new KDBizException(new ErrorCode("", "class type is not founded for obj to set default value"));
        }
    }

    /**
     * 设置人选卡片隐藏/显示
     *
     * @param plugin 当前面板
     */
    private void setCandidateCardVisible(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        CardEntry cardEntry = plugin.getControl("candidateentry");
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // Hides a child block of card i when its text is empty or "0", and the job-level block
        // also when the text is only "-". The method only hides blocks and never makes them
        // visible again.
        for (int i = 0; i < candidateEntry.size(); i++) {
            String ageValue = candidateEntry.get(i).getString("candcardage");
            if (HRStringUtils.isEmpty(ageValue) || HRStringUtils.equals(ageValue, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, "cardflexage");
            }
            String positionNum = candidateEntry.get(i).getString("candcardposnum");
            if (HRStringUtils.isEmpty(positionNum) || HRStringUtils.equals(positionNum, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, "cardpos");
            }
            String managePositionNum = candidateEntry.get(i).getString("candcardmanageposnum");
            if (HRStringUtils.isEmpty(managePositionNum) || HRStringUtils.equals(managePositionNum, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, "cardmanagepos");
            }
            String serviceLenValue = candidateEntry.get(i).getString("candcardservicelen");
            if (HRStringUtils.isEmpty(serviceLenValue) || HRStringUtils.equals(serviceLenValue, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, "cardflexservicelen");
            }
            String entServiceLenValue = candidateEntry.get(i).getString("candcardentservicelen");
            if (HRStringUtils.isEmpty(entServiceLenValue) || HRStringUtils.equals(entServiceLenValue, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, "cardflexentservicelen");
            }
            String jobLevelInfo = candidateEntry.get(i).getString("candcardjoblevel");
            if (HRStringUtils.isEmpty(jobLevelInfo) || HRStringUtils.equals(jobLevelInfo, "-")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, "cardflexjoblevel");
            }
        }
    }
}
