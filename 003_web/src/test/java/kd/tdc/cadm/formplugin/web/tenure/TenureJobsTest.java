/*
 * Exercises tenures, probation confirmation, probation exam bills, their collaborations and the
 * tenure tasks through scripted run sessions over tenure.json. tenure_trail.json, tenure_plan.json
 * and tenure_task.json are added where a test needs trail, plan or task data. Each test reads the
 * transcript for rendered fields, opened windows, messages and query rows. store changes stored
 * rows between run calls, either to make an open page stale or to link relation data before a task
 * runs.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.tdc.cadm.formplugin.web.JobTestSupport;

/** Jobs TEN-01..TEN-24 and TSK-04..TSK-06: tenures, probation, probation exams and their collaborations, tenure tasks. */
class TenureJobsTest extends JobTestSupport {

    /**
     * Package prefix for the tenure task classes; tests append a class name to form a task
     * command.
     */
    private static final String TASKS = "task kd.tdc.cadm.formplugin.web.task.tenure.";

    @Test
    void ten01ListClearsTheDefaultOrgFilterAndSortsByStatusThenPerson() {
        String out = run("user 1", "load tenure.json", "list cadm_tenure");
        assertTrue(out.contains("] 5 rows\n"), out);
        // Sorting is by tenurestatus first and then, among the two at 30, by person number, so
        // 1004 (P001) comes before 1002 (P002).
        inOrder(out, "1001: tenurestatus=10", "1004: tenurestatus=30 person.number=P001",
                "1002: tenurestatus=30 person.number=P002 person.name=Li org.name=BU Two", "1003: tenurestatus=40");
    }

    @Test
    void ten02HeaderCardShowsPersonSuperiorAndLabourRelationAndLabelsOpenPages() {
        // Clicking pereduexp colours that label with themeColor and opens the education page
        // inside generalflex, passing employee, person and tenure ids.
        String out = run("user 1", "load tenure.json", "open cadm_tenure 1001", "click pereduexp");
        for (String line : new String[]{"name: text Zhang", "sex: text Male", "position: text Manager", "bu: text BU One",
                "leadername: text Li", "fulltime: text Full time", "labortype: text Contract", "formal: text Formal",
                "properiod: text 试用期", "joblevel: text Mid cadre", "pereduexp {fc=themeColor}"}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
        hasAnyOrder(out, "shows tdcs_pereduexp InContainer in generalflex {employee=21, person=11, tenure=1001}");
    }

    @Test
    void ten03ProbationPanelSortsTheTimelineAndShowsOneCardPerExam() {
        // Tenure 1001 has two exams, so exactly two cards are drawn (Item0 and Item1, with no
        // Item2). The timeline entry at operation 10 shows empty plan fields and
        // isshowlinepositive=1.
        String out = run("user 1", "load tenure.json", "open cadm_tenure 1001", "click properiod", "show");
        assertTrue(out.contains("in examhisflexpanelItem0") && out.contains("in examhisflexpanelItem1")
                && !out.contains("examhisflexpanelItem2"), out);
        assertTrue(out.contains("operation=10, operationdate=Thu Jul 25 10:00:00 UTC 2024, planunit=, opinion=, plannumber=0, "
                + "prepositivedateentry=null, isshowlinepositive=1}, positiveentryentity{id="), out);
    }

    @Test
    void ten04AppointmentPageShowsTheWholeTrail() {
        // The trail page needs tenure_trail.json on top of tenure.json. Each listed fragment is
        // one part of the appointment trail, from position and plan time through exams, votes,
        // publication and recommendations.
        String out = run("user 1", "load tenure.json", "load tenure_trail.json", "open cadm_tenure 1001", "click appointinfo",
                "child cadm_appointinfo", "show");
        for (String part : new String[]{"aposition_id=51", "plantime=6个月", "appointreason=Strong record", "brewdate=Wed Nov 15",
                "brewcomment=Agreed by all", "examplan=Cadre exam", "examresult=合格 : 2", "reviewresult=同意", "agree=1, disagree=1",
                "pubfilenum=DOC-2023-9, pubstartdate=2023-12-01 , pubenddate=2023-12-07 , issuetime=2023-12-20, issuehandler=Wu",
                "perrecmdreason=Able leader", "deptrecmdreason=Team vote", "shows cadm_positionmatch"}) {
            assertTrue(out.contains(part), part + "\n" + out);
        }
    }

    @Test
    void ten05PlannedEndDateIsSavedAndAChangedCancelAsksBeforeRestoring() {
        // updatemanage opens the planned end date for editing, and savemanage writes it with
        // modifier 1.
        String out = run("user 1", "load tenure.json", "open cadm_tenure 1001", "click tenure", "op updatemanage",
                "set extenuredate 2027-06-30", "op savemanage", "query cadm_tenure id,extenuredate,modifier id=1001");
        assertTrue(out.contains("{id=1001, extenuredate=Wed Jun 30 00:00:00 UTC 2027, modifier=1}"), out);
        // The second edit is cancelled. Because the value changed, a confirm names the changed
        // field, and yes brings back the saved 2027-06-30 instead of keeping 2027-09-30.
        out = run("op updatemanage", "set extenuredate 2027-09-30", "op cancelmanage", "confirm yes", "show");
        assertTrue(out.contains("confirm (tenure_manage_cancel): 检测到您有更改内容") && out.contains("调整任期计划结束日期"), out);
        assertTrue(out.contains("extenuredate=Wed Jun 30 00:00:00 UTC 2027"), out);
    }

    @Test
    void ten06AssessmentAndItsUploadAreSavedAndACancelListsTheChangedFields() {
        // After saveexam, reopening and cancelling the assessment without edits must not ask for
        // confirmation. The saved values and the uploaded file's attachment row remain.
        String out = run("user 1", "load tenure.json", "open cadm_tenure 1001", "click tenure", "op updateexam",
                "set assessdate 2024-05-10", "set assessresult Excellent", "upload tenureattachment /files/review.pdf",
                "op saveexam", "op updateexam", "op cancelexam", "query cadm_tenure id,assessdate,assessresult id=1001",
                "query sa_attachment formid,pkid,attachkey,name");
        assertTrue(out.contains("{id=1001, assessdate=Fri May 10 00:00:00 UTC 2024, assessresult=Excellent}") && !out.contains("confirm"), out);
        assertTrue(out.contains("{formid=cadm_tenure, pkid=1001, attachkey=tenureattachment, name=review.pdf}"), out);
        // Tenure 1005 starts without an assessment date, so cancelling after setting one lists the
        // changed header field and, on yes, returns it to null.
        out = run("open cadm_tenure 1005", "click tenure", "op updateexam", "set assessdate 2024-05-10", "op cancelexam", "confirm yes",
                "show");
        assertTrue(out.contains("单据头变动字段：考核日期 {"), out);
        assertTrue(out.contains("assessdate=null"), out);
    }

    @Test
    void ten06ReturnToEditingKeepsTheAssessmentOpen() {
        // Answering no to the cancel confirm keeps the edit. The date stays set, save and cancel
        // stay available, updateexam is off, and both assessment fields remain editable.
        String out = run("user 1", "load tenure.json", "open cadm_tenure 1005", "click tenure", "op updateexam",
                "set assessdate 2024-05-10", "op cancelexam", "confirm no", "show");
        assertTrue(out.contains("assessdate=Fri May 10 00:00:00 UTC 2024"), out);
        assertTrue(out.contains("saveexam=true, cancelexam=true, updateexam=false") && out.contains("assessdate=true, assessresult=true"), out);
    }

    @Test
    void ten07SupervisoryRecordsAreAddedNewestFirstAndEditedButNotWhileUploading() {
        // The new record takes row 0, so modifying row 0 right after adding edits that same
        // record, and the query finds its title and content on one row.
        String out = run("user 1", "load tenure.json", "open cadm_tenure 1001", "click supvinfo", "op addsupv", "child",
                "set title Audit 2025", "set recorddate 2025-03-01", "op savesupe",
                "row supervisoryentryentity 0", "op modifysupe", "child", "set content Checked", "op savesupe",
                "query cadm_tenure supervisoryentryentity.title,supervisoryentryentity.content id=1001");
        assertTrue(out.contains("[cadm_tenure] success: 保存成功。"), out);
        assertTrue(out.contains("supervisoryentryentity.title=Audit 2025, supervisoryentryentity.content=Checked}"), out);
        // An upload still in progress blocks savesupe with a tip, so the Late record is never
        // stored.
        out = run("op addsupv", "child", "set title Late", "upload attachmentfield", "op savesupe",
                "query cadm_tenure supervisoryentryentity.title id=1001");
        assertTrue(out.contains("tip: 附件上传中，请稍后再试。") && !out.contains("title=Late"), out);
    }

    @Test
    void ten08SupervisoryRecordIsDeletedOnlyAfterYes() {
        // Answering no keeps Audit 2024. The later yes deletes that row alone, and Audit 2023
        // remains.
        String out = run("user 1", "load tenure.json", "open cadm_tenure 1001", "click supvinfo", "row supervisoryentryentity 0",
                "op deletesupv", "confirm no", "query cadm_tenure supervisoryentryentity.title id=1001");
        assertTrue(out.contains("confirm (before_delete_entry): 确认要删除该监督信息吗？") && out.contains("title=Audit 2024}"), out);
        out = run("op deletesupv", "confirm yes", "query cadm_tenure supervisoryentryentity.title id=1001");
        assertTrue(out.contains("saveentry result: success") && !out.contains("title=Audit 2024}") && out.contains("title=Audit 2023}"), out);
    }

    @Test
    void ten09ProbationListShowsProbationersEarliestFirst() {
        String out = run("user 1", "load tenure.json", "list cadm_probation");
        assertTrue(out.contains("] 3 rows\n"), out);
        // Earliest first: 1005, then 1001, then 1002.
        inOrder(out, "1005: person.number=P002", "1001: person.number=P001", "1002: person.number=P002");
        run("load tenure_task.json");
        // Linking relation 9052 to appointment 3002 lets GenerateTenureDataTask create its
        // tenures, which raises the probation list from 3 rows to 6.
        store("tdcs_relational", 9052, "appointid", 3002L);
        out = run(TASKS + "GenerateTenureDataTask", "list cadm_probation");
        assertTrue(out.contains("] 6 rows\n"), out);
    }

    @Test
    void ten10ProbationPageShowsHeaderHistoryCardsAndTheButtonByStatus() {
        String out = run("user 1", "load tenure.json", "open cadm_probation 1001", "show");
        // For 1001 the confirm button is visible; 1002 hides it.
        assertTrue(out.contains("caption 干部试用及转正-Zhang") && out.contains("visible true [positivebtn]")
                && out.contains("shows cadm_perbaseinfo InContainer in probationhead"), out);
        assertTrue(out.contains("in expedbillinfo0") && out.contains("in expedbillinfo1"), out);
        // History rows run newest first: seq 2 from Jul 25 sits above seq 1 from Jun 20.
        inOrder(out, "seq=2, entryoperationdate=Thu Jul 25", "seq=1, entryoperationdate=Thu Jun 20");
        assertTrue(run("open cadm_probation 1002").contains("visible false [positivebtn]"));
    }

    @Test
    void ten11ConfirmingANormalPositiveTodayMakesTheTenureFormal() {
        String today = today();
        // Two selected rows are refused because confirmation takes a single cadre. 1002 is refused
        // because it is neither awaiting confirmation nor delayed.
        String out = run("user 1", "load tenure.json", "list cadm_probation", "select 1005 1001", "op donothing_apply",
                "select 1002", "op donothing_apply");
        assertTrue(out.contains("error: 仅能为单个待转正干部确认转正结果。"), out);
        assertTrue(out.contains("error: 只可为待转正、延期转正的员工发起确认转正结果。"), out);
        // A normal confirmation, operation 10, dated today makes 1001 formal at once: tenurestatus
        // 30 and positivestatus 40.
        out = run("select 1001", "op donothing_apply", "child", "set operation 10", "set realpositivedate " + today,
                "op donothing_confirm", "query cadm_tenure id,tenurestatus,positivestatus id=1001",
                "query cadm_tenure positiveentryentity.operation id=1001");
        assertTrue(out.contains("success: 确认转正结果操作成功。") && out.contains("{id=1001, tenurestatus=30, positivestatus=40}"), out);
        // 1001 had two timeline rows, so the new one makes three. Splitting on the field name
        // therefore gives four pieces, and the transcript ends with the new row's operation 10.
        assertTrue(out.endsWith("operation=10}\n") && out.split("positiveentryentity.operation=").length == 4, out);
    }

    @Test
    void ten11DelayFromThePageMovesTheExpectedDate() {
        // Operation 30 with plannumber 2 and planunit 20 delays confirmation, leaving
        // positivestatus 30 and prepositivedate 2024-09-01.
        String out = run("user 1", "load tenure.json", "open cadm_probation 1001", "op donothing_apply", "child",
                "set operation 30", "set plannumber 2", "set planunit 20", "op donothing_confirm",
                "query cadm_tenure id,positivestatus,prepositivedate id=1001");
        assertTrue(out.contains("success: 已更新预转正日期。"), out);
        assertTrue(out.contains("{id=1001, positivestatus=30, prepositivedate=Sun Sep 01 00:00:00 UTC 2024}"), out);
    }

    @Test
    void ten12ExamBillIsCreatedForOneSelectedCadreOrThroughTheTenureF7() {
        // The exam operation refuses a batch of two. For 1005 alone it opens a new exam bill
        // prefilled with person 12, tenure 1005 and creator 1.
        String out = run("user 1 100", "load tenure.json", "list cadm_probation", "select 1005 1001", "op donothing_exped",
                "select 1005", "op donothing_exped", "child cadm_expedbill", "show");
        assertTrue(out.contains("error: 不可批量操作数据。"), out);
        hasAnyOrder(out, "shows cadm_expedbill MainNewTabPage {person=12, tenure=1005}");
        assertTrue(out.contains("person_id=12, tenure_id=1005") && out.contains("creator_id=1"), out);
        // Nothing is preset from the exam list. Cancelling the person F7 and picking tenure 1001
        // still fills person 11 from that tenure.
        out = run("list cadm_expedbill", "op donothing_exped", "child cadm_expedbill", "f7 person -1", "f7 tenure -1 1001", "show");
        assertTrue(out.contains("tenure: F7 opened") && out.contains("person: F7 cancelled") && out.contains("person_id=11, tenure_id=1001"), out);
    }

    @Test
    void ten13OpenExamBillShowsCollaborationsScoresAndIsReadOnlyWhenDone() {
        // Bill 2003 shows one score per rating item, with 0 for the unrated 3323, plus the single
        // pass result and one row per collaboration. Only the pending 2102 row gets an urge link.
        String out = run("user 1", "load tenure.json", "open cadm_expedbill 2003", "show");
        assertTrue(out.contains("rateap-3321: score 5") && out.contains("rateap-3322: score 4") && out.contains("rateap-3323: score 0"), out);
        assertTrue(out.contains("resultstatistics: text 合格 1") && out.contains("caption 转正考察记录-Li"), out);
        assertTrue(out.contains("expedcoop_id=2101, remainingdays=0, coopresultvalue=合格") && out.contains("expedcoop_id=2102")
                && out.contains("urge=催办"), out);
        // ten17 refuses to finish 2002, and here it opens in VIEW.
        assertTrue(run("open cadm_expedbill 2002", "show").contains("cadm_expedbill VIEW"));
    }

    @Test
    void ten14SaveMakesANewBillPendingAndRefusesAStalePage() {
        // Saving a new bill assigns a coded billno and sets expedstatus 20 with no ratio yet. It
        // also copies status 20 and a blank result to tenure 1005.
        String out = run("user 1 100", "load tenure.json", "open cadm_probation 1005", "op donothing_exped", "child cadm_expedbill",
                "op save", "query cadm_expedbill billno,expedstatus,expedcoopratio tenure=1005",
                "query cadm_tenure id,expedstatus,expedresult id=1005");
        assertTrue(out.contains("{billno=CADM_EXPEDBILL-") && out.contains(", expedstatus=20, expedcoopratio=null}"), out);
        assertTrue(out.contains("{id=1005, expedstatus=20, expedresult= }"), out);
        out = run("open cadm_expedbill 2004");
        // Moving 2004 to 30 behind the open page makes the save stale.
        store("cadm_expedbill", 2004, "expedstatus", "30");
        out = run("op save");
        assertTrue(out.contains("2004: 单据状态已改变，请手动刷新页面。"), out);
    }

    @Test
    void ten15StartCreatesCollaborationsFromThePlanAndNotifiesTheirHandlers() {
        // Without tenure_plan.json no plan matches, and start stops with a message.
        String out = run("user 1 100", "load tenure.json", "open cadm_expedbill 2004", "op donothing_startexped");
        assertTrue(out.contains("message: 未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确"), out);
        out = run("load tenure_plan.json", "op donothing_startexped", "child", "op donothing_confirm",
                "query cadm_expedbill id,expedstatus,expedplan id=2004",
                "query cadm_expedcooperate coopstatus,coophandler.fbasedataid,itemgroup expedbill=2004",
                "query cadm_tenure id,expedstatus id=1004", "query wf_msg templatenumber,userids");
        // The start window returns plan 3302, and the bill and tenure 1004 move to 30. Each item
        // group of the plan yields one collaboration at 10 for its handler, who gets a
        // cadm_startexplore message.
        hasAnyOrder(out, "closed, returns {expedplan=3302, success=true}");
        assertTrue(out.contains("{id=2004, expedstatus=30, expedplan=3302}"), out);
        assertTrue(out.contains("{coopstatus=10, coophandler.fbasedataid=2, itemgroup=3311}")
                && out.contains("{coopstatus=10, coophandler.fbasedataid=3, itemgroup=3312}") && out.contains("{id=1004, expedstatus=30}"), out);
        assertTrue(out.contains("{templatenumber=cadm_startexplore, userids=2}") && out.contains("{templatenumber=cadm_startexplore, userids=3}"), out);
    }

    @Test
    void ten16UrgeStampsAPendingCollaborationOnlyOncePerHalfHour() {
        run("user 1", "load tenure.json", "open cadm_expedbill 2003");
        // Changing 2101's comment in storage shows whether the urge reloads the page: the later
        // show must carry the changed comment.
        store("cadm_expedcooperate", 2101, "coopcomment", "changed meanwhile");
        // Row 1 is the pending 2102: it is urged once, with a cadm_urgeexplore message to user 3
        // and an urgetime stamp. Urging it again at once is refused. Row 0, 2101, is not pending
        // and cannot be urged at all.
        String out = run("link entryentity 1 urge", "show",
                "query wf_msg templatenumber,userids,bizdataid", "link entryentity 1 urge", "link entryentity 0 urge");
        assertTrue(out.contains("{templatenumber=cadm_urgeexplore, userids=3, bizdataid=2102}"), out);
        assertTrue(out.contains("coopcomment=changed meanwhile"), out);
        assertTrue(Store.load("cadm_expedcooperate", 2102L).getDate("urgetime") != null);
        assertTrue(out.contains("2003: 该协办已发送过催办消息，再次发送请等待"), out);
        assertTrue(out.contains("2003: 只可催办协作处理状态=待处理的转正考察协作任务！"), out);
    }

    @Test
    void ten17FinishRecordsTheResultAndClosesPendingCollaborations() {
        // 2002 is not in a state that can be finished, so no window opens.
        String out = run("user 1", "load tenure.json", "open cadm_expedbill 2002", "op donothing_finishexped");
        assertTrue(out.contains("error: 只可对待启动、考察中的数据执行完成考察操作。") && !out.contains("shows cadm_finishexped"), out);
        // Finishing 2003 sets it to 40 with handler 1 and closes the pending 2102 at 30, while
        // 2101 keeps 20. Status and result are copied to tenure 1005, and cadm_finishexplore is
        // sent for 2102.
        out = run("open cadm_expedbill 2003", "op donothing_finishexped", "child", "set expedresult 合格", "op donothing_confirm",
                "query cadm_expedbill id,expedstatus,expedresult,handler id=2003", "query cadm_expedcooperate id,coopstatus",
                "query cadm_tenure id,expedstatus,expedresult id=1005", "query wf_msg templatenumber,bizdataid");
        assertTrue(out.contains("success: 完成考察操作成功。") && out.contains("{id=2003, expedstatus=40, expedresult=合格, handler=1}"), out);
        assertTrue(out.contains("{id=2101, coopstatus=20}") && out.contains("{id=2102, coopstatus=30}")
                && out.contains("{id=1005, expedstatus=40, expedresult=合格}") && out.contains("{templatenumber=cadm_finishexplore, bizdataid=2102}"), out);
    }

    @Test
    void ten18TerminateFromTheListKeepsTheReason() {
        // 2002 is refused for its state, and 2004 with 2003 is refused because stopping takes one
        // bill.
        String out = run("user 1", "load tenure.json", "list cadm_expedbill", "select 2002", "op donothing_stopexped",
                "select 2004 2003", "op donothing_stopexped");
        assertTrue(out.contains("error: 只可对待启动、考察中的数据执行终止考察操作。") && out.contains("error: 不可批量操作数据"), out);
        // Confirming the stop window moves 2003 and tenure 1005 to 50 and records user 1 and the
        // reason. It also sends cadm_stopexplore for the pending 2102.
        out = run("select 2003", "op donothing_stopexped", "child", "set terminatereason Transferred", "op donothing_confirm",
                "query cadm_expedbill id,expedstatus,terminator,terminatereason id=2003", "query cadm_tenure id,expedstatus id=1005",
                "query wf_msg templatenumber,bizdataid");
        assertTrue(out.contains("name: text Li") && out.contains("success: 终止考察操作成功。"), out);
        assertTrue(out.contains("{id=2003, expedstatus=50, terminator=1, terminatereason=Transferred}")
                && out.contains("{id=1005, expedstatus=50}") && out.contains("{templatenumber=cadm_stopexplore, bizdataid=2102}"), out);
    }

    @Test
    void ten18FinishOrStopWithNoRowSelectedOpensNoWindow() {
        // With nothing selected, both lists answer with an error and no window opens.
        String out = run("user 1", "load tenure.json", "list cadm_expedbill", "op donothing_finishexped",
                "list cadm_probation", "op donothing_stopexped");
        assertTrue(out.contains("error: 请选择要执行操作的数据。") && !out.contains("shows "), out);
    }

    @Test
    void ten19ExamBillListShowsEveryBill() {
        // All four bills are listed, whatever their status.
        String out = run("user 1", "load tenure.json", "list cadm_expedbill");
        assertTrue(out.contains("] 4 rows\n") && out.contains("2003: billno=EX-3 person.number=P002"), out);
    }

    @Test
    void ten20CollaborationListShowsOnlyMine() {
        // User 3 handles only 2102, so that is the single row.
        String out = run("user 3", "load tenure.json", "list cadm_expedcooperate");
        assertTrue(out.contains("] 1 rows\n") && out.contains("2102: billno="), out);
    }

    @Test
    void ten21OnlyAHandlerOpensACollaborationEditableWhilePending() {
        // User 2 is not 2102's handler and is refused. 2101 does open for user 2, but in VIEW with
        // save and submit hidden, since it is no longer pending.
        String out = run("user 2", "load tenure.json", "load tenure_plan.json", "open cadm_expedcooperate formPkId=2102",
                "open cadm_expedcooperate formPkId=2101", "show");
        assertTrue(out.contains("not opened: 您不是当前单据的处理人，无法访问该单据。"), out);
        assertTrue(out.contains("cadm_expedcooperate VIEW") && out.contains("visible false [bar_save, bar_submit]"), out);
        // The handler of the pending 2102 gets EDIT and the result choices.
        out = run("user 3", "open cadm_expedcooperate formPkId=2102", "show");
        assertTrue(out.contains("cadm_expedcooperate EDIT \"转正考察协作-Li\"") && out.contains("coopresult: items 合格 不合格"), out);
    }

    @Test
    void ten22SaveWritesTheRatingsAndRefusesAStalePage() {
        // rate sets item 3323 to 4, and the save writes it to the entry score along with the
        // result.
        String out = run("user 3", "load tenure.json", "load tenure_plan.json", "open cadm_expedcooperate formPkId=2102",
                "rate rateap-3323 4", "set coopresult 合格", "op save", "query cadm_expedcooperate coopresult,entryentity.score id=2102");
        assertTrue(out.contains("{coopresult=合格, entryentity.score=4}"), out);
        // Marking 2102 as 20 behind the open page makes the next save stale.
        store("cadm_expedcooperate", 2102, "coopstatus", "20");
        assertTrue(run("op save").contains("2102: 单据状态已改变，请手动刷新页面。"));
    }

    @Test
    void ten23SubmitCompletesTheCollaborationAndUpdatesBillAndTenureRatio() {
        run("user 3", "load tenure.json", "load tenure_plan.json");
        // A createtime 36 hours ago gives cooptaketime 36 / 24 = 1.5 after submit.
        store("cadm_expedcooperate", 2102, "createtime", new Date(System.currentTimeMillis() - 36 * 3600 * 1000L));
        String out = run("list cadm_expedcooperate", "openbill 2102", "child", "op submit",
                "query cadm_expedcooperate coopstatus,handler,cooptaketime id=2102",
                "query cadm_expedbill expedcoopratio id=2003", "query cadm_tenure expedcoopratio id=1005");
        assertTrue(out.contains("[cadm_expedcooperate] success: 提交成功。") && out.contains("closed"), out);
        assertTrue(out.contains("{coopstatus=20, handler=3, cooptaketime=1.5}"), out);
        // 2101 is already done, so submitting 2102 completes 2 of 2 collaborations and both the
        // bill and the tenure show 100%. The first match must sit right before the echoed tenure
        // query, and the second must end the transcript.
        assertTrue(out.contains("{expedcoopratio=100%}\n> query cadm_tenure") && out.endsWith("{expedcoopratio=100%}\n"), out);
    }

    @Test
    void ten24ExamCardOpensTheWholeBillReadOnly() {
        // The exam card inside the probation page opens the full bill 2003, including
        // collaboration 2102, in a read-only modal.
        String out = run("user 1", "load tenure.json", "open cadm_probation 1005", "child cadm_expedbill_info",
                "op donothing_seemoredetails", "child cadm_moredetail", "show");
        assertTrue(out.contains("shows cadm_moredetail Modal"), out);
        assertTrue(out.contains("cadm_moredetail VIEW") && out.contains("id=2003, billno=EX-3") && out.contains("expedcoop_id=2102"), out);
    }

    @Test
    void tsk04GeneratesTenuresForLinkedRelationsAndASecondRunKeepsThem() {
        // The task builds a tenure for employee 22 at position 51 from linked relation 9051 and
        // marks that relation pulled. 9052 has no appointment yet, so it stays unpulled.
        String out = run("user 1", "load tenure.json", "load tenure_task.json", TASKS + "GenerateTenureDataTask",
                "query cadm_tenure tenurestatus,positivestatus,appoint,org,jobgrade,planstartdate employee=22 position=51 tenurestatus=10",
                "query tdcs_relational id,ispull");
        assertTrue(out.contains("{tenurestatus=10, positivestatus=10, appoint=3001, org=100, jobgrade=61, "
                + "planstartdate=Sun Sep 01 00:00:00 UTC 2024}"), out);
        assertTrue(out.contains("{id=9051, ispull=true}") && out.contains("{id=9052, ispull=false}"), out);
        // Looks up the generated tenure by employee 22 and appointment 3001 and takes the first
        // match.
        DynamicObject first = Store.query("cadm_tenure", "id", new QFilter[]{new QFilter("employee", "=", 22L),
            new QFilter("appoint", "=", 3001L)}, null)[0];
        // Setting its positivestatus to 40 and linking 9052 lets the second run process 9052. The
        // existing tenure must still hold 40 afterwards, so the rerun does not rebuild it.
        store("cadm_tenure", (Long) first.getPkValue(), "positivestatus", "40");
        store("tdcs_relational", 9052, "appointid", 3002L);
        out = run(TASKS + "GenerateTenureDataTask", "query tdcs_relational id,ispull id=9052");
        assertTrue(out.contains("{id=9052, ispull=true}"), out);
        assertEquals("40", Store.load("cadm_tenure", first.getPkValue()).getString("positivestatus"));
    }

    @Test
    void tsk05LeaveClosesEveryOpenTenureOfTheEmployee() {
        // Without leave data, only 1003, already at 40, ends up closed.
        String out = run("user 1", "load tenure.json", TASKS + "InvalidTenureDataTask", "query cadm_tenure id tenurestatus=40");
        assertTrue(out.endsWith("> query cadm_tenure id tenurestatus=40\n  cadm_tenure{id=1003}\n"), out);
        // With the task data, employee 22 leaves, and both of its open tenures, 1002 and 1005,
        // close with realenddate 2024-12-31. 9061 is pulled and 9062 is not, and no tenure of
        // employee 21 is closed.
        out = run("load tenure_task.json", TASKS + "InvalidTenureDataTask", "query cadm_tenure id,tenurestatus,realenddate employee=22",
                "query tdcs_dismissrelation id,ispull");
        assertTrue(out.contains("{id=1002, tenurestatus=40, realenddate=Tue Dec 31 00:00:00 UTC 2024}")
                && out.contains("{id=1005, tenurestatus=40, realenddate=Tue Dec 31 00:00:00 UTC 2024}"), out);
        assertTrue(out.contains("{id=9061, ispull=true}") && out.contains("{id=9062, ispull=false}"), out);
        assertFalse(run("query cadm_tenure id tenurestatus=40 employee=21").contains("cadm_tenure{"));
    }

    @Test
    void tsk06DueConfirmationsBecomeFormal() {
        // Only the due confirmation 1006 becomes formal, with modifier 1; 1007 keeps 10 and 20
        // with modifier 0.
        String out = run("user 1", "load tenure_task.json", TASKS + "ChangeTenureStatusTask",
                "query cadm_tenure id,tenurestatus,positivestatus,modifier");
        assertTrue(out.contains("{id=1006, tenurestatus=30, positivestatus=40, modifier=1}")
                && out.contains("{id=1007, tenurestatus=10, positivestatus=20, modifier=0}"), out);
    }
}
