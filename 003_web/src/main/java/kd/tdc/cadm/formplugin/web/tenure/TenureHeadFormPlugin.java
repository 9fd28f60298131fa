/*
 * A read-only header card for one tenure record. beforeBindData loads the record whose id arrives
 * in custom param "tenure", using a fixed field list, and takes ids for person, employee, depemp
 * and position, using 0 when a reference is absent. Those ids feed ExternalDataService lookups for
 * person details, direct superior, position type and labor relation, while the record itself
 * supplies organization, creation time, tenure status and cadre category. Each show method either
 * sets a label's text or hides the label, usually with its icon or title, when the value is empty,
 * so absent data leaves no blank captions. Finally the view is put into VIEW status and the model
 * marked unchanged.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;

public class TenureHeadFormPlugin extends HRCoreBaseBillList {
    private static final String LABOR_REL_TYPE = "laborreltype";
    private static final String LABOR_REL_STATUS = "laborrelstatus";
    private static final String TENURE_STATUS = "tenurestatus";
    private static final String CAD_RE_CAT = "cadrecat";
    private static final String DEP_EMP = "depemp";
    private static final String GENDER = "gender";
    private static final String COMPANY = "company";
    private static final String BU_TITLE = "butitle";
    private static final String ADMIN_ORG_TITLE = "adminorgtitle";
    private static final String EMP_GROUP_TITLE = "empgrouptitle";
    private static final String EFF_DATE_TITLE = "effdatetitle";
    private static final String SEX_ICON = "sexicon";
    private static final String COMPANY_ICON = "companyicon";
    private static final String ORG_ICON = "orgicon";
    private static final String POSITION_ICON = "positionicon";
    private static final TenureApplicationService tenureApplicationService = (TenureApplicationService) ServiceFactory
            .getService(TenureApplicationService.class);


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The id is cast to Long, so the caller must pass it as a Long under "tenure".
        Long tenureId = (Long) formShowParameter.getCustomParam("tenure");
        // The show methods below read only the properties named in this list.
        String selectFiled = "person,employee,depemp,company,org,adminorg,position,affiliateadminorg,empgroup,createtime,tenurestatus,cadrecat";
        DynamicObject tenureDO = tenureApplicationService.queryTenureOneById(selectFiled, tenureId);
        // A missing reference yields id 0, which is then passed unchanged to the external lookups.
        long personId = tenureDO.getDynamicObject("person") == null ? 0 : tenureDO.getDynamicObject("person").getLong("id");
        long employeeId = tenureDO.getDynamicObject("employee") == null ? 0 : tenureDO.getDynamicObject("employee").getLong("id");
        long depEmpId = tenureDO.getDynamicObject("depemp") == null ? 0 : tenureDO.getDynamicObject("depemp").getLong("id");
        long positionId = tenureDO.getDynamicObject("position") == null ? 0 : tenureDO.getDynamicObject("position").getLong("id");

        Map<String, Object> personInfoMap = ExternalDataService.getPersonInfo(personId);
        showPersonInfo(tenureDO, personInfoMap);
        showLeaderInfo(depEmpId);
        showPosTypeLabelInfo(employeeId, positionId);
        showLaborLabelInfo(employeeId);
        showProPeriodLabelInfo(tenureDO);
        // VIEW status plus a cleared dirty flag keeps the card display-only with no unsaved-change
        // state.
        this.getView().setStatus(OperationStatus.VIEW);
        this.getModel().setDataChanged(false);
    }

    /**
     * With a null or empty map the method returns before touching any label, so the icon and
     * organization rows keep their default visibility; otherwise the map must contain "name" and
     * "number", since both are read with toString.
     */
    private void showPersonInfo(DynamicObject tenureDO, Map<String, Object> map) {
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        Label nameLabel = this.getView().getControl("name");
        nameLabel.setText(map.get("name").toString());
        Label numberLabel = this.getView().getControl("number");
        numberLabel.setText(map.get("number").toString());
        // Gender comes from the person map, while company, administrative org and position come
        // from the tenure record.
        showIconInfo(map.get(GENDER), tenureDO.getDynamicObject(COMPANY), tenureDO.getDynamicObject("adminorg"),
                tenureDO.getDynamicObject("position"));
        // The head image value is stored as is, whereas the leader image below is first expanded
        // with HRImageUrlUtil.getImageFullUrl.
        this.getView().getModel().setValue("personimg", map.get("headsculpture"));
        // The record's "org" is shown in the "bu" label and "affiliateadminorg" in the "adminorg"
        // label; the effective date shown is the record's createtime.
        showOrgInfo(tenureDO.getDynamicObject("org"), tenureDO.getDynamicObject("affiliateadminorg"),
                tenureDO.getDynamicObject("empgroup"), tenureDO.getDate("createtime"));
    }

    /**
     * Each of the four values is handled alike: when empty, both its icon and its label are
     * hidden; otherwise the label shows the value, the gender as its toString and the others as
     * their name property.
     */
    private void showIconInfo(Object sex, DynamicObject company, DynamicObject org, DynamicObject position) {
        Label sexLabel = this.getView().getControl("sex");
        Label companyLabel = this.getView().getControl(COMPANY);
        Label orgLabel = this.getView().getControl("org");
        Label positionLabel = this.getView().getControl("position");
        if (HRObjectUtils.isEmpty(sex)) {
            this.getView().setVisible(false, SEX_ICON);
            this.getView().setVisible(false, "sex");
        } else {
            sexLabel.setText(sex.toString());
        }

        if (HRObjectUtils.isEmpty(company)) {
            this.getView().setVisible(false, COMPANY_ICON);
            this.getView().setVisible(false, COMPANY);
        } else {
            companyLabel.setText(company.getString("name"));
        }

        if (HRObjectUtils.isEmpty(org)) {
            this.getView().setVisible(false, ORG_ICON);
            this.getView().setVisible(false, "org");
        } else {
            orgLabel.setText(org.getString("name"));
        }

        if (HRObjectUtils.isEmpty(position)) {
            this.getView().setVisible(false, POSITION_ICON);
            this.getView().setVisible(false, "position");
        } else {
            positionLabel.setText(position.getString("name"));
        }

    }

    /**
     * Follows the same hide-or-fill pattern as showIconInfo, but hides the title control rather
     * than an icon.
     */
    private void showOrgInfo(DynamicObject bu, DynamicObject adminOrg, DynamicObject empGroup, Date effDate) {
        Label buLabel = this.getView().getControl("bu");
        Label adminLabel = this.getView().getControl("adminorg");
        Label empGroupLabel = this.getView().getControl("empgroup");
        Label effDateLabel = this.getView().getControl("effdate");
        if (HRObjectUtils.isEmpty(bu)) {
            this.getView().setVisible(false, BU_TITLE);
            this.getView().setVisible(false, "bu");
        } else {
            buLabel.setText(bu.getString("name"));
        }
        if (HRObjectUtils.isEmpty(adminOrg)) {
            this.getView().setVisible(false, ADMIN_ORG_TITLE);
            this.getView().setVisible(false, "adminorg");
        } else {
            adminLabel.setText(adminOrg.getString("name"));
        }
        if (HRObjectUtils.isEmpty(empGroup)) {
            this.getView().setVisible(false, EMP_GROUP_TITLE);
            this.getView().setVisible(false, "empgroup");
        } else {
            empGroupLabel.setText(empGroup.getString("name"));
        }
        if (HRObjectUtils.isEmpty(effDate)) {
            this.getView().setVisible(false, EFF_DATE_TITLE);
            this.getView().setVisible(false, "effdate");
            // The text is cleared as well as the label being hidden, so no leftover value remains
            // in the control.
            effDateLabel.setText(null);
        } else {
            // Only the date part is shown: a createtime of any day at 14:30 appears as that day's
            // yyyy-MM-dd with the time dropped.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            effDateLabel.setText(simpleDateFormat.format(effDate));
        }
    }

    /**
     * Looks up superiors for a single depemp id; the result maps that id to a list of superiors,
     * and only the first list entry is displayed.
     */
    private void showLeaderInfo(long depEmpId) {
        Map<Long, List<Map<String, Object>>> directSuperiorList = ExternalDataService
                .getDirectSuperiorByDepEmpId(Lists.newArrayList(depEmpId));
        // Any non-empty result is read as containing a list for depEmpId with at least one entry.
        if (directSuperiorList.size() > 0) {
            String superiorName = (String) directSuperiorList.get(depEmpId).get(0).get("superior.name");
            String superiorNumber = (String) directSuperiorList.get(depEmpId).get(0).get("superior.number");
            String supHeadSculpture = (String) directSuperiorList.get(depEmpId).get(0).get("superior.headsculpture");
            // The leader block is hidden only when name, number and image are all empty; the
            // labels are still set afterwards, possibly to null.
            if (HRStringUtils.isEmpty(superiorName) && HRStringUtils.isEmpty(superiorNumber) && HRStringUtils
                    .isEmpty(supHeadSculpture)) {
                this.getView().setVisible(false, "leaderflex");
            }
            Label leaderNameLabel = this.getView().getControl("leadername");
            Label leaderNumberLabel = this.getView().getControl("leadernumber");
            leaderNameLabel.setText(superiorName);
            leaderNumberLabel.setText(superiorNumber);
            this.getView().getModel().setValue("leaderimg", HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
        } else {
            this.getView().setVisible(false, "leaderflex");
        }
    }

    /**
     * Each of the two relation values either fills its label with its toString or hides the
     * control keyed by the map key when the value is null.
     */
    private void showLaborLabelInfo(long employeeId) {
        Map<String, Object> empEntRelMap = ExternalDataService.getEmpentrel(employeeId);
        Label laborTypeLabel = this.getView().getControl("labortype");
        if (empEntRelMap.get(LABOR_REL_TYPE) == null) {
            this.getView().setVisible(false, LABOR_REL_TYPE);
        } else {
            laborTypeLabel.setText(empEntRelMap.get(LABOR_REL_TYPE).toString());
        }
        Label formalLabel = this.getView().getControl("formal");
        if (empEntRelMap.get(LABOR_REL_STATUS) == null) {
            this.getView().setVisible(false, LABOR_REL_STATUS);
        } else {
            formalLabel.setText(empEntRelMap.get(LABOR_REL_STATUS).toString());
        }

    }

    /**
     * Hides the full-time label when there is no employee-position relation or it has no position
     * type; otherwise the label shows the position type's name.
     */
    private void showPosTypeLabelInfo(long employeeId, long positionId) {
        DynamicObject empPosOrgRelDy = ExternalDataService
                .getEmpPosOrgRelByEmpIdAndPosition(employeeId, positionId, "postype");
        Label fullTimeLabel = this.getView().getControl("fulltime");
        if (HRObjectUtils.isEmpty(empPosOrgRelDy) || HRObjectUtils.isEmpty(empPosOrgRelDy.get("postype"))) {
            this.getView().setVisible(false, "fulltime");
        } else {
            fullTimeLabel.setText(empPosOrgRelDy.getString("postype.name"));
        }

    }


    /**
     * A non-empty tenure status code is translated to its display name through TenureStatusEnum;
     * the cadre category's name fills the job level label, and each label is hidden when its
     * source value is empty.
     */
    private void showProPeriodLabelInfo(DynamicObject tenureDO) {
        Label proPeriodLabel = this.getView().getControl("properiod");
        if (HRStringUtils.isEmpty(tenureDO.getString(TENURE_STATUS))) {
            this.getView().setVisible(false, "properiod");
        } else {
            proPeriodLabel.setText(TenureStatusEnum.getEnumByVal(tenureDO.getString(TENURE_STATUS)).getName());
        }
        Label jobLevelLabel = this.getView().getControl("joblevel");
        if (tenureDO.getDynamicObject(CAD_RE_CAT) == null) {
            this.getView().setVisible(false, "joblevel");
        } else {
            jobLevelLabel.setText(tenureDO.getDynamicObject(CAD_RE_CAT).getString("name"));
        }
    }
}
