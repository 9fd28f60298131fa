/*
 * List plugin for examine bills. It shows only bills whose handler includes the current user and
 * whose status is not in statusList, and it drives the start-examination and reject flows.
 * Starting an examination takes three steps: beforeDoOperation lets "donothing_startexam" through
 * for a single selected row, afterDoOperation looks up usable exam plans and opens
 * "cadm_startexam" as a modal form, and closedCallBack passes the chosen plan to the
 * "save_startexam" operation. Rejection goes through the reject form service. It receives the
 * selected bills before validation, handles the "reject_all" and "reject_part" dialog results, and
 * refreshes the list after "reject" or "save_startexam".
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamPlanTypeEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 【类简介】
 * 我的考察
 *
 */
public class ExamineBillList extends HRCoreBaseList {

    private static final Log LOG = LogFactory.getLog(ExamineBillList.class);

    private static final ExamineBillApplicationService examineBillApplicationService =
            ServiceFactory.getService(ExamineBillApplicationService.class);
    /**
     * Used here only to check whether collaboration records already exist for a bill before the
     * start form opens.
     */
    private static final ExamineBillApplicationService coopService =
            ServiceFactory.getService(ExamineBillApplicationService.class);

    /**
     * Static, so one instance is shared by every list using this plugin; beforeDoOperation locks
     * on it so that storing the selected bills and running its validator happen as one step.
     */
    private static final AppointBatchRejectFormService rejectFormService =
            ServiceFactory.getService(AppointBatchRejectFormService.class);

    private static final CadmFormService cadmFormService =
            ServiceFactory.getService(CadmFormService.class);

    /**
     * Status numbers that setFilter excludes: the NOT_TRIGGER and DEL examine statuses.
     */
    private static final List<String> statusList = Arrays
            .asList(ExamineStatusEnum.NOT_TRIGGER.getNumber(), ExamineStatusEnum.DEL.getNumber());
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);

    private static final ExamineFormService examineFormService =
            ServiceFactory.getService(ExamineFormService.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // Matches bills whose handler entries include the current user id.
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("examinestatus", "not in", statusList);
        e.getQFilters().add(handlerFilter);
        e.getQFilters().add(statusFilter);
        // Sorts by status number ascending, then newest first within each status.
        e.setOrderBy("examinestatus asc,createtime desc");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The return data is cast once for both reject branches; an empty map skips both
        // callbacks.
        Map<String, Object> returnMap = CastUtils.castMap(evt.getReturnData(), String.class);
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }
        // Result of the start form opened in afterDoOperation. If "examplan" was not returned, the
        // callback stops and no save runs.
        if ("startExamCloseCallBack".equals(actionId)) {
            Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
            if (!returnData.containsKey("examplan")) {
                return;
            }
            Object examPlanSourceVid = returnData.get("examplan");
            OperateOption option = OperateOption.create();
            // The plan value is passed as a string option variable for the save_startexam
            // operation, and afterDoOperation refreshes the list when that operation finishes.
            option.setVariableValue("examplan", examPlanSourceVid.toString());
            LOG.info(">>> invoke save_startexam");
            this.getView().invokeOperation("save_startexam", option);
        }
    }

    /**
     * Only the handler number column is reformatted; other columns keep their packaged values.
     */
    public void packageData(PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        if ("handler.number".equals(fieldKey)) {
            cadmFormService.billListShowHandler(eve);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Start examination works on exactly one bill. Zero or several selected rows cancel the
        // operation, which also keeps the get(0) in afterDoOperation pointing at the chosen bill.
        if ("donothing_startexam".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能单条启动考察。", "ExamineBillList_10", "tdc-cadm-formplugin",
                                new Object[0]));
                args.setCancel(true);
            }
        }
        if ("reject".equals(operateKey)) {
            synchronized (rejectFormService) {
                rejectFormService.setExportBills(this.getExamineBills());
                rejectFormService.callValidatorBeforeDoOperation(args, "reject", this);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs only when the single-row check passed and the operation succeeded, so the first
        // selected row is the bill to start.
        if ("donothing_startexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
            DynamicObject dataEntity = examineBillApplicationService.queryOne("nominatebill,org.id", primaryKeyValue);
            DynamicObject nominateBill = dataEntity.getDynamicObject("nominatebill");
            List<Long> planIds = examineBillApplicationService.queryExamPlanIds((Long) primaryKeyValue);
            // Narrows the bill's exam plan ids to those usable for its org as appointment exams.
            // An empty result shows a message and stops instead of opening the form.
            List<Long> ids = examineFormService
                    .getControlledExamPlanData(planIds, dataEntity.getLong("org.id"), ExamPlanTypeEnum.APPOINT_EXAM);
            if (CollectionUtils.isEmpty(ids)) {
                this.getView().showMessage(ResManager
                        .loadKDString("未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确", "ExamineBillList_1",
                                "tdc-cadm-formplugin", new Object[0]), MessageTypes.Image_m, null);
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            // The start form receives the nominate bill serialized to Base64, whether
            // collaboration already exists for this bill, the usable plan ids, the bill id and the
            // org id.
            parameter.setCustomParam("nominatebill", SerializationUtils.serializeToBase64(nominateBill));
            boolean isExist = coopService.isExistsByExamId((Long) primaryKeyValue);
            parameter.setCustomParam("isRestartExamCoop", isExist);
            parameter.setCustomParam("examplan", ids);
            parameter.setCustomParam("id", primaryKeyValue);
            parameter.setCustomParam("org", dataEntity.getLong("org.id"));
            parameter.setFormId("cadm_startexam");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the modal form calls closedCallBack with the action id
            // "startExamCloseCallBack".
            parameter.setCloseCallBack(new CloseCallBack(this, "startExamCloseCallBack"));
            this.getView().showForm(parameter);
        }
        // Both rejecting and saving a started examination refresh the list through the reject form
        // service.
        if ("reject".equals(operateKey) || "save_startexam".equals(operateKey)) {
            rejectFormService.refreshAfterDoOperation(args, this);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Delegates column setup, passing the person number field key.
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    /**
     * Loads the selected rows' bills by primary key with person, bill number, nominate bill
     * positions, appoint status and examine status fields, for handing to the reject form service.
     */
    private DynamicObject[] getExamineBills() {
        List<Object> pkIds =
                this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return examineBillApplicationService.queryExamineBillById(
                "id,person.name,person.number,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,"
                        + "examinestatus", pkIds);
    }

}
