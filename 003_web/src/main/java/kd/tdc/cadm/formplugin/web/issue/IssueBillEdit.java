/*
 * Plugin for the single issue bill form, where a handler signs off an appointment. preOpenForm
 * resolves the bill id, letting a "formPkId" custom parameter override the shown pk. It refuses to
 * open bills that are still untriggered, or whose handler text lacks the current user's id;
 * otherwise it titles the form with the person's name. After loading, a bill awaiting issue gets
 * defaults for handler, result, type and time without being marked as changed. After binding, the
 * header is redrawn each time, while the person card, resume tab and appointment panel are built
 * once per page through a page cache flag.
 */
package kd.tdc.cadm.formplugin.web.issue;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueTypeEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.common.enums.ResultEnum;
import kd.tdc.cadm.formplugin.web.formservice.IssueFormService;

public class IssueBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

	/**
	 * These services sit in static fields, so all instances of this plugin share them.
	 */
	private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
	private static final IssueFormService issueFormService = ServiceFactory.getService(IssueFormService.class);
	private static final IssueBillApplicationService issueBillApplicationService = ServiceFactory.getService(IssueBillApplicationService.class);

	/** 人员信息卡片 */
	private static final String FLEX_PERSON_INFO = "perinfoflex";

	/** 缓存：是否已加载部分信息 */
	private static final String KEY_HASLOADINFO = "hasloadinfo";

	/** 按钮：预览文件 */
	private static final String BTN_PREVIEW_FILE = "previewfile";

	/** 按钮：下载文件 */
	private static final String BTN_DOWNLOAD_FILE = "downloadfile";

	/** 源单基础信息 */
	private static final String FLEX_HEAD_BILL_INFO = "headbillinfo";

	/** 人员任职信息—任命信息 */
	private static final String FLEX_APPOINT_INFO = "flexnominate";

	/** 人员任职信息 */
	private static final String TAB_PERSON = "persontab";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 优先使用自定义参数中的单据主键
		BillShowParameter billShowParameter = (BillShowParameter) e.getFormShowParameter();
		Object pkId = billShowParameter.getCustomParam("formPkId");
		if (pkId != null) {
			billShowParameter.setPkId(pkId);
		}
		// The pk, whether shown or taken from formPkId, has to convert to a long. The bill is then
		// loaded with only the fields needed for the checks and the caption.
		Long id = Long.valueOf(billShowParameter.getPkId().toString());
		List<Long> pkIds = new ArrayList<>();
		pkIds.add(id);
		DynamicObject[] bills = issueBillApplicationService.queryOriginalIssueBillById("issuestatus,handleridtxt,person.name", pkIds);
		DynamicObject bill = bills[0];
		// 未触发状态的单据不允许访问
		String issueStatus = bill.getString("issuestatus");
		if (IssueStatusEnum.UN_TRIGGER.getNumber().equals(issueStatus)) {
			e.setCancelMessage(ResManager.loadKDString("当前单据状态发生变化，您的访问链接已失效", "IssueBillEdit_0", "tdc-cadm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		// 签发办理人（可能多人）
		String handlerIdTxt = bill.getString("handleridtxt");
		String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
		// The handler ids are stored as a single text. Access requires the current user's id to
		// appear in that text as a whole id.
		if (!Arrays.asList(handlerIdTxt.split("\\D+")).contains(currUserId)) {
			e.setCancelMessage(ResManager.loadKDString("您不是当前单据的处理人，无法访问该单据", "IssueBillEdit_1", "tdc-cadm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		// 单据标题
		String personName = bill.getString("person.name");
		// {0} is filled with the person.name loaded in the query above.
		String caption = ResManager.loadKDString("签发-{0}", "IssueBillEdit_2", "tdc-cadm-formplugin", new Object[] { personName });
		billShowParameter.setCaption(caption);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		DynamicObject noticeDocObj = (DynamicObject) this.getModel().getValue("appnoticedoc");
		// 签发状态
		String issueStatus = (String) this.getModel().getValue("issuestatus");
		// 如果在待签发状态，则默认值设置为：签发办理人-当前用户；签发结果：同意；签发类型：在线；签发时间：当前日期；
		if (IssueStatusEnum.TOBE_ISSUE.getNumber().equals(issueStatus)) {
			// 默认设置签发办理人
			this.setHandlerDefault();
			// 默认设置签发结果
			this.setIssueResultDefault();

			// Type is defaulted before time because setIssueTimeDefault reads issuetype. An empty
			// type becomes online, and that in turn resets the time to now.
			this.setIssueTypeDefault();

			this.setIssueTimeDefault();
		}
		// Clears the changed flag so the defaults set above count as loaded data rather than user
		// edits.
		this.getModel().setDataChanged(false);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 表单头信息
		this.showHeadFlex();

		// 人员信息-信息卡、简历、任命信息
		String hasLoadInfo = this.getPageCache().get(KEY_HASLOADINFO);
		// The "1" flag in the page cache limits these three panels to the first bind on this page,
		// while the header above is redrawn on every bind.
		if (!HRStringUtils.equals("1", hasLoadInfo)) {
			this.showPersonCardFlex();
			this.showPersonResumeTab();
			this.showAppointInfoView();
			this.getPageCache().put(KEY_HASLOADINFO, "1");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// 注册监听事件
		super.registerListener(e);
		this.addClickListeners(BTN_PREVIEW_FILE, BTN_DOWNLOAD_FILE);

		// 任命通知文档选择时过滤
		BasedataEdit noticeDocEdit = (BasedataEdit) this.getView().getControl("appnoticedoc");
		noticeDocEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldName = beforeF7SelectEvent.getProperty().getName();
		// 任命通知文档
		if ("appnoticedoc".equals(fieldName)) {
			QFilter entityQFilter = new QFilter("formid.number", "=", "cadm_appointissue");
			QFilter isEnable = new QFilter("enable", "=", "1");
			beforeF7SelectEvent.addCustomQFilter(entityQFilter);
			beforeF7SelectEvent.addCustomQFilter(isEnable);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// 执行签发操作提交成功刷新视图
		if (operateKey.equals("submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Reloads the bill so the form shows its state after the submit.
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 签发办理人默认值（当前用户）
	 */
	private void setHandlerDefault() {
		DynamicObject handlerObj = (DynamicObject) this.getModel().getValue("issuehandler");
		// Only an empty handler is replaced, so a handler already saved on the bill stays.
		if (HRObjectUtils.isEmpty(handlerObj)) {
			long currUserId = RequestContext.get().getCurrUserId();
			this.getModel().setValue("issuehandler", currUserId);
		}
	}

	/**
	 * 签发结果默认值：同意
	 */
	private void setIssueResultDefault() {
		String issueResult = (String) this.getModel().getValue("issueresult");
		if (HRStringUtils.isEmpty(issueResult)) {
			this.getModel().setValue("issueresult", ResultEnum.AGREE.getNumber());
		}
	}

	/**
	 * 签发类型默认值：在线填写
	 */
	private void setIssueTypeDefault() {
		String issueType = (String) this.getModel().getValue("issuetype");
		if (HRStringUtils.isEmpty(issueType)) {
			this.getModel().setValue("issuetype", IssueTypeEnum.ONLINE.getNumber());
		}
	}

	/**
	 * 签发时间默认当前日期
	 */
	private void setIssueTimeDefault() {
		Date issueDate = (Date) this.getModel().getValue("issuetime");
		String issueType = (String) this.getModel().getValue("issuetype");
		// A stored time is kept only when the type is not online; an online issue always takes the
		// current moment.
		if (issueDate == null || IssueTypeEnum.ONLINE.getNumber().equals(issueType)) {
			Date now = new Date();
			this.getModel().setValue("issuetime", now);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control btnControl = (Control) evt.getSource();
		String key = btnControl.getKey();
		// 预览文件
		if (BTN_PREVIEW_FILE.equals(key)) {
			issueFormService.previewIssueFile(this.getModel(), this.getView());
			// Returning here skips the download check after a preview.
			return;
		}

		// 下载文件
		if (BTN_DOWNLOAD_FILE.equals(key)) {
			issueFormService.downloadIssueFile(this.getModel(), this.getView());
		}
	}

	/**
	 * 加载源单头信息
	 */
	private void showHeadFlex() {
		cadmFormService.showBillHead(this.getView(), FLEX_HEAD_BILL_INFO);
	}

	/**
	 * 加载人员信息卡
	 */
	private void showPersonCardFlex() {
		cadmFormService.showPersonInfoCard(this.getView(), FLEX_PERSON_INFO);
	}

	/**
	 * 加载简历模块
	 */
	private void showPersonResumeTab() {
		cadmFormService.showPersonInfoFlex(this.getView(), TAB_PERSON);
	}

	/**
	 * 加载任职信息模块
	 */
	private void showAppointInfoView() {
		// 隐藏推荐来源和附件面板
		List<String> hideFlexList = Lists.newArrayList("recommendedsourceflex", "attachmentpanel");
		// The two panel keys in hideFlexList are passed along to be hidden inside the appointment
		// panel.
		cadmFormService.showAppointInfoFlex(this.getView(), FLEX_APPOINT_INFO, hideFlexList);
	}

}
