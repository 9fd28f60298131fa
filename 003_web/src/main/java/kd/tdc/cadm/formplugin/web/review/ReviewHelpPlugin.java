/*
 * Drives the edit form of a review help bill. Before the form opens, preOpenForm resolves the bill
 * id, loads its coop status and person name, switches the form to view mode unless the status is
 * waiting for confirmation, and sets the caption. After the data is bound, afterBindData fills the
 * appointment, person and header panels through the shared form service, hides the editing buttons
 * when the status is not waiting, and copies the review topic and points from the linked review
 * bill. A successful submit refreshes the form.
 */
package kd.tdc.cadm.formplugin.web.review;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

public class ReviewHelpPlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(ReviewHelpPlugin.class);

    private static final ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);

    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * These field keys serve both as the columns queried from the review bill and as the fields
     * set on this form's model.
     */
    private static final String REVIEWPOINTS = "reviewpoints";
    private static final String REVIEWTOPIC = "reviewtopic";
    
    /**
     * 打开前修改标题
     * 评议协助单状态非待确认，则页面变为查看态
     *
     * @param e 打开前参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        // A non-empty formPkId custom parameter replaces the pk the form was opened with.
        String pkIdStr = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkIdStr)) {
            billShowParameter.setPkId(pkIdStr);
        }
        // A pk is required here, taken either from formPkId or from the show parameter; a null pk
        // would throw when toString is called on it.
        Long pkId = Long.parseLong(billShowParameter.getPkId().toString());

        DynamicObject[] dataEntities = reviewBillApplicationService.getOriginalReviewHelpBillById("coopstatus,person.name", Collections.singletonList(pkId));
        // When no bill is found, the form opens with its default status and caption.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        DynamicObject reviewHelpBill = dataEntities[0];
        String coopStatus = reviewHelpBill.getString("coopstatus");

        // 待确认状态进入原状态，其他状态查看态
        CoopStatusEnum coopStatusEnum = CoopStatusEnum.getEnumByVal(coopStatus);
        // Any coop status other than WAIT forces view mode, so only bills waiting for confirmation
        // stay editable.
        if (coopStatusEnum != CoopStatusEnum.WAIT) {
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
        String personName = reviewHelpBill.getString("person.name");
        // 修改标题：评议协作-人员姓名
        String caption= ResManager.loadKDString("评议协作-{0}","ReviewHelpPlugin_1", "tdc-cadm-formplugin", personName);
        billShowParameter.setCaption(caption);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置字段-任免信息
        cadmFormService.showAppointInfoFlex(this.getView(), "nominatetab");
        // 设置字段-人员信息
        cadmFormService.showPersonInfoFlex(this.getView(), "persontab");
        // 构建单据头显示参数
        Map<String, Object> customParams = this.buildCustomParams();
        // 设置单据头信息
        cadmFormService.showBillHead(this.getView(), "headbillinfo", customParams);

        // 设置人员信息卡片显示
        cadmFormService.showPersonInfoCard(this.getView(), "personcardflex");

        // 设置tabpage标题
        cadmFormService.updateAppointInfoTabPageName(this.getView(), "nominatetab");
        // 根据协作状态控制按钮显示
        showBtnByCoopStatus();

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A review id of 0 means no review bill is linked, and the topic and points fields are
        // then left unchanged.
        long reviewId = dataEntity.getLong("review");
        // 赋值评议主题和评议要点
        if (reviewId != 0L) {
            List<Long> pkIds = new ArrayList<>();
            pkIds.add(reviewId);
            // Only the first returned review is read, so a non-zero review id must match a stored
            // review bill.
            DynamicObject[] reviews = reviewBillApplicationService.getOriginalReviewBillById("reviewtopic,reviewpoints", pkIds);
            this.getModel().setValue(REVIEWTOPIC, reviews[0].getString(REVIEWTOPIC));
            this.getModel().setValue(REVIEWPOINTS, reviews[0].getString(REVIEWPOINTS));
        }
        // Clears the changed flag so the values filled in by code do not count as user edits on
        // this form.
        getView().getModel().setDataChanged(false);
    }

    /**
     * 构建表单自定义参数控制显示内容
     *
     * @return 表单控件map信息
     */
    private Map<String, Object> buildCustomParams() {
        // 获取当前单据
        DynamicObject bill = this.getModel().getDataEntity();

        // This map is what showBillHead reads to render the bill header.
        Map<String, Object> customParams = new HashMap<>(16);
        // 提名单编号、任免类型、组织
        DynamicObject nominateBill = bill.getDynamicObject("nominatebill");
        customParams.put("billno", nominateBill.getString("billno"));
        customParams.put("appointtype", nominateBill.getString("appointtype.name"));
        customParams.put("orgname", nominateBill.getString("org.name"));
        // 单据类型：评议协作
        customParams.put("billtypename",ResManager.loadKDString("评议协作","ReviewHelpPlugin_0", "tdc-cadm-formplugin"));
        CoopStatusEnum coopStatusEnum = CoopStatusEnum.getEnumByVal(bill.getString("coopstatus"));
        // 显示当前单据状态
        customParams.put("statusname", coopStatusEnum.getName());
        customParams.put("statustype", coopStatusEnum.getStatusType());
        // 显示当前处理人
        DynamicObject handler = bill.getDynamicObject("cooperater");
        // Handler name and number are added only when a cooperater is set; otherwise the header
        // gets no handler entries.
        if (!Objects.isNull(handler)) {
            String handlerName = handler.getString("name");
            String handlerNumber = handler.getString("number");
            customParams.put("handlername", handlerName);
            customParams.put("handlernumber", handlerNumber);
        }
        // 显示处理日期
        customParams.put("handletime", bill.getDate("coopcreatetime"));
        // 处理日期下方显示:快速
        String applyType = bill.getString("nominatebill.applytype");
        // isfastapply is true only when the nominate bill's apply type equals the FAST value.
        customParams.put("isfastapply", ApplyTypeEnum.FAST.getVal().equals(applyType));

        return customParams;
    }
    /**
     * 按状态控制显示保存、填写、提交按钮
     * 已驳回、已回复状态下，不可填写/编辑
     * 仅待确认状态下，可填写
     */
    private void showBtnByCoopStatus() {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String coopStatus = dataEntity.getString("coopstatus");

        CoopStatusEnum coopStatusEnum = CoopStatusEnum.getEnumByVal(coopStatus);
        // 当前状态非待确认，隐藏按钮，只能查看单据，不允许操作
        if(coopStatusEnum != CoopStatusEnum.WAIT) {
            // Hides save, edit and submit together, leaving the bill read-only in the toolbar.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save","bar_edit","bar_submit"});
        }
    }

    /**
     * 协作单操作后刷新
     *
     * @param args 刷新时参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 协作提交后，刷新协作单
        String operateKey = args.getOperateKey();
        // A submit that fails leaves the form as it is; only a successful submit reloads the bill.
        if ("submit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }
}
