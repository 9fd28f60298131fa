/*
 * Lists the audit bills for the current user and routes batch rejection through a shared reject
 * form service. The filter keeps only bills whose handlers include the current user and whose
 * status is neither not-triggered nor deleted. Results are ordered by status, then newest first.
 * On "reject", the selected bills are loaded and handed to the reject service, which validates the
 * operation before it runs and refreshes the list afterwards. Results for whole or partial
 * rejection come back through closedCallBack under the action ids "reject_all" and "reject_part".
 * The handler column cells and the person number column are formatted by other shared services.
 */
package kd.tdc.cadm.formplugin.web.appointaudit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class AppointAuditList extends HRCoreBaseList {
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final AuditBillApplicationService auditApplicationService = ServiceFactory.getService(AuditBillApplicationService.class);
    private static final AppointBatchRejectFormService rejectFormService = ServiceFactory.getService(AppointBatchRejectFormService.class);
    /**
     * Statuses hidden from the list; setFilter excludes them with "not in".
     */
    private final static List<String> statusList = Arrays.asList(
            AppointAuditStatusEnum.NOT_TRIGGER.getNumber(),
            AppointAuditStatusEnum.DEL.getNumber());
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);
    @Override
    public void setFilter(SetFilterEvent e) {
        // "in" with the single current user id matches bills whose multi-value handler field
        // contains that user.
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("appoauditstatus", "not in", statusList);
        e.getQFilters().add(handlerFilter);
        e.getQFilters().add(statusFilter);
        // Ascending status groups bills by status code, and within each group the newest created
        // bill comes first.
        e.setOrderBy("appoauditstatus asc,createtime desc");
    }

    /**
     * Runs once per cell. Only the handler.number column is rewritten by the form service; all
     * other columns keep their packaged values.
     */
    public void packageData(PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        if ("handler.number".equals(fieldKey)){
            cadmFormService.billListShowHandler(eve);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("reject".equals(operateKey)){
            // The reject service is one static instance shared by every list view, and
            // setExportBills stores the selection on it before validation reads it. Locking on it
            // keeps another view's selection from being swapped in between the two calls.
            synchronized (rejectFormService) {
                rejectFormService.setExportBills(getAuditBills());
                rejectFormService.callValidatorBeforeDoOperation(args,"reject",this);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("reject")){
            // Refresh after the operation is delegated to the reject service, and only for the
            // reject key.
            rejectFormService.refreshAfterDoOperation(args,this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Return data is cast to a string-keyed map. An empty map skips both callbacks, so a
        // dialog closed without data changes nothing.
        Map<String, Object> returnMap = CastUtils.castMap(evt.getReturnData(), String.class);
        // 驳回全部回调
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)){
            rejectFormService.rejectAllCloseCallBack(returnMap,this);
        }
        // 驳回部分回调
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)){
            rejectFormService.rejectPartCloseCallBack(returnMap,this);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Column setup is delegated, with "person.number" passed as the field key.
        formCommonService.beforeCreateListColumns(args,"person.number");
    }
    /**
     * 获取选中的任命审核单据
     * @return 任命审核单据数组
     */
    private DynamicObject[] getAuditBills() {
        // Primary keys are collected in selection order. The query loads only the listed fields,
        // including the nominate bill's positions and appointment status, for the reject service
        // to use.
        List<Object> pkIds = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return auditApplicationService.queryAuditBillById("id,person.name,person.number,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,appoauditstatus", pkIds);
    }
}
