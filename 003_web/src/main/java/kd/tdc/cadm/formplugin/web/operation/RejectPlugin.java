/*
 * After a successful "reject" operation, passes the value of the "textedittitle" field back to the
 * parent form under the key "details" and closes this dialog; other operations and failed rejects
 * leave the form open.
 */
package kd.tdc.cadm.formplugin.web.operation;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @description 驳回动作表单插件
 */
public class RejectPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("reject") && args.getOperationResult().isSuccess()) {
            Map<Object, Object> returnMap = Maps.newHashMap();
            returnMap.put("details", getModel().getValue("textedittitle"));
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }
}
