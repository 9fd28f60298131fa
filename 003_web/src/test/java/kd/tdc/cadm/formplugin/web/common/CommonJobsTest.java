/*
 * Opens bill 81, which has full data, and bill 82, which has empty values and is a dismissal, as
 * the qualification audit form embeds them, then steps into each embedded panel with child lines
 * to check its fields and visibility. The last three tests cover the batch confirm page on three
 * lists: the counts, the exported CSV sheet, which file reads back from the download line's path,
 * and which rows the final button actually changes.
 */
package kd.tdc.cadm.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs INF-01..INF-06: the panels an activity bill embeds (person card, resume, header, nomination tab, match card and
 * its detail), opened as the qualification audit bill embeds them, and the batch confirm page with its sheet.
 */
class CommonJobsTest extends JobTestSupport {

    private String openAudit(String pk, String... more) {
        // The extra lines run after the audit bill is open, for example a child line that switches
        // into one of its embedded pages.
        return run(new String[]{"user 1", "load common.json", "open cadm_appointaudit " + pk}, more);
    }

    @Test
    void inf01PersonCardShowsPersonJobLevelAndSuperior() {
        String out = openAudit("81");
        // Bill 81 passes depEmpId 123 and personId 11 to the card.
        hasAnyOrder(out, "shows cadm_appointbaseinfo InContainer in personcardflex {depEmpId=123, personId=11}");
        assertTrue(out.contains("name: text 张三") && out.contains("empnumber: text E001") && out.contains("gender: text 女")
                && out.contains("position: text 财务经理") && out.contains("joblevel: text M3A")
                && out.contains("superiorname: text 李四") && out.contains("imageap1: url http://127.0.0.1:8080/img/ls.png"), out);
    }

    @Test
    void inf01EmptyValuesHideTheirLabelsAndTheSuperiorArea() {
        String out = openAudit("82");
        // Bill 82 has no job level, gender or superior, so each label is hidden together with its
        // icon, along with the superior area.
        assertTrue(out.contains("visible false [joblevel, joblevel_icon]") && out.contains("visible false [gender, gender_icon]")
                && out.contains("visible false [superiorflex]"), out);
    }

    @Test
    void inf01CardWithoutDepEmpOpensAndHidesTheSuperiorArea() {
        // Opening the card with only personId and no depEmpId still fills the position and hides
        // the superior area, without failing.
        String out = run("user 1", "load common.json", "open cadm_appointbaseinfo personId=11");
        has(out, "position: text 财务经理", "visible false [superiorflex]");
        assertFalse(out.contains("failed"), out);
    }

    @Test
    void inf02ResumeListsPostsFamilyWithMaskedPhonesAndTenures() {
        String out = openAudit("81", "child cadm_personresume", "show");
        assertTrue(out.contains("location=深圳") && out.contains("firststartdate=Sat May 01") && out.contains("nativeplace=湖南长沙"), out);
        // Dates print in the Date.toString form at UTC.
        assertTrue(out.contains("seq=1, startdate=Sun Jan 01 00:00:00 UTC 2023") && out.contains("positionname=财务经理, isprimary=1")
                && out.contains("seq=3, startdate=Thu Mar 01 00:00:00 UTC 2018, sysenddate=Sun Feb 28"), out);
        // The 11-digit phone keeps its first three and last four digits; the second number keeps
        // only its first three.
        assertTrue(out.contains("mobilephone=138****5678") && out.contains("mobilephone=123****"), out);
        assertTrue(out.contains("tenureentry=[tenureentry{id=0, seq=1, tenuredata_id=57}]"), out);
    }

    @Test
    void inf03HeaderShowsTypeNumberStatusHandlerAndQuickTag() {
        String out = openAudit("81", "child cadm_headbillinfo", "show");
        assertTrue(out.contains("billtypename=资格审查, billno=AA-1, appointtype=新任, orgname=集团, handler=审核员乙 U002, "
                + "handletime=2024-05-01 10:00:00, underway=待审查"), out);
        assertTrue(out.contains("visible {fastapply=true, underway=true, completed=false, invalid=false}"), out);
    }

    @Test
    void inf03NoHandlerOrTimeShowsDashes() {
        String out = openAudit("82", "child cadm_headbillinfo", "show");
        // A missing handler and time both show a dash, and the quick tag is off.
        assertTrue(out.contains("handler=-, handletime=-") && out.contains("fastapply=false"), out);
    }

    @Test
    void inf04TabShowsAppointmentSectionAttachmentsAndBrew() {
        String out = openAudit("81", "child cadm_nominatetabview", "show");
        assertTrue(out.contains("visible true [appointinfoflex, recommendedsourceflex]"), out);
        assertTrue(out.contains("name=推荐表.pdf") && out.contains("name=考察报告.pdf"), out);
        assertTrue(out.contains("brewdate=Mon Apr 01 00:00:00 UTC 2024, brewfollowupper=[brewfollowupper{id=0, fbasedataid_id=1}, "
                + "brewfollowupper{id=0, fbasedataid_id=2}], brewcomment=综合表现优秀"), out);
        // The match card receives brew bill 7 and employee 21 as its parameters.
        hasAnyOrder(out, "shows cadm_positionmatch InContainer in flexmatchdata {brewbillid=7, employeeid=21}");
    }

    @Test
    void inf04DismissalShowsItsSectionAttachmentsAndCopies() {
        String out = openAudit("82", "child cadm_nominatetabview", "show");
        assertTrue(out.contains("visible true [dismissinfoflex]") && out.contains("layout of attachmentpanel {text=免职材料}")
                && out.contains("name=免职报告.pdf") && !out.contains("推荐表"), out);
        // The dismissal fills its copy fields, here type 401, position 301 and the reason.
        assertTrue(out.contains("appointtypecopy_id=401, dpositioncopy_id=301") && out.contains("appointreasoncopy=到龄"), out);
    }

    @Test
    void inf05MatchCardLightsAndReadOnlyDetail() {
        String out = openAudit("81", "child cadm_nominatetabview", "child cadm_positionmatch", "click matchdetail", "child", "show");
        assertTrue(out.contains("visible true [diplomamatch2]") && out.contains("visible true [agematch3]")
                && out.contains("visible true [knowledgematch1]") && out.contains("visible true [expmatch2]"), out);
        assertTrue(out.contains("employee_id=21, person_id=11, personposition_id=302, brewposition_id=301"), out);
        // Item 30 has no values, so its info and result cells stay empty.
        assertTrue(out.contains("itemkey=10, matchitem=学历, personinfo=本科, positioninfo=本科及以上, matchresult=10}")
                && out.contains("itemkey=20, matchitem=年龄, personinfo=38, positioninfo=35以下, matchresult=20}")
                && out.contains("itemkey=30, matchitem=知识, personinfo=, positioninfo=, matchresult=}"), out);
    }

    @Test
    void inf05NoMatchRecordHidesTheDetailButton() {
        String out = openAudit("82", "child cadm_nominatetabview", "child cadm_positionmatch", "show");
        assertTrue(out.contains("visible {matchdetail=false}"), out);
    }

    @Test
    void inf06ConfirmPageOffersTheSheetThenRunsOnTheValidRows() throws IOException {
        String out = run("user 1", "load common.json", "list cadm_nominatebill",
                "select 201 202 203 204 205 206 207 208 209 210", "op listdelete", "child", "click btnexport");
        assertTrue(out.contains("allnumlbl: text 共选择10条数据，其中：") && out.contains("fitnumlbl: text 7")
                && out.contains("nofitnumlbl: text 3") && out.contains("download /tmp/删除操作确认数据-"), out);
        String sheet = file(out, "download (\\S+)");
        // The header is followed by one line per selected row, which gives the 11 lines checked
        // below.
        assertTrue(sheet.startsWith("\"单据编号\",\"姓名\",\"工号\",\"拟任命岗位\",\"拟免职岗位\",\"任免状态\",\"任命提名状态\",\"是否可删除\",\"不可删除的原因\"\n"), sheet);
        assertTrue(sheet.contains("\"NB-203\",\"张三\",\"E001\",,,\"任免流程中\",\"已提交\",\"否\",\"只可删除暂存的单据\"")
                && sheet.contains("\"NB-210\",\"李四\",\"E002\",,,\"待任免\",\"暂存\",\"是\",\n") && sheet.split("\n").length == 11, sheet);
        run("click btnok");
        // After confirming, the applykind 10 rows left are 1, which was not selected, plus the
        // three refused rows 203, 206 and 209.
        assertTrue(run("query cadm_nominatebill id applykind=10").endsWith("{id=1}\n  cadm_nominatebill{id=203}\n"
                + "  cadm_nominatebill{id=206}\n  cadm_nominatebill{id=209}\n"));
    }

    @Test
    void inf06ClosingTheConfirmPageUnconfirmedRunsNothing() throws IOException {
        // Cancelling after the export deletes nothing, and both brew bills remain.
        String out = run("user 1", "load common.json", "list cadm_brewbill", "select 7 8", "op listdelete", "child", "click btnexport",
                "click btncancel", "query cadm_brewbill id");
        assertTrue(file(out, "download (\\S+)").contains("\"BR-8\",\"财务总监\",\"酝酿完成\",\"否\",\"酝酿完成的数据不能删除\""), out);
        assertTrue(out.endsWith("{id=7}\n  cadm_brewbill{id=8}\n"), out);
    }

    @Test
    void inf06RejectSheetShowsStaffNumbersAndTheReasonReachesTheRows() throws IOException {
        String out = run("user 1", "load common.json", "list cadm_appointaudit", "select 81 82 83", "op reject", "child",
                "click btnexport", "set details 资料不全", "click btnok", "query cadm_appointaudit id,appoauditstatus");
        String sheet = file(out, "download (\\S+)");
        assertTrue(sheet.contains("\"AA-1\",\"张三\",\"E001\",\"财务总监\",,\"任免流程中\",\"待审查\",\"是\",")
                && sheet.contains("\"AA-3\",\"张三\",\"E001\",\"财务总监\",,\"任免流程中\",\"审查完成\",\"否\",\"只可驳回待审查的单据。\""), sheet);
        assertTrue(out.contains("reasonlbl: text 驳回原因"), out);
        hasAnyOrder(out, "returns {iscofirm=true, details=资料不全}");
        assertTrue(out.endsWith("{id=81, appoauditstatus=0}\n  cadm_appointaudit{id=82, appoauditstatus=0}\n"
                + "  cadm_appointaudit{id=83, appoauditstatus=2}\n"), out);
    }
}
