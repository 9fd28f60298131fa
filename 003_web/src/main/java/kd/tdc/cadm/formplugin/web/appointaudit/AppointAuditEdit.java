/*
 * Drives the audit bill edit form. Before opening, it takes the bill id from the "formPkId" custom
 * parameter and loads the bill's status, handler ids and person name. Opening is cancelled when
 * the status is the not-triggered one or when the current user is not among the handlers;
 * otherwise the caption is set with the person's name. Before binding, the head, person card,
 * appointment and resume panels are all rendered by the shared form service. After a successful
 * submit, the view is refreshed so the new state is shown.
 */
package kd.tdc.cadm.formplugin.web.appointaudit;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

public class AppointAuditEdit extends HRCoreBaseBillEdit {
    /**
     * Both services are static and shared by every instance of this plugin, and each is fetched
     * once when the class loads.
     */
    private static final AuditBillApplicationService auditBillApplicationService = ServiceFactory.getService(AuditBillApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        cadmFormService.showBillHead(this.getView(),"headbillinfo");
        cadmFormService.showPersonInfoCard(this.getView(),"personcardflex");
        cadmFormService.showAppointInfoFlex(this.getView(),"appointinfo");
        cadmFormService.showPersonInfoFlex(this.getView(),"personresumeinfo");
        cadmFormService.updateAppointInfoTabPageName(this.getView(),"appointinfo");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The source is cast to BillShowParameter, so this plugin expects to be opened as a bill
        // form.
        final BillShowParameter billShowParameter = (BillShowParameter) e.getSource();

        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        // When the parameter is absent or empty, the pk id already on the show parameter is kept
        // and used by the query below. Non-numeric text makes Long.valueOf throw.
        if (HRStringUtils.isNotEmpty(pkId)){
            billShowParameter.setPkId(Long.valueOf(pkId));
        }

        // 校验单据状态和当前用户是否是处理人
        DynamicObject auditBill = auditBillApplicationService.queryOne("appoauditstatus,handleridtxt,person.name",billShowParameter.getPkId());
        String appointAuditStatus = auditBill.getString("appoauditstatus");
        // The status check runs before the handler check, so a not-triggered bill shows the
        // expired-link message even to its handler.
        if (AppointAuditStatusEnum.NOT_TRIGGER.getNumber().equals(appointAuditStatus)){
            e.setCancelMessage(ResManager.loadKDString("当前单据状态发生变化，您的访问链接已失效","AppointAuditEdit_0","tdc-cadm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        String handlerIdTxt = auditBill.getString("handleridtxt");
        String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
        // The handler text is split on every run of non-digits, so any separator works. For
        // "101,202" the parts are "101" and "202", and user 202 passes. Whole ids are compared, so
        // user 20 does not match 202.
        if (!Arrays.asList(handlerIdTxt.split("\\D+")).contains(currUserId)){
            e.setCancelMessage(ResManager.loadKDString("您不是当前单据的处理人，无法访问该单据", "AppointAuditEdit_1", "tdc-cadm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // 设置小标题
        String personName = auditBill.getString("person.name");
        // The person name fills the {0} placeholder.
        String caption = ResManager.loadKDString("资格审查-{0}", "AppointAuditList_9", "tdc-cadm-formplugin", new Object[]{personName});
        billShowParameter.setCaption(caption);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful submit triggers the refresh; a failed submit leaves the form as it is.
        if ("submit".equals(operateKey) && args.getOperationResult().isSuccess()){
            // 提交成功后刷新页面
            getView().invokeOperation("refresh");
        }
    }
}
