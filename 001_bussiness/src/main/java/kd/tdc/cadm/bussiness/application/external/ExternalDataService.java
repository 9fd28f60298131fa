/*
 * Gathers HR data about persons, employees, positions, jobs and organizations for callers outside
 * HR. It works in one of two ways: it queries entity tables through one static HRBaseServiceHelper
 * per entity, or it calls remote services in the hrpi app through HRMServiceHelper. All methods
 * are static and keep no state of their own; the helper fields and three prebuilt QFilter
 * constants are shared by every call. Many single-record lookups answer a null or 0 id with an
 * empty DynamicObject or an empty map, and list lookups turn each row into a map in which each
 * referenced base-data object is replaced by its name via getDynamicObjectField. The last two
 * methods read an application parameter for the current request's org and turn it into a list of
 * primary keys.
 */
package kd.tdc.cadm.bussiness.application.external;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 外部数据接口服务(对HR)
 */
public class ExternalDataService {
    /**
     * Used by getHighestEdu, getDirectSuperiorByDepEmpId and queryEmpersonByWorkRole to log
     * remote-call inputs and results.
     */
    private static final Log logger = LogFactory.getLog(ExternalDataService.class);

    /**
     * Each helper below is bound to one entity name, is built once when the class loads, and is
     * shared by every caller.
     */
    private static final HRBaseServiceHelper CMPEMP_HELPER = new HRBaseServiceHelper("hrpi_cmpemp");

    /**
     * Position, job and admin-org lookups below load a row by primary key and select only its
     * sourcevid field.
     */
    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    private static final HRBaseServiceHelper JOB_HELPER = new HRBaseServiceHelper("hbjm_jobhr");

    private static final HRBaseServiceHelper ADMINORG_HELPER = new HRBaseServiceHelper("haos_adminorghishr");

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final HRBaseServiceHelper PERNONTSPROP_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");

    private static final HRBaseServiceHelper DEPEMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");

    private static final HRBaseServiceHelper HRPI_EMPPOSORGREL = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final HRBaseServiceHelper HRPI_PEROCPQUAL = new HRBaseServiceHelper("hrpi_perocpqual");

    private static final HRBaseServiceHelper HRPI_PERRPRECORD = new HRBaseServiceHelper("hrpi_perrprecord");

    private static final HRBaseServiceHelper HRPI_FAMILYMEMB = new HRBaseServiceHelper("hrpi_familymemb");

    private static final HRBaseServiceHelper HRPI_PEREDUEXP = new HRBaseServiceHelper("hrpi_pereduexp");

    private static final HRBaseServiceHelper BASE_LOCATION_HELPER = new HRBaseServiceHelper("hrpi_baselocation");

    private static final HRBaseServiceHelper EMP_ENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");

    private static final HRBaseServiceHelper PER_REGION_HELPER = new HRBaseServiceHelper("hrpi_perregion");

    private static final HRBaseServiceHelper HRPI_EMPJOBREL = new HRBaseServiceHelper("hrpi_empjobrel");

    private static final HRBaseServiceHelper BOS_ORG = new HRBaseServiceHelper("bos_org");

    private static final HRBaseServiceHelper BIZ_APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");

    private static final HRBaseServiceHelper BOS_OBJECT_TYPE = new HRBaseServiceHelper("bos_objecttype");

    private static final HRBaseServiceHelper HRPI_EMPLOYEE = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 人员字段
     */
    private static final String PERSON = "person";

    /**
     * 最新版本
     */
    private static final QFilter IS_CURRENT_VERSION = new QFilter("iscurrentversion", QCP.equals, '1');

    /**
     * 数据状态有效
     */
    private static final QFilter EFFECTIVE_DATA_STATUS = new QFilter("datastatus", QCP.equals, "1");

    /**
     * 业务状态有效
     */
    private static final QFilter BUSINESS_STATUS_FILTER = new QFilter("businessstatus", QCP.equals, "1");

    /**
     * App key passed as the first argument to every HRMServiceHelper.invokeHRMPService call in
     * this class.
     */
    private static final String HRPI = "hrpi";

    /**
     * 根据人员获取基础信息
     *
     * @param person 人员
     * @return {@link DynamicObject }
     */
    public static DynamicObject getCmpempByPerson(DynamicObject person) {
        // A missing person yields a generated empty object instead of a query, so callers can read
        // fields without first testing for null.
        if (HRObjectUtils.isEmpty(person)) {
            return CMPEMP_HELPER.generateEmptyDynamicObject();
        }
        long personId = person.getLong("id");
        // Matches the person's id and business status 1 only; unlike the per-person queries
        // further down, no current-version filter is added.
        return CMPEMP_HELPER.queryOne(new QFilter[]{new QFilter(PERSON, QCP.equals, personId),
            BUSINESS_STATUS_FILTER});
    }

    /**
     * 获取岗位信息
     * 
     * @param positionId
     * @return
     */
    public static DynamicObject getPosition(Long positionId) {
        // Both null and 0 return an empty position object without touching the database; the same
        // guard is used by getJob, getAdminOrg and getPerson.
        if(Objects.isNull(positionId) || positionId == 0){
            return POSITION_HELPER.generateEmptyDynamicObject();
        }

        // The string argument is the select list and positionId is the primary key, so the row
        // returned carries only sourcevid.
        return POSITION_HELPER.queryOne("sourcevid", positionId);
    }

    /**
     * 获取职务信息
     * 
     * @param jobId
     * @return
     */
    public static DynamicObject getJob(Long jobId){
        if(Objects.isNull(jobId) || jobId == 0){
            return JOB_HELPER.generateEmptyDynamicObject();
        }
        return JOB_HELPER.queryOne("sourcevid", jobId);
    }

    /**
     * 获取行政组织信息
     * @param adminOrgId
     * @return
     */
    public static DynamicObject getAdminOrg(Long adminOrgId){
        if(Objects.isNull(adminOrgId) || adminOrgId == 0){
            return ADMINORG_HELPER.generateEmptyDynamicObject();
        }
        return ADMINORG_HELPER.queryOne("sourcevid", adminOrgId);
    }

    /**
     * 获取人员基本信息
     * 含姓名，编号，头像
     * @param personId
     * @return
     */
    public static DynamicObject getPerson(Long personId){
        if(Objects.isNull(personId)|| personId == 0){
            return PERSON_HELPER.generateEmptyDynamicObject();
        }
        // Only name, number and headsculpture are loaded for the person with this primary key.
        String selectProperties = "name,number,headsculpture";
        return PERSON_HELPER.queryOne(selectProperties, personId);
    }

    /**
     * 获取员工信息
     *
     * @param employeeId 雇员 ID
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String, Object> getEmployee(Long employeeId) {
        if(Objects.isNull(employeeId)|| employeeId == 0){
            // The empty result here is a mutable HashMap, whereas getPerNontsprop returns an
            // immutable empty map for the same kind of input.
            return new HashMap<>(16);
        }
        // Delegates to the remote IHRPIEmployeeService.getEmployee and casts the untyped result to
        // a map.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIEmployeeService",
            "getEmployee", new Object[] {employeeId});
    }

    /**
     * 获取人员的非时序属性
     * @param personId
     * @return
     */
    public static Map<String, Object> getPerNontsprop(Long personId){
        if(Objects.isNull(personId) || personId == 0){
            // A null or 0 id returns the immutable Collections.emptyMap(), so callers must not add
            // entries to it.
            return Collections.emptyMap();
        }
        Map<String, Object> resultMap = new HashMap<>(16);
        String selectProperties = "beginservicedate,nationality,folk,birthday,age,gender";
        QFilter personFilter = new QFilter(PERSON, QCP.equals, personId);
        // Narrows the person's rows to the current version with data status 1 before taking one.
        DynamicObject dynObj = PERNONTSPROP_HELPER.queryOne(selectProperties, new QFilter[]{personFilter, IS_CURRENT_VERSION, EFFECTIVE_DATA_STATUS});
        if(Objects.isNull(dynObj)){
            // No matching row still returns the fresh mutable map, which is empty.
            return resultMap;
        }
        // beginservicedate, birthday and age are copied as raw values, while nationality, folk and
        // gender are references flattened to their name strings.
        resultMap.put("beginservicedate",dynObj.get("beginservicedate"));
        resultMap.put("nationality",getDynamicObjectField(dynObj.getDynamicObject("nationality"), "name"));
        resultMap.put("folk",getDynamicObjectField(dynObj.getDynamicObject("folk"),"name"));
        resultMap.put("birthday", dynObj.get("birthday"));
        resultMap.put("age",dynObj.get("age"));
        resultMap.put("gender",getDynamicObjectField(dynObj.getDynamicObject("gender"),"name"));
        return resultMap;
    }


    /**
     * 安全取出 DynamicObject 中的字符串值（避免 NullPointerException）
     */
    private static String getDynamicObjectField(DynamicObject dynObj, String field) {
        // Both a null object and a null field value end as "": Optional.map turns a null getString
        // result into an empty Optional, so a missing nationality gives "" rather than null.
        return Optional.ofNullable(dynObj)
                .map(item -> item.getString(field))
                .orElse("");
    }

    /**
     * 获取雇员任职经历
     * @param employeeId
     * @return
     */
    public static List<Map<String, Object>> getEmpPosOrgRel(Long employeeId){
        if(Objects.isNull(employeeId) || employeeId == 0){
            return Collections.emptyList();
        }
        // adminorg, position and postype are references and are reduced to names below; the other
        // fields are copied as is.
        String selectProperties = "startdate,enddate,adminorg,position,isprimary,postype";
        QFilter employeeIdFilter = new QFilter("employee",QCP.equals, employeeId);
        // Sorting by startdate DESC puts the most recent assignment first in the returned list.
        DynamicObject[] dynObjs = HRPI_EMPPOSORGREL.query(selectProperties, new QFilter[]{employeeIdFilter, IS_CURRENT_VERSION, EFFECTIVE_DATA_STATUS}, "startdate DESC");
        if(Objects.isNull(dynObjs) || dynObjs.length == 0){
            return Collections.emptyList();
        }

        // Sized to the row count because each row maps to exactly one entry.
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(dynObjs.length);

        for(DynamicObject dynObj : dynObjs){
            Map<String, Object> map = new HashMap<>(8);
            map.put("startdate",dynObj.get("startdate"));
            // enddate is exposed under the key sysenddate, so consumers must read that key and not
            // enddate.
            map.put("sysenddate",dynObj.get("enddate"));
            // Reference fields become name strings, with "" when the reference is empty, so each
            // map always has all six keys.
            map.put("adminorgname", getDynamicObjectField(dynObj.getDynamicObject("adminorg"), "name"));
            map.put("positionname", getDynamicObjectField(dynObj.getDynamicObject("position"), "name"));
            map.put("isprimary",dynObj.get("isprimary"));
            map.put("postypename", getDynamicObjectField(dynObj.getDynamicObject("postype"), "name"));
            list.add(map);
        }
        return list;
    }

    /**
     * 按主键批量获取任职经历
     *
     * @param selectProperties 查询字段
     * @param pkIds pkId
     * @return {@link Map}<{@link Long}, {@link DynamicObject}>
     */
    public static Map<Long, DynamicObject> getEmpPosOrgRel(String selectProperties,List<Long> pkIds){
        // A null or empty id list returns an immutable empty map without querying.
        if(CollectionUtils.isEmpty(pkIds)){
            return Collections.emptyMap();
        }
        // Only the id IN filter is applied, so rows of any version or data status are returned.
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);
        DynamicObject[] empPosArr = HRPI_EMPPOSORGREL.query(selectProperties, new QFilter[] {idFilter});
        if(Objects.isNull(empPosArr) || empPosArr.length == 0){
            return Collections.emptyMap();
        }
        // Keys the rows by id and keeps the first row if an id repeats; for ids [5, 7] where only
        // 5 exists, the result is {5: row5}.
        return Arrays.stream(empPosArr)
            .collect(Collectors.toMap(value -> value.getLong("id"), value -> value,(v1, v2) ->v1));
    }

    /**
     * 通过 depemp ID 获取 EmpPosOrgRel 对象
     *
     * @param depEmpId depemp ID
     * @return {@link DynamicObject }
     */
    public static DynamicObject getEmpPosOrgRelByDepEmpId(long depEmpId){
        // Reads only startdate from the current-version relation of this depemp; no data-status
        // filter is applied.
        return HRPI_EMPPOSORGREL.queryOne("startdate", new QFilter[]{new QFilter("depemp", QCP.equals, depEmpId),
                new QFilter("iscurrentversion", QCP.equals, "1")});
    }

    /**
     * Finds the current-version relation for this employee and position pair and loads the fields
     * the caller lists.
     */
    public static DynamicObject getEmpPosOrgRelByEmpIdAndPosition(long employeeId, long positionId,String selectProperties){
        return HRPI_EMPPOSORGREL.queryOne(selectProperties, new QFilter[]{
                new QFilter("employee", QCP.equals, employeeId),
                new QFilter("position", QCP.equals, positionId),
                new QFilter("iscurrentversion", QCP.equals, "1")});
    }

    /**
     * Returns every current-version relation of the employee, regardless of data status, in no
     * specified order.
     */
    public static DynamicObject[] getCurrentVersionEmpPosOrgRelByEmpId(long employeeId,String selectProperties){
        QFilter employeeFilter = new QFilter("employee", QCP.equals, employeeId);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        return HRPI_EMPPOSORGREL.query(selectProperties,new QFilter[]{employeeFilter,currentVersionFilter});
    }

    /**
     * 获取雇员资格证书
     * @param personId
     * @return
     */
    public static List<Map<String, Object>> getPerocpqual(Long personId){
        // A null or 0 id returns an immutable empty list.
        if(Objects.isNull(personId)  || personId == 0){
            return Collections.emptyList();
        }
        String selectProperties = "qualification,qualevel,gettime,expirationdate,registratedate,grantunit,registrationunit,name";
        QFilter personFilter = new QFilter(PERSON,QCP.equals,personId);
        // Sorting by gettime DESC lists the most recently obtained qualification first.
        DynamicObject[] dynObjs = HRPI_PEROCPQUAL.query(selectProperties, new QFilter[]{personFilter, IS_CURRENT_VERSION, EFFECTIVE_DATA_STATUS}, "gettime DESC");
        if(Objects.isNull(dynObjs) || dynObjs.length == 0){
            return Collections.emptyList();
        }

        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(dynObjs.length);

        for(DynamicObject dynObj : dynObjs){
            Map<String, Object> map = new HashMap<>(16);
            // qualification and qualevel are references reduced to their names; the dates and
            // units are copied raw.
            map.put("qualificationname", getDynamicObjectField(dynObj.getDynamicObject("qualification"), "name"));
            map.put("qualevelname", getDynamicObjectField(dynObj.getDynamicObject("qualevel"),"name"));
            map.put("gettime", dynObj.get("gettime"));
            map.put("expirationdate",dynObj.get("expirationdate"));
            map.put("registratedate",dynObj.get("registratedate"));
            map.put("grantunit",dynObj.get("grantunit"));
            map.put("registrationunit",dynObj.get("registrationunit"));
            // The record's own name is exposed as perocpqualname, which keeps it apart from the
            // qualificationname key.
            map.put("perocpqualname",dynObj.get("name"));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取雇员奖惩记录
     * @param personId
     * @return
     */
    public static List<Map<String, Object>> getPerrprecord(Long personId){
        if(Objects.isNull(personId) || personId == 0){
            return Collections.emptyList();
        }
        String selectProperties = "type,level,flag,rewarddate,content,unit";
        QFilter personFilter = new QFilter(PERSON,QCP.equals,personId);
        // Sorting by rewarddate DESC puts the newest reward or penalty first.
        DynamicObject[] dynObjs = HRPI_PERRPRECORD.query(selectProperties, new QFilter[]{personFilter, IS_CURRENT_VERSION, EFFECTIVE_DATA_STATUS}, "rewarddate DESC");
        if(Objects.isNull(dynObjs) || dynObjs.length == 0){
            return Collections.emptyList();
        }

        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(dynObjs.length);

        for(DynamicObject dynObj : dynObjs){
            Map<String, Object> map = new HashMap<>(16);
            // type and level are references flattened to names; flag, content and unit are copied
            // unchanged.
            map.put("typename", getDynamicObjectField(dynObj.getDynamicObject("type"), "name"));
            map.put("levelname", getDynamicObjectField(dynObj.getDynamicObject("level"),"name"));
            map.put("flag",dynObj.get("flag"));
            map.put("rewarddate",dynObj.get("rewarddate"));
            map.put("content",dynObj.get("content"));
            map.put("unit",dynObj.get("unit"));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取雇员主要家庭成员及社会关系
     * @param personId
     * @return
     */
    public static List<Map<String,Object>> getFamilyMemb(Long personId){
        if(Objects.isNull(personId) || personId == 0){
            return Collections.emptyList();
        }
        String selectProperties = "name,familymembship,workunit,mobilephone";
        QFilter personFilter = new QFilter(PERSON,QCP.equals,personId);
        // No sort order is given, so the members appear in whatever order the query returns.
        DynamicObject[] dynObjs = HRPI_FAMILYMEMB.query(selectProperties, new QFilter[]{personFilter, IS_CURRENT_VERSION, EFFECTIVE_DATA_STATUS});
        if(Objects.isNull(dynObjs) || dynObjs.length == 0){
            return Collections.emptyList();
        }
        
        List<Map<String,Object>> list = Lists.newArrayListWithCapacity(dynObjs.length);
        
        for(DynamicObject dynObj : dynObjs){
            Map<String,Object> map = new HashMap<>(8);
            map.put("name",dynObj.get("name"));
            // Only familymembship is a reference; it is flattened to its name, and the other three
            // fields are copied raw.
            map.put("familymembshipname", getDynamicObjectField(dynObj.getDynamicObject("familymembship"), "name"));
            map.put("workunit",dynObj.get("workunit"));
            map.put("mobilephone",dynObj.get("mobilephone"));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取雇员教育经历列表
     * @param personId
     * @return
     */
    public static List<Map<String, Object>> getPerEduExp(Long personId){
        if(Objects.isNull(personId) || personId == 0){
            return Collections.emptyList();
        }
        String selectProperties = "admissiondate,gradutiondate,graduateschool,major,education,degree,ishighestdegree,isfulltime";
        QFilter personFilter = new QFilter(PERSON,QCP.equals,personId);
        // No sort order is given, so callers should not assume the list is ordered by admission or
        // graduation date.
        DynamicObject[] dynObjs = HRPI_PEREDUEXP.query(selectProperties, new QFilter[]{personFilter, IS_CURRENT_VERSION, EFFECTIVE_DATA_STATUS});
        if(Objects.isNull(dynObjs) || dynObjs.length == 0){
            return Collections.emptyList();
        }

        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(dynObjs.length);

        for(DynamicObject dynObj : dynObjs){
            Map<String, Object> map = new HashMap<>(16);
            map.put("admissiondate", dynObj.get("admissiondate"));
            map.put("gradutiondate",dynObj.get("gradutiondate"));
            // graduateschool, education and degree are references replaced by their names; the
            // dates, major and the two flags are copied raw.
            map.put("graduateschoolname", getDynamicObjectField(dynObj.getDynamicObject("graduateschool"), "name"));
            map.put("major", dynObj.get("major"));
            map.put("educationname", getDynamicObjectField(dynObj.getDynamicObject("education"), "name"));
            map.put("degreename", getDynamicObjectField(dynObj.getDynamicObject("degree"), "name"));
            map.put("ishighestdegree",dynObj.get("ishighestdegree"));
            map.put("isfulltime",dynObj.get("isfulltime"));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取雇员最高学历
     * @param personId
     * @return
     */
    public static String getHighestEdu(long personId){

        logger.info("getHighestEdu-->IHRPIPersonService-->listPersonAttachs-->hrpi_pereduexp:personId:{}",personId);
        // Fetches every education record of the person through the remote listPersonAttachs call,
        // naming hrpi_pereduexp as the attachment entity.
        List<Map<String, Object>> perEduExpList = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIPersonService", "listPersonAttachs", new Object[] {personId, "hrpi_pereduexp"});
        logger.info("getHighestEdu-->IHRPIPersonService-->listPersonAttachs-->hrpi_pereduexp:return:{}",perEduExpList);
        // Takes the first record whose ishighestdegree equals the string "1"; any later record
        // also flagged is ignored.
        Optional<Map<String, Object>> highestDegree = perEduExpList.stream().filter(eduExp -> eduExp.get("ishighestdegree").equals("1")).findFirst();
        if (highestDegree.isPresent()) {
            Map<String, Object> eduExpObj = highestDegree.get();
            // Returns the education value of that record cast to String.
            return (String)eduExpObj.get("education");
        }
        // No flagged record gives an empty string, not null.
        return "";
    }

    /**
     * 获取雇员基础地点
     * @param employeeId
     * @return
     */
    public static Map<String, Object> getBaseLocation(Long employeeId) {
        // The result always has exactly one key, baselocation.
        Map<String, Object> result = new HashMap<>(8);
        QFilter employeeIdFilter = new QFilter("employee", QCP.equals, employeeId);
        // Uses the business-status filter here, not the data-status filter used by the per-person
        // lists.
        DynamicObject dynObj = BASE_LOCATION_HELPER.queryOne("location", new QFilter[]{employeeIdFilter, IS_CURRENT_VERSION, BUSINESS_STATUS_FILTER});
        // Both an absent row and an empty location reference end as "", via the outer Optional and
        // getDynamicObjectField.
        String baseLocation = Optional.ofNullable(dynObj)
                .map(item -> getDynamicObjectField(item.getDynamicObject("location"), "name"))
                .orElse("");
        result.put("baselocation",baseLocation);
        return result;
    }

    /**
     * 获取雇佣关系信息
     *
     * @param employeeId 雇员 ID
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String,Object> getEmpEntrel(Long employeeId){
        Map<String,Object> result = new HashMap<>(8);
        QFilter employeeIdFilter = new QFilter("employee",QCP.equals,employeeId);
        // Only firststartdate is loaded from the current-version employment relation with business
        // status 1.
        DynamicObject dynObj = EMP_ENTREL_HELPER.queryOne("firststartdate",
                new QFilter[]{employeeIdFilter, IS_CURRENT_VERSION, BUSINESS_STATUS_FILTER});
        // When no relation exists, the value is null, yet the key firststartdate is still put into
        // the map.
        Date firstStartDate = Optional.ofNullable(dynObj)
                .map(item -> item.getDate("firststartdate"))
                .orElse(null);
        result.put("firststartdate",firstStartDate);
        return result;
    }

    /**
     * 获取人员出生/籍贯信息
     *
     * @param personId 人员 id
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String,Object> getPerRegion(Long personId){
        Map<String,Object> result = new HashMap<>(8);
        String selectProperties = "nativeplace,birthplace,politicalstatus,party,joinpartydate";
        // Only the person filter is applied, with no current-version or status filter.
        DynamicObject dynObj = PER_REGION_HELPER.queryOne(selectProperties,
                new QFilter[]{new QFilter(PERSON, QCP.equals, personId)});
        // No row returns the empty mutable map, so callers should test for keys rather than expect
        // null.
        if(Objects.isNull(dynObj)){
            return result;
        }
        result.put("nativeplace",dynObj.get("nativeplace"));
        result.put("birthplace",dynObj.get("birthplace"));
        // politicalstatus and party are references flattened to names; nativeplace, birthplace and
        // joinpartydate are copied as stored.
        result.put("politicalstatus", getDynamicObjectField(dynObj.getDynamicObject("politicalstatus"),"name"));
        result.put("party", getDynamicObjectField(dynObj.getDynamicObject("party"),"name"));
        result.put("joinpartydate",dynObj.get("joinpartydate"));
        return result;
    }

    /**
     * 按 PkVal 获取 Depemp 对象
     *
     * @param pkVal pk val
     * @return {@link DynamicObject }
     */
    public static DynamicObject getDepempByPkVal(Long pkVal){
        // Loads the depemp row by primary key and selects only its employee field; this method has
        // no null or 0 guard.
        return DEPEMP_HELPER.queryOne("employee",pkVal);
    }

    /**
     * 按雇员获取 EmpJobRel 对象
     *
     * @param employeeId   雇员标识
     * @param fields       字段名称
     * @return {@link DynamicObject }
     */
    public static DynamicObject getEmpJobRelByEmployee(Long employeeId,String fields){
        // Matches on employee alone, with no version or status filter, and loads the fields the
        // caller names.
        return HRPI_EMPJOBREL.queryOne(fields, new QFilter("employee", QCP.equals, employeeId));
    }

    /**
     * 获取 bos 组织
     *
     * @param bosOrgId    bos 组织标识
     * @param fields  字段
     * @return {@link DynamicObject }
     */
    public static DynamicObject getBosOrg(Long bosOrgId, String fields){
        // A null or 0 org id returns a generated empty bos_org object without querying.
        if(bosOrgId == null || bosOrgId == 0){
            return BOS_ORG.generateEmptyDynamicObject();
        }
        // Loads the org by primary key with only the requested fields.
        return BOS_ORG.queryOne(fields, bosOrgId);
    }



    /**
     * 获取业务应用
     *
     * @param selectProperties 选择属性
     * @param qFilters         q 过滤器
     * @return {@link DynamicObject }
     */
    public static DynamicObject getBizApp(String selectProperties, QFilter[] qFilters) {
        // Passes the caller's fields and filters straight to bos_devportal_bizapp.
        return BIZ_APP_HELPER.queryOne(selectProperties, qFilters);
    }


    /**
     * 得到对象类型
     *
     * @param number 编码
     * @return {@link DynamicObject }
     */
    public static DynamicObject getObjectType(String number) {
        // Matches the object type on number and passes no select list.
        return BOS_OBJECT_TYPE.queryOne(new QFilter[]{new QFilter("number", QCP.equals, number)});
    }

    /**
     * 获取人员信息
     *
     * @param personId 人员 ID
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String, Object> getPersonInfo(Long personId) {
        // Remote call to IHRPIPersonService.getPersonInfo; the result is cast to a map unchanged.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIPersonService",
            "getPersonInfo", new Object[] {personId});
    }

    /**
     * 获取人员基础信息
     *
     * @param personId 人员 ID
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String, Object> getPersonBaseInfo(Long personId) {
        // Remote call to IHRPIPersonService.getPersonBaseInfo, cast the same way as getPersonInfo.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIPersonService",
            "getPersonBaseInfo", new Object[] {personId});
    }

    public static DynamicObject getPersonBaseInfoByNumber(String number) {
        // Looks up the employee by employee number among current-version rows with data status 1,
        // loading only id and person.
        return HRPI_EMPLOYEE.queryOne("id,person", new QFilter[] {
                new QFilter("empnumber", QCP.equals, number),
                new QFilter("iscurrentversion", QCP.equals, "1"),
                new QFilter("datastatus", QCP.equals, "1")
        });
    }

    /**
     * getEmpentrel
     *
     * @param employeeId 雇员 ID
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String, Object> getEmpentrel(Long employeeId) {
        // Remote call to IHRPIEmployeeService.getEmpentrel, distinct from getEmpEntrel above,
        // which queries hrpi_empentrel locally.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIEmployeeService",
            "getEmpentrel", new Object[] {employeeId});
    }

    /**
     * 得到 empposorgrels
     *
     * @param personIds 人员 ID
     * @return {@link Map }<{@link Long }, {@link List }<{@link Map }<{@link String }, {@link Object }>>>
     */
    public static Map<Long, List<Map<String, Object>>> queryEmpposorgrels(List<Long> personIds) {
        // Keyed by person id and filled one entry per loop pass.
        Map<Long, List<Map<String, Object>>> personEmpposorgrels = new HashMap<>(16);
        // Makes one remote call per id, so [1, 2, 3] causes three calls; a repeated id replaces
        // its earlier entry.
        for (Long personId : personIds) {
            List<Map<String, Object>> empposorgrels =
                (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIPersonService",
                    "listEmpposorgrels", new Object[] {personId});
            personEmpposorgrels.put(personId, empposorgrels);
        }
        return personEmpposorgrels;
    }

    /**
     * 查询主要 empposorgrel
     *
     * @param personId 人员 ID
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String, Object> queryPrimaryEmpposorgrel(Long personId) {
        // Asks IHRPIPersonService for the person's primary assignment in a single remote call.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIPersonService",
            "getPrimaryEmpposorgrel", new Object[] {personId});
    }

    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepEmpId(List<Long> depEmpIdList) {
        // Start time is taken so that the log line below can report the remote call's cost in
        // milliseconds.
        long startTime = System.currentTimeMillis();
        // Sends the whole depemp id list in a single remote call to IHRPIWorkRoleService; the
        // result maps ids to lists of superior records.
        Map<Long, List<Map<String, Object>>> directSuperiorList =
            (Map<Long, List<Map<String, Object>>>)HRMServiceHelper.invokeHRMPService(HRPI, "IHRPIWorkRoleService",
            "getDirectSuperiorByDepempId", new Object[]{depEmpIdList});
        // Logs the input list, the full returned map and the elapsed time.
        logger.info("invoke hrpi getDirectSuperiorByDepempId param:{},return data :{} ,cost time:{}",
            depEmpIdList, directSuperiorList, (System.currentTimeMillis() - startTime));
        return directSuperiorList;
    }

    /**
     * 查询管理岗列表
     *
     * @param positionIds 岗位 ID
     * @return 管理岗位
     */
    public static DynamicObject[] queryManagePosition(List<Object> positionIds) {
        // Keeps only those of the given positions whose positiontype id equals 1010.
        QFilter idFilter = new QFilter("id", QCP.in, positionIds);
        QFilter manageFilter = new QFilter("positiontype.id", QCP.equals, 1010L);
        // Only the id column is selected, so the returned array tells which of the input positions
        // passed both filters.
        return POSITION_HELPER.queryOriginalArray("id", new QFilter[]{idFilter, manageFilter});
    }

    /***
     * 根据工作角色获取员工
     * @param positionIds
     * @return
     */
    public static List<Map<String, Object>> queryEmpersonByWorkRole(List<Long> positionIds) {
        logger.info("ExternalDataService.queryEmpersonByWorkrole params is: {0}", positionIds.toArray());
        // Sends the full position id list to IHRPIDepempService.listEmpersonByDutyworkroles in a
        // single call.
        return (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(HRPI,
                "IHRPIDepempService", "listEmpersonByDutyworkroles",new Object[]{positionIds});
    }

    /***
     * 根据雇员取职位关系对象
     * @param employeeIds
     * @return
     */
    public static List<Map<String, Object>> getEmpJobRelObj(List<Long> employeeIds) {
        // Makes one batch call for all employee ids, reading hrpi_empjobrel attachments with the
        // employee, the person and the names of job sequence, level and grade.
        return (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(HRPI,
                "IHRPIEmployeeService","listBatchPropEmployeeAttachs",new Object[]{employeeIds,
                        "employee,person,jobseq.name,joblevel.name,jobgrade.name", "hrpi_empjobrel"});
    }

    public static Object getSystemParam(String appKey, String paramKey) {
        // An unknown app key leaves appId as null, and that null is passed on to AppParam.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appKey);
        String appId = appInfo != null ? appInfo.getId() : null;
        // The parameter is scoped to the org of the current request, so the same key can give
        // different values under different orgs.
        Long orgPk = RequestContext.get().getOrgId();
        AppParam appParam = new AppParam(appId, orgPk);
        // Reads the parameter value from the system-parameter cache for that app and org pair.
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }

    public static List<Long> getPkValuesForSystemParam(String appKey, String paramKey){
        // The parameter value can be a list, a single map, a DynamicObject or something else, and
        // each case is handled below.
        Object systemParam = getSystemParam(appKey, paramKey);
        List<Long> pkValues = Lists.newArrayList();
        if(systemParam instanceof List){
            // In a list, each map element yields the id inside its fbasedataid entry, so
            // [{fbasedataid: {id: "42"}}] gives [42].
            pkValues = ((List<?>)systemParam).stream().map(value-> {
                if (value instanceof Map){
                    return Long.parseLong(((Map<String, Map<String, Object>>)value).get("fbasedataid").get("id").toString());
                } else if (value instanceof DynamicObject){
                    // A DynamicObject element yields the id of its fbasedataid reference.
                    return ((DynamicObject)value).getDynamicObject("fbasedataid").getLong("id");
                }
                // Any other element type adds 0L, so the list keeps one entry per element.
                return 0L;
            }).collect(Collectors.toList());
        } else if (systemParam instanceof Map){
            // A single map contributes its own id key rather than a nested fbasedataid.
            Object pkValue = ((Map<String, Object>)systemParam).get("id");
            pkValues.add((Long)pkValue);
        } else if (systemParam instanceof DynamicObject){
            // A single DynamicObject contributes its primary key value.
            Object pkValue = ((DynamicObject)systemParam).getPkValue();
            pkValues.add((Long)pkValue);
        }
        // A null parameter or any other type falls through to the empty list.
        return pkValues;
    }
}
