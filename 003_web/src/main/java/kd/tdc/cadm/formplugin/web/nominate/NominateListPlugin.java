/*
 * Lists nomination bills of the appoint kind only, sorted by appoint status and then newest first.
 * The "tblnew" and "tblquicknew" buttons save their key in the page cache. When either succeeds,
 * the real "new" operation runs, and beforeShowBill passes the saved key to the opened bill as
 * "applytype". Terminate, unsubmit and delete each go through a batch form service. Validators run
 * before every operation, terminate and unsubmit refresh the list afterwards, and confirm or close
 * callbacks are routed to the matching service by their id.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 任免单列表插件
 */
public class NominateListPlugin extends HRCoreBaseBillList {
    /**
     * Queries nomination bills by id with a caller-given field list.
     */
    private static final NominateApplicationService nominateApplicationService =
            ServiceFactory.getService(NominateApplicationService.class);

    /**
     * 批量删除操作的表单服务
     */
    private static final AppointBatchDeleteFormService deleteFormService =
            ServiceFactory.getService(AppointBatchDeleteFormService.class);
    /**
     * 批量终止操作的表单服务
     */
    private static final AppointBatchTerminateFormService terminateFormService =
            ServiceFactory.getService(AppointBatchTerminateFormService.class);
    /**
     * 批量撤销操作的表单服务
     */
    private static final AppointBatchUnSubmitFormService unSubmitFormService =
            ServiceFactory.getService(AppointBatchUnSubmitFormService.class);

    /**
     * Supplies the shared column setup that hides the privacy number in the person number column.
     */
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);

    /**
     * Page cache key that holds the key of the last new button pressed.
     */
    private static final String ADD_BILL = "addBill";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 只查询任命单
        QFilter applyKindFilter = new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber());

        // Added to the event's own filter list, so it applies on top of whatever filters
        // super.setFilter set.
        e.getQFilters().add(applyKindFilter);
        e.setOrderBy("appointstatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 设置列表隐私号码
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 使用缓存暂存操作的按钮，为单据重新new时使用
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // Reads the button key cached in beforeDoOperation, so the bill form learns which new
        // button opened it.
        e.getParameter().setCustomParam("applytype", pageCache.get(ADD_BILL));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // A新增按钮/B快速新增按钮 加入缓存
        if (HRStringUtils.equals(operateKey, "tblnew") || HRStringUtils.equals(operateKey, "tblquicknew")) {
            // Cached before the operation runs, because the later "new" call opens the bill and
            // triggers beforeShowBill, which reads this key.
            pageCache.put(ADD_BILL, operateKey);
        }
        // All three validators run for every operation, and each is given the operate key it is
        // tied to together with the event.
        terminateFormService.callValidatorBeforeDoOperation(args, "terminate", this);
        unSubmitFormService.callValidatorBeforeDoOperation(args, "unsubmit", this);
        deleteFormService.callValidatorBeforeDoOperation(args, "listdelete", this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        boolean newTbl = HRStringUtils.equals(operateKey, "tblnew") || HRStringUtils.equals(operateKey, "tblquicknew");
        // 调真正的new
        if (newTbl && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("new");
        }

        // Both terminate and unsubmit refresh through the terminate service.
        if (operateKey.equals("terminate") || operateKey.equals("unsubmit")) {
            terminateFormService.refreshAfterDoOperation(args, this);
        }
    }

    /**
     * 获取任免单信息，不包括流程记录及异动明细
     *
     * @return 任免单集合
     */
    private DynamicObject[] getNominateBills() {
        // Each primary key is converted to Long through its string form, as the query service
        // expects.
        List<Long> pkIds = getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());

        return nominateApplicationService.queryNominateBillsByIds("person,employee,billno,aposition,dposition,appointstatus,nominatestatus", pkIds);
    }

    /**
     * 当前插件打开的弹框关闭后回调
     *
     * @param messageBoxClosedEvent 弹框关闭事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 撤销
        if (callBackId.equals("unsubmit") && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            unSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    /**
     * 当前插件打开的弹框关闭后回调
     *
     * @param closedCallBackEvent 弹框关闭事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the dialog was closed without data, so none of the branches below
        // run.
        if (returnData == null) {
            return;
        }
        // 终止
        if (actionId.equals("cadm_termination")) {
            terminateFormService.doTerminateAllCloseCallBack(returnData, this);
        }
        // 终止
        if (actionId.equals("terminate")) {
            terminateFormService.doTerminatePartCloseCallBack(returnData, this);
        }
        // 撤销
        if (actionId.equals("unsubmit")) {
            unSubmitFormService.doOperationClosedCallBack(returnData, "unsubmit", this);
        }
        // 删除
        if (actionId.equals("listdelete")) {
            // Deletion results go back to the delete service together with the "listdelete" key.
            deleteFormService.doOperationClosedCallBack(returnData, "listdelete", this);
        }
    }
}
