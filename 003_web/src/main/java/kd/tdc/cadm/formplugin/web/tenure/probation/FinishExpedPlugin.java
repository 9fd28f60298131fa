/*
 * Records the examination result and comment. When opened from an expedition bill, it takes the
 * current values from that bill. Confirming triggers a save, and a successful save reports success
 * to the parent and closes the form. Edits to the result and comment are marked as not changing
 * the data, and the changed flag is reset after the defaults are set at binding.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/**
 * 考核审批意见
 */
public class FinishExpedPlugin extends HRDynamicFormBasePlugin {

    /**
     * One static form service is shared by all instances and used to clear the data-changed mark
     * on the two fields.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Confirming does not close the form itself. It starts "save", and that save's own
        // afterDoOperation then handles the return.
        if (args.getOperationResult().isSuccess() && "donothing_confirm".equals(args.getOperateKey())) {
            // 保存
            getView().invokeOperation("save");
        }


        // Only a successful save sends "success" back and closes. A failed save keeps the form
        // open.
        if (args.getOperationResult().isSuccess() && "save".equals(args.getOperateKey())) {
            // 通知父界面保存成功
            Map<String, Object> returnDataMap = Maps.newHashMap();
            returnDataMap.put("success", true);
            getView().returnDataToParent(returnDataMap);
            getView().close();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        // 考核结果和考核意见变化时，不将其计为数据修改
        if ("expedcomment".equals(e.getProperty().getName()) || "expedresult".equals(e.getProperty().getName())){
            // Both fields are cleared together whichever of the two changed.
            cadmFormService.setPropertyNotDataChanged(getModel(), "expedresult", "expedcomment");
        }
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // 获取父界面
        IFormView parentView = getView().getParentView();
        // 获取界面数据
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // 父界面是转正考核单时，带出考核结果和考核意见
        if("cadm_expedbill".equals(parentView.getEntityId())){
            // 获取父界面数据模型
            IDataModel model = parentView.getModel();
            // 将父界面考核结果和考核意见带入到界面
            getModel().setValue("expedresult", model.getValue("expedresult"));
            getModel().setValue("expedcomment", model.getValue("expedcomment"));
        }

        // 考核系数为空时，设置为"-"
        if(HRStringUtils.isEmpty(dataEntity.getString("expedcoopratio"))){
            // An empty coefficient shows "-" instead of a blank.
            getModel().setValue("expedcoopratio", "-");
        }
        // Resetting the flag after the values set at binding means those copied and default values
        // do not count as user changes.
        getModel().setDataChanged(false);
    }
}
