// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a row typed by its entity's metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Store;

/**
 * Values are kept by ordinal. A reference (BasedataProp) keeps its id in the companion property
 * "<name>_id" and the referenced row, loaded from the Store on first read, in its own slot.
 * Reading or writing a name the type does not declare throws, naming the entity and the name.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Object[] values;
    private final DataEntityState state = new DataEntityState();
    /** Ordinals loaded by a query with a select list, plus those set since; null = every property. */
    private BitSet loaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty property : type.getProperties()) {
            values[property.getOrdinal()] = defaultValue((DynamicProperty) property);
        }
    }

    private Object defaultValue(DynamicProperty property) {
        if (property instanceof DynamicCollectionProperty) {
            return DynamicObjectCollection.create((DynamicCollectionProperty) property, this);
        }
        if (property.getDefaultValue() != null) {
            return "date".equals(property.getKind()) && "today".equals(property.getDefaultValue()) ? new Date() : property.getDefaultValue();
        }
        switch (property.getKind()) {
            case "text":
            case "combo":
                return "";
            case "int":
                return 0;
            case "long":
            case "refid":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "multilang":
                return new LocaleString();
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        // In this stub the key is read from a property literally named id, while the platform
        // reads the type's declared primary key property; a type with no property named id gives
        // null here.
        IDataEntityProperty id = type.getProperties().get("id");
        return id == null ? null : values[id.getOrdinal()];
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String name) {
        DynamicProperty property = (DynamicProperty) type.getProperties().get(name);
        if (property == null) {
            int dot = name.indexOf('.');
            DynamicProperty head = dot > 0 ? (DynamicProperty) type.getProperties().get(name.substring(0, dot)) : null;
            if (head instanceof BasedataProp) {
                String rest = name.substring(dot + 1);
                if ("id".equals(rest)) {
                    return values[((BasedataProp) head).getRefIdProp().getOrdinal()];
                }
                DynamicObject ref = (DynamicObject) get(head.getName());
                return ref == null ? null : ref.get(rest);
            }
            throw noProperty(name);
        }
        if (property instanceof BasedataProp) {
            return reference((BasedataProp) property);
        }
        return values[property.getOrdinal()];
    }

    private DynamicObject reference(BasedataProp property) {
        Object ref = values[property.getOrdinal()];
        long id = (Long) values[property.getRefIdProp().getOrdinal()];
        if (ref == null && id != 0) {
            ref = Store.load(property.getBaseEntityId(), id);
            values[property.getOrdinal()] = ref;
        }
        return (DynamicObject) ref;
    }

    public void set(String name, Object value) {
        DynamicProperty property = (DynamicProperty) type.getProperties().get(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperties().get(name.substring(0, dot)) instanceof BasedataProp) {
                DynamicObject ref = getDynamicObject(name.substring(0, dot));
                if (ref != null) {
                    ref.set(name.substring(dot + 1), value);
                    return;
                }
            }
            throw noProperty(name);
        }
        int ordinal = property.getOrdinal();
        if (property instanceof BasedataProp) {
            int idOrdinal = ((BasedataProp) property).getRefIdProp().getOrdinal();
            values[ordinal] = value instanceof DynamicObject ? value : null;
            values[idOrdinal] = toLong(property, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            markSet(idOrdinal);
        } else if (property instanceof DynamicCollectionProperty) {
            setCollection((DynamicObjectCollection) values[ordinal], property, value);
        } else if ("refid".equals(property.getKind())) {
            values[ordinal] = toLong(property, value);
            values[type.getProperties().get(name.substring(0, name.length() - 3)).getOrdinal()] = null;
        } else {
            values[ordinal] = convert(property, value);
        }
        markSet(ordinal);
    }

    private void markSet(int ordinal) {
        state.setBizChanged(ordinal, true);
        if (loaded != null) {
            loaded.set(ordinal);
        }
    }

    /** A collection of this item type whose parent is this row (or none) is taken over; other rows are copied by property name. */
    private void setCollection(DynamicObjectCollection own, DynamicProperty property, Object value) {
        if (value == own) {
            return;
        }
        DynamicObjectCollection given = (DynamicObjectCollection) value;
        if (given != null && given.getDynamicObjectType() == own.getDynamicObjectType()
                && (given.getParent() == null || given.getParent() == this)) {
            DynamicObjectCollection adopted = DynamicObjectCollection.create((DynamicCollectionProperty) property, this);
            adopted.addAll(given);
            values[property.getOrdinal()] = adopted;
            return;
        }
        own.clear();
        if (given != null) {
            for (DynamicObject row : given) {
                DynamicObject copy = own.addNew();
                for (IDataEntityProperty p : copy.type.getProperties()) {
                    DynamicProperty source = (DynamicProperty) row.type.getProperties().get(p.getName());
                    if (source != null && !(p instanceof BasedataProp) && !"id".equals(p.getName())) {
                        copy.set(p.getName(), row.values[source.getOrdinal()]);
                    }
                }
            }
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject || value instanceof Collection) {
            throw wrongType(name, value, "String");
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty() ? 0L : Long.parseLong(((String) value).trim());
        }
        throw wrongType(name, value, "long");
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String || value instanceof Character) {
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        throw wrongType(name, value, "boolean");
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            return new BigDecimal(value.toString());
        }
        throw wrongType(name, value, "BigDecimal");
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw wrongType(name, value, "Date");
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        if (value instanceof String) {
            return new LocaleString((String) value);
        }
        throw wrongType(name, value, "LocaleString");
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw wrongType(name, value, "DynamicObject");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        throw wrongType(name, value, "DynamicObjectCollection");
    }

    /** Stand-in: a deep copy; references keep only their ids. With only != null, only those ordinals are copied and the copy remembers them. */
    public DynamicObject copy(BitSet only) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            int ordinal = p.getOrdinal();
            if (p instanceof BasedataProp || (only != null && !only.get(ordinal))) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection target = (DynamicObjectCollection) copy.values[ordinal];
                for (DynamicObject row : (DynamicObjectCollection) values[ordinal]) {
                    target.add(row.copy(null));
                }
            } else {
                copy.values[ordinal] = values[ordinal] instanceof LocaleString
                    ? new LocaleString(((LocaleString) values[ordinal]).getLocaleValue()) : values[ordinal];
            }
        }
        copy.loaded = only == null ? null : (BitSet) only.clone();
        return copy;
    }

    /** Stand-in: the ordinals a partial load holds (see copy), null when the row is whole. */
    public BitSet getLoaded() {
        return loaded;
    }

    private Object convert(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject && !"raw".equals(property.getKind())) {
            throw wrongType(property.getName(), value, property.getKind());
        }
        try {
            switch (property.getKind()) {
                case "text":
                case "combo":
                    return value == null ? null : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
                case "int":
                    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (int) toLong(property, value);
                case "long":
                    return toLong(property, value);
                case "decimal":
                    return value == null || "".equals(value) ? BigDecimal.ZERO
                        : value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                case "boolean":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
                case "date":
                    if (value instanceof String) {
                        String text = ((String) value).trim();
                        return text.isEmpty() ? null
                            : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                    }
                    return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
                case "multilang":
                    if (value == null || value instanceof LocaleString) {
                        return value;
                    }
                    return new LocaleString(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
                default:
                    return value;
            }
        } catch (ParseException | RuntimeException e) {
            throw new IllegalArgumentException(type.getName() + "." + property.getName() + " (" + property.getKind()
                + ") cannot take the value " + value, e);
        }
    }

    private long toLong(DynamicProperty property, Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(property, ((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? 0L : Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(type.getName() + "." + property.getName() + " cannot take the value " + value, e);
        }
    }

    private RuntimeException noProperty(String name) {
        return new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private RuntimeException wrongType(String name, Object value, String wanted) {
        return new ClassCastException(type.getName() + "." + name + " holds "
            + (value == null ? "null" : value.getClass().getSimpleName()) + ", not " + wanted);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof BasedataProp)) {
                text.append(text.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(values[p.getOrdinal()]);
            }
        }
        return type.getName() + "{" + text + "}";
    }
}
