/*
 * Fills the person base-info card with the job level from the employment relation, personal
 * details from the HR person service, and the direct superior from external data. Each label is
 * shown with its text, or hidden together with its icon control when the value is empty. The
 * "personId" and "depEmpId" custom parameters drive the lookups. When depEmpId is empty, the job
 * level label and the whole superior block are hidden.
 */
package kd.tdc.cadm.formplugin.web.baseorder;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;

/**
 * 人员基础信息
 */
public class AppointBaseInfoPlugin extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(AppointBaseInfoPlugin.class);

    private static final String POSITION = "position";

    private static final String ADMIN_ORG = "adminorg";

    private static final String JOBGRADE_NAME = "jobgrade.name";

    private static final String COMPANY = "company";

    private static final String GENDER = "gender";

    private static final String HEAD_SCULPTURE = "headsculpture";

    private static final String JOB_LEVEL = "joblevel";

    private static final String EMP_NUMBER = "empnumber";

    /**
     * Image control for the person's head picture; IMAGE_AP_1 is the one for the superior's
     * picture.
     */
    private static final String IMAGE_AP = "imageap";

    private static final String IMAGE_AP_1 = "imageap1";
    
    /**
     * Keys read from the first superior map returned for a dep-emp id.
     */
    private static final String SUPERIOR_NAME = "superior.name";

    private static final String SUPERIOR_HEADSCULPTURE = "superior.headsculpture";
    
    private static final String JOB_LEVEL_NAME = "joblevel.name";

    /**
     * Label control that shows the superior's name.
     */
    private static final String FIELD_SUPERIOR_NAME = "superiorname";

    /**
     * Suffix that turns a field key into its icon control key, for example "gender" into
     * "gender_icon".
     */
    public static final String ICON = "_icon";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both ids arrive as strings in custom parameters. They are turned into longs with
        // Long.valueOf, which throws on null or non-numeric text, so an empty depEmpId is checked
        // first and hides the superior.
        String personId = (String) formShowParameter.getCustomParam("personId");
        String depEmpId = (String) formShowParameter.getCustomParam("depEmpId");

        // getEmpJobRel returns null when depEmpId is empty or any lookup comes back empty, and
        // setJobLevel then hides the job level label and its icon.
        DynamicObject empJobRel = getEmpJobRel(depEmpId);
        setJobLevel(empJobRel);

        // 人员基本信息设置 && 获取上级信息
        Map<String, Object> personBaseInfoMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                "getPersonInfo", new Object[]{Long.valueOf(personId)});
        // Values are read from the person service map by key. A missing key gives null, which
        // setLabelVal treats as empty and hides.
        String name = (String) personBaseInfoMap.get("name");
        String number = (String) personBaseInfoMap.get("number");
        String headSculpture = (String) personBaseInfoMap.get("headsculpture");
        String gender = (String) personBaseInfoMap.get("gender");
        String company = (String) personBaseInfoMap.get("company");
        String adminOrg = (String) personBaseInfoMap.get("adminorg");
        String position = (String) personBaseInfoMap.get("position");
        // Name and employee number pass an empty icon key because they have no icon control.
        setLabelVal("name", name, "");
        setLabelVal(EMP_NUMBER, number, "");
        Image image = this.getControl(IMAGE_AP);
        // The head picture URL is set without an emptiness check, unlike the labels.
        image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
        setLabelVal(GENDER, gender, GENDER + ICON);
        setLabelVal(COMPANY, company, COMPANY + ICON);
        setLabelVal(ADMIN_ORG, adminOrg, ADMIN_ORG + ICON);
        setLabelVal(POSITION, position, POSITION + ICON);

        // The basic details above are set before this return, so they still show when depEmpId is
        // missing.
        if (HRStringUtils.isEmpty(depEmpId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"superiorflex"});
            return;
        }
        Long depEmpLongId = Long.valueOf(depEmpId);
        Map<Long, List<Map<String, Object>>> directSuperiorList = ExternalDataService.getDirectSuperiorByDepEmpId(Lists.newArrayList(depEmpLongId));
        // Only the first superior listed under this dep-emp id is shown.
        if (directSuperiorList.size() > 0) {
            String superiorName = (String) directSuperiorList.get(depEmpLongId).get(0).get(SUPERIOR_NAME);
            String supHeadSculpture = (String) directSuperiorList.get(depEmpLongId).get(0).get(SUPERIOR_HEADSCULPTURE);
            // The superior name passes "superiorflex" as its icon key, so an empty name hides the
            // whole superior block.
            setLabelVal(FIELD_SUPERIOR_NAME, superiorName, "superiorflex");
            Image image1 = this.getControl(IMAGE_AP_1);
            image1.setUrl(HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
        } else {
            // An empty result hides the superior block, just as a missing depEmpId does.
            this.getView().setVisible(Boolean.FALSE, new String[]{"superiorflex"});
        }
    }

    /**
     * 获取职级信息
     */
    private DynamicObject getEmpJobRel(String depEmpId) {
        // Each of the three guards logs and returns null, so the caller has a single no-relation
        // case to handle.
        if (HRStringUtils.isEmpty(depEmpId)) {
            logger.info("AppointBaseInfoPlugin getAndUpdateEmpJobRel is fail, depEmpId is empty");
            return null;
        }

        DynamicObject depemp = ExternalDataService.getDepempByPkVal(Long.valueOf(depEmpId));
        if (HRObjectUtils.isEmpty(depemp)) {
            logger.info("AppointBaseInfoPlugin getAndUpdatePernontsprop is fail, empJobRel not find (is empty)");
            return null;
        }

        DynamicObject employee = depemp.getDynamicObject("employee");
        if (HRObjectUtils.isEmpty(employee)) {
            logger.info("AppointBaseInfoPlugin getAndUpdatePernontsprop is fail, employee not find (is empty)");
            return null;
        }

        // Loads the employment relation of the employee behind the dep-emp record, limited to the
        // listed fields.
        return ExternalDataService.getEmpJobRelByEmployee
                (employee.getLong("id"), "joblevel, jobgrade, job, company, adminorg, position");
    }

    /**
     * 设置职级
     */
    private void setJobLevel(DynamicObject empJobRel) {
        String jobLevel = null;
        // An id of 0 is treated the same as no relation, which leaves jobLevel null and hides the
        // label.
        if (empJobRel != null && empJobRel.getLong("id") != 0L) {
            jobLevel = empJobRel.getString(JOB_LEVEL_NAME);
            if (HRStringUtils.isNotEmpty(empJobRel.getString(JOBGRADE_NAME))) {
                // The grade name is appended directly after the level name with no separator.
                // Level "M" and grade "3" give "M3". A null level with grade "3" gives "3" rather
                // than "null3".
                jobLevel = (jobLevel == null ? "" : jobLevel) + empJobRel.getString(JOBGRADE_NAME);
            }
        }
        setLabelVal(JOB_LEVEL, jobLevel, JOB_LEVEL + ICON);
    }

    private void setLabelVal(String label, String val, String iconKey) {
        Label control = this.getView().getControl(label);
        // Null or empty text hides both the label and its icon control, so the card shows no blank
        // rows.
        if (HRStringUtils.isNotEmpty(val)) {
            control.setText(val);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{label, iconKey});
        }
    }

}
