// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a plain field of a type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private final String name;
    /** text, combo, int, long, decimal, date, boolean, multilang, refid (the xxx_id of a reference), raw (query rows) or a collection kind. */
    private final String kind;
    /** The metadata "defaults" value a new row starts with (a date field's "today": the day the row is made); null: the kind's own. */
    private Object defaultValue;
    int ordinal;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
