/*
 * Validates submitting appointment nomination bills. validate first counts, across the whole
 * batch, how many bills each employee has per appointment position and per dismissal position.
 * Each bill then gets a date-order check. After that, a chain of checks runs: batch duplicates,
 * active tenure, other nominations for the same employee, recommendation entries, and stored
 * appoint status. Only when every check passes is the workflow activity scheme requested; its
 * failure or exception adds a fatal error.
 */
package kd.tdc.cadm.opplugin.validator.nominate;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/**
 * @description 任命提名单提交操作校验器
 */
public class NominateSubmitValidator extends HRDataBaseValidator {

    /**
     * Used to log bills that passed the field checks and to record workflow call failures.
     */
    private static final Log logger = LogFactory.getLog(NominateSubmitValidator.class);

    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(
            NominateApplicationService.class);
    /**
     * These services are obtained once at class load and shared by all instances; ACTV_SERVICE is
     * only called after every other check on a bill has passed.
     */
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(
            TenureApplicationService.class);


    @Override
    public void validate() {
        super.validate();
        //避免在方法中多次初始化, 在该方法中初始化这两个校验Map
        //记录同一批次操作的情况, 以employeeId 作 key
        //员工 -> <A 岗位id -> 某个岗位下的选择的单据数量>
        Map<Long, Map<Long, Integer>> employeeAPositionMap = Maps.newHashMapWithExpectedSize(getDataEntities().length);
        Map<Long, Map<Long, Integer>> employeeDPositionMap = Maps.newHashMapWithExpectedSize(getDataEntities().length);
        // Must run before the loop: sameBatchDataValidator reads these counts and expects every
        // employee of the batch to be present.
        initValidatorEmployeePositionMap(employeeAPositionMap, employeeDPositionMap);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Long billPkId = (Long) dataEntity.getBillPkId();
            //提交时，效验提名单的状态 (必须是待任免状态)
            DynamicObject entity = dataEntity.getDataEntity();
            //任命日期<=预转正日期<=任期计划结束日期 任命日期是必填的
            Date prePositiveDate = entity.getDate("prepositivedate");
            Date appointDate = entity.getDate("appointdate");
            Date planEndDate = entity.getDate("planenddate");
            //任命日期一定是不为空,任期计划结束日期可以为空
            boolean isEmptyDate = Objects.isNull(planEndDate);
            if (Objects.isNull(prePositiveDate)) {
                // appointDate is dereferenced without a null check, so it must be filled. For
                // example, appointment on day 10 and plan end on day 5 fails, while equal days
                // pass.
                if (!isEmptyDate && appointDate.compareTo(planEndDate) > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "任期计划开始日期必须小于等于任期计划结束日期。",
                            "NominateSubmitValidator_7", "tdc-cadm-opplugin"));
                }
            } else {
                //预转正不为空,任命日期必须小于等于预转正日期,预转正日期必须小于等于任期计划结束日期
                boolean checkNotSuccess = false;
                if (!isEmptyDate) {
                    checkNotSuccess = appointDate.compareTo(prePositiveDate) > 0 || prePositiveDate.compareTo(
                            planEndDate) > 0;
                }
                // The first test applies even without a plan end date. checkNotSuccess adds the
                // upper bound: appointment day 1, pre-confirmation day 5 and plan end day 3 fails
                // because 5 is after 3.
                if (prePositiveDate.compareTo(appointDate) < 0 || (!isEmptyDate && checkNotSuccess)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "预转正日期必须大于等于任期计划开始日期，小于等于任期计划结束日期。",
                            "NominateSubmitValidator_8", "tdc-cadm-opplugin"));
                    // Only this date error skips the remaining checks; the error in the branch
                    // without a pre-confirmation date lets the bill fall through to them.
                    continue;
                }
            }

            //同一批次同一个人的同一个岗位的任命，免职单据只能选中其中一个并提交
            DynamicObject person = entity.getDynamicObject("person");
            // These ids feed both the batch counts and the service lookups; a dismissal id of 0 is
            // treated below as no dismissal position.
            Long employeeId = HRDyObjectPropUtil.getId(entity.getDynamicObject("employee"));
            Long aPositionId = HRDyObjectPropUtil.getId(entity.getDynamicObject("aposition"));
            Long dPositionId = HRDyObjectPropUtil.getId(entity.getDynamicObject("dposition"));

            //同批次校验 && 任期岗位校验; 任命信息 任免信息提交时状态校验  当前存在进行中的任命流程 当前存在有效任职记录 推荐来源不能为空
            if (sameBatchDataValidator(employeeAPositionMap, employeeDPositionMap, dataEntity, person, employeeId, aPositionId,
                    dPositionId) && tenureValidator(dataEntity, person, employeeId, aPositionId, dPositionId)
                    && AppointAndDismissValidator(dataEntity, billPkId, person, employeeId, aPositionId, dPositionId)
                    && recommendEntryValidator(dataEntity, entity) && statusValidator(dataEntity, billPkId)) {
                // Reached only when all five checks passed. They are chained with &&, so the first
                // failing check stops the rest and each bill gets at most one of their messages.
                logger.info(MessageFormat.format("NominateSubmitValidator bill[{0}:{1}] must field and status validate is success",
                        billPkId, entity.getString("billno")));
                //流程校验
                try {
                    // The workflow lookup is done per bill, and only for bills that reached this
                    // point, so rejected bills never call it.
                    Map<String, Object> resultMap = ACTV_SERVICE.getActivitySchemeMapFromWorkflow(entity);
                    // The map must carry a boolean under success; a missing value unboxes null,
                    // throws, and is handled by the catch below.
                    boolean success = (boolean) resultMap.get("success");
                    if (!success) {
                        logger.error("getActivitySchemeMapFromWorkflow fail");
                        String errorMsg = (String) resultMap.get("errorMsg");
                        // The workflow's own errorMsg text is shown as the fatal message.
                        this.addFatalErrorMessage(dataEntity, errorMsg);
                    }
                } catch (Exception exception) {
                    // Any exception from the workflow call becomes a generic "try later" fatal
                    // error, and the bill number is logged with the stack trace.
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "活动编排接口异常，请稍后再试", "NominateSubmitValidator_6",
                            "tdc-cadm-opplugin"));
                    String message = MessageFormat.format("call hrcs error:{0}", entity.getString("billno"));
                    logger.error(message, exception);
                }
            }
        }
    }

    /**
     * 推荐来源为空校验
     *
     * @param dataEntity ExtendedDataEntity
     * @param entity     单据数据包
     * @return boolean
     */
    private boolean recommendEntryValidator(ExtendedDataEntity dataEntity, DynamicObject entity) {
        DynamicObjectCollection perCollection = entity.getDynamicObjectCollection("perrecommendentry");
        DynamicObjectCollection deptCollection = entity.getDynamicObjectCollection("deptrecommendentry");
        // Passes when either the person or the department recommendation collection has at least
        // one row; both empty fails.
        if (CollectionUtils.isEmpty(perCollection) && CollectionUtils.isEmpty(deptCollection)) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                    "请至少填写一个推荐来源", "NominateSubmitValidator_1",
                    "tdc-cadm-opplugin"));
            return false;
        }
        return true;
    }

    /**
     * 相同批次的数据校验 相同员工选择相同的任命岗位
     *
     * @param employeeAPositionMap 员工Id -> 任命岗位Id -> 单据数量
     * @param employeeDPositionMap 员工Id -> 免职岗位Id -> 单据数量
     * @param dataEntity           DataEntity
     * @param person               提名人员
     * @param aPositionId          任命岗位
     * @param dPositionId          免职岗位
     * @return boolean
     */
    private boolean sameBatchDataValidator(Map<Long, Map<Long, Integer>> employeeAPositionMap,
                                           Map<Long, Map<Long, Integer>> employeeDPositionMap, ExtendedDataEntity dataEntity,
                                           DynamicObject person, Long employeeId, Long aPositionId, Long dPositionId) {
        // Never null, because initValidatorEmployeePositionMap counted every entity's employee and
        // appointment position, so each count is at least 1. Every bill in a duplicated pair sees
        // the same count: two bills for employee 7 with position 100 both read 2 and both fail.
        Map<Long, Integer> aPositionCountMap = employeeAPositionMap.get(employeeId);
        //这里不可能存在数量为0的情况
        if (aPositionCountMap.get(aPositionId) > 1) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                    "勾选了多条【{0} {1}】拟任命同一岗位的数据，请重新选择后提交",
                    "NominateSubmitValidator_13", "tdc-cadm-opplugin",
                    new Object[]{person.getString("name"), person.getString("number")}));
            return false;
        }
        //存在免职信息的情况
        if (dPositionId != 0) {
            // Zero dismissal ids are counted too, but this check only runs for a real dismissal
            // position, so bills without one never collide here.
            Map<Long, Integer> dPositionCountMap = employeeDPositionMap.get(employeeId);
            if (dPositionCountMap.get(dPositionId) > 1) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                        "勾选了多条【{0} {1}】拟免职同一岗位的数据，请重新选择后提交",
                        "NominateSubmitValidator_14", "tdc-cadm-opplugin",
                        new Object[]{person.getString("name"), person.getString("number")}));
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化人员岗位维度单据
     *
     * @param employeeAPositionMap 员工拟任命岗位
     * @param employeeDPositionMap 员工拟免职岗位
     */
    private void initValidatorEmployeePositionMap(Map<Long, Map<Long, Integer>> employeeAPositionMap,
                                                  Map<Long, Map<Long, Integer>> employeeDPositionMap) {
        // Counts every entity of the batch, including ones that later fail other checks, so a
        // duplicate still blocks both bills.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            //统计同批次中相同人员相同岗位的单据数量
            Long employeeId = HRDyObjectPropUtil.getId(entity.getDynamicObject("employee"));
            Long aPositionId = HRDyObjectPropUtil.getId(entity.getDynamicObject("aposition"));
            //A岗位Map 员工下不存在数量为0
            Map<Long, Integer> aPositionCountMap = employeeAPositionMap.getOrDefault(employeeId, new HashMap<>(16));
            // The count starts at 0 for an unseen position and is incremented, so the first bill
            // stores 1 and a second matching bill stores 2.
            Integer aPositionCount = aPositionCountMap.getOrDefault(aPositionId, 0) + 1;
            aPositionCountMap.put(aPositionId, aPositionCount);
            employeeAPositionMap.put(employeeId, aPositionCountMap);

            Long dPositionId = HRDyObjectPropUtil.getId(entity.getDynamicObject("dposition"));
            // Same counting as for appointment positions, keyed on the dismissal position, with 0
            // standing for none.
            Map<Long, Integer> dPositionCountMap = employeeDPositionMap.getOrDefault(employeeId, new HashMap<>(16));
            Integer dPositionCount = dPositionCountMap.getOrDefault(dPositionId, 0) + 1;
            dPositionCountMap.put(dPositionId, dPositionCount);
            employeeDPositionMap.put(employeeId, dPositionCountMap);
        }
    }


    /**
     * 校验单据提交时候的状态 必须处于待任免状态
     *
     * @param dataEntity ExtendedDataEntity
     * @param billPkId   单据 Id
     * @return boolean
     */
    private boolean statusValidator(ExtendedDataEntity dataEntity, Long billPkId) {
        //只能提交 任免状态为待任免的单据
        if (!HRObjectUtils.isEmpty(billPkId) && billPkId != 0) {
            //查询其中的单据状态即可
            DynamicObject bill = nominateApplicationService.getOriginalNominateBillById("appointstatus,nominatestatus",
                    billPkId);
            String appointStatus = bill.getString("appointstatus");
            // A stored bill passes only if its appointstatus equals WAIT_APPOINT. New bills with a
            // null or zero key skip the query and pass.
            if (!AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                        "只可提交待任免的单据", "NominateSubmitValidator_2",
                        "tdc-cadm-opplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验是否存在进行中的任命或者免职提名单
     *
     * @param dataEntity DataEntity
     * @param billPkId   单据主键id
     * @param person     人员信息
     * @param aPositionId  拟任命岗位
     * @param dPositionId  拟免职岗位
     * @return boolean
     */
    private boolean AppointAndDismissValidator(ExtendedDataEntity dataEntity, Long billPkId, DynamicObject person,
                                               Long employeeId, Long aPositionId, Long dPositionId) {
        //查询当前员工的提名单, 与其他单据比较拟任命岗位和拟免职岗位
        DynamicObject[] nominateBills = nominateApplicationService.queryNominateByEmployee(
                "billno,aposition,dposition,applykind", employeeId);
        // Every nomination returned for the employee is compared. The loop returns on the first
        // conflict, so a bill gets at most one such message.
        for (DynamicObject bill : nominateBills) {
            // The bill being submitted is skipped by comparing ids. With billPkId 0 for an unsaved
            // bill, no stored row matches, so all rows are checked.
            if (!billPkId.equals(bill.getLong("id"))) {
                //是否存在相同拟任命岗位的任命
                if (aPositionId.equals(HRDyObjectPropUtil.getId(bill.getDynamicObject("aposition")))) {
                    // Same appointment position on another bill of this employee fails, whatever
                    // that bill's apply kind.
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "【{0} {1}】的任命已经存在于任命提名【{2}】流程中，不可重复提交", "NominateSubmitValidator_9",
                            "tdc-cadm-opplugin", new Object[]{person.getString("name"), person.getString("number"),
                                    bill.getString("billno")}));
                    return false;
                }
                // The dismissal position is only compared when this bill has one. The message then
                // depends on whether the other bill is an appointment nomination or a dismissal
                // application.
                if (dPositionId != 0 && dPositionId.equals(HRDyObjectPropUtil.getId(bill.getDynamicObject("dposition")))) {
                    //根据申请类型区分任命提名与免职申请
                    String errorMsg;
                    if (ApplyKindEnum.APPOINT.getNumber().equals(bill.getString("applykind"))) {
                        errorMsg = ResManager.loadKDString(
                                "【{0} {1}】的免职已经存在于任命提名【{2}】流程中，不可重复提交", "NominateSubmitValidator_11",
                                "tdc-cadm-opplugin", new Object[]{person.getString("name"), person.getString("number"),
                                        bill.getString("billno")});
                    } else {
                        errorMsg = ResManager.loadKDString(
                                "【{0} {1}】的免职已经存在于免职申请【{2}】流程中，不可重复提交", "NominateSubmitValidator_10",
                                "tdc-cadm-opplugin", new Object[]{person.getString("name"), person.getString("number"),
                                        bill.getString("billno")});
                    }
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 任期校验 拟任命岗位存在生效的任期时, 拟免职岗位必须与拟任命岗位相同
     *
     * @param dataEntity DataEntity
     * @param person     提名人
     * @param aPositionId 拟任命岗位
     * @param dPositionId 拟免职岗位
     * @return boolean
     */
    private boolean tenureValidator(ExtendedDataEntity dataEntity, DynamicObject person, Long employeeId, Long aPositionId
                                 , Long dPositionId) {
        //查找这个员工存在生效的任职记录 (可能出现一个人存在多个任职记录)每个任职记录的岗位id和拟任命岗位做比较
        DynamicObject[] tenures = tenureApplicationService.queryNonLeaveDataByEmployee("position",
                employeeId);
        // The employee may hold several non-leave tenures; it is enough that any one of them is on
        // the proposed appointment position.
        boolean existValidTenure = Arrays.stream(tenures).anyMatch(
                tenure -> aPositionId.equals(
                        HRDyObjectPropUtil.getId(tenure.getDynamicObject("position"))));
        // With an active tenure on the appointment position, the bill passes only if it also
        // dismisses from that same position. For example, tenure on 100 with appointment 100 and
        // dismissal 0 fails, while dismissal 100 passes.
        if (existValidTenure && !aPositionId.equals(dPositionId)) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                    "【{0} {1}】的拟任命岗位当前存在生效中的任期记录，不可重复发起任命", "NominateSubmitValidator_12",
                    "tdc-cadm-opplugin", new Object[]{person.getString("name"), person.getString("number")}));
            return false;
        }
        return true;
    }


}
