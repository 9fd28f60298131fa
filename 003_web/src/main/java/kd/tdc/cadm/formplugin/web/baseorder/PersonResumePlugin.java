/*
 * Fills a person's resume form once its new data is created. Scalar fields come from the person,
 * region, base location and entry-relation lookups, and several entry grids are filled as well.
 * personId is required; without it nothing is loaded. employeeId is optional and gates the
 * organisation grid, the base location and the first start date. Grids are filled by one of two
 * helpers: one copies the listed fields from maps and masks mobile numbers, and the other stores
 * tenure record ids in a single field. Both helpers clear their grid first, so a refill replaces
 * its rows.
 */
package kd.tdc.cadm.formplugin.web.baseorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;

/**
 * 任职履历
 */
public class PersonResumePlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(PersonResumePlugin.class);

    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(TenureApplicationService.class);

    private static final String PERSON_ID = "personId";

    private static final String PERSON = "person";

    private static final String EMP_POS_ORG_REL_ENTRY = "empposorgrelentry";

    private static final String PER_OCP_QUAL_ENTRY = "perocpqualentry";

    private static final String PER_RP_RECORD_ENTRY = "perrprecordentry";

    private static final String FAMILY_MEMB_ENTRY = "familymembentry";

    private static final String PER_EDU_EXP_ENTRY = "pereduexpentry";

    /**
     * Column keys for the organisation grid. The same order is used to pull values from each map,
     * so the keys must match both the grid fields and the map keys.
     */
    private static final String[] EMP_POS_ORG_REL_FIELDS = {"startdate", "sysenddate", "adminorgname",
            "positionname", "isprimary", "postypename"};

    private static final String[] PER_OCP_QUAL_FIELDS = {"qualificationname", "qualevelname",
            "gettime", "expirationdate", "registratedate", "grantunit", "registrationunit", "perocpqualname"};

    private static final String[] PER_RP_RECORD_FIELDS = {"typename", "levelname",
            "flag", "rewarddate", "content", "unit"};

    private static final String[] FAMILY_MEMB_FIELDS = {"name", "familymembshipname",
            "workunit", "mobilephone"};

    /**
     * Education grid columns; as with the other field arrays, each key names both a grid field and
     * a map key.
     */
    private static final String[] PER_EDU_EXP_FIELDS = {"admissiondate", "gradutiondate",
            "graduateschoolname", "major", "educationname", "degreename", "ishighestdegree", "isfulltime"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String personIdStr = (String) formShowParameter.getCustomParam(PERSON_ID);
        String employeeIdStr = (String) formShowParameter.getCustomParam("employee");

        // An empty personId logs and returns, leaving every field and grid as created.
        if (HRStringUtils.isEmpty(personIdStr)){
            logger.info(MessageFormat.format("PersonResumePlugin bind data is fail, personId is {0}", personIdStr));
            return;
        }

        // Long.valueOf throws on non-numeric text.
        Long personId = Long.valueOf(personIdStr);

        // 获取人员基础信息
        getPersonBaseInfo(personId);

        // Restricts the tenure query to records of this person.
        QFilter[] qFilters = {new QFilter(PERSON, "=", personId)};

        if (HRStringUtils.isNotEmpty(employeeIdStr)){
            Long employeeId = Long.valueOf(employeeIdStr);
            // 获取所在组织
            setDataForEntry(EMP_POS_ORG_REL_ENTRY, EMP_POS_ORG_REL_FIELDS, ExternalDataService.getEmpPosOrgRel(employeeId));

            // 获取所在地
            Map<String, Object> baseLocation = ExternalDataService.getBaseLocation(employeeId);
            // This runs after getPersonBaseInfo, so a non-empty base location replaces the
            // workplace value it wrote to location.
            if (baseLocation.isEmpty()) {
                logger.info(MessageFormat.format("PersonResumePlugin getBaseLocation is fail, baseLocation is empty, " +
                        "employee is {0}", employeeId));
            } else {
                this.getModel().setValue("location", baseLocation.get("baselocation"));
            }

            Map<String, Object> empentrel = ExternalDataService.getEmpentrel(employeeId);
            if (empentrel.isEmpty()){
                logger.info(MessageFormat.format("PersonResumePlugin getEmpEntrel is fail, empentrel is empty, " +
                        "employee is {0}", employeeId));
            } else{
                // The first start date is taken from the entry relation's startdate and cast to
                // Date.
                Date firststartdate = (Date) empentrel.get("startdate");
                this.getModel().setValue("firststartdate", firststartdate);
            }
        }

        // 获取任职经历
        setDataForEntry("cadm_tenure", qFilters, "tenureentry", "tenuredata", "realstartdate DESC");

        // 获取人员职业资格
        setDataForEntry(PER_OCP_QUAL_ENTRY, PER_OCP_QUAL_FIELDS, ExternalDataService.getPerocpqual(personId));

        // 获取人员奖惩记录
        setDataForEntry(PER_RP_RECORD_ENTRY, PER_RP_RECORD_FIELDS, ExternalDataService.getPerrprecord(personId));

        // 获取家庭成员
        setDataForEntry(FAMILY_MEMB_ENTRY, FAMILY_MEMB_FIELDS, ExternalDataService.getFamilyMemb(personId));

        // 获取教育经历
        setDataForEntry(PER_EDU_EXP_ENTRY, PER_EDU_EXP_FIELDS, ExternalDataService.getPerEduExp(personId));
    }

    /**
     * Replaces an entry grid's rows with one row per map, taking values in the order of fields.
     */
    private void setDataForEntry(String entryName, String[] fields, List<Map<String, Object>> mapList) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Clearing first makes a repeated call replace rows rather than append them.
        model.deleteEntryData(entryName);
        // Rows are created in one batch between beginInit and endInit, and the view is refreshed
        // only after endInit.
        model.beginInit();

        TableValueSetter vs = new TableValueSetter(fields);

        for (Map<String, Object> map : mapList) {
            // 家庭成员移动电话脱敏
            Object mobilephone = map.get("mobilephone");
            if (mobilephone != null){
                String mobilePhone = (String) mobilephone;
                // Characters 4 to 7 are masked: "13812345678" becomes "138****5678". For "12345"
                // the end index lies past the length, so StringBuffer.replace stops at the end and
                // gives "123****". Numbers of three characters or fewer are left unchanged.
                if (HRStringUtils.isNotEmpty(mobilePhone) && mobilePhone.length() > 3){
                    mobilePhone = new StringBuffer(mobilePhone).replace(3, 7, "****").toString();
                }
                map.put("mobilephone", mobilePhone);
            }
            // Values are taken in field order, and an absent key becomes a null cell.
            Object[] row = Stream.of(fields).map(map::get).toArray();
            vs.addRow(row);
        }

        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        this.getView().updateView(entryName);
    }

    /**
     * Fills an entry grid with the primary keys of this person's tenure records, sorted by
     * orderBy.
     */
    private void setDataForEntry(String pageCode, QFilter[] qFilters, String entryName, String field, String orderBy){
        DynamicObject[] dynamicObjects = tenureApplicationService.queryTenureData(qFilters, orderBy);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(entryName);
        model.beginInit();

        // The setter starts with no fields and gets only the given one, so each row holds just a
        // tenure record's pk.
        TableValueSetter vs = new TableValueSetter(new String[]{});
        vs.addField(field);

        for (DynamicObject dynamicObject : dynamicObjects) {
            vs.addRow(new Object[]{dynamicObject.getPkValue()});
        }

        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        this.getView().updateView(entryName);
    }

    private void getPersonBaseInfo(Long personId){
        // 获取人员基础信息
        Map<String, Object> perMap = ExternalDataService.getPersonInfo(personId);
        if (perMap.isEmpty()){
            logger.info(MessageFormat.format("PersonResumePlugin getPersonBaseInfo is fail, pernontsprop is empty, " +
                    "person is {0}", personId));
        } else{
            Object entServiceLen = perMap.get("entservicelen");
            // A null service length is shown as "0". Otherwise it is rounded to one decimal, half
            // up: 3.25 becomes "3.3" and 2 becomes "2.0".
            this.getModel().setValue("entservicelen", entServiceLen == null ? "0" : ((BigDecimal) entServiceLen).setScale(1, RoundingMode.HALF_UP).toString());
            this.getModel().setValue("beginservicedate", perMap.get("beginservicedate"));
            // Location comes from workplace here and may be overwritten later by the base
            // location.
            this.getModel().setValue("location", perMap.get("workplace"));
            this.getModel().setValue("nationality", perMap.get("nationality"));
            this.getModel().setValue("folk", perMap.get("folk"));
            this.getModel().setValue("birthday", perMap.get("birthday"));
            this.getModel().setValue("age", perMap.get("age"));
        }

        // 获取个人信息-籍贯 个人信息-出生地 个人信息-政治面貌 个人信息-党派 个人信息-入党(组织)时间
        Map<String, Object> perregion = ExternalDataService.getPerRegion(personId);

        // The region lookup is handled on its own, so an empty region map only logs and leaves its
        // five fields unset, whatever the person lookup returned.
        if (perregion.isEmpty()){
            logger.info(MessageFormat.format("PersonResumePlugin getPersonBaseInfo is fail, perregion is empty, " +
                    "person is {0}", personId));
        } else{
            this.getModel().setValue("nativeplace", perregion.get("nativeplace"));
            this.getModel().setValue("birthplace", perregion.get("birthplace"));
            this.getModel().setValue("politicalstatus", perregion.get("politicalstatus"));
            this.getModel().setValue("party", perregion.get("party"));
            this.getModel().setValue("joinpartydate", perregion.get("joinpartydate"));
        }
    }
}
