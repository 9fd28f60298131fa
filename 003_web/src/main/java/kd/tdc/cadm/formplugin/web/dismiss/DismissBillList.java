/*
 * List of appointment bills limited to dismissals. setFilter keeps only rows whose applykind is
 * DISMISS, and both the F7 filter and the column filter on appointment type restrict the choices
 * to group DISMISS_GROUP_ID. A quick-dismissal flag travels through the page cache:
 * beforeDoOperation sets "applytype" to "1", a successful quickdismiss or newdismiss then invokes
 * "new", and beforeShowBill copies the flag into the opened bill's parameters and removes it. The
 * terminate, unsubmit and delete flows are handed to three form services, which are called before
 * the operation, on confirmation and when their pop-ups close.
 */
package kd.tdc.cadm.formplugin.web.dismiss;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.DismissBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;

public class DismissBillList extends HRCoreBaseList {
    private static final DismissBillApplicationService dismissBillApplicationService = ServiceFactory.getService(DismissBillApplicationService.class);
    private static final AppointBatchDeleteFormService deleteFormService = ServiceFactory.getService(AppointBatchDeleteFormService.class);
    private static final AppointBatchTerminateFormService terminateFormService = ServiceFactory.getService(AppointBatchTerminateFormService.class);
    private static final AppointBatchUnSubmitFormService unSubmitFormService = ServiceFactory.getService(AppointBatchUnSubmitFormService.class);
    private static final String LIST_FIELD_PERSONNUMBER = "person.number";
    // 免职类型分组ID，用于过滤任免类型
    public static final long DISMISS_GROUP_ID = 1472620455524432896L;

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("appointtype.id".equals(fieldName)) {
            // The F7 filter and the column filter (filterColumnSetFilter) both limit appointment
            // types to the dismissal group. They are matched on different keys: appointtype.id
            // here and appointtype.name there.
            QFilter qFilter = new QFilter("group.id", "=", DISMISS_GROUP_ID);
            args.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if (fieldName.equals("appointtype.name")) {
            QFilter qFilter = new QFilter("group.id", "=", DISMISS_GROUP_ID);
            args.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter dismissFilter = new QFilter("applykind", "=", ApplyKindEnum.DISMISS.getNumber());
        e.addCustomQFilter(dismissFilter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String isQuickDismiss = this.getPageCache().get("applytype");
        // The flag is consumed once: it is passed to this bill and then removed, so later bills
        // opened from the list do not carry it. A bill opened after newdismiss finds no flag and
        // gets no applytype.
        if (!HRStringUtils.isEmpty(isQuickDismiss)) {
            e.getParameter().setCustomParam("applytype", isQuickDismiss);
            this.getPageCache().remove("applytype");
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        // Columns are fixed from the first one up to and including the person.number column, and
        // the loop then stops. For example, with billno, person.name, person.number and org, the
        // first three are fixed. If no column is person.number, every column is fixed.
        for (IListColumn column : columns) {
            column.setFixed(true);
            String listFieldKey = column.getListFieldKey();
            if (listFieldKey.equals(LIST_FIELD_PERSONNUMBER)) {
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.equals("quickdismiss")) {
            this.getPageCache().put("applytype", "1");
        }
        // Each service is given the operation arguments together with the operation key it
        // handles: terminate, unsubmit or listdelete.
        terminateFormService.callValidatorBeforeDoOperation(args, "terminate", this);
        unSubmitFormService.callValidatorBeforeDoOperation(args, "unsubmit", this);
        deleteFormService.callValidatorBeforeDoOperation(args, "listdelete", this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ((operateKey.equals("quickdismiss") || operateKey.equals("newdismiss"))
                && operationResult != null && operationResult.isSuccess()) {
            // Running "new" opens the bill through beforeShowBill, which is where the cached
            // applytype flag is read.
            this.getView().invokeOperation("new");
        } else if (operateKey.equals("quickdismiss")) {
            // A quick dismissal that did not succeed opens no bill, so its flag is dropped here.
            this.getPageCache().remove("applytype");
        }
        // Both terminate and unsubmit refresh the list through terminateFormService.
        if (operateKey.equals("terminate") || operateKey.equals("unsubmit")) {
            terminateFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("unsubmit")) {
            // Only a Yes answer to the unsubmit confirmation continues; any other answer does
            // nothing.
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                unSubmitFormService.doOperationConfirmCallBack(this);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A pop-up that closes without returning data triggers none of the callbacks below.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // Return data is routed by action id: cadm_termination to doTerminateAllCloseCallBack,
        // terminate to doTerminatePartCloseCallBack, and unsubmit and listdelete to their own
        // services.
        if (actionId.equals("cadm_termination")) {
            terminateFormService.doTerminateAllCloseCallBack(returnData, this);
        }
        if (actionId.equals("terminate")) {
            terminateFormService.doTerminatePartCloseCallBack(returnData, this);
        }
        if (actionId.equals("unsubmit")) {
            unSubmitFormService.doOperationClosedCallBack(returnData, "unsubmit", this);
        }
        if (actionId.equals("listdelete")) {
            deleteFormService.doOperationClosedCallBack(returnData, "listdelete", this);
        }
    }
}
