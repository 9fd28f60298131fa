// Stand-in for the platform class kd.bos.metadata.form.ControlAp: the design-time description of a control
// (id and style are not kept: nothing reads them).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String key;
    private LocaleString name;

    public void setId(String id) {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
    }

    /** The control a view shows for this description. */
    protected abstract Control newControl();

    /** The control metadata sent to a view: {"key", "type" (the runtime control's class), "name", "items"}. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", key);
        meta.put("type", newControl().getClass().getSimpleName());
        if (name != null) {
            meta.put("name", name.toString());
        }
        return meta;
    }

    public Control buildRuntimeControl() {
        Control control = newControl();
        control.setKey(key);
        return control;
    }
}
