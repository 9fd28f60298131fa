/*
 * Lets the user pick an examination plan for a probation tenure, shows that plan's entries with
 * the cooperating handlers worked out for each one, and returns the chosen plan to the parent
 * form. The parent passes four custom params: the allowed plan ids, a Base64-serialized tenure
 * object, and an "isRestartExamCoop" flag that shows or hides a field. beforeBindData first
 * restricts and defaults the plan field, then fills the entry grid. Each later change of the plan
 * rebuilds the grid through the same routine. A successful confirm sends the plan's source version
 * id back to the parent and closes the form.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;

/**
 * 发起转正考核
 */
public class StartExpedPlugin extends HRDynamicFormBasePlugin {

    /**
     * One static service instance is shared by every form instance; it loads the latest plan data
     * and resolves handlers for each scene.
     */
    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The org is copied from the parent view's model, so this form only works when opened from
        // a parent that has an "org" field.
        getModel().setValue("org", getView().getParentView().getModel().getValue("org"));
        // The cast to primitive boolean means the parent must always supply this param.
        boolean isRestartExamCoop = (boolean) getView().getFormShowParameter().getCustomParam("isRestartExamCoop");
        if (!isRestartExamCoop){
            getView().setVisible(false, "repeatstartexplore");
        }
        // The order matters: the filter and default plan must be set first, or the entry load that
        // follows finds no plan and returns without doing anything.
        setExpedPlanFilterAndDefaultVal();
        showExpedPlanEntryByExamPlanId();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Only a change of the plan reloads the grid; edits to other fields leave the entries as
        // they are.
        if ("expedplan".equals(key)){
            showExpedPlanEntryByExamPlanId();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("donothing_confirm".equals(operateKey) && args.getOperationResult().isSuccess()){
            Map<String, Object> returnData = new HashMap<>(16);
            // The value returned is the plan's "sourcevid", not its row id, so the parent gets the
            // plan's source version.
            long examPlanSourceVid = getModel().getDataEntity().getDynamicObject("expedplan").getLong("sourcevid");
            returnData.put("expedplan", examPlanSourceVid);
            returnData.put("success", true);
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    private void setExpedPlanFilterAndDefaultVal(){
        // The lookup is limited to the ids the parent passes. The first id becomes the default, so
        // the list must not be empty when no plan is preset.
        List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("expedplan");
        BasedataEdit examPlanEdit =  getView().getControl("expedplan");
        examPlanEdit.setQFilter(new QFilter("id", "in", ids));
        Object examPlan = getModel().getValue("expedplan");
        if (examPlan == null){
            getModel().setValue("expedplan", ids.get(0));
        }
    }

    private void showExpedPlanEntryByExamPlanId(){
        DynamicObject examPlan = getModel().getDataEntity().getDynamicObject("expedplan");
        // With no plan selected, the grid is left untouched.
        if (examPlan == null){
            return;
        }
        Long examPlanId = examPlan.getLong("id");
        //查询实体最新的数据
        DynamicObject examPlanQ = expedService.queryExamPlanByExamPlanId(examPlanId);
        //加载数据到界面
        loadExamPlanEntry(examPlanQ);
    }

    /**
     * 根据当前界面的考核计划，重新设置下面的考核计划明细
     * @param examPlan  考核计划
     */
    private void loadExamPlanEntry(DynamicObject examPlan){
        String tenureData = (String) getView().getFormShowParameter().getCustomParam("tenure");
        // The tenure is rebuilt from Base64, and its creator is taken from the parent's data
        // before handlers are resolved from the plan and the tenure.
        DynamicObject tenureDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(tenureData);
        tenureDy.set("creator", getView().getParentView().getModel().getDataEntity().get("creator"));
        Map<String, List<Long>> sceneHandlerMap = expedService.getExamCoopHandlerMap(examPlan, tenureDy);

        // Clearing the grid first stops rows from piling up when the plan changes. The new rows
        // then match the plan's entries one to one by index.
        getModel().deleteEntryData("examplanentry");
        DynamicObjectCollection examPlanEntryRows = examPlan.getDynamicObjectCollection("examplanentry");
        int [] indexArr = getModel().batchCreateNewEntryRow("examplanentry", examPlanEntryRows.size());
        // When no scene has handlers, OK and Cancel are hidden and only Close is shown, so nothing
        // can be confirmed.
        boolean isSetVisible = sceneHandlerMap.size() != 0;
        getView().setVisible(isSetVisible, "btn_ok", "btn_cancel");
        getView().setVisible(!isSetVisible, "btn_close");
        boolean isVisible = false;
        for (int i = 0; i < indexArr.length; i++) {
            DynamicObject row =  examPlanEntryRows.get(i);
            Long itemGroupId = row.getDynamicObject("itemgroup").getLong("id");
            DynamicObjectCollection examItems = row.getDynamicObjectCollection("planexamitem");
            getModel().setValue("itemgroup", itemGroupId, indexArr[i]);
            getModel().setValue("planexamitem", examItems.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).toArray(), indexArr[i]);
            String policyNumber = HRDyObjectPropUtil.getString(row.getDynamicObject("handlerpolicy"), "number");
            // Handlers are looked up by the row's handler policy number. A row whose policy has no
            // handlers keeps an empty cooperating-handler cell and sets a flag that shows the
            // "emptyhandler" hint.
            List<Long> coopHandlerIds = sceneHandlerMap.get(policyNumber);
            if (!CollectionUtils.isEmpty(coopHandlerIds)){
                getModel().setValue("coophandler", coopHandlerIds.toArray(), indexArr[i]);
            }else {
                isVisible = true;
            }
        }
        // The hint shows if even one row lacks handlers.
        getView().setVisible(isVisible, "emptyhandler");
        getView().updateView("examplanentry");
    }
}
