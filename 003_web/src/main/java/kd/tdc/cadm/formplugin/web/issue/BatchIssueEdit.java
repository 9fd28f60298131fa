/*
 * Drives a dialog that collects one set of issue details (type, handler, result, time, appointment
 * notice document and options) for one or more source issue bills and hands them back to the form
 * that opened it. Before binding, the source bill ids come from the "ids" custom parameter. With
 * exactly one id, the fields are prefilled from that bill; otherwise only the handler is set to
 * the current user. On a successful "donothing_ok" operation it asks the parent view to run
 * "hassubmitperm" and, if that succeeds, returns the field values to the parent as a map and
 * closes.
 */
package kd.tdc.cadm.formplugin.web.issue;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueTypeEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.IssueFormService;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this plugin to the
 * appnoticedoc field.
 */
public class BatchIssueEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

	private final IssueFormService issueFormService = ServiceFactory.getService(IssueFormService.class);
	private final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
	private final IssueBillApplicationService issueBillApplicationService = ServiceFactory.getService(IssueBillApplicationService.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, clicks on these two keys would not reach click().
		this.addClickListeners("previewfile", "downloadfile");

		BasedataEdit noticeDocEdit = (BasedataEdit) this.getView().getControl("appnoticedoc");
		// From here on, beforeF7Select runs each time the notice document selector opens.
		noticeDocEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldName = beforeF7SelectEvent.getProperty().getName();
		// 任命通知文档
		if ("appnoticedoc".equals(fieldName)) {
			// Narrows the selectable notice documents to enabled ones bound to form
			// cadm_appointissue; each condition is added as its own filter.
			QFilter entityQFilter = new QFilter("formid.number", "=", "cadm_appointissue");
			QFilter isEnable = new QFilter("enable", "=", "1");
			beforeF7SelectEvent.addCustomQFilter(entityQFilter);
			beforeF7SelectEvent.addCustomQFilter(isEnable);
		}
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// 只选一行源单时默认带出源单的签发信息，否则签发办理人默认为当前用户
		// 获取表单参数
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// 获取自定义参数
		Map<String, Object> customParams = showParameter.getCustomParams();
		// If "ids" is missing, or holds zero or several ids, the else branch below runs and only
		// the handler is set.
		@SuppressWarnings("unchecked")
		List<Long> pkIds = (List<Long>) customParams.get("ids");
		// 只选择了一行源单
		if (pkIds != null && pkIds.size() == 1) {
			// Loads only the listed fields of the one source bill, and the first array element is
			// taken as that bill.
			DynamicObject[] issueBills = issueBillApplicationService.queryOriginalIssueBillById("issuetype,issuehandler,issueresult,issuetime,appnoticedoc,issueoptions,issuestatus", pkIds);
			DynamicObject issueBill = issueBills[0];

			// 签发类型
			String issueType = issueBill.getString("issuetype");
			if (HRStringUtils.isNotEmpty(issueType)) {
				this.getModel().setValue("issuetype", issueType);
			}
			// 签发办理人
			long issueHandlerId = issueBill.getLong("issuehandler");
			// A handler id of 0 means the source bill has no handler, so the current user is used
			// instead.
			if (issueHandlerId != 0) {
				this.getModel().setValue("issuehandler", issueHandlerId);
			} else {
				this.getModel().setValue("issuehandler", RequestContext.get().getCurrUserId());
			}
			// 签发结果
			String issueResult = issueBill.getString("issueresult");
			if (HRStringUtils.isNotEmpty(issueResult)) {
				this.getModel().setValue("issueresult", issueResult);
			}
			// 签发日期
			Date issueTime = issueBill.getDate("issuetime");
			if (issueTime != null) {
				this.getModel().setValue("issuetime", issueTime);
			}
			
			// This runs after the copy above so it can override it: no stored time, or an online
			// issue type, gives the current moment. For example, a source bill of type online with
			// a stored time passes on its type, but the time becomes now.
			if(issueTime == null || IssueTypeEnum.ONLINE.getNumber().equals(issueType)) {
				this.getModel().setValue("issuetime", new Date());
			}
			
			// 任命通知文档
			String appNoticeDocId = issueBill.getString("appnoticedoc");
			if (HRStringUtils.isNotEmpty(appNoticeDocId)) {
				this.getModel().setValue("appnoticedoc", appNoticeDocId);
			}
			// 任免建议
			String issueOptions = issueBill.getString("issueoptions");
			if (HRStringUtils.isNotEmpty(issueOptions)) {
				this.getModel().setValue("issueoptions", issueOptions);
			}

		} else {
			this.getModel().setValue("issuehandler", RequestContext.get().getCurrUserId());
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();

		// 任命提交
		if ("donothing_ok".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			// The permission check runs as an operation on the parent view. A null or failed
			// result shows an error here and leaves the dialog open.
			OperationResult hasSubmitPerm = getView().getParentView().invokeOperation("hassubmitperm");
			if (hasSubmitPerm == null || !hasSubmitPerm.isSuccess()) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("无“任命签发”的“提交”权限，请联系管理员。", "BatchIssueEdit_0", "tdc-cadm-formplugin", new Object[0]));
				return;
			}

			// Handler and notice document are referenced base data, so their ids are read from the
			// linked objects before being sent back.
			DynamicObject issueBill = this.getModel().getDataEntity();
			// 任命签发
			String issueType = issueBill.getString("issuetype");
			long issueHandlerId = issueBill.getDynamicObject("issuehandler").getLong("id");
			String issueResult = issueBill.getString("issueresult");
			Date issueTime = issueBill.getDate("issuetime");
			String appNoticeDocId = issueBill.getDynamicObject("appnoticedoc").getString("id");
			String issueOptions = issueBill.getString("issueoptions");

			Map<String, Object> map = new HashMap<>(16);
			map.put("issuetype", issueType);
			map.put("issuehandler", issueHandlerId);
			map.put("issueresult", issueResult);
			map.put("issuetime", issueTime);
			map.put("appnoticedoc", appNoticeDocId);
			map.put("issueoptions", issueOptions);
			// The map has to reach the parent before close() ends this view.
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control btnControl = (Control) evt.getSource();
		String key = btnControl.getKey();
		// 预览文件
		if ("previewfile".equals(key)) {
			issueFormService.previewIssueFile(this.getModel(), this.getView());
		}
		if ("downloadfile".equals(key)) {
			issueFormService.downloadIssueFile(this.getModel(), this.getView());
		}

	}

}
