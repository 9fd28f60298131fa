/*
 * Fills in the read-only detail card of a probation-confirmation bill once its data is bound. It
 * hides the attachment container, the view-details label and the divider line when they have
 * nothing to show, and puts a dash in an empty comment. Two placeholder controls are shown only
 * when the result or the plan is missing. The see-more-details operation then opens the same bill
 * in a modal form in view mode, keyed by this bill's primary key.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/**
 * @Description 转正单-详细信息卡片
 */
public class ExpedBillInfoEdit extends HRCoreBaseBillEdit {

    /**
     * Operation key that afterDoOperation reacts to; every other operation key only gets the
     * superclass handling.
     */
    private static final String SEE_MORE_DETAILS = "donothing_seemoredetails";
    private static final CadmFormService cadmService =
            ServiceFactory.getService(CadmFormService.class);
    private static final ExpedBillApplicationService expedService =
            ServiceFactory.getService(ExpedBillApplicationService.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 1、没有附件时隐藏附件面板
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("cadm_expedbill",
                dataEntity.getPkValue(), "attachmentpanel");
        // Attachments are looked up by bill entity name, this bill's primary key and the panel
        // key; an empty list hides the outer container rather than leaving an empty panel on the
        // card.
        if (CollectionUtils.isEmpty(attachments)) {
            this.getView().setVisible(false, "attachflex");
        }

        // 2、分录为空时隐藏【查看详情】标签
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().setVisible(false, "viewdetailslab");
        }

        // 3、通用文本批注为空时设置为'-'
        if (HRStringUtils.isEmpty(dataEntity.getString("commontextcomment"))) {
            dataEntity.set("commontextcomment", "-");
            // The dash is written straight onto the data entity rather than through the model's
            // setValue, and the same property key is then handed to the form service together with
            // the model.
            cadmService.setPropertyNotDataChanged(this.getModel(), new String[]{"commontextcomment"});
        }

        // 4、是否显示【考察结果】控件
        this.getView().setVisible(HRStringUtils.isEmpty(dataEntity.getString("expedresult")), "emptyresult");

        // 5、是否显示【考察方案】控件
        this.getView().setVisible(Objects.isNull(dataEntity.getDynamicObject("expedplan")), "emptyplan");

        // 6、当前单据为该任职最后一条转正单时隐藏分隔线
        DynamicObject[] expedBills = expedService.queryExpedByTenure(dataEntity.getDynamicObject("tenure").getLong(
                "id"));
        // The line is hidden when the tenure has at least one bill and this one matches the
        // last bill returned, including when it is the only bill.
        if (expedBills.length > 0 && expedBills[expedBills.length - 1].getLong("id") == dataEntity.getLong("id")) {
            // Which bill counts as last depends on the order in which queryExpedByTenure returns
            // them; an empty array leaves the line visible.
            this.getView().setVisible(false, "line");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The popup opens on this key whatever the operation result, after the superclass has
        // handled the event.
        if (SEE_MORE_DETAILS.equals(args.getOperateKey())) {
            // 弹窗显示详细信息面板
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setFormId("cadm_moredetail");
            billShowParameter.setStatus(OperationStatus.VIEW);
            // Passing this bill's own primary key makes the modal form load the same record, and
            // the view status set just above keeps it read-only.
            billShowParameter.setPkId(this.getModel().getDataEntity().getPkValue());
            this.getView().showForm(billShowParameter);
        }
    }
}
