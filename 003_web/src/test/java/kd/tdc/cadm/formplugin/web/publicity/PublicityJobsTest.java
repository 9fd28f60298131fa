/*
 * Scripted sessions over publicity.json exercise the publicity bill cadm_publicity: its list
 * filter, opening rules, date-driven status, single and batch publicize, print preview, submit,
 * withdraw, reject and the two scheduled tasks. Each test logs in and loads the data, then asserts
 * on fragments of the session output or on records read back through Store. Some tests change a
 * record with store between runs to set up a boundary case. Statuses are read back through the
 * STATUS query, and the local count helper checks how often a fragment occurs.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.tdc.cadm.formplugin.web.JobTestSupport;

/** Jobs PUB-01..PUB-09, INF-08, TSK-02, TSK-03: the pre-appointment publicity (公示) bill, its list, window, print and tasks. */
class PublicityJobsTest extends JobTestSupport {

    /**
     * Query prefix for the id and pubstatus. Tests append a filter such as " id=101" or "
     * pubstatus=3".
     */
    private static final String STATUS = "query cadm_publicity id,pubstatus";

    @Test
    void pub01ListShowsMyTriggeredBillsByStatusThenNewestFirst() {
        // User 1 sees 8 rows ordered 102, 101, 103. Bills 104 and 105 are filtered out, and a
        // bill's handlers are joined with a semicolon.
        String out = run("user 1", "load publicity.json", "list cadm_publicity");
        assertTrue(out.contains("8 rows"), out);
        inOrder(out, "  102: ", "  101: ", "  103: ");
        assertFalse(out.contains("  104: ") || out.contains("  105: "), out);
        assertTrue(out.contains("handler.name=张三 U1;李四 U2"), out);
    }

    @Test
    void pub02EditAndSaveTakesTheDatesAnEnabledTemplateAndTheCodeRuleNumbers() {
        // An end date before the start date is refused with a tip before the valid end is set. The
        // template F7 offers only 41, and save fills the code-rule batch number.
        String out = run("user 1", "load publicity.json", "open cadm_publicity 101", "set pubstartdate 2099-06-07",
                "set pubenddate 2099-06-01", "set pubenddate 2099-06-14", "f7 pubfile -1 41", "op save",
                "query cadm_publicity id,pubstatus,pubstartdate,pubenddate,pubfile.number,pubbatchnum id=101");
        assertTrue(out.contains("caption 公示-王五") && out.contains("visible true [publicity]"), out);
        assertTrue(out.contains("tip: 公示结束日期小于公示开始日期，请重新选择"), out);
        assertTrue(out.contains("F7 lists sa_printtemplate [41]"), out);
        assertTrue(out.contains("pubenddate=Sun Jun 14 00:00:00 UTC 2099, pubfile.number=RQGS, pubbatchnum=CADM_PUBLICITY-"), out);
    }

    @Test
    void pub02OpenRefusesUntriggeredBillsAndOtherUsers() {
        // Bill 104 is refused as no longer triggered and bill 105 as another handler's.
        String out = run("user 1", "load publicity.json", "open cadm_publicity 104", "open cadm_publicity 105");
        assertTrue(out.contains("not opened: 当前单据状态发生变化，您的访问链接已失效。"), out);
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据。"), out);
    }

    @Test
    void pub02OpenRefusesAUserWhoseIdIsOnlyPartOfTheHandlersId() {
        run("user 1", "load publicity.json");
        // Handler text 12 contains user id 1 as a substring. The open must still be refused, so
        // the check matches whole ids.
        store("cadm_publicity", 101, "handleridtxt", "12");
        String out = run("open cadm_publicity 101");
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据。"), out);
    }

    @Test
    void pub02SaveOfABillDeletedMeanwhileIsRefused() {
        // The record is deleted behind the open form, so the save reports a changed status.
        String out = run("user 1", "load publicity.json", "open cadm_publicity 101",
                "call kd.bos.standin.Store delete cadm_publicity 101", "set pubstartdate 2099-06-07", "op save");
        assertTrue(out.contains("101: 单据状态已改变，请手动刷新页面。"), out);
        // The failed save does not recreate the deleted record.
        assertEquals(null, Store.load("cadm_publicity", 101L));
    }

    @Test
    void pub03PublicizeAfterConfirmStartsThePublicity() {
        // A start date not after today raises the inPublicity confirm. After yes the bill goes
        // straight to status 3 with a batch number.
        String out = run("user 1", "load publicity.json", "open cadm_publicity 101", "set pubstartdate 2024-06-01",
                "set pubenddate 2099-06-01", "op donothing_publicity", "confirm yes",
                "query cadm_publicity id,pubstatus,pubbatchnum,subhandler.name id=101");
        assertTrue(out.contains("confirm (inPublicity): 公示开始日期小于等于当前日期，请慎重选择!"), out);
        assertTrue(out.contains("success: 公示成功。"), out);
        assertTrue(out.contains("{id=101, pubstatus=3, pubbatchnum=CADM_PUBLICITY-"), out);
        assertTrue(out.contains("subhandler.name=张三}"), out);
    }

    @Test
    void pub03StatusFollowsTheDatesAndWrongDatesOrNoRightChangeNothing() {
        // Reversed dates fail and leave status 1. A future start gives status 2. On bill 102 an
        // end date before today asks the completed confirm and gives status 4.
        String out = run("user 1", "load publicity.json", "open cadm_publicity 101", "set pubstartdate 2099-06-07",
                "set pubenddate 2099-06-01", "op donothing_publicity", STATUS + " id=101",
                "set pubenddate 2099-06-17", "op donothing_publicity", STATUS + " id=101",
                "open cadm_publicity 102", "set pubstartdate 2024-06-01", "set pubenddate 2024-06-05", "op donothing_publicity",
                "confirm yes", STATUS + " id=102");
        assertTrue(out.contains("error: 公示结束日期小于公示开始日期，请重新选择。") && out.contains("{id=101, pubstatus=1}"), out);
        assertTrue(out.contains("{id=101, pubstatus=2}"), out);
        assertTrue(out.contains("confirm (completed): 公示结束日期小于当前日期") && out.contains("{id=102, pubstatus=4}"), out);
        // User 2 lacks the publicize right, so bill 105 stays at status 1 even after confirming.
        out = run("user 2", "open cadm_publicity 105", "set pubstartdate 2024-06-01", "set pubenddate 2099-06-05",
                "op donothing_publicity", "confirm yes", STATUS + " id=105");
        assertTrue(out.contains("error: 无“任命公示”的“公示”权限，请联系管理员。") && out.contains("{id=105, pubstatus=1}"), out);
    }

    @Test
    void pub04ListPublicizesTheSelectionWithTheWindowValues() {
        // The first selection includes bill 103, which is not awaiting publicity, so it is refused
        // without a window. Only the second selection opens cadm_pubwindow.
        String out = run("user 1", "load publicity.json", "list cadm_publicity", "select 101 103", "op donothing_publicity_list",
                "select 101 102", "op donothing_publicity_list", "child", "set pubstartdate 2024-06-01",
                "set pubenddate 2099-06-07", "f7 pubfile -1 41", "set pubinstruction 接受监督", "click btnok",
                "query cadm_publicity id,pubstatus,pubenddate,pubfile,pubinstruction,pubbatchnum,pubfilenum,subhandler");
        assertTrue(out.contains("error: 只能公示状态为待（重新）公示的拟任人。"), out);
        assertEquals(1, count(out, "shows cadm_pubwindow"), out);
        assertTrue(out.contains("success: 公示成功。"), out);
        for (String id : new String[]{"101", "102"}) {
            assertTrue(out.contains("{id=" + id + ", pubstatus=3, pubenddate=Sun Jun 07 00:00:00 UTC 2099, pubfile=41, "
                    + "pubinstruction=接受监督, pubbatchnum=CADM_PUBLICITY-"), out);
        }
        // Bill 103 keeps status 5 and no end date.
        assertTrue(out.contains("{id=103, pubstatus=5, pubenddate=null"), out);
        // Reopening bill 108 lets a second batch run. Bills 101 and 102 shared number 000001, so
        // bill 108 draws 000002 for both the batch and the file number.
        store("cadm_publicity", 108, "pubstatus", "1");
        out = run("select 108", "op donothing_publicity_list", "child", "set pubstartdate 2024-06-01", "set pubenddate 2099-06-07",
                "f7 pubfile -1 41", "click btnok", "query cadm_publicity pubbatchnum,pubfilenum id=101", "query cadm_publicity pubbatchnum,pubfilenum id=108");
        assertTrue(out.contains("{pubbatchnum=CADM_PUBLICITY-000001, pubfilenum=CADM_PUBLICITYBASEBILL-000001}")
                && out.contains("{pubbatchnum=CADM_PUBLICITY-000002, pubfilenum=CADM_PUBLICITYBASEBILL-000002}"), out);
    }

    @Test
    void pub05AndInf08PreviewPrintsTheBatchThroughThePrintPlugin() throws IOException {
        // Publicizes 101 and 102 as one batch, then previews the file from bill 101.
        String out = run("user 1", "load publicity.json", "list cadm_publicity", "select 101 102", "op donothing_publicity_list",
                "child", "set pubstartdate 2024-06-01", "set pubenddate 2099-06-07", "f7 pubfile -1 41", "click btnok",
                "open cadm_publicity 101", "click filepreview");
        // Extracts the print output through the src value captured by the pattern.
        String print = file(out, "src=([^,}]+)");
        assertTrue(print.contains("billno=G101\tpubfilenum=file number\tpubstartdate=")
                && print.contains("billno=G102\tpubfilenum=file number"), print);
        assertTrue(print.contains("source cadm_nominatebill\n"), print);
        // Each nominee's source row appears twice in the batch print.
        assertEquals(2, count(print, "billno=NB31\tperson.name=王五"), print);
        assertEquals(2, count(print, "billno=NB32\tperson.name=赵六"), print);
        // With the template cleared, preview stops with a tip and opens no print preview.
        out = run("open cadm_publicity 102", "set pubfile", "click filepreview");
        assertTrue(out.contains("tip: 请先选择公示模板。") && !out.contains("bos_printpreview"), out);
    }

    @Test
    void pub06SubmitNeedsAResultThenCompletesAndConsentsTheTask() {
        // The first submit fails without a result and leaves status 4. Once a result is set, the
        // bill completes, its activity 506 is consented and a handle time is stored.
        String out = run("user 1", "load publicity.json", "open cadm_publicity 106", "op submit", STATUS + " id=106",
                "set pubresult 1", "op submit", "query cadm_publicity id,pubstatus,pubresult,subhandler.name id=106",
                "query hrcs_activityins id,taskstatus id=506");
        assertTrue(out.contains("106: 请填写公示结果。") && out.contains("{id=106, pubstatus=4}"), out);
        assertTrue(out.contains("{id=106, pubstatus=5, pubresult=1, subhandler.name=张三}"), out);
        assertTrue(out.contains("{id=506, taskstatus=consented}"), out);
        assertNotNull(Store.load("cadm_publicity", 106L).getDate("pubhandletime"));
    }

    @Test
    void pub07WithdrawOnTheBillAsksTheReasonAndReopensThePublicity() {
        // The first withdraw opens the reason dialog, and the second, run in that dialog, applies
        // it.
        String out = run("user 1", "load publicity.json", "open cadm_publicity 107", "op withdraw", "child",
                "set textedittitle 人选调整", "op withdraw", "query cadm_publicity id,pubstatus,withdrawreason id=107");
        assertTrue(out.contains("shows cadm_withdraw"), out);
        assertTrue(out.contains("{id=107, pubstatus=6, withdrawreason=人选调整}"), out);
    }

    @Test
    void pub08BatchWithdrawSkipsBillsNotInPublicity() {
        String out = run("user 1", "load publicity.json", "list cadm_publicity", "select 107 108", "op withdraw", "child",
                "set textedittitle 批量撤回", "op withdraw", "query cadm_publicity id,pubstatus,withdrawreason");
        assertTrue(out.contains("{id=107, pubstatus=6, withdrawreason=批量撤回}")
                && out.contains("{id=108, pubstatus=6, withdrawreason=批量撤回}"), out);
        // Bill 103 is not eligible, so this selection goes through the confirm page. Bill 110 is
        // withdrawn, and 103 keeps status 5 with an empty reason.
        out = run("select 110 103", "op withdraw", "child", "set details 暂缓", "click btnok",
                "query cadm_publicity id,pubstatus,withdrawreason");
        assertTrue(out.contains("nofitnumlbl=1") && out.contains("cannotoperatereason=只可撤回待进入公示期或公示中的单据。"), out);
        assertTrue(out.contains("{id=110, pubstatus=6, withdrawreason=暂缓}") && out.contains("{id=103, pubstatus=5, withdrawreason=}"), out);
    }

    @Test
    void pub09BatchRejectSendsTheBillsBackAndSkipsCompletedOnes() {
        // Rejecting 101 and 108 through the dialog, then 102 and 103 through the confirm page,
        // returns the eligible bills to status 0 with their activities rejected. Completed bill
        // 103's activity stays pending.
        String out = run("user 1", "load publicity.json", "list cadm_publicity", "select 101 108", "op reject", "child",
                "set textedittitle 材料不全", "op reject", "select 102 103", "op reject", "child", "set details 不公示",
                "click btnok", STATUS, "query hrcs_activityins id,taskstatus,opinion");
        assertTrue(out.contains("{id=101, pubstatus=0}") && out.contains("{id=108, pubstatus=0}")
                && out.contains("{id=102, pubstatus=0}") && out.contains("{id=103, pubstatus=5}"), out);
        assertTrue(out.contains("{id=501, taskstatus=rejected, opinion=材料不全}") && out.contains("{id=508, taskstatus=rejected, "
                + "opinion=材料不全}") && out.contains("{id=502, taskstatus=rejected, opinion=不公示}"), out);
        assertTrue(out.contains("{id=503, taskstatus=pending"), out);
    }

    @Test
    void tsk02StartsThePublicityOfDueBillsOnly() {
        // Only bills due to start move to status 3, with user 1 as modifier. Bill 109 remains at
        // status 2.
        String out = run("user 1", "load publicity.json", "task kd.tdc.cadm.formplugin.web.task.publicity.ToInPublicityTask",
                "query cadm_publicity id,pubstatus,modifier.name pubstatus=3");
        assertTrue(out.contains("{id=108, pubstatus=3, modifier.name=张三}"), out);
        assertEquals("2", Store.load("cadm_publicity", 109L).getString("pubstatus"));
    }

    @Test
    void tsk02StartsThePublicityThatBeginsToday() {
        run("user 1", "load publicity.json");
        // Moving bill 109's start to today makes it due, so the task must include the current day.
        store("cadm_publicity", 109L, "pubstartdate", java.sql.Date.valueOf(today()));
        run("task kd.tdc.cadm.formplugin.web.task.publicity.ToInPublicityTask");
        assertEquals("3", Store.load("cadm_publicity", 109L).getString("pubstatus"));
    }

    @Test
    void tsk03EndsDuePublicityAndTellsItsHandlers() {
        // Bill 107 is ended and bill 110 stays in publicity. A single cadm_gswc message for bill
        // 107 goes to users 1 and 2.
        String out = run("user 1", "load publicity.json", "task kd.tdc.cadm.formplugin.web.task.publicity.ToPublicityCompletedTask",
                STATUS + " pubstatus=4", STATUS + " pubstatus=3", "query wf_msg templatenumber,userids,contenturl");
        assertTrue(out.contains("{id=107, pubstatus=4}") && out.contains("{id=110, pubstatus=3}"), out);
        assertEquals(1, count(out, "templatenumber=cadm_gswc"), out);
        assertTrue(out.contains("userids=1,2") && out.contains("formPkId=107"), out);
    }

    /**
     * Counts occurrences, including overlapping ones, because the search restarts one character
     * after each match. For example, "aaa" contains "aa" twice.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
