/*
 * Checks review bills and their cooperation requests through scripted run sessions, with as
 * starting each session as a given user over review.json. Assertions read the transcript for
 * messages, opened windows and query rows of cadm_reviewbill, cadm_reviewhelpbill,
 * hrcs_activityins and wf_msg; the wf_msg rows show which message template went to which user.
 * store changes a stored bill between run calls so a page opened earlier becomes stale.
 */
package kd.tdc.cadm.formplugin.web.review;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs REV-01..REV-11: review bills (list, form, start-review dialog, urge, save, submit, reject) and the cooperation
 * requests, which are the rows of a review's cooperateentry. Data review.json (user 1 handles all, user 1 may start
 * reviews): 5000 RB-0001 in 1, 5001 RB-0002 in 2 with request 5101 (user 2, waiting) and 5102 (user 3, passed), 5002
 * RB-0003 in 1 (handlers 1, 2) with request 5201 (user 2, waiting), 5003 in 4, 5004 in 0.
 */
class ReviewJobsTest extends JobTestSupport {

    /**
     * Prefixes every session with the user switch and a fresh load of review.json, then runs the
     * test's own lines. Called with no lines it only prepares the session, and later plain run
     * calls act on that data.
     */
    private String as(long user, String... lines) {
        return run(new String[]{"user " + user + " 10", "load review.json"}, lines);
    }

    @Test
    void rev01ListShowsMyTriggeredBillsByStatusThenNewestFirst() {
        String out = as(1, "list cadm_reviewbill");
        has(out, "4 rows", "handler.name=Wang u1;Zhao u2");
        // rev02 shows 5004 is refused on opening, and it is left out here; the other four must
        // appear in exactly this order.
        inOrder(out, "  5002: ", "  5000: ", "  5001: ", "  5003: ");
        assertFalse(out.contains("  5004: "), out);
    }

    @Test
    void rev02OpenShowsTheCooperatorsOnlyToTheHandlerOfATriggeredBill() {
        // Opened as user 1, 5001 lists its requests in sequence. Only the waiting 5101 carries the
        // urge link, while the passed 5102 shows its result and comment.
        has(as(1, "open cadm_reviewbill formPkId=5001", "show"), "caption 评议记录-Li", "visible true [urgeshow]",
                "coopershowentry{id=5101, seq=1, coopstatusshow=0, cooperatershow_id=2", "urgeshow=催办",
                "coopershowentry{id=5102, seq=2, coopstatusshow=1, cooperatershow_id=3, sendshowtime=null, showresultshow=1, "
                        + "showcommentshow=同意, showtimeshow=1.5");
        has(run("open cadm_reviewbill 5004"), "not opened: 当前单据状态发生变化，您的访问链接已失效。");
        // User 3 cooperates on request 5102 but does not handle bill 5001, so opening the bill is
        // refused.
        has(run("user 3", "open cadm_reviewbill 5001"), "not opened: 您不是当前单据的处理人，无法访问该单据。");
    }

    @Test
    void rev02OpenRefusesAUserWhoseIdIsOnlyPartOfTheHandlersId() {
        as(1);
        // Handler text 12 must not match user 1 just because it contains the digit.
        store("cadm_reviewbill", 5001, "handleridtxt", "12");
        has(run("open cadm_reviewbill 5001"), "not opened: 您不是当前单据的处理人，无法访问该单据。");
    }

    @Test
    void rev03StartOnTheBillAddsARequestPerReviewerAndTellsThem() {
        // Reviewers 2 and 3 each get one request at status 0 with the chosen SLA, plus a cadm_xz
        // message. The bill moves to 2 and its completion rate starts at 0%.
        String out = as(1, "open cadm_reviewbill 5000", "op donothing_areview", "child", "set reviewer 2,3", "set reviewsla 3",
                "set reviewtopic 任前评议", "op donothing_areview", "query cadm_reviewbill id,reviewstatus,reviewtopic,coopcomprate id=5000",
                "query cadm_reviewhelpbill id,cooperater,coopstatus,coopsla review=5000", "query wf_msg id,templatenumber,userids");
        has(out, "shows cadm_areview Modal {ids=[5000]}", "hasreviewperm result: success", "success: 发起评议成功。",
                "reviewstatus=2, reviewtopic=任前评议, coopcomprate=0%}", "cooperater=2, coopstatus=0, coopsla=3}",
                "cooperater=3, coopstatus=0, coopsla=3}", "templatenumber=cadm_xz, userids=2}", "templatenumber=cadm_xz, userids=3}");
        // User 2 handles 5002 but lacks the start right, so the dialog's confirm is refused and
        // the bill stays at 1.
        out = run("user 2", "open cadm_reviewbill 5002", "op donothing_areview", "child", "set reviewer 3", "op donothing_areview",
                "query cadm_reviewbill id,reviewstatus id=5002");
        has(out, "error: 无“任命评议”的“发起评议”权限，请联系管理员。", "{id=5002, reviewstatus=1}");
    }

    @Test
    void rev04StartFromTheListRestartsOpenReviewsAndNamesBillsThatChangedMeanwhile() {
        // 5003 is at 4, so this one unfit bill stops the whole selection before any dialog opens.
        String out = as(1, "list cadm_reviewbill", "select 5000 5001 5003", "op donothing_areview_list");
        has(out, "error: 只可对待评议、评议中状态的评议单发起评议。");
        assertFalse(out.contains("shows cadm_areview"), out);
        out = run("select 5000 5001 5002", "op donothing_areview_list", "child", "set reviewer 2", "set reviewsla 2");
        // Moving 5002 to 4 while the dialog is open makes it fail at confirm time. The result
        // window therefore counts 3 bills, 2 succeeded and 1 failed, and names RB-0003.
        store("cadm_reviewbill", 5002, "reviewstatus", "4");
        out = run("op donothing_areview", "query cadm_reviewbill id,reviewstatus", "query cadm_reviewhelpbill id,coopstatus review=5001",
                "query wf_msg id,templatenumber,userids");
        hasEntries(out, "shows bos_operationresult Modal ", "title=共3条单据，发起评议操作成功2条，失败1条",
                "errorMsg=[RB-0003:只可对待评议、评议中状态的评议单发起评议。]");
        has(out, "{id=5000, reviewstatus=2}", "{id=5001, reviewstatus=2}", "{id=5002, reviewstatus=4}",
                "{id=5101, coopstatus=3}", "{id=5102, coopstatus=3}", "templatenumber=cadm_bh, userids=2}", "templatenumber=cadm_bh, userids=3}");
        // Restarting 5001 sets its old requests 5101 and 5102 to 3, sends each a cadm_bh message
        // and adds one new request. Splitting on coopstatus=0} gives two pieces only when exactly
        // one row at 0 exists for 5001.
        assertTrue(out.split("coopstatus=0}").length == 2, out);
    }

    @Test
    void rev04RestartInvitesOnlyTheNewRequests() {
        String out = as(1, "open cadm_reviewbill 5001", "op donothing_areview", "child", "set reviewer 2", "set reviewsla 2",
                "op donothing_areview", "query wf_msg id,templatenumber,userids");
        // The old cooperator 3 only gets cadm_bh, and reviewer 2's new request brings the cadm_xz
        // invitation; no invitation goes to 3.
        has(out, "templatenumber=cadm_bh, userids=3}", "templatenumber=cadm_xz, userids=2}");
        assertFalse(out.contains("templatenumber=cadm_xz, userids=3}"), out);
    }

    @Test
    void rev05UrgeTellsAWaitingCooperatorOnceInHalfAnHour() {
        // Urging row 0, the waiting 5101, sends cadm_cb to user 2 pointing at that request and
        // stamps sendtime. A second urge right away gets the wait tip.
        String out = as(1, "open cadm_reviewbill 5001", "link coopershowentry 0 urgeshow", "query cadm_reviewhelpbill id,sendtime id=5101",
                "query wf_msg id,templatenumber,userids,contenturl");
        has(out, "success: 催办成功。", "templatenumber=cadm_cb, userids=2, contenturl=http://127.0.0.1:8080?formId=cadm_reviewhelpbill&formPkId=5101");
        assertFalse(out.contains("sendtime=null"), out);
        has(run("link coopershowentry 0 urgeshow"), "tip: 该协办已发送过催办消息，再次发送请等待");
    }

    @Test
    void rev06SaveRebuildsTheCooperatorTableKeepsRequestsAndRefusesAStalePage() {
        // The save after an urge rebuilds the coopershowentry rows but must keep the sendtime
        // stamp, as the following query checks.
        String out = as(1, "open cadm_reviewbill 5001", "link coopershowentry 0 urgeshow", "op save", "show");
        has(out, "save result: success", "coopershowentry=[coopershowentry{id=5101");
        assertFalse(run("query cadm_reviewhelpbill id,sendtime id=5101").contains("sendtime=null"));
        run("open cadm_reviewbill 5000");
        // Moving 5000 to 2 behind the open page makes the save fail as stale.
        store("cadm_reviewbill", 5000, "reviewstatus", "2");
        has(run("op save"), "save result: failed", "5000: 单据状态已改变，请手动刷新页面。");
    }

    @Test
    void rev07SubmitEndsTheReviewAndClosesWaitingRequests() {
        // Submit ends 5001 at 4 and closes only the waiting 5101, setting it to 2 and sending
        // cadm_pytj to its user. The passed 5102 keeps 1, and task 721 is consented.
        String out = as(1, "open cadm_reviewbill 5001", "op submit", "query cadm_reviewbill id,reviewstatus,subhandler id=5001",
                "query cadm_reviewhelpbill id,coopstatus review=5001", "query hrcs_activityins id,taskstatus id=721",
                "query wf_msg id,templatenumber,userids");
        has(out, "submit result: success", "{id=5001, reviewstatus=4, subhandler=1}", "{id=5101, coopstatus=2}",
                "{id=5102, coopstatus=1}", "taskstatus=consented", "templatenumber=cadm_pytj, userids=2}");
    }

    @Test
    void rev08BatchRejectSendsWaitingBillsBackWithTheReason() {
        // Both bills are waiting, so both drop to 0 with modifier 1 and tasks 720 and 722 take the
        // reason. 5002's open request 5201 closes with a cadm_pyzz message to user 2.
        String out = as(1, "list cadm_reviewbill", "select 5000 5002", "op reject", "child", "set textedittitle 材料不全", "op reject",
                "query cadm_reviewbill id,reviewstatus,modifier", "query hrcs_activityins id,taskstatus,opinion",
                "query cadm_reviewhelpbill id,coopstatus id=5201", "query wf_msg id,templatenumber,userids");
        has(out, "reject result: success", "{id=5000, reviewstatus=0, modifier=1}", "{id=5002, reviewstatus=0, modifier=1}",
                "{id=720, taskstatus=rejected, opinion=材料不全}", "{id=722, taskstatus=rejected, opinion=材料不全}",
                "{id=5201, coopstatus=2}", "templatenumber=cadm_pyzz, userids=2}");
    }

    @Test
    void rev08BillsInReviewAreRefusedOrSkipped() {
        // 5001 is in review, so a batch confirm window lists it with the reason it cannot be
        // rejected. Closing that window with iscofirm true and details rejects only 5000, and task
        // 720 records the details.
        String out = as(1, "list cadm_reviewbill", "select 5000 5001", "op reject", "child",
                "close {\"iscofirm\":true,\"details\":\"补充\"}", "query cadm_reviewbill id,reviewstatus",
                "query hrcs_activityins id,opinion id=720");
        has(out, "shows tdcs_batchconfirm Modal", "actstatus=评议中", "cannotoperatereason=只可驳回待评议的单据。",
                "{id=5000, reviewstatus=0}", "{id=5001, reviewstatus=2}", "{id=720, opinion=补充}");
    }

    @Test
    void rev09RequestListShowsMineNewestFirst() {
        // User 2 sees only its own two requests, with 5201 before 5101.
        String out = as(2, "list cadm_reviewhelpbill");
        has(out, "2 rows", "  5201: ", "review=5002");
        inOrder(out, "  5201: ", "  5101: ");
    }

    @Test
    void rev10OpenRequestShowsTheReviewTopicAndIsReadOnlyOnceAnswered() {
        // 5101 is still waiting, so it opens in EDIT with the header card and the review's topic
        // and points.
        String out = as(2, "open cadm_reviewhelpbill formPkId=5101", "show");
        hasEntries(out, "shows cadm_headbillinfo InContainer in headbillinfo ", "billtypename=评议协作", "statusname=待处理",
                "handlername=Zhao");
        has(out, "caption 评议协作-Li", "EDIT", "reviewtopic=任前评议, reviewpoints=德能勤绩");
        assertFalse(out.contains("bar_submit"), out);
        // 5102 is already answered, so user 3 gets it in VIEW with the buttons hidden.
        has(run("user 3", "open cadm_reviewhelpbill 5102", "show"), "visible false [bar_save, bar_edit, bar_submit]", "VIEW");
    }

    @Test
    void rev11AnswerRatesTheReviewAndMovesItIntoReviewOnlyOnce() {
        // 5201 is the only request on 5002, so one answer gives 1 of 1: 100% completion, 100%
        // passing, and a move from 1 to 2. The page turns read-only and a second submit is refused
        // as stale.
        String out = as(2, "open cadm_reviewhelpbill 5201", "set revresult 1", "set revcomment 同意", "op submit",
                "query cadm_reviewhelpbill id,coopstatus,cooperater,revresult,revcomment id=5201",
                "query cadm_reviewbill id,reviewstatus,coopcomprate,reviewpassrate id=5002");
        has(out, "submit result: success", "{id=5201, coopstatus=1, cooperater=2, revresult=1, revcomment=同意}",
                "{id=5002, reviewstatus=2, coopcomprate=100%, reviewpassrate=100%}", "visible false [bar_save, bar_edit, bar_submit]");
        has(run("op submit"), "submit result: failed", "5201: 单据状态已改变，请手动刷新页面");
    }
}
