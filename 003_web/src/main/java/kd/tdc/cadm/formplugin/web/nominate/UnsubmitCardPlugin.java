/*
 * Handles the OK button of the unsubmit dialog. It first runs "hasrevocationperm" on the parent
 * view to check the unsubmit permission. Only when that succeeds does it return the
 * "textedittitle" value to the parent and close.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class UnsubmitCardPlugin extends HRDataBaseEdit {
    private static final String HAS_REVOCATION_PERM = "hasrevocationperm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 是否具有撤销权限
        OperationResult hasRevocationPerm = this.getView().getParentView().invokeOperation(HAS_REVOCATION_PERM);
        // A null or failed permission result shows an error and returns early, which keeps the
        // dialog open and sends nothing back.
        if (hasRevocationPerm == null || !hasRevocationPerm.isSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“任命提名”的“撤销”权限，请联系管理员。", "UnsubmitCardPlugin_0",
                    "tdc-cadm-formplugin"));
            return;
        }

        Button source = (Button) evt.getSource();
        // 点击“确定”按钮
        if (source.getKey().equals("btnok")) {
            // The parent gets the plain text value, not a map.
            this.getView().returnDataToParent(this.getModel().getValue("textedittitle"));
            this.getView().close();
        }

    }
}
