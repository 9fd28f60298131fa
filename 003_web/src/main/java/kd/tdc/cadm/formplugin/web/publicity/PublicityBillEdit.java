/*
 * Drives the edit form of a publicity bill. It opens the bill only for its listed handlers, shows
 * or hides toolbar items and the result panel by the stored pubstatus, fills batch and file
 * numbers from code rules, and previews the chosen template as a PDF. Publishing starts with the
 * donothing_publicity operation, whose date checks either save BE_EFFECTIVE at once or ask for
 * confirmation. After a Yes, confirmCallBack checks the haspubperm operation before
 * buildAndSavePublicityInfo writes the new status and refreshes the view. Withdraw and submit are
 * handed to the shared withdraw form service before and after the operation, and again in the
 * withdraw_all close callback.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * @description 公示单据表单插件
 */
public class PublicityBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    /**
     * Each service is looked up once when the class loads and is shared by every instance of this
     * plugin.
     */
    private static final PrintFormService PRINT_FORM_SERVICE = ServiceFactory.getService(PrintFormService.class);

    private static final AppointBatchWithdrawFormService withdrawService = ServiceFactory.getService(AppointBatchWithdrawFormService.class);

    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);

    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * Toolbar item keys whose visibility beforeBindData sets from the current status.
     */
    private static final String PUBLICITY = "publicity";

    private static final String UN_PUBLICITY = "unpublicity";

    /**
     * Flex container that showPersonInfoCard fills with the person card.
     */
    private static final String TARGET_FLEX_NAME = "perinfo";

    private static final String SAVE = "bar_save";

    private static final String SUBMIT = "bar_submit";

    /**
     * Operation run only as a permission probe; its result decides whether a confirmed publish
     * goes ahead.
     */
    private static final String HAS_PUB_PERM = "haspubperm";

    /**
     * Flex passed to showAppointInfoFlex, which gets the list of inner panels to hide.
     */
    private static final String FLEX_NOMINATE = "flexnominate";

    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);
        // The cast assumes pubfile is a base-data field; registering here routes its picker
        // through beforeF7Select.
        BasedataEdit pubFile = (BasedataEdit) this.getView().getControl("pubfile");
        pubFile.addBeforeF7SelectListener(this);
        // Without this registration, click() would not receive the preview button's events.
        this.addClickListeners("filepreview");
    }

    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);
        IFormView view = this.getView();
        String status = this.getModel().getDataEntity().getString("pubstatus");
        // The result panel starts hidden and is shown for BE_SUBMIT and COMPLETED; for TERMINATED
        // it is shown only when a result is stored.
        view.setVisible(Boolean.FALSE, new String[]{"pubresultflex"});
        if (PublicityStatusEnum.BE_SUBMIT.getPubStatus().equals(status) || PublicityStatusEnum.COMPLETED.getPubStatus().equals(status)) {
            view.setVisible(Boolean.TRUE, new String[]{"pubresultflex"});
        }
        if(PublicityStatusEnum.TERMINATED.getPubStatus().equals(status)){
            view.setVisible(!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("pubresult")), new String[]{"pubresultflex"});
        }
        // Every toolbar item follows one PublicityStatusEnum predicate for the current status, so
        // the buttons available depend only on pubstatus.
        this.getView().setVisible(PublicityStatusEnum.canBePublicity(status), new String[]{PUBLICITY});
        this.getView().setVisible(PublicityStatusEnum.canBeWithdraw(status), new String[]{UN_PUBLICITY});
        this.getView().setVisible(PublicityStatusEnum.canSubmit(status), new String[]{SUBMIT});
        this.getView().setVisible(PublicityStatusEnum.canSave(status), new String[]{SAVE});
    }

    @Override
    public void afterBindData(EventObject eve) {
        super.afterBindData(eve);
        // Renders the header, the person card and the appointment info, with the
        // recommended-source and attachment panels hidden.
        cadmFormService.showBillHead(this.getView(), "headbillinfo");
        cadmFormService.showPersonInfoCard(this.getView(), TARGET_FLEX_NAME);
        List<String> hideFlexList = Lists.newArrayList("recommendedsourceflex", "attachmentpanel");
        cadmFormService.showAppointInfoFlex(this.getView(), FLEX_NOMINATE, hideFlexList);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String status = this.getModel().getDataEntity().getString("pubstatus");
        // In the three statuses where a result is expected, the pubresult combo is made mandatory,
        // so the form's required-field check applies to it.
        if (PublicityStatusEnum.BE_SUBMIT.getPubStatus().equals(status)
                || PublicityStatusEnum.COMPLETED.getPubStatus().equals(status)
                || PublicityStatusEnum.TERMINATED.getPubStatus().equals(status)) {
            ComboEdit control = (ComboEdit) this.getControl("pubresult");
            control.setMustInput(true);
        }
        // For BE_PUBLIC and RE_PUBLICIZED, new numbers are read every time and replace the stored
        // ones; in other statuses the stored numbers are kept and only blank ones are filled.
        if (PublicityStatusEnum.BE_PUBLIC.getPubStatus().equals(status)
                || PublicityStatusEnum.RE_PUBLICIZED.getPubStatus().equals(status)) {
            // The batch number comes from the cadm_publicity rule and the file number from
            // cadm_publicitybasebill, both read for the current org id passed as a string.
            String batchNum = CodeRuleServiceHelper.readNumber("cadm_publicity", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
            model.setValue("pubbatchnum", batchNum);
            String fileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
            model.setValue("pubfilenum", fileNum);
        } else {
            if (HRStringUtils.isEmpty(dataEntity.getString("pubbatchnum"))) {
                String batchNum = CodeRuleServiceHelper.readNumber("cadm_publicity", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
                model.setValue("pubbatchnum", batchNum);
            }
            if (HRStringUtils.isEmpty(dataEntity.getString("pubfilenum"))) {
                String fileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
                model.setValue("pubfilenum", fileNum);
            }
        }
        // The setValue calls above mark the model as changed; clearing the flag keeps merely
        // opening the form from counting as an unsaved edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        String fieldName = sControl.getKey();
        if ("filepreview".equals(fieldName)) {
            DynamicObject pubFileDy = this.getModel().getDataEntity().getDynamicObject("pubfile");
            // Preview needs a template with an id; otherwise a tip is shown and nothing else
            // happens.
            if (pubFileDy == null || HRStringUtils.isEmpty(pubFileDy.getString("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择公示模板。", "PublicityBillEdit_1", "tdc-cadm-formplugin"));
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Every bill that shares this bill's batch number is previewed together; if the lookup
            // finds none, only this bill's primary key is sent.
            DynamicObject[] pubBills = publicityBillApplicationService.getByPubBatchNum("id", dataEntity.getString("pubbatchnum"));
            List<Object> selectList = Lists.newArrayList();
            if (HRArrayUtils.isEmpty(pubBills)) {
                selectList.add(dataEntity.getPkValue());
            } else {
                selectList.addAll(Arrays.stream(pubBills).map(pubBill -> pubBill.getLong("id")).collect(Collectors.toList()));
            }
            // The template number only serves as a presence check; the URL itself is built from
            // the template id, against the cadm_publicity form.
            String pinFormId = dataEntity.getString("pubfile.number");
            if (!HRStringUtils.isEmpty(pinFormId)) {
                String pdfURL = PRINT_FORM_SERVICE.buildPdfURL(this.getView().getPageId(),
                        "cadm_publicity",
                        selectList,
                        dataEntity.getString("pubfile.id"));
                PRINT_FORM_SERVICE.previewFile(this.getView(), pdfURL);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Limits the template picker to enabled templates bound to the cadm_publicity form; other
        // F7 fields get no extra filter.
        if (HRStringUtils.equals("pubfile", fieldKey)) {
            QFilter numberQFilter = new QFilter("formid.number", "=", "cadm_publicity");
            QFilter isEnable = new QFilter("enable", "=", "1");
            beforeF7SelectEvent.addCustomQFilter(numberQFilter);
            beforeF7SelectEvent.addCustomQFilter(isEnable);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The inPublicity confirmation is raised in afterDoOperation when the publication window
        // includes today; answering Yes moves the bill to IN_PUBLIC.
        if ("inPublicity".equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            OperationResult hasPubPerm = this.getView().invokeOperation(HAS_PUB_PERM);
            // The permission is checked only after the user has confirmed; a null or failed result
            // stops before any status is written.
            if (hasPubPerm == null || !hasPubPerm.isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“任命公示”的“公示”权限，请联系管理员。", "PublicityWindowPlugin_6", "tdc-cadm-formplugin"));
                return;
            }
            this.buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.IN_PUBLIC.getPubStatus());
        }
        // The completed confirmation follows an end date that has already passed; Yes moves the
        // bill straight to BE_SUBMIT, skipping IN_PUBLIC. Any other answer or callback id does
        // nothing.
        if ("completed".equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            OperationResult hasPubPerm = this.getView().invokeOperation(HAS_PUB_PERM);
            if (hasPubPerm == null || !hasPubPerm.isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“任命公示”的“公示”权限，请联系管理员。", "PublicityWindowPlugin_6", "tdc-cadm-formplugin"));
                return;
            }
            this.buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.BE_SUBMIT.getPubStatus());
        }
    }

    /**
     * 构建并保存公示信息
     *
     * @param dataEntity javabean对象
     * @param pubStatus  公示状态
     */
    private void buildAndSavePublicityInfo(DynamicObject dataEntity, String pubStatus) {
        // The status is written by the application service rather than by a form save, so the view
        // is refreshed afterwards to reload the stored bill and rebind the status-driven buttons.
        publicityBillApplicationService.updatePublicityBillByStatus(dataEntity, pubStatus);
        IFormView view = this.getView();
        view.showSuccessNotification(ResManager.loadKDString("公示成功。", "PublicityBillEdit_7", "tdc-cadm-formplugin"));
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        IDataModel model = this.getModel();
        if (HRStringUtils.equals("pubstartdate", name) || HRStringUtils.equals("pubenddate", name)) {
            Date startDate = (Date) model.getValue("pubstartdate");
            Date endDate = (Date) model.getValue("pubenddate");
            // This only warns and does nothing if either date is empty. For example, a start on
            // the 10th and an end on the 5th shows the tip, but neither date is reset, so
            // donothing_publicity checks the range again.
            if (startDate != null && endDate != null && HRDateTimeUtils.dayAfter(startDate, endDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("公示结束日期小于公示开始日期，请重新选择", "PublicityBillEdit_2", "tdc-cadm-formplugin"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only withdraw gets a pre-check, which is handed to the shared service together with this
        // plugin so that it can act on this view.
        if ("withdraw".equals(operateKey)) {
            withdrawService.beforeWithdrawOperationWithSingle(args, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String operateKey = args.getOperateKey();
        // For withdraw, the service's after-step runs before the shared refresh below; submit gets
        // only the refresh.
        if ("withdraw".equals(operateKey)) {
            withdrawService.afterWithdrawOperationWithSingle(args, this);
        }
        if ("submit".equals(operateKey) || "withdraw".equals(operateKey)) {
            withdrawService.refreshAfterDoOperation(args, this);
        }
        // The date checks run only after donothing_publicity succeeds, and they are tested in
        // order: a bad range first, then a future start, then a past end, else the window includes
        // today.
        if ("donothing_publicity".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Date startDate = dataEntity.getDate("pubstartdate");
            Date endDate = dataEntity.getDate("pubenddate");
            // Today is truncated to a date so that it is compared with the stored dates by day,
            // not by time of day.
            Date today = HRDateTimeUtils.truncateDate(new Date());
            // An end date before the start date stops here with an error, and no status is
            // changed.
            if (HRDateTimeUtils.dayBefore(endDate, startDate)) {
                view.showErrorNotification(ResManager.loadKDString("公示结束日期小于公示开始日期，请重新选择。", "PublicityBillEdit_4", "tdc-cadm-formplugin"));
            } else if (HRDateTimeUtils.dayBefore(today, startDate)) {
                this.buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.BE_EFFECTIVE.getPubStatus());
            } else if (HRDateTimeUtils.dayAfter(today, endDate)) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("completed");
                view.showConfirm(ResManager.loadKDString("公示结束日期小于当前日期，将不会触发公示，请确认是否继续！", "PublicityBillEdit_6", "tdc-cadm-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("inPublicity");
                view.showConfirm(ResManager.loadKDString("公示开始日期小于等于当前日期，请慎重选择!", "PublicityBillEdit_5", "tdc-cadm-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The return data is cast to a map with String keys; withdraw_all is acted on only when
        // the closed dialog returned a non-empty map.
        Map<String, Object> returnMap = CastUtils.castMap(closedCallBackEvent.getReturnData(), String.class);
        String actionId = closedCallBackEvent.getActionId();
        if ("withdraw_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            withdrawService.withdrawAllCloseCallBack(returnMap, this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
        super.preOpenForm(eve);
        BillShowParameter billShowParameter = (BillShowParameter) eve.getSource();
        // A formPkId custom parameter overrides the bill to open, for example "123" opens bill
        // 123; a value that is not a number makes Long.valueOf throw NumberFormatException.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(Long.valueOf(pkId));
        }
        // Status and handlers are read from the stored bill, so the checks below use the saved
        // state, not unsaved form data.
        DynamicObject pubBill = publicityBillApplicationService.queryOriginalOneById("pubstatus,handleridtxt,person.name", billShowParameter.getPkId());
        //判断状态
        String pubStatus = pubBill.getString("pubstatus");
        // A bill in NOT_TRIGGER status cannot be opened at all; opening is cancelled with a
        // message that the link is no longer valid.
        if (PublicityStatusEnum.NOT_TRIGGER.getPubStatus().equals(pubStatus)) {
            eve.setCancelMessage(ResManager.loadKDString("当前单据状态发生变化，您的访问链接已失效。", "PublicityBillEdit_0", "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }
        //判断处理人
        String handlerIdTxt = pubBill.getString("handleridtxt");
        // The current user id must be one of the ids in the handler id text, otherwise opening is cancelled.
        if (!Arrays.asList(handlerIdTxt.split("\\D+")).contains(String.valueOf(RequestContext.get().getCurrUserId()))) {
            // The handler text is split on runs of non-digits, so "101,202" gives 101 and 202, and
            // user 303 is refused here.
            eve.setCancelMessage(ResManager.loadKDString("您不是当前单据的处理人，无法访问该单据。", "PublicityBillEdit_9", "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }
        // Statuses that the enum marks as view-only open the bill read-only; other statuses keep
        // the status requested by the caller.
        if (PublicityStatusEnum.isViewStatus(pubStatus)) {
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        String personName = pubBill.getString("person.name");
        // The person's name replaces the {0} placeholder in the localized caption text.
        String caption = ResManager.loadKDString("公示-{0}", "PublicityBillEdit_10", "tdc-cadm-formplugin", personName);
        billShowParameter.setCaption(caption);
    }
}
