/*
 * Handles the probation-confirmation bill list, acting on a fixed set of operation keys only after
 * the operation itself succeeds. The launch key opens a window straight away. The finish and stop
 * keys require exactly one selected bill in an allowed status and then open a dialog with a
 * CloseCallBack whose action id is the operation key. closedCallBack uses that id and the dialog's
 * success flag to complete or terminate the bill through the application service, then refreshes
 * the list. The callback reads the bill key from the current selection again, so the single
 * selected row is shared state between the two steps.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 转正单列表
 */
public class ExpedBillList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(ExpedBillList.class);
    /**
     * The four keys afterDoOperation acts on; closedCallBack checks the same list but skips
     * donothing_exped, whose window is opened without a callback.
     */
    private static final List<String> operateKeyList =
            Lists.newArrayList("donothing_exped", "donothing_stopexped", "donothing_finishexped", "donothing_apply");
    private static final TenureApplicationService tenureService =
            ServiceFactory.getService(TenureApplicationService.class);
    private static final ExpedBillApplicationService expedService =
            ServiceFactory.getService(ExpedBillApplicationService.class);
    private static final TenureFormService TENURE_FORM_SERVICE =
            FormServiceFactory.getService(TenureFormService.class);
    private static final FormCommonService formCommonService =
            FormServiceFactory.getService(FormCommonService.class);

    /**
     * Column setup is delegated to the shared form service, which is given the person number field
     * path.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Any key outside the list, or an operation that did not succeed, leaves the list alone
        // after the superclass handling.
        if (operateKeyList.contains(operateKey) && args.getOperationResult().isSuccess()) {
            if ("donothing_exped".equals(operateKey)) {   // 发起转正考察
                Map<String, Object> params = Maps.newHashMap();
                // The launch window gets an empty parameter map, and the early return means it
                // opens without any row being selected.
                TENURE_FORM_SERVICE.showExploreWindow(this.getView(), params);
                return;
            }

            // From here on every key needs exactly one selected row: zero rows and more than one
            // row each show their own error and stop.
            if (this.getSelectedRows().isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择要执行操作的数据。", "ExpedBillList_2",
                                "tdc-cadm-formplugin", new Object[0]));
                return;
            }

            // 不支持批量操作
            if (this.getSelectedRows().size() > 1) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("不可批量操作数据", "ProbationManageList_3",
                                "tdc-cadm-formplugin", new Object[0]));
                return;
            }

            // The single row's primary key loads only tenure and expedstatus from the bill, and
            // the bill's tenure id then loads the tenure fields, of which person.name is used
            // below for termination.
            Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
            DynamicObject expedBill = expedService.queryExpedOriOneById("tenure,expedstatus", primaryKeyValue);
            String expedStatus = expedBill.getString("expedstatus");
            DynamicObject tenureDy =
                    tenureService.queryTenureOriginalOneById("person,person.name,prepositivedate,expedcoopratio,positivestatus,expedstatus,realstartdate,extenuredate",
                            expedBill.getLong("tenure"));
            // Finish and stop share one status rule: only the to-be-examined and in-examination
            // numbers pass, so any other status, including a missing one, shows an error and opens
            // no dialog.
            if ("donothing_finishexped".equals(operateKey)) {   // 完成转正考察

                // 待启动、考察中状态才能执行完成考察
                if (!(ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus) ||
                        ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("只可对待启动、考察中的数据执行完成考察操作。",
                                    "ProbationManageList_1", "tdc-cadm-formplugin",
                                    new Object[0]));
                    return;
                }
                // The callback's action id is the operation key, which is how closedCallBack picks
                // the completion branch when the finish window closes.
                TENURE_FORM_SERVICE.showFinishWindow(this.getView(), primaryKeyValue,
                        new CloseCallBack(this, operateKey));
            } else if ("donothing_stopexped".equals(operateKey)) {  // 终止转正考察

                // 待启动、考察中状态才能终止转正考察
                if (!(ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus) ||
                        ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("只可对待启动、考察中的数据执行终止考察操作。",
                                    "ProbationManageList_2", "tdc-cadm-formplugin",
                                    new Object[0]));
                    return;
                }
                // The terminate dialog gets the person's name from the tenure and reports back
                // through the same kind of callback keyed by the stop key.
                TENURE_FORM_SERVICE.showTerminateWindow(this.getView(), tenureDy.get("person.name"),
                        new CloseCallBack(this, operateKey));
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        String actionId = callBackEvent.getActionId();
        // Only the finish and stop callbacks do work here; the launch key is filtered out even
        // though it is in the list.
        if (!"donothing_exped".equals(actionId) && operateKeyList.contains(actionId)) {
            Object returnData = callBackEvent.getReturnData();
            if ("donothing_finishexped".equals(actionId) && returnData instanceof Map) { // 完成操作
                // The returned map's success entry is cast to Boolean and unboxed; a return value
                // that is not a Map skips this branch entirely.
                Boolean success = (Boolean) ((Map) returnData).get("success");
                if (success) {
                    // The bill is taken from the first selected key at callback time, not from the
                    // event, and its tenure id comes from a fresh query.
                    Object primaryKeyValue = this.getSelectedRows().getPrimaryKeyValues()[0];
                    DynamicObject expedBill = expedService.queryExpedOriOneById("tenure", primaryKeyValue);
                    // Completion passes no reason, only the status, the tenure id and the bill key
                    // cast to Long.
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null,
                            expedBill.getLong("tenure"), (Long) primaryKeyValue);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("完成考察操作成功。", "ExpedBillList_0",
                                    "tdc-cadm-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }
            }
            if ("donothing_stopexped".equals(actionId) && returnData instanceof Map) {  // 终止考察
                Boolean success = (Boolean) ((Map) returnData).get("success");
                if (success) {
                    Object primaryKeyValue = this.getSelectedRows().getPrimaryKeyValues()[0];
                    DynamicObject expedBill = expedService.queryExpedOriOneById("tenure", primaryKeyValue);
                    // Termination passes the dialog's terminatereason entry as the reason, next to
                    // the bill's tenure id and its key cast to Long.
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED,
                            ((Map) returnData).get("terminatereason"), expedBill.getLong("tenure"),
                            (Long) primaryKeyValue);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("终止考察操作成功。", "ExpedBillList_1",
                                    "tdc-cadm-formplugin", new Object[0]));
                    // The refresh reloads the list so the changed status shows up.
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }
}
