/*
 * Reads and writes cadm_brewmatch, where each row is one evaluation item for one candidate
 * employee of a brew bill. Both queryBrewMatchResult overloads and saveBrewMatchData load the same
 * column list. saveBrewMatchData brings a bill's stored rows in line with a submitted map from
 * employee id to BrewMatchBo list. Employees with no stored rows are inserted via addNewMatchData,
 * employees with stored rows are updated item by item via updateMatchData, and stored employees
 * missing from the map are deleted.
 */
package kd.tdc.cadm.bussiness.domain.brew.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;

/**
 * 酝酿评估结果明细 数据服务
 */
public class BrewMatchEntityService {
    private static final HRBaseServiceHelper matchResultRepository = new HRBaseServiceHelper("cadm_brewmatch");

    public DynamicObject[] queryBrewMatchResult(Long brewBillId) {
        QFilter billFilter = new QFilter("brewbill", QCP.equals, brewBillId);
        return matchResultRepository.query("id,candemployee,brewbill,personposition,matchposition,matchitemnumber,personinfo,positionreq,matchresult",
                new QFilter[]{billFilter});
    }

    public DynamicObject[] queryBrewMatchResult(Long brewBillId, Long employeeId) {
        QFilter billFilter = new QFilter("brewbill", QCP.equals, brewBillId);
        QFilter employeeIdFilter = new QFilter("candemployee", QCP.equals, employeeId);
        return matchResultRepository.query("id,candemployee,brewbill,personposition,matchposition,matchitemnumber,personinfo,positionreq,matchresult",
                new QFilter[]{billFilter,employeeIdFilter});
    }

    /**
     * Removes every row of the given employees within one bill, leaving other bills and other
     * employees untouched.
     */
    public void deleteBrewMatchData(Long brewBillId, List<Long> employeeIds){
        QFilter billFilter = new QFilter("brewbill", QCP.equals, brewBillId);
        QFilter employeeFilter = new QFilter("candemployee", QCP.in, employeeIds);
        matchResultRepository.deleteByFilter(new QFilter[]{billFilter,employeeFilter});
    }

    public void saveBrewMatchData(Long brewBillId, Map<Long, List<BrewMatchBo>> matchData) {
        QFilter billFilter = new QFilter("brewbill", QCP.equals, brewBillId);
        DynamicObject[] matchDataFromDB = matchResultRepository.query("id,candemployee,brewbill,personposition,matchposition,matchitemnumber,personinfo,positionreq,matchresult",
                new QFilter[]{billFilter});
        // Groups the stored rows by the id of their candemployee reference, giving one list per
        // employee.
        Map<Long, List<DynamicObject>> employeeMatchDataMap = Arrays.stream(matchDataFromDB)
                .collect(Collectors.groupingBy(matchDy -> matchDy.getLong("candemployee.id")));

        // 准备好 执行更新 和 新增 的数据
        List<DynamicObject> resultDataUpdate = new ArrayList<>();
        List<DynamicObject> resultDataAddNew = new ArrayList<>();

        for (Map.Entry<Long, List<BrewMatchBo>> dataEntry : matchData.entrySet()) {
            Long employeeId = dataEntry.getKey();
            List<BrewMatchBo> brewMatchBoList = dataEntry.getValue();
            List<DynamicObject> employeeMatchDataFromDB = employeeMatchDataMap.get(employeeId);
            // The employee decides the branch: with no stored rows, all submitted items are
            // inserted; otherwise only the existing rows are changed.
            if (employeeMatchDataFromDB == null) {
                List<DynamicObject> newMatchData = addNewMatchData(brewMatchBoList);
                resultDataAddNew.addAll(newMatchData);
                continue;
            }
            List<DynamicObject> updateMatchData = updateMatchData(employeeMatchDataFromDB, brewMatchBoList);
            resultDataUpdate.addAll(updateMatchData);
        }

        // 执行更新新增操作
        matchResultRepository.save(resultDataAddNew.toArray(new DynamicObject[0]));
        matchResultRepository.update(resultDataUpdate.toArray(new DynamicObject[0]));

        // 选提交时的人
        Set<Long> newDataEmployeeIds = matchData.keySet();
        // db数据中的人
        Set<Long> oldDataEmployeeIds = employeeMatchDataMap.keySet();

        // 比较出需要删除的数据
        oldDataEmployeeIds.removeAll(newDataEmployeeIds);
        // removeAll on the key-set view leaves the employees stored for this bill but absent from
        // the map, and also drops them from employeeMatchDataMap. For example, stored {1,2} and
        // submitted {2,3} give {1}, so employee 1 is deleted, 2 updated and 3 inserted.
        QFilter deleteEmployeeIdFilter = new QFilter("candemployee", QCP.in, oldDataEmployeeIds);
        matchResultRepository.deleteByFilter(new QFilter[]{billFilter, deleteEmployeeIdFilter});
    }

    private List<DynamicObject> updateMatchData(List<DynamicObject> oldMatchData, List<BrewMatchBo> newMatchData) {
        // Keyed by item number; when two submitted objects share a number, the later one wins.
        Map<String, BrewMatchBo> brewMatchBoMap = newMatchData.stream()
                .collect(Collectors.toMap(BrewMatchBo::getMatchItemNumber, matchDy -> matchDy, (v1, v2) -> v2));
        for (DynamicObject matchData : oldMatchData) {
            BrewMatchBo brewMatchBo = brewMatchBoMap.get(matchData.getString("matchitemnumber"));
            // A stored row whose item was not submitted keeps its values but stays in the returned
            // list, and a submitted item with no stored row is not written here.
            if (brewMatchBo == null) {
                continue;
            }
            matchData.set("personinfo", brewMatchBo.getPersonInfo());
            matchData.set("positionreq", brewMatchBo.getPositionReq());
            matchData.set("matchresult", brewMatchBo.getMatchResult());
        }
        // Returns the caller's list with its rows changed in place.
        return oldMatchData;
    }

    private List<DynamicObject> addNewMatchData(List<BrewMatchBo> brewMatchBoList) {
        List<DynamicObject> newDataList = new ArrayList<>(brewMatchBoList.size());
        for (BrewMatchBo brewMatchBo : brewMatchBoList) {
            // Each object becomes a new empty row with every field copied, including brewbill
            // taken from the object itself.
            DynamicObject newMatchData = matchResultRepository.generateEmptyDynamicObject();
            newMatchData.set("candemployee", brewMatchBo.getCandEmployeeId());
            newMatchData.set("brewbill", brewMatchBo.getBrewBillId());
            newMatchData.set("personposition", brewMatchBo.getPersonPositionId());
            newMatchData.set("matchposition", brewMatchBo.getMatchPositionId());
            newMatchData.set("matchitemnumber", brewMatchBo.getMatchItemNumber());
            newMatchData.set("personinfo", brewMatchBo.getPersonInfo());
            newMatchData.set("positionreq", brewMatchBo.getPositionReq());
            newMatchData.set("matchresult", brewMatchBo.getMatchResult());
            newDataList.add(newMatchData);
        }
        return newDataList;
    }


}
