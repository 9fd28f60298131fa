/*
 * Drives the detail page of one tenure record inside an HR base-data edit form. On bind it loads
 * the tenure, puts its ids and a Base64 snapshot in the page cache, and shows a header form plus
 * the personal info child form. Clicking a label highlights it and either opens a child form in
 * the general flex panel or fills one of three local panels (tenure, properiod, supvinfo).
 * Operation results switch the extended end date and the assessment between view and edit; saves
 * go through TenureApplicationService and refresh the snapshot. Confirm callbacks then restore or
 * re-edit, and every handler reads cache keys written by afterBindData, so that must run first.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

public class TenureBasePlugin extends HRBaseDataCommonEdit {

    /**
     * Used only when the cutoff date in flexHandlerTenure fails to parse.
     */
    private static final Log LOG = LogFactory.getLog(TenureBasePlugin.class);
    /**
     * Key of the supervisory entry entity; also the control refreshed after re-sorting and one of
     * the properties marked unchanged before close.
     */
    private static final String SUPERVISORY_ENTRY_ENTITY = "supervisoryentryentity";
    private static final String GENERAL_FLEX = "generalflex";
    /**
     * Prefix of the page-cache key holding pending attachment JSON; saveAttachment appends the
     * page id to it, so each page instance has its own slot.
     */
    private static final String TAMP_ATT_CACHE = "TampAttCache";
    private static final String PRE_POSITIVE_DATE = "prepositivedate";
    private static final String POSITIVE_ENTRY_ENTITY = "positiveentryentity";
    private static final String APPOINT_DATE = "appointdate";
    private static final String NO_DATE_CARD_ENTRY = "nodatecardentry";
    private static final String EXAM_HIS_FLEX_PANEL = "examhisflexpanel";
    /**
     * Callback ids that confirmCallBack uses to route message-box results: one for entry deletion,
     * one each for leaving the end-date and assessment edits.
     */
    private static final String BEFORE_DELETE_ENTRY = "before_delete_entry";
    private static final String TENURE_MANAGE_CANCEL = "tenure_manage_cancel";
    private static final String TENURE_ASSESS_CANCEL = "tenure_assess_cancel";
    /**
     * Looked up once per class from ServiceFactory and shared by all plugin instances.
     */
    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(TenureApplicationService.class);
    private static final ExpedBillApplicationService expedBillApplicationService = ServiceFactory.getService(ExpedBillApplicationService.class);
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * Clickable label keys. registerListener casts each to Button, so each must be a Button on the
     * form, and hiddenAllFlex hides a panel named key plus "flex" for each. Only tenure, properiod
     * and supvinfo are not in labelList4PageTDCS; those three are served by local panels.
     */
    private static final List<String> labelList = Arrays.asList(
        "personalinfo",
        "properiod",
        "performancebill",
        "supvinfo",
        "outreprecordlist",
        "avoidinfomation",
        "tenure",
        "appointinfo",
        "empposorgrel",
        "pereduexp",
        "memberlabel",
        "empproexp",
        "emptrainfile",
        "perrprecord");

    // labels whose page is opened as a child form in the general flex panel
    private static final List<String> labelList4PageTDCS = Arrays.asList(
        "personalinfo",
        "appointinfo",
        "performancebill",
        "empposorgrel",
        "pereduexp",
        "memberlabel",
        "empproexp",
        "emptrainfile",
        "perrprecord",
        "avoidinfomation",
        "outreprecordlist");


    /**
     * Runs after data binding: loads the tenure by the page's pk, caches the ids the label pages
     * need, stores the snapshot, hides every panel and opens the header and the default personal
     * info page.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The pk must come from a BaseShowParameter, and its toString must parse as a long.
        Long pkId = Long.parseLong(((BaseShowParameter) formShowParameter).getPkId().toString());
        String selectField = "employee,person,appoint_id,extenuredate,tenurestatus,realstartdate,assessdate,assessresult,assesscontent,planstartdate,planenddate,realenddate,depemp";
        DynamicObject tenureDO = tenureApplicationService.queryTenureOneById(selectField, pkId);
        // Missing references are cached as 0, so the later Long.parseLong calls on these cache
        // entries always receive a number.
        Long employeeId = tenureDO.getDynamicObject("employee") == null ? 0L : tenureDO.getDynamicObject("employee").getLong("id");
        Long personId = tenureDO.getDynamicObject("person") == null ? 0L : tenureDO.getDynamicObject("person").getLong("id");
        Long depEmpId = tenureDO.getDynamicObject("depemp") == null ? 0L : tenureDO.getDynamicObject("depemp").getLong("id");
        long appointId = tenureDO.getLong("appoint_id");
        this.getPageCache().put("pkId", pkId.toString());
        this.getPageCache().put("employeeId", employeeId.toString());
        this.getPageCache().put("personId", personId.toString());
        this.getPageCache().put("depempId", depEmpId.toString());
        this.getPageCache().put("appointId", Long.toString(appointId));
        // The flag is "1" when the tenure status equals the LEAVE number and "0" otherwise; the
        // outreprecordlist page receives it as a custom parameter.
        if (!HRObjectUtils.isEmpty(tenureDO) && TenureStatusEnum.LEAVE.getNumber().equals(tenureDO.getString("tenurestatus"))) {
            this.getPageCache().put("isTenureLeave", "1");
        } else {
            this.getPageCache().put("isTenureLeave", "0");
        }
        // Serialized snapshot of the tenure as loaded. The cancel checks compare against it and
        // the "leave without saving" branches restore from it. savemanage writes the new end date
        // back into it, saveexam the assessment.
        this.getPageCache().put("tenureDO", SerializationUtils.serializeToBase64(tenureDO));
        // Everything is hidden first, so only the general flex panel opened below is visible at
        // start.
        this.hiddenAllFlex();

        // header with the person's base info
        FormShowParameter head = new FormShowParameter();
        // The header form goes into the "head" container in view mode and gets the tenure id, so
        // it stays shown while the label pages below it switch.
        head.getOpenStyle().setShowType(ShowType.InContainer);
        head.getOpenStyle().setTargetKey("head");
        head.setFormId("cadm_perbaseinfo");
        head.setStatus(OperationStatus.VIEW);
        head.setCustomParam("tenure", pkId);
        this.getView().showForm(head);

        // personal info page shown by default
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(GENERAL_FLEX);
        baseShowParameter.setFormId("tdcs_personalinfo");
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setCustomParam("employee", employeeId);
        baseShowParameter.setCustomParam("person", personId);
        baseShowParameter.setCustomParam("tenureId", pkId);
        // Shown again because hiddenAllFlex just hid it.
        this.getView().setVisible(true, GENERAL_FLEX);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Controls whose key is not in labelList are ignored, so only the registered label buttons
     * switch pages.
     */
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (labelList.contains(source.getKey())) {
            this.clickLabelChangeForeColor(source.getKey());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base class runs first; the handlers below only add view changes and saves after it.
        super.afterDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // A failed operation stops all follow-up here; a null result lets the handlers run.
        if (args.getOperationResult() != null) {
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
        }

        // Each handler gets every key but reacts only to its own disjoint set (supervisory, end
        // date, assessment), so their order does not change the outcome.
        this.opSupervisory(operateKey, args);

        this.opTenure(operateKey, args);

        this.opTenureExam(operateKey, args);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Every label gets this plugin as click listener, which routes clicks into click().
        labelList.forEach(label -> ((Button) this.getView().getControl(label)).addClickListener(this));
    }

    /**
     * Handles the assessment edit cycle. updateexam unlocks the fields and bounds the date,
     * cancelexam locks them and asks about unsaved changes, saveexam persists them and refreshes
     * the snapshot.
     */
    private void opTenureExam(String operateKey, AfterDoOperationEventArgs args) {
        if ("updateexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(true, new String[]{"assessdate", "assessresult", "assesscontent", "tenureattachment"});

            this.getView().setVisible(true, new String[]{"saveexam", "cancelexam"});
            this.getView().setVisible(false, new String[]{"updateexam"});

            // assess date must lie within the real tenure period
            Date tenureRealStartTime = (Date) this.getModel().getValue("tenurerealstarttime");
            Date realEndDate = (Date) this.getModel().getValue("realenddate");

            DateEdit dateEdit = (DateEdit) this.getControl("assessdate");
            if (tenureRealStartTime != null) {
                dateEdit.setMinDate(tenureRealStartTime);
            } else {
                // Without a real start time, the minimum becomes an instant near the bottom of the
                // long range, which leaves the picker effectively unbounded below.
                dateEdit.setMinDate(new Date(-9223372036854775807L));
            }

            if (realEndDate != null) {
                // The maximum is one day before the real end date; with a real end date of the
                // 30th, the latest allowed assessment date is the 29th. Without an end date the
                // maximum is left as it was.
                dateEdit.setMaxDate(HRDateTimeUtils.addDay(realEndDate, -1));
            }
        }

        // Fields are locked and buttons reset before the change check; if the user then answers
        // Cancel, confirmCallBack undoes this and returns to edit mode.
        if ("cancelexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(false, new String[]{"assessdate"});
            this.getView().setEnable(false, new String[]{"assessresult"});
            this.getView().setEnable(false, new String[]{"assesscontent"});
            this.getView().setEnable(false, new String[]{"tenureattachment"});

            this.getView().setVisible(false, new String[]{"saveexam"});
            this.getView().setVisible(false, new String[]{"cancelexam"});
            this.getView().setVisible(true, new String[]{"updateexam"});

            // An empty description means the model matches the snapshot, so no confirm is shown
            // and the edited-away values simply stay as they are.
            String changeDesc = this.getAssessFiledChangeDesc();
            if (!HRStringUtils.isEmpty(changeDesc)) {
                this.showTenureCancelConfirmForm(changeDesc, TENURE_ASSESS_CANCEL);
            }
        }

        // Writes the three assessment fields plus modifier and modify time onto the data entity
        // and saves it. The snapshot is updated afterwards, so a later cancel compares against the
        // saved values rather than the values loaded on bind.
        if ("saveexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(false, new String[]{"extenuredate"});

            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            dynamicObject.set("assessdate", this.getModel().getValue("assessdate"));
            dynamicObject.set("assessresult", this.getModel().getValue("assessresult"));
            dynamicObject.set("assesscontent", this.getModel().getValue("assesscontent"));
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
            tenureApplicationService.saveOne(dynamicObject);

            DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
            tenureDO.set("assessdate", this.getModel().getValue("assessdate"));
            tenureDO.set("assessresult", this.getModel().getValue("assessresult"));
            tenureDO.set("assesscontent", this.getModel().getValue("assesscontent"));
            this.getPageCache().put("tenureDO", SerializationUtils.serializeToBase64(tenureDO));

            // Pending uploads are saved only after the record itself has been saved.
            this.saveAttachment();

            this.getView().setEnable(false, new String[]{"assessdate"});
            this.getView().setEnable(false, new String[]{"assessresult"});
            this.getView().setEnable(false, new String[]{"assesscontent"});
            this.getView().setEnable(false, new String[]{"tenureattachment"});

            this.getView().setVisible(false, new String[]{"saveexam"});
            this.getView().setVisible(false, new String[]{"cancelexam"});
            this.getView().setVisible(true, new String[]{"updateexam"});
        }
    }

    /**
     * Opens cadm_supervisoryinfo as a modal for add or edit. Both use close action "supervisory",
     * which closedCallBack uses to re-sort the entry rows.
     */
    private void opSupervisory(String operateKey, AfterDoOperationEventArgs args) {
        if ("addsupv".equals(operateKey) && args.getOperationResult().isSuccess()) {
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("cadm_supervisoryinfo");
            formShowParameter.setCustomParam("operation", "add");
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisory"));
            this.getView().showForm(formShowParameter);
        }

        if ("deletesupv".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Nothing is deleted here; the delete runs in confirmCallBack only after a Yes answer
            // under BEFORE_DELETE_ENTRY.
            this.getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u8981\u5220\u9664\u8be5\u76d1\u7763\u4fe1\u606f\u5417\uff1f", "TenureBasePlugin_0", "tdc-cadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BEFORE_DELETE_ENTRY, this));
        }

        // The form is opened with status ADDNEW in both cases; the "operation" parameter and the
        // serialized current row tell the child form that this is an edit.
        if ("modifysupe".equals(operateKey) && args.getOperationResult().isSuccess()) {
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("cadm_supervisoryinfo");
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCustomParam("id", Long.parseLong(this.getPageCache().get("employeeId")));
            // The row passed is the entry's current row, so one must be selected when this runs.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(SUPERVISORY_ENTRY_ENTITY);
            DynamicObject dynamicObject = this.getModel().getEntryEntity(SUPERVISORY_ENTRY_ENTITY).get(entryCurrentRowIndex);
            String base64 = SerializationUtils.serializeToBase64(dynamicObject);
            formShowParameter.setCustomParam("entryDO", base64);
            formShowParameter.setCustomParam("operation", "edit");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisory"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        if (BEFORE_DELETE_ENTRY.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Deletes the row and saves the entry, then re-sorts the remaining rows and clears the
            // dirty flag, so the re-sort alone does not count as an unsaved change.
            this.getView().invokeOperation("deleteentrysupe");
            this.getView().invokeOperation("saveentry");
            this.flexHandlerSupervisory();
            this.getModel().setDataChanged(false);
        }

        // leave without saving: restore the stored end date
        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_MANAGE_CANCEL) && MessageBoxResult.Yes.equals(evt.getResult())) {
            DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
            this.getModel().setValue("extenuredate", tenureDO.getDate("extenuredate"));
        }

        // back to editing
        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_MANAGE_CANCEL) && MessageBoxResult.Cancel.equals(evt.getResult())) {
            // Undoes what cancelmanage did to the field and buttons, so the user continues editing
            // the value still in the model.
            this.getView().setEnable(true, new String[]{"extenuredate"});

            this.getView().setVisible(true, new String[]{"savemanage"});
            this.getView().setVisible(true, new String[]{"cancelmanage"});
            this.getView().setVisible(false, new String[]{"updatemanage"});
        }

        // leave without saving: restore the stored assessment
        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_ASSESS_CANCEL) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // The snapshot holds the assessment as loaded, or as last saved by saveexam.
            DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
            this.getModel().setValue("assessdate", tenureDO.getDate("assessdate"));
            this.getModel().setValue("assessresult", tenureDO.get("assessresult"));
            this.getModel().setValue("assesscontent", tenureDO.get("assesscontent"));
        }

        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_ASSESS_CANCEL) && MessageBoxResult.Cancel.equals(evt.getResult())) {
            // Mirrors updateexam except for the date bounds, which stay as updateexam set them.
            this.getView().setEnable(true, new String[]{"assessdate"});
            this.getView().setEnable(true, new String[]{"assessresult"});
            this.getView().setEnable(true, new String[]{"assesscontent"});
            this.getView().setEnable(true, new String[]{"tenureattachment"});

            this.getView().setVisible(true, new String[]{"saveexam"});
            this.getView().setVisible(true, new String[]{"cancelexam"});
            this.getView().setVisible(false, new String[]{"updateexam"});
        }
    }

    /**
     * Handles the extended end date edit cycle the same way opTenureExam handles the assessment,
     * with checkExTenureDateIsChange in place of the multi-field description.
     */
    private void opTenure(String operateKey, AfterDoOperationEventArgs args) {
        if ("updatemanage".equals(operateKey)) {
            this.getView().setEnable(true, new String[]{"extenuredate"});

            this.getView().setVisible(true, new String[]{"savemanage"});
            this.getView().setVisible(true, new String[]{"cancelmanage"});
            this.getView().setVisible(false, new String[]{"updatemanage"});

            // The extended end date may not precede the planned start time shown in the tenure
            // panel.
            Date tenurePlanStartTime = (Date) this.getModel().getValue("tenureplanstarttime");
            DateEdit dateEdit = (DateEdit) this.getControl("extenuredate");
            if (tenurePlanStartTime != null) {
                dateEdit.setMinDate(tenurePlanStartTime);
            } else {
                dateEdit.setMinDate(new Date(-9223372036854775807L));
            }
        }

        // Buttons go back to view mode first; the confirm appears only when the model's end date
        // differs from the snapshot.
        if ("cancelmanage".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(false, new String[]{"savemanage"});
            this.getView().setVisible(false, new String[]{"cancelmanage"});
            this.getView().setVisible(true, new String[]{"updatemanage"});

            Date date = (Date) this.getModel().getValue("extenuredate");
            if (this.checkExTenureDateIsChange(date)) {
                String changeDesc = ResManager.loadKDString("\u5355\u636e\u5934\u53d8\u52a8\u5b57\u6bb5\uff1a\u8c03\u6574\u4efb\u671f\u8ba1\u5212\u7ed3\u675f\u65e5\u671f", "TenureBasePlugin_4", "tdc-cadm-formplugin", new Object[0]);
                this.showTenureCancelConfirmForm(changeDesc, TENURE_MANAGE_CANCEL);
            }

            // The field is locked after the confirm is requested; a Cancel answer in
            // confirmCallBack re-enables it.
            this.getView().setEnable(false, new String[]{"extenuredate"});
        }

        // Saves the new end date with modifier and modify time, then copies it into the snapshot
        // so later cancel checks and restores use the saved value.
        if ("savemanage".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(false, new String[]{"extenuredate"});

            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            dynamicObject.set("extenuredate", this.getModel().getValue("extenuredate"));
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
            tenureApplicationService.saveOne(dynamicObject);

            // keep the cached copy in sync with the saved value
            DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
            tenureDO.set("extenuredate", this.getModel().getValue("extenuredate"));
            this.getPageCache().put("tenureDO", SerializationUtils.serializeToBase64(tenureDO));

            // Refreshes the tenure manage panel so it shows the saved value.
            this.getView().updateView("tenuremangeflex");
            this.getView().setVisible(false, new String[]{"savemanage"});
            this.getView().setVisible(false, new String[]{"cancelmanage"});
            this.getView().setVisible(true, new String[]{"updatemanage"});
        }
    }

    /**
     * Null-aware comparison with the snapshot's extenuredate: both null gives false, exactly one
     * null gives true, otherwise the instants are compared. For example, null versus any date
     * gives true, and the same date on both sides gives false.
     */
    private boolean checkExTenureDateIsChange(Date date) {
        DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
        Date oldDate = tenureDO.getDate("extenuredate");

        if (oldDate == null && date == null) {
            return false;
        }

        if ((oldDate == null && date != null) || (oldDate != null && date == null)) {
            return true;
        }

        return oldDate.compareTo(date) != 0;
    }

    /**
     * Compares the model's assessment date, result and content with the snapshot. It returns the
     * loaded prefix followed by the names of the changed fields joined by the loaded separator, or
     * an empty string when nothing changed.
     */
    private String getAssessFiledChangeDesc() {
        String changeDesc = "";
        DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
        Date oldAssessDate = tenureDO.getDate("assessdate");
        String oldAssessResult = tenureDO.getString("assessresult");
        String oldAssessContent = tenureDO.getString("assesscontent");
        StringBuilder changeDescBuilder = new StringBuilder(
            ResManager.loadKDString("\u5355\u636e\u5934\u53d8\u52a8\u5b57\u6bb5\uff1a",
                "TenureBasePlugin_10", "tdc-cadm-formplugin", new Object[0]));
        Date assessDate = (Date) this.getModel().getValue("assessdate");
        Object assessResultObject = this.getModel().getValue("assessresult");
        // Empty model values become "" before the string comparisons below.
        String assessResult = HRObjectUtils.isEmpty(assessResultObject) ? "" : assessResultObject.toString();
        Object assessContentObject = this.getModel().getValue("assesscontent");
        String assessContent = HRObjectUtils.isEmpty(assessContentObject) ? "" : assessContentObject.toString();
        List<String> strList = new ArrayList<>();

        // The date counts as changed when exactly one side is null, or when both are set and
        // differ; two nulls count as unchanged.
        if ((oldAssessDate == null && assessDate != null) || (oldAssessDate != null && assessDate == null) || (oldAssessDate != null && Objects.requireNonNull(oldAssessDate).compareTo(assessDate) != 0)) {
            strList.add(ResManager.loadKDString("\u8003\u6838\u65e5\u671f", "TenureBasePlugin_5", "tdc-cadm-formplugin", new Object[0]));
        }

        if (!HRObjectUtils.equals(oldAssessResult, assessResult)) {
            strList.add(ResManager.loadKDString("\u8003\u6838\u7ed3\u679c", "TenureBasePlugin_6", "tdc-cadm-formplugin", new Object[0]));
        }

        if (!HRObjectUtils.equals(oldAssessContent, assessContent)) {
            strList.add(ResManager.loadKDString("\u8003\u6838\u5185\u5bb9", "TenureBasePlugin_7", "tdc-cadm-formplugin", new Object[0]));
        }

        if (!CollectionUtils.isEmpty(strList)) {
            String sepStr = ResManager.loadKDString("\uff0c", "TenureBasePlugin_8", "tdc-cadm-formplugin", new Object[0]);
            // The joined text goes through loadKDString again under key TenureBasePlugin_9 before
            // it is returned.
            changeDesc = ResManager.loadKDString(changeDescBuilder.append(StringUtils.join(strList.toArray(), sepStr)).toString(), "TenureBasePlugin_9", "tdc-cadm-formplugin", new Object[0]);
        }
        return changeDesc;
    }

    /**
     * Shows the unsaved-changes confirm with the change description as detail. The Cancel and Yes
     * results get their own button captions, and actionId becomes the callback id that
     * confirmCallBack routes on.
     */
    private void showTenureCancelConfirmForm(String changeDesc, String actionId) {
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "TenureBasePlugin_1", "tdc-cadm-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u76f4\u63a5\u9000\u51fa", "TenureBasePlugin_2", "tdc-cadm-formplugin", new Object[0]));

        // The loaded message has one %s, filled with the platform line separator.
        String msg = String.format(ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f%s\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "TenureBasePlugin_3", "tdc-cadm-formplugin", new Object[0]), System.lineSeparator());
        this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(actionId, this), btnNameMaps);
    }

    @SuppressWarnings("unchecked")
    private void saveAttachment() {
        String attStr = this.getPageCache().getAll().get(TAMP_ATT_CACHE + this.getView().getPageId());
        if (HRStringUtils.isNotEmpty(attStr)) {
            Map<String, List<Map<String, Object>>> attachments = SerializationUtils.fromJsonString(attStr, Map.class);
            List<Map<String, Object>> attachmentsList = attachments.get("tenureattachment");
            Map<String, Object> attachmentInfo = new HashMap<>();
            attachmentInfo.put("tenureattachment", attachmentsList);
            AttachmentServiceHelper.saveTempAttachments("cadm_tenure", Long.parseLong(this.getPageCache().get("pkId")), "cadm", attachmentInfo);

            // clear the temporary attachment cache
            this.getPageCache().getAll().put(TAMP_ATT_CACHE + this.getView().getPageId(), null);
            IPageCache cache = this.getView().getService(IPageCache.class);
            cache.remove(TAMP_ATT_CACHE + this.getView().getPageId());
        }
    }

    /**
     * Highlights the clicked label and shows its page.
     *
     * @param label label
     */
    private void clickLabelChangeForeColor(String label) {
        // Every label gets its fc metadata rewritten: the clicked one the theme colour, all others
        // black, so exactly one label stays highlighted.
        labelList.forEach(allLabel -> {
            HashMap<String, Object> itemMap = new HashMap<>();
            if (allLabel.equals(label)) {
                itemMap.put("fc", "themeColor");
                this.getView().updateControlMetadata(label, itemMap);
            } else {
                itemMap.put("fc", "#000000");
                this.getView().updateControlMetadata(allLabel, itemMap);
            }
        });
        this.clickLabelShowPage(label);
    }

    /**
     * Picks the page for a label. outreprecordlist opens tdcs_outreprecordlist with the leave
     * flag, appointinfo opens cadm_appointinfo, and the other labels in labelList4PageTDCS open
     * "tdcs_" plus the label, e.g. pereduexp gives tdcs_pereduexp. Any other label fills its local
     * panel, whose key is the label plus "flex".
     */
    private void clickLabelShowPage(String label) {
        // All panels are hidden first, so after this method exactly one panel is visible.
        this.hiddenAllFlex();
        if (labelList4PageTDCS.contains(label)) {
            if ("outreprecordlist".equals(label)) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formShowParameter.getOpenStyle().setTargetKey(GENERAL_FLEX);
                formShowParameter.setFormId("tdcs_outreprecordlist");
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setCustomParam("person", Long.parseLong(this.getPageCache().get("personId")));
                formShowParameter.setCustomParam("employee", Long.parseLong(this.getPageCache().get("employeeId")));
                formShowParameter.setCustomParam("isTenureLeave", this.getPageCache().get("isTenureLeave"));
                this.getView().showForm(formShowParameter);
                this.getView().setVisible(true, GENERAL_FLEX);
            } else if ("appointinfo".equals(label)) {
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                baseShowParameter.getOpenStyle().setTargetKey(GENERAL_FLEX);
                baseShowParameter.setFormId("cadm_" + label);
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setCustomParam("person", Long.parseLong(this.getPageCache().get("personId")));
                baseShowParameter.setCustomParam("employee", Long.parseLong(this.getPageCache().get("employeeId")));
                baseShowParameter.setCustomParam("tenure", Long.parseLong(this.getPageCache().get("pkId")));
                this.getView().showForm(baseShowParameter);
                this.getView().setVisible(true, GENERAL_FLEX);
                // The page itself goes back to view status, which flexHandlerTenure switches to
                // edit.
                this.getView().setStatus(OperationStatus.VIEW);
            } else {
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                baseShowParameter.getOpenStyle().setTargetKey(GENERAL_FLEX);
                baseShowParameter.setFormId("tdcs_" + label);
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setCustomParam("person", Long.parseLong(this.getPageCache().get("personId")));
                baseShowParameter.setCustomParam("employee", Long.parseLong(this.getPageCache().get("employeeId")));
                baseShowParameter.setCustomParam("tenure", Long.parseLong(this.getPageCache().get("pkId")));
                this.getView().showForm(baseShowParameter);
                this.getView().setVisible(true, GENERAL_FLEX);
                this.getView().setStatus(OperationStatus.VIEW);
            }
        } else {
            if ("tenure".equals(label)) {
                this.flexHandlerTenure();
            }

            if ("properiod".equals(label)) {
                this.flexHandlerProPeriod();
            }

            if ("supvinfo".equals(label)) {
                this.flexHandlerSupervisory();
            }

            // Local panels replace the general flex panel; supvinfo, for example, shows
            // supvinfoflex.
            this.getView().setVisible(false, GENERAL_FLEX);
            this.getView().setVisible(true, label + "flex");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the supervisory modal triggers a refresh; its rows are re-sorted after an add or
        // edit.
        if ("supervisory".equals(closedCallBackEvent.getActionId())) {
            this.flexHandlerSupervisory();
        }
    }

    /**
     * Hides the panel of each label and the general flex panel.
     */
    private void hiddenAllFlex() {
        labelList.forEach(label -> this.getView().setVisible(false, label + "flex"));
        this.getView().setVisible(false, GENERAL_FLEX);
    }

    /**
     * Re-sorts the supervisory rows newest first, sets each row's timeline and button flags,
     * writes the rows back into the same collection and refreshes it. The dirty flag is then
     * cleared, since these flag writes are display-only.
     */
    private void flexHandlerSupervisory() {
        DynamicObjectCollection supervisoryEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(SUPERVISORY_ENTRY_ENTITY);
        DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
        int isShowButton = 1;
        // no editing once the tenure has ended
        if (!HRObjectUtils.isEmpty(tenureDO) && TenureStatusEnum.LEAVE.getNumber().equals(tenureDO.getString("tenurestatus"))) {
            // The fixed-row area is hidden and every row gets button flag 0.
            this.getView().setVisible(false, "cardentryfixrowap");
            isShowButton = 0;
        }
        // newest records first
        List<DynamicObject> dynamicObjects = supervisoryEntryEntity.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("recorddate"), Comparator.reverseOrder())).collect(Collectors.toList());

        for (int i = 0; i < dynamicObjects.size(); i++) {
            // timeline line flag: 0 only on the last row when there are several rows
            dynamicObjects.get(i).set("isshowlinesuper", dynamicObjects.size() == 1 ? 1 : dynamicObjects.size() - 1 - i);
            dynamicObjects.get(i).set("isshowbutton", isShowButton);
        }
        // The sorted rows are written back into the existing collection instance, which is then
        // set on the data entity again.
        supervisoryEntryEntity.clear();
        supervisoryEntryEntity.addAll(dynamicObjects);
        this.getModel().getDataEntity(true).set(SUPERVISORY_ENTRY_ENTITY, supervisoryEntryEntity);
        this.getView().updateView(SUPERVISORY_ENTRY_ENTITY);
        this.getModel().setDataChanged(false);
    }

    /**
     * Fills the probation panel. Planned start comes from the nomination bill's appoint date, real
     * start from the employee position-organisation relation, and the pre-positive date from a
     * fresh tenure query. It also re-sorts the positive entries and builds one card per assessment
     * bill.
     */
    private void flexHandlerProPeriod() {
        this.getView().setStatus(OperationStatus.VIEW);

        // The cached appointId is 0 when the tenure had none.
        DynamicObject appointBill = nominateApplicationService.queryNominateBillAppointDateByPKId(Long.parseLong(this.getPageCache().get("appointId")));
        if (!ObjectUtils.isEmpty(appointBill)) {
            this.getModel().setValue("planstartdate", appointBill.getDate("appointdate"));
        }

        String selectField = "position.id,prepositivedate,positiveentryentity,positiveentryentity.operation";
        // A fresh query by pk is used here rather than the snapshot, because the snapshot's field
        // list has no positive-entry data.
        DynamicObject tenureDO = tenureApplicationService.queryTenureOneById(selectField, Long.parseLong(this.getPageCache().get("pkId")));

        DynamicObject empPosOrgDO = ExternalDataService.getEmpPosOrgRelByDepEmpId(Long.parseLong(this.getPageCache().get("depempId")));
        if (!ObjectUtils.isEmpty(empPosOrgDO)) {
            this.getModel().setValue("realstartdate", empPosOrgDO.getDate("startdate"));
        }

        this.getModel().setValue("prepositivedate", tenureDO.getDate(PRE_POSITIVE_DATE));

        // positive date comes from the first entry with operation "1" or "0"
        DynamicObjectCollection dynamicObjectCollection = tenureDO.getDynamicObjectCollection(POSITIVE_ENTRY_ENTITY);
        if (!dynamicObjectCollection.isEmpty()) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // The first entry, in collection order, whose operation is "1" or "0" wins; if
                // none matches, positivedate is left unchanged.
                if (("1".equals(dynamicObject.getString("operation")) || ("0".equals(dynamicObject.getString("operation"))))) {
                    this.getModel().setValue("positivedate", dynamicObject.getDate("prepositivedateentry"));
                    break;
                }
            }
        }

        DynamicObjectCollection positiveEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(POSITIVE_ENTRY_ENTITY);
        List<DynamicObject> dynamicObjects = positiveEntryEntity.stream().sorted(
            Comparator.comparing(dynamicObject -> dynamicObject.getDate("operationdate"), Comparator.reverseOrder())).collect(Collectors.toList());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            // Same flag rule as the supervisory rows, ordered by operationdate newest first.
            dynamicObjects.get(i).set("isshowlinepositive", dynamicObjects.size() == 1 ? 1 : dynamicObjects.size() - 1 - i);
        }
        positiveEntryEntity.clear();
        positiveEntryEntity.addAll(dynamicObjects);
        this.getModel().getDataEntity(true).set(POSITIVE_ENTRY_ENTITY, positiveEntryEntity);
        this.getView().updateView(POSITIVE_ENTRY_ENTITY);
        this.getModel().setDataChanged(false);

        // Container panel for the assessment cards; one item panel is appended per bill.
        FlexPanelAp relateLabelPanelAp = (new HRFlexPanelAp.Builder("examhisflexpanel")).setWrap(true).setGrow(0).setShrink(0).build();

        // one card per probation assessment bill of this tenure
        DynamicObject[] billList = expedBillApplicationService.queryExpedByTenure(Long.parseLong(this.getPageCache().get("pkId")));
        // With no bills, the no-data card is shown and the container is rendered with no items.
        if (billList == null || billList.length == 0) {
            this.getView().setVisible(true, new String[]{NO_DATE_CARD_ENTRY});
            this.getView().updateControlMetadata(EXAM_HIS_FLEX_PANEL, relateLabelPanelAp.createControl());
        } else {
            this.getView().setVisible(false, NO_DATE_CARD_ENTRY);
            int i = 0;
            for (DynamicObject dynamicObject : billList) {
                // Item keys are numbered examhisflexpanelItem0, examhisflexpanelItem1 and so on;
                // each bill opens cadm_expedbill_tenureinfo in view mode inside the item with that
                // key.
                FlexPanelAp relateLabelPanelApItem = ((HRFlexPanelAp.Builder) (new HRFlexPanelAp.Builder("examhisflexpanelItem" + i)).setWrap(true).setGrow(0).setShrink(0).setWidth("100%").setMarginBottom("5px")).build();
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                billShowParameter.getOpenStyle().setTargetKey(relateLabelPanelApItem.getKey());
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.setFormId("cadm_expedbill_tenureinfo");
                billShowParameter.setPkId(dynamicObject.getLong("id"));
                this.getView().showForm(billShowParameter);
                relateLabelPanelAp.getItems().add(relateLabelPanelApItem);
                i++;
                // The container metadata is rewritten after each added item, so the last pass
                // renders all cards.
                this.getView().updateControlMetadata(EXAM_HIS_FLEX_PANEL, relateLabelPanelAp.createControl());
            }
        }
    }

    /**
     * Prepares the tenure panel: hides all save and cancel buttons, shows the edit buttons unless
     * the status equals the LEAVE number, locks the editable fields and copies the snapshot's
     * dates into the display fields.
     */
    private void flexHandlerTenure() {
        this.getView().setVisible(false, "savemanage");
        this.getView().setVisible(false, "cancelmanage");
        this.getView().setVisible(false, "saveexam");
        this.getView().setVisible(false, "cancelexam");
        DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tenureDO"));
        // no editing once the tenure has ended
        if (!HRObjectUtils.isEmpty(tenureDO) && TenureStatusEnum.LEAVE.getNumber().equals(tenureDO.getString("tenurestatus"))) {
            this.getView().setVisible(false, "updateexam");
            this.getView().setVisible(false, "updatemanage");
        } else {
            this.getView().setVisible(true, "updateexam");
            this.getView().setVisible(true, "updatemanage");
        }
        // The page enters edit status, yet the fields stay locked until an update operation
        // unlocks them.
        this.getView().setStatus(OperationStatus.EDIT);

        this.getView().setEnable(false, new String[]{"extenuredate"});
        this.getView().setEnable(false, new String[]{"assessdate"});
        this.getView().setEnable(false, new String[]{"assessresult"});
        this.getView().setEnable(false, new String[]{"assesscontent"});
        this.getView().setEnable(false, new String[]{"tenureattachment"});

        // The display fields set here supply the date bounds that opTenure and opTenureExam apply.
        this.getModel().setValue("tenurerealstarttime", tenureDO.getDate("realstartdate"));
        this.getModel().setValue("tenureplanstarttime", tenureDO.getDate("planstartdate"));
        this.getModel().setValue("planenddate", tenureDO.getDate("planenddate"));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date longDate = null;
        try {
            // If parsing fails, the error is logged and realenddate is left untouched.
            longDate = simpleDateFormat.parse("2999-01-01");
        } catch (ParseException e) {
            LOG.error(e);
            return;
        }
        if (!HRObjectUtils.isEmpty(tenureDO.getDate("realenddate"))) {
            // an end date after 2999-01-01 means open-ended and is shown empty
            this.getModel().setValue("realenddate", HRDateTimeUtils.dayAfter(tenureDO.getDate("realenddate"), longDate) ? null : tenureDO.getDate("realenddate"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Display-only fields and the re-sorted entries are marked as unchanged before the base
        // class's close handling runs, so filling them is not seen as a user edit.
        cadmFormService.setPropertyNotDataChanged(this.getModel(), new String[]{"tenureplanstarttime", "tenurerealstarttime", "realenddate", POSITIVE_ENTRY_ENTITY, "exampositentryentity", SUPERVISORY_ENTRY_ENTITY});
        super.beforeClosed(e);
    }
}
