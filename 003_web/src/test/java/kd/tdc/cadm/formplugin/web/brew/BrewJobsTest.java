/*
 * Scripts the brew bill form and its list, then checks both the view output (count labels,
 * candidate cards, the comparison grid, dialogs) and the stored rows in cadm_brewbill,
 * cadm_brewmatch, wf_msg and cadm_msgmaintain. open starts each session on brew.json as user 1.
 * Several tests then call run again without reloading and act on the page or dialog the earlier
 * lines left open, so the steps inside a test depend on their order. Errors and refusals are
 * matched by their message text, which is sometimes prefixed with the bill id.
 */
package kd.tdc.cadm.formplugin.web.brew;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs BRW-01..BRW-15: the brew bill (cards, dialogs, save, submit, revoke) and its list (batch revoke and delete).
 * Data brew.json: bill 1001 in 1 on P2 (张三 passed, 李四 open), 1002 in 2 on P5 (its message 9001 sent), 1003 in 0
 * on P1 without candidates, 1004 in 2 with a submitted nomination.
 */
class BrewJobsTest extends JobTestSupport {

    private String open(String... lines) {
        // The user and load lines go first, so every scripted line runs against the loaded data.
        return run(new String[]{"user 1 100", "load brew.json"}, lines);
    }

    /** The comparison grid last sent to the view, its maps in key order: each candidate's Tnumber first, then its name. */
    private static String grid(String out) {
        // Checking first turns a missing grid into an assertion failure that shows the output;
        // otherwise lastIndexOf would return -1 and substring would throw. Taking the last
        // occurrence picks the grid as it stood after the latest change.
        has(out, "customcontrolap: data {");
        return keyOrder(out.substring(out.lastIndexOf("customcontrolap: data {")));
    }

    @Test
    void brw01ListShowsPeopleAsNameAndNumber() {
        // People columns render as name plus number, with several people joined by semicolons.
        has(open("list cadm_brewbill"), "1001: billno=BR-1 brewposition=502 brewstatus=1 brewcandidate.person.name=张三 001;李四 002 "
                + "brewparticipant.name=张经办 U1;李参与 U2 brewfollowupper.name=李参与 U2");
    }

    @Test
    void brw02OpenBuildsCandidateAndIncumbentCardsAndDefaultsTheDate() {
        // Bill 1001 has two cards: person 11 passed with a comment and handler 2, and person 12
        // still without a conclusion, which gives the counts 2, 1 and 1.
        String out = open("open cadm_brewbill 1001", "show");
        has(out, "lblcandidatenum: text 2", "lblpassnum: text 1", "lblconclusionnum: text 1",
                "candcardperson_id=11, candcardemployee_id=21, candcardadminorg_id=201, candcardposition_id=501",
                "candcardposnum=2, candcardmanageposnum=1, candcardismanagepos=0, isbrewpass=1, candbrewcomment=好, nominatehandler_id=2",
                "candcardperson_id=12", "pospersonentry=[pospersonentry{id=0, seq=1, posperson_id=11");
        assertFalse(out.contains("brewdate=null"), out);
        // A new bill with no cards shows the blank area and still gets a default brew date.
        out = run("open cadm_brewbill", "show");
        has(out, "visible true [flexbillblank]");
        assertFalse(out.contains("brewdate=null"), out);
    }

    @Test
    void brw03ManagementPositionFillsOrgsAndIncumbentsAfterTheOrg() {
        // The first F7 comes before any org is set, so it errors and is cancelled. After org 100
        // the F7 offers positions 500 and 502, and picking 500 fills the org, the company and the
        // incumbents 12 and 13 in order.
        String out = open("open cadm_brewbill", "f7 brewposition -1", "set org 100", "f7 brewposition -1 500", "show");
        has(out, "error: 请先录入创建组织", "brewposition: F7 cancelled", "F7 lists hbpm_positionhr [500, 502]",
                "brewposition_id=500, adminorg_id=201, company_id=200",
                "pospersonentry=[pospersonentry{id=0, seq=1, posperson_id=12", "seq=2, posperson_id=13");
    }

    @Test
    void brw04PickedEmployeesAddCardsOnlyForNewPersons() {
        // Picking employees 21 and 22 leaves exactly two cards; the missing third card shows that
        // no duplicate card was added for an existing person.
        String out = open("open cadm_brewbill 1002", "click btnaddcandidate", "f7 addcandf7 -1 21 22", "show");
        has(out, "addcandf7: F7 opened", "lblcandidatenum: text 2", "visible true [flexcandidateinfo]",
                "seq=1, candcardperson_id=11", "seq=2, candcardperson_id=12");
        assertFalse(out.contains("seq=3, candcardperson"), out);
    }

    @Test
    void brw04ReloadAfterAddingToABillWithoutCardsKeepsOneCardEach() {
        // Bill 1003 starts with no cards. After adding employee 21 and saving, clicking add again
        // and refreshing must still show a single card for person 11.
        String out = open("open cadm_brewbill 1003", "click btnaddcandidate", "f7 addcandf7 -1 21", "op save",
                "click btnaddcandidate", "op refresh", "show");
        has(out, "seq=1, candcardperson_id=11");
        assertFalse(out.contains("seq=2, candcardperson"), out);
    }

    @Test
    void brw05CardDeleteAsksFirstAndSaveDropsTheCandidate() {
        // Declining the confirm keeps 李四 stored. The following run continues on the same page,
        // confirms the delete and saves, which leaves employee 21 as the only stored candidate.
        String out = open("open cadm_brewbill 1001", "row candidateentry 1", "op deleteentry", "confirm no",
                "query cadm_brewbill entryentity.person.name id=1001");
        has(out, "confirm (deleteentry): 该操作将删除已选中的候选人及其相关酝酿结论信息，确定要删除该候选人吗？", "deleteentry cancelled",
                "entryentity.person.name=李四");
        out = run("op deleteentry", "confirm yes", "op save", "query cadm_brewbill brewcandidate.fbasedataid.id id=1001");
        has(out, "deleteentry result: success", "lblcandidatenum: text 1", "save result: success");
        assertTrue(out.trim().endsWith("brewcandidate.fbasedataid.id=21}"), out);
    }

    @Test
    void brw06ConclusionDialogWritesPassCommentAndHandlerOnTheCards() {
        String out = open("open cadm_brewbill 1001", "click quickinputbrew", "child",
                "entry entryentity 1 isbrewpass 1", "entry entryentity 1 candbrewcomment 可用", "entry entryentity 1 nominatehandler 3",
                "entry entryentity 0 isbrewpass 0", "op inputok", "show");
        has(out, "shows cadm_inputconclusion Modal", "lblpassnum: text 1", "lblnotpassnum: text 1", "lblconclusionnum: text 0",
                "candcardperson_id=11", "isbrewpass=0, candbrewcomment=好, nominatehandler_id=0",
                "isbrewpass=1, candbrewcomment=可用, nominatehandler_id=3");
    }

    @Test
    void brw07CardPassAndNoPassRecount() {
        // Passing the second card makes 2 passed and 0 pending; marking the same card not passed
        // moves it to the not-passed count.
        has(open("open cadm_brewbill 1001", "row candidateentry 1", "op brewpass"), "lblpassnum: text 2", "lblconclusionnum: text 0");
        has(run("op brewnopass"), "lblpassnum: text 1", "lblnotpassnum: text 1");
    }

    @Test
    void brw08ComparisonGridFollowsRemovedAndAddedCandidates() {
        String out = open("open cadm_brewbill 1001", "click candidatecomp", "child");
        String grid = grid(out);
        has(grid, "jobName={department=研发部, title=项目经理}", "education={des=本科, isN=0}");
        inOrder(grid, "{Tnumber=001, ", "name=张三, ", "{Tnumber=002, ", "name=李四, ");
        // Deleting candidate 002 from the grid and then adding employees 21 and 23 through the F7
        // gives the order 001 then 003, and 李四 no longer appears anywhere in the output.
        out = run("custom customcontrolap delCurrentCandidate {\"Tnumber\":\"002\"}", "custom customcontrolap addNewCandidate",
                "f7 addcandf7 -1 21 23");
        has(out, "addcandf7: F7 opened");
        grid = grid(out);
        inOrder(grid, "{Tnumber=001, ", "name=张三, ", "{Tnumber=003, ", "name=王五, ");
        assertFalse(out.contains("name=李四"), out);
    }

    @Test
    void brw09PositionCountLinkListsAllPostsAndZeroDoesNothing() {
        has(open("open cadm_brewbill 1001", "link candidateentry 0 candcardposnum", "child", "show"),
                "shows cadm_candidateposition Modal {candidatepersonid=11}", "position_id=501", "position_id=502");
        // The same link on bill 1004 opens no dialog.
        assertFalse(run("open cadm_brewbill 1004", "link candidateentry 0 candcardposnum").contains("shows"));
    }

    @Test
    void brw10MatchDetailLightsTheCardAndSaveStoresIt() {
        String out = open("open cadm_brewbill 1001", "row candidateentry 0", "op matchdetail", "child", "show");
        has(out, "cadm_brewmatchdetail EDIT", "itemkey=10, matchitem=学历, personinfo=本科");
        // Setting match row 1 to result 20 and saving stores item 20 for employee 21 with that
        // result, and the position match card then lights agematch3.
        out = run("entry matchentry 1 matchresult 20", "click btnok", "show", "op save",
                "query cadm_brewmatch matchitemnumber,matchresult candemployee=21 matchitemnumber=20",
                "open cadm_positionmatch brewbillid=1001 employeeid=21");
        has(out, "ageismatch=20", "cadm_brewmatch{matchitemnumber=20, matchresult=20}", "visible true [agematch3]");
    }

    @Test
    void brw11SaveRebuildsTheEntryAndSetsTheStatus() {
        String out = open("open cadm_brewbill", "set org 100", "f7 brewposition -1 500", "click btnaddcandidate",
                "f7 addcandf7 -1 22", "op save", "query cadm_brewbill brewstatus,entryentity.person.name brewposition=500 brewstatus=1",
                "query cadm_brewmatch matchitemnumber candemployee=22");
        has(out, "save result: success", "cadm_brewbill{brewstatus=1, entryentity.person.name=李四}",
                "cadm_brewmatch{matchitemnumber=60}");
        // An unsaved bill reports its error under id 0.
        has(run("open cadm_brewbill", "op save"), "0: 请按要求填写“酝酿岗位”。");
        // Position 502 already has bill BR-1 in progress, so a second brew on it is refused.
        has(run("open cadm_brewbill", "set org 100", "f7 brewposition -1 502", "op save"),
                "当前岗位酝酿数据已存在，酝酿状态=酝酿中，单据编号BR-1。");
    }

    @Test
    void brw12SubmitClosesTheBrewAndMessagesEachPassedHandler() {
        String out = open("open cadm_brewbill 1001", "row candidateentry 1", "op brewpass",
                "entry candidateentry 1 candbrewcomment 可用", "entry candidateentry 1 nominatehandler 3", "op submit",
                "query cadm_brewbill brewstatus id=1001", "query wf_msg userids,templatenumber,state,contenturl userids=3");
        has(out, "submit result: success", "cadm_brewbill{brewstatus=2}", "wf_msg{userids=3, templatenumber=cadm_addNominate, "
                + "state=sent, contenturl=http://127.0.0.1:8080?formId=cadm_nominatebill&depemp=32&brewposition=502&cadm_brewbill=1001}");
        has(run("query wf_msg userids userids=2"), "wf_msg{userids=2}\n  wf_msg{userids=2}");
    }

    @Test
    void brw12SubmitChecks() {
        // Three refusals: no candidates on 1003, one card without a result on 1001, and 1002
        // already submitted.
        has(open("open cadm_brewbill 1003", "op submit"), "1003: 请先添加岗位酝酿候选人");
        has(run("open cadm_brewbill 1001", "op submit"), "当前有1个候选人酝酿结果信息不完整，请先录入全部候选人的酝酿结果信息");
        has(run("open cadm_brewbill 1002", "op submit"), "已操作提交酝酿的数据无需重复提交");
        String out = run("open cadm_brewbill 1001", "row candidateentry 1", "op brewnopass", "entry candidateentry 1 candbrewcomment 否",
                "set brewdate 2099-01-01", "op submit", "query cadm_brewbill brewstatus id=1001");
        has(out, "confirm (submit): 酝酿动议日期大于当前日期，请谨慎选择。", "cadm_brewbill{brewstatus=1}");
        has(run("confirm yes", "query cadm_brewbill brewstatus id=1001"), "cadm_brewbill{brewstatus=2}");
    }

    @Test
    void brw13RevokeWithReasonReopensTheBrewAndRetractsItsMessages() {
        // The first step opens the reason dialog. Confirming it sets the status back to 1 with
        // bill status A and audit status G, stores the reason, retracts the sent message and sets
        // the message record to status 20.
        String out = open("open cadm_brewbill 1002", "op hasrevocationperm", "child", "set textedittitle 人选调整", "click btnok",
                "query cadm_brewbill brewstatus,billstatus,auditstatus,withdrawreason id=1002", "query wf_msg state", "query cadm_msgmaintain status");
        has(out, "shows cadm_unsubmitbrew Modal", "cadm_brewbill{brewstatus=1, billstatus=A, auditstatus=G, withdrawreason=人选调整}",
                "wf_msg{state=retracted}", "cadm_msgmaintain{status=20}");
        // 1001 is not finished and 1004 already has a nomination, so both are refused with an
        // error and no dialog is shown.
        out = run("open cadm_brewbill 1001", "op hasrevocationperm", "open cadm_brewbill 1004", "op hasrevocationperm");
        has(out, "error: 撤销失败，酝酿状态≠酝酿完成，不可撤销", "error: 当前岗位酝酿通过的候选人已有对应任命提名单，不允许撤销提交酝酿");
        assertFalse(out.contains("shows"), out);
    }

    @Test
    void brw14BatchRevokeDryRunRevokesNothingThenTheReasonDialogRevokes() {
        // Choosing revocation only opens the dialog, and status 2 is unchanged until the dialog is
        // confirmed.
        String out = open("list cadm_brewbill", "select 1002", "op revocation", "query cadm_brewbill brewstatus id=1002");
        has(out, "shows cadm_unsubmitbrew Modal", "cadm_brewbill{brewstatus=2}");
        has(run("child", "set textedittitle 批量", "click btnok", "query cadm_brewbill brewstatus,withdrawreason id=1002"),
                "cadm_brewbill{brewstatus=1, withdrawreason=批量}");
    }

    @Test
    void brw14BatchRevokeSkipsBrewsWithNominationsOrNotFinished() {
        // In the batch dialog the reason is entered in details, not textedittitle. 1004 is listed
        // as not fit and keeps status 2 with an empty reason, while 1002 is revoked with that
        // reason.
        String out = open("list cadm_brewbill", "select 1002 1004", "op revocation", "child", "set details 两单",
                "click btnok", "query cadm_brewbill id,brewstatus,withdrawreason brewstatus=2");
        has(out, "nofitnumlbl: text 1", "failreason=当前岗位酝酿通过的候选人已有对应任命提名单，不允许撤销提交酝酿",
                "cadm_brewbill{id=1004, brewstatus=2, withdrawreason=}");
        has(run("query cadm_brewbill withdrawreason id=1002"), "withdrawreason=两单");
        has(run("list cadm_brewbill", "select 1001 1003", "op revocation"), "error: 撤销失败，酝酿状态≠酝酿完成，不可撤销");
    }

    @Test
    void brw15BatchDeleteDryRunDeletesNothingAndSkipsFinishedBrews() {
        // 1003 is deletable and the finished 1002 is not. Nothing is deleted until the confirm
        // page is accepted, after which 1003 is gone and 1002 remains.
        String out = open("list cadm_brewbill", "select 1002 1003", "op listdelete", "query cadm_brewbill id id=1003");
        has(out, "fitnumlbl: text 1", "failreason=酝酿完成的数据不能删除", "cadm_brewbill{id=1003}");
        has(run("child", "click btnok", "query cadm_brewbill id"), "listdelete result: success",
                "cadm_brewbill{id=1001}\n  cadm_brewbill{id=1002}\n  cadm_brewbill{id=1004}\n");
        // This script deletes 1001 when it is the only row selected, with no child or confirm
        // step.
        has(run("list cadm_brewbill", "select 1001", "op listdelete", "query cadm_brewbill id"),
                "cadm_brewbill{id=1002}\n  cadm_brewbill{id=1004}\n");
    }
}
