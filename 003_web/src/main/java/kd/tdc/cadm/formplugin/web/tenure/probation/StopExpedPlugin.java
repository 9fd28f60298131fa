/*
 * Drives a confirm popup for stopping an inspection: before binding it shows the custom parameter
 * name in the name label, and after a successful donothing_confirm it returns terminatereason and
 * success true to the parent.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class StopExpedPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        Label nameLabel = (Label) getControl("name");
        nameLabel.setText((String)getView().getFormShowParameter().getCustomParam("name"));
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if(args.getOperationResult().isSuccess() && "donothing_confirm".equals(args.getOperateKey())){
            Map<String, Object> returnDataMap = Maps.newHashMap();
            returnDataMap.put("terminatereason", getModel().getValue("terminatereason"));
            returnDataMap.put("success", Boolean.TRUE);
            // Data goes to the parent before the view closes, so the parent's close callback can
            // read it.
            getView().returnDataToParent(returnDataMap);
            getView().close();
        }

    }
}
