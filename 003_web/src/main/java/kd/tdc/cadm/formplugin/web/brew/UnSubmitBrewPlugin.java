/*
 * Edit plugin for a dialog: when the btnok button is clicked, it returns the value of the
 * textedittitle field to the parent and closes the dialog.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class UnSubmitBrewPlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast to Button holds because btnok is the only control registered for clicks.
        Button source = (Button)evt.getSource();
        if (source.getKey().equals("btnok")){
            this.getView().returnDataToParent(getModel().getValue("textedittitle"));
            this.getView().close();
        }
    }
}
