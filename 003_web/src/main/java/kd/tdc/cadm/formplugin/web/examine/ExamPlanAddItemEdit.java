/*
 * Runs the dialog in which exam items are picked for an exam plan. When the dialog opens, each
 * item id passed in by the caller fills one entry row. On the confirm button the chosen rows are
 * grouped by each item's group and handed back to the caller, and then the dialog closes.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.common.bo.NodeBo;
import kd.tdc.cadm.common.constants.ExamPlanConstants;

/**
 * 考察方案-选择考察项 弹窗插件
 * The entry itementry starts with the items already on the plan (custom param selectitemid); the user adds and
 * removes rows. "sure" returns the groups of the chosen items in order (entryparentid) and the items of each group
 * (entryitemmap).
 */
public class ExamPlanAddItemEdit extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button is registered, so click reacts to no other control.
        this.addClickListeners(ExamPlanConstants.SURE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        @SuppressWarnings("unchecked")
        List<String> itemIds =
                (List<String>)this.getView().getFormShowParameter().getCustomParam(ExamPlanConstants.PARAM_SELECT_ITEM_ID);
        // With no preselected ids the entry stays empty.
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        // Rows are created in one batch and filled by index, so row i gets item i; each id must be
        // a numeric string, since it is parsed with Long.valueOf.
        int[] rows = this.getModel().batchCreateNewEntryRow(ExamPlanConstants.ITEM_ENTRY, itemIds.size());
        for (int i = 0; i < rows.length; i++) {
            this.getModel().setValue(ExamPlanConstants.ENTRY_FIELD_EXAM_ITEM, Long.valueOf(itemIds.get(i)), rows[i]);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (ExamPlanConstants.SURE.equals(source.getKey())) {
            this.returnChosenItems();
        }
    }

    private void returnChosenItems() {
        // Group ids are kept in first-seen order because the HashMap below keeps none. Example:
        // items A (group 1), B (group 2) and C (group 1) give [1, 2] with 1→[A, C] and 2→[B].
        List<String> parentIdList = new ArrayList<>();
        Map<String, List<NodeBo>> examItemTreeNodeMap = new HashMap<>(16);
        for (DynamicObject row : this.getModel().getEntryEntity(ExamPlanConstants.ITEM_ENTRY)) {
            DynamicObject examItem = row.getDynamicObject(ExamPlanConstants.ENTRY_FIELD_EXAM_ITEM);
            // 未选择考察项的行不返回
            if (examItem == null) {
                continue;
            }
            DynamicObject group = examItem.getDynamicObject(ExamPlanConstants.GROUP);
            String groupId = String.valueOf(group.getLong("id"));
            if (!examItemTreeNodeMap.containsKey(groupId)) {
                parentIdList.add(groupId);
                examItemTreeNodeMap.put(groupId, new ArrayList<>());
            }
            // Each node carries the group's id and name together with the item's id and name.
            examItemTreeNodeMap.get(groupId).add(new NodeBo(groupId, group.getString("name"),
                    String.valueOf(examItem.getLong("id")), examItem.getString("name")));
        }
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put(ExamPlanConstants.PARAM_ENTRY_PARENT_ID, parentIdList);
        returnData.put(ExamPlanConstants.PARAM_ENTRY_ITEM_MAP, examItemTreeNodeMap);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
