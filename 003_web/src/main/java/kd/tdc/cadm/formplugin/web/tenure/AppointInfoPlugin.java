/*
 * Read-only form plugin that shows everything recorded along an appointment's path for one tenure
 * record. After data binding it reads the tenure and person ids from the show parameters and
 * resolves the nominate bill through the tenure service. It then fills the form in order: header
 * fields, brewing, person and department recommendations, attachments, exam cooperation,
 * pre-appointment talk, publicity and issue document. Each section asks its own application
 * service, keyed by the nominate bill id, and writes into the shared form model and view. Finally
 * the form is put in view status and marked unchanged.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenurePlanUnitEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/**
 * @ClassName AppointInfoPlugin
 * @Description 任免对应的拟任单的基础信息
 */
public class AppointInfoPlugin extends HRCoreBaseBillList {

    /**
     * Entity numbers used as attachment owners: the nominate bill for the main attachment panel
     * and the issue bill for the issue attachment panel.
     */
    private static final String CADM_NOMINATE_BILL = "cadm_nominatebill";
    private static final String CADM_APPOINT_ISSUE = "cadm_appointissue";
    // 拟任单
    private static final String PLAN_NUMBER = "plannumber";
    /**
     * Form field that receives the plan number and unit joined into one text.
     */
    private static final String PLAN_TIME = "plantime";
    private static final String A_POSITION = "aposition";
    /**
     * The "_id" keys read the referenced key from the nominate bill, while the key without the
     * suffix is the form field that receives that key.
     */
    private static final String A_POSITION_ID = "aposition_id";
    private static final String A_ADMIN_ORG = "aadminorg";
    private static final String A_ADMIN_ORG_ID = "aadminorg_id";
    private static final String A_JOB = "ajob";
    private static final String A_JOB_ID = "ajob_id";
    private static final String CAD_RE_CAT = "cadrecat";
    private static final String CAD_RE_CAT_ID = "cadrecat_id";
    private static final String IS_PRIM_APPOINT = "isprimappoint";
    private static final String APPOINT_TYPE = "appointtype";
    private static final String APPOINT_DATE = "appointdate";
    private static final String PLAN_END_DATE = "planenddate";
    private static final String PRE_POSITIVE_DATE = "prepositivedate";
    private static final String APPOINT_REASON = "appointreason";
    private static final String BREWING_BILL = "brewingbill";
    private static final String BREW_DATE = "brewdate";
    private static final String BREW_FOLLOW_UPPER = "brewfollowupper";
    private static final String PER_RECOMMEND_ENTRY = "perrecommendentry";
    private static final String REC_MD_DEPT = "recmddept";
    private static final String DEPT_RE_CMD_DATE = "deptrecmddate";
    private static final String DEPT_REC_MD_REASON = "deptrecmdreason";
    private static final String DEPT_REC_MD_ATTACH = "deptrecmdattach";

    private static final String REFER_RER = "referrer";
    private static final String PER_REC_MD_DATE = "perrecmddate";
    private static final String PER_REC_MD_REASON = "perrecmdreason";
    private static final String PER_REC_MD_ATTACH = "perrecmdattach";
    private static final String DEPT_RECOMMEND_ENTRY = "deptrecommendentry";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    private static final String COOPERATE_ENTRY = "cooperateentry";// 分录
    /**
     * Per-cooperator result in the review bill entry; the code counts "1" as agree and "0" as
     * disagree.
     */
    private static final String COOP_RESULT = "revresult";

    // 任前公示
    private static final String ISSUE_TIME = "issuetime"; // 印发时间
    private static final String ISSUE_HANDLER = "issuehandler"; // 承办人
    private static final String PUB_START_DATE = "pubstartdate"; // 公示期开始
    private static final String PUB_END_DATE = "pubenddate"; // 公示期结束
    private static final String PUB_FILE_NUM = "pubfilenum"; // 批复文号

    // 任前谈话
    private static final String REVIEW_TOPIC = "reviewtopic";
    private static final String REVIEW_RESULT = "reviewresult";
    private static final String REVIEW_POINTS = "reviewpoints";
    private static final String REVIEW_COMMENT = "reviewcomment";

    private static final String EXAM_PLAN = "examplan";
    private static final String PLAN_UNIT = "planunit";

    /**
     * Resource project name passed to ResManager when loading localized texts.
     */
    private static final String FORM_PLUGIN = "tdc-cadm-formplugin";

    /**
     * Services are looked up once at class load and shared by every instance of the plugin.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);
    private static final ExamineBillApplicationService examineBillApplicationService = ServiceFactory.getService(ExamineBillApplicationService.class);
    private static final ExamCoopBillApplicationService examCoopBillApplicationService = ServiceFactory.getService(ExamCoopBillApplicationService.class);
    private static final TenureApplicationService tenureApplicationService = ServiceFactory.getService(TenureApplicationService.class);
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);
    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);
    private static final IssueBillApplicationService issueBillApplicationService = ServiceFactory.getService(IssueBillApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass both "tenure" and "person" as Long custom params; person is unboxed
        // to a primitive when handed to showBrewInfo.
        Long tenureId = (Long) formShowParameter.getCustomParam("tenure");
        Long personId = (Long) formShowParameter.getCustomParam("person");

        long appointId = tenureApplicationService.getAppointIdById(tenureId);
        DynamicObject appointDO = nominateApplicationService.queryNominateBillById(appointId);
        // Returning here leaves every section blank and also skips the switch to view status at
        // the end.
        if (HRObjectUtils.isEmpty(appointDO)) {
            return;
        }
        // 拟任单界面信息
        showAppointInfo(appointDO);

        // 酝酿
        showBrewInfo(appointDO, personId);

        // 推荐
        showPersonCommInfo(appointDO);

        showDepCommInfo(appointDO);

        // 附件
        showAttachInfo(appointId);

        // 显示 考察配合 相关信息
        showExamInfo(appointId);

        // 显示 任前谈话 相关的信息
        showReviewInfo(appointId);

        // 显示 任前公示 相关的信息
        showPublicInfo(appointId);

        showIssueInfo(appointId);

        // The setValue calls above change the model, so the changed flag is cleared to leave the
        // form showing as unmodified.
        this.getView().setStatus(OperationStatus.VIEW);
        this.getModel().setDataChanged(false);
    }

    private void showAppointInfo(DynamicObject appointDO){
        if (HRObjectUtils.isEmpty(appointDO)){
            return;
        }
        // 显示拟任信息
        this.getModel().setValue(A_POSITION, appointDO.get(A_POSITION_ID));
        this.getModel().setValue(A_ADMIN_ORG, appointDO.get(A_ADMIN_ORG_ID));
        this.getModel().setValue(A_JOB, appointDO.get(A_JOB_ID));
        this.getModel().setValue(CAD_RE_CAT, appointDO.get(CAD_RE_CAT_ID));
        this.getModel().setValue(IS_PRIM_APPOINT, appointDO.get(IS_PRIM_APPOINT));
        // A missing appointment type is written as 0 instead of a key; otherwise the referenced
        // object's primary key is written.
        this.getModel().setValue(APPOINT_TYPE, appointDO.get(APPOINT_TYPE) == null?Long.valueOf(0L):appointDO.getDynamicObject(APPOINT_TYPE).getPkValue());
        this.getModel().setValue(APPOINT_DATE, appointDO.get(APPOINT_DATE));
        this.getModel().setValue(PLAN_END_DATE, appointDO.get(PLAN_END_DATE));
        // With plannumber 3 and a plan unit, the text is "3" followed by the name
        // TenurePlanUnitEnum.getNameByNum returns for that unit; a missing unit or a number of 0
        // gives an empty field.
        if (HRObjectUtils.isEmpty(appointDO.get("planunit"))||appointDO.getInt("plannumber") == 0){
            this.getModel().setValue(PLAN_TIME, "");
        }else {
            this.getModel().setValue(PLAN_TIME, appointDO.get("plannumber")+TenurePlanUnitEnum.getNameByNum(appointDO.getString(PLAN_UNIT)));
        }
        this.getModel().setValue(PRE_POSITIVE_DATE, appointDO.get(PRE_POSITIVE_DATE));
        this.getModel().setValue(APPOINT_REASON, appointDO.get(APPOINT_REASON));
    }

    /**
     * Loads the brewing bill referenced by the nominate bill. If it exists, the brew date,
     * follow-up, this person's comment and the position match page are shown; otherwise the
     * "brewflex" panel is hidden.
     */
    private void showBrewInfo(DynamicObject appointDO, long personId){
        this.getModel().setValue(BREWING_BILL, appointDO.get(BREWING_BILL));
        long brewingBillId = appointDO.getLong(BREWING_BILL + ".id");
        DynamicObject brewDO = brewBillApplicationService.getBrewInfo(brewingBillId);
        if (!HRObjectUtils.isEmpty(brewDO)){
            this.getModel().setValue(BREW_DATE, brewDO.getDate(BREW_DATE));
            this.getModel().setValue(BREW_FOLLOW_UPPER, brewDO.get(BREW_FOLLOW_UPPER));
            // Each entry whose person matches overwrites brewcomment, so if the person appears
            // twice the last entry wins.
            brewDO.getDynamicObjectCollection("entryentity").forEach(dynamicObject -> {
                // 当前任免关系的人一致
                if (personId == dynamicObject.getLong("person.id")){
                    this.getModel().setValue("brewcomment", dynamicObject.get("brewcomment"));
                }
            });
            long employeeId = appointDO.getLong("employee.id");
            // Passes the brewing bill, the employee and the container key "flexmatchdata" to the
            // form service, which fills the match page into the current view.
            cadmFormService.showPositionMatchPage(brewingBillId, employeeId, "flexmatchdata", getView());
        } else {
            getView().setVisible(false,"brewflex");
        }
    }

    /**
     * Copies the nominate bill's person recommendation rows into the form entry with the same key
     * in one batch.
     */
    private void showPersonCommInfo(DynamicObject appointDO){
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The batch of rows is created between beginInit and endInit, and updateView then
        // refreshes the grid so the new rows appear.
        model.beginInit();
        DynamicObjectCollection commList = appointDO.getDynamicObjectCollection(PER_RECOMMEND_ENTRY);

        TableValueSetter setter = new TableValueSetter();
        setter.addField(REFER_RER);
        setter.addField(PER_REC_MD_DATE);
        setter.addField(PER_REC_MD_REASON);
        setter.addField(PER_REC_MD_ATTACH);
        // Each row's values must follow the addField order above; the referrer is written as its
        // "referrer_id" key.
        commList.forEach(dynamicObject -> setter.addRow(new Object[]{
                dynamicObject.get("referrer_id"),
                dynamicObject.get(PER_REC_MD_DATE),
                dynamicObject.get(PER_REC_MD_REASON),
                dynamicObject.get(PER_REC_MD_ATTACH)
        }));
        // Rows are appended to the entry; it is not cleared first.
        model.batchCreateNewEntryRow(PER_RECOMMEND_ENTRY, setter);
        model.endInit();
        this.getView().updateView(PER_RECOMMEND_ENTRY);
    }

    /**
     * Same batch pattern as the person recommendations, for the department recommendation entry;
     * the department is written as its "recmddept_id" key.
     */
    private void showDepCommInfo(DynamicObject appointDO){
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        DynamicObjectCollection commList = appointDO.getDynamicObjectCollection(DEPT_RECOMMEND_ENTRY);
        TableValueSetter  setter = new TableValueSetter();
        setter.addField(REC_MD_DEPT);
        setter.addField(DEPT_RE_CMD_DATE);
        setter.addField(DEPT_REC_MD_REASON);
        setter.addField(DEPT_REC_MD_ATTACH);
        commList.forEach(dynamicObject -> setter.addRow(new Object[]{
                dynamicObject.get(REC_MD_DEPT+"_id"),
                dynamicObject.get(DEPT_RE_CMD_DATE),
                dynamicObject.get(DEPT_REC_MD_REASON),
                dynamicObject.get(DEPT_REC_MD_ATTACH)
        }));
        model.batchCreateNewEntryRow(DEPT_RECOMMEND_ENTRY, setter);
        model.endInit();
        this.getView().updateView(DEPT_RECOMMEND_ENTRY);
    }

    private void showAttachInfo(long appointId){
        // Attachments stored on the nominate bill under the panel key "attachmentpanel"; the panel
        // is bound only when at least one is found.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                CADM_NOMINATE_BILL,
                appointId,
                "attachmentpanel"
        );
        IFormView view = this.getView();
        if (!attachments.isEmpty()){
            AttachmentPanel attachmentpanel = view.getControl("attachmentpanel");
            attachmentpanel.bindData(attachments);
        }
    }

    /**
     * 考察配合
     */
    private void showExamInfo(long appointId){
        // Chain: examine bill for the appointment, then its exam plan, then the plan's result
        // definition, whose entries give the allowed result values; then the cooperation records
        // fill the entry, and their results are counted against those values.
        DynamicObject examDO = examineBillApplicationService.getExamInfo(appointId);
        if (HRObjectUtils.isEmpty(examDO)){
            return;
        }
        long examineId = examDO.getLong("id");
        long examPlanId = examDO.getLong(EXAM_PLAN + "." + "id");
        this.getModel().setValue(EXAM_PLAN, examDO.getString(EXAM_PLAN + "." + "name"));

        long examPlanResultId = examineBillApplicationService.getExamPlanResultByExamPlanId(examPlanId);
        DynamicObject examPlanResultDO = examCoopBillApplicationService.queryExamResultPlanByExamResultPlanId(examPlanResultId);
        // If the plan has no result definition or no result entries, the set stays empty, nothing
        // is counted and examresult ends up blank.
        Set<String> examPlanResultSet = new HashSet<String>();
        if (!HRObjectUtils.isEmpty(examPlanResultDO)){
            DynamicObjectCollection examPlanResultCollection = examPlanResultDO.getDynamicObjectCollection("entryentity");
            if (!examPlanResultCollection.isEmpty()) {
                examPlanResultSet = examPlanResultCollection.stream().map(dynamicObject -> dynamicObject.getString("result")).collect(Collectors.toSet());
            }
        }

        DynamicObject[] examCooDOList = getExamCoopDataByExamineId(examineId);
        Map<String,Integer> resultStatistic = new HashMap<>();
        if (!HRObjectUtils.isEmpty(examCooDOList) && examCooDOList.length >0) {
            // The entry is cleared before one row is created per cooperation record, so
            // indexArr[i] lines up with examCooDOList[i].
            this.getModel().deleteEntryData("entryentity");
            int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", examCooDOList.length);
            for (int i = 0 ; i< indexArr.length ; i++) {
                DynamicObject dynamicObject = examCooDOList[i];
                DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                // Collects the ids of every exam item in this cooperation and writes them as one
                // array value into planexamitem of the row.
                Object[] examItemList = entryCollection.stream().map(entry -> entry.getDynamicObject("examitem").getLong("id")).toArray();
                this.getModel().setValue("planexamitem", examItemList, indexArr[i]);
                this.getModel().setValue("coopresultvalue", dynamicObject.get("coopresult"), indexArr[i]);
                this.getModel().setValue("examinecoop", dynamicObject.get("id"), indexArr[i]);
                String resultStr = dynamicObject.getString("coopresult");
                if (examPlanResultSet.contains(resultStr)){
                    // Counts only results the plan allows: cooperation results A, A, B with
                    // allowed set {A, B} give A → 2 and B → 1.
                    resultStatistic.put(resultStr, resultStatistic.get(resultStr) == null ? 1: resultStatistic.get(resultStr) + 1);
                }
            }

            this.getView().updateView("entryentity");
        }
        StringBuilder resultStatisticStr = new StringBuilder();
        // Each pair is written as "key : count" followed by five spaces, e.g. "A : 2     B : 1
        // "; HashMap gives the keys no fixed order.
        resultStatistic.keySet().forEach(key -> {
            resultStatisticStr.append(key).append(" : ").append(resultStatistic.get(key)).append("     ");
        });
        this.getModel().setValue("examresult", resultStatisticStr);
    }

    /**
     * Loads the cooperation records of one examine bill with the listed properties. For any record
     * not in completed status it blanks the result and comment and sets every entry score to 0.
     * This changes only the loaded objects and saves nothing.
     */
    public DynamicObject[] getExamCoopDataByExamineId(Long examineId){
        String selectProperties = "coopstatus,examplan,coopresult,coopcomment,examsla,isurge,createtime,cooptaketime," +
                "itemgroup,entryentity.examitem,entryentity.score";
        DynamicObject[] coops = examineBillApplicationService.queryExamineCoopById(selectProperties,examineId);
        Arrays.stream(coops).forEach(coop -> {
            // 未完成的配合不展示结果、评语和分数
            if(!ExamCoopStatusEnum.COMPLETED.getNumber().equals(coop.getString("coopstatus"))) {
                coop.set("coopresult","");
                coop.set("coopcomment","");
                DynamicObjectCollection entryEntity = coop.getDynamicObjectCollection("entryentity");
                entryEntity.forEach(element -> element.set("score",0));
            }
        });
        return coops;
    }

    /**
     * 任前谈话
     */
    private void showReviewInfo(long appointId){
        // Entry fields are selected along with the header so the cooperator rows come back loaded.
        String selectField = "reviewtopic,reviewresult,reviewpoints,reviewcomment,cooperateentry.cooperater,"
                + "cooperateentry,cooperateentry.revresult,cooperateentry.revcomment";
        DynamicObject reviewBill = reviewBillApplicationService.getOneByNominateId(selectField,appointId);
        if (Objects.isNull(reviewBill)){
            return;
        }
        this.getModel().setValue(REVIEW_TOPIC, reviewBill.get(REVIEW_TOPIC));
        String result = "";
        // Result "1" shows the localized agree text, "0" the disagree text and anything else
        // nothing; toString lets a stored string or number match.
        if (!HRObjectUtils.isEmpty(reviewBill.get(REVIEW_RESULT)) && "1".equals(reviewBill.get(REVIEW_RESULT).toString())){
            result = ResManager.loadKDString("同意", "AppointInfoPlugin_0", FORM_PLUGIN);
        } else if (!HRObjectUtils.isEmpty(reviewBill.get(REVIEW_RESULT)) && "0".equals(reviewBill.get(REVIEW_RESULT).toString())){
            result = ResManager.loadKDString("不同意", "AppointInfoPlugin_1", FORM_PLUGIN);
        } else {
            result = "";
        }
        this.getModel().setValue(REVIEW_RESULT, result);
        this.getModel().setValue(REVIEW_POINTS, reviewBill.get(REVIEW_POINTS));
        this.getModel().setValue(REVIEW_COMMENT, reviewBill.get(REVIEW_COMMENT));

        // The counts are written even when there are no entries, giving 0 and 0.
        int agreeCount = 0;
        int disagreeCount = 0;
        DynamicObjectCollection dynamicObjectCollection = reviewBill.getDynamicObjectCollection(COOPERATE_ENTRY);
        if(!HRObjectUtils.isEmpty(dynamicObjectCollection)){
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            TableValueSetter setter = new TableValueSetter();
            setter.addField("cooperater");
            setter.addField("showresult");
            setter.addField("showcomment");
            for (DynamicObject dynamicObject:dynamicObjectCollection) {
                // Row columns: the cooperator's id, the raw result code and the comment; the
                // counts below compare that same code with "1" and "0".
                setter.addRow(new Object[]{dynamicObject.getDynamicObject("cooperater").get("id"),dynamicObject.get(COOP_RESULT),dynamicObject.get("revcomment")});
                if ("1".equals(dynamicObject.get(COOP_RESULT))){
                    agreeCount++;
                }
                if ("0".equals(dynamicObject.get(COOP_RESULT))){
                    disagreeCount++;
                }
            }
            model.batchCreateNewEntryRow(COOPERATE_ENTRY, setter);
            model.endInit();
            this.getView().updateView(COOPERATE_ENTRY);
        }
        this.getModel().setValue("agree", agreeCount);
        this.getModel().setValue("disagree", disagreeCount);
    }

    /**
     * 任前公示
     */
    private void showPublicInfo(long appointId){
        // The returned object is the publicity bill for the appointment, loaded with file number
        // and start and end dates only.
        DynamicObject reviewDO = publicityBillApplicationService.queryPublicityBillByAppointId("pubfilenum,pubstartdate,pubenddate",appointId);
        if (HRObjectUtils.isEmpty(reviewDO)){
            return;
        }
        this.getModel().setValue(PUB_FILE_NUM, reviewDO.get(PUB_FILE_NUM));
        // The pattern ends with a space, so each formatted date carries a trailing space; a null
        // date becomes empty text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd ");
        this.getModel().setValue(PUB_START_DATE, reviewDO.get(PUB_START_DATE) == null ?"":simpleDateFormat.format(reviewDO.getDate(PUB_START_DATE)));
        this.getModel().setValue(PUB_END_DATE, reviewDO.get(PUB_END_DATE) == null?"":simpleDateFormat.format(reviewDO.getDate(PUB_END_DATE)));
    }

    /**
     * 任前发文
     */
    private void showIssueInfo(long appointId){
        // Loads the issue bill's id, issue time and handler; its id is needed for the attachment
        // lookup below.
        DynamicObject issueDO = issueBillApplicationService.queryOneByNominateId("id,issuetime,issuehandler",appointId);
        if (Objects.isNull(issueDO)){
            return;
        }
        // The issue time is formatted as text with no trailing space and is written only when
        // present.
        if (!HRObjectUtils.isEmpty(issueDO.get(ISSUE_TIME))){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.getModel().setValue(ISSUE_TIME, simpleDateFormat.format(issueDO.get(ISSUE_TIME)));
        }
        // The handler is shown by name through the "issuehandler.name" path rather than as a
        // reference.
        this.getModel().setValue(ISSUE_HANDLER, issueDO.get("issuehandler.name"));
        // Attachments are looked up on the issue bill under the panel key "attachmentpanel" but
        // bound to the form control "issueattachmentpanel".
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                CADM_APPOINT_ISSUE,
                issueDO.getLong("id"),
                "attachmentpanel"
        );
        IFormView view = this.getView();
        // The panel is bound only when the list is neither null nor empty.
        if (!CollectionUtils.isEmpty(attachments)){
            AttachmentPanel attachmentpanel = view.getControl("issueattachmentpanel");
            attachmentpanel.bindData(attachments);
        }
    }
}
