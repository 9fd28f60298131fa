/*
 * Drives the qualification audit form as user 1 through list, open, save, submit and batch reject,
 * then reads the stored statuses and hrcs tasks to check the effect. Status 2 is reached on submit
 * and status 0 on reject; saving or submitting again on a bill no longer awaiting audit is refused
 * with a message keyed by the bill id.
 */
package kd.tdc.cadm.formplugin.web.appointaudit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs AUD-01..AUD-05: the qualification audit (cadm_appointaudit) of the dismissals in dismiss.json. User 1 handles
 * bills 11 and 12 (pending, hrcs tasks 1001 and 1002), 13 (complete) and 14 (not triggered).
 */
class AppointAuditJobsTest extends JobTestSupport {

    /**
     * Query prefix that prints each audit bill's status, used after the batch reject.
     */
    private static final String STATUS = "query cadm_appointaudit id,appoauditstatus";

    @Test
    void aud01ListShowsMyTriggeredBillsPendingFirst() {
        String out = run("user 1 10", "load dismiss.json", "list cadm_appointaudit");
        // Bill 14 is not triggered, so only three rows are listed. The order 12, 11, 13 puts the
        // two pending bills ahead of the complete one.
        assertTrue(out.contains("3 rows") && !out.contains("  14: "), out);
        inOrder(out, "  12: ", "  11: ", "  13: ");
        assertTrue(out.contains("handler.number=李审 U1"), out);
        assertTrue(run("user 2", "list cadm_appointaudit").contains("0 rows"));
    }

    @Test
    void aud02OpenShowsHeaderPanelsAndAuditItemsToItsHandler() {
        String out = run("user 1 10", "load dismiss.json", "open cadm_appointaudit 11", "show");
        assertTrue(out.contains("caption 资格审查-张一") && out.contains("statusname=待审查"), out);
        assertTrue(out.contains("shows cadm_nominatetabview InContainer in appointinfo") && out.contains("appointinfo: text 免职信息"), out);
        assertTrue(out.contains("auditentry=[auditentry{") && out.contains("audititem=992}") && out.contains("audititem=993}"), out);
        // Two refusals: user 2 is not a handler of bill 11, and user 1 opening the untriggered
        // bill 14 finds the link expired.
        out = run("user 2", "open cadm_appointaudit 11", "user 1", "open cadm_appointaudit 14");
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据")
                && out.contains("not opened: 当前单据状态发生变化，您的访问链接已失效"), out);
    }

    @Test
    void aud03SaveOnlyWhileStoredBillAwaitsAudit() {
        // Saving pending bill 11 succeeds, while complete bill 13 is refused.
        String out = run("user 1 10", "load dismiss.json", "open cadm_appointaudit 11", "op save", "open cadm_appointaudit 13", "op save");
        assertTrue(out.contains("save result: success") && out.contains("13: 单据状态已改变，请手动刷新页面。"), out);
    }

    @Test
    void aud04SubmitCompletesTheAuditAndConsentsItsTask() {
        String out = run("user 1 10", "load dismiss.json", "open cadm_appointaudit 11", "op submit",
                "query cadm_appointaudit id,appoauditstatus,subhandler id=11", "query hrcs_activityins id,taskstatus", "op submit");
        assertTrue(out.contains("{id=11, appoauditstatus=2, subhandler=1}"), out);
        assertTrue(out.contains("{id=1001, taskstatus=consented}") && out.contains("{id=1002, taskstatus=pending}"), out);
        assertTrue(out.contains("11: 单据状态已改变，请手动刷新页面。"), out);
    }

    @Test
    void aud05BatchRejectPassesTheDialogReasonToTheTasks() {
        // The first op reject only opens the reason dialog. child moves the script into that
        // dialog, textedittitle takes the reason, and the second op reject confirms it. Both bills
        // return to status 0, and both tasks are rejected with the reason as their opinion.
        String out = run("user 1 10", "load dismiss.json", "list cadm_appointaudit", "select 11 12", "op reject", "child",
                "set textedittitle 材料不全", "op reject", STATUS, "query hrcs_activityins id,taskstatus,opinion");
        assertTrue(out.contains("{id=11, appoauditstatus=0}") && out.contains("{id=12, appoauditstatus=0}"), out);
        assertTrue(out.contains("{id=1001, taskstatus=rejected, opinion=材料不全}")
                && out.contains("{id=1002, taskstatus=rejected, opinion=材料不全}"), out);
    }
}
