/*
 * Starts an examination for an appointment. While data is being bound, the form copies the
 * caller's org into the model and hides the repeat-start flex unless the form was opened for a
 * repeat start. It then limits the exam plan picker to the caller's id list, defaults it to the
 * first id, and rebuilds the planned exam item entry from that plan. Changing the exam plan field
 * rebuilds the entry the same way. After a successful donothing_ok operation, the chosen plan's
 * sourcevid is returned to the parent page and the form closes. The caller supplies the org,
 * isRestartExamCoop, examplan and Base64-serialized nominatebill custom parameters.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;

/**
 * 任免发起考察 自定义表单插件
 */
public class StartExamEdit extends HRCoreBaseBillEdit {

    /**
     * Records, for each entry row, the handler policy number and the helper ids found for it.
     */
    private static final Log LOG = LogFactory.getLog(StartExamEdit.class);

    /**
     *重复发起考察 按钮flex
     */
    private static final String REPEAT_START_FLEX = "repeatstartexplore";

    /**
     * One service instance shared by all forms of this class; it queries the exam plan and works
     * out the helper ids for each scene.
     */
    private static final ExamineBillApplicationService examineBillApplicationService =
        ServiceFactory.getService(ExamineBillApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The filter and default for the exam plan must be set before the entry is loaded, so that
        // a newly opened form already has a plan to build rows from.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //set组织
        getModel().setValue("org", formShowParameter.getCustomParam("org"));

        //是否是重复发起考察创建的考察申请
        boolean isRestartExamCoop = (Boolean)formShowParameter.getCustomParam("isRestartExamCoop");
        //非重复发起考察，隐藏 计划考察事项中的 重复发起考察按钮
        if (!isRestartExamCoop) {
            // Only forms opened as a repeat start keep the repeat-start flex visible.
            getView().setVisible(Boolean.FALSE, REPEAT_START_FLEX);
        }

        //设置 考察方案 的过滤和默认值
        setExamPlanFilterAndDefaultVal();

        //如果存在当前考察方案，则显示计划考察事项行
        showExamPlanEntryByExamPlanId();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Only the examplan field triggers a reload, and the reload deletes all existing entry
        // rows before it rebuilds them for the new plan.
        if ("examplan".equals(key)) {
            //如果存在当前考察方案，则显示计划考察事项行
            showExamPlanEntryByExamPlanId();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        //点击确定且操作成功，将考察方案sourceVid作为返回父页面的参数
        if ("donothing_ok".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = new HashMap<>(16);
            //考察方案组主数据id
            Object examPlanSourceVid = getModel().getDataEntity().getDynamicObject("examplan").getLong("sourcevid");
            // The parent receives the plan's sourcevid under the key examplan, not the plan's own
            // id.
            returnData.put("examplan", examPlanSourceVid);
            getView().returnDataToParent(returnData);
            getView().close();
        }

    }

    /**
     * 设置 考察方案 的过滤和默认值
     */
    private void setExamPlanFilterAndDefaultVal() {
        // The caller passes the ids of the plans that may be chosen.
        List<Long> ids = (List<Long>)getView().getFormShowParameter().getCustomParam("examplan");
        //设置 考察方案 的过滤
        BasedataEdit examPlanEdit = getView().getControl("examplan");
        // The picker offers only plans whose id is in that list.
        examPlanEdit.setQFilter(new QFilter("id", "in", ids));

        //未选择考察方案时，默认取参数中的第一个
        Object examPlan = getModel().getValue("examplan");
        if (examPlan == null) {
            // A plan is defaulted only when none is set yet; for example, ids [11, 12] select plan
            // 11.
            getModel().setValue("examplan", ids.get(0));
        }
    }

    /**
     * 如果存在当前考察方案，则显示计划考察事项行
     */
    private void showExamPlanEntryByExamPlanId() {
        // When no plan is set, the entry and the buttons are left as they are.
        DynamicObject examPlan = getModel().getDataEntity().getDynamicObject("examplan");
        if (examPlan != null) {
            Long examPlanId = examPlan.getLong("id");
            //查询考察方案
            DynamicObject examPlanQ = examineBillApplicationService.queryExamPlanByExamPlanId(examPlanId);
            // The entry is filled from the plan freshly returned by the service, not from the
            // reference object bound to the field.
            loadExamPlanEntry(examPlanQ);
        }
    }

    /**
     * 加载 计划考察事项
     * 
     * @param examPlan 考察方案
     */
    private void loadExamPlanEntry(DynamicObject examPlan) {
        //提名单
        String nominateStr = (String)getView().getFormShowParameter().getCustomParam("nominatebill");
        // The nomination bill is decoded on every load and, together with the plan, tells the
        // service which helpers belong to which scene.
        DynamicObject nominateBill = (DynamicObject)SerializationUtils.deSerializeFromBase64(nominateStr);
        //场景下的协助人信息
        Map<String, List<Long>> sceneHandlerMap =
            examineBillApplicationService.getExamCoopHandlerMap(examPlan, nominateBill);

        //删除 计划考察事项的所有行
        getModel().deleteEntryData("examplanentry");

        // The number of rows in the plan decides how many entry rows are created.
        DynamicObjectCollection examPlanEntryRows = examPlan.getDynamicObjectCollection("examplanentry");
        // The returned row indexes line up with the plan rows, so indexArr[i] is the entry row for
        // examPlanEntryRows.get(i).
        int[] indexArr = getModel().batchCreateNewEntryRow("examplanentry", examPlanEntryRows.size());
        // 存在参加的场景，则显示 确认 按钮，
        boolean isSetVisible = false;
        // OK and Cancel are shown only when at least one scene has helpers; otherwise only Close
        // is shown.
        if (sceneHandlerMap.size() == 0) {
            isSetVisible = false;
        } else {
            isSetVisible = true;
        }
        this.getView().setVisible(isSetVisible, "btn_ok", "btn_cancel");
        this.getView().setVisible(!isSetVisible, "btn_close");

        //空协助人提示
        boolean isVisible = false;
        for (int i = 0; i < indexArr.length; i++) {
            DynamicObject row = examPlanEntryRows.get(i);

            // Each plan row must have an item group, since its id is read directly.
            Long itemGroupId = row.getDynamicObject("itemgroup").getLong("id");

            //考察事项
            DynamicObjectCollection examItems = row.getDynamicObjectCollection("planexamitem");

            //设置 考察事项组、考察事项
            getModel().setValue("itemgroup", itemGroupId, indexArr[i]);
            // The multi-select field is set to an array of the ids taken from each item's
            // fbasedataid.
            getModel().setValue("planexamitem",
                examItems.stream().map((item) -> item.getDynamicObject("fbasedataid").getLong("id")).toArray(),
                indexArr[i]);

            // The handler policy number is the key used to look up helpers in the scene map.
            String policyNumber = HRDyObjectPropUtil.getString(row.getDynamicObject("handlerpolicy"), "number");
            // This is null when the map has no entry for that policy number.
            List<Long> coopHandlerIds = sceneHandlerMap.get(policyNumber);
            LOG.info("policyNumber:{},coopHandlerIds：{}", policyNumber, coopHandlerIds);
            //自动获取到协助人则填入，否则显示空协助人提示
            if (!CollectionUtils.isEmpty(coopHandlerIds)) {
                getModel().setValue("coophandler", coopHandlerIds.toArray(), indexArr[i]);
            } else {
                // A single row without helpers is enough to show the empty-helper tip.
                isVisible = true;
            }
        }
        // The tip is set once, after all rows have been checked.
        getView().setVisible(isVisible, "emptyhandler");
        //刷新 计划考察事项
        this.getView().updateView("examplanentry");
    }

}
