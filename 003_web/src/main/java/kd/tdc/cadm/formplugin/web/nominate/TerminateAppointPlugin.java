/*
 * Closes the terminate-appointment dialog after its "donothing_termination" operation succeeds.
 * Before closing, it returns the reason typed in "textedittitle" to the parent under the key
 * "terminatereason". A failed operation leaves the dialog open.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 任命终止表单操作插件类
 */
public class TerminateAppointPlugin extends HRDynamicFormBasePlugin {

    /**
     * 任命终止弹框文本值控件标识
     */
    private static final String REASON = "textedittitle";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("donothing_termination")) {
            if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                return;
            }
            // Returning a map keyed "terminatereason" lets the parent read the reason by name.
            Map<String, Object> result = new HashMap<>(16);
            // 终止理由
            result.put("terminatereason", this.getModel().getValue(REASON));
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
