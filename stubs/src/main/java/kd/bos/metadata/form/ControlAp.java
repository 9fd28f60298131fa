// Stand-in for the platform class kd.bos.metadata.form.ControlAp: the design-time description of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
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
