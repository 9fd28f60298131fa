/*
 * Sends one activity message per test through ActivityConsumer and checks what it leaves behind:
 * the activity bill's status, handlers and workflow instance, the hrcs task's binding back to the
 * bill, and the cadm_db message to the handlers. trigger builds the message and the follow-up
 * queries from its arguments, so the bill, activity, task and nomination ids must match rows in
 * actv.json. assertTriggered holds the checks that every successful trigger shares. The remaining
 * tests cover the live-cooperation exam case, messages that change nothing, and an unknown form
 * key that makes the run throw.
 */
package kd.tdc.cadm.formplugin.web.actv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tdc.cadm.formplugin.web.JobTestSupport;

/**
 * Jobs MQ-01..MQ-06: the workflow reaches an activity of a submitted nomination and the message consumer triggers the
 * activity bill (status, handlers, task id), tells the handlers (cadm_db) and binds the hrcs task to the bill.
 */
class ActvJobsTest extends JobTestSupport {

    /**
     * The trailing space separates the class name from the JSON body that trigger appends, so the
     * script line reads as the consumer followed by its message.
     */
    private static final String CONSUMER = "mq kd.tdc.cadm.bussiness.actv.ActivityConsumer ";

    /** Delivers the message and prints the bill, the hrcs task and the messages. */
    private String trigger(String form, String select, long bill, long activity, long task, long nominate) {
        // The JSON is built by plain concatenation with no escaping, so form must not contain
        // quotes. The bill query selects by the bill id and the hrcs_activityins query selects by
        // the task id, so a task row is printed even when nothing bound it, showing
        // bindbizbillid=0.
        return run("user 1", "load actv.json",
                CONSUMER + "{\"activityId\":" + activity + ",\"instanceId\":" + task + ",\"bizBillId\":" + nominate
                        + ",\"bindBizKey\":\"" + form + "\"}",
                "query " + form + " id," + select + ",handleridtxt,instanceid id=" + bill,
                "query hrcs_activityins bindbizbillid id=" + task, "query wf_msg contenturl,userids templatenumber=cadm_db");
    }

    private static void assertTriggered(String out, String form, String billRow, long bill, long task) {
        assertTrue(out.contains("  acked\n"), out);
        assertTrue(out.contains(form + "{id=" + bill + ", " + billRow + ", handleridtxt=1,2, instanceid=" + task + "}"), out);
        assertTrue(out.contains("hrcs_activityins{bindbizbillid=" + bill + "}"), out);
        assertTrue(out.contains("wf_msg{contenturl=http://127.0.0.1:8080?formId=" + form + "&formPkId=" + bill
                + ", userids=1,2}"), out);
    }

    @Test
    void mq01ReviewActivityTriggersTheReviewBill() {
        String out = trigger("cadm_reviewbill", "reviewstatus,billstatus", 601, 71, 9001, 1);
        assertTriggered(out, "cadm_reviewbill", "reviewstatus=1, billstatus=A", 601, 9001);
    }

    @Test
    void mq02AuditActivityTriggersTheAuditBill() {
        String out = trigger("cadm_appointaudit", "appoauditstatus", 602, 72, 9002, 1);
        assertTriggered(out, "cadm_appointaudit", "appoauditstatus=1", 602, 9002);
    }

    @Test
    void mq03ExamActivityTriggersTheExamBillToBeExaminedWhenNoLiveCooperation() {
        // With nomination 1 there is no live cooperation, and the exam bill lands at status 10.
        String out = trigger("cadm_examinebill", "examinestatus", 603, 73, 9003, 1);
        assertTriggered(out, "cadm_examinebill", "examinestatus=10", 603, 9003);
    }

    @Test
    void mq03LiveCooperationPutsTheExamBillInExamination() {
        // Nomination 2 puts the exam bill at status 20 with handler 1 only, so the shared check,
        // which expects handlers 1,2, would fail here and the row is matched directly.
        String out = trigger("cadm_examinebill", "examinestatus", 613, 73, 9007, 2);
        assertTrue(out.contains("cadm_examinebill{id=613, examinestatus=20, handleridtxt=1, instanceid=9007}"), out);
    }

    @Test
    void mq04PublicityActivityTriggersThePublicityBill() {
        String out = trigger("cadm_publicity", "pubstatus", 604, 74, 9004, 1);
        assertTriggered(out, "cadm_publicity", "pubstatus=1", 604, 9004);
    }

    @Test
    void mq05ReleaseActivityTriggersTheReleaseBill() {
        String out = trigger("cadm_appointrelease", "releasestatus", 605, 75, 9005, 1);
        assertTriggered(out, "cadm_appointrelease", "releasestatus=1", 605, 9005);
    }

    @Test
    void mq06SignOffActivityTriggersTheIssueBill() {
        String out = trigger("cadm_appointissue", "issuestatus", 606, 76, 9006, 1);
        // The issue bill goes to 20 when triggered; the second case in messagesThatTriggerNothing
        // shows the same bill keeping 10 when the activity does not match.
        assertTriggered(out, "cadm_appointissue", "issuestatus=20", 606, 9006);
    }

    @Test
    void messagesThatTriggerNothing() {
        // Nomination 3 is denied: bill 631 keeps status 0, no handlers and instance 0, its task
        // stays unbound and no wf_msg row is written.
        String out = trigger("cadm_reviewbill", "reviewstatus", 631, 71, 9001, 3);
        assertTrue(out.contains("  denied\n") && out.contains("cadm_reviewbill{id=631, reviewstatus=0, handleridtxt=, instanceid=0}")
                && out.contains("hrcs_activityins{bindbizbillid=0}") && !out.contains("wf_msg{"), out);
        // Activity 99 is acked, yet bill 606 stays at issuestatus 10, the task stays unbound and
        // no message is sent.
        out = trigger("cadm_appointissue", "issuestatus", 606, 99, 9006, 1);
        assertTrue(out.contains("  acked\n") && out.contains("issuestatus=10") && out.contains("hrcs_activityins{bindbizbillid=0}")
                && !out.contains("wf_msg{"), out);
        // The expected text is read from the cause, because the consumer's failure reaches the
        // test wrapped in the IllegalStateException thrown by run.
        IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> run(CONSUMER
                + "{\"activityId\":71,\"instanceId\":9001,\"bizBillId\":1,\"bindBizKey\":\"cadm_unknown\"}"));
        assertEquals("cadm_unknown对应的服务实现未找到", unknown.getCause().getMessage());
    }
}
