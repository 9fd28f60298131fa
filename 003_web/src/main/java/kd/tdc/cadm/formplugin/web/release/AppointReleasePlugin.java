/*
 * Drives the edit form of one release bill. On binding it fills missing batch and file numbers,
 * sets button visibility from the release status and shows the bill head, person card and
 * appointment panels. Before the release operation it checks status and dates. A past release date
 * is diverted to a confirmation whose Yes calls releaseCore directly, while a successful release
 * operation calls releaseCore afterwards. Withdraw steps go to AppointBatchWithdrawFormService,
 * and preOpenForm refuses to open bills in NOT_TRIGGER status or for users outside the handler
 * list.
 */
package kd.tdc.cadm.formplugin.web.release;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * Edit plugin of the release bill cadm_appointrelease.
 */
public class AppointReleasePlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

	/**
	 * Services are fetched once from ServiceFactory and shared as static fields by every instance
	 * of this plugin.
	 */
	private static final PrintFormService PRINT_FORM_SERVICE = ServiceFactory
			.getService(PrintFormService.class);
	private static final AppointBatchWithdrawFormService withdrawService = ServiceFactory
			.getService(AppointBatchWithdrawFormService.class);
	/**
	 * Callback id that ties the past-release-date confirmation shown in validateReleaseDate to its
	 * handling in confirmCallBack.
	 */
	private static final String RELEASE_CONFIRM = "releaseConfirm";
	private static final CadmFormService cadmFormService = ServiceFactory.getService(
			CadmFormService.class);
	private static final ReleaseBillApplicationService releaseBillApplicationService = ServiceFactory
			.getService(ReleaseBillApplicationService.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on both keys reach click, but click only acts on previewfile.
		addClickListeners("release");
		addClickListeners("previewfile");
		BasedataEdit printTplEdit = this.getView().getControl("relsprinttpl");
		// Registers this plugin so that beforeF7Select can narrow the template list of
		// relsprinttpl.
		printTplEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject releaseBill = this.getModel().getDataEntity();
		String releaseStatus = releaseBill.getString("releasestatus");
		if (ReleaseStatusEnum.BE_EFFECTIVE.getNum().equals(releaseStatus)) {
			// For a BE_EFFECTIVE bill the save bar stays hidden, while the visibility of release
			// is decided again on the next line by canBeRelease.
			this.getView().setVisible(false, "release", "bar_save");
		}
		this.getView().setVisible(ReleaseStatusEnum.canBeRelease(releaseStatus), "release");
		this.getView().setVisible(ReleaseStatusEnum.canBeWithdraw(releaseStatus), "withdraw");

		// a bill to be released again gets new batch and file numbers
		if (!HRStringUtils.isEmpty(releaseBill.getString("relsbatchnum"))
				&& ReleaseStatusEnum.RE_PUBLICIZED.getNum().equals(this.getModel().getDataEntity()
				.getString("releasestatus"))) {
			// Both numbers come from the code rules of cadm_appointrelease and
			// cadm_releasebasebill, evaluated against this bill and the current user's org id.
			String releaseBatchId = CodeRuleServiceHelper.readNumber("cadm_appointrelease",
					releaseBill, String.valueOf(RequestContext.get().getOrgId()));
			releaseBill.set("relsbatchnum", releaseBatchId);
			String fileId = CodeRuleServiceHelper.readNumber("cadm_releasebasebill", releaseBill,
					String.valueOf(RequestContext.get().getOrgId()));
			releaseBill.set("relsfilenum", fileId);
		}

		// Any number still empty, for example on a new bill, is filled here; a RE_PUBLICIZED bill
		// that received numbers above is not numbered twice.
		if (HRStringUtils.isEmpty(releaseBill.getString("relsbatchnum"))) {
			String releaseBatchId = CodeRuleServiceHelper.readNumber("cadm_appointrelease",
					releaseBill, String.valueOf(RequestContext.get().getOrgId()));
			releaseBill.set("relsbatchnum", releaseBatchId);
		}
		if (HRStringUtils.isEmpty(releaseBill.getString("relsfilenum"))) {
			String fileId = CodeRuleServiceHelper.readNumber("cadm_releasebasebill", releaseBill,
					String.valueOf(RequestContext.get().getOrgId()));
			releaseBill.set("relsfilenum", fileId);
		}
		// Clears the changed flag so that the numbers filled in above do not count as unsaved user
		// edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		cadmFormService.showBillHead(this.getView(), "headbillinfo");
		showPersonInfo();
		showAppointInfo();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("save".equals(operateKey)) { // refuse to save when the stored status has changed meanwhile
			// The in-form status is compared with the stored status read by primary key; if the
			// form was loaded with one status and the stored bill has since moved to another, an
			// error is shown and the save is cancelled.
			String oldStatus = this.getModel().getDataEntity().getString("releasestatus");
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			List<Long> pkIds = new ArrayList<>();
			// The bill must already have a primary key, because its text form is parsed into a
			// Long.
			pkIds.add(Long.valueOf(pkValue.toString()));
			DynamicObject[] releaseBill = releaseBillApplicationService
					.getOriginalReleaseBillById("releasestatus", pkIds);
			// The comparison runs only when the query returns an array, and its first element is
			// taken as this bill.
			if (!Objects.isNull(releaseBill) && !oldStatus
					.equals(releaseBill[0].getString("releasestatus"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u5df2\u6539\u53d8\uff0c\u8bf7\u624b\u52a8\u5237\u65b0\u9875\u9762",
						"AppointReleasePlugin_0", "tdc-cadm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
		if ("release".equals(operateKey)) {
			DynamicObject releaseBill = this.getModel().getDataEntity();
			Date releaseDate = releaseBill.getDate("releasetime");
			Date signDate = releaseBill.getDate("signdate");
			// If either date is missing only the status check runs before the method returns, so
			// the withdraw handling below is skipped.
			if (releaseDate == null || signDate == null) {
				if (validateReleaseStauts()) {
					args.setCancel(true);
				}
				return;
			}
			// Each validate method returns true after showing its message when the operation must
			// stop, so the first failing check cancels and returns.
			if (validateSignDate(releaseDate, signDate)) {
				args.setCancel(true);
				return;
			}
			// A past release date cancels the operation and opens a confirmation instead; if the
			// user confirms, confirmCallBack performs the release without this operation.
			if (validateReleaseDate(releaseDate)) {
				args.setCancel(true);
				return;
			}
		}

		// Reached when both dates are present and valid, so the status check still runs for a
		// release that has dates; an invalid status cancels it here.
		if ("release".equals(operateKey) && validateReleaseStauts()) {
			args.setCancel(true);
		}

		if ("withdraw".equals(operateKey)) {
			// The single-bill withdraw checks are delegated to the withdraw form service, which
			// receives the args and this plugin.
			withdrawService.beforeWithdrawOperationWithSingle(args, this);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// The release service is called only after the release operation itself has succeeded; a
		// cancelled or failed operation triggers nothing here.
		if ("release".equals(operateKey) && args.getOperationResult().isSuccess()) {
			releaseCore();
			this.getView().showSuccessNotification(ResManager.loadKDString("\u53d1\u5e03\u6210\u529f", "AppointReleasePlugin_1",
					"tdc-cadm-formplugin", new Object[0]));
			this.getView().invokeOperation("refresh");
		}

		// A withdraw first runs the service's post-withdraw handling and then its refresh step, in
		// that order.
		if ("withdraw".equals(operateKey)) {
			withdrawService.afterWithdrawOperationWithSingle(args, this);
		}

		if ("withdraw".equals(operateKey)) {
			withdrawService.refreshAfterDoOperation(args, this);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The return data of a closed child form is cast to a String-keyed map, and only the
		// withdraw_all callback with a non-empty map is passed on.
		Map<String, Object> returnMap = CastUtils
				.castMap(closedCallBackEvent.getReturnData(), String.class);
		String actionId = closedCallBackEvent.getActionId();
		if ("withdraw_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
			withdrawService.withdrawAllCloseCallBack(returnMap, this);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes answer to the past-release-date confirmation releases; any other answer
		// leaves the bill unchanged, because the release operation was already cancelled.
		if (RELEASE_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())
				&& "Yes".equals(messageBoxClosedEvent.getResultValue())) {
			releaseCore();
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Releases the current bill through the application service, then puts the view into VIEW
	 * status and refreshes it; called both after a successful release operation and after a
	 * confirmed past-date release.
	 */
	private void releaseCore() {
		DynamicObject releaseBill = this.getModel().getDataEntity();
		releaseBillApplicationService.doReleaseForSingleBill(releaseBill);
		this.getView().setStatus(OperationStatus.VIEW);
		this.getView().invokeOperation("refresh");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		if (HRStringUtils.equals("relsprinttpl", fieldKey)) {
			// Only enabled templates whose form is cadm_appointissue are offered in the
			// relsprinttpl picker.
			QFilter entityQFilter = new QFilter("formid.number", "=", "cadm_appointissue");
			QFilter isEnable = new QFilter("enable", "=", "1");
			beforeF7SelectEvent.addCustomQFilter(entityQFilter);
			beforeF7SelectEvent.addCustomQFilter(isEnable);
		}
	}

	/**
	 * Previews the release file of all bills in the same release batch.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control sControl = (Control) evt.getSource();
		String fileldName = sControl.getKey();
		DynamicObject dataEntity = this.getModel().getDataEntity();

		if ("previewfile".equals(fileldName)) {
			// Without a chosen template a tip is shown, and the PDF further down is built only
			// when formId is non-empty.
			String formId = dataEntity.getString("relsprinttpl.number");
			if (HRStringUtils.isEmpty(formId)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u53d1\u5e03\u6a21\u677f",
						"AppointReleasePlugin_2", "tdc-cadm-formplugin", new Object[0]));
			}

			// All bills sharing this bill's batch number are previewed together; when the lookup
			// returns no bills, the list falls back to this bill's own primary key.
			DynamicObject[] releaseBills = releaseBillApplicationService.getByPubBatchNum(
					"id", dataEntity.getString("relsbatchnum"));
			List<Object> selectList = Lists.newArrayList();
			if (HRArrayUtils.isEmpty(releaseBills)) {
				selectList.add(dataEntity.getPkValue());
			} else {
				selectList.addAll(Arrays.stream(releaseBills)
						.map(value -> value.getLong("id")).collect(
								Collectors.toList()));
			}
			if (!HRStringUtils.isEmpty(formId)) {
				// The PDF URL is built from the page id, the entity cadm_appointrelease, the
				// selected ids and the template id, and is then opened in the preview.
				String pdfURL = PRINT_FORM_SERVICE
						.buildPdfURL(getView().getPageId(), "cadm_appointrelease",
								selectList, dataEntity.getString("relsprinttpl.id"));
				PRINT_FORM_SERVICE.previewFile(getView(), pdfURL);
			}

		}
	}


	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// A formPkId custom parameter overrides the primary key passed in, set here as a string;
		// preOpenForm sets the same key again as a Long.
		BillShowParameter billShowParameter = (BillShowParameter) e.getSource();

		String pkId = (String) billShowParameter.getCustomParam("formPkId");
		if (HRStringUtils.isNotEmpty(pkId)) {
			billShowParameter.setPkId(pkId);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
		String pkId = (String) billShowParameter.getCustomParam("formPkId");
		if (HRStringUtils.isNotEmpty(pkId)) {
			billShowParameter.setPkId(Long.valueOf(pkId));
		}
		// The primary key must be a Long here. Status, handler ids and person name are read from
		// the stored bill, and bills[0] assumes the query found it.
		List<Long> pkIds = Lists.newArrayList((Long) billShowParameter.getPkId());
		DynamicObject[] bills = releaseBillApplicationService
				.getOriginalReleaseBillById("releasestatus,handleridtxt,person.name", pkIds);
		DynamicObject bill = bills[0];
		String releaseStatus = bill.getString("releasestatus");
		// A NOT_TRIGGER bill cannot be opened: the form is cancelled with a message.
		if (ReleaseStatusEnum.NOT_TRIGGER.getNum().equals(releaseStatus)) {
			e.setCancelMessage(ResManager.loadKDString("\u5f53\u524d\u5355\u636e\u72b6\u6001\u53d1\u751f\u53d8\u5316\uff0c\u60a8\u7684\u8bbf\u95ee\u94fe\u63a5\u5df2\u5931\u6548",
					"AppointReleasePlugin_8", "tdc-cadm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// only the bill's handlers may open it
		String handlerIdTxt = bill.getString("handleridtxt");
		// For example, handleridtxt "101,205" splits on runs of non-digits into "101" and "205",
		// so user 205 may open the bill but user 20 may not, because whole ids are compared.
		String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
		// The current user id must equal one of the ids within handleridtxt.
		if (!Arrays.asList(handlerIdTxt.split("\\D+")).contains(currUserId)) {
			e.setCancelMessage(ResManager.loadKDString("\u60a8\u4e0d\u662f\u5f53\u524d\u5355\u636e\u7684\u5904\u7406\u4eba\uff0c\u65e0\u6cd5\u8bbf\u95ee\u8be5\u5355\u636e",
					"AppointReleasePlugin_9", "tdc-cadm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// Completed or terminated bills open read-only.
		if (ReleaseStatusEnum.COMPLETED.getNum().equals(releaseStatus)
				|| ReleaseStatusEnum.TERMINATED.getNum().equals(releaseStatus)) {
			billShowParameter.setStatus(OperationStatus.VIEW);
		}

		String personName = bill.getString("person.name");
		// The caption puts the person's name into the {0} placeholder of the resource string.
		String caption = ResManager
				.loadKDString("\u53d1\u5e03-{0}", "AppointReleasePlugin_10", "tdc-cadm-formplugin",
						new Object[]{personName});
		billShowParameter.setCaption(caption);

	}

	private void showPersonInfo() {
		cadmFormService.showPersonInfoCard(this.getView(), "personpanel");
	}

	/**
	 * The appointment panel is shown together with the recommended-source and attachment sub-pages
	 * listed here.
	 */
	private void showAppointInfo() {
		List<String> pageList = new ArrayList<>();
		pageList.add("recommendedsourceflex");
		pageList.add("attachmentpanel");
		cadmFormService.showAppointInfoFlex(this.getView(), "appointinfo", pageList);
	}

	/**
	 * Returns true and shows an error when HRDateTimeUtils.dayAfter reports the sign date as after
	 * the release date; false lets the release go on.
	 */
	private boolean validateSignDate(Date releaseDate, Date signDate) {
		if (HRDateTimeUtils.dayAfter(signDate, releaseDate)) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("\u7b7e\u53d1\u65e5\u671f\u5927\u4e8e\u53d1\u5e03\u65e5\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9",
							"AppointReleasePlugin_4", "tdc-cadm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private boolean validateReleaseDate(Date releaseDate) {
		// Both dates are truncated to the day, so a release date of today is not treated as past
		// at any hour; only an earlier calendar day triggers the confirmation.
		Date currDate = HRDateTimeUtils.truncateDate(new Date());
		releaseDate = HRDateTimeUtils.truncateDate(releaseDate);
		if (releaseDate.before(currDate)) {
			// a release date in the past needs the user's confirmation
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
					RELEASE_CONFIRM);
			this.getView().showConfirm(
					ResManager.loadKDString("\u53d1\u5e03\u65f6\u95f4\u5c0f\u4e8e\u5f53\u524d\u65e5\u671f\uff0c\u8bf7\u8c28\u614e\u9009\u62e9", "AppointReleasePlugin_5",
							"tdc-cadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					confirmCallBackListener);
			// Returning true cancels the running release, which then continues only through
			// confirmCallBack.
			return true;
		}
		return false;
	}

	private boolean validateReleaseStauts() {
		String releaseStatus = this.getModel().getDataEntity().getString("releasestatus");
		// Only BE_RELEASE and RE_PUBLICIZED bills may be released; any other status, including
		// null, shows an error and returns true.
		if (!(ReleaseStatusEnum.BE_RELEASE.getNum().equals(releaseStatus) || ReleaseStatusEnum.RE_PUBLICIZED.getNum().equals(releaseStatus))) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("\u53ea\u80fd\u63d0\u4ea4\u53d1\u5e03\u72b6\u6001\u4e3a\u5f85\u53d1\u5e03\u6216\u5f85\u91cd\u65b0\u53d1\u5e03\u7684\u62df\u4efb\u4eba",
							"AppointReleasePlugin_6", "tdc-cadm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}


}
