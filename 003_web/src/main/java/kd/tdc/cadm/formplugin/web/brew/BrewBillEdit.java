/*
 * Implements the edit form of a brew bill. The bill header names a management position, and the
 * card entry "candidateentry" lists candidates with their conclusions, match lights and
 * current-post data. Form events load and recompute the card entry through the two form services,
 * buttons open modal child forms, and close callbacks write the returned Base64 data back into
 * card rows. Before save or submit, the card rows are copied into the stored entry "entryentity"
 * and the multi-valued field "brewcandidate". After a successful save or submit, match data for
 * each candidate employee is stored through the application service and the bill is refreshed. The
 * page cache carries state between the request that opens a dialog and the request that handles
 * its answer.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewPersonPositionMatchEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillCandidateFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillPositionPersonFormService;

/**
 * Besides the bill edit events, this plugin listens for hyperlink clicks inside the candidate
 * cards and for F7 lookups on the brew position field.
 */
public class BrewBillEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(BrewBillEdit.class);
    /**
     * The panel keys work in pairs: each content panel is shown exactly when its blank panel is
     * hidden, as set by the show...View methods near the end.
     */
    private static final String FLEX_BILL_CONTENT = "flexbillcontent";
    private static final String FLEX_BILL_BLANK = "flexbillblank";
    private static final String FLEX_CANDIDATE_INFO = "flexcandidateinfo";
    private static final String FLEX_CANDIDATE_BLANK = "flexcandidateblank";
    /**
     * Both add buttons open the same candidate F7. The expand and collapse buttons swap the header
     * panel.
     */
    private static final String BTN_ADDCANDIDATE = "btnaddcandidate";
    private static final String BTN_ADDTALENT = "btnaddtalent";
    private static final String BTN_QUICKINPUTBREW = "quickinputbrew";
    private static final String BTN_CANDIDATE_COMP = "candidatecomp";
    /**
     * These operation keys are compared in beforeDoOperation and afterDoOperation. Where the
     * confirm callback re-invokes deleteentry and submit, it uses the same strings as literals.
     */
    private static final String OP_BREWPASS = "brewpass";
    private static final String OP_BREWNOPASS = "brewnopass";
    private static final String OP_DELETEENTRY = "deleteentry";
    private static final String OP_MATCHDETAIL = "matchdetail";
    private static final String FIELD_ADDCANDF7 = "addcandf7";
    /**
     * This is the option variable that marks a delete as already confirmed. isConfirmDelete and
     * confirmCallBack use the same text "isok" as a literal.
     */
    private static final String OPPARAM_ISOK = "isok";
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";
    private static final String OP_REFRESH = "refresh";
    private static final String BTN_EXPAND = "btnexpand";
    private static final String BTN_COLLAPSE = "btncollapse";
    private static final String FLEX_BILLINFO = "flexbillinfo";
    /**
     * These are child panels inside each candidate card. setCandidateCardVisible hides them per
     * row when the row has no value to show.
     */
    private static final String CARDFLEX_AGE = "cardflexage";
    private static final String CARDFLEX_SERVICELEN = "cardflexservicelen";
    private static final String CARDFLEX_ENTSERVICELEN = "cardflexentservicelen";
    private static final String CARDFLEX_JOBLEVEL = "cardflexjoblevel";
    private static final String CARDFLEX_CARDPOS = "cardpos";
    private static final String CARDFLEX_CARDMANAGEPOS = "cardmanagepos";
    /**
     * The value is "1" from the moment the future-date warning opens until the re-invoked submit
     * passes beforeDoOperation or the user declines. In every other case it is "0" or unset.
     */
    private static final String CACHE_ISCHECKBREWDATE = "ischeckbrewdate";
    /**
     * This key holds a Base64 map from candidate employee id to match items.
     * updateCandidateMatchData merges into it each time the match detail form returns data.
     */
    private static final String CACHE_BREWMATCHDETAIL = "brewmatchdetail";

    /**
     * The services are looked up once when the class loads, and every instance of this plugin
     * shares them.
     */
    private static final BrewBillApplicationService brewBillApplicationService =
            ServiceFactory.getService(BrewBillApplicationService.class);

    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    private static final BrewBillPositionPersonFormService positionPersonFormService =
            ServiceFactory.getService(BrewBillPositionPersonFormService.class);

    private static final BrewBillCandidateFormService candidateFormService =
            ServiceFactory.getService(BrewBillCandidateFormService.class);


    /**
     * 注册事件.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        // Six buttons go to click(). A missing candidate card control is tolerated, but the brew
        // position edit is used without a null check.
        super.registerListener(eventObject);

        addClickListeners(BTN_ADDCANDIDATE, BTN_ADDTALENT, BTN_QUICKINPUTBREW, BTN_CANDIDATE_COMP, BTN_EXPAND, BTN_COLLAPSE);
        CardEntry candidateEntry = this.getControl("candidateentry");
        if (candidateEntry != null) {
            candidateEntry.addHyperClickListener(this);
        }
        BasedataEdit brewPosition = this.getControl("brewposition");
        brewPosition.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The order matters. The brew date is set first, then the position's current holders and
        // the candidate cards are loaded, and only then are the light and image values computed
        // from the rows just loaded.
        super.beforeBindData(e);
        //初始化动议日期
        initBrewDate();
        //加载关联人员现岗
        positionPersonFormService.loadPositionPersonCardEntry(this);
        //加载候选人
        candidateFormService.loadCandidateCardEntry(this);
        //计算三格灯及候选人图像值
        candidateFormService.calculateCandidateEntryData(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        // setViewVisible reads brewposition, which is bound by this point, to choose between the
        // blank panel and the content panel.
        super.afterBindData(e);
        //设置区域可见 以及按钮是否启用
        setViewVisible();
        //展开头部信息
        expandBillInfoFlex();
        // 设置动议是否通过、 结论备注、提名经办人 设置必录项
        CardEntry cardEntry = this.getControl("candidateentry");
        // The nominate handler and the conclusion remark are made required on every candidate
        // card.
        cardEntry.setMustInput("nominatehandler", true);
        cardEntry.setMustInput("candbrewcomment", true);
        //设置不触发数据变更的属性
        cadmFormService.setPropertyNotDataChanged(this.getModel(), new String[]{
                "isbrewpass", "candbrewcomment", "nominatehandler"
        });

    }

    /**
     * 展开头部信息
     */
    private void expandBillInfoFlex() {
        // Expand and collapse mirror each other, so only one of the two buttons is visible at a
        // time.
        getView().setVisible(Boolean.TRUE, new String[]{FLEX_BILLINFO, BTN_COLLAPSE});
        getView().setVisible(Boolean.FALSE, new String[]{BTN_EXPAND});
    }

    /**
     * 收起头部信息
     */
    private void collapseBillInfoFlex() {
        getView().setVisible(Boolean.TRUE, new String[]{BTN_EXPAND});
        getView().setVisible(Boolean.FALSE, new String[]{FLEX_BILLINFO, BTN_COLLAPSE});
    }

    /**
     * 初始化动议日期
     */
    private void initBrewDate() {
        // The status comes from the show parameter of the current view, so a bill opened for
        // viewing never gets a default date.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Date brewDate = (Date) this.getModel().getValue("brewdate");
        // The date defaults to today only in add-new or edit status and only when it is still
        // empty. A stored date or another status keeps the value as is.
        if (brewDate == null && (status.equals(OperationStatus.ADDNEW) || status.equals(OperationStatus.EDIT))) {
            this.getModel().setValue("brewdate", new Date());
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Dispatch is by control key. Keys other than the six registered buttons fall through to
        // default and do nothing.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        switch (controlKey) {
            case BTN_ADDCANDIDATE:
            case BTN_ADDTALENT:
                candidateFormService.showSelectCandidateF7(this);
                break;
            case BTN_QUICKINPUTBREW:
                showQuickInputConclusion();
                break;
            case BTN_CANDIDATE_COMP:
                showCandidateComp();
                break;
            case BTN_COLLAPSE:
                collapseBillInfoFlex();
                break;
            case BTN_EXPAND:
                expandBillInfoFlex();
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行前：删除候选人确认、保存及提交前更新候选人数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Deleting a card takes two passes. The first deleteentry carries no "isok" = "1" option,
        // so a confirm dialog opens and the operation is cancelled. After a Yes, confirmCallBack
        // re-invokes deleteentry with the option, and it passes this check.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals(OP_DELETEENTRY) && !isConfirmDelete(formOperate)){
            this.getView().showConfirm(
                    ResManager.loadKDString("该操作将删除已选中的候选人及其相关酝酿结论信息，确定要删除该候选人吗？",
                            "BrewBillEdit_0", "tdc-cadm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener(OP_DELETEENTRY, this));
            args.setCancel(true);
            return;
        }
        // When no brew position is set, save goes ahead without a cancel, but the candidate rows
        // are neither copied into entryentity nor cached.
        if (operateKey.equals(OP_SAVE)) {
            if (checkBrewPositionIsEmpty()){
                return;
            }
            //更新候选人数据
            updateCandidateDBEntry();
            // Runs after the copy, so the cached Base64 holds the same card rows that were just
            // written to entryentity.
            cacheCandidateCardEntry();
        }
        if (operateKey.equals(OP_SUBMIT)) {
            // Example with a brew date of tomorrow. The first submit fails checkBrewDate, sets the
            // flag to "1" and is cancelled. A Yes re-invokes submit, which finds "1", resets it to
            // "0" and returns, so the date check and the copy are skipped on that pass.
            String isCheckBrewDate = this.getPageCache().get(CACHE_ISCHECKBREWDATE);
            if (HRStringUtils.equals(isCheckBrewDate, "1")){
                this.getPageCache().put(CACHE_ISCHECKBREWDATE, "0");
                return;
            }
            if (!checkBrewDate()) {
                args.setCancel(true);
            }
            // The copy runs whether or not the date check cancelled the submit. This is why the
            // re-invoked submit, which returns early above, still finds entryentity filled from
            // the first pass.
            updateCandidateDBEntry();
            cacheCandidateCardEntry();
        }
    }

    /**
     * 校验动议日期字段
     */
    private boolean checkBrewDate() {
        // HRDateTimeUtils.dayAfter compares the stored brew date with the current time. When it
        // reports the brew date as later, the user is warned with a confirm dialog whose callback
        // id "submit" brings the answer to confirmCallBack.
        Date brewDate = this.getModel().getDataEntity().getDate("brewdate");
        Date nowDate = new Date();
        if (HRDateTimeUtils.dayAfter(brewDate, nowDate)) {
            this.getView().showConfirm(
                    ResManager.loadKDString("酝酿动议日期大于当前日期，请谨慎选择。",
                            "BrewBillEdit_4", "tdc-cadm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OP_SUBMIT, this));
            // The flag is set only together with the dialog, so a submit with an accepted date
            // never leaves "1" behind.
            this.getPageCache().put(CACHE_ISCHECKBREWDATE, "1");
            return false;
        }
        return true;
    }

    /**
     * 预存候选人分录数据至缓存
     */
    private void cacheCandidateCardEntry() {
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        // The whole card collection is serialized, including display-only values, under a cache
        // key named like the entry.
        this.getPageCache().put("candidateentry", SerializationUtils.serializeToBase64(candidateEntry));

    }

    /**
     * 保存时，更新候选人DB分录
     */
    private void updateCandidateDBEntry() {
        //清空候选人DB数据
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        // entryentity is emptied first, so each save or submit rebuilds it from the cards. Rows
        // deleted from the cards therefore also disappear from the stored entry.
        this.getModel().deleteEntryData("entryentity");
        if (candidateEntry.isEmpty()){
            // With no cards left, the candidate field is cleared, so an emptied bill stores no
            // stale candidates.
            this.getModel().setValue("brewcandidate", null);
            this.getModel().updateCache();
            return;
        }
        // batchCreateNewEntryRow returns the indexes of the new rows, and entryRow[i] pairs card i
        // with new row i. For example, 3 cards give 3 rows and a candidateIds array of length 3.
        int[] entryRow = this.getModel().batchCreateNewEntryRow("entryentity", candidateEntry.size());

        Long[] candidateIds = new Long[candidateEntry.size()];
        for (int i = 0; i < candidateEntry.size(); i++) {
            DynamicObject candidateObj = candidateEntry.get(i);
            long personId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardperson"));
            long candidateId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardemployee"));
            candidateIds[i] = candidateId;
            long cmpEmpId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardcmpemp"));
            long depEmpId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcarddepemp"));
            long companyId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardcompany"));
            long adminorgId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardadminorg"));
            String isBrewPass = candidateObj.getString("isbrewpass");
            String brewComment = candidateObj.getString("candbrewcomment");
            long nominateHandlerId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("nominatehandler"));
            this.getModel().setValue("person", personId, entryRow[i]);
            this.getModel().setValue("candidate", candidateId, entryRow[i]);
            this.getModel().setValue("cmpemp", cmpEmpId, entryRow[i]);
            this.getModel().setValue("depemp", depEmpId, entryRow[i]);
            this.getModel().setValue("candcompany", companyId, entryRow[i]);
            this.getModel().setValue("candadminorg", adminorgId, entryRow[i]);
            this.getModel().setValue("brewconclusion", isBrewPass, entryRow[i]);
            this.getModel().setValue("brewcomment", brewComment, entryRow[i]);
            // The nominate handler is kept only for conclusion "1". A card with "0", or with no
            // conclusion yet, gets an empty nomhandler even if a handler was chosen on the card.
            if (HRStringUtils.equals(isBrewPass, "1")) {
                this.getModel().setValue("nomhandler", nominateHandlerId, entryRow[i]);
            } else {
                this.getModel().setValue("nomhandler", null, entryRow[i]);
            }
        }
        // brewcandidate receives the employee ids from candcardemployee, not the person ids, in
        // card order.
        this.getModel().setValue("brewcandidate", candidateIds);
        // updateCache is called after the batch of setValue calls on entryentity and the candidate
        // field.
        this.getModel().updateCache();
    }

    /**
     * 检查酝酿岗位位是否为空
     */
    private boolean checkBrewPositionIsEmpty() {
        // Only reports the state. The caller shows no message and does not cancel the save.
        DynamicObject brewPosition = this.getModel().getDataEntity().getDynamicObject("brewposition");
        if (brewPosition == null){
            return true;
        }
        return false;
    }

    private boolean isConfirmDelete(FormOperate formOperate) {
        // A deleteentry started without any option counts as unconfirmed.
        if (formOperate.getOption() == null){
            return false;
        }
        // A missing "isok" variable reads as "0", so only the explicit "1" set in confirmCallBack
        // passes.
        return HRStringUtils.equals(formOperate.getOption().getVariableValue("isok", "0"), "1");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // Only Yes re-runs the delete, this time with "isok" = "1". The panels are then
        // re-evaluated, so removing the last card shows the blank candidate panel.
        if (callBackId.equals(OP_DELETEENTRY)){
            if (resultValue.equals(MessageBoxResult.Yes)){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isok", "1");
                this.getView().invokeOperation("deleteentry", operateOption);
                setCandidateViewVisible();
            }
        }
        // Yes re-invokes submit while the flag is still "1", which lets beforeDoOperation skip the
        // date check once. Any other answer resets the flag to "0" so the next submit checks
        // again.
        if (callBackId.equals("submit")){
            if (resultValue.equals(MessageBoxResult.Yes)){
                this.getView().invokeOperation("submit");
            }else {
                this.getPageCache().put(CACHE_ISCHECKBREWDATE, "0");
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The first chain handles one operation at most. The refresh check at the end is separate,
        // so a successful save or submit both stores match data and refreshes.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals(OP_BREWPASS) || operateKey.equals(OP_BREWNOPASS)) {
            //获取单据状态并校验如果为查看态 不刷新候选人分录
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // In view status the pass and no-pass operations change neither the conclusion nor the
            // computed lights.
            if (status.equals(OperationStatus.VIEW)) {
                return;
            }
            //设置事件分录动议结论
            setEntryBrewConclusion(operateKey);
            //计算三格灯及候选人图像值
            candidateFormService.calculateCandidateEntryData(this);
        } else if (operateKey.equals(OP_DELETEENTRY)) {
            //计算三格灯及候选人图像值
            candidateFormService.calculateCandidateEntryData(this);
        } else if (HRStringUtils.equals(operateKey, "hasrevocationperm")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The application service decides from the bill id whether revocation is allowed.
            // item1 is the decision and item2.item2 is the message shown when it is false.
            long pkValue = this.getModel().getDataEntity().getLong("id");
            Tuple<Boolean, Tuple<String, String>> judgeResult = brewBillApplicationService.judgeEnableRevocation(pkValue, "revocation");
            if (!judgeResult.item1) {
                this.getView().showErrorNotification(judgeResult.item2.item2);
                return;
            }
            // The revocation form's close callback "revocation" later invokes the actual
            // revocation with the entered reason.
            showRevocationForm();
        } else if (HRStringUtils.equals(operateKey, OP_MATCHDETAIL)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
        ) {
            showMatchDetailForm();
        } else if (
                (HRStringUtils.equals(operateKey, OP_SUBMIT) || HRStringUtils.equals(operateKey, OP_SAVE))
                        && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 保存动议匹配信息
            long billId = this.getModel().getDataEntity().getLong("id");
            DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
            Map<Long, List<BrewMatchBo>> brewMatchResult = new HashMap<>(16);
            for (int i = 0; i < candidateEntry.size(); i++) {
                long employeeId = HRDyObjectPropUtil.getId(candidateEntry.get(i).getDynamicObject("candcardemployee"));
                List<BrewMatchBo> matchDetailData = this.getMatchDetailData(i);
                brewMatchResult.put(employeeId, matchDetailData);
            }
            brewBillApplicationService.saveBrewMatchData(billId, brewMatchResult);
        }
        // A refresh follows every successful save, submit or revocation, reloading the bill and
        // rerunning the bind events.
        if ( (HRStringUtils.equals(operateKey, OP_SAVE) || HRStringUtils.equals(operateKey, OP_SUBMIT) || HRStringUtils.equals(operateKey, "revocation") )
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
        ) {
            // 刷新单据
            this.getView().invokeOperation(OP_REFRESH);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A new brew position resets the adminorg and company, reloads the people currently in the
        // position and re-evaluates the panels.
        if (propertyName.equals("brewposition")) {
            //设置行政组织及所属公司
            setAdminorgAndCompany();
            //加载关联人员现岗
            positionPersonFormService.loadPositionPersonCardEntry(this);
            //设置区域可见 以及按钮是否启用
            setViewVisible();
        } else if (propertyName.equals(FIELD_ADDCANDF7)) {
            //触发候选人字段
            candidateFormService.candidateF7Changed(this);
            //设置候选人区域可见 以及按钮是否启用
            setCandidateViewVisible();

        }
    }

    /**
     * 设置行政组织及所属公司
     */
    private void setAdminorgAndCompany() {
        DynamicObject positionObj = this.getModel().getDataEntity().getDynamicObject("brewposition");
        // Clearing the position leaves the adminorg and company as they were.
        if (positionObj == null) {
            return;
        }
        DynamicObject adminorgValue = positionObj.getDynamicObject("adminorg");
        // The id is written, then read back as an object on the next lines, so that the company is
        // taken from the organization the model resolved from that id.
        this.getModel().setValue("adminorg", HRDyObjectPropUtil.getId(adminorgValue));

        DynamicObject adminorg = (DynamicObject) this.getModel().getValue("adminorg");

        DynamicObject company = adminorg.getDynamicObject("company");
        this.getModel().setValue("company", HRDyObjectPropUtil.getId(company));
    }

    /**
     * 现岗信息链接点击事件
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //获取候选人分录当前行
        int currentRowIndex = getModel().getEntryCurrentRowIndex("candidateentry");
        // candcardposnum is stored as text and must parse as an integer. A count of 0 means the
        // candidate holds no post, and nothing opens.
        int posNumber = Integer.parseInt((String) this.getModel().getValue("candcardposnum", currentRowIndex));
        if (posNumber == 0) {
            return;
        }
        DynamicObject candidatePerson = (DynamicObject) this.getModel().getValue("candcardperson", currentRowIndex);
        // The person id of the clicked row is handed to the current-post form.
        Long personId = HRDyObjectPropUtil.getId(candidatePerson);
        showCandidatePositionInfoView(personId);
    }

    /**
     * F7选择事件触发
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the brew position field is affected. Other F7 fields keep their default lookup.
        if (name.equals("brewposition")) {
            //校验组织
            if (checkOrgIsEmpty()) {
                // Without a creating organization the lookup is cancelled with an error message.
                // The filter below is still attached to the cancelled event.
                beforeF7SelectEvent.setCancel(true);
            }
            //只过滤出管理序列职位
            beforeF7SelectEvent.addCustomQFilter(new QFilter("positiontype.ismanagetype", "=", "1"));
        }
    }

    /**
     * 关闭表单事件处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A conclusion form closed without returning data leaves the cards unchanged.
        if (actionId.equals("cadm_inputconclusion")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                updateCandidateEntryByInput(returnData);
            }
        }
        // Only a String return counts as a reason. Closing the revocation form any other way
        // starts no revocation.
        if (HRStringUtils.equals(actionId, "revocation") && closedCallBackEvent.getReturnData() instanceof String) {
            String revokeReason = (String) closedCallBackEvent.getReturnData();
            OperateOption option = OperateOption.create();
            option.setVariableValue("withdrawreason", revokeReason);
            getView().invokeOperation("revocation", option);
            return;
        }
        if (HRStringUtils.equals(actionId, "cadm_brewmatchdetail")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A match detail form closed without returning data leaves the lights and the cache
            // unchanged.
            if (returnData != null) {
                updateCandidateMatchData(returnData);
            }
        }

    }

    /**
     *  更新候选人三格灯
     */
    private void updateCandidateMatchData(Object returnData) {
        String matchDataBase64String = (String) returnData;
        // The returned text is a Base64 map from employee id to match items. An empty map changes
        // nothing.
        Map<Long, List<BrewMatchBo>> currentRowMatchData = (Map<Long, List<BrewMatchBo>>) SerializationUtils.deSerializeFromBase64(matchDataBase64String);
        if (CollectionUtils.isEmpty(currentRowMatchData)) {
            return;
        }
        // 维护缓存中保存的候选人匹配信息
        String allMatchDataBase64String = this.getPageCache().get(CACHE_BREWMATCHDETAIL);
        // The first return is cached as is. Later returns are merged with putAll, so an employee
        // returned again replaces the earlier list, while other employees keep theirs.
        if (HRStringUtils.isEmpty(allMatchDataBase64String)) {
            this.getPageCache().put(CACHE_BREWMATCHDETAIL, matchDataBase64String);
        } else {
            Map<Long, List<BrewMatchBo>> allMatchData = (Map<Long, List<BrewMatchBo>>) SerializationUtils.deSerializeFromBase64(allMatchDataBase64String);
            allMatchData.putAll(currentRowMatchData);
            this.getPageCache().put(CACHE_BREWMATCHDETAIL, SerializationUtils.serializeToBase64(allMatchData));
        }
        // 设置当前行的匹配详情
        Map<String, String> propertyMapping = candidateFormService.getCardMatchFieldMapping();
        int currentRowIndex = getModel().getEntryCurrentRowIndex("candidateentry");
        DynamicObject employee = (DynamicObject) this.getModel().getValue("candcardemployee", currentRowIndex);
        // The returned map must hold the current row's employee, because the loop below walks that
        // employee's list.
        List<BrewMatchBo> matchDataList = currentRowMatchData.get(HRDyObjectPropUtil.getId(employee));
        for (BrewMatchBo matchData : matchDataList) {
            String matchResult = matchData.getMatchResult();
            // The service mapping turns each match item number into the card field that shows its
            // result.
            this.getModel().setValue(propertyMapping.get(matchData.getMatchItemNumber()), matchResult, currentRowIndex);
        }
        this.getView().updateView("candidateentry");
        // Hides the detail panels of rows with an empty, "0" or "-" value after the cards are
        // redrawn.
        setCandidateCardVisible();
    }

    /**
     * 获取人员信息和岗位要求映射字段
     */
    private Map<String, String> getMatchItemPropertyMapping() {
        // Maps each match item number to the property of the brew position that holds its
        // requirement. The diploma item reads the name of a referenced object through
        // "diplomareq.name".
        Map<String, String> propertyMapping = new HashMap<>(16);
        propertyMapping.put(BrewPersonPositionMatchEnum.DIPLOMA.getNumber(), "diplomareq.name");
        propertyMapping.put(BrewPersonPositionMatchEnum.AGE.getNumber(), "agereq");
        propertyMapping.put(BrewPersonPositionMatchEnum.KNOWLEDGE.getNumber(), "knowledgereq");
        propertyMapping.put(BrewPersonPositionMatchEnum.SKILL.getNumber(), "skillreq");
        propertyMapping.put(BrewPersonPositionMatchEnum.ABILITY.getNumber(), "abilityreq");
        propertyMapping.put(BrewPersonPositionMatchEnum.EXPERIENCE.getNumber(), "experiencereq");
        return propertyMapping;
    }
    /**
     * 获取匹配详情数据
     */
    private List<BrewMatchBo> getMatchDetailData(int currentRowIndex) {
        // Builds one match object per BrewPersonPositionMatchEnum constant, in declaration order,
        // from the given card row. The results come from the card's light fields, and the ids come
        // from the bill, the row and the brew position.
        DynamicObject person = (DynamicObject) this.getModel().getValue("candcardperson", currentRowIndex);
        DynamicObject employee = (DynamicObject) this.getModel().getValue("candcardemployee", currentRowIndex);
        DynamicObject candPosition = (DynamicObject) this.getModel().getValue("candcardposition", currentRowIndex);
        DynamicObject brewPosition = (DynamicObject) getModel().getValue("brewposition");
        // The bill id is read through the model. On a bill that has not been saved yet this is
        // whatever id the model holds at that point.
        Long billId = (Long) getModel().getValue("id");
        BrewPersonPositionMatchEnum[] matchEnums = BrewPersonPositionMatchEnum.values();
        // 维护匹配数据
        Map<String, String> matchFieldMapping = candidateFormService.getCardMatchFieldMapping();
        Map<String, String> propertyMapping = getMatchItemPropertyMapping();
        // The person info holds only the diploma and age items, so every other item gets a
        // LocaleString built from a null map value.
        Map<String, String> personInfo = getPersonInfo(HRDyObjectPropUtil.getId(person));
        List<BrewMatchBo> brewMatchBoList = new ArrayList<>(matchEnums.length);
        for (BrewPersonPositionMatchEnum matchEnum : matchEnums) {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            String matchItemNumber = matchEnum.getNumber();
            String itemMatchResult = (String) getModel().getValue(matchFieldMapping.get(matchItemNumber), currentRowIndex);
            brewMatchBo.setMatchItemNumber(matchItemNumber);
            brewMatchBo.setMatchResult(itemMatchResult);
            brewMatchBo.setBrewBillId(billId);
            brewMatchBo.setPersonPositionId(HRDyObjectPropUtil.getId(candPosition));
            brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(brewPosition));
            brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(employee));
            brewMatchBo.setPersonInfo(new LocaleString(personInfo.get(matchItemNumber)));
            // Position requirements are filled only when a brew position is set. Otherwise
            // positionReq stays at its default.
            if (brewPosition != null){
                brewMatchBo.setPositionReq(brewPosition.getLocaleString(propertyMapping.get(matchItemNumber)));
            }
            brewMatchBoList.add(brewMatchBo);
        }
        return brewMatchBoList;
    }

    /**
     * 根据返回数据更新候选人分录
     */
    private void updateCandidateEntryByInput(Object returnData) {
        String entryBase64String = (String) returnData;
        // The conclusion form returns a Base64 card collection. Rows are keyed by person id, and
        // when two rows share a person, the later one wins through the merge function.
        DynamicObjectCollection entryObjs = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(entryBase64String);
        Map<Long, DynamicObject> entryDataMap = entryObjs.stream().collect(Collectors.toMap(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("candcardperson")), entryRow -> entryRow, (v1, v2) -> v2));
        int size = getModel().getEntryEntity("candidateentry").size();
        for (int row = 0; row < size; row++) {
            DynamicObject person = (DynamicObject) this.getModel().getValue("candcardperson", row);
            DynamicObject inputData = entryDataMap.get(HRDyObjectPropUtil.getId(person));
            // Cards whose person is not in the returned data keep their current conclusion, remark
            // and handler.
            if (inputData != null) {
                //写入结论信息
                this.getModel().setValue("isbrewpass", inputData.getString("isbrewpass"), row);
                this.getModel().setValue("candbrewcomment", inputData.getString("candbrewcomment"), row);
                this.getModel().setValue("nominatehandler", HRDyObjectPropUtil.getId(inputData.getDynamicObject("nominatehandler")), row);
            }
        }
        //更新缓存中的数据
        this.getModel().updateCache();
        //计算三格灯及候选人图像值
        candidateFormService.calculateCandidateEntryData(this);
    }


    /**
     * 展示快捷录入结论F7
     */
    private void showQuickInputConclusion() {
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_inputconclusion");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCaption(ResManager.loadKDString("录入酝酿结论", "BrewBillEdit_1",
                "tdc-cadm-formplugin", new Object[0]));

        // The child form receives every card row, serialized to Base64, as "candidatedata". It
        // answers through the close callback id "cadm_inputconclusion", which closedCallBack
        // matches.
        formShowParameter.setCustomParam("candidatedata", SerializationUtils.serializeToBase64(candidateEntry));
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "cadm_inputconclusion"));
        getView().showForm(formShowParameter);
    }


    /**
     * 候选人对比
     */
    private void showCandidateComp() {
        // 组织数据
        Map<String, Object> candidateCompMap = new HashMap<>();
        // 酝酿岗位
        DynamicObject brewPosition = this.getModel().getDataEntity().getDynamicObject("brewposition");
        // The comparison receives the brew position object, which may be null, and two id lists in
        // card order.
        candidateCompMap.put("brewposition", brewPosition);
        // 当前所有候选人
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        // 人员和任职经历
        List<Long> personList = new ArrayList<>();
        List<Long> employList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(candidateEntry)) {
            // Each card needs both a person and an employee here, since their ids are read
            // directly. With no cards, both lists stay empty.
            personList = candidateEntry.stream().map(obj -> obj.getDynamicObject("candcardperson").getLong("id")).collect(Collectors.toList());
            employList = candidateEntry.stream().map(obj -> obj.getDynamicObject("candcardemployee").getLong("id")).collect(Collectors.toList());
        }
        candidateCompMap.put("person", personList);
        candidateCompMap.put("employee", employList);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_brewcandidatecomp");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCaption(ResManager.loadKDString("候选人对比", "BrewBillEdit_4",
                "tdc-cadm-formplugin", new Object[0]));
        // The whole map travels as one Base64 parameter. The form opens in view status without a
        // close callback, so nothing comes back.
        formShowParameter.setCustomParam("candidateCompareData", SerializationUtils.serializeToBase64(candidateCompMap));
        formShowParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(formShowParameter);
    }

    /**
     * 设置事件分录的动议结论
     */
    private void setEntryBrewConclusion(String operateKey) {
        // The conclusion is written only when it differs from the current row's value. For
        // example, brewpass on a row already at "1" leaves it untouched, while on "0" or null it
        // sets "1".
        int currentRowIndex = getModel().getEntryCurrentRowIndex("candidateentry");
        String oldConclusion = (String) this.getModel().getValue("isbrewpass", currentRowIndex);
        if (operateKey.equals(OP_BREWPASS) && !HRStringUtils.equals(oldConclusion, "1")) {
            this.getModel().setValue("isbrewpass", "1");
        } else if (operateKey.equals(OP_BREWNOPASS) && !HRStringUtils.equals(oldConclusion, "0")) {
            this.getModel().setValue("isbrewpass", "0");
        }
        //更新缓存中的数据
        this.getModel().updateCache();
    }

    /**
     * 返回各匹配项对应的人员信息
     */
    private Map<String, String> getPersonInfo(long personId) {
        Map<String, String> personInfo = new HashMap<>(16);
        // The highest education fills the diploma item, whatever value the external service
        // returns.
        String education = ExternalDataService.getHighestEdu(personId);
        personInfo.put(BrewPersonPositionMatchEnum.DIPLOMA.getNumber(), education);
        //获取人员基本信息中的年龄
        Map<String, Object> personBaseInfo = ExternalDataService.getPersonBaseInfo(personId);
        Object age = personBaseInfo.get("age");
        // Age is added only when the base info contains it. Otherwise the age item has no entry
        // and getPersonInfo yields null for it.
        if (age != null) {
            personInfo.put(BrewPersonPositionMatchEnum.AGE.getNumber(), age.toString());
        }
        return personInfo;
    }

    /***
     * 隐藏候选人相关图标
     */
    private void setCandidateCardVisible() {
        // Works row by row and only hides. A panel hidden here is not made visible again by this
        // method.
        CardEntry cardEntry = this.getControl("candidateentry");
        DynamicObjectCollection candidateEntry = getModel().getEntryEntity("candidateentry");
        for (int i = 0; i < candidateEntry.size(); i++) {
            String ageValue = candidateEntry.get(i).getString("candcardage");
            if (HRStringUtils.isEmpty(ageValue) || HRStringUtils.equals(ageValue, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{CARDFLEX_AGE});
            }
            String positionNum = candidateEntry.get(i).getString("candcardposnum");
            if (HRStringUtils.isEmpty(positionNum) || HRStringUtils.equals(positionNum, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{CARDFLEX_CARDPOS});
            }
            String managePositionNum = candidateEntry.get(i).getString("candcardmanageposnum");
            if (HRStringUtils.isEmpty(managePositionNum) || HRStringUtils.equals(managePositionNum, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{CARDFLEX_CARDMANAGEPOS});
            }
            String serviceLenValue = candidateEntry.get(i).getString("candcardservicelen");
            if (HRStringUtils.isEmpty(serviceLenValue) || HRStringUtils.equals(serviceLenValue, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{CARDFLEX_SERVICELEN});
            }
            String entServiceLenValue = candidateEntry.get(i).getString("candcardentservicelen");
            if (HRStringUtils.isEmpty(entServiceLenValue) || HRStringUtils.equals(entServiceLenValue, "0")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{CARDFLEX_ENTSERVICELEN});
            }
            String jobLevelInfo = candidateEntry.get(i).getString("candcardjoblevel");
            // Job level uses "-" as its empty marker, while the other fields use "0".
            if (HRStringUtils.isEmpty(jobLevelInfo) || HRStringUtils.equals(jobLevelInfo, "-")) {
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{CARDFLEX_JOBLEVEL});
            }
        }
    }

    /**
     * 根据酝酿岗位空值来控制区域显示
     */
    private void setViewVisible() {
        DynamicObject brewPosition = (DynamicObject) this.getModel().getValue("brewposition");
        // Without a brew position only the bill panels switch to blank. The candidate panels are
        // not touched.
        if (brewPosition == null) {
            //显示空页面
            showBillBlankView();
            return;
        }
        //显示酝酿岗位单据内容
        showBillContentView();
        setCandidateViewVisible();
    }

    private void setCandidateViewVisible() {
        // An empty card collection shows the blank prompt, and any card shows the list.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        if (CollectionUtils.isEmpty(candidateEntry)) {
            //无候选人显示操作空白提示
            showCandidateBlankView();
            return;
        }
        //有候选人显示候选人列表信息
        showCandidateContentView();
    }


    /**
     * Each pair of these methods shows one panel and hides its counterpart.
     */
    private void showBillBlankView() {
        getView().setVisible(Boolean.FALSE, new String[]{FLEX_BILL_CONTENT});
        getView().setVisible(Boolean.TRUE, new String[]{FLEX_BILL_BLANK});
    }

    private void showBillContentView() {
        getView().setVisible(Boolean.TRUE, new String[]{FLEX_BILL_CONTENT});
        getView().setVisible(Boolean.FALSE, new String[]{FLEX_BILL_BLANK});
    }

    private void showCandidateBlankView() {
        getView().setVisible(Boolean.TRUE, new String[]{FLEX_CANDIDATE_BLANK});
        getView().setVisible(Boolean.FALSE, new String[]{FLEX_CANDIDATE_INFO});
    }

    private void showCandidateContentView() {
        getView().setVisible(Boolean.TRUE, new String[]{FLEX_CANDIDATE_INFO});
        getView().setVisible(Boolean.FALSE, new String[]{FLEX_CANDIDATE_BLANK});
    }

    /**
     * 展示候选人全部现岗信息
     */
    private void showCandidatePositionInfoView(Long personId) {
        // The person id is passed as text. The form has no close callback and returns nothing.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_candidateposition");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("candidatepersonid", String.valueOf(personId));
        formShowParameter.setShowTitle(true);
        formShowParameter.setCaption(ResManager.loadKDString("全部现岗信息", "BrewBillEdit_2",
                "tdc-cadm-formplugin", new Object[0]));
        getView().showForm(formShowParameter);
    }

    /**
     * 校验创建组织是否为空
     */
    private boolean checkOrgIsEmpty() {
        Object orgDy = this.getModel().getValue("org");
        // With no organization, an error is shown and true is returned, which cancels the brew
        // position lookup.
        if (orgDy == null) {
            this.getView().
                    showErrorNotification(ResManager.loadKDString("请先录入创建组织",
                            "BrewBillEdit_3", "tdc-cadm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 弹出撤回表单
     */
    private void showRevocationForm() {
        // The close callback id "revocation" is what closedCallBack checks before it invokes the
        // revocation operation.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_unsubmitbrew");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "revocation"));
        getView().showForm(formShowParameter);
    }

    private void showMatchDetailForm() {
        // The detail form works on the current card row. The ids go over as strings, together with
        // the match data built from that row's light fields.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("candidateentry");
        DynamicObject employee = (DynamicObject) this.getModel().getValue("candcardemployee", currentRowIndex);
        DynamicObject candPosition = (DynamicObject) this.getModel().getValue("candcardposition", currentRowIndex);
        DynamicObject brewPosition = (DynamicObject) this.getModel().getValue("brewposition");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("candcardemployee", String.valueOf(HRDyObjectPropUtil.getId(employee)));
        customParams.put("candcardposition", String.valueOf(HRDyObjectPropUtil.getId(candPosition)));
        customParams.put("brewposition", String.valueOf(HRDyObjectPropUtil.getId(brewPosition)));
        //获取当前候选人匹配信息
        List<BrewMatchBo> matchDetailData = getMatchDetailData(currentRowIndex);
        customParams.put("matchdata", SerializationUtils.serializeToBase64(matchDetailData));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_brewmatchdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "cadm_brewmatchdetail"));
        formShowParameter.setCustomParams(customParams);
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Billstatus "A" or "G" opens the detail form for editing, and any other status opens it
        // read-only. For example, "A" gives EDIT and "C" gives VIEW. The bill status must be set.
        OperationStatus status = !billStatus.equals("A") && !billStatus.equals("G") ? OperationStatus.VIEW : OperationStatus.EDIT;
        formShowParameter.setStatus(status);
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Before closing, every field outside the editable list is marked through the form
        // service.
        super.beforeClosed(e);
        setPropertyNotDataChanged();
    }


    /**
     * 设置字段不触发数据变更
     *
     */
    private void setPropertyNotDataChanged() {
        // Collects the names of all header properties and all candidate card properties, removes
        // the editable keys and passes the rest on. For example, billstatus stays in the list
        // while brewdate is removed.
        DataEntityPropertyCollection billProperties = this.getModel().getDataEntityType().getProperties();
        EntryProp candidateEntryProp = (EntryProp) billProperties.get("candidateentry");
        List<IDataEntityProperty> allProperties = new ArrayList<>();
        //表体主表字段
        allProperties.addAll(billProperties);
        //表体子分录字段
        allProperties.addAll(candidateEntryProp.getDynamicCollectionItemPropertyType().getProperties());
        List<String> allFieldKeys = allProperties.stream().map(IMetadata::getName).collect(Collectors.toList());
        List<String> canShowListFieldKey = getCanDataChangedFieldKey();
        //移除掉可以修改的字段
        allFieldKeys.removeAll(canShowListFieldKey);
        //待设置的值
        String[] params = allFieldKeys.toArray(new String[0]);
        cadmFormService.setPropertyNotDataChanged(this.getModel(), params);
    }

    /**
     * 获取可以修改的字段清单
     */
    private List<String> getCanDataChangedFieldKey() {
        // The editable list has nine keys: five header fields, the candidate entry itself and
        // three of its card fields, the same three that afterBindData passes.
        List<String> canShowDataChangeFieldKey = new ArrayList<>();
        //酝酿岗位
        canShowDataChangeFieldKey.add("brewposition");
        //酝酿动议日期
        canShowDataChangeFieldKey.add("brewdate");
        //参与人员
        canShowDataChangeFieldKey.add("brewparticipant");
        //提请人
        canShowDataChangeFieldKey.add("brewfollowupper");
        //动议描述
        canShowDataChangeFieldKey.add("brewdescription");
        //1.关联表体
        canShowDataChangeFieldKey.add("candidateentry");
        //2.动议结论
        canShowDataChangeFieldKey.add("isbrewpass");
        //3.结论备注
        canShowDataChangeFieldKey.add("candbrewcomment");
        //4.提名经办人
        canShowDataChangeFieldKey.add("nominatehandler");

        return canShowDataChangeFieldKey;
    }
}
