/*
 * Keeps the appointment release bills of entity cadm_appointrelease in step with their nominate
 * bills. A bill is built or reset from a nominate bill in NOT_TRIGGER, moved to BE_RELEASE by
 * triggerBill, and set to COMPLETED or BE_EFFECTIVE on release depending on the release date. It
 * is marked DEL when the nominate bill is unsubmitted, or TERMINATED when the activity is stopped.
 * Single-bill lookups by nominate id skip bills whose releasestatus is DEL, and some of them also
 * match the activity id. Every read and write goes through one shared repository, and handler
 * fields are filled through ActivityBillCommonDomainService.
 */
package kd.tdc.cadm.bussiness.domain.release.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.domain.release.ReleaseValidateHelper;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 任免发布单
 */
public class ReleaseBillDomainService implements IActivityBillCommonService {
    private static final Log logger = LogFactory.getLog(ReleaseBillDomainService.class);
    /**
     * Static and shared by all instances; every query, save and update in this class uses it.
     */
    private static final HRBaseServiceHelper releaseBillRepository = new HRBaseServiceHelper("cadm_appointrelease");
    private final ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * 根据提交的任免审批单初始化任免生效单
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers) {
        // When HRObjectUtils.isEmpty reports the nominate bill empty, nothing is saved and null is
        // returned.
        if(HRObjectUtils.isEmpty(nominateBill)){
            logger.info("nominatebill is null");
            return null;
        }

        long nominateId = nominateBill.getLong("id");
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        // An existing non-deleted bill for this nominate bill and activity is reused, so a second
        // call for the same pair updates that bill instead of creating another one.
        DynamicObject releaseBill = releaseBillRepository.queryOne("releasestatus,nominatebill,matchactv,billno,createtime,org,creator,person,handler,handleridtxt", new QFilter[]{ nominateIdFilter,actvIdFilter,nonDelFilter });
        if (Objects.isNull(releaseBill)) {
            releaseBill = releaseBillRepository.generateEmptyDynamicObject();
        }

        releaseBill.set("billno", nominateBill.getString("billno"));
        releaseBill.set("nominatebill", nominateBill.getPkValue());
        // Whatever status a reused bill had before, it goes back to NOT_TRIGGER here.
        releaseBill.set("releasestatus", ReleaseStatusEnum.NOT_TRIGGER.getNum());
        releaseBill.set("matchactv",matchActivityId);
        releaseBill.set("billno", nominateBill.getString("billno"));
        releaseBill.set("org", nominateBill.get("org"));
        // A current user id of 0 is replaced by 1, so creator is never stored as 0.
        releaseBill.set("creator", RequestContext.get().getCurrUserId() == 0 ? 1L : RequestContext.get().getCurrUserId());
        releaseBill.set("person", nominateBill.getLong("person.id"));
        // 设置处理人
        billCommonDomainService.setActivityBillHandler(releaseBill, handlers);

        releaseBillRepository.saveOne(releaseBill);
        return releaseBill;
    }

    /**
     * 触发操作（审批单提交时触发）
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {

        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        // Finds the non-deleted bill for the nominate bill and activity, the same match that
        // initAfterSubmitNominateBill used to build it.
        DynamicObject release = releaseBillRepository.queryOne("billno,billstatus,auditstatus,releasestatus,createtime,handler,handleridtxt,instanceid", new QFilter[]{
                nominateIdFilter,actvIdFilter,notDelFilter
        });

        // With no matching bill the call only logs the error and returns null, and nothing is
        // written.
        if (Objects.isNull(release)) {
            logger.error("trigger# non release to be trigger,  nominateId is {0}, activityId is {1}", nominateId, activityId);
            return release;
        }
        // 更新状态为 待发布
        release.set("billstatus", "A");
        release.set("auditstatus", "A");
        release.set("releasestatus", ReleaseStatusEnum.BE_RELEASE.getNum());
        // createtime is overwritten with the current moment, so it records when the bill was
        // triggered rather than when it was first built.
        release.set("createtime", new Date());
        // 设置处理人
        billCommonDomainService.setActivityBillHandler(release, approverIds);
        // Stores the workflow instance id that updateAfterUnSubmitNominate and
        // fireTerminateActivity later load with the bill.
        release.set("instanceid", instanceId);
        releaseBillRepository.updateOne(release);
        return release;
    }

    /**
     * Resets one non-deleted release bill of the nominate bill to NOT_TRIGGER and returns it. When
     * no bill matches, nothing is saved and the empty query result is returned.
     */
    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        // Unlike triggerBill, this query does not filter by activity.
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum())};
        // 根据nominateId查询任免发布单
        DynamicObject nextBill = releaseBillRepository.queryOne("releasestatus, handleridtxt, id", filters);
        if(!HRObjectUtils.isEmpty(nextBill)){
            // 将其置为 未触发
            nextBill.set("releasestatus", ReleaseStatusEnum.NOT_TRIGGER.getNum());
            releaseBillRepository.saveOne(nextBill);
        }

        return nextBill;
    }

    /**
     * Unsubmitting is allowed only when the bill's status is BE_RELEASE. A missing bill yields an
     * empty status, so it also gets the refusal with the localized message.
     */
    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum())};
        // 根据nominateId查询任免发布单的发布状态
        DynamicObject nextBill = releaseBillRepository.queryOriginalOne("id,releasestatus", filters);
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString( "releasestatus");
        if(!HRStringUtils.equals(status, ReleaseStatusEnum.BE_RELEASE.getNum())){
            return Tuple.create(Boolean.FALSE,  ResManager.loadKDString("只可撤销待发布状态的单据", "ReleaseBillDomainService_0",
                    "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    public DynamicObject[] queryOriginalReleaseBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);

        return releaseBillRepository.queryOriginalArray(selectProperties, new QFilter[]{ idFilter });
    }

    /**
     * Uses the same id filter as the method above, but goes through query instead of
     * queryOriginalArray and accepts Object ids.
     */
    public DynamicObject[] queryReleaseBillById(String selectProperties, List<Object> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);

        return releaseBillRepository.query(selectProperties, new QFilter[]{ idFilter });
    }

    /**
     * 批量处理任免生效单的发布
     *
     * @param releaseBills 要处理的单据
     * @param returnData   返回的附加数据
     */
    public void doReleaseForBatchBill(DynamicObject[] releaseBills, Map<String, Object> returnData) {
        // All bills in the batch get the same release time, batch number, file number, signer,
        // sign date and print template from returnData.
        Arrays.stream(releaseBills).forEach(dynamicObject -> {
            // 默认为发布完成
            dynamicObject.set("releasestatus",ReleaseStatusEnum.COMPLETED.getNum());
            Date releaseDate = (Date) returnData.get("releasetime");
            // 发布日期小于等于当前日期
            if(ReleaseValidateHelper.releaseDateBeforeEqualCurrDate(releaseDate)){
                dynamicObject.set("releasestatus", ReleaseStatusEnum.COMPLETED.getNum());
                Date newRelsDate = ReleaseValidateHelper.dateConvert(new Date());
                if (newRelsDate != null)
                {
                    dynamicObject.set("relsdealtime", newRelsDate);
                }

            }
            // 发布日期大于当前日期
            if(ReleaseValidateHelper.releaseDateAfterCurrDate(releaseDate)){
                dynamicObject.set("releasestatus",ReleaseStatusEnum.BE_EFFECTIVE.getNum());
            }

            dynamicObject.set("relsbatchnum", returnData.get("relsbatchnum"));
            dynamicObject.set("relsfilenum", returnData.get("relsfilenum"));
            dynamicObject.set("releasetime", returnData.get("releasetime"));
            dynamicObject.set("modifytime", new Date());

            // 附加默认信息
            dynamicObject.set("signer", returnData.get("signer.id"));
            dynamicObject.set("signdate", returnData.get("signdate"));
            dynamicObject.set("relsprinttpl", returnData.get("relsprinttpl.id"));

            // 设置单据状态
            dynamicObject.set("billstatus","B");


            // subhandler holds the current user's number, not the user id.
            dynamicObject.set("subhandler", UserServiceHelper.getCurrentUser("number"));
        });

        // All bills are written in a single update call after the loop has changed each one.
        releaseBillRepository.update(releaseBills);
    }

    /**
     * Unlike the batch method, the release date comes from the bill itself and relsdealtime is
     * stamped for both outcomes. Numbers from two code rules are also requested before the bill is
     * saved.
     */
    public void doReleaseForSingleBill(DynamicObject releaseBill) {
        Date releaseDate = releaseBill.getDate("releasetime");
        // 发布日期小于等于当前日期
        if(ReleaseValidateHelper.releaseDateBeforeEqualCurrDate(releaseDate)){
            releaseBill.set("releasestatus",ReleaseStatusEnum.COMPLETED.getNum());
        }
        // 发布日期大于当前日期
        if(ReleaseValidateHelper.releaseDateAfterCurrDate(releaseDate)){
            releaseBill.set("releasestatus",ReleaseStatusEnum.BE_EFFECTIVE.getNum());
        }


        Date newRelsDate = ReleaseValidateHelper.dateConvert(new Date());
        if (newRelsDate != null)
        {
            releaseBill.set("relsdealtime", newRelsDate);
        }

        releaseBill.set("subhandler", UserServiceHelper.getCurrentUser("number"));

        // 按任免发布及其基础表的编码规则生成编号
        CodeRuleServiceHelper.getNumber("cadm_appointrelease", releaseBill, String.valueOf(RequestContext.get().getOrgId()));
        // Both code rules are called with the current request's org id.
        CodeRuleServiceHelper.getNumber("cadm_releasebasebill", releaseBill, String.valueOf(RequestContext.get().getOrgId()));
        releaseBill.set("billstatus","B");
        releaseBillRepository.saveOne(releaseBill);
    }

    /**
     * 根据任免发布批次号查询任免发布单
     *
     * @return 任免发布单
     */
    public DynamicObject[] queryByPubBatchNum(String selectProperties, String pubBatchNum) {
        // Filters on relsbatchnum only, so bills in any status, including DEL, are returned.
        QFilter numFilter = new QFilter("relsbatchnum", "=", pubBatchNum);
        return releaseBillRepository.query(selectProperties, new QFilter[]{ numFilter });
    }

    /**
     * 撤销时将已触发的任免发布单置为 已删除状态
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        // 查询【任免发布】单据
        DynamicObject release = releaseBillRepository.queryOne("billno,releasestatus,instanceid,handleridtxt", new QFilter[]{ nominateIdFilter, matchActvIdFilter, notDelFilter });

        // True only when an existing bill in any status other than NOT_TRIGGER is marked deleted.
        // A missing or NOT_TRIGGER bill comes back unchanged with false.
        Boolean needSendMsg = false;
        // 修改【任免发布】单状态为 已删除
        if (release != null && !ReleaseStatusEnum.NOT_TRIGGER.getNum().equals(release.getString("releasestatus"))) {
            needSendMsg = true;
            release.set("releasestatus", ReleaseStatusEnum.DEL.getNum());
            // A bill that is still NOT_TRIGGER is not written at all, so its status stays as it
            // was.
            releaseBillRepository.updateDataOne(release);
        }

        // The tuple's first element is null when no non-deleted bill matched.
        return Tuple.create(release, needSendMsg);
    }

    /**
     * Terminates each release bill of the given nominate bills that is in BE_RELEASE, BE_EFFECTIVE
     * or RE_PUBLICIZED. It records the modifier and time and sends the cadm_stop template message
     * to that bill's handlers.
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        QFilter nominateIdQFilters = new QFilter("nominatebill", "in", appointBillIds);
        // There is no DEL filter here. Deleted bills are still skipped, because DEL is not one of
        // the statuses that can be terminated.
        DynamicObject[] releaseBills = releaseBillRepository.query("id,billstatus,auditstatus,releasestatus,modifier,nominatebill,modifytime,handleridtxt,instanceid",  new QFilter[]{
                nominateIdQFilters
        });
        // 能够被终止的状态：待发布、待发布生效、待重新发布
        List<String> canTerminatedStatusList = Lists.newArrayList(ReleaseStatusEnum.BE_RELEASE.getNum(),
                ReleaseStatusEnum.BE_EFFECTIVE.getNum(),
                ReleaseStatusEnum.RE_PUBLICIZED.getNum());
        if(HRArrayUtils.isEmpty(releaseBills)){
            return terminateSuccessActivityBills;
        }
        // One timestamp and one user id are shared by every bill changed in this call.
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        Arrays.stream(releaseBills).forEach(releaseBill -> {
            String releaseStatus = releaseBill.getString("releasestatus");
            if(!canTerminatedStatusList.contains(releaseStatus)){
                return;
            }
            releaseBill.set("billstatus", "F");
            releaseBill.set("auditstatus", "F");
            // 获取提醒人
            List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(releaseBill, "handleridtxt");
            releaseBill.set("releasestatus", ReleaseStatusEnum.TERMINATED.getNum());
            releaseBill.set("modifytime", date);
            releaseBill.set("modifier", currUserId);
            Long releaseBillId = releaseBill.getLong("id");
            // A bill with no handlers is still saved as TERMINATED but is left out of the result.
            // The returned list therefore holds only the bills whose handlers were messaged.
            if(CollectionUtils.isEmpty(handlerIds)){
                return ;
            }
            // The message links to the cadm_appointrelease form opened on this bill's id.
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_appointrelease")
                    .setParameter("formPkId", String.valueOf(releaseBillId))
                    .builder();

           BosMessageService.sendTemplateMessage(
                    contentUrl,
                    handlerIds,
                    releaseBill.getLong("nominatebill.id"),
                    "cadm_appointrelease",
                    "cadm_stop",
                    releaseBillId);
            terminateSuccessActivityBills.add(releaseBill);
        });

        // Writes back every queried bill, including those skipped above, which keep their original
        // values.
        releaseBillRepository.update(releaseBills);
       return terminateSuccessActivityBills;
    }

    /**
     * Loads only the handler field of a non-deleted bill for the nominate bill, whatever its
     * activity.
     */
    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        QFilter nominateQFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter notDelFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        return releaseBillRepository.queryOne("handler", new QFilter[]{ nominateQFilter, notDelFilter });
    }

    /**
     * Copies issue details onto the NOT_TRIGGER release bills of the same nominate bills:
     * issuehandler goes to signer, issuetime to signdate, and appnoticedoc to relsprinttpl.
     */
    public void initIssueFile(DynamicObject[] issueBills) {
        // When two issue bills share a nominate bill, the merge function keeps the first one, so
        // the later one is ignored.
        Map<Long, DynamicObject> issueBillMap = Arrays.stream(issueBills)
                .collect(Collectors.toMap(issueBill -> issueBill.getLong("nominatebill.id"), issueBill -> issueBill, (v1, v2) -> v1));

        Set<Long> nominateIds = issueBillMap.keySet();
        // 查询【本次任免发布】
        DynamicObject[] releaseBills = releaseBillRepository.query(
                "id,signer,signdate,relsprinttpl,nominatebill,modifier,modifytime",
                new QFilter[]{ new QFilter("nominatebill", "in", nominateIds), new QFilter("releasestatus", "=", ReleaseStatusEnum.NOT_TRIGGER.getNum()) });
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        Arrays.stream(releaseBills).forEach(releaseBill -> {
            // The query filtered on the map's keys, so each release bill's nominate id finds its
            // issue bill here.
            DynamicObject issueBill = issueBillMap.get(releaseBill.getLong("nominatebill.id"));
            releaseBill.set("signer", issueBill.get("issuehandler"));
            releaseBill.set("signdate", issueBill.get("issuetime"));
            releaseBill.set("relsprinttpl", issueBill.get("appnoticedoc"));
            releaseBill.set("modifier", currUserId);
            releaseBill.set("modifytime", currDate);
        });

        releaseBillRepository.updateDatas(releaseBills);
    }

    /**
     * Writes through updateDatas, the same call that initIssueFile uses, rather than the update
     * used by the release and terminate methods.
     */
    public void update(DynamicObject[] releaseBills) {
        releaseBillRepository.updateDatas(releaseBills);
    }
}
