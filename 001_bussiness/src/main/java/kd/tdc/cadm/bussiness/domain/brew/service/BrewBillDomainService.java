/*
 * Reads and updates brew bills stored as "cadm_brewbill" through one shared repository, and passes
 * entry and match-result work to entity services taken from ServiceFactory. judgeEnableRevocation
 * decides whether a bill may be revoked or deleted from its brewing status and its linked
 * nomination bills, and returns a pass flag together with the bill number and a message.
 * revokeUpdateBrewBill then moves the chosen bills back to in progress, and the remaining methods
 * are thin query or save wrappers.
 */
package kd.tdc.cadm.bussiness.domain.brew.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.entityservice.BrewEntryEntityService;
import kd.tdc.cadm.bussiness.domain.brew.entityservice.BrewMatchEntityService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.NominateBillDomainService;

/**
 * 酝酿bo领域服务
 *
 */
public class BrewBillDomainService {

    /**
     * These are static, so every instance shares one repository, and each service is looked up
     * only once, when the class initializes.
     */
    private static final HRBaseServiceHelper brewBillRepository = new HRBaseServiceHelper("cadm_brewbill");
    private static final NominateBillDomainService nominateDomainService = ServiceFactory.getService(NominateBillDomainService.class);
    private static final BrewEntryEntityService brewEntryEntityService = ServiceFactory.getService(BrewEntryEntityService.class);
    private static final BrewMatchEntityService brewMatchEntityService = ServiceFactory.getService(BrewMatchEntityService.class);

    /**
     * 查询酝酿bo单据
     */
    public DynamicObject getBrewBillById(String selectedProperties, long pkId) {
        return brewBillRepository.queryOne(selectedProperties, pkId);
    }

    /**
     * 根据ids查询酝酿bo单据
     *
     * @return 酝酿bo单据s
     */
    public DynamicObject[] getBrewBillByIds(String selectedProperties, List<Long> pkIds) {
        return brewBillRepository.query(selectedProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 根据酝酿状态 list 与岗位查询酝酿bo单据，selfId 非 0 时排除该单据
     */
    public DynamicObject getBrewBillByList(String selectedProperties, List<String> enumList, long positionId, long selfId) {
        // When selfId is 0 no id exclusion is added, so any bill in one of the given statuses for
        // the position can match; otherwise the bill with id selfId is left out.
        QFilter[] filters;
        if (selfId == 0L) {
            filters = new QFilter[]{new QFilter("brewstatus", "in", enumList), new QFilter("brewposition", "in", positionId)};
        } else {
            filters = new QFilter[]{new QFilter("brewstatus", "in", enumList), new QFilter("brewposition", "in", positionId), new QFilter("id", "!=", selfId)};
        }
        return brewBillRepository.queryOne(selectedProperties, filters);
    }

    public DynamicObjectCollection getBrewEntryEntity(long brewId) {
        return brewEntryEntityService.getBrewEntry(brewId);
    }


    /**
     * Returns (allowed, (billno, message)). Revocation keys fail unless brewstatus is "2", and
     * "delete" fails when it is "2". Any key then fails if a linked nomination is waiting,
     * resubmitted or successful. Example: "delete" on a bill in status "1" that has one successful
     * nomination gets past the status check and returns false with the delete nomination message.
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableRevocation(Long brewId, String operationKey) {
        DynamicObject bill = brewBillRepository.queryOriginalOne("billno,brewstatus", brewId);
        String billno = bill.getString("billno");
        String brewStatus = bill.getString("brewstatus");
        DynamicObject[] nominateData = nominateDomainService.queryNominateByBrewId("id,nominatestatus", brewId);
        // The operation branches below replace this message. For any other operation key it stays
        // empty, so a blocking nomination returns false with an empty message.
        String nomiTips = "";
        if (HRStringUtils.equals("revocation", operationKey) || HRStringUtils.equals("revocationlist", operationKey)) {
            String statusTips = ResManager.loadKDString("撤销失败，酝酿状态≠酝酿完成，不可撤销", "BrewBillDomainService_0", "tdc-cadm-business");
            nomiTips = ResManager.loadKDString("当前岗位酝酿通过的候选人已有对应任命提名单，不允许撤销提交酝酿", "BrewBillDomainService_2", "tdc-cadm-business");
            // For both revocation keys the nomination message is set before this status test, so
            // the later nomination check reports the revocation wording.
            if (!BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus)) {
                return Tuple.create(Boolean.FALSE, Tuple.create(billno, statusTips));
            }
        }
        if (HRStringUtils.equals("delete", operationKey)) {
            String statusTips = ResManager.loadKDString("删除失败，酝酿状态=酝酿完成，不可删除", "BrewBillDomainService_1", "tdc-cadm-business");
            nomiTips = ResManager.loadKDString("该酝酿单已发起提名单，不可删除", "BrewBillDomainService_3", "tdc-cadm-business");
            // Deletion is the reverse of revocation: it is refused only for a finished bill, so
            // bills with status "0" or "1" go on to the nomination check.
            if (BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus)) {
                return Tuple.create(Boolean.FALSE, Tuple.create(billno, statusTips));
            }
        }

        // 存在待提名、重新提交或提名成功的提名单时不可操作
        if (nominateData != null && nominateData.length > 0) {
            // Only these three nomination states block the operation; nominations in any other
            // status are ignored.
            List<String> status = new ArrayList<>(10);
            status.add(NominateStatusEnum.WAIT_NOMINATE.getVal());
            status.add(NominateStatusEnum.RESUBMIT_NOMINATE.getVal());
            status.add(NominateStatusEnum.SUCCESS_NOMINATE.getVal());

            // findFirst stops at the first blocking nomination, because a single one is enough to
            // refuse the operation.
            Optional<DynamicObject> nominateOptional = Arrays.stream(nominateData)
                    .filter(nominateBill -> status.contains(nominateBill.getString("nominatestatus")))
                    .findFirst();
            if (nominateOptional.isPresent()) {
                return Tuple.create(Boolean.FALSE, Tuple.create(billno, nomiTips));
            }
        }
        // The message slot holds the literal "success" when the operation is allowed.
        return Tuple.create(Boolean.TRUE, Tuple.create(billno, "success"));
    }

    /**
     * Sets each listed bill back to brewing status "1", billstatus "A" and auditstatus "G", and
     * records the reason. All bills are then written in one update call. No status check is done
     * here, so callers are expected to run judgeEnableRevocation first.
     */
    public void revokeUpdateBrewBill(List<Long> brewSucIds, String revokeReason) {
        QFilter idFilter = new QFilter("id", "in", brewSucIds);
        DynamicObject[] bills = brewBillRepository.query("billstatus,auditstatus,brewstatus,withdrawreason", new QFilter[]{idFilter});
        for (DynamicObject bill : bills) {
            bill.set("brewstatus", BrewStatusEnum.BREWING.getNumber());
            bill.set("billstatus", "A");
            bill.set("auditstatus", "G");
            bill.set("withdrawreason", revokeReason);
        }
        brewBillRepository.update(bills);
    }

    /**
     * Finds finished bills for the position where the entry filters match the person and the
     * nomination handler, ordered newest first by createtime.
     */
    public DynamicObject[] queryByPersonAndPosition(String selectProperties, long personId, long positionId, long nomHandler) {
        QFilter personFilter = new QFilter("entryentity.person", "=", personId);
        QFilter nomHandlerFilter = new QFilter("entryentity.nomhandler", "=", nomHandler);
        QFilter positionFilter = new QFilter("brewposition", "=", positionId);
        QFilter statusFilter = new QFilter("brewstatus", "=", BrewStatusEnum.BREWOVER.getNumber());
        return brewBillRepository.query(selectProperties, new QFilter[]{personFilter, positionFilter, nomHandlerFilter, statusFilter}, "createtime desc");
    }


    /**
     * This method and the match-result methods below pass straight through to
     * BrewMatchEntityService without any checks of their own.
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId) {
        return brewMatchEntityService.queryBrewMatchResult(brewBillId);
    }

    public DynamicObject[] queryBrewMatchResult(Long brewBillId, Long employeeId) {
        return brewMatchEntityService.queryBrewMatchResult(brewBillId, employeeId);
    }

    public void deleteBrewMatchData(Long brewBillId, List<Long> employeeIds) {
        brewMatchEntityService.deleteBrewMatchData(brewBillId, employeeIds);
    }

    public void saveBrewMatchData(Long brewBillId, Map<Long, List<BrewMatchBo>> matchData) {
        brewMatchEntityService.saveBrewMatchData(brewBillId, matchData);
    }
}
