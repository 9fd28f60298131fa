/*
 * Creates and updates tenure records in cadm_tenure. generateTenure reads unpulled rows from
 * tdcs_relational, matches them with employee-position data and, when the isexistappoint parameter
 * is on, with appointment results, and saves new tenure records.
 * pullDismissRelationDataToInvalidTenure reads unpulled tdcs_dismissrelation rows and moves the
 * matching tenure records to the leave status with a real end date. The instance keeps state
 * between calls: buildEmpExpMap fills empJobDyMap and buIdMap, and buildTenureDy reads both and
 * appends to dyColl, so buildEmpExpMap must run on the same employee-position data first. Each
 * batch writes its source rows and its tenure records in one transaction.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.service.TenureDomainService;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * 履职数据应用服务.
 */
public class TenureApplicationService {

    /**
     * 日志.
     */
    private static final Log LOG = LogFactory.getLog(TenureApplicationService.class);

    /**
     * 履职服务.
     */
    private static final HRBaseServiceHelper TENURE = new HRBaseServiceHelper("cadm_tenure");

    /**
     * 履职域服务.
     */
    private static final TenureDomainService tenureDomainService =
        ServiceFactory.getService(TenureDomainService.class);

    /**
     * 异动申请应用服务.
     */
    private static final ExpedBillApplicationService expedService =
        ServiceFactory.getService(ExpedBillApplicationService.class);

    /**
     * 关系表服务.
     */
    private static final HRBaseServiceHelper relationalService = new HRBaseServiceHelper("tdcs_relational");

    /**
     * 任免结果服务.
     */
    private static final HRBaseServiceHelper appointResultService = new HRBaseServiceHelper("tdcs_appointrecord");

    /**
     * 人员免职关系表服务.
     */
    private static final HRBaseServiceHelper dismissRelationRepository = new HRBaseServiceHelper("tdcs_dismissrelation");

    /**
     * 离职异动类型ID.
     */
    private static final long LEAVE_ID = 1020;

    /**
     * 退休异动类型ID.
     */
    private static final long RETIRE_ID = 1200;

    /**
     * 是否启用免职判定.
     */
    private static final String IS_EXIST_DISMISS = "isexistdismiss";
    /**
     * 中台外部接口服务.
     */
    private final ExternalService EXTERNAL_SERVICE = new ExternalService();
    /**
     * Used in two places: as the group argument of the business-unit lookup in buildBuIdMap, and
     * as the empgroup value of every tenure record built here.
     */
    private static final Long DEFAULT_EMP_GROUP_ID = 1050L;

    /**
     * Holds the tenure records built by buildTenureDy until a caller saves them. generateTenure
     * and directEffectiveTenure clear it before building, so a save only includes records from the
     * current run.
     */
    private final DynamicObjectCollection dyColl = new DynamicObjectCollection();

    /**
     * Maps person id to a map of admin org id to business-unit id. Entries are added or
     * overwritten by buildBuIdMap and are never removed, so they build up over the life of the
     * instance.
     */
    private final Map<Long, Map<Long, Long>> buIdMap = new HashMap<>();

    /**
     * Maps employee id to that employee's job-level row. Each buildEmpExpMap call replaces it, so
     * it only covers the employees of the latest batch.
     */
    private Map<Long, DynamicObject> empJobDyMap;


    /**
     * 保存履职数据.
     *
     * @param dynamicObject 数据
     */
    public void saveOne(final DynamicObject dynamicObject) {
        tenureDomainService.saveOne(dynamicObject);
    }

    /**
     * 查询一条数据.
     *
     * @param selectFields 字段
     * @param tenureId     数据ID
     * @return 履职数据
     */
    public DynamicObject queryTenureOneById(final String selectFields, Object tenureId) {
        return TENURE.queryOne(selectFields, tenureId);
    }

    /**
     * 查询原始数据.
     *
     * @param selectFields 字段
     * @param tenureId     数据ID
     * @return 履职数据
     */
    public DynamicObject queryTenureOriginalOneById(final String selectFields, Object tenureId) {
        return TENURE.queryOriginalOne(selectFields, tenureId);
    }

    /**
     * 更新履职数据.
     *
     * @param tenureDy 履职数据
     */
    public void update(final DynamicObject tenureDy) {
        TENURE.updateDataOne(tenureDy);
    }

    /**
     * 更新监督信息.
     *
     * @param tenureDy 履职数据
     */
    public void updateSupervisory(final DynamicObject tenureDy) {
        TENURE.updateOne(tenureDy);
    }

    /**
     * 生成履职信息.
     */
    public void generateTenure() {
        // Clears records left over from an earlier run so this run saves only what it builds.
        dyColl.clear();
        Date currDate = new Date();
        QFilter isPullQFilter = new QFilter("ispull", QCP.equals, Boolean.FALSE);
        QFilter empPosRelQFilter = new QFilter("empposrel", QCP.not_equals, 0L);

        // The user id is stamped as modifier or creator on every relational row and tenure record
        // this run changes.
        long currUserId = RequestContext.get().getCurrUserId();

        // Only rows not yet pulled and with a non-zero employee-position relation are candidates.
        // They are marked pulled further down once a tenure is built for them.
        DynamicObject[] relationalArr = relationalService.query(
            "id,modifier,modifytime,employee,position,empposrel,appointid,pulltime,ispull",
            new QFilter[] {isPullQFilter, empPosRelQFilter});
        if (HRArrayUtils.isEmpty(relationalArr)) {
            return;
        }
        LOG.info("relationalArr:{}", (Object) relationalArr);

        // This switch picks the branch. When it is on, a row also needs an appointment id, and
        // that appointment's result supplies planned dates, cadre category and probation data for
        // the tenure.
        Boolean isExistAppoint = (Boolean) ExternalService.getSystemParam("cadm", "isexistappoint");
        // 存在任免判定时, 只处理同时有任职关系和任免单的数据.
        if (isExistAppoint) {
            // Drops rows where either the employee-position relation id or the appointment id is
            // zero.
            relationalArr = Arrays.stream(relationalArr)
                .filter(value -> value.getLong("empposrel.id") != 0 && value.getLong("appointid") != 0)
                .collect(Collectors.toList()).toArray(new DynamicObject[0]);
            // Filtering can leave nothing, and in that case there is nothing to look up.
            relationalArr = this.filterRelationalArr(relationalArr);
            if (HRArrayUtils.isEmpty(relationalArr)) {
                return;
            }
            // Returns employee-position rows keyed by their id, which is why each relational row's
            // empposrel.id is used as the lookup key below.
            Map<Long, DynamicObject> empPosOrgRel = EXTERNAL_SERVICE.getEmpPosOrgRel("id,org,person,cmpemp,employee,"
                    + "job,position,isexistprobation,isprimary,depemp,company,adminorg,stdposition,startdate,enddate,"
                    + "endprobation",
                Arrays.stream(relationalArr).map(value -> value.getLong("empposrel.id")).collect(Collectors.toList()));

            // Must run before buildTenureDy, which reads the job-level and business-unit maps this
            // fills.
            buildEmpExpMap(empPosOrgRel);

            List<Long> appointIds =
                Arrays.stream(relationalArr).map(value -> value.getLong("appointid")).collect(Collectors.toList());
            DynamicObject[] appointResult = appointResultService.queryOriginalArray(
                "id,cadrecat,prepositivedate,appointid,appointdate,planenddate,appointtype",
                new QFilter[] {new QFilter("appointid", QCP.in, appointIds)});
            // Keyed by appointment id. If several results share one appointment id, the first one
            // wins.
            Map<Long, DynamicObject> idAppointResultMap = Arrays.stream(appointResult)
                .collect(Collectors.toMap(value -> value.getLong("appointid"), value -> value, (v1, v2) -> v1));

            Arrays.stream(relationalArr).forEach(element -> {
                // Rows whose relation has no employee-position data are skipped and stay unmarked,
                // but they are still in relationalArr and get written back unchanged.
                DynamicObject empPosDy = empPosOrgRel.get(element.getLong("empposrel.id"));

                if (Objects.isNull(empPosDy)) {
                    return;
                }
                // A missing appointment result gives null here, which sends buildTenureDy down its
                // no-appointment path.
                buildTenureDy(empPosDy, idAppointResultMap.get(element.getLong("appointid")), currUserId, currDate);

                // Marks the row as pulled so the ispull filter above skips it next time.
                element.set("pulltime", currDate);
                element.set("modifier", currUserId);
                element.set("modifytime", currDate);
                element.set("ispull", "1");
            });

        } else {
            // Without the appointment switch, rows are only filtered for existing tenures. Every
            // tenure is then built from employee-position data alone.
            relationalArr = this.filterRelationalArr(relationalArr);
            Map<Long, DynamicObject> empPosOrgRel = EXTERNAL_SERVICE.getEmpPosOrgRel("id,org,person,cmpemp,employee,"
                    + "job,position,isexistprobation,isprimary,depemp,company,adminorg,stdposition,startdate,enddate,"
                    + "endprobation",
                Arrays.stream(relationalArr).map(value -> value.getLong("empposrel.id")).collect(Collectors.toList()));
            buildEmpExpMap(empPosOrgRel);
            Arrays.stream(relationalArr).forEach(element -> {
                DynamicObject empPosDy = empPosOrgRel.get(element.getLong("empposrel.id"));
                if (Objects.isNull(empPosDy)) {
                    return;
                }
                buildTenureDy(empPosDy, null, currUserId, currDate);

                element.set("pulltime", currDate);
                element.set("modifier", currUserId);
                element.set("modifytime", currDate);
                element.set("ispull", "1");
            });
        }

        // With nothing built, no relational rows are written either, so every candidate stays
        // unpulled.
        if (CollectionUtils.isEmpty(dyColl)) {
            return;
        }
        // Marking rows as pulled and saving the new tenures share one transaction. On error both
        // roll back, the exception is only logged, and the method returns normally.
        TXHandle txhandle = TX.required();
        try {
            // Only the filtered array is written. Rows dropped by filterRelationalArr keep ispull
            // false and are read again on the next run.
            relationalService.updateDatas(relationalArr);
            tenureDomainService.save(dyColl.toArray(new DynamicObject[0]));
        } catch (Exception exc) {
            LOG.error(exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }

    }

    /**
     * Removes relational rows whose employee already has a tenure that is not in the leave status
     * on the same position. For example, if employee 7 holds such a tenure on position 3, a row
     * for employee 7 on position 3 is dropped and a row for employee 7 on position 4 is kept.
     */
    private DynamicObject[] filterRelationalArr(DynamicObject[] relationalArr) {
        //过滤已经存在的履职数据.
        List<Long> empIds =
            Arrays.stream(relationalArr).map(relational -> relational.getLong("employee.id")).collect(Collectors.toList());
        DynamicObject[] notLeaveData = TENURE.queryOriginalArray(
            "id,employee,position",
            new QFilter[] {new QFilter("employee", QCP.in, empIds),
                new QFilter("tenurestatus", QCP.not_equals, TenureStatusEnum.LEAVE.getNumber())});

        // Groups those tenures by employee id, so each relational row is checked only against its
        // own employee's tenures.
        Map<Long, List<DynamicObject>> empTenure =
            Arrays.stream(notLeaveData).collect(Collectors.groupingBy(value -> value.getLong("employee")));
        return Arrays.stream(relationalArr).filter(element -> {
            List<DynamicObject> tenure = empTenure.get(element.getLong("employee.id"));
            if (CollectionUtils.isEmpty(tenure)) {
                return true;
            } else {
                // Compares the primitive position id of the row with each tenure's position id.
                return tenure.stream().noneMatch(value -> element.getLong("position.id") == value.getLong("position"));
            }
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]);
    }

    /**
     * Loads job levels for every employee in the batch. If an employee has several job-level rows,
     * the first one is kept.
     */
    private void buildEmpExpMap(Map<Long, DynamicObject> empPosOrgRel) {
        Set<Long> idSet = Sets.newHashSet();
        // Reads the employee id through the employee_id property of each employee-position row.
        empPosOrgRel.forEach((key, value) -> idSet.add(value.getLong("employee_id")));
        DynamicObject[] empJobDy = EXTERNAL_SERVICE.queryEmpJobLevelByEmpIds(idSet);
        this.empJobDyMap =
            Arrays.stream(empJobDy)
                .collect(Collectors.toMap(value -> value.getLong("employee"), value -> value, (v1, v2) -> v1));

        //构建buid
        buildBuIdMap(empPosOrgRel);
    }

    /**
     * Builds one new tenure record, fills it from the employee-position row and the optional
     * appointment result, and appends it to dyColl without saving it. It reads buIdMap and
     * empJobDyMap, so buildEmpExpMap must already have run for this row.
     */
    private void buildTenureDy(DynamicObject empPosDy, DynamicObject appointResult, long currUserId, Date currDate) {

        DynamicObject tenureDy = TENURE.generateEmptyDynamicObject();
        tenureDy.set("modifier", currUserId);
        tenureDy.set("modifytime", currDate);
        tenureDy.set("creator", currUserId);
        tenureDy.set("createtime", currDate);
        // A new tenure starts with the NOT value for expedstatus.
        tenureDy.set("expedstatus", ExpedStatusEnum.NOT.getNumber());
        Date startDate = empPosDy.getDate("startdate");
        Date endDate = empPosDy.getDate("enddate");
        // The real dates come from the employee-position row by default. A reappointment result
        // replaces the start date further down.
        tenureDy.set("realstartdate", startDate);
        tenureDy.set("realenddate", endDate);
        if (appointResult == null) {
            // Once HRDateTimeUtils.dayAfter(currDate, endDate) holds, the tenure is created
            // directly in the leave status.
            if (HRDateTimeUtils.dayAfter(currDate,endDate)) {
                tenureDy.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            } else if (empPosDy.getBoolean("isexistprobation")) {
                Date endProbationDate = empPosDy.getDate("endprobation");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endProbationDate);
                // Adding 1 to DAY_OF_WEEK moves the date forward one calendar day.
                calendar.add(Calendar.DAY_OF_WEEK, 1);
                Date prePositiveDate = calendar.getTime();
                updateTenureDate(currDate, tenureDy, prePositiveDate);
            } else {
                //履职状态
                tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
            }
        } else {
            // With an appointment result, its prepositivedate drives the probation decision
            // instead of the employee-position probation flag.
            Date prePositiveDate = appointResult.getDate("prepositivedate");
            if (HRDateTimeUtils.dayAfter(currDate,endDate)) {
                tenureDy.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            } else if (Objects.isNull(prePositiveDate)) {
                tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
            } else {
                updateTenureDate(currDate, tenureDy, prePositiveDate);
            }
            tenureDy.set("appoint", appointResult.getLong("appointid"));
            Date appointDate = appointResult.getDate("appointdate");
            tenureDy.set("planstartdate", appointDate);
            tenureDy.set("cadrecat", appointResult.get("cadrecat"));
            tenureDy.set("planenddate", appointResult.get("planenddate"));

            // 任职类型的任免单以任职日期作为实际开始日期
            if (AppointCommonConstants.REAPPOINTMENT_ID == appointResult.getLong("appointtype")) {
                tenureDy.set("realstartdate", appointDate);
            }
        }

        Long perId = empPosDy.getLong("person.id");
        Long adminOrgId = empPosDy.getLong("adminorg.id");
        // The business unit is looked up by person id and then admin org id, using the values
        // buildBuIdMap stored for this batch.
        Long buId = buIdMap.get(perId).get(adminOrgId);

        tenureDy.set("org", buId);
        tenureDy.set("affiliateadminorg", adminOrgId);
        tenureDy.set("company", empPosDy.get("company"));
        tenureDy.set("adminorg", adminOrgId);
        tenureDy.set("empgroup", DEFAULT_EMP_GROUP_ID);

        Long employeeId = empPosDy.getLong("employee.id");
        tenureDy.set("employee", employeeId);
        tenureDy.set("cmpemp", empPosDy.get("cmpemp"));
        tenureDy.set("depemp", empPosDy.get("depemp"));
        tenureDy.set("person", perId);
        tenureDy.set("isprimappoint", empPosDy.getString("isprimary"));

        tenureDy.set("position", empPosDy.get("position"));
        tenureDy.set("job", empPosDy.get("job"));
        tenureDy.set("standardpost", empPosDy.get("stdposition"));

        // Employees without a job-level row get no jobgrade.
        DynamicObject empJobDy = empJobDyMap.get(employeeId);
        if (!HRObjectUtils.isEmpty(empJobDy)) {
            tenureDy.set("jobgrade", empJobDy.getLong("joblevel"));
        }

        dyColl.add(tenureDy);
    }

    private void updateTenureDate(Date currDate, DynamicObject tenureDy, Date prePositiveDate) {
        boolean isAfterCurrDate = HRDateTimeUtils.dayAfter(prePositiveDate,currDate);
        if (isAfterCurrDate) {
            //转正状态
            tenureDy.set("positivestatus", PositiveStatusEnum.TODO.getNumber());
        }
        //履职状态
        tenureDy.set("tenurestatus", isAfterCurrDate ? TenureStatusEnum.PROBATION.getNumber() : TenureStatusEnum.ASSUME.getNumber());
        //试用期结束日期
        tenureDy.set("prepositivedate", prePositiveDate);
    }

    /**
     * 构建组织与行政组织关系.
     *
     * @param empPosOrgRel 人员任职关系
     */
    public void buildBuIdMap(Map<Long, DynamicObject> empPosOrgRel) {
        // Calls the external business-unit lookup once for each employee-position row. A later row
        // for the same person and admin org overwrites the earlier value.
        empPosOrgRel.forEach((id, empDy) -> {
            long adminOrgId = empDy.getLong("adminorg.id");
            long perId = empDy.getLong("person.id");
            long buId = EXTERNAL_SERVICE.getBuIdByAdminOrgId(adminOrgId, perId, DEFAULT_EMP_GROUP_ID);
            LOG.info("adminOrgId:{},perId:{},buId:{}", adminOrgId, perId, buId);
            // Creates the inner map the first time a person is seen, then adds to it.
            Map<Long, Long> idMapping = buIdMap.get(perId);
            if (idMapping == null) {
                idMapping = new HashMap<>();
                idMapping.put(adminOrgId, buId);
                buIdMap.put(perId, idMapping);
            } else {
                idMapping.put(adminOrgId, buId);
            }
        });
    }

    /**
     * Returns 0 when no tenure has the given id.
     */
    public long getAppointIdById(long tenureId) {
        DynamicObject tenureDO = TENURE.queryOne("appoint.id", new QFilter[] {
            new QFilter("id", QCP.equals, tenureId)
        });
        if (HRObjectUtils.isEmpty(tenureDO)) {
            return 0L;
        }
        // The value is read through appoint_id after selecting appoint.id in the query.
        return tenureDO.getLong("appoint_id");
    }

    /**
     * Applies the param values to a tenure only when expedId is the newest exped bill linked to
     * that tenure. Otherwise it does nothing, so results from older bills do not overwrite the
     * current state.
     */
    public void updateExpedBillInfo(Object tenureId, Long expedId, Map<String, Object> param) {
        DynamicObject expedDy = this.expedService.queryNewestExpedOneByTenureId("id",tenureId);
        // The Long expedId is unboxed for this comparison.
        if (expedDy.getLong("id") != expedId) {
            return;
        }
        DynamicObject beUpdateTenure = this.TENURE.queryOne("id,modifier,modifytime,expedstatus,expedcoopratio,expedresult", tenureId);
        // Each entry of param is set on the loaded tenure under the same property name. The
        // modifier and time set below always replace any values passed for those keys.
        param.forEach(beUpdateTenure::set);
        beUpdateTenure.set("modifytime", new Date());
        beUpdateTenure.set("modifier", RequestContext.get().getCurrUserId());
        this.TENURE.updateDataOne(beUpdateTenure);
    }

    public DynamicObject loadSingle(Object pkValue) {
        return TENURE.loadSingle(pkValue);
    }

    public DynamicObject[] queryBeEffectiveData() {
        return tenureDomainService.queryBeEffectiveData();
    }

    public void updateData(DynamicObject[] beUpdateData) {
        tenureDomainService.updateData(beUpdateData);
    }

    public DynamicObject[] queryNonLeaveDataByEmployee(String selectProperties, long employeeId) {
        return tenureDomainService.queryNonLeaveDataByEmployee(selectProperties, employeeId);
    }

    /**
     * Passes 0 as the employee-position relation id. Outside the reappointment case, that id is
     * used to look up the end date.
     */
    public void directInvalidTenure(long employeeId, long dPositionBoId, DynamicObject nominateBill) {
        DynamicObject[] tenures = getToBeLeavedTenureData(employeeId, dPositionBoId, nominateBill, 0L);
        if (tenures.length == 0) {
            return;
        }
        tenureDomainService.updateData(tenures);
    }

    /**
     * Loads tenures that are not in the leave status for the employee and position, moves them to
     * leave and stamps the modifier, without saving. The real end date comes from the bill's
     * appointenddate when nominateBill is a reappointment, and from the enddate of relation
     * empPosRelId otherwise.
     */
    public DynamicObject[] getToBeLeavedTenureData(long employeeId, long dPositionBoId, DynamicObject nominateBill, long empPosRelId) {
        LOG.info("getToBeLeavedTenureData, employeeId: {}, dPositionBoId: {}", employeeId, dPositionBoId);
        DynamicObject[] tenures =
            tenureDomainService.queryNonLeaveDataByEmployeeAndPosition(
                "realenddate,tenurestatus,modifier,modifytime,position,depemp", employeeId, dPositionBoId);

        if (tenures == null || tenures.length == 0) {
            LOG.info("getToBeLeavedTenureData, no tenure data");
            // An empty array tells callers that nothing needs updating.
            return new DynamicObject[0];
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();
        // A bill with any other appointment type falls through to the employee-position end date,
        // as if no bill had been passed.
        if (nominateBill != null && AppointCommonConstants.REAPPOINTMENT_ID == nominateBill.getDynamicObject("appointtype").getLong("id")) {
            Date appointEndDate = nominateBill.getDate("appointenddate");
            for (DynamicObject tenure : tenures) {
                LOG.info("set tenure.realenddate = {}, employeeId: {}, dPositionBoId: {}", appointEndDate, employeeId, dPositionBoId);
                tenure.set("realenddate", appointEndDate);
                tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
                tenure.set("modifier", currUserId);
                tenure.set("modifytime", modifyTime);
            }
        }else {
            Map<Long, DynamicObject> empPosOrgRelMap =
                ExternalDataService.getEmpPosOrgRel("enddate", Lists.newArrayList(empPosRelId));
            DynamicObject empPosRel = empPosOrgRelMap.get(empPosRelId);

            // When the relation is not found, the tenures are returned unchanged and keep their
            // current status and end date.
            if (empPosRel == null) {
                LOG.info(">>> getEmpPosOrgRel, no empPosRel data, empPosRelId: {}", empPosRelId);
                return tenures;
            }
            for (DynamicObject tenure : tenures) {
                Date endDate = empPosRel.getDate("enddate");
                LOG.info("set tenure.realenddate = {}, empPosRelId: {}", endDate, empPosRelId);
                tenure.set("realenddate", endDate);
                tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
                tenure.set("modifier", currUserId);
                tenure.set("modifytime", modifyTime);
            }
        }

        return tenures;
    }

    /**
     * Moves every tenure of the employee that is not in the leave status to leave, passing 0 as
     * the position. Each tenure's real end date comes from the current employee-position row with
     * the same depemp id. Nothing is saved here.
     */
    public DynamicObject[] getToBeLeavedTenureData(long employeeId) {
        LOG.info("getToBeLeavedTenureData, employeeId: {}", employeeId);
        DynamicObject[] tenures =
            tenureDomainService.queryNonLeaveDataByEmployeeAndPosition(
                "realenddate,tenurestatus,modifier,modifytime,position,depemp", employeeId, 0L);

        if (tenures == null || tenures.length == 0) {
            LOG.info("getToBeLeavedTenureData, no tenure data");
            return new DynamicObject[0];
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();

        DynamicObject[] empPosRel = ExternalDataService.getCurrentVersionEmpPosOrgRelByEmpId(employeeId, "depemp,enddate");
        // Maps depemp id to end date. If several rows share a depemp, the last one wins.
        Map<Long, Date> depEmpEndDateMap = Arrays.stream(empPosRel).collect(Collectors.toMap(item -> HRDyObjectPropUtil.getId(item.getDynamicObject("depemp")), item -> item.getDate("enddate"), (v1, v2) -> v2));

        LOG.info("depEmpEndDateMap, {}", depEmpEndDateMap);

        for (DynamicObject tenure : tenures) {
            long depEmpId = HRDyObjectPropUtil.getId(tenure.getDynamicObject("depemp"));
            // A tenure whose depemp has no current row gets a null real end date, but it is still
            // moved to leave.
            Date endDate = depEmpEndDateMap.get(depEmpId);
            LOG.info("set tenure.realenddate = {}, depEmpId: {}", endDate, depEmpId);
            tenure.set("realenddate", endDate);
            tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            tenure.set("modifier", currUserId);
            tenure.set("modifytime", modifyTime);
        }
        return tenures;
    }

    /**
     * Only bills of the REAPPOINTMENT_ID type create a tenure here. Any other type returns without
     * changes.
     */
    public void directEffectiveTenure(DynamicObject nominateBill) {
        long appointTypeId = nominateBill.getDynamicObject("appointtype").getLong("id");
        if (AppointCommonConstants.REAPPOINTMENT_ID != appointTypeId) {
            return;
        }

        long employeeId = nominateBill.getDynamicObject("employee").getLong("id");
        long dPositionBoId = nominateBill.getDynamicObject("dposition").getLong("boid");
        // Looks up the employee-position row for the bill's employee and the boid of its
        // dposition.
        DynamicObject empPosRel = ExternalDataService.getEmpPosOrgRelByEmpIdAndPosition(employeeId, dPositionBoId, "id,org,person,cmpemp,employee,job,position,isexistprobation,isprimary,depemp,company,adminorg,stdposition,startdate,enddate,endprobation");
        Map<Long, DynamicObject> map = Maps.newHashMap();
        map.put(empPosRel.getLong("id"), empPosRel);
        // Wraps the single row in a map so the same batch helper can fill the job-level and
        // business-unit maps that buildTenureDy reads.
        buildEmpExpMap(map);
        // The appointment result is looked up by the bill's own id used as appointid.
        DynamicObject appointResult = appointResultService.queryOriginalOne("id,cadrecat,prepositivedate,appointid,appointdate,planenddate,appointtype",
            new QFilter[]{
                new QFilter("appointid", QCP.equals, nominateBill.getLong("id")),
            });

        // Clears dyColl before building, so this save contains only the one new record.
        dyColl.clear();
        buildTenureDy(empPosRel, appointResult, RequestContext.get().getCurrUserId(), new Date());
        tenureDomainService.save(dyColl.toArray(new DynamicObject[0]));;
    }

    /**
     * 更新异动人员与任免表中间关系, 直接判定为免职对应的履职信息失效
     */
    public void pullDismissRelationDataToInvalidTenure() {

        Date currDate = new Date();
        QFilter isPullQFilter = new QFilter("ispull", QCP.equals, Boolean.FALSE);
        QFilter empPosRelQFilter = new QFilter("empposrel", QCP.not_equals, 0L);

        // Candidate rows are the unpulled ones with a non-zero employee-position relation. They
        // are also the rows written back once processed.
        DynamicObject[] dismissRelations = dismissRelationRepository.query("id,modifier,modifytime,empposrel,dismissbillid,pulltime,ispull,employee,position,variationtypeid",
            new QFilter[]{isPullQFilter, empPosRelQFilter});

        if (HRArrayUtils.isEmpty(dismissRelations)) {
            LOG.info("dismissRelations is empty");
            return;
        }

        List<Long> ids = Arrays.stream(dismissRelations).map(item -> item.getLong("id")).collect(Collectors.toList());
        LOG.info("dismissRelations:{}", ids.toString());

        DynamicObjectCollection tenureColl = new DynamicObjectCollection();

        // With this parameter on, leave and retire variation types are processed right away, while
        // all other types wait until a dismiss bill id is linked. With it off, every row is
        // processed right away.
        Boolean isExistDismiss = (Boolean) ExternalService.getSystemParam("cadm", IS_EXIST_DISMISS);
        LOG.info("isExistDismiss: {}", isExistDismiss);

        // 存在免职判定
        if (isExistDismiss) {
            for (DynamicObject dismissRelation : dismissRelations) {
                long variationTypeId = dismissRelation.getLong("variationtypeid");
                boolean leaveOrRetire = LEAVE_ID == variationTypeId || RETIRE_ID == variationTypeId;

                // The flag is true only for types other than leave or retire, so those rows need a
                // linked dismiss bill.
                DynamicObject[] tenures = handleDismissRelation(dismissRelation, !leaveOrRetire, currDate);
                tenureColl.addAll(Arrays.asList(tenures));
            }
        }
        // 不存在免职判定
        else {
            for (DynamicObject dismissRelation : dismissRelations) {
                DynamicObject[] tenures = handleDismissRelation(dismissRelation, false, currDate);
                tenureColl.addAll(Arrays.asList(tenures));
            }
        }

        // If no tenure was collected, nothing is written, so the pulled flags set in
        // handleDismissRelation are not saved.
        if (tenureColl.isEmpty()) {
            return;
        }
        // The dismiss rows' pulled flags and the tenure updates are written in one transaction. On
        // error both roll back and the exception is only logged.
        TXHandle txhandle = TX.required();
        try {
            // All fetched rows are written, including those skipped for having no dismiss bill,
            // which are written unchanged.
            dismissRelationRepository.updateDatas(dismissRelations);
            tenureDomainService.updateData(tenureColl.toArray(new DynamicObject[tenureColl.size()]));
        } catch (Exception exc) {
            LOG.error(exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
    }

    /**
     * 处理同步过来的免职数据, 并返回需要失效的履职信息
     * @param dismissRelation 人员免职关系
     * @param afterDismissCanHandle 是否需要已关联免职单才处理
     * @param currDate 当前时间
     * @return 需要失效的履职
     */
    private DynamicObject[] handleDismissRelation(DynamicObject dismissRelation, boolean afterDismissCanHandle, Date currDate) {

        // Returns the tenures to move to leave for one dismiss row and marks that row as pulled in
        // memory. A row skipped for lacking a dismiss bill is not marked.
        LOG.info("handleDismissRelation, dismissRelation: {}, afterDismissCanHandle: {}", dismissRelation, afterDismissCanHandle);

        if (afterDismissCanHandle) {
            long dismissBillId = dismissRelation.getLong("dismissbillid");
            // A zero dismiss bill id means no bill is linked yet, so the row stays unpulled and is
            // tried again on a later run.
            if (dismissBillId == 0) {
                return new DynamicObject[0];
            }
        }

        long currUserId = RequestContext.get().getCurrUserId();
        long employeeId = dismissRelation.getDynamicObject("employee").getLong("id");
        long positionId = dismissRelation.getDynamicObject("position").getLong("id");
        long empPosRelId = dismissRelation.getDynamicObject("empposrel").getLong("id");

        LOG.info("employeeId: {}, positionId: {}, empRosRelId: {}", employeeId, positionId, empPosRelId);

        // The pull flags are set before it is known whether any tenure matches. They are saved
        // only if the batch as a whole collects some tenure.
        dismissRelation.set("ispull", "1");
        dismissRelation.set("pulltime", currDate);
        dismissRelation.set("modifier", currUserId);
        dismissRelation.set("modifytime", currDate);

        long variationTypeId = dismissRelation.getLong("variationtypeid");
        boolean leaveOrRetire = LEAVE_ID == variationTypeId || RETIRE_ID == variationTypeId;
        LOG.info("variationTypeId: {}, leaveOrRetire: {}", variationTypeId, leaveOrRetire);
        // Leave or retire affects all of the employee's tenures that are not in the leave status,
        // using the current employee-position end dates. Any other variation affects only the
        // given position, using the end date of the given relation.
        if (leaveOrRetire) {
            return getToBeLeavedTenureData(employeeId);
        } else {
            return getToBeLeavedTenureData(employeeId, positionId, null, empPosRelId);
        }
    }

    public DynamicObject[] queryTenureData(QFilter[] filters, String orderBy) {
        return tenureDomainService.queryTenureData(filters, orderBy);
    }

}
