/*
 * Customizes a bill list page. packageData hands three person-list columns to CadmFormService for
 * rendering. The "revocation" and "listdelete" operations go to the batch un-submit and batch
 * delete form services, first at validation time and then when their dialogs close. A Yes on the
 * "revocation" message box continues the un-submit, and a finished revocation refreshes the list.
 * The action ids, callback ids and operate keys must match these literal strings for each callback
 * to reach its service.
 */
package kd.tdc.cadm.formplugin.web.brew;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBatchUnSubmitFormService;

/**
 * @Description 候选人推荐表List页面
 */

public class BrewBillList extends HRCoreBaseBillList {
    /**
     * The services are static, so they are fetched once and shared by every instance of this
     * plugin.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final BrewBatchDeleteFormService batchDeleteFormService = ServiceFactory.getService(BrewBatchDeleteFormService.class);
    private static final BrewBatchUnSubmitFormService batchUnSubmitFormService = ServiceFactory.getService(BrewBatchUnSubmitFormService.class);

    @Override
    public void packageData(PackageDataEvent eve) {
        // The event source is the list column being packaged. Only the three field keys below are
        // redirected, each with its entry name; this method leaves every other column untouched.
        ColumnDesc source = (ColumnDesc)eve.getSource();
        String fieldKey = source.getFieldKey();
        /*
         候选人、参与人、跟进人列展示为人员列表
         */
        if ("brewcandidate.person.name".equals(fieldKey)) {
            cadmFormService.billListShowBrewList(eve, "brewcandidate");
        } else if ("brewparticipant.name".equals(fieldKey)) {
            cadmFormService.billListShowBrewList(eve, "brewparticipant");
        } else if("brewfollowupper.name".equals(fieldKey)){
            cadmFormService.billListShowBrewList(eve, "brewfollowupper");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        // Both services see every operation, each with its own key. Which operations each one acts
        // on is decided inside the service.
        batchUnSubmitFormService.callValidatorBeforeDoOperation(beforeDoOperationEventArgs, "revocation", this);
        batchDeleteFormService.callValidatorBeforeDoOperation(beforeDoOperationEventArgs, "listdelete",this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // With no return data from the closed dialog, there is nothing to pass on, so neither
        // service is called.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // The action id picks the service whose dialog just closed; an id matching neither key
        // does nothing.
        if (HRStringUtils.equals(actionId, "revocation")) {
            batchUnSubmitFormService.doOperationClosedCallBack(returnData, "revocation",this);
        }
        if (HRStringUtils.equals(actionId, "listdelete")) {
            batchDeleteFormService.doOperationClosedCallBack(returnData, "listdelete",this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the box whose callback id is "revocation" continues the un-submit. Any
        // other box or answer ends here.
        if (HRStringUtils.equals("revocation", messageBoxClosedEvent.getCallBackId()) &&
                MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            batchUnSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only revocation triggers a refresh from here; the delete flow is finished through its
        // closed callback.
        if (operateKey.equals("revocation")) {
            batchUnSubmitFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
    }
}
