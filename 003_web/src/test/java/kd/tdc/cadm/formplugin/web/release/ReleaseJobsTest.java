/*
 * Drives the appointment release bill through scripted sessions. Each test passes command lines to
 * run, which switches user, loads release.json, opens lists or forms, sets fields and fires
 * operations, then returns a transcript that the assertions search for messages and query rows.
 * Later run calls in a test continue the same session, so a bill opened or selected earlier is
 * still the target. store edits stored rows between calls so an open page goes stale. Bill and
 * task states are checked through query lines, whose rows appear in the transcript as
 * {field=value} maps.
 */
package kd.tdc.cadm.formplugin.web.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.tdc.cadm.formplugin.web.JobTestSupport;

/** Jobs REL-01..REL-08, INF-07, TSK-01: the appointment release (发布) bill, its list, window, print and task. */
class ReleaseJobsTest extends JobTestSupport {

    /**
     * Shared query prefix: tests append a filter such as " id=201" to check one bill's
     * releasestatus, or use it bare to list every bill.
     */
    private static final String STATUS = "query cadm_appointrelease id,releasestatus";

    @Test
    void rel01ListShowsMyTriggeredBillsByStatusThenNewestFirst() {
        String out = run("user 1", "load release.json", "list cadm_appointrelease");
        assertTrue(out.contains("6 rows"), out);
        // Rows must appear as 202, 201, 204, and separately 206 before 203; only relative order
        // within each group is checked, not how the two groups interleave.
        inOrder(out, "  202: ", "  201: ", "  204: ");
        inOrder(out, "  206: ", "  203: ");
        // 207 and 208 are the two bills that rel02 shows user 1 is refused on opening, one for a
        // changed status and one for not being its handler, and neither may be listed.
        assertFalse(out.contains("  207: ") || out.contains("  208: "), out);
        assertTrue(out.contains("handler.name=张三 U1"), out);
    }

    @Test
    void rel02EditAndSaveTakesAnIssueTemplateAndTheCodeRuleNumbers() {
        // The f7 line with -1 and 42 picks template 42 for relsprinttpl. The save must then fill
        // both numbers from code rules, which are checked only by prefix because the sequence part
        // varies.
        String out = run("user 1", "load release.json", "open cadm_appointrelease formPkId=201", "f7 relsprinttpl -1 42",
                "set signdate 2024-06-01", "op save", "query cadm_appointrelease id,relsbatchnum,relsfilenum,relsprinttpl.number id=201");
        assertTrue(out.contains("caption 发布-王五") && out.contains("visible true [release]")
                && out.contains("visible false [withdraw]"), out);
        assertTrue(out.contains("F7 lists sa_printtemplate [42]"), out);
        assertTrue(out.contains("relsbatchnum=CADM_APPOINTRELEASE-") && out.contains("relsfilenum=CADM_RELEASEBASEBILL-")
                && out.contains("relsprinttpl.number=RMTZ}"), out);
    }

    @Test
    void rel02StaleSaveAndWrongOpeningAreRefused() {
        // The task runs between opening 204 and saving it and completes the bill in storage, as
        // tsk01 shows, so the open page is stale and the save is cancelled.
        String out = run("user 1", "load release.json", "open cadm_appointrelease 204",
                "task kd.tdc.cadm.formplugin.web.task.release.ToReleaseCompletedTask", "set signdate 2024-06-01", "op save",
                "open cadm_appointrelease 207", "open cadm_appointrelease 208");
        assertTrue(out.contains("error: 单据状态已改变，请手动刷新页面") && out.contains("save cancelled"), out);
        // signdate is still null in storage, so the cancelled save wrote nothing.
        assertEquals(null, Store.load("cadm_appointrelease", 204L).getDate("signdate"));
        assertTrue(out.contains("not opened: 当前单据状态发生变化，您的访问链接已失效"), out);
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据"), out);
    }

    @Test
    void rel02OpenRefusesAUserWhoseIdIsOnlyPartOfTheHandlersId() {
        run("user 1", "load release.json");
        // Handler text 12 contains the digit 1, so opening must compare whole ids rather than
        // search the text for user 1.
        store("cadm_appointrelease", 201, "handleridtxt", "12");
        String out = run("open cadm_appointrelease 201");
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据"), out);
    }

    @Test
    void rel03ReleaseOnTheBillCompletesItAndConsentsTheTask() {
        // Using today's date for both fields avoids the past-date confirmation seen in rel03Dates,
        // so the release completes at once.
        String today = today();
        String out = run("user 1", "load release.json", "open cadm_appointrelease 201", "set releasetime " + today,
                "set signdate " + today, "op release",
                "query cadm_appointrelease id,releasestatus,billstatus,subhandler.name id=201", "query hrcs_activityins id,taskstatus id=601");
        assertTrue(out.contains("success: 发布成功") && out.contains("status VIEW"), out);
        assertTrue(out.contains("{id=201, releasestatus=3, billstatus=B, subhandler.name=张三}"), out);
        assertTrue(out.contains("{id=601, taskstatus=consented}"), out);
        assertNotNull(Store.load("cadm_appointrelease", 201L).getDate("relsdealtime"));
    }

    @Test
    void rel03DatesDecideTheStatusOrStopTheRelease() {
        // Three cases in one session. A sign date after the release date is refused and 201 stays
        // at 1. A future release date with an earlier sign date leaves 201 at 2. For 202, a
        // release date in the past asks for confirmation and, after yes, ends at 3.
        String out = run("user 1", "load release.json", "open cadm_appointrelease 201", "set releasetime 2099-07-01",
                "set signdate 2099-07-02", "op release", STATUS + " id=201", "set signdate 2099-06-30", "op release",
                STATUS + " id=201", "open cadm_appointrelease 202", "set releasetime 2024-07-01", "set signdate 2024-06-30",
                "op release", "confirm yes", STATUS + " id=202");
        assertTrue(out.contains("error: 签发日期大于发布日期，请重新选择") && out.contains("{id=201, releasestatus=1}"), out);
        assertTrue(out.contains("{id=201, releasestatus=2}"), out);
        assertTrue(out.contains("confirm (releaseConfirm): 发布时间小于当前日期，请谨慎选择") && out.contains("{id=202, releasestatus=3}"), out);
    }

    @Test
    void rel04ListReleasesTheSelectionWithTheWindowValues() {
        // The first selection includes 203, which rel08 shows stays at 3, so the whole request is
        // refused. Only the second selection, 201 and 202, opens the release window, and its
        // values are written to both bills.
        String out = run("user 1", "load release.json", "list cadm_appointrelease", "select 201 203", "op listrelease",
                "select 201 202", "op listrelease", "child", "set releasetime 2024-07-01", "set signer 2",
                "set signdate 2024-06-30", "f7 relsprinttpl -1 42", "click btnok",
                "query cadm_appointrelease id,releasestatus,relsbatchnum,signer.name,signdate,relsprinttpl.number,billstatus",
                "query hrcs_activityins id,taskstatus");
        assertTrue(out.contains("error: 只能提交发布状态为待发布或待重新发布的拟任人。"), out);
        hasEntries(out, "shows cadm_releasewindow Modal ", "releasePkvalueList=[201, 202]");
        assertTrue(out.contains("success: 发布成功"), out);
        for (String id : new String[]{"201", "202"}) {
            assertTrue(out.contains("{id=" + id + ", releasestatus=3, relsbatchnum=CADM_APPOINTRELEASE-"), out);
            assertTrue(out.contains(", signer.name=李四, signdate=Sun Jun 30 00:00:00 UTC 2024, relsprinttpl.number=RMTZ, billstatus=B}"), out);
        }
        // Only the tasks of the released bills are consented; 603 stays pending.
        assertTrue(out.contains("{id=601, taskstatus=consented}") && out.contains("{id=602, taskstatus=consented}")
                && out.contains("{id=603, taskstatus=pending}"), out);
    }

    @Test
    void rel04WithoutTheReleaseRightNothingIsReleased() {
        // User 2 lacks the release right, so confirming the window is refused and 208 keeps status
        // 1.
        String out = run("user 2", "load release.json", "list cadm_appointrelease", "select 208", "op listrelease", "child",
                "set releasetime 2024-07-01", "click btnok", STATUS + " id=208");
        assertTrue(out.contains("error: 无“任命发布”的“发布”权限，请联系管理员。") && out.contains("{id=208, releasestatus=1}"), out);
    }

    @Test
    void rel05AndInf07PreviewPrintsTheBatchWithNameAndNumber() throws IOException {
        String out = run("user 1", "load release.json", "open cadm_appointrelease 204", "click previewfile");
        // file reads the preview output whose path the regex captures after src=. Its
        // tab-separated lines list each person of the batch with the appointment date.
        String print = file(out, "src=([^,}]+)");
        assertTrue(print.contains("nominatebill.person.name=王五 P1\tnominatebill.appointdate=2024-06-10 00:00:00")
                && print.contains("nominatebill.person.name=赵六 P2\tnominatebill.appointdate=2024-06-11 00:00:00"), print);
        // 205 gets the template tip instead, and the preview stops before any print preview opens.
        out = run("open cadm_appointrelease 205", "click previewfile");
        assertTrue(out.contains("tip: 请先选择发布模板") && !out.contains("bos_printpreview"), out);
    }

    @Test
    void rel06WithdrawOnTheBillAsksTheReasonAndReopensTheRelease() {
        // The first withdraw opens the reason dialog and the second, inside that dialog, confirms
        // it. 201 is still waiting to be released, so it is refused and stays at 1.
        String out = run("user 1", "load release.json", "open cadm_appointrelease 205", "op withdraw", "child",
                "set textedittitle 日期有误", "op withdraw",
                "query cadm_appointrelease id,releasestatus,billstatus,auditstatus,withdrawreason id=205",
                "open cadm_appointrelease 201", "op withdraw", STATUS + " id=201");
        assertTrue(out.contains("{id=205, releasestatus=4, billstatus=A, auditstatus=A, withdrawreason=日期有误}"), out);
        assertTrue(out.contains("201: 只可撤回待发布生效的单据。") && out.contains("{id=201, releasestatus=1}"), out);
    }

    @Test
    void rel07BatchWithdrawWarnsOfMixedBatchesAndSkipsUnfitBills() {
        // 204 and 205 share batch B1, so no mixed-batch tip appears and both take the reason.
        String out = run("user 1", "load release.json", "list cadm_appointrelease", "select 204 205", "op withdraw", "child",
                "set textedittitle 批次撤回", "op withdraw", "query cadm_appointrelease id,releasestatus,withdrawreason relsbatchnum=B1");
        assertFalse(out.contains("不同批次"), out);
        assertTrue(out.contains("{id=204, releasestatus=4, withdrawreason=批次撤回}")
                && out.contains("{id=205, releasestatus=4, withdrawreason=批次撤回}"), out);
        // 206 and 201 come from different batches, so the tip appears. 201 is not withdrawable and
        // keeps an empty reason, while 206 is withdrawn. This time the dialog is confirmed by
        // filling details and clicking btnok instead of a second withdraw.
        out = run("select 206 201", "op withdraw", "child", "set details 混合", "click btnok",
                "query cadm_appointrelease id,releasestatus,withdrawreason");
        assertTrue(out.contains("tip: 您撤回的发布信息中包含不同批次的拟任人"), out);
        assertTrue(out.contains("{id=206, releasestatus=4, withdrawreason=混合}") && out.contains("{id=201, releasestatus=1, withdrawreason=}"), out);
    }

    @Test
    void rel08BatchRejectSendsTheBillsBackAndSkipsCompletedOnes() {
        // Two reject rounds: 201, 202 and 204, then 205 and 203. Each rejected bill drops to 0 and
        // its task records the opinion from its round. 203 is already at 3, so it is skipped.
        String out = run("user 1", "load release.json", "list cadm_appointrelease", "select 201 202 204", "op reject", "child",
                "set textedittitle 退回", "op reject", "select 205 203", "op reject", "child", "set details 再退回",
                "click btnok", STATUS, "query hrcs_activityins id,taskstatus,opinion");
        for (String id : new String[]{"201", "202", "204", "205"}) {
            assertTrue(out.contains("{id=" + id + ", releasestatus=0}"), out);
        }
        assertTrue(out.contains("{id=203, releasestatus=3}"), out);
        assertTrue(out.contains("{id=601, taskstatus=rejected, opinion=退回}") && out.contains("{id=604, taskstatus=rejected, opinion=退回}")
                && out.contains("{id=605, taskstatus=rejected, opinion=再退回}") && out.contains("{id=603, taskstatus=pending"), out);
    }

    @Test
    void tsk01CompletesDueReleasesOnly() {
        // 204 is due, so it reaches 3 with task 604 consented and relsdealtime set. 205 and 206
        // keep status 2 and 605 stays pending.
        String out = run("user 1", "load release.json", "task kd.tdc.cadm.formplugin.web.task.release.ToReleaseCompletedTask",
                "query cadm_appointrelease id,releasestatus,subhandler.name", "query hrcs_activityins id,taskstatus");
        assertTrue(out.contains("{id=204, releasestatus=3, subhandler.name=张三}"), out);
        assertTrue(out.contains("{id=205, releasestatus=2,") && out.contains("{id=206, releasestatus=2,"), out);
        assertTrue(out.contains("{id=604, taskstatus=consented}") && out.contains("{id=605, taskstatus=pending}"), out);
        assertNotNull(Store.load("cadm_appointrelease", 204L).getDate("relsdealtime"));
    }
}
