/*
 * Drives the review bill edit form, which shows a bill's co-handler rows and lets a handler start
 * a review or urge a co-handler who has not yet acted. Before opening, preOpenForm reloads the
 * stored bill and refuses access when the bill is not yet triggered or the current user is not
 * among its handlers. When data is bound and after each save, updateShowEntry rebuilds the
 * read-only coopershowentry grid from the stored cooperateentry rows. Clicking the urge link
 * checks that the bill and co-handler statuses still match the stored ones and enforces a cooldown
 * before calling sendUrgeMessage. Starting a review opens a modal form, and closedCallBack reports
 * its result and refreshes the view.
 */
package kd.tdc.cadm.formplugin.web.review;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * @Description 评议单编辑界面表单插件
 */
public class ReviewBillEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener {

    /**
     * 发起评议
     */
    private static final String A_REVIEW = "areview";

    /**
     * The urge cooldown in seconds: 60 * 30 = 1800, so the cooldown enforced below is 30 minutes
     * (1 800 000 ms).
     */
    private static final int URGE_INTERVAL_SECONDS = 60 * 30;

    /**
     * Shared by every form instance, since the field is static; it is used to reread stored bills
     * and help bills and to record send times.
     */
    private static final ReviewBillApplicationService reviewBillApplicationService =
        ServiceFactory.getService(ReviewBillApplicationService.class);

    /**
     * Builds the templated header, person card and appointment tabs in afterBindData.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);
        // 注册工具栏点击事件
        Toolbar toolbar = this.getView().getControl("tbmain");
        toolbar.addItemClickListener(this);
        EntryGrid entryGrid = this.getView().getControl("cooperateentry");
        entryGrid.addHyperClickListener(this); //给协办分录注册超链接单击事件
        EntryGrid entryShowGrid = this.getView().getControl("coopershowentry");
        entryShowGrid.addHyperClickListener(this); //给协办显示分录注册超链接单击事件

        // The display grid gets both a hyperlink listener and item click listeners.
        addItemClickListeners("coopershowentry"); //给协办显示分录添加点击事件
    }

    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String status = (String)model.getValue("reviewstatus");
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("cooperateentry");//明细分录
        // Fills the display grid from stored data before binding, so the grid shows saved values
        // rather than unsaved edits.
        this.updateShowEntry();
        // The rows just written into the display grid are not user edits, so the changed flag is
        // cleared to keep them from counting as unsaved changes.
        this.getModel().setDataChanged(false);
        // The urge button and the urge column are shown only while the bill status equals
        // IN_REVIEW.
        view.setVisible(ReviewStatusEnum.IN_REVIEW.getReviewStatus().equals(status), new String[] {"urge"});//催办按钮显示
        view.setVisible(ReviewStatusEnum.IN_REVIEW.getReviewStatus().equals(status), new String[] {"urgeshow"});//催办列显示
        // The pass rate and completion rate fields are shown only when the bill has at least one
        // cooperateentry row.
        view.setVisible(!CollectionUtils.isEmpty(entryCol), new String[] {"reviewpassrate", "coopcomprate"});

    }

    @Override
    public void afterBindData(EventObject eve) {
        super.afterBindData(eve);
        //单据头模板化
        cadmFormService.showBillHead(getView(), "headbillinfo");
        //人员信息模板化
        cadmFormService.showPersonInfoCard(getView(), "perinfo");
        //任职履历模板化
        cadmFormService.showAppointInfoFlex(getView(), "tabpageap");
        //岗位匹配度
        cadmFormService.showPersonInfoFlex(getView(), "tabpageap1");
        //更新任职履历标题
        cadmFormService.updateAppointInfoTabPageName(getView(), "tabpageap");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
        super.preOpenForm(eve);
        // The source is cast to BillShowParameter, so this form is expected to be opened as a
        // bill.
        BillShowParameter billShowParameter = (BillShowParameter)eve.getSource();
        // 主键id
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        // A non-empty formPkId custom parameter replaces the primary key the form was opened with,
        // which lets a plain link open a chosen bill.
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
        // The key is converted through its string form, so it must be numeric text; the single
        // stored bill is then reread with only the three fields used below.
        Long id = Long.valueOf(String.valueOf(billShowParameter.getPkId()));
        List<Long> pkIds = Lists.newArrayList(id);
        DynamicObject[] bills =
            reviewBillApplicationService.getOriginalReviewBillById("reviewstatus,handleridtxt,person.name", pkIds);
        // Only the first result is read, so the id is expected to match exactly one stored bill.
        DynamicObject bill = bills[0];
        String reviewStatus = bill.getString("reviewstatus");
        // A bill still in NOT_TRIGGER status cannot be opened, so an earlier link to it is
        // rejected with a message.
        if (ReviewStatusEnum.NOT_TRIGGER.getReviewStatus().equals(reviewStatus)) {
            eve.setCancelMessage(
                ResManager.loadKDString("当前单据状态发生变化，您的访问链接已失效。", "ReviewBillEdit_10", "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }
        // Splitting on runs of non-digits isolates each id, so for "12,345" the parts are 12 and
        // 345 and user 34 is refused.
        String handlerIdTxt = bill.getString("handleridtxt");
        // Opening is refused unless handleridtxt lists the current user's id as a whole id.
        if (!Arrays.asList(handlerIdTxt.split("\\D+")).contains(String.valueOf(RequestContext.get().getCurrUserId()))) {
            eve.setCancelMessage(ResManager.loadKDString("您不是当前单据的处理人，无法访问该单据。", "ReviewBillEdit_9", "tdc-cadm-formplugin"));
            eve.setCancel(true);
            return;
        }
        // The caption carries the person's name, placed into the {0} slot of the localized text.
        String personName = bill.getString("person.name");
        String caption = ResManager.loadKDString("评议记录-{0}", "ReviewBillEdit_13", "tdc-cadm-formplugin", personName);
        billShowParameter.setCaption(caption);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        //发起评议，弹出加人界面
        if (HRStringUtils.equals(operateKey, "donothing_areview") && args.getOperationResult().isSuccess()) {
            // Opens cadm_areview modally with a one-element ids list holding this bill's id; the
            // A_REVIEW action id routes its close to closedCallBack.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cadm_areview");
            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("ids", Lists.newArrayList(this.getModel().getValue("id")));//传递主键id
            showParameter.setCustomParams(customParam);
            showParameter.setCloseCallBack(new CloseCallBack(this, A_REVIEW));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(showParameter);
        }
        // A successful submit reruns refresh so the form shows the state stored by the operation.
        if (HRStringUtils.equals(operateKey, "submit") && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // After a successful save the display grid is rebuilt from the stored rows, and the flag
        // is cleared again so that rebuild is not counted as an edit.
        if (HRStringUtils.equals(operateKey, "save") && args.getOperationResult().isSuccess()) {
            this.updateShowEntry();
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 监听当前单据状态是否改变
     */
    private boolean isChangeStatus() {
        // Compares the status in the form with the status currently stored; returns true, after
        // showing an error and logging it under the urge name, when the two differ.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String reviewStatus = dataEntity.getString("reviewstatus");
        // 查询当前单据的状态是否改变
        List<Long> pkIds = new ArrayList<>();
        // The primary key is parsed through its string form to build the one-element id list the
        // service expects.
        pkIds.add(Long.valueOf(dataEntity.getPkValue().toString()));
        DynamicObject[] bills = reviewBillApplicationService.getOriginalReviewBillById("reviewstatus", pkIds);
        DynamicObject reviewBill = bills[0];
        if (HRStringUtils.equals(reviewStatus, reviewBill.getString("reviewstatus"))) {
            return false;
        }
        String opDescription =
            ResManager.loadKDString("单据状态已改变，请手动刷新页面。", "ReviewBillEdit_4", "tdc-cadm-formplugin");
        this.getView().showErrorNotification(opDescription);
        LogServiceHelper.addLog(this.getView(), getUrgeOpName(), opDescription);
        return true;
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent eve) {
        // Only the urgeshow column of the display grid is handled; clicks on any other hyperlink
        // field are ignored.
        String fieldName = eve.getFieldName();
        if (HRStringUtils.equals(fieldName, "urgeshow")) {
            // The row id here is the cooperateentry row id copied in by updateShowEntry, and it is
            // used as the key for the help bill lookup.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("coopershowentry", eve.getRowIndex());//获取行实体
            Object pkValue = entryRowEntity.getPkValue();
            // 监听单据状态是否改变
            if (this.isChangeStatus()) {
                return;
            }
            IFormView view = this.getView();
            List<Long> pkIds = new ArrayList<>();
            pkIds.add(Long.valueOf(pkValue.toString()));
            //查询是否被处理
            DynamicObject[] bills = reviewBillApplicationService
                .getOriginalReviewHelpBillById("coopstatus", pkIds);
            // A stale row is refused when its displayed co-handler status no longer equals the
            // stored help bill status, for example when the co-handler has already processed it.
            if (!HRStringUtils.equals(entryRowEntity.getString("coopstatusshow"), bills[0].getString("coopstatus"))) {
                String opDescription =
                    ResManager.loadKDString("当前单据状态已更新，无法完成催办，请刷新数据查看。", "ReviewBillEdit_5", "tdc-cadm-formplugin");
                view.showErrorNotification(opDescription);
                LogServiceHelper.addLog(this.getView(), getUrgeOpName(), opDescription);
                return;
            }
            // The same row index is read again to get the last send time shown in the grid.
            DynamicObject entryShowRow = this.getModel().getEntryRowEntity("coopershowentry",
                eve.getRowIndex());//获取行实体
            Date sendShowTime = entryShowRow.getDate("sendshowtime");
            // With no earlier send time the message goes out at once and the send time is stored
            // and shown, so the cooldown starts now.
            if (HRObjectUtils.isEmpty(sendShowTime)) {
                this.sendUrgeMessage(entryRowEntity);
                //设置发送催办时间
                reviewBillApplicationService.updateSendMsgTime(entryRowEntity.getLong("id"));
                this.getModel().setValue("sendshowtime", new Date(), eve.getRowIndex());
                return;
            }
            Long sendTime = sendShowTime.getTime();
            Long currentTime = System.currentTimeMillis();
            long costTime = currentTime - sendTime;
            // A resend is allowed only after more than 1 800 000 ms since the last send.
            if (costTime > 1000 * URGE_INTERVAL_SECONDS) {
                this.sendUrgeMessage(entryRowEntity);
                reviewBillApplicationService.updateSendMsgTime(entryRowEntity.getLong("id"));
                this.getModel().setValue("sendshowtime", new Date(), eve.getRowIndex());
            } else {
                // Integer division truncates the remainder: sent 10 min 15 s ago gives 1 800 000 -
                // 615 000 = 1 185 000 ms, which is 1185 s, so the wait shown is 19 min 45 s.
                long waitMinutesTime = (1000 * URGE_INTERVAL_SECONDS - costTime) / 1000 / 60;
                long waitSecondsTime = (1000 * URGE_INTERVAL_SECONDS - costTime) / 1000 % 60;
                String opDescription =
                    MessageFormat.format(
                        ResManager.loadKDString("该协办已发送过催办消息，再次发送请等待{0}分{1}秒",
                            "ReviewBillEdit_6", "tdc-cadm-formplugin"), waitMinutesTime,
                        waitSecondsTime);
                this.getView().showTipNotification(opDescription);
                LogServiceHelper.addLog(this.getView(), getUrgeOpName(), opDescription);
            }
        }
    }

    /**
     * 发送催办消息通知
     */
    private void sendUrgeMessage(DynamicObject entryRowEntity) {
        // The link in the message opens cadm_reviewhelpbill with formPkId set to this row's id;
        // the recipient is the row's co-handler and the header's nominatebill id is passed along.
        Object pkValue = entryRowEntity.getPkValue();
        Long nominateId = this.getModel().getDataEntity().getLong("nominatebill.id");
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_reviewhelpbill")
            .setParameter("formPkId", String.valueOf(pkValue))
            .builder();
        BosMessageService.sendTemplateMessage(contentUrl,
            Lists.newArrayList(entryRowEntity.getLong("cooperatershow.id")), nominateId,
            "cadm_reviewbill", "cadm_cb", (Long)pkValue);
        // Success is shown and logged here, so callers need not report it.
        String opDescription = ResManager.loadKDString("催办成功。", "ReviewBillEdit_7", "tdc-cadm-formplugin");
        this.getView().showSuccessNotification(opDescription);
        LogServiceHelper.addLog(this.getView(), getUrgeOpName(), opDescription);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        IFormView view = this.getView();
        // The modal's return data is read as a map with string keys; an empty map means the modal
        // closed without returning a result.
        Map<String, Object> returnMap = CastUtils.castMap(callBackEvent.getReturnData(), String.class);
        String actionId = callBackEvent.getActionId();
        // A cancelled review start is logged but nothing is shown, and the view is not refreshed;
        // other action ids with no data are ignored.
        if (CollectionUtils.isEmpty(returnMap)) {
            if (A_REVIEW.equals(actionId)) {
                String opDescription =
                    ResManager.loadKDString("取消发起评议操作成功", "ReviewBillEdit_11", "tdc-cadm-formplugin");
                LogServiceHelper.addLog(this.getView(), getOpName(), opDescription);
            }
            return;
        }
        // Only a return with isClose equal to TRUE counts as a completed review start; the set of
        // failed bill numbers decides between success and the status-changed error.
        if (A_REVIEW.equals(actionId) && Boolean.TRUE.equals(returnMap.get("isClose"))) {
            // 获取弹窗返回的发起评议失败单号
            Set<String> failedBillNos = CastUtils.castSet(returnMap.get("failedIds"), String.class);
            if (CollectionUtils.isEmpty(failedBillNos)) {
                String opDescription =
                    ResManager.loadKDString("发起评议成功。", "ReviewBillEdit_8", "tdc-cadm-formplugin");
                view.showSuccessNotification(opDescription);
                LogServiceHelper.addLog(this.getView(), getOpName(), opDescription);
            } else {
                String opDescription =
                    ResManager.loadKDString("单据状态已改变，请手动刷新页面。", "ReviewBillEdit_4", "tdc-cadm-formplugin");
                view.showErrorNotification(opDescription);
                LogServiceHelper.addLog(this.getView(), getOpName(), opDescription);
            }
            // The refresh runs in both outcomes, and sendFormAction pushes the refreshed view to
            // the client.
            view.invokeOperation("refresh");
            view.sendFormAction(view);
        }
    }

    /**
     * Operation name under which review start events are logged.
     */
    private String getOpName() {
        return ResManager.loadKDString("发起评议", "ReviewBillEdit_12", "tdc-cadm-formplugin");
    }

    /**
     * Used both as the log operation name for urging and as the link text placed in the display
     * grid's urge column.
     */
    private String getUrgeOpName() {
        return ResManager.loadKDString("催办", "ReviewBillEdit_0", "tdc-cadm-formplugin");
    }

    /**
     * 更新评议单只有显示协办方的单据字段
     */
    private void updateShowEntry() {
        // Reads the stored bill by the form's primary key, so unsaved changes in the form are not
        // reflected in the display grid.
        DynamicObject reviewBill = reviewBillApplicationService.queryOne(
            "cooperateentry.cooperater,cooperateentry.coopstatus,cooperateentry.coopcreatetime,cooperateentry.entrynominatebill,"
                + "cooperateentry.entrycreator,cooperateentry.entryperson,cooperateentry.coopsla,cooperateentry.sendtime,cooperateentry.revresult,"
                + "cooperateentry.revcomment,cooperateentry.cooptaketime,reviewpassrate,coopcomprate",
            this.getModel().getDataEntity().getPkValue());
        this.getModel().setValue("reviewpassrate", reviewBill.get("reviewpassrate"));
        this.getModel().setValue("coopcomprate", reviewBill.get("coopcomprate"));
        AbstractFormDataModel formDataModel = (AbstractFormDataModel)this.getModel();
        // The old display rows are deleted first, so each call replaces the grid instead of
        // appending duplicate rows.
        formDataModel.deleteEntryData("coopershowentry");
        // Rows are created between beginInit and endInit, so they are loaded as initialization
        // rather than as field-by-field edits.
        formDataModel.beginInit();
        // These twelve field names must stay in the same order as the twelve values passed to
        // addRow, since values are matched to fields by position.
        TableValueSetter setter =
            new TableValueSetter(new String[] {"id", "cooperatershow", "coopstatusshow", "showresultshow",
                "showcommentshow", "showtimeshow", "entrynomibillshow", "entrycreatorshow",
                "entrypersonshow", "coopslashow", "urgeshow", "sendshowtime"});
        DynamicObjectCollection cooperateEntry = reviewBill.getDynamicObjectCollection("cooperateentry");
        for (DynamicObject entry : cooperateEntry) {
            //协办状态,不显示已废弃
            if (!CoopStatusEnum.DISCARD.getVal().equals(entry.get("coopstatus"))) {
                String urge = "";
                String comment = "";
                String result = "";
                // Statuses other than waiting and processed get an empty result, comment and urge
                // text and a time of 0.
                double takeTime = new Double("0");
                //协办状态,显示催办
                if (HRStringUtils.equals((String)entry.get("coopstatus"), CoopStatusEnum.WAIT.getVal())) {
                    Date createTime = entry.getDate("coopcreatetime");
                    double takeTimeDay =
                        ((double)(System.currentTimeMillis() - createTime.getTime())) / 1000 / 60 / 60 / 24;
                    BigDecimal bigDecimal = BigDecimal.valueOf(takeTimeDay);
                    urge = getUrgeOpName();
                    takeTime = bigDecimal.setScale(1, RoundingMode.HALF_UP).doubleValue();
                }
                // A processed row shows its review result, its comment and the stored time taken
                // instead of an elapsed time.
                if (CoopStatusEnum.PROCESSED.getVal().equals(entry.get("coopstatus"))) {
                    result = entry.getString("revresult");
                    comment = entry.getString("revcomment");
                    takeTime = entry.getBigDecimal("cooptaketime").doubleValue();
                }
                // The stored send time goes into sendshowtime, which is where hyperLinkClick reads
                // the urge cooldown from.
                setter.addRow(new Object[] {entry.getLong("id"), entry.getLong("cooperater.id"),
                    entry.getString("coopstatus"), result, comment, takeTime,
                    entry.getLong("entrynominatebill.id"), entry.getLong("entrycreator.id"),
                    entry.getLong("entryperson.id"), entry.getString("coopsla"), urge,
                    entry.getDate("sendtime")});
            }
        }
        formDataModel.batchCreateNewEntryRow("coopershowentry", setter);
        formDataModel.endInit();
        // The grid is pushed to the client after endInit so the rebuilt rows appear without a full
        // refresh.
        this.getView().updateView("coopershowentry");
    }

}
