/*
 * Drives the cadre probation and confirmation form. Before binding, it loads the tenure record to
 * set two info flags and embeds a read-only person card. It also renders each exped bill into
 * panels it builds at runtime, and orders the history card entry newest first. Four button
 * operations are validated in afterDoOperation, which opens a dialog whose close callback carries
 * the operation key. closedCallBack then writes the dialog's returned map into the tenure or exped
 * bill and refreshes the form. preOpenForm sets the window caption from the person's name.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveOperateEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;

/**
 * 试用及转正表单插件
 *
 */
public class ProbationManageEdit extends HRDynamicFormBasePlugin {

	/**
	 * Services are held in static fields, so every instance of this plugin shares them.
	 */
	private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);
	private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);
	private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
	private static final TenureFormService tenureFormService = FormServiceFactory.getService(TenureFormService.class);
	/**
	 * Operation keys this plugin reacts to. closedCallBack filters action ids against the same
	 * list, because each dialog's CloseCallBack is created with the operation key as its action
	 * id.
	 */
	private static final List<String> operateKeyList = Lists.newArrayList("donothing_exped", "donothing_stopexped", "donothing_finishexped", "donothing_apply");

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The form is opened with the tenure id as its primary key, and every query below uses
		// that id.
		Object tenureId = ((BaseShowParameter) getView().getFormShowParameter()).getPkId();

		DynamicObject tenure = tenureService.queryTenureOneById("id,positiveentryentity", tenureId);
		// True when the tenure already has at least one positive entry row.
		getModel().setValue("ispositiveinfo", tenure.getDynamicObjectCollection("positiveentryentity").size() > 0);

		// 根据任期id查询考察单据
		DynamicObject[] expedBills = expedService.queryOriByTenureIdOrderByTime("id,createtime,expedplan,expedcomment,expedresult,expedcoopratio,expedstatus", tenureId);
		// Bills come back ordered by time, so panel index i follows that order in showExpedInfo.
		boolean existExploreData = expedBills.length > 0;
		getModel().setValue("isexpedinfo", existExploreData);

		// 刷新数据标记
		getModel().setDataChanged(false);

		// 设置申请按钮显隐
		String positiveStatus = getModel().getDataEntity().getString("positivestatus");
		// The same two statuses are checked again in afterDoOperation before the apply window opens.
		getView().setVisible(PositiveStatusEnum.TODO.getNumber().equals(positiveStatus) || PositiveStatusEnum.DELAY.getNumber().equals(positiveStatus), "positivebtn");
		// The person card is embedded first; exped panels are only built when bills exist.
		buildPerInfoCard(tenureId);
		if (existExploreData) {
			showExpedInfo(expedBills);
		}

		CardEntry cardEntry = getControl("proentryentity");
		DynamicObjectCollection entryEntity = getModel().getDataEntity().getDynamicObjectCollection("proentryentity");
		// Sorting needs at least two rows. The "line" child of the last row index is hidden before
		// reordering.
		if (entryEntity.size() > 1) {
			cardEntry.setChildVisible(false, entryEntity.size() - 1, "line");
			// 按照发生时间 倒序
			for (int i = 0; i < entryEntity.size() - 1; i++) {
				for (int j = 0; j < entryEntity.size() - i - 1; j++) {
					Date date1 = entryEntity.get(j).getDate("entryoperationdate");
					Date date2 = entryEntity.get(j + 1).getDate("entryoperationdate");
					if (date1.before(date2)) {
						getModel().moveEntryRowDown("proentryentity", j);
					}
				}
			}
			// Pushes the reordered rows to the client.
			getView().updateView("proentryentity");
		}

	}

	/**
	 * 显示考察单据
	 *
	 * @param expedBills 考察单据
	 */
	private void showExpedInfo(DynamicObject[] expedBills) {
		// One child panel keyed "expedbillinfo" plus index is added per bill. The parent's
		// metadata must be replaced before the second loop, because showExpedBill targets those
		// child keys.
		FlexPanelAp parentPanelAp = cadmFormService.createFlexPanelAp("expedbillinfo");
		for (int i = 0; i < expedBills.length; i++) {
			String targetKey = "expedbillinfo" + i;
			FlexPanelAp flexPanelAp = cadmFormService.createFlexPanelAp(targetKey);
			parentPanelAp.getItems().add(flexPanelAp);
		}
		getView().updateControlMetadata("expedbillinfo", parentPanelAp.createControl());
		for (int i = 0; i < expedBills.length; i++) {
			String targetKey = "expedbillinfo" + i;
			tenureFormService.showExpedBill(getView(), expedBills[i].getLong("id"), targetKey);
		}
	}

	/**
	 * 构建个人信息卡片
	 *
	 * @param tenureId 任期记录id
	 */
	private void buildPerInfoCard(Object tenureId) {
		// Shows cadm_perbaseinfo inside the "probationhead" container in view mode. The tenure id
		// is passed as the custom parameter "tenure".
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cadm_perbaseinfo");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("probationhead");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCustomParam("tenure", tenureId);
		getView().showForm(showParameter);
	}



	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Any operation outside the list falls through to the base class only.
		if (!operateKeyList.contains(operateKey)) {
			return;
		}
		DynamicObject dataEntity = getModel().getDataEntity();
		Object pkValue = dataEntity.getPkValue();
		// Dialogs open only when the operation itself succeeded.
		if (args.getOperationResult().isSuccess()) {

			if ("donothing_apply".equals(operateKey)) {
				// Status is read from the current model, not reloaded. Any status other than
				// delayed or to-do stops with an error.
				if (!PositiveStatusEnum.DELAY.getNumber().equals(dataEntity.getString("positivestatus"))
					&& !PositiveStatusEnum.TODO.getNumber().equals(dataEntity.getString("positivestatus"))) {
					getView().showErrorNotification(ResManager.loadKDString("只可为待转正、延期转正的员工发起确认转正结果。", "ProbationManageEdit_0", "tdc-cadm-formplugin"));
					return;
				}
				// Person id and the three dates prefill the confirmation dialog. Its result
				// returns through closedCallBack under "donothing_apply".
				Map<String, Object> paramMap = Maps.newHashMap();
				paramMap.put("person", dataEntity.getDynamicObject("person").getLong("id"));
				paramMap.put("prepositivedate", dataEntity.getDate("prepositivedate"));
				paramMap.put("planenddate", dataEntity.getDate("planenddate"));
				paramMap.put("realstartdate", dataEntity.getDate("realstartdate"));
				tenureFormService.showApplyWindow(getView(), paramMap, new CloseCallBack(this, operateKey));
			} else if ("donothing_exped".equals(operateKey)) {
				Map<String, Object> params = Maps.newHashMap();
				// This dialog gets no close callback, so closedCallBack never receives this key.
				params.put("person", dataEntity.getLong("person.id"));
				params.put("tenure", dataEntity.getPkValue());
				tenureFormService.showExploreWindow(getView(), params);
			} else if ("donothing_finishexped".equals(operateKey)) {
				// Finishing is allowed only while expedstatus is TO_BE_EXAMINE or IN_EXAMINE.
				if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))
					&& !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))) {
					getView().showErrorNotification(ResManager.loadKDString("只可对待启动、考察中的数据执行完成考察操作。", "ProbationManageEdit_1", "tdc-cadm-formplugin"));
					return;
				}
				// The finish window receives the primary key of the tenure's newest exped bill.
				DynamicObject beHandleExpedDy = expedService.queryNewestExpedOneByTenureId("id", pkValue);
				tenureFormService.showFinishWindow(getView(), beHandleExpedDy.getPkValue(), new CloseCallBack(this, operateKey));
			} else if ("donothing_stopexped".equals(operateKey)) {
				if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))
					&& !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))) {
					getView().showErrorNotification(ResManager.loadKDString("只可对待启动、考察中的数据执行终止考察操作。", "ProbationManageEdit_2", "tdc-cadm-formplugin"));
					return;
				}
				// The terminate window receives only the person's name. The reason comes back in
				// the returned map.
				tenureFormService.showTerminateWindow(getView(), dataEntity.get("person.name"), new CloseCallBack(this, operateKey));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent callBackEvent) {
		super.closedCallBack(callBackEvent);
		String actionId = callBackEvent.getActionId();
		Object returnData = callBackEvent.getReturnData();

		if (!operateKeyList.contains(actionId)) {
			return;
		}

		Object pkValue = getModel().getDataEntity().getPkValue();
		if ("donothing_apply".equals(actionId)) {
			// A dialog closed without returning a Map leaves the tenure untouched.
			if (returnData instanceof Map) {
				// The tenure is reloaded from the service with the entry and status fields that
				// are written below. The model's copy is not used for this.
				DynamicObject tenureDy = tenureService.queryTenureOneById("id,positiveentryentity,positiveentryentity.operation,positiveentryentity.operationdate,positiveentryentity.planunit,positiveentryentity.opinion,positiveentryentity.plannumber,positiveentryentity.prepositivedateentry,tenurestatus,positivestatus,realpositivedate,prepositivedate", pkValue);
				String operation = (String) ((Map) returnData).get("operation");
				DynamicObjectCollection positiveEntryEntity = tenureDy.getDynamicObjectCollection("positiveentryentity");
				// Every confirmed result appends one history row, whatever the operation value.
				DynamicObject entry = positiveEntryEntity.addNew();
				// currDate is today's date without time and is used for the date comparisons. The
				// entry's operationdate keeps the full current timestamp.
				Date currDate = HRDateTimeUtils.truncateDate(new Date());
				entry.set("operation", operation);
				entry.set("operationdate", new Date());// 操作日期
				entry.set("opinion", ((Map) returnData).get("opinion"));
				if (HRStringUtils.equals(operation, PositiveOperateEnum.NORMAL.getNumber())) {// 正常转正 转正状态：未到转正日期，已转正
					Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");
					tenureDy.set("realpositivedate", realPositiveDate);// 实际转正日期
					// A real confirmation date still in the future leaves the status INEFFECTIVE.
					// Otherwise the record becomes DONE and the tenure status ASSUME.
					if (HRDateTimeUtils.dayAfter(realPositiveDate, currDate)) {// 未到转正日期
						tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
					} else {// 已转正
						tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
						tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
					}
				} else if (HRStringUtils.equals(operation, PositiveOperateEnum.ADVANCED.getNumber())) {// 提前转正
					Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");
					tenureDy.set("realpositivedate", realPositiveDate);// 实际转正日期
					// A date equal to today compares as 0 and counts as reached. For example, a
					// date two days ahead gives a positive result and stays INEFFECTIVE.
					if (realPositiveDate.compareTo(currDate) <= 0) {
						tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
						tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
					} else {
						tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
					}
				} else if (HRStringUtils.equals(operation, PositiveOperateEnum.DELAY.getNumber())) {// 延期转正 转正状态：延期转正
					// The delay period (number and unit) and the new expected date go on the
					// entry. The same date replaces the tenure's prepositivedate, and the status
					// becomes DELAY.
					entry.set("plannumber", ((Map) returnData).get("plannumber"));
					entry.set("planunit", ((Map) returnData).get("planunit"));
					entry.set("prepositivedateentry", ((Map) returnData).get("delaypreposdate"));
					tenureDy.set("prepositivedate", ((Map) returnData).get("delaypreposdate"));
					tenureDy.set("positivestatus", PositiveStatusEnum.DELAY.getNumber());
				} else if (HRStringUtils.equals(operation, PositiveOperateEnum.REFUSE.getNumber())) {// 拒绝转正 转正状态：已拒绝转正
					// Refusal only changes the status. An unrecognised operation value adds the
					// history row and changes no status.
					tenureDy.set("positivestatus", PositiveStatusEnum.REFUSE.getNumber());
				}
				// Saves first, then the refresh operation reloads the form with the new status.
				tenureService.update(tenureDy);
				getView().showSuccessNotification(ResManager.loadKDString("确认转正结果考察操作成功。", "ProbationManageEdit_4", "tdc-cadm-formplugin"));
				getView().invokeOperation("refresh");
			}
		}
		if ("donothing_finishexped".equals(actionId) && returnData instanceof Map) {
			// The finish dialog reports "success" in its map. Only a true value completes the
			// exped bill for this tenure.
			Boolean success = (Boolean) ((Map) returnData).get("success");
			if (success) {
				expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null, pkValue, 0L);
				getView().showSuccessNotification(ResManager.loadKDString("完成考察操作成功。", "ProbationManageEdit_5", "tdc-cadm-formplugin"));
				getView().invokeOperation("refresh");
			}
		}
		if ("donothing_stopexped".equals(actionId) && returnData instanceof Map) {
			Boolean success = (Boolean) ((Map) returnData).get("success");
			if (success) {
				// Termination also passes the returned "terminatereason" to the service.
				expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED, ((Map) returnData).get("terminatereason"), pkValue, 0L);
				getView().showSuccessNotification(ResManager.loadKDString("终止考察操作成功。", "ProbationManageEdit_6", "tdc-cadm-formplugin"));
				getView().invokeOperation("refresh");
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		// 标题
		BaseShowParameter showParameter = (BaseShowParameter) args.getFormShowParameter();
		// The primary key is cast to Long. A null or zero key means there is no saved record, so
		// the default caption is kept.
		Long pkId = (Long) showParameter.getPkId();

		if (!Objects.isNull(pkId) && pkId != 0L) {
			DynamicObject dynamicObject = tenureService.queryTenureOriginalOneById("person.name", pkId);
			// The caption template takes the person's name in place of %s.
			showParameter.setCaption(ResManager.loadKDString("干部试用及转正-%s", "ProbationManageEdit_3", "tdc-cadm-formplugin", dynamicObject.getString("person.name")));
		}

	}

}
