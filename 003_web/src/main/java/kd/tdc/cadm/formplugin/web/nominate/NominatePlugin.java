/*
 * Drives the edit page of a nomination bill by reacting to form lifecycle events, field changes
 * and operation results. Opening and binding set the caption, apply type, toolbar buttons, status
 * labels and the embedded person-card, résumé and position-match forms from the bill's nominate
 * and appoint status. Field changes cascade through setValue: depemp fills person, a person change
 * clears both positions, and a current-position change re-queries matching brew bills and fills
 * org, job and tenure dates. Shared state lives in the page cache as flags and Base64-serialized
 * maps (brew bills by id, non-leave tenures by position id), which later events read back.
 * Unsubmit and terminate validation and their dialog callbacks are passed to separate form
 * services.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.common.enums.StatusTypeEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;

/**
 * Registered in registerListener as the F7 listener for the aposition and dposition fields, so
 * beforeF7Select runs only for those two pickers.
 */
public class NominatePlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(NominatePlugin.class);

    /**
     * 业务层提名申请单服务
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);

    /**
     * form服务
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * 业务层任职服务
     */
    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(TenureApplicationService.class);

    /**
     * 终止操作表单服务
     */
    private static final AppointBatchTerminateFormService terminateFormService = ServiceFactory.getService(AppointBatchTerminateFormService.class);


    /**
     * 撤销提交表单服务
     */
    private static final AppointBatchUnSubmitFormService unSubmitFormService = ServiceFactory.getService(AppointBatchUnSubmitFormService.class);

    /**
     * A change to any of these fields makes propertyChanged recompute prepositivedate from
     * appointdate plus plannumber units of planunit.
     */
    private final static List<String> LISTEN_FIELDS = Lists.newArrayList("appointdate", "plannumber", "planunit");

    /**
     * Maps a planunit code to the Calendar field passed to Calendar.add when computing
     * prepositivedate; the static block below fills it.
     */
    private final static Map<String, Integer> FIELD = Maps.newHashMap();

    /**
     * Compared with the operate key in afterDoOperation, so only a successful save re-evaluates
     * the toolbar buttons.
     */
    private final static String SAVE = "save";

    /**
     * 快速状态字段
     */
    private final static String FAST_LABEL = "fastlabel";

    /**
     * toolbar保存
     */
    private final static String BAR_SAVE = "bar_save";

    /**
     * toolbar提交
     */
    private final static String BAR_SUBMIT = "bar_submit";

    /**
     * toobar删除
     */
    private static final String BAR_DEL = "bar_del";

    /**
     * toolbar撤销提交
     */
    private static final String BAR_UNSUBMIT = "bar_unsubmit";

    /**
     * 批量终止
     */
    private static final String BAR_TERMINATE = "bar_terminate";

    /**
     * 流程图查看按钮操作
     */
    private static final String BAR_VIEWFLOWCHART = "bar_viewflowchart";

    /**
     * 空数据过滤
     */
    private static final QFilter EMPTY_DATA_FILTER = new QFilter("id", "=", -1);

    /**
     * Page-cache key for a Base64-serialized map from brew bill id to the full bill.
     * personOrPositionChanged writes it and brewBillChanged reads it to fill the brew date,
     * follow-up and comment fields.
     */
    private static final String KEY_BREW_BILL_MAP = "brewBillMap";

    /**
     * Page-cache key holding the id of the first queried brew bill, or MINUS_ONE when the query
     * returned none.
     */
    private static final String KEY_DEFAULT_BREW_BILL_ID = "key_default_brew_bill_id";

    /**
     * Sentinel stored under KEY_DEFAULT_BREW_BILL_ID meaning no default brew bill is available.
     */
    private static final String MINUS_ONE = "-1";

    /**
     * 酝酿动议单面板
     */
    private static final String FLEX_POSITIONBREW = "flexpositionbrew";

    /**
     * Page-cache flag set to "1" by openFromBrewPassMsg when the form was opened with a depemp
     * custom parameter. A change to depemp or aposition removes it.
     */
    private static final String CACHE_ISFROMBREWPASSMSG = "isfrombrewpassmsg";

    /**
     * Set once setValueFormBrewMsg has applied the brew-message parameters, so later afterBindData
     * runs on the same page do not overwrite the user's edits.
     */
    private static final String CACHE_ISINITFROMBREWBILL = "isinitfrombrewbill";

    /**
     * Appoint statuses for which showPersonInfo shows the read-only header and person card instead
     * of the editable ones.
     */
    private static final Set<String> VIEW_STATUS_SET = Sets.newHashSet(AppointStatusEnum.ING_APPOINT.getVal(), AppointStatusEnum.SUCCESS_APPOINT.getVal(), AppointStatusEnum.TERMINATE_APPOINT.getVal());

    /**
     * Permission item checked in beforeDoOperation when a new bill of the FAST apply type is
     * saved; NORMAL_APPOINT_PERM covers every other apply type.
     */
    private static final String FAST_APPOINT_PERM = "1ZN7/M5XXAF8";

    private static final String NORMAL_APPOINT_PERM = "1ZN70UDYU5=+";

    /**
     * Page-cache key for a Base64-serialized map from position id to the employee's non-leave
     * tenure. queryAndCacheNonLeaveTenure fills it, and a person change removes it because the
     * tenures belong to the previous employee.
     */
    private static final String KEY_POSITION_TENURE_MAP = "key_position_tenure_map";

    /**
     * Lower bound put on the appointenddate picker when the chosen proposed position has no
     * tenure, replacing any bound set for an earlier position.
     */
    private static final Date SYS_MIN_DATE = new Date(-9223372036854775807L);

    /**
     * This panel and TERMINATER_DATE_FLEX are shown in the read-only header only when the appoint
     * status is TERMINATE_APPOINT.
     */
    private static final String TERMINATION_IDEA_FLEX = "terminationideaflex";

    private static final String TERMINATER_DATE_FLEX = "terminaterdateflex";

    /**
     * 刷新单据的操作集合
     */
    private static final Set<String> NEED_REFRESH_OP_SET = Sets.newHashSet("submit", "unsubmit", "terminate");


    static {
        // Calendar.add on DAY_OF_WEEK moves the date by days, so unit "10" with plannumber 3 gives
        // appointdate plus three days; "20" adds months and "30" adds years.
        FIELD.put("10", Calendar.DAY_OF_WEEK);
        FIELD.put("20", Calendar.MONTH);
        FIELD.put("30", Calendar.YEAR);
    }

    /**
     * Runs before the form loads. When the caller passes a formPkId custom parameter, the page
     * opens that existing bill in view mode instead of its default target.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String formPkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(formPkId)) {
            billShowParameter.setPkId(formPkId);
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Runs only for a new bill. The applytype custom parameter chooses NORMAL ("tblnew") or FAST
     * ("tblquicknew") and sets the fastlabel visibility to match. Any other value leaves applytype
     * as the model's default.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String applyTypeCache = (String) formShowParameter.getCustomParam("applytype");
        if (HRStringUtils.equals(applyTypeCache, "tblnew")) {
            getModel().setValue("applytype", ApplyTypeEnum.NORMAL.getVal());
            getView().setVisible(Boolean.FALSE, FAST_LABEL);
        }
        if (HRStringUtils.equals(applyTypeCache, "tblquicknew")) {
            getModel().setValue("applytype", ApplyTypeEnum.FAST.getVal());
            getView().setVisible(Boolean.TRUE, FAST_LABEL);
        }

        // 任命类型默认为任命
        getModel().setValue("applykind", ApplyKindEnum.APPOINT.getNumber());

        // 打开时初始化变量的值
        openFromBrewPassMsg();
    }

    /**
     * Runs on every data bind, including the rebind after refresh. Brew-message values are applied
     * first, so the visibility, matching and required-field steps below see the final person and
     * position. The data-changed reset at the end keeps the setValue calls made here from marking
     * the bill as edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 从酝酿动议消息打开时初始化字段
        setValueFormBrewMsg();

        DynamicObject dataEntity = getModel().getDataEntity();
        // 表单视图
        IFormView view = getView();
        // 单据操作按钮根据状态显示
        showBtnByStatus();
        // 人员信息
        showPersonInfo();
        // 人员履历
        showPersonInfoRecord();

        // 需推荐和需上会人员按钮在查看界面中不显示
        OperationStatus status = view.getFormShowParameter().getStatus();
        // Both recommend buttons are hidden whenever the page is opened in VIEW status and shown
        // in every other status.
        view.setVisible(OperationStatus.VIEW != status, new String[]{"perrecommendbtn", "deptrecommendbtn"});

        // 快速状态
        String applyType = dataEntity.getString("applytype");
        // fastlabel stays visible for any apply type that is not NORMAL, including an empty one.
        view.setVisible(!ApplyTypeEnum.NORMAL.getVal().equals(applyType), FAST_LABEL);
        // 任命类型
        view.setVisible(!HRObjectUtils.isEmpty(dataEntity.getDynamicObject("appointtype")), "appointtypename");
        // 任命状态
        appointStatusBtnControl();

        // 根据撤销提交校验结果控制撤销提交按钮显示
        long nominateId = dataEntity.getLong("id");
        // Only item1, the show flag, is used here. It overrides the bar_unsubmit visibility that
        // showBtnByStatus set earlier in this method.
        Tuple<Boolean, Tuple<String, String>> judgeEnableUnSubmit = nominateApplicationService.judgeEnableUnSubmit(nominateId);
        Boolean showUnSubmitBtn = judgeEnableUnSubmit.item1;
       getView().setVisible(showUnSubmitBtn,BAR_UNSUBMIT);

        // 酝酿动议单
        DynamicObject brewBill = dataEntity.getDynamicObject("brewingbill");
        // The brew-bill panel is shown only while a brew bill is linked; personOrPositionChanged
        // may change this again further down.
        getView().setVisible(brewBill == null ? Boolean.FALSE : Boolean.TRUE, FLEX_POSITIONBREW);
        // 加载职位匹配数据
        loadMatchDataPage();

        String billStatus = (String) getModel().getValue("billstatus");
        // For bill status "A" or "G" the linked brew bill is matched again against the current
        // person and position, which can clear it or replace it with the first match.
        if(billStatus.equals("A") || billStatus.equals("G")){

            // 重新匹配酝酿动议单
            personOrPositionChanged();

        }

        // 设置任期结束日期必填
        setAppointEndDateMustInput();

        // 设置拟任职位可编辑
        setDPositionEnable();

        // 设置酝酿关联字段
        cadmFormService.setBrewBillRelatedField(getModel());

        // 重置数据变更标记
        getModel().setDataChanged(false);
    }

    /**
     * All three status labels are hidden first, then the one matching the enum's status type is
     * shown. The status name is written into all three, so whichever label is visible displays it.
     * An empty appointstatus leaves every label hidden.
     */
    private void appointStatusBtnControl() {
        // 隐藏状态标签
        getView().setVisible(Boolean.FALSE, "underway", "completed", "invalid");
        // 状态控制
        String appointStatus = getModel().getDataEntity().getString("appointstatus");
        if (HRStringUtils.isNotEmpty(appointStatus)) {
            AppointStatusEnum appointStatusEnum = AppointStatusEnum.getEnumByVal(appointStatus);
            String statusType = appointStatusEnum.getStatusType().name();
            String statusName = appointStatusEnum.getName();
            // 失效状态
            if (StatusTypeEnum.INVALID.name().equals(statusType)) {
                getView().setVisible(Boolean.TRUE, "invalid");
            }
            // 进行中状态
            if (StatusTypeEnum.UNDERWAY.name().equals(statusType)) {
                getView().setVisible(Boolean.TRUE, "underway");
            }
            // 完成状态
            if (StatusTypeEnum.COMPLETED.name().equals(statusType)) {
                getView().setVisible(Boolean.TRUE, "completed");
            }
            // 设置状态名称
            getModel().setValue("underway", statusName);
            getModel().setValue("completed", statusName);
            getModel().setValue("invalid", statusName);
        }
    }

    /**
     * Embeds the position-match page in the flexmatchdata container for the linked brew bill and
     * the bill's employee. It does nothing when no brew bill is linked.
     */
    private void loadMatchDataPage() {

        DynamicObject brewBill = getModel().getDataEntity().getDynamicObject("brewingbill");
        if (brewBill == null) {
            return;
        }
        DynamicObject employee = (DynamicObject) getModel().getValue("employee");
        long brewBillId = HRDyObjectPropUtil.getId(brewBill);
        long employeeId = HRDyObjectPropUtil.getId(employee);
        cadmFormService.showPositionMatchPage(brewBillId, employeeId, "flexmatchdata", getView());

    }

    /**
     * 判断拟任职人员是否为空
     *
     * @return
     */
    private boolean checkAppointPersonIsEmpty() {
        // Returns true when depemp is unset; beforeDoOperation then skips the add-permission check
        // on save.
        DynamicObject appointPerson = getModel().getDataEntity().getDynamicObject("depemp");
        return appointPerson == null ? true : false;
    }

    /**
     * Acts only on a page opened from a brew message (flag from openFromBrewPassMsg) and only once
     * per page. The custom parameters arrive as strings and are parsed with Long.valueOf.
     */
    private void setValueFormBrewMsg() {
        String isInitFromBrewBillValue = getPageCache().get(CACHE_ISINITFROMBREWBILL);
        String isFormBrew = getPageCache().get(CACHE_ISFROMBREWPASSMSG);

        // 如果从酝酿流程跳转过来，则处理一次，不需要每次afterbinddata执行时都处理
        if (HRStringUtils.equals(isFormBrew, "1") && !HRStringUtils.equals(isInitFromBrewBillValue, "1")) {
            // 加标志，后续不再重复执行
            getPageCache().put(CACHE_ISINITFROMBREWBILL, "1");

            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String depempId = (String) formShowParameter.getCustomParam("depemp");
            String positionId = (String) formShowParameter.getCustomParam("brewposition");
            String brewBillId = (String) formShowParameter.getCustomParam("cadm_brewbill");

            // 设置酝酿动议单、拟任职人员及现任职位
            getModel().setValue("brewingbill", Long.valueOf(brewBillId));
            // depemp is set before aposition. Its change fills person, and the person change
            // clears aposition, so aposition has to be written last to keep its value.
            getModel().setValue("depemp", Long.valueOf(depempId));
            getModel().setValue("aposition", Long.valueOf(positionId));
        }
    }

    /**
     * The flag is set only when a depemp custom parameter is present; without it the form counts
     * as a normal open.
     */
    private void openFromBrewPassMsg() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String depempId = (String) formShowParameter.getCustomParam("depemp");
        if (HRStringUtils.isEmpty(depempId)) {
            return;
        }

        // 标记从酝酿动议消息打开
        getPageCache().put(CACHE_ISFROMBREWPASSMSG, "1");
    }

    /**
     * Embeds cadm_personresume in the persontab container and passes the person and employee ids,
     * or empty strings when there is no employee. A person change calls it again so the résumé
     * follows the new person.
     */
    private void showPersonInfoRecord() {

        DynamicObject employee = (DynamicObject) getModel().getValue("employee");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_personresume");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("personId", HRObjectUtils.isEmpty(employee) ? "" : employee.getString("person.id"));
        formShowParameter.setCustomParam("employee", HRObjectUtils.isEmpty(employee) ? "" : employee.getString("id"));
        formShowParameter.getOpenStyle().setTargetKey("persontab");
        getView().showForm(formShowParameter);
    }

    /**
     * The blocks are independent checks, not an else-chain, and each one overrides the visibility
     * set by earlier ones. An empty nominate status (a bill never saved) shows only save and
     * submit. For example, appoint status ING_APPOINT hides save, submit and delete and shows
     * unsubmit, terminate and flowchart. Status pairs that match no block keep whatever visibility
     * they already had.
     */
    private void showBtnByStatus() {
        String nominateStatus = (String) getModel().getValue("nominatestatus");
        String appointStatus = (String) getModel().getValue("appointstatus");
        if (HRStringUtils.isEmpty(nominateStatus)) {
            getView().setVisible(Boolean.FALSE, BAR_DEL, BAR_UNSUBMIT, BAR_TERMINATE, BAR_VIEWFLOWCHART);
            getView().setVisible(Boolean.TRUE, BAR_SAVE, BAR_SUBMIT);
        }

        if (AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus) && NominateStatusEnum.WAIT_NOMINATE.getVal().equals(nominateStatus)) {
            getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT, BAR_TERMINATE, BAR_VIEWFLOWCHART);
            getView().setVisible(Boolean.TRUE, BAR_SAVE, BAR_SUBMIT, BAR_DEL);
        }
        if (AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus) && NominateStatusEnum.RESUBMIT_NOMINATE.getVal().equals(nominateStatus)) {
            getView().setVisible(Boolean.FALSE, BAR_DEL, BAR_UNSUBMIT);
            getView().setVisible(Boolean.TRUE, BAR_SAVE, BAR_SUBMIT, BAR_TERMINATE, BAR_VIEWFLOWCHART);
        }

        if (AppointStatusEnum.ING_APPOINT.getVal().equals(appointStatus)) {
            getView().setVisible(Boolean.FALSE, BAR_SAVE, BAR_SUBMIT, BAR_DEL);
            getView().setVisible(Boolean.TRUE, BAR_UNSUBMIT, BAR_TERMINATE, BAR_VIEWFLOWCHART);
        }

        if (AppointStatusEnum.SUCCESS_APPOINT.getVal().equals(appointStatus) || AppointStatusEnum.TERMINATE_APPOINT.getVal().equals(appointStatus)) {
            getView().setVisible(Boolean.FALSE, BAR_SAVE, BAR_SUBMIT, BAR_DEL, BAR_UNSUBMIT, BAR_TERMINATE);
            getView().setVisible(Boolean.TRUE, BAR_VIEWFLOWCHART);
        }
    }


    /**
     * 展示人员拟任、拟免职人员信息
     */
    private void showPersonInfo() {
        DynamicObject dataEntity = getModel().getDataEntity();

        String appointStatus = dataEntity.getString("appointstatus");
        // Statuses in VIEW_STATUS_SET show the read-only header; all others show the editable
        // header.
        boolean isViewStatus = VIEW_STATUS_SET.contains(appointStatus);
        // 状态与所需展示的人员信息形式
        getView().setVisible(isViewStatus, "headflexview");
        getView().setVisible(!isViewStatus, "headflexedit");

        DynamicObject person = dataEntity.getDynamicObject("person");
        // Without a person, the editable card is hidden and the method returns before the
        // read-only copy fields are filled.
        if (HRObjectUtils.isEmpty(person)) {
            logger.info(MessageFormat.format("NominatePlugin showPersonInfo is fail, person is {0} or employee is {1}", person));
            getView().setVisible(Boolean.FALSE, "personinfocardedit");
            return;
        }
        // 查看状态下展示只读信息
        if (isViewStatus) {
            // The copy fields feed the read-only header, because the original fields are shown
            // only in the editable layout.
            getModel().setValue("billnocopy", dataEntity.getString("billno"));
            getModel().setValue("orgcopy", dataEntity.getDynamicObject("org").getString("name"));

            DynamicObject creator = dataEntity.getDynamicObject("creator");
            // Built as "name number" with one space, taken from the creator record.
            String creatorNameNumber = String.format("%s %s", creator.getString("name"), creator.getString("number"));
            getModel().setValue("creatorcopy", creatorNameNumber);
            getModel().setValue("createtimecopy", dataEntity.getDate("createtime"));
            boolean isTermination = AppointStatusEnum.TERMINATE_APPOINT.getVal().equals(appointStatus);
            getView().setVisible(isTermination,TERMINATION_IDEA_FLEX,TERMINATER_DATE_FLEX);
            showPerInfoCardFlex(dataEntity, "personinfocardview");
        } else {
            getView().setVisible(Boolean.TRUE, "personinfocardedit");
            // Only the card in the target container is filled; the other layout's card is left as
            // it is.
            showPerInfoCardFlex(dataEntity, "personinfocardedit");
        }
    }

    /**
     * 展示人员信息，任职关系基本信息卡片
     *
     * @param dataEntity
     * @param targetKey  personinfocardview，personinfocardedit
     */
    private void showPerInfoCardFlex(DynamicObject dataEntity, String targetKey) {
        // The base-info card is always opened in VIEW status, even inside the editable header. It
        // receives the depemp and person ids and is drawn into the container named by targetKey.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("depEmpId", dataEntity.getString("depemp.id"));
        showParameter.setCustomParam("personId", dataEntity.getString("person.id"));
        showParameter.getOpenStyle().setTargetKey(targetKey);
        getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // 仅处理表单操作
        if (source instanceof FormOperate) {
            FormOperate operate = (FormOperate) source;
            String operateKey = operate.getOperateKey();
            if (HRStringUtils.equals(operateKey, "save")) {
                // 拟任职人员为空时不校验权限
                if (checkAppointPersonIsEmpty()) {
                    return;
                }

                BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
                BillOperationStatus billOperationStatus = billShowParameter.getBillStatus();
                // Only bills still in ADDNEW status are checked, so saving an existing bill never
                // reaches the permission check.
                if (BillOperationStatus.ADDNEW.equals(billOperationStatus)) {
                    String permItemId = "";
                    // FAST apply type uses FAST_APPOINT_PERM; every other value, including empty,
                    // uses NORMAL_APPOINT_PERM.
                    if (ApplyTypeEnum.FAST.getVal().equals(getModel().getDataEntity().getString("applytype"))) {
                        permItemId = FAST_APPOINT_PERM;
                    } else {
                        permItemId = NORMAL_APPOINT_PERM;
                    }
                    String formId = "cadm_nominatebill";
                    // 判断当前用户是否有新增的权限
                    boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cadm", formId, permItemId);
                    if (!hasPerm) {
                        LocaleString formName = FormMetadataCache.getFormConfig(formId).getCaption();
                        // The form caption from metadata is put into the message, so the user sees
                        // which bill type they lack the add permission for.
                        String errorMsg = ResManager.loadKDString("无{0}新增权限，请联系管理员。","NominatePlugin_11","tdc-cadm-formplugin",new Object[]{formName});
                        // Cancelling here stops the save before it runs, and the error is shown as
                        // a notification.
                        args.setCancel(true);
                        getView().showErrorNotification(errorMsg);
                    }
                }
            }

            // 撤销提交前校验服务
            if (HRStringUtils.equals(operateKey, "unsubmit")) {
                unSubmitFormService.callSingleBillValidatorBeforeDoOp(args, this);
            }

            // 终止提交前校验服务
            if (operateKey.equals("terminate")) {
                // Unlike the other checks, this comparison calls equals on operateKey directly.
                terminateFormService.callSingleBillTerminateValidatorBeforeDoOp(args, this);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() == null) {
            return;
        }
        String operateKey = args.getOperateKey();
        // 保存之后根据状态显示按钮
        if (SAVE.equals(operateKey) && args.getOperationResult().isSuccess()) {
            showBtnByStatus();
        }
        // 提交、撤销提交、终止成功后刷新
        if(NEED_REFRESH_OP_SET.contains(operateKey) && args.getOperationResult().isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 对话框的事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("unsubmit") && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            unSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    /**
     * 关闭弹出的表单的回调事件（终止的回调事件）
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (actionId.equals("cadm_termination")) {
            // 获取参数
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            terminateFormService.doTerminateAllCloseCallBack(returnData, this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String changeName = args.getProperty().getName();
        IDataModel model = getModel();
        if (HRStringUtils.equals(changeName, "aposition")) {
            // 现任职位发生变化，自动关联获取其它相关字段信息
            aPositionChanged();
        }
        if (HRStringUtils.equals(changeName, "dposition")) {
            dPositionChanged();
        }
        if (HRStringUtils.equals(changeName, "dadminorg")) {
            dAdminOrgChanged();
        }
        // 任命类型变化
        if (HRStringUtils.equals(changeName, "appointtype")) {
            appointTypeChanged(args);
        }
        if (HRStringUtils.equals(changeName, "appointdate")) {
            // compareDate is true only for the reappointment type when both dates are set and
            // conflict. The date just entered is then cleared and an error is shown.
            boolean needEmptyField = compareDate();
            if (needEmptyField) {
                getModel().setValue("appointdate", null);
                getView().showErrorNotification(ResManager.loadKDString("任期计划开始日期不能等于或早于拟免任期结束日期","NominatePlugin_16","tdc-cadm-formplugin",new Object[0]));
            }
        }
        if (HRStringUtils.equals(changeName, "appointenddate")) {
            // Same check as for appointdate, but this time the end date just entered is the value
            // cleared.
            boolean needEmptyField = compareDate();
            if (needEmptyField) {
                getModel().setValue("appointenddate", null);
                getView().showErrorNotification(ResManager.loadKDString("任期结束日期不能等于或晚于拟任的任期计划开始日期","NominatePlugin_17","tdc-cadm-formplugin",new Object[0]));
            }
        }
        // 设置拟任职人员信息
        if (HRStringUtils.equals(changeName, "depemp")) {
            // Copies person, employee and cmpemp from depemp and fills the b*his snapshot fields
            // from the primary position.
            afterSetValByDepempChanged();
            // After a depemp change the page no longer counts as opened from a brew message.
            getPageCache().remove(CACHE_ISFROMBREWPASSMSG);
        }

        if (HRStringUtils.equals(changeName, "person")) {
            // The cached tenure map belongs to the previous employee, so it is dropped and
            // queryAndCacheNonLeaveTenure builds it again when next needed.
            getView().getPageCache().remove(KEY_POSITION_TENURE_MAP);
            getModel().setValue("aposition", null);
            getModel().setValue("dposition", null);
            // Both positions were just cleared, so this call takes the branch for no position: it
            // removes the brew cache entries, unlinks brewingbill and hides the brew panel.
            personOrPositionChanged();
            showPersonInfo();
            showPersonInfoRecord();
        }

        // 关联的酝酿动议单变化，带出其它字段
        if (HRStringUtils.equals(args.getProperty().getName(), "brewingbill")) {
            brewBillChanged(args);
        }
        // 任职日期或计划时长变化时更新预转正日期
        if (LISTEN_FIELDS.contains(changeName)) {
            Date appointDate = (Date) model.getValue("appointdate");
            String planUnit = (String) model.getValue("planunit");
            Integer planNum = (Integer) model.getValue("plannumber");
            // All three inputs are needed and plannumber must be non-zero. For example, planunit
            // "20" with plannumber 6 sets prepositivedate to appointdate plus six months.
            if (!Objects.isNull(appointDate) && !HRStringUtils.isEmpty(planUnit) && planNum != 0) {
                Calendar prePositiveDate = Calendar.getInstance();
                prePositiveDate.setTime(appointDate);
                prePositiveDate.add(FIELD.get(planUnit), planNum);
                model.setValue("prepositivedate", prePositiveDate.getTime());
                getView().showSuccessNotification(ResManager.loadKDString("已更新预转正日期。","NominatePlugin_10","tdc-cadm-formplugin",new Object[0]));
            }

        }
    }

    /**
     * 比较日期
     *
     * @return
     */
    private boolean compareDate() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Date appointDate = dataEntity.getDate("appointdate");
        Date appointEndDate = dataEntity.getDate("appointenddate");
        if (appointDate == null || appointEndDate == null) {
            return false;
        }
        final long appointTypeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        boolean isReappointment = AppointCommonConstants.REAPPOINTMENT_ID == appointTypeId;
        if (isReappointment) {
            return !HRDateTimeUtils.dayAfter(appointDate, appointEndDate);
        }
        return false;
    }

    /**
     * 任命类型变化
     *
     * @param args
     */
    private void appointTypeChanged(PropertyChangedArgs args) {
        final DynamicObject dataEntity = getModel().getDataEntity();
        final long appointTypeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        if (appointTypeId == 0L) {
            return;
        }
        ChangeData changeData = args.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        // Switching to or from type REAPPOINTMENT_ID changes which positions the F7 lists allow
        // (see beforeF7Select). Positions picked under the old type are therefore cleared.
        boolean reappointChange = AppointCommonConstants.REAPPOINTMENT_ID == HRDyObjectPropUtil.getId(newValue) || AppointCommonConstants.REAPPOINTMENT_ID == HRDyObjectPropUtil.getId(oldValue);
        if (reappointChange) {
            // 类型变为连任或由连任变更时，清空现任职位和拟任职位
            getModel().setValue("aposition", null);
            getModel().setValue("dposition", null);
        }
        // Runs after any type change other than a clear, so dposition becomes read-only on
        // entering reappointment and editable on leaving it.
        setDPositionEnable();
    }

    /**
     * 设置拟任职位可编辑
     */
    private void setDPositionEnable() {
        final DynamicObject appointType = getModel().getDataEntity().getDynamicObject("appointtype");
        final long appointTypeId = HRDyObjectPropUtil.getId(appointType);
        // 类型为连任时，拟任职位不允许编辑
        boolean dPositionCanEdit = AppointCommonConstants.REAPPOINTMENT_ID != appointTypeId;
        getView().setEnable(dPositionCanEdit, "dposition");
    }

    /**
     * dcompany always follows the proposed admin org's belonging company and is cleared together
     * with it.
     */
    private void dAdminOrgChanged() {
        DynamicObject dAdminOrg = (DynamicObject) getModel().getValue("dadminorg");
        if (dAdminOrg == null) {
            getModel().setValue("dcompany", null);
        } else {
            getModel().setValue("dcompany", dAdminOrg.getLong("belongcompany.id"));
        }
    }

    /**
     * Clearing the position clears the admin org and both tenure dates. Otherwise the admin org
     * comes from the position, and the dates come from the employee's non-leave tenure on that
     * same position. When such a tenure exists, its start date also becomes the end-date picker's
     * minimum; when none exists, the dates are cleared and the minimum is reset.
     */
    private void dPositionChanged() {
        DynamicObject dPosition = (DynamicObject) getModel().getValue("dposition");
        if (dPosition == null) {
            // 如果拟任职位清空，关联的字段也进行清空
            getModel().setValue("dadminorg", null);
            getModel().setValue("appointstartdate", null);
            getModel().setValue("appointenddate", null);
        } else {
            // Writing dadminorg raises its own change, and dAdminOrgChanged then fills dcompany.
            getModel().setValue("dadminorg", dPosition.getLong("adminorg.id"));
            Map<Long, DynamicObject> positionTenureMap = getPositionTenureMap();
            long dPositionId = dPosition.getLong("id");
            DynamicObject tenure = positionTenureMap.get(dPositionId);
            if (tenure != null) {
                Date startDate = tenure.getDate("realstartdate");
                getModel().setValue("appointstartdate", startDate);
                getModel().setValue("appointenddate", tenure.getDate("planenddate"));
                // 结束日期不能早于开始日期
                if (startDate != null) {
                    DateEdit endDate = getControl("appointenddate");
                    endDate.setMinDate(startDate);
                }
            } else {
                getModel().setValue("appointstartdate", null);
                getModel().setValue("appointenddate", null);
                DateEdit endDate = getControl("appointenddate");
                endDate.setMinDate(SYS_MIN_DATE);
            }
        }
        // 设置任期结束日期必填
        setAppointEndDateMustInput();
    }

    /**
     * 获取职位与任职信息的映射
     */
    private Map<Long, DynamicObject> getPositionTenureMap() {
        // The cache is tried first. On a miss the tenures are queried and cached, then read back.
        // If the cache is still empty, an empty map is returned, so lookups simply find no tenure.
        String startDateMapStr = getView().getPageCache().get(KEY_POSITION_TENURE_MAP);
        if (HRStringUtils.isNotEmpty(startDateMapStr)) {
            return (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(startDateMapStr);
        }
        queryAndCacheNonLeaveTenure();
        startDateMapStr = getView().getPageCache().get(KEY_POSITION_TENURE_MAP);
        Map<Long, DynamicObject> positionTenureMap = HRStringUtils.isNotEmpty(startDateMapStr) ? (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(startDateMapStr)
                : new HashMap<>(16);
        return positionTenureMap;
    }

    /**
     * appointenddate is required only when a proposed position is chosen and the type is
     * reappointment; in every other case it is optional.
     */
    private void setAppointEndDateMustInput() {
        DynamicObject dPosition = (DynamicObject) getModel().getValue("dposition");
        DynamicObject appointType = (DynamicObject) getModel().getValue("appointtype");
        DateTimeEdit appointEndDateEdit = getControl("appointenddate");
        // 类型为连任且拟任职位不为空时，任期结束日期必填
        boolean mustInput = dPosition != null && AppointCommonConstants.REAPPOINTMENT_ID == HRDyObjectPropUtil.getId(appointType);
        appointEndDateEdit.setMustInput(mustInput);
    }

    /**
     * 现任职位变化
     */
    private void aPositionChanged() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject aPosition = dataEntity.getDynamicObject("aposition");
        setAPositionRelateFieldVal(aPosition);

        personOrPositionChanged();

        getPageCache().remove(CACHE_ISFROMBREWPASSMSG);
        final long appointTypeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        // 连任时拟任职位与现任职位一致
        if (AppointCommonConstants.REAPPOINTMENT_ID == appointTypeId) {
            // For type REAPPOINTMENT_ID, the proposed position is always the current one. This
            // also runs dPositionChanged, which fills the tenure dates.
            getModel().setValue("dposition", aPosition == null ? null : aPosition.getLong("id"));
        }
    }

    /**
     * The company id is read through the position's admin org and its belonging company; an empty
     * position clears all three fields.
     */
    private void setAPositionRelateFieldVal(DynamicObject aPosition) {
        if (HRObjectUtils.isEmpty(aPosition)) {
            getModel().setValue("aadminorg", null);
            getModel().setValue("ajob", null);
            getModel().setValue("acompany", null);
        } else {
            DynamicObject adminorg = aPosition.getDynamicObject("adminorg");
            DynamicObject job = aPosition.getDynamicObject("job");
            getModel().setValue("aadminorg", adminorg);
            getModel().setValue("ajob", job);
            getModel().setValue("acompany", aPosition.getLong("adminorg.belongcompany.id"));
        }
    }

    /**
     * 关联的酝酿动议单变化
     *
     * @param args
     */
    private void brewBillChanged(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        // 如果为空，仅设置相关字段为空
        if (newValue == null) {
            setBrewBillRelatedField(null, null, null);
            return;
        }

        Long brewBillId = ((DynamicObject) getModel().getValue("brewingbill")).getLong("id");

        String brewBillMapStr = getView().getPageCache().get(KEY_BREW_BILL_MAP);

        // With no cached map, the brew fields keep their current values and the match page is not
        // reloaded.
        if (HRStringUtils.isEmpty(brewBillMapStr)) {
            // 直接返回
            return;
        }

        Map<Long, DynamicObject> brewBillMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(brewBillMapStr);

        // The F7 filter set in personOrPositionChanged allows only ids from this cached map, which
        // is how a picked bill is expected to be found here.
        DynamicObject brewBill = brewBillMap.get(brewBillId);
        Date brewDate = brewBill.getDate("brewdate");
        DynamicObjectCollection brewFollowUpper = brewBill.getDynamicObjectCollection("brewfollowupper");

        DynamicObject person = getModel().getDataEntity().getDynamicObject("person");
        Long personId = HRDyObjectPropUtil.getId(person);
        // Takes the first entry row whose person id equals the bill's person. When no row matches,
        // the comment is written as null.
        Optional<DynamicObject> optionalPersonDy = brewBill.getDynamicObjectCollection("entryentity").stream().filter(entity -> personId.equals(
                                                                                                                                    HRDyObjectPropUtil.getId(
                                                                                                                                                             entity.getDynamicObject("person"))))
                .findFirst();

        String brewComment = null;
        if (optionalPersonDy.isPresent()) {
            brewComment = optionalPersonDy.get().getString("brewcomment");
        }
        // 设置相关字段的值
        setBrewBillRelatedField(brewDate, brewFollowUpper, brewComment);

        // 刷新酝酿动议单相关匹配数据
        loadMatchDataPage();
    }

    private void setBrewBillRelatedField(Date brewDate, DynamicObjectCollection brewFollowUpper, String brewComment) {
        getModel().setValue("brewdate", brewDate);
        getModel().setValue("brewfollowupper", brewFollowUpper);
        getModel().setValue("brewcomment", brewComment);
    }

    /**
     * Queries the brew bills that match person, current position and current user, and caches them
     * by id. The brewingbill picker is limited to those ids. A linked bill that is no longer in
     * the results is cleared, and the first result then becomes the default. For example, with
     * results 5 and 8 and the link on 8, the link stays and an "updated" tip appears because more
     * than one matched. With the link on 3, it is cleared and then set to 5.
     */
    private void personOrPositionChanged() {
        DynamicObject dataEntity = getModel().getDataEntity();
        IPageCache pageCache = getView().getPageCache();
        DynamicObject person = dataEntity.getDynamicObject("person");
        DynamicObject position = dataEntity.getDynamicObject("aposition");

        // Without both person and current position no match is possible, so the cached map, the
        // default id, the link and the panel are all reset.
        if (person == null || position == null) {
            pageCache.remove(KEY_BREW_BILL_MAP);
            pageCache.remove(KEY_DEFAULT_BREW_BILL_ID);
            getModel().setValue("brewingbill", null);
            getView().setVisible(Boolean.FALSE, FLEX_POSITIONBREW);
            return;
        }

        DynamicObject[] brewBills = nominateApplicationService.queryBrewBills(person.getLong("id"), position.getLong("id"), RequestContext.get().getCurrUserId());

        Boolean hasBrewBill = brewBills != null && brewBills.length > 0;
        // 此处更新打开关联的酝酿动议单的组件
        getView().setVisible(hasBrewBill, FLEX_POSITIONBREW);

        // 获取第一条数据的id存入缓存，设置默认值使用
        String defaultBrewBillId = hasBrewBill ? brewBills[0].getString("id") : MINUS_ONE;
        pageCache.put(KEY_DEFAULT_BREW_BILL_ID, defaultBrewBillId);

        if (ArrayUtils.isEmpty(brewBills)) {
            getModel().setValue("brewingbill", null);
            getView().setVisible(Boolean.FALSE, FLEX_POSITIONBREW);
            return;
        }
        // 将主键和整个实体存入缓存
        Map<Long, DynamicObject> brewBillMap = Stream.of(brewBills).collect(Collectors.toMap(dynObj -> dynObj.getLong("id"), Function.identity()));
        pageCache.put(KEY_BREW_BILL_MAP, SerializationUtils.serializeToBase64(brewBillMap));

        // 如果之前已经有关联的酝酿动议单了，则判断是否仍在查询结果中
        DynamicObject brewBill = dataEntity.getDynamicObject("brewingbill");
        BasedataEdit basedataEdit = getControl("brewingbill");
        long brewBillId = 0L;
        if (brewBill != null) {
            brewBillId = brewBill.getLong("id");

            // 如果查询到的酝酿动议单中不含有当前关联的酝酿动议单，则清除关联的酝酿动议单
            if (!brewBillMap.containsKey(brewBillId)) {
                getModel().setValue("brewingbill", null);
                getView().showTipNotification(ResManager.loadKDString("关联的酝酿动议单已清除。","NominatePlugin_8","tdc-cadm-formplugin",new Object[0]));
            }
        }

        List<Long> brewBillIds = new ArrayList<>(brewBillMap.keySet());

        // The picker filter lets the user choose only among the bills just queried for this person
        // and position.
        QFilter idFilter = EMPTY_DATA_FILTER;
        if (brewBillIds.size() > 0) {
            idFilter = new QFilter("id", "in", brewBillIds);
        }
        // 当前用户与当前人员相关联的酝酿动议单只能从缓存中取
        basedataEdit.setQFilter(idFilter);

        // 当前关联的酝酿动议单不在查询结果中时，默认设置查询到的第一条酝酿动议单
        if (!MINUS_ONE.equals(defaultBrewBillId)) {
            // When the link was never set, brewBillId stays 0, which is not among the results, so
            // the first result is linked.
            if (!brewBillIds.contains(brewBillId)) {
                getModel().setValue("brewingbill", defaultBrewBillId);
            }
            // 匹配到的酝酿动议单不唯一或原先未关联时，提示已自动更新
            if (brewBillIds.size() > 1 || brewBillId == 0) {
                getView().showTipNotification(ResManager.loadKDString("关联的酝酿动议单已自动更新。","NominatePlugin_7","tdc-cadm-formplugin",new Object[0]));
            }
        }

        loadMatchDataPage();
    }

    /**
     * Nothing happens when depemp is cleared. Otherwise person, employee and cmpemp are copied
     * from depemp, and the primary position, job, admin org and company from the external query
     * are stored in the history snapshot fields.
     */
    private void afterSetValByDepempChanged() {
        IDataModel model = getModel();
        DynamicObject depEmp = (DynamicObject) model.getValue("depemp");
        if (depEmp == null) {
            return;
        }
        // 取拟任职人员的主任职的任职关系信息，设置到对应的历史快照字段中
        DynamicObject person = depEmp.getDynamicObject("person");
        DynamicObject employee = depEmp.getDynamicObject("employee");
        DynamicObject cmpEmp = depEmp.getDynamicObject("cmpemp");

        model.setValue("employee", employee);
        // Writing person raises the person branch of propertyChanged, which clears both positions
        // and reloads the person card and résumé.
        model.setValue("person", person);
        model.setValue("cmpemp", cmpEmp);

        // 调用person查询主任职服务
        Map<String, Object> primaryEmpposorgrel = ExternalDataService.queryPrimaryEmpposorgrel(person.getLong("id"));
        // The query result is a map with keys such as company_id, and each value is cast to Long.
        Long companyId = (Long) primaryEmpposorgrel.get("company_id");
        Long adminOrgId = (Long) primaryEmpposorgrel.get("adminorg_id");
        Long positionId = (Long) primaryEmpposorgrel.get("position_id");
        Long jobId = (Long) primaryEmpposorgrel.get("job_id");

        model.setValue("bpositionhis", positionId);
        model.setValue("bjobhis", jobId);
        model.setValue("badminorghis", adminOrgId);
        model.setValue("bcompanyhis", companyId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        final long appointTypeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        // For type REAPPOINTMENT_ID, only the employee's current non-leave positions can be
        // picked. For other types those positions are excluded.
        if ("aposition".equals(fieldName)) {
            // 取人员的非离开状态的任职信息
            DynamicObject[] tenures = tenureApplicationService.queryNonLeaveDataByEmployee("position", dataEntity.getLong("employee.id"));
            List<Long> positionIds = Arrays.stream(tenures).map(tenure -> tenure.getLong("position.id")).collect(Collectors.toList());
            QFilter idFilter;
            // 连任时只能选择人员的现任职位
            if (AppointCommonConstants.REAPPOINTMENT_ID == appointTypeId) {
                idFilter = new QFilter("id", "in", positionIds);
            }
            // 非连任时不能选择人员的现任职位
            else {
                idFilter = new QFilter("id", "not in", positionIds);
            }
            beforeF7SelectEvent.addCustomQFilter(idFilter);
        }
        // 连任时拟任职位不可编辑，无需过滤
        if ("dposition".equals(fieldName) && AppointCommonConstants.REAPPOINTMENT_ID != appointTypeId) {
            // This query also refreshes the cached tenure map, so dPositionChanged later reads
            // tenure dates that match the list the user picked from.
            DynamicObject[] tenures = queryAndCacheNonLeaveTenure();
            List<Long> positionIds = Arrays.stream(tenures).map(tenure -> tenure.getLong("position.id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", positionIds);
            beforeF7SelectEvent.addCustomQFilter(idFilter);
        }
    }

    /**
     * Queries the employee's non-leave tenures with position and date columns and caches them as a
     * position-id map. When two tenures share a position, the later one in the array is kept. The
     * raw array is also returned so beforeF7Select can build its filter from it.
     */
    private DynamicObject[] queryAndCacheNonLeaveTenure() {
        DynamicObject[] tenures = tenureApplicationService.queryNonLeaveDataByEmployee("position,realstartdate,realenddate,planenddate",
                getModel().getDataEntity().getLong("employee.id"));
        Map<Long, DynamicObject> positionTenureMap = Arrays.stream(tenures)
                .collect(Collectors.toMap(tenure -> tenure.getLong("position.id"), Function.identity(), (v1, v2) -> v2));
        getView().getPageCache().put(KEY_POSITION_TENURE_MAP, SerializationUtils.serializeToBase64(positionTenureMap));
        return tenures;
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        BasedataEdit aPosition = (BasedataEdit) getControl("aposition");
        aPosition.addBeforeF7SelectListener(this);

        BasedataEdit dPosition = (BasedataEdit) getControl("dposition");
        dPosition.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        OperationStatus operationStatus = billShowParameter.getStatus();
        String applyType = (String) billShowParameter.getCustomParam("applytype");
        String depEmpId = (String) billShowParameter.getCustomParam("depemp");
        // 新增状态下的标题设置
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            if (HRStringUtils.equals(applyType, "tblnew") || HRStringUtils.isNotEmpty(depEmpId)) {
                String caption = ResManager.loadKDString("新增任命提名","NominatePlugin_12","tdc-cadm-formplugin",new Object[0]);
                billShowParameter.setCaption(caption);
            }

            if (HRStringUtils.equals(applyType, "tblquicknew")) {
                String caption = ResManager.loadKDString("新增快速任命","NominatePlugin_13","tdc-cadm-formplugin",new Object[0]);

                billShowParameter.setCaption(caption);
            }
            // New bills stop here, since they have no stored record to read a person name from.
            return;
        }

        // 非新增状态下打开修改标题
        Long pkId = Long.valueOf(billShowParameter.getPkId().toString());
        DynamicObject nominateBill = nominateApplicationService.queryNominateBillById("applytype,person", pkId);
        String applyTypeInDb = nominateBill.getString("applytype");
        if (HRStringUtils.equals(applyTypeInDb, ApplyTypeEnum.NORMAL.getVal())) {
            String caption = ResManager.loadKDString("任命提名-{0}", "NominatePlugin_14","tdc-cadm-formplugin",new Object[] {nominateBill.getString("person.name")});
            billShowParameter.setCaption(caption);
        }
        if (HRStringUtils.equals(applyTypeInDb, ApplyTypeEnum.FAST.getVal())) {
            String caption = ResManager.loadKDString("快速任命-{0}", "NominatePlugin_15","tdc-cadm-formplugin",new Object[] {nominateBill.getString("person.name")});
            billShowParameter.setCaption(caption);
        }

    }


}
