/*
 * Rebuilds the exam plan's "examplanentry" grid from a modal exam item picker. When the
 * donothing_addentry operation succeeds, the ids of the items already chosen in the grid are
 * passed to the cadm_examplanadditem modal. When that modal closes with the same action id, its
 * returned group ids and per-group item nodes replace every row. Before the rows are deleted, each
 * row's way, policy, scene and SLA are saved by item group id. A group that comes back gets those
 * values again, while a new group starts without them.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.common.bo.NodeBo;

public class ExamPlanEdit extends HRCoreBaseBillEdit {

	private static final Log LOG = LogFactory.getLog(ExamPlanEdit.class);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// Only a successful result opens the picker; a null or failed result does nothing.
		if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			if ("donothing_addentry".equals(operateKey)) {
				List<String> examItemIds = this.getEntryExamItemId();
				this.showExamItemList(examItemIds);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the close of the picker opened by showExamItemList is handled here; any other
		// action id stops after the superclass call.
		if (!"donothing_addentry".equals(actionId)) {
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
		// A picker closed without returned data leaves the grid as it is.
		if (CollectionUtils.isEmpty(returnData)) {
			LOG.info("ExamPlanEdit.closedCallBack: returnData is empty.");
			return;
		}

		@SuppressWarnings("unchecked")
		List<String> parentIdList = (List<String>)returnData.get("entryparentid");
		LOG.info(MessageFormat.format("ExamPlanEdit.closedCallBack: groupIds return are {0}", String.valueOf(parentIdList)));
		@SuppressWarnings("unchecked")
		Map<String, List<NodeBo>> examItemTreeNodeMap = (Map<String, List<NodeBo>>)returnData.get("entryitemmap");

		// This must run before insertExamPlanEntry, because that method deletes all rows and the
		// old values would then be lost.
		Map<Long, Map<String, Object>> entryDataMap = this.getExamPlanEntryRowValue();
		this.insertExamPlanEntry(parentIdList, examItemTreeNodeMap, entryDataMap);
	}

	/**
	 * Flattens every row's multi-select "planexamitem" into one list of id strings. For example,
	 * rows holding 2 and 3 items give 5 ids; an item chosen in two rows appears twice.
	 */
	private List<String> getEntryExamItemId() {
		DynamicObjectCollection examPlanEntry = this.getModel().getEntryEntity("examplanentry");
		// 获取考察项id
		return examPlanEntry.stream().flatMap(e -> e.getDynamicObjectCollection("planexamitem")
						.stream().map(i -> String.valueOf(HRDyObjectPropUtil.getId(i.getDynamicObject("fbasedataid")))))
						.collect(Collectors.toList());
	}

	private void showExamItemList(List<String> examItemIds) {
		// 显示考察项
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("selectitemid", examItemIds);
		showParameter.setFormId("cadm_examplanadditem");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id set here is the one closedCallBack checks, which links the modal's close
		// to the grid rebuild.
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_addentry"));
		showParameter.setCaption(ResManager.loadKDString("考察项", "ExamPlanEdit_0", "tdc-cadm-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}

	private void insertExamPlanEntry(List<String> parentIdList, Map<String, List<NodeBo>> examItemTreeNodeMap,
			Map<Long, Map<String, Object>> entryDataMap) {
		// An empty or null group list returns before deleting, so the existing rows survive.
		if (CollectionUtils.isEmpty(parentIdList)) {
			return;
		}

		// New row i is filled from parentIdList index i, so the row order follows the order the
		// picker returned.
		this.getModel().deleteEntryData("examplanentry");
		int[] newEntryRow =
				this.getModel().batchCreateNewEntryRow("examplanentry", parentIdList.size());
		// All setValue calls sit between beginInit and endInit; the cache update and grid refresh
		// afterwards show the rebuilt rows.
		this.getModel().beginInit();
		for (int i = 0; i < newEntryRow.length; i++) {
			// Converted to Long to match the Long keys built by getExamPlanEntryRowValue.
			Long groupId = Long.valueOf(parentIdList.get(i));
			// Every returned group id is expected to have a node list under the same string key in
			// examItemTreeNodeMap; each node id becomes a Long for the multi-select field.
			Object[] itemIds = examItemTreeNodeMap.get(parentIdList.get(i)).stream()
					.map(nodeBo -> Long.valueOf((nodeBo).getId())).toArray();
			this.getModel().setValue("itemgroup", groupId, newEntryRow[i]);
			this.getModel().setValue("planexamitem", itemIds, newEntryRow[i]);

			Map<String, Object> oldDataMap = entryDataMap.get(groupId);
			// A group that had no row before has nothing saved, so its row keeps only the group
			// and its items.
			if (CollectionUtils.isEmpty(oldDataMap)) {
				continue;
			}
			// 重新赋值回考察方案
			Object planExamWayId = oldDataMap.get("planexamway");
			Object handlerPolicyId = oldDataMap.get("handlerpolicy");
			Object handlerSceneId = oldDataMap.get("handlerscene");
			Object examSla = oldDataMap.get("examsla");

			this.getModel().setValue("planexamway", planExamWayId, newEntryRow[i]);
			this.getModel().setValue("handlerpolicy", handlerPolicyId, newEntryRow[i]);
			this.getModel().setValue("handlerscene", handlerSceneId, newEntryRow[i]);
			this.getModel().setValue("examsla", examSla, newEntryRow[i]);
		}
		this.getModel().endInit();
		this.getModel().updateCache();
		this.getView().updateView("examplanentry");
	}

	/**
	 * 获取当前的考察方案值
	 */
	private Map<Long, Map<String, Object>> getExamPlanEntryRowValue() {
		DynamicObjectCollection examPlanEntry = this.getModel().getEntryEntity("examplanentry");
		// Keyed by item group id: if two rows share a group, the later row's values overwrite the
		// earlier ones.
		Map<Long, Map<String, Object>> entryDataMap = new HashMap<>(16);
		Map<String, Object> rowDataMap;
		for (DynamicObject entryRow : examPlanEntry) {
			rowDataMap = new HashMap<>(16);
			Long itemGroupId = HRDyObjectPropUtil.getId(entryRow.getDynamicObject("itemgroup"));
			DynamicObjectCollection planExamItem =
					entryRow.getDynamicObjectCollection("planexamitem");
			rowDataMap.put("planexamitem", planExamItem);

			String planExamWay = entryRow.getString("planexamway");
			rowDataMap.put("planexamway", planExamWay);

			Long handlerPolicyId =
					HRDyObjectPropUtil.getId(entryRow.getDynamicObject("handlerpolicy"));
			rowDataMap.put("handlerpolicy", handlerPolicyId);

			Long handlerSceneId =
					HRDyObjectPropUtil.getId(entryRow.getDynamicObject("handlerscene"));
			rowDataMap.put("handlerscene", handlerSceneId);

			BigDecimal examSla = entryRow.getBigDecimal("examsla");
			rowDataMap.put("examsla", examSla);
			entryDataMap.put(itemGroupId, rowDataMap);
		}
		return entryDataMap;
	}
}
