/*
 * Shows one read view for both nomination and dismissal bills, with the "applykind" field deciding
 * which layout to use. Appoint bills show the appoint and source panels and load attachments from
 * the nomination entity. Dismissal bills show the dismissal panel, load attachments from the
 * dismissal entity, retitle the attachment panel and copy the original posting fields into display
 * copies. Bills linked to a brewing bill show position matching, and others hide that section.
 * Pages named in the "hiddenPage" parameter are hidden last.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

public class NominateTabViewEdit extends HRDataBaseEdit {
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkId = dataEntity.getPkValue();
        String applyKind = dataEntity.getString("applykind");

        // An empty apply kind counts as appoint, so bills without a kind get the appoint layout.
        boolean isAppoint = HRStringUtils.isEmpty(applyKind) || ApplyKindEnum.APPOINT.getNumber().equals(applyKind);

        getView().setVisible(isAppoint, "appointinfoflex", "recommendedsourceflex");
        getView().setVisible(!isAppoint, "dismissinfoflex");

        List<Map<String, Object>> attachments;

        if (isAppoint) {
            // Attachments come from the entity that matches the kind, keyed by this bill's primary
            // key, for the same panel.
            attachments = AttachmentServiceHelper.getAttachments("cadm_nominatebill", pkId, "attachmentpanel");
        } else {
            attachments = AttachmentServiceHelper.getAttachments("cadm_dismissbill", pkId, "attachmentpanel");
            // 免单默认附件标题为 免职材料
            Map<String, Object> props = new HashMap<>(16);
            // The panel title is changed only for dismissal bills, and appoint bills keep the
            // title set in the form metadata.
            props.put("text", new LocaleString(ResManager.loadKDString("免职材料", "NominateTabViewEdit_0", "tdc-cadm-formplugin")));
            getView().updateControlMetadata("attachmentpanel", props);
            setDismissFieldValue();
        }

        IFormView view = getView();
        // The panel is bound only when there are attachments, so an empty result leaves it as it
        // is.
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = view.getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }

        DynamicObject brewBill = getModel().getDataEntity().getDynamicObject("brewingbill");
        if (brewBill != null) {

            // Fills the brewing-related fields first, then shows position matching for the brewing
            // bill and this bill's employee inside "flexmatchdata".
            cadmFormService.setBrewBillRelatedField(getModel());
            DynamicObject employee = dataEntity.getDynamicObject("employee");

            long brewBillId = HRDyObjectPropUtil.getId(brewBill);
            long employeeId = HRDyObjectPropUtil.getId(employee);

            // 展示岗位匹配信息
            cadmFormService.showPositionMatchPage(brewBillId, employeeId, "flexmatchdata", this.getView());
        }
        else {
            // With no brewing bill, the whole position-brewing section is hidden.
            getView().setVisible(Boolean.FALSE, "flexpositionbrew");
        }

        // 后端传递隐藏的字段
        hiddenPage();
    }

    /**
     * 免职字段赋值
     */
    private void setDismissFieldValue() {
        // Copies each original field value as it is into its "copy" field, which the dismissal
        // panel displays.
        DynamicObject dataEntity = getModel().getDataEntity();
        // 免单类型
        getModel().setValue("appointtypecopy", dataEntity.get("appointtype"));
        // 原任职岗位
        getModel().setValue("dpositioncopy", dataEntity.get("dposition"));
        // 原任职行政组织
        getModel().setValue("dadminorgcopy", dataEntity.get("dadminorg"));
        // 原任职公司
        getModel().setValue("dcompanycopy", dataEntity.get("dcompany"));
        // 原任职开始日期
        getModel().setValue("appointstartdatecopy", dataEntity.get("appointstartdate"));
        // 原任职结束日期
        getModel().setValue("appointenddatecopy", dataEntity.get("appointenddate"));
        // 原任命原因分类
        getModel().setValue("apptreasongroupcopy", dataEntity.get("apptreasongroup"));
        // 原任命原因
        getModel().setValue("appointreasoncopy", dataEntity.get("appointreason"));
    }

    /**
     * 根据后端传递到前端的列表，将需要隐藏的页签隐藏
     */
    private void hiddenPage() {
        // The list of control keys to hide comes from the form's show parameter. A missing or
        // empty list hides nothing.
        List<String> hiddenPageList = (List<String>) getView().getFormShowParameter().getCustomParam("hiddenPage");
        if (CollectionUtils.isEmpty(hiddenPageList)) {
            return;
        }
        getView().setVisible(Boolean.FALSE, hiddenPageList.toArray(new String[0]));
    }

}
