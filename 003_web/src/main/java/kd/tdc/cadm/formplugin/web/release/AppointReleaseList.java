/*
 * Serves the appointment-release bill list. It shows only bills where the current user is a
 * handler and whose release status is neither NOT_TRIGGER nor DEL. Release runs in three steps:
 * beforeDoOperation cancels "listrelease" when any selected bill cannot be released,
 * afterDoOperation opens a modal release window, and closedCallBack for that window releases the
 * releasable bills. Reject and withdraw hand the selected bills to shared static form services,
 * which validate them and later handle the "_all"/"_part" dialog results. Selected bills are
 * always reloaded by primary key through the release application service rather than read from the
 * list rows.
 */
package kd.tdc.cadm.formplugin.web.release;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 任命发布（列表）
 */
public class AppointReleaseList extends HRCoreBaseBillList {

    /**
     * These services are static, so every instance of this list plugin shares one instance of
     * each. That is why the reject and withdraw services are locked while their selected bills are
     * set and validated.
     */
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);
    private static final ReleaseBillApplicationService releaseBillApplicationService = ServiceFactory.getService(ReleaseBillApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final AppointBatchRejectFormService rejectFormService = ServiceFactory.getService(AppointBatchRejectFormService.class);
    private static final AppointBatchWithdrawFormService withdrawFormService = ServiceFactory.getService(AppointBatchWithdrawFormService.class);

    /**
     * Release statuses hidden from the list by setFilter. Bills that were never triggered or are
     * marked deleted never appear here.
     */
    private static final List<String> statusList = Arrays.asList(ReleaseStatusEnum.NOT_TRIGGER.getNum(),
            ReleaseStatusEnum.DEL.getNum());

    /**
     * Operation key that closedCallBack invokes to test whether the user has the release
     * permission before releasing.
     */
    private static final String HAS_RELEASE_PERM = "hasreleaseperm";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds click listeners for the release, recall and reject buttons on top of the listeners
        // the base class registers.
        this.addClickListeners("release", "recallrelease", "reject");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // handler holds several users, so "in" on its base-data id matches any bill where the
        // current user is one of the handlers.
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("releasestatus", "not in", statusList);
        e.getQFilters().add(handlerFilter);
        e.getQFilters().add(statusFilter);
        // Sorts by release status ascending, and within the same status puts the newest bills
        // first.
        e.setOrderBy("releasestatus asc,createtime desc");
    }

    public void packageData(PackageDataEvent evt) {
        ColumnDesc source = (ColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        // Only the handler name column is reformatted; all other cells keep their default packaged
        // values.
        if ("handler.name".equals(fieldKey)) {
            cadmFormService.billListShowHandler(evt);
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Passes the person number column key to the common service, which adjusts the list
        // columns before they are built.
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Checks all or nothing: one unreleasable bill cancels the whole operation. For example,
        // if three bills are selected and one is not pending release, the error is shown and
        // logged, nothing is released, and afterDoOperation does not open the window because the
        // operation did not succeed.
        if ("listrelease".equals(operateKey)) {
            DynamicObject[] releaseArr = getSelectRows();
            //筛选出不可发布状态的单据
            List<String> statusNoOkList = Arrays.stream(releaseArr).filter(releaseBill ->
                            !ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus"))).
                    map(release -> release.getString("billno")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(statusNoOkList)) {
                String errorMess = ResManager.loadKDString("只能提交发布状态为待发布或待重新发布的拟任人。",
                        "AppointReleaseList_0", "tdc-cadm-formplugin");
                getView().showErrorNotification(errorMess);
                LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("发布", "AppointReleaseList_1", "tdc-cadm-formplugin"), errorMess);
                args.setCancel(true);
                return;
            }
        }
        if ("reject".equals(operateKey)) {
            // The shared service holds the exported bills as state, so setting them and validating
            // must happen under one lock. Otherwise another list could replace the selection
            // between the two calls.
            synchronized (rejectFormService) {
                rejectFormService.setExportBills(queryReleaseBills());
                rejectFormService.callValidatorBeforeDoOperation(args, "reject" ,this);
            }
        }
        if ("withdraw".equals(operateKey)) {
            DynamicObject[] releaseArr = getSelectRows();
            Set<String> batchNumSet = Arrays.stream(releaseArr).map(release -> release.getString("relsbatchnum")).collect(Collectors.toSet());
            // Bills from different release batches only raise a tip. The withdraw validation still
            // runs on all selected bills.
            if (!CollectionUtils.isEmpty(batchNumSet) && batchNumSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("您撤回的发布信息中包含不同批次的拟任人",
                        "AppointReleaseList_2", "tdc-cadm-formplugin"));
            }
            synchronized (withdrawFormService) {
                withdrawFormService.setExportBills(queryReleaseBills());
                withdrawFormService.callValidatorBeforeDoOperation(args, "withdraw" ,this);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Opens the release window only after "listrelease" passed the status check in
        // beforeDoOperation and the operation reported success.
        if ("listrelease".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.releaseCore();
        }
        if (operateKey.equals("reject") || operateKey.equals("withdraw")) {
            // Both reject and withdraw are refreshed through the reject service.
            rejectFormService.refreshAfterDoOperation(args, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        Map<String, Object> returnMap = CastUtils.castMap(closedCallBackEvent.getReturnData(), String.class);
        // Empty or missing return data, as when a dialog is closed without confirming, ends the
        // callback before any action-specific branch runs.
        if (CollectionUtils.isEmpty(returnMap)) {
            return;
        }

        if ("cadm_releasewindow".equals(actId)) {
            // Permission is tested by invoking an operation. A null result counts the same as a
            // failed one, and the release stops.
            OperationResult hasReleasePerm = getView().invokeOperation(HAS_RELEASE_PERM);
            if (hasReleasePerm == null ||  !hasReleasePerm.isSuccess()) {
                getView().showErrorNotification(ResManager.loadKDString("无“任命发布”的“发布”权限，请联系管理员。",
                        "AppointReleaseEdit_3", "tdc-cadm-formplugin"));
                return;
            }
            // The bills are reloaded after the window closes and their statuses are checked again.
            // Bills that are no longer releasable are reported by noticeMessage and left out of
            // the batch release; the rest are released with the values returned by the window.
            DynamicObject[] releaseArr = getSelectRows();
            List<Object> idList = Arrays.stream(releaseArr).map(dataEntity -> dataEntity.getLong("id")).
                    collect(Collectors.toList());
            DynamicObject[] dynamicObjects = releaseBillApplicationService.queryReleaseBills("id,billno,relsbatchnum,relsfilenum,releasetime,signer,signdate,relsprinttpl,releasestatus,modifytime,relsdealtime,subhandler,instanceid,billstatus", idList);
            // The notification runs before doReleaseForBatchBill, so its success count reflects
            // the status check only, not the outcome of the release itself.
            noticeMessage(dynamicObjects);
            DynamicObject[] releaseBills = Arrays.stream(dynamicObjects).filter(dynamicObject ->
                    ReleaseStatusEnum.canBeRelease(dynamicObject.getString("releasestatus"))
            ).toArray(DynamicObject[]::new);
            releaseBillApplicationService.doReleaseForBatchBill(releaseBills, returnMap);
            getView().invokeOperation("refresh");
        }

        if ("withdraw_all".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            withdrawFormService.withdrawAllCloseCallBack(returnMap, this);
        }
        if ("withdraw_part".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            withdrawFormService.withdrawPartCloseCallBack(returnMap, this);
        }
        if ("reject_all".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap, this);
        }
    }

    /**
     * 发布信息
     */
    private void noticeMessage(DynamicObject[] dynamicObjects) {
        // Splits the bills by whether their status can be released and reports the result in one
        // of three ways. If none fails, it shows a success notice. If exactly one fails, it shows
        // a single error. Otherwise it shows a summary with one line per failed bill number. For
        // example, 5 bills with 2 unreleasable give "5 in total, 3 succeeded, 2 failed". With 4
        // bills and 1 unreleasable, only the single error appears, although the caller still
        // releases the other 3.
        List<String> statusNotOk = Arrays.stream(dynamicObjects).filter(releaseBill ->
                        !ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus"))).
                map(release -> release.getString("billno")).collect(Collectors.toList());

        List<String> statusOk = Arrays.stream(dynamicObjects).filter(releaseBill ->
                        ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus"))).
                map(release -> release.getString("billno")).collect(Collectors.toList());
        String mess = ResManager.loadKDString("发布成功", "AppointReleaseList_3", "tdc-cadm-formplugin");
        if (CollectionUtils.isEmpty(statusNotOk)) {
            getView().showSuccessNotification(mess);
            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("发布", "AppointReleaseList_1", "tdc-cadm-formplugin"), mess);
            return;
        }
        int failedNum = statusNotOk.size();
        String errorMess = ResManager.loadKDString("只能提交发布状态为待发布或待重新发布的拟任人。",
                "AppointReleaseList_0", "tdc-cadm-formplugin");
        // The single-failure case shows the plain error message without the total/success/failure
        // summary.
        if (!CollectionUtils.isEmpty(statusNotOk) && failedNum == 1) {
            getView().showErrorNotification(errorMess);
            LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("发布", "AppointReleaseList_1", "tdc-cadm-formplugin"), errorMess);
            return;
        }
        List<String> errorMsgList = Lists.newArrayList();
        int total = dynamicObjects.length;
        int successNum = statusOk.size();
        String title = MessageFormat.format(ResManager.loadKDString("共{0}条单据，发布操作成功{1}条，失败{2}条", "AppointReleaseList_4", "tdc-cadm-formplugin"), total, successNum, failedNum);
        statusNotOk.forEach(billNo -> errorMsgList.add(billNo + ":" + errorMess));
        cadmFormService.showBosDefaultOperationResult(title, errorMsgList, this.getView());
        LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("发布", "AppointReleaseList_1", "tdc-cadm-formplugin"), title);
    }

    /**
     * Prepares and opens the modal release window for the selected bills. It does nothing when the
     * selection resolves to no bills.
     */
    private void releaseCore() {
        DynamicObject[] releaseArr = getSelectRows();
        if (HRArrayUtils.isEmpty(releaseArr)) {
            return;
        }
        // A new release batch number and a new file number are drawn from their code rules each
        // time the window opens. Both use the list's data entity and the current organization id.
        String releaseBatchId = CodeRuleServiceHelper.getNumber("cadm_appointrelease",
                getModel().getDataEntity(), String.valueOf(RequestContext.get().getOrgId()));
        String fileId = CodeRuleServiceHelper.getNumber("cadm_releasebasebill",
                getModel().getDataEntity(), String.valueOf(RequestContext.get().getOrgId()));

        FormShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cadm_releasewindow");
        showParameter.setCustomParam("releaseBatchId", releaseBatchId);
        showParameter.setCustomParam("fileId", fileId);
        List<String> billList = Arrays.stream(releaseArr).map(release -> release.getString("billno")).collect(Collectors.toList());
        List<Long> billIdList = Arrays.stream(releaseArr).map(release -> release.getLong("id")).collect(Collectors.toList());
        // Bill numbers and primary keys are passed as two lists in the same selection order.
        showParameter.setCustomParam("releaseIdList", billList);
        showParameter.setCustomParam("releasePkvalueList", billIdList);
        Map<String, Object> paramsMap = new HashMap<>(16);
        // Release time, signer, sign date and print template are prefilled only when exactly one
        // bill is selected. For several bills the map stays empty.
        if (releaseArr.length == 1) {
            paramsMap.put("releasetime", releaseArr[0].get("releasetime"));
            paramsMap.put("signer", releaseArr[0].get("signer"));
            paramsMap.put("signdate", releaseArr[0].get("signdate"));
            paramsMap.put("relsprinttpl", releaseArr[0].get("relsprinttpl"));
        }
        showParameter.setCustomParam("paramsMap", paramsMap);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the "cadm_releasewindow" branch in closedCallBack, or the
        // release never runs after the window closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cadm_releasewindow"));
        getView().showForm(showParameter);
    }

    /**
     * Loads the selected bills through getOriginalReleaseBillById. Each primary key is cast to
     * Long, so a non-Long key would throw ClassCastException.
     */
    private DynamicObject[] getSelectRows() {
        List<Long> pkIds = this.getSelectedRows().stream()
                .map(releaseBill -> (Long) releaseBill.getPrimaryKeyValue()).collect(Collectors.toList());
        return releaseBillApplicationService.getOriginalReleaseBillById("id,billno,releasestatus,relsbatchnum," +
                "person.number,person.name,releasetime,signer,signdate,relsprinttpl,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name", pkIds);
    }

    /**
     * Loads the same fields as getSelectRows but through queryReleaseBills with untyped keys. The
     * result is what the reject and withdraw services receive as their exported bills.
     */
    private DynamicObject[] queryReleaseBills() {
        List<Object> pkIds = this.getSelectedRows().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
        return releaseBillApplicationService.queryReleaseBills("id,billno,releasestatus,relsbatchnum," +
                "person.number,person.name,releasetime,signer,signdate,relsprinttpl,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name", pkIds);
    }
}
