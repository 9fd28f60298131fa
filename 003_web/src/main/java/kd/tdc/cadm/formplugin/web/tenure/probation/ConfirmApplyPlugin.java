/*
 * Confirms the end of a probation through one of three operations (normal, advanced or delayed
 * confirmation) and checks the dates before handing the form data back to the parent.
 * afterCreateNewData seeds the person and the known dates from custom params. The chosen operation
 * decides which date field is required and which range tip appears beside it. Changing the plan
 * number or unit works out the delayed pre-confirmation date. A successful "donothing_confirm"
 * returns the whole data entity as a map and closes the form.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveOperateEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenurePlanUnitEnum;

/**
 * 确认申请
 */
public class ConfirmApplyPlugin extends HRDynamicFormBasePlugin {

    /**
     * Changing either of these fields recalculates the delayed pre-confirmation date.
     */
    private static final List<String> LISTEN_FIELDS = Lists.newArrayList("plannumber", "planunit");
    private static final Map<String, Integer> FIELD = Maps.newHashMap();

    static {
        // Maps each plan unit number to the Calendar field to add. Calendar.add on DAY_OF_WEEK
        // moves the date by whole days, the same as DAY_OF_MONTH, so the DAY unit adds days.
        FIELD.put(TenurePlanUnitEnum.DAY.getNumber(), Calendar.DAY_OF_WEEK);
        FIELD.put(TenurePlanUnitEnum.MONTH.getNumber(), Calendar.MONTH);
        FIELD.put(TenurePlanUnitEnum.YEAR.getNumber(), Calendar.YEAR);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The parent must supply these four params. A missing key sets the field to null.
        Map<String, Object> params =  getView().getFormShowParameter().getCustomParams();
        getModel().setValue("person", params.get("person"));
        getModel().setValue("prepositivedate", params.get("prepositivedate"));
        getModel().setValue("planenddate", params.get("planenddate"));
        getModel().setValue("realstartdate", params.get("realstartdate"));
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity();
        String operation = dataEntity.getString("operation");
        // The actual confirmation date is required for normal and advanced confirmation. The
        // delayed date is required only for delay. With no operation chosen, neither field is
        // required.
        DateEdit realPosDate = (DateEdit) this.getControl("realpositivedate");
        realPosDate.setMustInput(PositiveOperateEnum.NORMAL.getNumber().equals(operation) ||
                PositiveOperateEnum.ADVANCED.getNumber().equals(operation));
        DateEdit delayPreDate = (DateEdit) this.getControl("delaypreposdate");
        delayPreDate.setMustInput(PositiveOperateEnum.DELAY.getNumber().equals(operation));
        Date planEndDate = dataEntity.getDate("planenddate");
        Date realStartDate = dataEntity.getDate("realstartdate");
        String realStartDateStr = HRDateTimeUtils.format(realStartDate, "yyyy-MM-dd");
        // The tip at binding always uses the normal-confirmation wording. When there is no plan
        // end date, the upper-bound part is an empty string, so the tip reads "start date <=
        // actual confirmation date" with no upper bound.
        String planEndDateStr =  Objects.isNull(planEndDate) ? "" : ResManager.loadKDString("<任期计划结束日期（{0}）", "ConfirmApplyPlugin_6", "tdc-cadm-formplugin", HRDateTimeUtils.format(planEndDate, "yyyy-MM-dd"));
        setTips(realPosDate, ResManager.loadKDString("试用实际开始日期（{0}）<=实际转正日期{1}", "ConfirmApplyPlugin_5", "tdc-cadm-formplugin", realStartDateStr, planEndDateStr));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        DynamicObject dataEntity = getModel().getDataEntity();
        // The date rules apply only to the confirm operation. A failed rule shows a message and
        // cancels the operation, so afterDoOperation never reports success.
        if ("donothing_confirm".equals(source.getOperateKey())) {
            String operation = getModel().getDataEntity().getString("operation");
            // 正常转正
            if (PositiveOperateEnum.NORMAL.getNumber().equals(operation)) {
                // The normal rule is that the start date is on or before the actual date, which is
                // before the plan end date. The plan end check is skipped when there is no plan
                // end date.
                Date realPosDate = dataEntity.getDate("realpositivedate");
                Date planEndDate = dataEntity.getDate("planenddate");
                Date realStartDate = dataEntity.getDate("realstartdate");
                // 实际转正日期须不早于试用实际开始日期，且早于任期计划结束日期（如有）
                if (HRDateTimeUtils.dayAfter(realStartDate, realPosDate) || (!Objects.isNull(planEndDate) && !HRDateTimeUtils.dayBefore(realPosDate, planEndDate))) {
                    getView().showTipNotification(ResManager.loadKDString("实际转正日期必须小于任期计划结束日期（如有），大于等于试用实际开始日期。", "ConfirmApplyPlugin_2", "tdc-cadm-formplugin"));
                    args.setCancel(true);
                }
            } else if (PositiveOperateEnum.ADVANCED.getNumber().equals(operation)) {
                // 提前转正
                Date realStartDate = dataEntity.getDate("realstartdate");
                // The advanced rule rejects an actual date before the start date, and also an
                // actual date on or after the pre-confirmation date, through the "before" and
                // "equals" checks.
                Date realPosDate = dataEntity.getDate("realpositivedate");
                Date prePosDate = dataEntity.getDate("prepositivedate");
                // 实际转正日期须不早于实际开始日期，且早于预转正日期
                if (HRDateTimeUtils.dayBefore(realPosDate, realStartDate) || HRDateTimeUtils.dayBefore(prePosDate, realPosDate) || HRDateTimeUtils.dayEquals(prePosDate, realPosDate)) {
                    getView().showTipNotification(ResManager.loadKDString("实际转正日期必须小于预转正日期，大于等于试用实际开始日期。", "ConfirmApplyPlugin_3", "tdc-cadm-formplugin"));
                    args.setCancel(true);
                }
            }else if (PositiveOperateEnum.DELAY.getNumber().equals(operation)){
                // 延长预转正
                // 预转正日期<=延长预转正日期且延长预转正日期小于或等于任期计划结束日期
                Date prePosDate = dataEntity.getDate("prepositivedate");
                Date planEndDate = dataEntity.getDate("planenddate");
                Date delayPrePosDate = dataEntity.getDate("delaypreposdate");
                // The delayed date may not come before the pre-confirmation date. It may not pass
                // the plan end date, and that check runs only when a plan end date exists.
                if (HRDateTimeUtils.dayAfter(prePosDate, delayPrePosDate) || (!Objects.isNull(planEndDate) &&  HRDateTimeUtils.dayBefore(planEndDate, delayPrePosDate))) {
                    getView().showErrorNotification(ResManager.loadKDString("延长预转正日期必须小于任期计划结束日期（如有），大于预转正日期。", "ConfirmApplyPlugin_1", "tdc-cadm-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        if (args.getOperationResult().isSuccess() && "donothing_confirm".equals(args.getOperateKey())) {
            // The parent gets every field of the form data, including the operation and the dates
            // it picks.
            getView().returnDataToParent(HRDynamicObjectUtils.convertDynamicObjectToMap(getModel().getDataEntity()));
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        super.propertyChanged(args);
        String changeName = args.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        // When the operation changes, the rules used at binding are applied again. A tip is then
        // added that matches the new operation: the normal and advanced tips go on the actual date
        // field, the delay tip goes on the delayed date field.
        if ("operation".equals(changeName)){
            String operation = dataEntity.getString("operation");
            DateEdit realPosDate = (DateEdit) this.getControl("realpositivedate");
            realPosDate.setMustInput(PositiveOperateEnum.NORMAL.getNumber().equals(operation) ||
                    PositiveOperateEnum.ADVANCED.getNumber().equals(operation));
            DateEdit delayPreDate = (DateEdit) this.getControl("delaypreposdate");
            delayPreDate.setMustInput(PositiveOperateEnum.DELAY.getNumber().equals(operation));
            Date planEndDate = dataEntity.getDate("planenddate");
            Date realStartDate = dataEntity.getDate("realstartdate");
            String realStartDateStr = HRDateTimeUtils.format(realStartDate, "yyyy-MM-dd");
            if (PositiveOperateEnum.NORMAL.getNumber().equals(operation)) {
                String planEndDateStr =  Objects.isNull(planEndDate) ? "" : ResManager.loadKDString("<任期计划结束日期（{0}）", "ConfirmApplyPlugin_6", "tdc-cadm-formplugin", HRDateTimeUtils.format(planEndDate, "yyyy-MM-dd"));
                setTips(realPosDate, ResManager.loadKDString("试用实际开始日期（{0}）<=实际转正日期{1}", "ConfirmApplyPlugin_5", "tdc-cadm-formplugin", realStartDateStr, planEndDateStr));
            }
            if (PositiveOperateEnum.ADVANCED.getNumber().equals(operation)) {
                setTips(realPosDate, ResManager.loadKDString("试用实际开始日期（{0}）<=实际转正日期<预转正日期", "ConfirmApplyPlugin_4", "tdc-cadm-formplugin", realStartDateStr));
            }
            if (PositiveOperateEnum.DELAY.getNumber().equals(operation)){
                String planEndDateStr =  Objects.isNull(planEndDate) ? "" : ResManager.loadKDString("<=任期计划结束日期（{0}）", "ConfirmApplyPlugin_7", "tdc-cadm-formplugin", HRDateTimeUtils.format(planEndDate, "yyyy-MM-dd"));
                setTips(delayPreDate, ResManager.loadKDString("预转正日期<延长预转正日期{0}", "ConfirmApplyPlugin_8", "tdc-cadm-formplugin", planEndDateStr));
            }
        }
        // These fields come in as a pair, so the date is worked out only once both are set.
        if (LISTEN_FIELDS.contains(changeName)) {
            // 预转正日期
            Date prePosDate = dataEntity.getDate("prepositivedate");
            // 预转正单位
            String planUnit = dataEntity.getString("planunit");
            // 预转正数值
            int planNum = dataEntity.getInt("plannumber");
            // A zero number or an empty unit stops the calculation, so the delayed date keeps its
            // current value. When both are set, the pre-confirmation date is moved forward by the
            // number in the unit's Calendar field. For example, unit MONTH with number 3 gives a
            // date three months after the pre-confirmation date. The result is written to
            // "delaypreposdate" and a success notice is shown.
            if (HRStringUtils.isEmpty(planUnit) || planNum == 0) {
                return;
            }
            // 计算延长预转正日期
            Calendar delayPrePosDate = Calendar.getInstance();
            // 设置预转正日期
            delayPrePosDate.setTime(prePosDate);
            // 预转正日期加预转正数值
            delayPrePosDate.add(FIELD.get(planUnit), planNum);
            // 更新延长预转正日期
            getModel().setValue("delaypreposdate", delayPrePosDate.getTime());
            // 提示信息
            getView().showSuccessNotification(ResManager.loadKDString("已更新预转正日期。", "ConfirmApplyPlugin_0", "tdc-cadm-formplugin"));
        }
    }

    /**
     * Builds a hover text tip from an already localized string and attaches it to the given date
     * control. Both the actual date and the delayed date fields use it.
     */
    private void setTips(DateEdit realPosDate, String localeValue){
        LocaleString localeString = new LocaleString();
        localeString.setLocaleValue(localeValue);
        Tips tips = new Tips();
        tips.setContent(localeString);
        tips.setType("text");
        tips.setTriggerType("hover");
        realPosDate.addTips(tips);
    }
}
