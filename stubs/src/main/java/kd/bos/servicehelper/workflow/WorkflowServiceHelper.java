// Stand-in for the platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: a bill's workflow is the stored wf_task
// rows whose businesskey is the bill's id; each row is one approver's task, state pending, handled, withdrawn or terminated.
// A submit starts it: one pending task per approver that the stored sa_wfapprover rows (formid, approver) name for the form.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkflowServiceHelper {

    private static final String TASK = "wf_task";
    private static final String APPROVER = "sa_wfapprover";

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> approvers = new ArrayList<>();
        for (DynamicObject task : tasks(businessKey)) {
            if ("pending".equals(task.getString("state")) && !approvers.contains(task.getLong("approver_id"))) {
                approvers.add(task.getLong("approver_id"));
            }
        }
        return approvers;
    }

    /**
     * Takes the bill's running workflow back: refused when no task is pending or a task was already handled.
     */
    public static void withdraw(DynamicObject bill) {
        List<DynamicObject> tasks = tasks(String.valueOf(bill.getPkValue()));
        boolean pending = false;
        for (DynamicObject task : tasks) {
            if ("handled".equals(task.getString("state"))) {
                throw new IllegalStateException("workflow of bill " + bill.getPkValue() + " has a handled task, cannot withdraw");
            }
            pending |= "pending".equals(task.getString("state"));
        }
        if (!pending) {
            throw new IllegalStateException("bill " + bill.getPkValue() + " has no running workflow");
        }
        setState(tasks, "withdrawn");
    }

    /**
     * The action of the stand-in operation type termworkflow: ends the running workflow of each bill.
     */
    public static void terminate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            setState(tasks(String.valueOf(bill.getPkValue())), "terminated");
        }
    }

    /**
     * The workflow start of the stand-in operation type submit: a new pending task for each approver named for the
     * form; with none named the bill has no workflow.
     */
    public static void start(String formId, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject approver : Store.all(APPROVER)) {
                if (formId.equals(approver.getString("formid"))) {
                    DynamicObject task = new HRBaseServiceHelper(TASK).generateEmptyDynamicObject();
                    task.set("businesskey", String.valueOf(bill.getPkValue()));
                    task.set("approver", approver.getLong("approver_id"));
                    task.set("state", "pending");
                    Store.save(task);
                }
            }
        }
    }

    private static void setState(List<DynamicObject> tasks, String state) {
        for (DynamicObject task : tasks) {
            if ("pending".equals(task.getString("state"))) {
                task.set("state", state);
                Store.save(task);
            }
        }
    }

    private static List<DynamicObject> tasks(String businessKey) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject task : Store.all(TASK)) {
            if (businessKey.equals(task.getString("businesskey"))) {
                tasks.add(task);
            }
        }
        return tasks;
    }
}
