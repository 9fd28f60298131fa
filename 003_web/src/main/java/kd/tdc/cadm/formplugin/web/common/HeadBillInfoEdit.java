/*
 * Fills a read-only bill header from the custom parameters passed in by whichever form opened it.
 * Bill type, number, appointment type and organization are copied straight into the model; the
 * status is shown through one of three status fields; and the handler and handle time fall back to
 * "-" when empty. All of this runs in beforeBindData, so the values are already in the model when
 * the view binds them, and statusBtnControl is its only helper.
 */
package kd.tdc.cadm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public class HeadBillInfoEdit extends HRDataBaseEdit {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String billTypeName = (String) customParams.get("billtypename");
        String billNo = (String) customParams.get("billno");
        String appointType = (String) customParams.get("appointtype");
        String orgName = (String) customParams.get("orgname");
        String statusName = (String) customParams.get("statusname");
        String statusType = (String) customParams.get("statustype");
        String handlerName = (String) customParams.get("handlername");
        String handlerNumber = (String) customParams.get("handlernumber");
        String handleTime = (String) customParams.get("handletime");
        Boolean isFastApply = (Boolean) customParams.get("isfastapply");

        // 快速申请，显示按钮组
        this.getView().setVisible(isFastApply, "fastapply");

        this.getModel().setValue("billtypename", billTypeName);
        this.getModel().setValue("billno", billNo);
        this.getModel().setValue("appointtype", appointType);
        this.getModel().setValue("orgname", orgName);

        // 状态按钮设置属性值，根据类型显示不同的按钮组
        statusBtnControl(statusName, statusType);

        // The handler text joins name and number with a space, or uses whichever one is present.
        // For example, name "Li" and number "001" gives "Li 001", a name alone gives just the
        // name, and neither leaves the empty string, which becomes "-" below.
        String handler = "";
        if (HRStringUtils.isNotEmpty(handlerName) || HRStringUtils.isNotEmpty(handlerNumber)) {
            handler = HRStringUtils.isEmpty(handlerName) ? handlerNumber
                    : HRStringUtils.isEmpty(handlerNumber) ? handlerName : handlerName + " " + handlerNumber;
        }
        this.getModel().setValue("handler", HRStringUtils.isEmpty(handler) ? "-" : handler);
        this.getModel().setValue("handletime", HRStringUtils.isEmpty(handleTime) ? "-" : handleTime);
    }

    /**
     * Hides all three status fields first, so at most one is shown, because statusType can equal
     * only one enum name. A null or unknown statusType leaves all three hidden.
     */
    private void statusBtnControl(String statusName, String statusType) {
        // 所有类型统一设置都设置不可见，后续根据实际状态设置是否可见
        this.getView().setVisible(Boolean.FALSE, "underway", "completed", "invalid");

        // statusType must be the enum constant name itself, such as "INVALID". Calling equals on
        // the constant side keeps a null statusType from failing.
        if (StatusTypeEnum.INVALID.name().equals(statusType)) {
            this.getView().setVisible(Boolean.TRUE, "invalid");
        }
        if (StatusTypeEnum.UNDERWAY.name().equals(statusType)) {
            this.getView().setVisible(Boolean.TRUE, "underway");
        }
        if (StatusTypeEnum.COMPLETED.name().equals(statusType)) {
            this.getView().setVisible(Boolean.TRUE, "completed");
        }

        // 将状态名字设置到字段上
        this.getModel().setValue("underway", statusName);
        // The status name is written to all three fields, so whichever one is visible shows it.
        this.getModel().setValue("completed", statusName);
        this.getModel().setValue("invalid", statusName);
    }
}
