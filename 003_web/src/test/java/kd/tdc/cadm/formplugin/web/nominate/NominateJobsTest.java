/*
 * Scripted sessions drive the nomination bill cadm_nominatebill through its list, its form, its
 * single and batch operations and the appointment-completion service. Every session starts as user
 * 1 with nominate.json loaded. Its output text is then checked for fragments, their order or their
 * absence. The start helper builds a fresh scenario. The submitted helper also submits draft 1 and
 * replays the activity message. The bill helper prints the status columns that most tests compare
 * afterwards. Later run calls in a test continue the session that start opened, such as the parent
 * and select steps.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs NOM-01..NOM-17, MQ-07, MQ-08: the nomination list and form, its operations and the batch list flows.
 * Data nominate.json: user 1 (add right, brew handler), user 2 (no right); employees E1 (301, holds 703 with tenure
 * 901 ending 2024-02-28) and E2 (302); finished brews 81 (on 701; E2's row handled by user 2) and 82 (on 702) for E1;
 * bills 1 and 4 drafts (1 with a recommendation), 2, 3, 6, 7 in progress (each with a pending workflow task, review
 * bill 6x and hrcs task 7x),
 * 5 a dismissal, 8 a 连任 on 703 in progress; E1 is on 702 in bills 2 and 7. A submit starts the workflow with approvers
 * users 1 and 2; hrcs task 71 is for bill 1's review.
 */
class NominateJobsTest extends JobTestSupport {

    /**
     * Fully qualified class name passed to the session's call command, which invokes
     * completeAppoint with a bill id.
     */
    private static final String SERVICE = "kd.tdc.cadm.bussiness.application.service.NominateApplicationService";

    /**
     * Prefixes every scenario with the login as user 1 and the data load, so each test's own lines
     * run against the documented records.
     */
    private String start(String... lines) {
        return run(new String[]{"user 1 10", "load nominate.json"}, lines);
    }

    /** Draft 1 submitted and its workflow at the review activity (hrcs task 71), then the lines. */
    private String submitted(String... lines) {
        // The submit must come before the activity message, because the message binds activity 91,
        // instance 71 and business bill 1 to cadm_reviewbill, and only a submitted bill has a
        // scheme to attach it to.
        return run(new String[]{"user 1 10", "load nominate.json", "open cadm_nominatebill 1", "op submit", "mq kd.tdc.cadm.bussiness.actv."
                + "ActivityConsumer {\"activityId\":91,\"instanceId\":71,\"bizBillId\":1,\"bindBizKey\":\"cadm_reviewbill\"}"}, lines);
    }

    /**
     * Queries a fixed column list, so status assertions can match strings such as appointstatus=1,
     * nominatestatus=2.
     */
    private String bill(long id) {
        return run("query cadm_nominatebill id,appointstatus,nominatestatus,billstatus,auditstatus,terminationidea id=" + id);
    }

    @Test
    void nom01ListShowsAppointmentsDraftsFirstWithNumberPinned() {
        // Eight bills are loaded but the list shows 7 rows, because dismissal bill 5 (MZ005) is
        // left out. Drafts 4 and 1 come before in-progress bill 8.
        String out = start("list cadm_nominatebill");
        has(out, "fixed columns [billno, person.name, person.number]", "7 rows");
        inOrder(out, "  4: billno=RM004", "  1: billno=RM001", "  8: billno=RM008");
        assertFalse(out.contains("MZ005"), out);
    }

    @Test
    void nom02NewAndQuickNewOpenTheBillWithTheirApplyType() {
        // Quick new and plain new open the same form. They differ only in applytype (1 versus 0)
        // and the fastlabel flag, while applykind stays 10.
        has(start("list cadm_nominatebill", "op tblquicknew", "child", "show"), "shows cadm_nominatebill MainNewTabPage {applytype=tblquicknew}",
                "caption 新增快速任命", "applytype=1, applykind=10", "fastlabel=true");
        // parent returns to the list that start opened before the second new.
        has(run("parent", "op tblnew", "child", "show"), "caption 新增任命提名", "applytype=0, applykind=10", "fastlabel=false");
    }

    @Test
    void nom03InProgressBillShowsReadOnlyHeaderCardAndResume() {
        // In-progress bill 2 hides save, submit and delete, offers unsubmit, terminate and the
        // flow chart, and embeds the person card and resume.
        String out = start("open cadm_nominatebill 2", "show");
        has(out, "caption 任命提名-张一",
                "visible false [bar_save, bar_submit, bar_del]", "visible true [bar_unsubmit, bar_terminate, bar_viewflowchart]",
                "billnocopy=RM002, orgcopy=集团, creatorcopy=王办 U2", "underway=true, completed=false, invalid=false");
        hasAnyOrder(out, "shows cadm_appointbaseinfo InContainer in personinfocardview {depEmpId=501, personId=201}",
                "shows cadm_personresume InContainer in persontab {employee=301, personId=201}");
    }

    @Test
    void nom04BrewPassedMessagePrefillsAppointeePositionAndBrew() {
        // The brew message passes the employee, position and brew as open parameters. The form
        // copies brew 81's date, follow-up person and comment.
        has(start("open cadm_nominatebill depemp=501 brewposition=701 cadm_brewbill=81", "show"), "caption 新增任命提名",
                "person_id=201, employee_id=301, depemp_id=501, cmpemp_id=401", "aposition_id=701",
                "brewingbill_id=81, brewdate=Mon Apr 01 00:00:00 UTC 2024, brewfollowupper=[brewfollowupper{id=0, fbasedataid_id=2}], brewcomment=张一合适",
                "applytype=0", "fastlabel=false");
    }

    @Test
    void nom05PickingTheAppointeeFillsPersonAndCurrentPostAndClearsPositions() {
        // Switching the appointee from 502 to 501 after a position was chosen resets aposition to
        // 0. It then refills the current post from E1's held position 703.
        String out = start("open cadm_nominatebill applytype=tblnew", "f7 depemp -1 502", "f7 aposition -1 701", "f7 depemp -1 501", "show");
        hasAnyOrder(out, "shows cadm_personresume InContainer in persontab {employee=301, personId=201}");
        has(out, "person_id=201, employee_id=301, depemp_id=501, cmpemp_id=401", "aposition_id=0",
                "bpositionhis_id=703, bjobhis_id=651, badminorghis_id=602, bcompanyhis_id=601");
    }

    @Test
    void nom06PositionF7sFollowOpenTenuresAndFillOrgJobCompanyAndDates() {
        // The appointment F7 offers 701 and 702. The dismissal F7 offers only 703, the position E1
        // holds. The start and end dates come from tenure 901.
        String out = start("open cadm_nominatebill applytype=tblnew", "f7 depemp -1 501", "f7 aposition -1 702", "f7 dposition -1 703", "show");
        has(out, "aposition: F7 lists hbpm_positionhr [701, 702]", "dposition: F7 lists hbpm_positionhr [703]",
                "acompany_id=601, aadminorg_id=602, aposition_id=702, ajob_id=651", "dposition_id=703, dadminorg_id=602, dcompany_id=601",
                "appointstartdate=Mon Mar 01 00:00:00 UTC 2021, appointenddate=Wed Feb 28 00:00:00 UTC 2024",
                "appointenddate: minDate Mon Mar 01 00:00:00 UTC 2021");
    }

    @Test
    void nom07ReappointmentOffersHeldPositionsCopiesItAndLocksDposition() {
        // After appointtype changes, aposition may only be a held position. Picking 703 copies it
        // into dposition and disables that field, so the later set of 701 is refused and dposition
        // stays 703.
        String out = start("open cadm_nominatebill applytype=tblnew", "f7 depemp -1 501", "f7 aposition -1 702",
                "set appointtype 1472625044948646912", "f7 aposition -1 703", "set dposition 701", "show");
        has(out, "enabled false [dposition]", "aposition: F7 lists hbpm_positionhr [703]", "appointenddate: mustInput true",
                "dposition is locked", "aposition_id=703", "dposition_id=703");
    }

    @Test
    void nom07ReappointmentAfterAPersonChangeTakesTheNewPersonsTenureDates() {
        // Opening the dposition F7 for E2 before the type and person change must not leave E2's
        // data behind. The dates must come from E1's tenure 901.
        has(start("open cadm_nominatebill applytype=tblnew", "f7 depemp -1 502", "f7 dposition -1",
                "set appointtype 1472625044948646912", "f7 depemp -1 501", "f7 aposition -1 703", "show"),
                "dposition_id=703", "appointstartdate=Mon Mar 01 00:00:00 UTC 2021, appointenddate=Wed Feb 28 00:00:00 UTC 2024");
    }

    @Test
    void nom08PlanComputesThePrePositiveDate() {
        // Setting the date and the plan unit and number triggers the recalculation and its success
        // message. The asserted prepositivedate is the result for these inputs.
        has(start("open cadm_nominatebill applytype=tblnew", "set appointdate 2024-01-31", "set planunit 20", "set plannumber 1", "show"),
                "success: 已更新预转正日期。", "prepositivedate=Thu Feb 29 00:00:00 UTC 2024");
    }

    @Test
    void nom09BrewLinkFollowsThePositionAndItsFinishedBrews() {
        // Choosing 701 auto-links E1's finished brew 81 and embeds its position match. Moving to
        // 702 clears the link, and the brewingbill F7 then lists only brew 82.
        String out = start("open cadm_nominatebill applytype=tblnew", "f7 depemp -1 501", "f7 aposition -1 701");
        has(out, "tip: 关联的酝酿动议单已自动更新。");
        hasAnyOrder(out, "shows cadm_positionmatch InContainer in flexmatchdata {brewbillid=81, employeeid=301}");
        out = run("f7 aposition -1 702", "f7 brewingbill -1", "show");
        has(out, "tip: 关联的酝酿动议单已清除。", "brewingbill: F7 lists cadm_brewbill [82]", "brewingbill_id=82", "brewcomment=副职可");
        // For employee 502 on 701 no brew is linked, so the id falls back to 0.
        has(run("f7 depemp -1 502", "f7 aposition -1 701", "show"), "brewingbill_id=0");
    }

    @Test
    void nom10SaveStoresADraftWithNumberAndStatuses() {
        // Saving a new bill for E2 (person 202) draws the first code-rule number and stores both
        // statuses as 0. The draft buttons stay visible.
        has(start("open cadm_nominatebill applytype=tblnew", "f7 depemp -1 502", "op save",
                "query cadm_nominatebill billno,appointstatus,nominatestatus person=202"),
                "save result: success", "visible true [bar_save, bar_submit, bar_del]",
                "billno=CADM_NOMINATEBILL-000001, appointstatus=0, nominatestatus=0");
    }

    @Test
    void nom11SubmitStartsTheSchemeAndCreatesItsActivityBills() {
        // Submit records the scheme history and nominator, then creates a review bill for activity
        // 91 with reviewstatus 0.
        has(start("open cadm_nominatebill 1", "op submit", "query cadm_nominatebill actvplanhis,nominateper id=1",
                "query cadm_reviewbill nominatebill,matchactv,reviewstatus nominatebill=1"),
                "submit result: success", "refresh result: success", "visible true [bar_unsubmit, bar_terminate, bar_viewflowchart]",
                "actvplanhis=97, nominateper=1", "nominatebill=1, matchactv=91, reviewstatus=0");
        has(bill(1), "appointstatus=1, nominatestatus=2, billstatus=B");
    }

    @Test
    void nom12UnsubmitAfterConfirmWithdrawsWorkflowAndActivities() {
        // Confirming the unsubmit withdraws both approvers' tasks and marks the review bill -1. It
        // terminates activity 71 and sends the cadm_cx message to users 1 and 2.
        has(submitted("op unsubmit", "confirm yes", "query wf_task approver,state businesskey=1",
                "query cadm_reviewbill reviewstatus nominatebill=1", "query hrcs_activityins taskstatus id=71",
                "query wf_msg templatenumber,userids"),
                "confirm (unsubmit): 数据撤销后，将终止并撤回任免流程，请确定是否继续？", "撤销 result: success",
                "approver=1, state=withdrawn", "approver=2, state=withdrawn", "reviewstatus=-1", "taskstatus=terminated",
                "templatenumber=cadm_cx, userids=1,2");
        has(bill(1), "appointstatus=0, nominatestatus=0, billstatus=G, auditstatus=A");
    }

    @Test
    void nom12UnsubmitAfterAResubmitDeletesTheLiveReviewBillNotTheDeletedOne() {
        // The second submit and message create a new review bill. The final unsubmit must act on
        // that bill and not on the one already withdrawn.
        has(submitted("op unsubmit", "confirm yes", "op submit", "mq kd.tdc.cadm.bussiness.actv.ActivityConsumer "
                + "{\"activityId\":91,\"instanceId\":71,\"bizBillId\":1,\"bindBizKey\":\"cadm_reviewbill\"}", "op unsubmit", "confirm yes"),
                "撤销 result: success");
        // The query output ends with the query text itself, which means no row matched, so no
        // review bill of bill 1 keeps reviewstatus 1.
        assertTrue(run("query cadm_reviewbill id nominatebill=1 reviewstatus=1").trim().endsWith("reviewstatus=1"));
    }

    @Test
    void nom13TerminateWithTheDialogReasonEndsActivitiesAndWorkflow() {
        // The terminate dialog returns its reason. That reason becomes the activity opinion and
        // the bill's terminationidea.
        has(submitted("op terminate", "child", "set textedittitle 岗位调整", "op donothing_termination",
                "query wf_task state businesskey=1", "query cadm_reviewbill reviewstatus nominatebill=1",
                "query hrcs_activityins taskstatus,opinion id=71", "query wf_msg templatenumber,userids"),
                "shows cadm_termination Modal", "closed, returns {terminatereason=岗位调整}", "终止任免 result: success",
                "visible true [terminationideaflex, terminaterdateflex]", "state=terminated", "reviewstatus=5",
                "taskstatus=terminated, opinion=岗位调整", "templatenumber=cadm_stop, userids=1,2", "templatenumber=cadm_stop, userids=1}");
        has(bill(1), "appointstatus=3, nominatestatus=3, billstatus=F, auditstatus=F, terminationidea=岗位调整");
    }

    @Test
    void nom14BatchTerminateAsksTheReasonOnceForAllRows() {
        // Four in-progress bills are selected, but the reason dialog opens once and its text is
        // written to all four.
        has(start("list cadm_nominatebill", "select 2 3 6 7", "op terminate", "child", "set textedittitle 统一终止", "op donothing_termination",
                "query cadm_nominatebill id appointstatus=3 terminationidea=统一终止", "query wf_task state state=terminated"),
                "shows cadm_termination Modal", "终止任免 result: success", "{id=2}", "{id=3}", "{id=6}", "{id=7}");
        // An output ending with the query text means no workflow task is left pending after the
        // batch termination.
        assertTrue(run("query wf_task state state=pending").trim().endsWith("query wf_task state state=pending"));
    }

    @Test
    void nom15BatchUnsubmitRunsAfterTheConfirmBox() {
        // Both selected bills return to appointstatus 0 and billstatus G, and their workflow tasks
        // are withdrawn.
        has(start("list cadm_nominatebill", "select 2 3", "op unsubmit", "confirm yes",
                "query cadm_nominatebill id appointstatus=0 billstatus=G", "query wf_task businesskey state=withdrawn"),
                "confirm (unsubmit): 数据撤销后，将终止并撤回任免流程，请确定是否继续？", "撤销 result: success",
                "{id=2}", "{id=3}", "businesskey=2", "businesskey=3");
    }

    @Test
    void nom16BatchDeleteRemovesDrafts() {
        // Drafts 1 and 4 are deleted. Bill 5 still matches appointstatus=0 because it is not part
        // of the selection.
        has(start("list cadm_nominatebill", "select 1 4", "op listdelete", "query cadm_nominatebill id appointstatus=0"),
                "删除 result: success", "{id=5}");
        assertFalse(run("query cadm_nominatebill id appointstatus=0").contains("{id=1}"));
    }

    @Test
    void nom17DeleteTheOpenDraft() {
        // Deleting from the open form removes draft 1 from storage.
        has(start("open cadm_nominatebill 1", "op delete"), "删除 result: success");
        assertFalse(run("query cadm_nominatebill id").contains("{id=1}"));
    }

    @Test
    void mq07CompletedAppointmentRecordsItAndLinksTdcs() {
        // Completing bill 7 writes an appointment record for 702 and a dismissal record for 703
        // with matching tdcs links. It then sends cadm_rmwc to user 1.
        has(start("call " + SERVICE + " completeAppoint 7", "query tdcs_appointrecord position,appointid,dismissbillid,bizstatus",
                "query tdcs_relational employee,position,appointid", "query tdcs_dismissrelation employee,position,dismissbillid",
                "query wf_msg templatenumber,userids,contenturl"),
                "position=703, appointid=0, dismissbillid=7, bizstatus=0", "position=702, appointid=7, dismissbillid=0, bizstatus=1",
                "employee=301, position=702, appointid=7", "employee=301, position=703, dismissbillid=7",
                "templatenumber=cadm_rmwc, userids=1, contenturl=http://127.0.0.1:8080?formId=cadm_reviewbill&formPkId=67");
        has(bill(7), "appointstatus=2, nominatestatus=2");
    }

    @Test
    void mq07TwoActivitiesOfOneFormTellItsHandlerOnce() {
        start();
        // Adds a second activity instance for bill 7, so two activities of one form feed the
        // completion.
        store("hrcs_activityins", 76, "bizbillid", "7");
        String out = run("call " + SERVICE + " completeAppoint 7", "query wf_msg templatenumber,userids");
        // The split gives exactly 2 pieces only when cadm_rmwc occurs once, so the handler is told
        // a single time despite the two activities.
        assertTrue(out.split("templatenumber=cadm_rmwc").length == 2, out);
    }

    @Test
    void mq07ReappointmentEndsTheOldTenureAndStartsANewOne() {
        // Completing reappointment bill 8 sets old tenure 901 to status 40. It adds a status-30
        // tenure for appoint 8 that starts after 901's end.
        has(start("call " + SERVICE + " completeAppoint 8", "query cadm_tenure id,tenurestatus,appoint,realstartdate,planenddate position=703"),
                "id=901, tenurestatus=40", "tenurestatus=30, appoint=8, realstartdate=Fri Mar 01 00:00:00 UTC 2024, planenddate=Wed Feb 28 00:00:00 UTC 2029");
        // No tdcs_relational row is written for a reappointment.
        assertTrue(run("query tdcs_relational").trim().endsWith("query tdcs_relational"));
    }

    @Test
    void mq08RejectedNominationWaitsForResubmit() {
        has(start("open cadm_nominatebill 2", "op bereject"), "bereject result: success");
        // Rejection returns bill 2 to nominatestatus 1 with billstatus and auditstatus A.
        has(bill(2), "appointstatus=0, nominatestatus=1, billstatus=A, auditstatus=A");
    }

    @Test
    void saveAndSubmitRefuseIncompleteOrUnauthorisedBills() {
        // Saving an empty new bill fails with a required-field error for the appointee.
        has(start("open cadm_nominatebill applytype=tblnew", "op save"), "save result: failed", "0: 请填写“拟任命员工”");
        // User 2 has no add right, so the save is cancelled before validation.
        has(run("user 2 10", "open cadm_nominatebill applytype=tblnew", "f7 depemp -1 502", "op save"),
                "error: 无任命提名新增权限，请联系管理员。", "save cancelled");
        // Bill 4 has no recommendation source, so submit fails and bill 4 keeps its draft
        // statuses.
        has(run("user 1 10", "open cadm_nominatebill 4", "op submit"), "submit result: failed", "4: 请至少填写一个推荐来源");
        // Moving bill 1 to 702 collides with in-progress bill 2, where E1 is already nominated to
        // 702.
        has(run("open cadm_nominatebill 1", "f7 aposition -1 702", "op submit"), "1: 【张一 P1】的任命已经存在于任命提名【RM002】流程中，不可重复提交");
        has(bill(4), "appointstatus=0, nominatestatus=0, billstatus=A");
    }

    @Test
    void reappointmentStartMustFollowTheOldTenureEnd() {
        // A start date equal to tenure 901's end is refused and cleared to null. The next day is
        // accepted.
        has(start("open cadm_nominatebill applytype=tblnew", "f7 depemp -1 501", "set appointtype 1472625044948646912",
                "f7 aposition -1 703", "set appointdate 2024-02-28", "show"),
                "error: 任期计划开始日期不能等于或早于拟免任期结束日期", "appointdate=null");
        has(run("set appointdate 2024-02-29", "show"), "appointdate=Thu Feb 29 00:00:00 UTC 2024");
    }

    @Test
    void openBillOperationsRefuseBillsInTheWrongStatus() {
        // Each operation is refused for a bill in the wrong status. Terminating draft 1 opens no
        // dialog, and declining the confirm on bill 2 leaves it in progress.
        String out = start("open cadm_nominatebill 1", "op unsubmit", "confirm yes", "op terminate", "open cadm_nominatebill 2", "op delete",
                "op unsubmit", "confirm no");
        has(out, "1: 只可撤销任免流程中且未开始处理活动的单据", "1: 只可终止任免流程中或待重新提交的单据", "2: 只可删除暂存的单据");
        assertFalse(out.contains("shows cadm_termination"), out);
        has(bill(1), "appointstatus=0, nominatestatus=0");
        has(bill(2), "appointstatus=1, nominatestatus=2, billstatus=B");
    }

    @Test
    void batchFlowsSkipFailingRowsAfterTheConfirmPage() {
        // With one unfit row among four, a confirm page lists the counts and the unfit row's
        // reason before anything runs.
        String out = start("list cadm_nominatebill", "select 3 6 7 1", "op terminate", "child", "set details 批量终止", "click btnok");
        has(out, "allnumlbl: text 共选择4条数据，其中：", "fitnumlbl: text 3", "nofitnumlbl: text 1", "reasonlbl: text 终止原因");
        hasAnyOrder(out, "{billno=RM001, name=张一, number=P1, aposition=主任, dposition=null, appointstatus=待任免, nominatestatus=暂存, "
                + "isoperable=否, cannotoperatereason=只可终止任免流程中或待重新提交的单据}", "returns {iscofirm=true, details=批量终止}");
        // Only the three fitting bills get the batch reason, and bill 1 stays a draft.
        has(run("query cadm_nominatebill id terminationidea=批量终止"), "{id=3}", "{id=6}", "{id=7}");
        has(bill(1), "appointstatus=0, nominatestatus=0");
        // Only bill 2 fits the unsubmit and is withdrawn, while draft 4 is skipped.
        has(run("select 2 4", "op unsubmit", "child", "click btnok"), "fitlbl: text 条符合条件，可操作撤销，", "撤销 result: success");
        has(bill(2), "appointstatus=0, nominatestatus=0, billstatus=G");
        // Cancelling the delete confirm page leaves draft 4 stored.
        has(run("select 4 8", "op listdelete", "child", "click btncancel", "query cadm_nominatebill id id=4"), "fitlbl: text 条符合条件，可操作删除，", "{id=4}");
    }

    @Test
    void batchFlowsStopWithOneMessageWhenEveryRowFails() {
        // When every selected row fails, one error is shown and no page or dialog opens.
        // In-progress bill 2 keeps appointstatus 1.
        String out = start("list cadm_nominatebill", "select 1 4", "op terminate", "op unsubmit", "select 2 3", "op listdelete");
        has(out, "error: 只可终止任免流程中或待重新提交的单据", "error: 只可撤销任免流程中且未开始处理活动的单据", "error: 只可删除暂存的单据");
        assertFalse(out.contains("shows"), out);
        has(bill(2), "appointstatus=1");
    }
}
