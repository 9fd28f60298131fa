/*
 * Shows the review bills assigned to the current user, leaving out bills whose status is not
 * triggered or deleted, sorted by review status and then newest creation time. For the
 * start-review operation, afterDoOperation reloads each selected bill's stored status; if any bill
 * cannot be reviewed it shows and logs an error, and otherwise it opens the modal cadm_areview
 * form. closedCallBack then reports a cancel, a full success or a per-bill failure summary. For
 * reject, beforeDoOperation hands the selected bills to the shared reject form service for
 * validation, and afterDoOperation and the reject_all/reject_part callbacks pass the results back
 * to it. Every path except a cancel or a full success ends with a list refresh.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class ReviewBillList extends HRCoreBaseBillList {

    /**
     * Action id that links the close callback set in showReviewWindowForm to its branch in
     * closedCallBack.
     */
    private static final String A_REVIEW = "areview";

    /**
     * Service instances are static, so every open list shares them, including any state the reject
     * service keeps between calls.
     */
    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);

    private static final AppointBatchRejectFormService rejectFormService = ServiceFactory.getService(AppointBatchRejectFormService.class);

    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * Statuses removed from the list in setFilter.
     */
    private static final List<String> statusList = Arrays.asList(ReviewStatusEnum.NOT_TRIGGER.getReviewStatus(),ReviewStatusEnum.DEL.getReviewStatus());

    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);

    /**
     * Only the handler name column is handed to the shared form service to build its display
     * value; other columns keep their packaged values.
     */
    public void packageData(PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        if("handler.name".equals(fieldKey)){
            cadmFormService.billListShowHandler(eve);
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Passes the person number field key to the shared form service, which decides how the
        // list columns are set up.
        formCommonService.beforeCreateListColumns(args,"person.number");

    }

    /**
     * 列表查询前设置筛选项，只有被分配者才查询评议单
     * 1.过滤审核人ID=当前登录ID
     * 2.评议状态不为待触发，已删除
     * 3.排序以评议状态-升序，创建时间-降序
     *
     * @param setFilterEvent 筛选项
     */

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are kept, and the two filters below are appended to them rather than
        // replacing them.
        super.setFilter(setFilterEvent);
        // 只有被分配者才查询评议单
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        setFilterEvent.getQFilters().add(handlerFilter);
        setFilterEvent.getQFilters().add(new QFilter("reviewstatus", "not in", statusList));
        // With this order, bills are grouped by status value ascending, and within one status the
        // most recently created bill comes first.
        setFilterEvent.setOrderBy("reviewstatus asc,createtime desc");
    }
    /**
     * 操作执行前事件
     * 驳回操作前设置选中的评议单并执行校验
     *
     * @param args 操作执行前参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is expected to be a FormOperate; any other source would fail this cast.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("reject".equals(operateKey)) {
            // 校验执行驳回操作的数据
            synchronized (rejectFormService) {
                // Loads the selected bills with the person, position, appointment status and
                // review status fields the reject service works with.
                rejectFormService.setExportBills(this.getReviewBills());
                rejectFormService.callValidatorBeforeDoOperation(args,"reject",this);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 发起评议前校验评议状态
        if ("donothing_areview_list".equals(operateKey)) {

            // Keys are converted through toString, so any numeric key type ends up as a Long.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            List<Long> pkIds = Arrays.stream(primaryKeyValues).map(primaryKeyValue -> Long.valueOf(primaryKeyValue.toString())).collect(Collectors.toList());
            // Status is read from the stored bills rather than the list rows, so the check uses
            // current data.
            DynamicObject[] reviewBills = reviewBillApplicationService.getOriginalReviewBillById("id,reviewstatus", pkIds);
            // 仅能对待评议及评议中的单据进行处理
            boolean checkResult = Arrays.stream(reviewBills).anyMatch(reviewBill -> !ReviewStatusEnum.canReview(reviewBill.getString("reviewstatus")));
            if (checkResult) {
                String tipNotification = ResManager.loadKDString("只可对待评议、评议中状态的评议单发起评议。","ReviewBillList_0","tdc-cadm-formplugin");
                this.getView().showErrorNotification(tipNotification);
                String opName = ResManager.loadKDString("发起评议","ReviewBillList_1","tdc-cadm-formplugin");
                LogServiceHelper.addLog(this.getView(),opName,tipNotification);
            } else {
                this.showReviewWindowForm();
            }
        }
        // After a reject, the shared service decides how the list is updated.
        if (operateKey.equals("reject")) {
            rejectFormService.refreshAfterDoOperation(args,this);
        }
    }

    /**
     * 发起评议操作
     * 弹窗纳入页面
     */
    private void showReviewWindowForm() {
        IFormView view = this.getView();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_areview");
        Map<String, Object> customParam = Maps.newHashMap();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With no selected rows, the form is not opened at all.
        if (selectedRows.size() == 0) {
            return;
        }
        // The selected primary keys are sent to the review form as the "ids" custom parameter.
        customParam.put("ids",HRArrayUtils.objects2ArrayList(selectedRows.getPrimaryKeyValues()));
        showParameter.setCustomParams(customParam);

        // 设置返回事件
        showParameter.setCloseCallBack(new CloseCallBack(this, A_REVIEW));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 弹框关闭后操作
     * 1.评议单 发起评议弹框回调事件处理，刷新列表
     * 2.驳回全部事件/驳回部分事件 回调事件处理
     *
     * @param callBackEvent 弹框回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        IFormView view = this.getView();
        // The return data is read as a String-keyed map; a dialog closed without returning data
        // gives an empty map.
        Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(),String.class);
        String actionId = callBackEvent.getActionId();
        // 驳回操作弹框事件驳回全部
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectAllCloseCallBack(returnMap,this);
        }
        // 驳回操作弹框事件驳回部分
        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            rejectFormService.rejectPartCloseCallBack(returnMap,this);
        }
        // Only a close that returns no data or isClose = TRUE is handled. Other returns fall
        // through to the list refresh at the end.
        if (A_REVIEW.equals(actionId) && (CollectionUtils.isEmpty(returnMap) || Boolean.TRUE.equals(returnMap.get("isClose")))) {
            String opName = ResManager.loadKDString("发起评议","ReviewBillList_1","tdc-cadm-formplugin");
            // An empty return means the review dialog was closed without submitting: a cancel is
            // logged and the method returns without refreshing.
            if (CollectionUtils.isEmpty(returnMap)) {
                if (HRStringUtils.isNotEmpty(opName)) {
                    String cancelMessage = ResManager.loadKDString("取消发起评议操作成功。","ReviewBillList_2","tdc-cadm-formplugin");
                    LogServiceHelper.addLog(this.getView(),opName,cancelMessage);
                }
                return;
            }
            // The failed entries are strings and are placed directly into the error lines shown to
            // the user.
            Set<String> failedIds = CastUtils.castSet(returnMap.get("failedIds"), String.class);
            boolean isAllSuccess = CollectionUtils.isEmpty(failedIds);
            if (isAllSuccess) {
                String successNotification = ResManager.loadKDString("发起评议成功。","ReviewBillList_3","tdc-cadm-formplugin");
                view.showSuccessNotification(successNotification);
                // The refresh is followed by sendFormAction so the refreshed list reaches the
                // client.
                view.invokeOperation("refresh");
                view.sendFormAction(view);
                LogServiceHelper.addLog(this.getView(),opName,successNotification);
                // Returning here skips the second refresh at the end of the method.
                return;
            }
            // 错误提示单据编号，失败原因
            List<String> errorMsgList = Lists.newArrayList();
            List<String> billNoList = new ArrayList<>(failedIds);
            String tipNotification = ResManager.loadKDString("只可对待评议、评议中状态的评议单发起评议。","ReviewBillList_0","tdc-cadm-formplugin");
            // Each failed entry becomes one line of the form "entry:message".
            billNoList.forEach(billNo -> errorMsgList.add(billNo + ":" + tipNotification));
            int total = this.getSelectedRows().size();
            int failedNum = failedIds.size();
            // Counts come from the current selection, for example 5 selected with 2 failed gives a
            // title saying 5 in total, 3 succeeded and 2 failed.
            int successNum = total - failedNum;
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条单据，发起评议操作成功{1}条，失败{2}条","ReviewBillList_4","tdc-cadm-formplugin"), total,
                    successNum, failedNum);
            // Shows the title and the per-bill error lines in the standard operation result
            // dialog.
            cadmFormService.showBosDefaultOperationResult(title, errorMsgList, view);
            LogServiceHelper.addLog(this.getView(),opName,errorMsgList.toString());
        }
        // Reached after reject callbacks, partial failures and unmatched action ids, so the list
        // is refreshed in every case except the cancel and full-success returns.
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    /**
     * 根据id查询评议单编号列表
     * @param failedIds id集合
     * @return 批量操作异常提示的单据集合
     */
    private List<String> getBillNoList(Set<Long> failedIds) {
        // Queries only billno for the given ids and returns the bill numbers in the order the
        // query returns them.
        DynamicObject[] reviewBills = reviewBillApplicationService.getOriginalReviewBillById("billno", new ArrayList<>(failedIds));
        return Arrays.stream(reviewBills).map(reviewBill -> reviewBill.getString("billno")).collect(Collectors.toList());
    }

    /**
     * 获取选择行列表数据id值查询数据集合
     * @return 被驳回的评议单信息
     */
    private DynamicObject[] getReviewBills() {
        // Each selected row's primary key is cast straight to Long, so the keys must already be
        // Long values.
        List<Long> pkIds = this.getSelectedRows().stream().map(value -> (Long) value.getPrimaryKeyValue()).collect(Collectors.toList());
        return reviewBillApplicationService.queryReviewBillById("person.name,person.number,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,reviewstatus", pkIds);
    }
}
