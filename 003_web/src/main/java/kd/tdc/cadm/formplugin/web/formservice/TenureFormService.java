/*
 * Opens the forms of the tenure process from a parent view. These are a new cadm_expedbill bill in
 * a main tab; modal apply, terminate and finish dialogs whose results return through the caller's
 * CloseCallBack; and a read-only bill shown inside a container of the parent. Each method only
 * builds show parameters and calls showForm, passing the opener's data as custom parameters or a
 * primary key.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;

/**
 * 任期制表单插件公共表单服务工具类
 */
public class TenureFormService {

	/**
	 * Resolved once through ServiceFactory when the class loads, and shared by all instances.
	 */
	private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);

	public void showExploreWindow(IFormView view, Map<String, Object> params) {
		final BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cadm_expedbill");
		billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The caller's map is handed over as the custom parameters that the new bill reads its
		// initial values from.
		billShowParameter.setCustomParams(params);
		view.showForm(billShowParameter);
	}

	public void showApplyWindow(IFormView view, Map<String, Object> params, CloseCallBack closeCallBack) {
		final FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cadm_positive");
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.setCustomParams(params);
		view.showForm(showParameter);
	}

	public void showTerminateWindow(IFormView view, Object perName, CloseCallBack closeCallBack) {
		final FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cadm_stopexped");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//备注：只能在弹框表单之前setCloseCallBack而不能在之后setCloseCallBack
		showParameter.setCloseCallBack(closeCallBack);
		// Only the person name is passed; this dialog gets no primary key.
		showParameter.setCustomParam("name", perName);
		view.showForm(showParameter);
	}

	public void showFinishWindow(IFormView view, Object pkValue, CloseCallBack closeCallBack) {
		final BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		billShowParameter.setFormId("cadm_finishexped");
		// The finish dialog opens on the existing record identified by pkValue.
		billShowParameter.setPkId(pkValue);
		//备注：只能在弹框表单之前setCloseCallBack而不能在之后setCloseCallBack
		billShowParameter.setCloseCallBack(closeCallBack);
		view.showForm(billShowParameter);
	}

	public void showExpedBill(IFormView view, Object pkValue, String targetKey) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// InContainer needs targetKey to name a container control on the parent view; the bill is
		// shown there in view status.
		billShowParameter.getOpenStyle().setTargetKey(targetKey);
		billShowParameter.setStatus(OperationStatus.VIEW);
		billShowParameter.setFormId("cadm_expedbill_info");
		billShowParameter.setPkId(pkValue);
		view.showForm(billShowParameter);
	}

}
