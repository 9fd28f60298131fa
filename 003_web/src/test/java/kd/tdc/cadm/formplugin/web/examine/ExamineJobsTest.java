/*
 * Scripts examination records, their collaborations and the exam plan through JobTestSupport. The
 * as helper starts each scenario by switching to a user and loading examine.json; plain run calls
 * afterwards continue that session. Checks go through has, inOrder, hasEntries and hasAnyOrder on
 * the printed output. One test overwrites stored rows with store to probe how handler ids are
 * matched.
 */
package kd.tdc.cadm.formplugin.web.examine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs EXM-01..EXM-13: examination records (list, form, start dialog, save, submit, urge, reject), their
 * collaborations and the exam plan. Data examine.json (user 1 handles 2000..2003): 2000 in 10 without
 * collaborations, 2001 in 20 with both collaborations done (3000 德 by 2/3, 3001 能 by 4), 2002 in 20 with 3002 open
 * (user 2) and 3003 done, 2003 in 10 whose nomination (org 11) matches no plan, 2004 handled by user 2. The rule
 * engine gives plan 1000 (德 by policy PH1 -> users 2,3; 能 by PH2 -> user 4) to nominations of org 10, and plan 1002 too,
 * which org 11 created, so it is not offered.
 */
class ExamineJobsTest extends JobTestSupport {

    /**
     * The session commands run first and the caller's lines follow, so as(user) with no lines only
     * prepares the session.
     */
    private String as(long user, String... lines) {
        return run(new String[]{"user " + user + " 10", "load examine.json"}, lines);
    }

    @Test
    void exm01ListShowsMyTriggeredRecordsPendingFirst() {
        // User 1 sees four records: those at status 10 (2000, 2003) before those at 20 (2002,
        // 2001). 2004 belongs to user 2 and is left out.
        String out = as(1, "list cadm_examinebill");
        has(out, "fixed columns [billno, person.name, person.number]", "4 rows", "handler.number=Wang u1");
        inOrder(out, "  2000: ", "  2003: ", "  2002: ", "  2001: ");
        assertFalse(out.contains("  2004: "), out);
    }

    @Test
    void exm02OpenShowsCollaborationsAndScoreTabsOnlyToTheHandler() {
        // 2001 has both collaborations done, so the form shows their score tabs, the results
        // summary per grade and the done row of 3001 with no urge link.
        String out = as(1, "open cadm_examinebill formPkId=2001", "show");
        has(out, "caption 考察记录-Li", "rateap-1110: score 4.5", "rateap-1113: score 5", "优秀 1", "合格 1",
                "{key=examdetailstabpageap-德, type=TabPage, name=德, items=[{key=labelAp-1110, type=Label, name=1、品行：}",
                "statusname=考察中", "examinecoop_id=3001, remainingdays=0, coopresultvalue=合格, coopcomment=ok, urge=,");
        // 2002's open collaboration 3002 has no result yet, so its row offers the urge link.
        has(run("open cadm_examinebill 2002", "show"), "coopresultvalue=, coopcomment=, urge=催办");
        // User 1 is not the handler of 2004, so the form refuses to open.
        has(run("open cadm_examinebill 2004"), "not opened: 您不是当前单据的处理人，无法访问该单据");
    }

    @Test
    void exm03StartOnTheRecordCreatesACollaborationPerPlanRowAndTellsTheHandlers() {
        // The start dialog offers only plan 1000, because plan 1002 was created by org 11. On OK
        // the record goes to status 20 with plan 1000. One collaboration is made per plan row:
        // users 2,3 for group 1100 with SLA 5, and user 4 for group 1101 with SLA 3. Each handler
        // group gets a cadm_startexam message.
        String out = as(1, "open cadm_examinebill 2000", "op donothing_startexam", "child", "show", "op donothing_ok",
                "query cadm_examinebill id,examinestatus,examplan id=2000",
                "query cadm_examinecooperate id,handleridtxt,itemgroup,coopstatus,examsla examinebillid=2000",
                "query wf_msg id,templatenumber,userids");
        hasEntries(out, "shows cadm_startexam Modal ", "examplan=[1000]", "org=10", "isRestartExamCoop=false");
        has(out, "coophandler=[coophandler{id=0, fbasedataid_id=2}, coophandler{id=0, fbasedataid_id=3}]",
                "visible false [emptyhandler]", "closed, returns {examplan=1000}", "save_startexam result: success",
                "examinestatus=20, examplan=1000}", "handleridtxt=2,3, itemgroup=1100, coopstatus=10, examsla=5}",
                "handleridtxt=4, itemgroup=1101, coopstatus=10, examsla=3}",
                "templatenumber=cadm_startexam, userids=2,3}", "templatenumber=cadm_startexam, userids=4}");
        // 2003's nomination is of org 11, for which the rules give no plan, so the start stops
        // with a message and opens no dialog.
        has(run("open cadm_examinebill 2003", "op donothing_startexam"),
                "未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确");
        // The dialog must not open after the refused start.
        assertFalse(run("show").contains("child cadm_startexam"));
    }

    @Test
    void exm04StartFromTheListTakesOneRowAndARestartDiscardsOpenCollaborations() {
        // Two selected rows are refused with a tip, since the start works on one record only.
        String out = as(1, "list cadm_examinebill", "select 2000 2002", "op donothing_startexam");
        has(out, "tip: 只能单条启动考察。", "donothing_startexam cancelled");
        // 2002 already has collaborations, so the dialog opens as a restart. Both old
        // collaborations go to status 40 and the open one's handler, user 2, gets cadm_closeexam.
        // The new ones are announced with cadm_startexam.
        out = run("select 2002", "op donothing_startexam", "child", "op donothing_ok",
                "query cadm_examinecooperate id,coopstatus examinebillid=2002", "query wf_msg id,templatenumber,userids");
        has(out, "isRestartExamCoop=true", "save_startexam result: success", "{id=3002, coopstatus=40}", "{id=3003, coopstatus=40}",
                "templatenumber=cadm_closeexam, userids=2}", "templatenumber=cadm_startexam, userids=2,3}");
        // Three pieces after the split means exactly two collaborations are at status 10, the two
        // new ones.
        assertTrue(out.split("coopstatus=10}").length == 3, out);
    }

    @Test
    void exm05SaveKeepsTheStoredRatioAndRefusesAChangedRecord() {
        // The typed ratio 99% is not stored; the record keeps its 50%.
        has(as(1, "open cadm_examinebill 2002", "set examcoopratio 99%", "op save", "query cadm_examinebill id,examcoopratio id=2002"),
                "save result: success", "{id=2002, examcoopratio=50%}");
        // 2001 is submitted first in the same form, so the following save finds the record changed
        // and fails.
        has(run("open cadm_examinebill 2001", "op before_submit", "op save"),
                "save result: failed", "2001: 单据状态已改变，请手动刷新页面。");
    }

    @Test
    void exm06SubmitCompletesTheRecordAndAsksBeforeClosingOpenCollaborations() {
        // All of 2001's collaborations are done, so the submit needs no confirm. The record goes
        // to status 30 with subhandler 1 and ratio 100%, and activity 621 is consented.
        String out = as(1, "open cadm_examinebill 2001", "op before_submit",
                "query cadm_examinebill id,examinestatus,subhandler,examcoopratio id=2001", "query hrcs_activityins id,taskstatus id=621");
        has(out, "submit result: success", "{id=2001, examinestatus=30, subhandler=1, examcoopratio=100%}", "taskstatus=consented");
        // 2002 still has open 3002, so the submit asks first; answering no keeps status 20.
        out = run("open cadm_examinebill 2002", "op before_submit", "confirm no", "query cadm_examinebill id,examinestatus id=2002");
        has(out, "confirm (before_submit): 存在未提交的考察协作待办，提交后未完成的考察协作将关闭，是否确认要提交考察？", "examinestatus=20}");
        // After yes, 2002 is completed and keeps its 50% ratio. Open collaboration 3002 is closed
        // with status 30, and its handler gets cadm_finishexam.
        out = run("op before_submit", "confirm yes", "query cadm_examinebill id,examinestatus,examcoopratio id=2002",
                "query cadm_examinecooperate id,coopstatus id=3002", "query wf_msg id,templatenumber,userids");
        has(out, "{id=2002, examinestatus=30, examcoopratio=50%}", "{id=3002, coopstatus=30}",
                "templatenumber=cadm_finishexam, userids=2}");
    }

    @Test
    void exm07UrgeTellsAPendingCollaboratorOnceInHalfAnHour() {
        // Row 1 is pending collaboration 3002. Urging marks it isurge and sends user 2 a message
        // linking to the collaboration form.
        String out = as(1, "open cadm_examinebill 2002", "link entryentity 1 urge",
                "query cadm_examinecooperate id,isurge id=3002", "query wf_msg id,templatenumber,userids,contenturl");
        has(out, "urge result: success", "{id=3002, isurge=true}",
                "templatenumber=cadm_urgeexam, userids=2, contenturl=http://127.0.0.1:8080?formId=cadm_examinecooperate&formPkId=3002}");
        // A second urge of 3002 is refused as too soon. Row 0 (3003, already done) is refused
        // because only pending collaborations can be urged.
        has(run("link entryentity 1 urge"), "2002: 该协办已发送过催办消息，再次发送请等待");
        has(run("link entryentity 0 urge"), "2002: 只可催办协作处理状态=待处理的考察记录协作任务");
    }

    @Test
    void exm08BatchRejectSendsRecordsBackWithTheReasonAndClosesOpenCollaborations() {
        // 2000 and 2002 go back to status 0 with modifier 1, and their activities 620 and 622 are
        // rejected with the reason. 2002's open collaboration 3002 is closed and its handler gets
        // cadm_stopexam. Unselected 2001 stays at status 20 with modifier 0.
        String out = as(1, "list cadm_examinebill", "select 2000 2002", "op reject", "child", "set textedittitle 材料不全",
                "op reject", "query cadm_examinebill id,examinestatus,modifier", "query hrcs_activityins id,taskstatus,opinion",
                "query cadm_examinecooperate id,coopstatus id=3002", "query wf_msg id,templatenumber,userids");
        has(out, "shows cadm_reject Modal", "reject result: success", "{id=2000, examinestatus=0, modifier=1}",
                "{id=2002, examinestatus=0, modifier=1}", "{id=2001, examinestatus=20, modifier=0}",
                "{id=620, taskstatus=rejected, opinion=材料不全}", "{id=622, taskstatus=rejected, opinion=材料不全}",
                "{id=3002, coopstatus=30}", "templatenumber=cadm_stopexam, userids=2}");
    }

    @Test
    void exm08CompletedRecordsAreRefusedOrSkippedWithTheirExamStatus() {
        // 2001 is first submitted to completed. In the mixed reject, its summary row is marked not
        // operable with the reason. Closing the child with a confirm flag and details rejects only
        // 2003, and 2001 stays at 30.
        String out = as(1, "open cadm_examinebill 2001", "op before_submit", "list cadm_examinebill", "select 2001 2003", "op reject",
                "child", "close {\"iscofirm\":true,\"details\":\"补充\"}", "query cadm_examinebill id,examinestatus");
        hasAnyOrder(out, "{billno=NB-901, name=Li, number=E101, nominatebill.aposition.name=null, nominatebill.dposition.name=null, "
                + "nominatebill.appointstatus=任免流程中, actstatus=考察完成, isoperable=否, cannotoperatereason=只可驳回待考察、考察中状态的单据。}");
        has(out, "actstatus=待考察", "{id=2003, examinestatus=0}", "{id=2001, examinestatus=30}");
    }

    @Test
    void exm09CollaborationListShowsMyTasksPendingFirst() {
        // User 2 sees its two collaborations, pending 3002 before done 3000, with the handler
        // names joined by a semicolon.
        String out = as(2, "list cadm_examinecooperate");
        has(out, "2 rows", "coophandler.name=Zhao u2;Qian u3");
        inOrder(out, "  3002: ", "  3000: ");
    }

    @Test
    void exm10OpenCollaborationIsEditableOnlyWhilePendingAndOnlyForItsHandlers() {
        // A handler opening pending 3002 gets the edit layout and the result choices. bar_submit
        // appears nowhere in the output.
        String out = as(2, "open cadm_examinecooperate formPkId=3002", "show");
        has(out, "caption 考察协作-Zhang", "coopresult: items 优秀 合格", "layout of rateflex", "EDIT", "coopstatuslab=待处理");
        assertFalse(out.contains("bar_submit"), out);
        // Done 3000 opens in view mode with save and submit hidden, remaining days shown as "-",
        // and its stored score.
        has(run("open cadm_examinecooperate 3000", "show"), "visible false [bar_save, bar_submit]", "VIEW", "remainingdays=-",
                "rateap-1110: score 4.5", "statusname=已完成");
        // User 3 is not a handler of 3002, so the form refuses to open.
        has(run("user 3", "open cadm_examinecooperate 3002"), "not opened: 您不是当前单据的处理人，无法访问该单据");
    }

    @Test
    void exm02AndExm10OpenRefusesAUserWhoseIdIsOnlyPartOfTheHandlersId() {
        // Both rows get handleridtxt "12", which contains user 2's id only as a substring. Both
        // opens must be refused, so handlers are matched by whole id, not by substring.
        as(2);
        store("cadm_examinebill", 2004, "handleridtxt", "12");
        store("cadm_examinecooperate", 3002, "handleridtxt", "12");
        has(run("open cadm_examinebill 2004"), "not opened: 您不是当前单据的处理人，无法访问该单据");
        has(run("open cadm_examinecooperate 3002"), "not opened: 您不是当前单据的处理人，无法访问该单据");
    }

    @Test
    void exm11SaveStoresTheRatingsOfTheCollaboration() {
        // The save stores one score per rated entry row and the chosen result, and leaves the
        // collaboration pending at 10.
        has(as(2, "open cadm_examinecooperate 3002", "rate rateap-1110 4.5", "rate rateap-1111 3.5", "set coopresult 优秀", "op save",
                "query cadm_examinecooperate id,coopstatus,coopresult,entryentity.score id=3002"),
                "save result: success", "{id=3002, coopstatus=10, coopresult=优秀, entryentity.score=4.5}", "entryentity.score=3.5}");
    }

    @Test
    void exm12SubmitCompletesTheCollaborationAndUpdatesTheRecordRatio() {
        // Submitting 3002 marks it done (20) with handler 2. Both of 2002's collaborations are
        // then done, so the record's ratio rises from 50% to 100%.
        has(as(2, "open cadm_examinecooperate 3002", "rate rateap-1110 4", "set coopresult 优秀", "op submit",
                "query cadm_examinecooperate id,coopstatus,handler,coopresult id=3002", "query cadm_examinebill id,examcoopratio id=2002"),
                "submit result: success", "{id=3002, coopstatus=20, handler=2, coopresult=优秀}", "{id=2002, examcoopratio=100%}");
    }

    @Test
    void exm11And12AHandledCollaborationCannotBeSavedOrSubmitted() {
        // 3000 is already done, so both its save and its submit fail with the pending-only
        // message.
        has(as(2, "open cadm_examinecooperate 3000", "op save", "op submit"),
                "save result: failed", "submit result: failed", "3000: 只能提交考察协作状态=待处理的考察记录协作任务。");
    }

    @Test
    void exm13PickedItemsGiveOneRowPerGroupKeepingEarlierSettingsAndTheSaveStoresThem() {
        // Adding entries opens the item dialog preselected with the plan's four items. Closing it
        // with no change keeps the existing group 1101 row.
        String out = as(1, "open cadm_examplan 1000", "op donothing_addentry", "child", "close", "show");
        has(out, "shows cadm_examplanadditem Modal {selectitemid=[1110, 1111, 1112, 1113]}", "caption 考察项", "itemgroup_id=1101");
        // Two deletes at row 2, a new row with item 1114, sure and save. Group 1100 keeps its way,
        // policy 811 and SLA 5, and new group 1102 gets empty settings. Reopening preselects 1110,
        // 1111 and 1114.
        out = run("op donothing_addentry", "child", "row itementry 2", "op deleteentry", "row itementry 2", "op deleteentry",
                "op newentry", "f7 examitem 2 1114", "op newentry", "click sure", "op save",
                "query cadm_examplan examplanentry.itemgroup,examplanentry.planexamway,examplanentry.handlerpolicy,examplanentry.examsla id=1000",
                "open cadm_examplan 1000", "op donothing_addentry");
        has(out, "save result: success", "{examplanentry.itemgroup=1100, examplanentry.planexamway=1, examplanentry.handlerpolicy=811, "
                + "examplanentry.examsla=5}", "{examplanentry.itemgroup=1102, examplanentry.planexamway=, examplanentry.handlerpolicy=0, "
                + "examplanentry.examsla=0}", "Modal {selectitemid=[1110, 1111, 1114]}");
        // Removing the items of group 1101 drops that group's row on save.
        assertFalse(out.contains("examplanentry.itemgroup=1101"), out);
    }
}
