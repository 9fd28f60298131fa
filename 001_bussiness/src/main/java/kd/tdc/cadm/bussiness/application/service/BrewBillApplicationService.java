/*
 * Serves brew bills by passing bill reads, revocation checks and match-result calls to the brew
 * domain service, and people and position lookups to the external data service. Two steps do work
 * of their own. Certification standards for a person are read from the tdcs_cerprocessrecord
 * entity and joined into one string. Add-nominate messages are sent once per candidate entry row,
 * each with a link that opens a nominate bill prefilled from the brew bill. Every collaborator is
 * a static field shared by all instances.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.external.BosUserService;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.service.BrewBillDomainService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class BrewBillApplicationService {

    private final static BrewBillDomainService brewBillDomainService = ServiceFactory.getService(BrewBillDomainService.class);

    /**
     * Shared helper bound to the tdcs_cerprocessrecord entity; in this class only getCerProService
     * uses it.
     */
    private static final HRBaseServiceHelper cerProService = new HRBaseServiceHelper("tdcs_cerprocessrecord");

    private static final BosUserService bosUserService = ServiceFactory.getService(BosUserService.class);

    public DynamicObject getBrewBillById(String selectedProperties, long pkId) {
        return brewBillDomainService.getBrewBillById(selectedProperties, pkId);
    }

    public DynamicObject[] getBrewBillByIds(String selectedProperties, List<Long> pkIds) {
        return brewBillDomainService.getBrewBillByIds(selectedProperties, pkIds);
    }

    public String getCerProService(long personId) {
        // Reads only currcerstand for rows whose person equals personId. With records holding "A"
        // and "B" the result is "A,B"; with no records, or a null array, it is the empty string.
        DynamicObject[] dynamicObjects = cerProService.query("currcerstand", new QFilter[]{new QFilter("person", "=", personId)});
        if (dynamicObjects != null && dynamicObjects.length != 0){
            List<String> currCerStandList = new ArrayList<>(dynamicObjects.length);
            for (int i = 0; i < dynamicObjects.length; i++){
                currCerStandList.add(dynamicObjects[i].getString("currcerstand"));
            }
            return String.join(",", currCerStandList);
        }
        return "";
    }

    public DynamicObject getBrewBillByList(String selectedProperties, List<String> enumList, long positionId, long selfId) {
        return brewBillDomainService.getBrewBillByList(selectedProperties, enumList, positionId, selfId);
    }

    public void sendAddNominateMessage(DynamicObject[] brewBills) {
        for (DynamicObject brewBill : brewBills) {
            long brewId = brewBill.getLong("id");
            // Read once per bill and reused as the brewposition parameter in every entry row's
            // link.
            long brewPositionId = brewBill.getLong("brewposition.id");
            DynamicObjectCollection entryEntity = brewBillDomainService.getBrewEntryEntity(brewId);
            entryEntity.forEach(entryRow -> {
                // Each candidate entry row gets its own message. It is addressed to that row's
                // nomhandler alone and recorded against the row's primary key under
                // cadm_brewcandidateentry with template cadm_addNominate.
                Long rowPkId = (Long)entryRow.getPkValue();
                long nominateUserId = entryRow.getLong("nomhandler.id");
                long depempId = HRDyObjectPropUtil.getId(entryRow.getDynamicObject("depemp"));
                List<Long> userIds = new ArrayList<>();
                userIds.add(nominateUserId);
                // The link opens cadm_nominatebill with depemp, brewposition and the brew bill id
                // as parameters. For bill 10 on position 20 with depemp 30, it carries depemp 30,
                // brewposition 20 and cadm_brewbill 10.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_nominatebill")
                        .setParameter("depemp", String.valueOf(depempId))
                        .setParameter("brewposition", String.valueOf(brewPositionId))
                        .setParameter("cadm_brewbill", String.valueOf(brewId)).builder();
                BosMessageService.sendAndRecordMessage(contentUrl, userIds, rowPkId,
                        "cadm_brewcandidateentry", "cadm_addNominate");
            });
        }
    }

    /**
     * @param brewId 呈现单id
     * @return 第一个元素: 是否可以撤销, 第二个元素: 相关提示信息
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableRevocation(Long brewId, String operationKey) {
        return brewBillDomainService.judgeEnableRevocation(brewId, operationKey);
    }

    /**
     * 任命呈现单撤销
     *
     * @param brewSucIds   成功呈现待撤销的呈现单id
     * @param revokeReason 任命呈现单撤销理由
     */
    public void revokeUpdateBrewBill(List<Long> brewSucIds, String revokeReason) {
        brewBillDomainService.revokeUpdateBrewBill(brewSucIds, revokeReason);
    }

    public DynamicObject[] queryManagePosition(List<Object> positionIds) {
        return ExternalDataService.queryManagePosition(positionIds);
    }

    public List<Map<String, Object>> queryPositionWorkRole(Long positionId) {
        // Wraps the single position id in a one-element list for the external query.
        return ExternalDataService.queryEmpersonByWorkRole(Collections.singletonList(positionId));
    }

    public Map<Long, List<Map<String, Object>>> queryEmpposorgrels(List<Long> personIds) {
        return ExternalDataService.queryEmpposorgrels(personIds);
    }

    public Map<Long, Map<String, Object>> getEmpJobRelGroupByPersonId(List<Long> employeeIds) {
        List<Map<String, Object>> empJobRelObjs = ExternalDataService.getEmpJobRelObj(employeeIds);
        // Keys each record by its person value, cast to Long. If two records share a person, the
        // later one in the list wins, so the map holds one record per person.
        return empJobRelObjs.stream().collect(Collectors.toMap(empJobRelObj -> (Long) empJobRelObj.get("person"), empJobRelObj -> empJobRelObj, (v1, v2) -> v2));
    }

    public Map<Long, Map<String, Object>> getPersonBaseInfo(List<Long> personIds) {
        // Makes one external call per person id. A duplicate id just overwrites its own entry, and
        // the map is presized to the list length.
        Map<Long, Map<String, Object>> personBaseInfoMap = new HashMap<>(personIds.size());
        for (Long personId : personIds) {
            Map<String, Object> personInfo = ExternalDataService.getPersonBaseInfo(personId);
            personBaseInfoMap.put(personId, personInfo);
        }
        return personBaseInfoMap;
    }

    public DynamicObject getPersonBaseInfoByNumber(String number) {
        return ExternalDataService.getPersonBaseInfoByNumber(number);
    }

    public DynamicObject[] queryBrewMatchResult(Long brewBillId) {
        return brewBillDomainService.queryBrewMatchResult(brewBillId);
    }

    public DynamicObject[] queryBrewMatchResult(Long brewBillId, Long employeeId) {
       return brewBillDomainService.queryBrewMatchResult(brewBillId, employeeId);
    }

    public void deleteBrewMatchData(Long brewBillId, List<Long> employeeIds) {
        brewBillDomainService.deleteBrewMatchData(brewBillId, employeeIds);
    }

    public void saveBrewMatchData(Long brewBillId, Map<Long, List<BrewMatchBo>> matchData) {
        brewBillDomainService.saveBrewMatchData(brewBillId, matchData);
    }

    public DynamicObject getBrewInfo(long brewingBillId) {
        // Loads only id, brewdate, brewfollowupper and each entry row's person and brewcomment.
        String brewField = "id,brewdate,brewfollowupper,entryentity.person,entryentity.brewcomment";
        return brewBillDomainService.getBrewBillById(brewField,brewingBillId);
    }
}
