// Stand-in for the platform class kd.bos.form.container.TabPage.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public void setText(LocaleString text) {
        record("text " + text);
    }
}
