/*
 * Scripts dismissal applications through their list and form: new and quick bills, employee and
 * position pickers, save, submit, withdraw, terminate and delete. The checks cover bill status
 * fields, audit bills, workflow tasks, activity instances and wf_msg messages. Every test starts
 * by switching to user 1 and loading dismiss.json. The submitted helper adds a submit of draft 1
 * and an activity message, so the withdraw and terminate tests begin with a bill at its audit
 * activity. STATUS is the shared query of the status columns.
 */
package kd.tdc.cadm.formplugin.web.dismiss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs DIS-01..DIS-13: dismissal applications (cadm_dismissbill, stored as cadm_nominatebill rows of applykind 20).
 * dismiss.json: drafts 1 (E1 张一 on 主任 701) and 4 (E2 赵二 on 科长 703); in flight 2, 3, 6 with workflow tasks, and
 * for 2 and 3 a pending audit bill (11, 12) with its hrcs task (1001, 1002); nomination 5 in flight for E2 leaving 703.
 * A submit starts the workflow with approver user 2; hrcs task 1011 is for bill 1's audit.
 */
class DismissJobsTest extends JobTestSupport {

    /**
     * Tests append an id filter to check one bill, or use it bare to print every dismissal row.
     */
    private static final String STATUS = "query cadm_dismissbill id,appointstatus,nominatestatus,billstatus,auditstatus,terminationidea";

    /** Draft 1 submitted and its workflow at the audit activity (hrcs task 1011), then the lines. */
    private String submitted(String... lines) {
        // The mq line feeds ActivityConsumer a message whose bizBillId 1 and instanceId 1011 match
        // the bill just submitted and its hrcs task, moving the bill to the audit activity.
        // run(start, lines) runs the caller's lines after these.
        String[] start = {"user 1 10", "load dismiss.json", "open cadm_dismissbill 1", "op submit", "mq kd.tdc.cadm.bussiness.actv."
                + "ActivityConsumer {\"activityId\":961,\"instanceId\":1011,\"bizBillId\":1,\"bindBizKey\":\"cadm_appointaudit\"}"};
        return run(start, lines);
    }

    @Test
    void dis01ListShowsOnlyDismissalsWithDismissalTypeFilters() {
        // 5 rows, and no line for row 5 (RM005, a nomination), show the list keeps only dismissal
        // rows of the shared table. Both appointtype filters offer only type 801.
        String out = run("user 1 10", "load dismiss.json", "list cadm_dismissbill", "filter appointtype.id", "filter appointtype.name");
        assertTrue(out.contains("5 rows") && !out.contains("  5: billno=RM005"), out);
        assertTrue(out.contains("fixed columns [billno, person.name, person.number]"), out);
        assertTrue(out.contains("filter appointtype.id lists sa_appointtype [801]")
                && out.contains("filter appointtype.name lists sa_appointtype [801]"), out);
    }

    @Test
    void dis02NewAndQuickDismissalOpenWithTheirKind() {
        // quickdismiss opens the bill as a child form; a new bill starts with applykind 20 and
        // both statuses 0.
        String out = run("user 1 10", "load dismiss.json", "list cadm_dismissbill", "op quickdismiss", "child", "show");
        assertTrue(out.contains("caption 新增快速免职") && out.contains("visible true [lblquickdismiss]"), out);
        assertTrue(out.contains("applytype=1, applykind=20, nominatestatus=0, appointstatus=0,"), out);
        // "parent" returns to the list. A plain new dismissal hides the quick-dismiss label that
        // the quick variant shows.
        out = run("parent", "op newdismiss", "show");
        assertTrue(out.contains("caption 新增免职申请") && out.contains("visible false [lblquickdismiss]"), out);
    }

    @Test
    void dis03OpenInFlightBillShowsHeaderCardAndFlowButtons() {
        // Bill 2 is in flight, so only flow buttons show and the edit buttons and termination
        // fields stay hidden. The person card uses the view container here, and the edit container
        // in the next test.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill 2");
        assertTrue(out.contains("caption 免职申请-张一"), out);
        assertTrue(out.contains("visible true [bar_unsubmit, bar_terminate, bar_viewflowchart]")
                && out.contains("visible false [bar_save, bar_submit, bar_del]"), out);
        // hasAnyOrder checks both container shows without fixing which comes first.
        hasAnyOrder(out, "shows cadm_appointbaseinfo InContainer in personinfocardview {depEmpId=501, personId=201}",
                "shows cadm_personresume InContainer in persontab {employee=301, personId=201}");
        assertTrue(out.contains("visible true [underway]") && out.contains("visible false [terminaterdateflex, terminationideaflex]"), out);
    }

    @Test
    void dis04PickEmployeeFillsPersonAndPostSnapshots() {
        // Picking employee 302 copies person, department link and the current post snapshot
        // (position 703, its admin org 602, company 601) onto the bill.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill", "f7 employee -1 302", "show");
        assertTrue(out.contains("person_id=202, employee_id=302, depemp_id=502,"), out);
        assertTrue(out.contains("bpositionhis_id=703, bjobhis_id=0, badminorghis_id=602, bcompanyhis_id=601,"), out);
        hasAnyOrder(out, "shows cadm_appointbaseinfo InContainer in personinfocardedit {depEmpId=502, personId=202}");
    }

    @Test
    void dis05PositionF7OffersOpenTenuresAndFillsTheirDates() {
        // For employee 301 the position F7 lists only 701. Picking it fills its org, company, the
        // cmpemp link and the tenure start and end dates.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill", "f7 employee -1 301", "f7 dposition -1 701",
                "f7 appointtype -1 801", "show");
        assertTrue(out.contains("dposition: F7 lists hbpm_positionhr [701]"), out);
        assertTrue(out.contains("appointtype: F7 lists sa_appointtype [801]") && out.contains("appointtype_id=801"), out);
        assertTrue(out.contains("cmpemp_id=401,") && out.contains("dposition_id=701, dadminorg_id=602, dcompany_id=601, "
                + "appointstartdate=Mon Mar 01 00:00:00 UTC 2021, appointenddate=Sat Feb 28 00:00:00 UTC 2026,"), out);
        // A typed start date replaces the tenure start, and the end date becomes null.
        out = run("set appointstartdate 2027-01-01", "show");
        assertTrue(out.contains("appointstartdate=Fri Jan 01 00:00:00 UTC 2027, appointenddate=null,"), out);
        // Clearing the position resets every field filled from it to 0 or null.
        out = run("set dposition", "show");
        assertTrue(out.contains("dposition_id=0, dadminorg_id=0, dcompany_id=0, appointstartdate=null,"), out);
    }

    @Test
    void dis06SaveStoresANewDraftWithNumberAsANominationRow() {
        // The dismissal is stored as a cadm_nominatebill row with applykind 20, numbered
        // CADM_DISMISSBILL-000001 and still a draft with statuses 0. The draft's edit buttons stay
        // visible.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill", "f7 employee -1 302", "op save",
                "query cadm_nominatebill id,billno,applykind,appointstatus,nominatestatus employee=302");
        assertTrue(out.contains("保存 result: success") && out.contains("visible true [bar_save, bar_submit, bar_del]"), out);
        assertTrue(out.contains("billno=CADM_DISMISSBILL-000001, applykind=20, appointstatus=0, nominatestatus=0}"), out);
    }

    @Test
    void dis06SaveRefusesMissingEmployeeAndMissingAddRight() {
        // Saving with no employee is refused with the required-field message.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill", "op save");
        assertTrue(out.contains("请填写“拟免职员工”"), out);
        // User 2 lacks the add right, so the save is cancelled and the query finds no stored row
        // with id 1000.
        out = run("user 2", "open cadm_dismissbill", "f7 employee -1 302", "op save", "query cadm_dismissbill id employee=302");
        assertTrue(out.contains("error: 无免职申请新增权限，请联系管理员。") && out.contains("save cancelled"), out);
        assertFalse(out.contains("id=1000"), out);
    }

    @Test
    void dis07SubmitStartsTheFlowAndInitialisesTheAuditBill() {
        // The submit moves bill 1 into the flow (appointstatus 1, nominatestatus 2, billstatus and
        // auditstatus B) and records nominateper 1 and actvplanhis 971. It also creates an audit
        // bill at status 0 with the scheme and items 992 and 993.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill 1", "op submit",
                "query cadm_dismissbill id,appointstatus,nominatestatus,billstatus,auditstatus,nominateper,actvplanhis id=1",
                "query cadm_appointaudit nominatebill,appoauditstatus,auditscheme,auditentry.audititem nominatebill=1");
        assertTrue(out.contains("{id=1, appointstatus=1, nominatestatus=2, billstatus=B, auditstatus=B, nominateper=1, actvplanhis=971}"), out);
        assertTrue(out.contains("{nominatebill=1, appoauditstatus=0, auditscheme=1447677052990784512, auditentry.audititem=992}")
                && out.contains("auditentry.audititem=993}"), out);
        assertTrue(out.contains("visible true [bar_unsubmit, bar_terminate, bar_viewflowchart]"), out);
    }

    @Test
    void dis07SubmitRefusesAPositionAlreadyLeftInADismissalOrNominationInFlight() {
        // Draft 4's person and post 703 are already in dismissal MZ003 and nomination RM005. Both
        // conflicts are reported, and the bill stays a draft with billstatus A.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill 4", "op submit", STATUS + " id=4");
        assertTrue(out.contains("4: 【赵二 P2】的免职已经存在于免职申请【MZ003】流程中，不可重复提交"), out);
        assertTrue(out.contains("4: 【赵二 P2】的免职已经存在于任命提名【RM005】流程中，不可重复提交"), out);
        assertTrue(out.contains("{id=4, appointstatus=0, nominatestatus=0, billstatus=A"), out);
    }

    @Test
    void dis08UnsubmitAfterYesWithdrawsFlowAndActivities() {
        // Answering no to the withdraw confirm leaves the submitted statuses as they were.
        String out = submitted("op unsubmit", "confirm no", STATUS + " id=1");
        assertTrue(out.contains("confirm (unsubmit): 数据撤销后，将终止并撤回任免流程，请确定是否继续？")
                && out.contains("{id=1, appointstatus=1, nominatestatus=2,"), out);
        // After yes, the bill goes back to statuses 0 with billstatus G and auditstatus A. Its
        // audit bill goes to -1, the workflow task is withdrawn and activity 1011 is terminated.
        // The approver, user 2, gets a cadm_cx message.
        out = run("op unsubmit", "confirm yes", STATUS + " id=1", "query cadm_appointaudit appoauditstatus nominatebill=1",
                "query wf_task businesskey,state businesskey=1", "query hrcs_activityins id,taskstatus id=1011",
                "query wf_msg templatenumber,userids,bizdataid");
        assertTrue(out.contains("{id=1, appointstatus=0, nominatestatus=0, billstatus=G, auditstatus=A,"), out);
        assertTrue(out.contains("{appoauditstatus=-1}") && out.contains("{businesskey=1, state=withdrawn}")
                && out.contains("{id=1011, taskstatus=terminated}"), out);
        assertTrue(out.contains("{templatenumber=cadm_cx, userids=2, bizdataid=1}"), out);
    }

    @Test
    void dis08UnsubmitAfterAResubmitDeletesTheLiveAuditBillNotTheDeletedOne() {
        // Submit, withdraw, resubmit, withdraw again. The last query, for bill 1's audit bills
        // still at status 1, prints nothing after its echo. So the second withdrawal reached the
        // audit bill made by the resubmit, not the one already set to -1.
        String out = submitted("op unsubmit", "confirm yes", "op submit", "mq kd.tdc.cadm.bussiness.actv.ActivityConsumer "
                + "{\"activityId\":961,\"instanceId\":1011,\"bizBillId\":1,\"bindBizKey\":\"cadm_appointaudit\"}", "op unsubmit", "confirm yes",
                "query cadm_appointaudit id nominatebill=1 appoauditstatus=1");
        assertTrue(out.contains("撤销 result: success") && out.trim().endsWith("appoauditstatus=1"), out);
    }

    @Test
    void dis09BatchUnsubmitConfirmsOrSkipsDrafts() {
        // Two in-flight bills need only the confirm, and both are withdrawn to G.
        String out = run("user 1 10", "load dismiss.json", "list cadm_dismissbill", "select 2 3", "op unsubmit", "confirm yes", STATUS);
        assertTrue(out.contains("{id=2, appointstatus=0, nominatestatus=0, billstatus=G") && out.contains("{id=3, appointstatus=0,"), out);
        // Draft 1 with in-flight 6 opens a child summary dialog that gives the reason draft 1
        // cannot be withdrawn. btnok withdraws 6 and leaves 1 as draft A.
        out = run("select 1 6", "op unsubmit", "child", "click btnok", STATUS);
        assertTrue(out.contains("共选择2条数据，其中：") && out.contains("cannotoperatereason=只可撤销任免流程中且未开始处理活动的单据"), out);
        assertTrue(out.contains("{id=6, appointstatus=0, nominatestatus=0, billstatus=G")
                && out.contains("{id=1, appointstatus=0, nominatestatus=0, billstatus=A"), out);
    }

    @Test
    void dis10TerminateWithReasonEndsFlowActivitiesAndTellsTheSubmitter() {
        // The child dialog takes the reason, and donothing_termination applies it. The bill ends
        // at statuses 3 and F with the reason stored. Activity 1011 is terminated with the reason
        // as its opinion and the workflow task is terminated. The submitter, user 1, gets
        // cadm_stop, and the form then shows the invalid mark and the termination fields.
        String out = submitted("op terminate", "child", "set textedittitle 岗位撤销", "op donothing_termination", STATUS + " id=1",
                "query cadm_appointaudit appoauditstatus nominatebill=1", "query hrcs_activityins id,taskstatus,opinion id=1011",
                "query wf_task businesskey,state businesskey=1", "query wf_msg templatenumber,userids,bizdataid");
        assertTrue(out.contains("{id=1, appointstatus=3, nominatestatus=3, billstatus=F, auditstatus=F, terminationidea=岗位撤销}"), out);
        assertTrue(out.contains("{appoauditstatus=3}") && out.contains("{id=1011, taskstatus=terminated, opinion=岗位撤销}")
                && out.contains("{businesskey=1, state=terminated}"), out);
        assertTrue(out.contains("{templatenumber=cadm_stop, userids=1, bizdataid=1}"), out);
        assertTrue(out.contains("visible true [invalid]") && out.contains("visible true [terminaterdateflex, terminationideaflex]"), out);
    }

    @Test
    void dis11BatchTerminateGivesEveryRowOneReason() {
        // All three in-flight bills get the same reason and the same terminated statuses.
        String out = run("user 1 10", "load dismiss.json", "list cadm_dismissbill", "select 2 3 6", "op terminate", "child",
                "set textedittitle 机构调整", "op donothing_termination", STATUS);
        assertTrue(out.contains("{id=2, appointstatus=3, nominatestatus=3, billstatus=F, auditstatus=F, terminationidea=机构调整}")
                && out.contains("{id=6, appointstatus=3, nominatestatus=3, billstatus=F, auditstatus=F, terminationidea=机构调整}"), out);
    }

    @Test
    void dis11BatchTerminateSkipsDraftsAfterConfirmWithReason() {
        // With draft 1 in the selection, a summary dialog shows a reason field and a fit count of
        // 1. The reason applies to bill 2 only, and draft 1 keeps its draft statuses and empty
        // reason.
        String out = run("user 1 10", "load dismiss.json", "list cadm_dismissbill", "select 1 2", "op terminate", "child",
                "set details 改派", "click btnok", STATUS);
        assertTrue(out.contains("reasonlbl: text 终止原因") && out.contains("fitnumlbl: text 1"), out);
        assertTrue(out.contains("{id=2, appointstatus=3, nominatestatus=3, billstatus=F, auditstatus=F, terminationidea=改派}")
                && out.contains("{id=1, appointstatus=0, nominatestatus=0, billstatus=A, auditstatus=A, terminationidea=}"), out);
    }

    @Test
    void dis12BatchDeleteRemovesOnlyDrafts() {
        // With draft 1 and in-flight 2, a summary dialog opens and btnok deletes 1. Draft 4 alone
        // is deleted with no child dialog. Bill 2 survives both deletes.
        String out = run("user 1 10", "load dismiss.json", "list cadm_dismissbill", "select 1 2", "op listdelete", "child",
                "click btnok", "select 4", "op listdelete", "query cadm_dismissbill id");
        assertTrue(out.contains("条符合条件，可操作删除，"), out);
        assertTrue(!out.contains("{id=1}") && !out.contains("{id=4}") && out.contains("{id=2}"), out);
    }

    @Test
    void dis13DeleteTheOpenDraftOnly() {
        // Deleting from the open form removes draft 1 and leaves in-flight bill 2.
        String out = run("user 1 10", "load dismiss.json", "open cadm_dismissbill 1", "op delete", "query cadm_dismissbill id");
        assertTrue(out.contains("删除 result: success"), out);
        assertTrue(!out.contains("{id=1}") && out.contains("{id=2}"), out);
    }
}
