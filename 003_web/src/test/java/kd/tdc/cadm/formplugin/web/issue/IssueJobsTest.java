/*
 * Scripts the sign-off of appointment notices: the list, the bill form, save, single and batch
 * sign, preview and download, and reject. Each scenario loads issue.json and checks query output.
 * ROWS is the shared query of sign-off columns. Dates the text checks don't cover are read from
 * the stored rows through Store.load, and printed files through JobTestSupport's file helper.
 */
package kd.tdc.cadm.formplugin.web.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.tdc.cadm.formplugin.web.JobTestSupport;

/** Jobs ISS-01..ISS-07: the sign-off (签发) of an appointment notice, on the bill, from the list and its dialogs. */
class IssueJobsTest extends JobTestSupport {

    /**
     * Tests run it bare to print every sign-off row, or with an id filter for one bill.
     */
    private static final String ROWS = "query cadm_appointissue id,issuestatus,issueresult,issuehandler.name,appnoticedoc.number,subhandler.name";

    @Test
    void iss01ListShowsMyTriggeredBillsByStatusThenNewestFirst() {
        // User 2 sees four triggered bills, ordered 52, 51, 56, 53, with multiple handler names
        // joined by a semicolon.
        String out = run("user 2", "load issue.json", "list cadm_appointissue");
        assertTrue(out.contains("4 rows"), out);
        inOrder(out, "  52: ", "  51: ", "  56: ", "  53: ");
        assertTrue(out.contains("handler.name=王签发 U2;赵领导 U3"), out);
    }

    @Test
    void iss02OpenFillsDefaultsOnlyWhereEmptyAndFiltersTemplates() {
        // Bill 51 has no stored values, so opening fills the handler with the current user 2 and
        // type and result with 10. The template F7 lists only template 910.
        String out = run("user 2", "load issue.json", "open cadm_appointissue 51", "show", "f7 appnoticedoc -1 910");
        assertTrue(out.contains("caption 签发-张三"), out);
        assertTrue(out.contains("issuehandler_id=2,") && out.contains("issuetype=10, issueresult=10,"), out);
        assertTrue(out.contains("F7 lists sa_printtemplate [910]"), out);
        // Bill 52 already holds handler 3, a time, template 910 and type and result 20, and
        // opening keeps them.
        out = run("open cadm_appointissue 52", "show");
        assertTrue(out.contains("issuehandler_id=3, issuetime=Thu Jun 20 00:00:00 UTC 2024, appnoticedoc_id=910, "
                + "issuetype=20, issueresult=20,"), out);
    }

    @Test
    void iss02OpenRefusesUntriggeredBillsAndOtherUsers() {
        // Bill 54 is not triggered, so its link is refused as expired. User 1 is not a handler of
        // 51 and is refused separately.
        String out = run("user 2", "load issue.json", "open cadm_appointissue 54", "user 1", "open cadm_appointissue 51");
        assertTrue(out.contains("not opened: 当前单据状态发生变化，您的访问链接已失效"), out);
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据"), out);
    }

    @Test
    void iss02OpenRefusesAUserWhoseIdIsOnlyPartOfTheHandlersId() {
        // handleridtxt "12" contains user 2's id only as a substring, and the open must still be
        // refused.
        run("user 2", "load issue.json");
        store("cadm_appointissue", 51, "handleridtxt", "12");
        String out = run("open cadm_appointissue 51");
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据"), out);
    }

    @Test
    void iss03SaveStoresTheBillOnlyWhileItAwaitsIssue() {
        // 51 is awaiting sign-off, so its options are saved. 53 is already issued, so its save is
        // refused and its options stay empty.
        String out = run("user 2", "load issue.json", "open cadm_appointissue 51", "set issueoptions 同意任命", "op save",
                "open cadm_appointissue 53", "set issueoptions 改", "op save", "query cadm_appointissue id,issueoptions");
        assertTrue(out.contains("{id=51, issueoptions=同意任命}"), out);
        assertTrue(out.contains("53: 单据状态已改变，请手动刷新页面。") && out.contains("{id=53, issueoptions=}"), out);
    }

    @Test
    void iss04SignWritesTheBillItsReleaseBillAndConsentsTheTask() {
        // Signing 51 sets status 30 with user 2 as signer and submitter. Release bill 61 gets
        // signer, template and modifier, and 62 stays unsigned. Activity 71 is consented and 72
        // stays pending. A second submit is refused because the status changed.
        String out = run("user 2", "load issue.json", "open cadm_appointissue 51", "f7 appnoticedoc -1 910", "op submit", ROWS,
                "query cadm_appointrelease id,signer.name,relsprinttpl.number,modifier.name", "query hrcs_activityins id,taskstatus",
                "op submit");
        assertTrue(out.contains("{id=51, issuestatus=30, issueresult=10, issuehandler.name=王签发, appnoticedoc.number=RMTZ, "
                + "subhandler.name=王签发}"), out);
        assertTrue(out.contains("{id=61, signer.name=王签发, relsprinttpl.number=RMTZ, modifier.name=王签发}"), out);
        assertTrue(out.contains("{id=62, signer.name=null"), out);
        assertTrue(out.contains("{id=71, taskstatus=consented}") && out.contains("{id=72, taskstatus=pending}"), out);
        // These dates are read from the stored rows: the submit date is set, and release 61's sign
        // date equals the bill's issue time.
        DynamicObject bill = Store.load("cadm_appointissue", 51L);
        assertNotNull(bill.getDate("submitdate"));
        assertEquals(bill.getDate("issuetime"), Store.load("cadm_appointrelease", 61L).getDate("signdate"));
        assertTrue(out.contains("51: 单据状态已改变，请手动刷新页面。"), out);
    }

    @Test
    void iss05BatchSignWritesTheDialogValuesOnEveryRow() {
        // The dialog gets the three ids and opens with only handler 2 filled. OK writes the
        // dialog's type, result, time and template onto every selected bill. Release 62 gets the
        // signer and the dialog date 2024-07-01, release 64 stays unsigned, and activity 74 is
        // consented while 75 stays pending.
        String out = run("user 2", "load issue.json", "list cadm_appointissue", "select 51 52 56", "op batchsubmit", "child",
                "show", "set issuetype 20", "set issueresult 10", "set issuetime 2024-07-01", "f7 appnoticedoc -1 910", "op donothing_ok", "parent", ROWS,
                "query cadm_appointrelease id,signer.name,signdate,relsprinttpl.number", "query hrcs_activityins id,taskstatus");
        assertTrue(out.contains("shows cadm_batchissuedlg Modal {ids=[51, 52, 56]}"), out);
        assertTrue(out.contains("data cadm_batchissuedlg{id=0, issuetype=, issuehandler_id=2, issueresult=, issuetime=null"), out);
        // Each selected bill must show the same signed values from the dialog.
        for (String id : new String[]{"51", "52", "56"}) {
            assertTrue(out.contains("{id=" + id + ", issuestatus=30, issueresult=10, issuehandler.name=王签发, "
                    + "appnoticedoc.number=RMTZ, subhandler.name=王签发}"), out);
        }
        assertTrue(out.contains("{id=62, signer.name=王签发, signdate=Mon Jul 01 00:00:00 UTC 2024, relsprinttpl.number=RMTZ}"), out);
        assertTrue(out.contains("{id=64, signer.name=null"), out);
        assertTrue(out.contains("{id=74, taskstatus=consented}") && out.contains("{id=75, taskstatus=pending}"), out);
    }

    @Test
    void iss05OneRowPrefillsTheDialogAndIssuedRowsOrMissingRightStopIt() {
        // Issued 53 in the selection stops the batch with an error before any dialog opens.
        String out = run("user 2", "load issue.json", "list cadm_appointissue", "select 52 53", "op batchsubmit");
        assertTrue(out.contains("error: 只可操作待签发的单据。") && !out.contains("cadm_batchissuedlg"), out);
        // With one row selected, the dialog is prefilled from bill 52's stored values.
        out = run("select 52", "op batchsubmit", "child", "show");
        assertTrue(out.contains("issuetype=20, issuehandler_id=3, issueresult=20, issuetime=Thu Jun 20 00:00:00 UTC 2024, "
                + "appnoticedoc_id=910, issueoptions=暂缓}"), out);
        // User 3 lacks the submit right, so OK is refused. Bill 55 stays at status 20 and no list
        // batch submit runs.
        out = run("user 3", "list cadm_appointissue", "select 55", "op batchsubmit", "child", "f7 appnoticedoc -1 910",
                "op donothing_ok", "query cadm_appointissue issuestatus id=55");
        assertTrue(out.contains("error: 无“任命签发”的“提交”权限，请联系管理员。"), out);
        assertTrue(out.contains("{issuestatus=20}") && !out.contains("listbatchsubmit"), out);
    }

    @Test
    void iss06PreviewAndDownloadPrintTheBillOrTheDialogRows() throws IOException {
        // Without a template, preview stops with an error and opens no print preview.
        String out = run("user 2", "load issue.json", "open cadm_appointissue 51", "click previewfile");
        assertTrue(out.contains("error: 请先选择签发通知文件") && !out.contains("bos_printpreview"), out);
        out = run("f7 appnoticedoc -1 910", "click previewfile", "click downloadfile");
        assertTrue(out.contains("shows bos_printpreview Modal"), out);
        // file reads the file whose path the regex takes from the output. The preview prints the
        // bill's rows through template RMTZ, and the download yields the same content.
        String preview = file(out, "src=([^,}]+)");
        assertTrue(preview.startsWith("template RMTZ source cadm_appointissue\nbillno=RM1\tperson.name=张三\n"), preview);
        assertEquals(preview, file(out, "download (\\S+)"));
        // From the batch dialog with bills 51 and 56, one preview holds a row for each bill.
        out = run("list cadm_appointissue", "select 51 56", "op batchsubmit", "child", "f7 appnoticedoc -1 910", "click previewfile");
        preview = file(out, "src=([^,}]+)");
        assertTrue(preview.contains("billno=RM1\tperson.name=张三\n") && preview.contains("billno=RM4\tperson.name=王五\n"), preview);
    }

    @Test
    void iss07RejectWithReasonSendsBillsBackAndRejectsTheTask() {
        // The reason dialog sends 52 back to status 10 and rejects its activity 72 with the reason
        // as opinion.
        String out = run("user 2", "load issue.json", "list cadm_appointissue", "select 52", "op reject", "child",
                "set textedittitle 材料不全", "op reject", "parent", ROWS + " id=52", "query hrcs_activityins id,taskstatus,opinion id=72");
        assertTrue(out.contains("{id=52, issuestatus=10,"), out);
        assertTrue(out.contains("{id=72, taskstatus=rejected, opinion=材料不全}"), out);
    }

    @Test
    void iss07IssuedRowsCannotBeRejectedAndAreSkippedInAMixedBatch() {
        // Issued 53 makes a summary with fit count 1 and its reason. The reason applies only to
        // 51, which goes back to status 10 with activity 71 rejected. 53 stays at 30.
        String out = run("user 2", "load issue.json", "list cadm_appointissue", "select 51 53", "op reject", "child",
                "set details 退回", "click btnok",
                "query cadm_appointissue id,issuestatus", "query hrcs_activityins id,taskstatus,opinion id=71");
        assertTrue(out.contains("fitnumlbl=1") && out.contains("cannotoperatereason=只可驳回待签发的单据。"), out);
        assertTrue(out.contains("{id=51, issuestatus=10}") && out.contains("{id=53, issuestatus=30}"), out);
        assertTrue(out.contains("{id=71, taskstatus=rejected, opinion=退回}"), out);
    }
}
