// Stand-in engine: the in-memory store behind the platform's data services (one table per entity, ids from a sequence).
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Rows go in and come out as copies; a stored row keeps references as ids only. Saving a row that
 * came from a query with a select list writes only the properties it holds (see DynamicObject.copy).
 */
public class Store {
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static final Set<Long> USED_IDS = new HashSet<>();
    private static long sequence = 100000L;

    /** A copy of the stored row, null if there is none. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = row(entity, pk);
        return row == null ? null : as(row, entity);
    }

    /** Copies of every stored row of the entity, in insertion order. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            result.add(as(row, entity));
        }
        return result;
    }

    /** Assigns ids (to the row and its entry rows) where they are 0, and stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (!(type instanceof MainEntityType)) {
            throw new IllegalArgumentException("Only a whole entity row can be saved, not a row of " + type.getName());
        }
        if (entryOf(type.getName()) != null) {
            saveEntryRow(obj, entryOf(type.getName()));
            return;
        }
        assignIds(obj);
        Map<Long, DynamicObject> table = table(type.getName());
        Long id = (Long) obj.getPkValue();
        DynamicObject old = table.get(id);
        BitSet loaded = obj.getLoaded();
        DynamicObject stored;
        String tableName = tableOf(type.getName());
        if (!tableName.equals(type.getName())) {
            stored = old != null ? old.copy(null) : new DynamicObject(EntityMetadataCache.getDataEntityType(tableName));
            Map<String, String> toTable = new HashMap<>();
            columns(type.getName()).forEach((own, column) -> toTable.put(column, own));
            copyByName(obj, stored, toTable);
        } else if (old != null && loaded != null) {
            stored = old.copy(null);
            for (IDataEntityProperty p : type.getProperties()) {
                if (loaded.get(p.getOrdinal()) && p instanceof DynamicCollectionProperty) {
                    stored.getDynamicObjectCollection(p.getName()).clear();
                    for (DynamicObject item : (DynamicObjectCollection) p.getValueFast(obj)) {
                        copyByName(item, stored.getDynamicObjectCollection(p.getName()).addNew(), new HashMap<>());
                    }
                } else if (loaded.get(p.getOrdinal()) && !(p instanceof BasedataProp)) {
                    stored.set(p.getName(), p.getValueFast(obj));
                }
            }
            stored = stored.copy(null);
        } else {
            stored = obj.copy(null);
        }
        if (tableName.equals(type.getName())) {
            keepUnchangedEntryRows(obj, old, stored);
        }
        table.put(id, stored);
    }

    /**
     * An entry row stored before keeps its stored values but for the properties set since it was loaded, so a save
     * does not undo what was written to the row meanwhile (e.g. through an "entryOf" form).
     */
    private static void keepUnchangedEntryRows(DynamicObject obj, DynamicObject old, DynamicObject stored) {
        if (old == null) {
            return;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp
                    || obj.getLoaded() != null && !obj.getLoaded().get(p.getOrdinal())) {
                continue;
            }
            Map<Object, DynamicObject> before = new HashMap<>();
            for (DynamicObject row : old.getDynamicObjectCollection(p.getName())) {
                before.put(row.getPkValue(), row);
            }
            DynamicObjectCollection given = (DynamicObjectCollection) p.getValueFast(obj);
            for (int i = 0; i < given.size(); i++) {
                DynamicObject was = before.get(given.get(i).getPkValue());
                for (IDataEntityProperty q : was == null ? new ArrayList<IDataEntityProperty>() : was.getDataEntityType().getProperties()) {
                    if (!(q instanceof BasedataProp) && !(q instanceof DynamicCollectionProperty)
                            && !given.get(i).getDataEntityState().isBizChanged(q.getOrdinal())) {
                        stored.getDynamicObjectCollection(p.getName()).get(i).set(q.getName(), q.getValueFast(was));
                    }
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(toId(pk));
    }

    /** Empties every table (a fresh start for a runner or a test). */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /** The tables as they are now; stored rows are never changed in place, so the maps are enough. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
            copy.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void rollback(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    /**
     * Data file: {"entity_id":[{"id":1,"name":"x","org":10,"handler":[5,6],"entryentity":[{...}]}, ...], ...}.
     * A reference is given by id, a multi-select field by a list of ids, an entry by a list of rows;
     * dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; a missing id is assigned.
     */
    public static synchronized void loadJson(File file) {
        JsonNode data;
        try {
            data = new ObjectMapper().readTree(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the data file " + file, e);
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = data.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> table = it.next();
            MainEntityType type = EntityMetadataCache.getDataEntityType(table.getKey());
            for (JsonNode rowJson : table.getValue()) {
                DynamicObject row = new DynamicObject(type);
                fill(row, rowJson);
                save(row);
            }
        }
    }

    private static void fill(DynamicObject row, JsonNode json) {
        for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            IDataEntityProperty property = row.getDataEntityType().getProperties().get(field.getKey());
            JsonNode value = field.getValue();
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(field.getKey());
                for (JsonNode item : value) {
                    DynamicObject newRow = rows.addNew();
                    if (property instanceof MulBasedataProp && !item.isObject()) {
                        newRow.set("fbasedataid", item.asLong());
                    } else {
                        fill(newRow, item);
                    }
                }
            } else {
                row.set(field.getKey(), value.isNull() ? null : value.isBoolean() ? (Object) value.booleanValue()
                    : value.isNumber() ? value.numberValue() : value.asText());
            }
        }
    }

    /**
     * Typed rows (copies) matching all filters, ordered. With a select list ("id,name,entryentity.x")
     * only the named top-level properties (and id) are loaded.
     */
    public static synchronized DynamicObject[] query(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        BitSet only = null;
        if (select != null && !select.trim().isEmpty() && !"*".equals(select.trim())) {
            only = new BitSet();
            only.set(type.getProperties().get("id").getOrdinal());
            for (String field : fields(select)) {
                checkPath(type, field);
                IDataEntityProperty property = type.getProperties().get(field.split("\\.")[0]);
                only.set(property.getOrdinal());
                if (property instanceof BasedataProp) {
                    only.set(((BasedataProp) property).getRefIdProp().getOrdinal());
                }
            }
        }
        List<DynamicObject> rows = find(type, filters, orderBy);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = as(rows.get(i), entity).copy(only);
        }
        return result;
    }

    /**
     * Flat rows keyed by the selected names: a reference gives its id, "person.name" the referenced
     * value. Naming an entry or multi-select field of the entity gives one row per row of it.
     */
    public static synchronized DynamicObjectCollection queryFlat(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> fields = fields(select);
        DynamicObjectType flatType = new DynamicObjectType(entity);
        String expand = null;
        for (String field : fields) {
            checkPath(type, field);
            flatType.addProperty(new DynamicProperty(field, "raw"));
            String head = field.split("\\.")[0];
            if (expand == null && type.getProperties().get(head) instanceof DynamicCollectionProperty) {
                expand = head;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(flatType, null);
        for (DynamicObject row : find(type, filters, orderBy)) {
            List<Map<String, DynamicObject>> bindings = expand == null ? Collections.singletonList(null)
                : entryBindings(row, expand, null);
            for (Map<String, DynamicObject> binding : bindings) {
                if (binding != null && !matches(row, filters, binding)) {
                    continue;
                }
                DynamicObject flat = result.addNew();
                for (String field : fields) {
                    flat.set(field, values(row, field, binding).get(0));
                }
            }
        }
        return result;
    }

    private static List<DynamicObject> find(MainEntityType type, QFilter[] filters, String orderBy) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                checkPath(type, filter.getProperty());
            }
        }
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject row : table(type.getName()).values()) {
            if (matches(row, filters, null)) {
                hits.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                checkPath(type, parts[0]);
                Comparator<DynamicObject> next = Comparator.comparing(row -> values(row, parts[0], null).get(0),
                    Comparator.nullsFirst(QFilter::compareValues));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            hits.sort(order);
        }
        return hits;
    }

    /**
     * Whether the row meets every filter. The filters on the fields of one entry (not bound yet) must be met by one
     * row of it, as by the platform's joined row; those on different entries or on header fields stay independent.
     */
    private static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> binding) {
        Map<String, List<QFilter>> byEntry = new LinkedHashMap<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                String head = filter.getProperty().split("\\.")[0];
                IDataEntityProperty property = row.getDataEntityType().getProperties().get(head);
                boolean entry = property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)
                    && (binding == null || !binding.containsKey(head));
                byEntry.computeIfAbsent(entry ? head : "", k -> new ArrayList<>()).add(filter);
            }
        }
        for (Map.Entry<String, List<QFilter>> group : byEntry.entrySet()) {
            List<Map<String, DynamicObject>> bindings = group.getKey().isEmpty() ? Collections.singletonList(binding)
                : entryBindings(row, group.getKey(), binding);
            if (bindings.stream().noneMatch(bound -> group.getValue().stream().allMatch(filter -> filter.test(row, bound)))) {
                return false;
            }
        }
        return true;
    }

    /** One binding per row of the entry (a single null row when it has none), beside those already in binding. */
    private static List<Map<String, DynamicObject>> entryBindings(DynamicObject row, String entry, Map<String, DynamicObject> binding) {
        List<DynamicObject> entryRows = new ArrayList<>(row.getDynamicObjectCollection(entry));
        if (entryRows.isEmpty()) {
            entryRows.add(null);
        }
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            Map<String, DynamicObject> bound = binding == null ? new HashMap<>() : new HashMap<>(binding);
            bound.put(entry, entryRow);
            bindings.add(bound);
        }
        return bindings;
    }

    /**
     * The values a path ("status", "person.number", "entryentity.person", "handler.fbasedataid")
     * reaches from a stored row: a reference gives its id, a collection one value per row (an empty
     * one a single null). A collection named in binding gives only the bound row.
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        collect(row, path.split("\\."), 0, "", binding, out);
        return out;
    }

    private static void collect(DynamicObject row, String[] segs, int i, String prefix, Map<String, DynamicObject> binding,
                                List<Object> out) {
        IDataEntityProperty property = row.getDataEntityType().getProperties().get(segs[i]);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + row.getDataEntityType().getName() + " has no property " + segs[i]);
        }
        boolean last = i == segs.length - 1;
        String key = prefix + segs[i];
        if (property instanceof BasedataProp) {
            Object id = row.get(segs[i] + "_id");
            if (last || (i + 2 == segs.length && "id".equals(segs[i + 1]))) {
                out.add(id);
                return;
            }
            DynamicObject ref = row(((BasedataProp) property).getBaseEntityId(), id);
            if (ref == null) {
                out.add(null);
            } else {
                collect(ref, segs, i + 1, key + ".", binding, out);
            }
        } else if (property instanceof DynamicCollectionProperty) {
            List<DynamicObject> rows = (DynamicObjectCollection) row.get(segs[i]);
            if (binding != null && binding.containsKey(key)) {
                rows = binding.get(key) == null ? Collections.<DynamicObject>emptyList() : Collections.singletonList(binding.get(key));
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject item : rows) {
                if (last) {
                    out.add(property instanceof MulBasedataProp ? item.get("fbasedataid_id") : item.getPkValue());
                } else {
                    collect(item, segs, i + 1, key + ".", binding, out);
                }
            }
        } else {
            Object value = row.get(segs[i]);
            out.add(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
    }

    /** Fails, naming entity and property, when the path does not exist on the type. */
    private static void checkPath(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType current = type;
        for (int i = 0; i < segs.length; i++) {
            IDataEntityProperty property = current.getProperties().get(segs[i]);
            if (property == null) {
                throw new IllegalArgumentException("Entity " + current.getName() + " has no property " + segs[i]
                    + (segs.length > 1 ? " (in " + type.getName() + ": " + path + ")" : ""));
            }
            if (i == segs.length - 1 || (property instanceof BasedataProp && i + 2 == segs.length && "id".equals(segs[i + 1]))) {
                return;
            }
            if (property instanceof BasedataProp) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof DynamicCollectionProperty) {
                current = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            } else {
                throw new IllegalArgumentException(type.getName() + ": " + segs[i] + " in " + path + " is not a reference");
            }
        }
    }

    /** The names of a comma-separated field list ("id,name,entryentity.x"), trimmed, without empty ones or repeats. */
    public static Set<String> fields(String select) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : select.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || toId(pk) == 0L) {
            obj.set("id", nextId());
        } else {
            USED_IDS.add(toId(pk));
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) property.getValueFast(obj)) {
                    assignIds(row);
                }
            }
        }
    }

    private static long nextId() {
        do {
            sequence++;
        } while (USED_IDS.contains(sequence));
        USED_IDS.add(sequence);
        return sequence;
    }

    /** The table an entity's rows live in: the metadata "table" of a form stored as another entity's rows, else its own. */
    private static String tableOf(String entity) {
        JsonNode json = EntityMetadataCache.getFormJson(entity);
        return json == null ? entity : json.path("table").asText(entity);
    }

    /** A copy of a stored row typed as the entity asked for (a row of a shared table is copied over by property name). */
    private static DynamicObject as(DynamicObject row, String entity) {
        if (row.getDataEntityType().getName().equals(entity)) {
            return row.copy(null);
        }
        DynamicObject typed = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        copyByName(row, typed, columns(entity));
        return typed;
    }

    /** The metadata "columns" of a form stored as another entity's rows: {own entry or field name: the table's name}. */
    private static Map<String, String> columns(String entity) {
        Map<String, String> columns = new HashMap<>();
        JsonNode json = EntityMetadataCache.getFormJson(entity);
        if (json != null) {
            json.path("columns").fields().forEachRemaining(column -> columns.put(column.getKey(), column.getValue().asText()));
        }
        return columns;
    }

    /** Copies the (loaded) values both types declare (names: a target name's source name), entry rows with their ids; references by their ids. */
    private static void copyByName(DynamicObject from, DynamicObject to, Map<String, String> names) {
        for (IDataEntityProperty p : to.getDataEntityType().getProperties()) {
            IDataEntityProperty source = from.getDataEntityType().getProperties().get(names.getOrDefault(p.getName(), p.getName()));
            if (source == null || p instanceof BasedataProp
                    || (from.getLoaded() != null && !from.getLoaded().get(source.getOrdinal()))) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) p.getValueFast(to);
                rows.clear();
                for (DynamicObject item : (DynamicObjectCollection) source.getValueFast(from)) {
                    copyByName(item, rows.addNew(), names);
                }
            } else {
                to.set(p.getName(), source.getValueFast(from));
            }
        }
    }

    private static DynamicObject row(String entity, Object pk) {
        Map<Long, DynamicObject> table = entryOf(entity) != null ? table(entity) : tables.get(tableOf(entity));
        return table == null || pk == null ? null : table.get(toId(pk));
    }

    private static Map<Long, DynamicObject> table(String entity) {
        JsonNode of = entryOf(entity);
        return of != null ? entryRows(entity, of) : tables.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
    }

    /**
     * The metadata "entryOf" {entity, entry, parent, fields} of a form whose rows are the entry rows of another entity:
     * a row's id is the entry row's id, its parent field the owner's id, "fields" {own field: entry field} renames,
     * other fields go by the same name; fields the entry lacks are not stored.
     */
    private static JsonNode entryOf(String entity) {
        JsonNode json = EntityMetadataCache.getFormJson(entity);
        return json != null && json.path("entryOf").isObject() ? json.get("entryOf") : null;
    }

    /** {own name: entry name} of an "entryOf" form, a reference's id field included. */
    private static Map<String, String> entryNames(JsonNode of) {
        Map<String, String> names = new HashMap<>();
        of.path("fields").fields().forEachRemaining(field -> {
            names.put(field.getKey(), field.getValue().asText());
            names.put(field.getKey() + "_id", field.getValue().asText() + "_id");
        });
        return names;
    }

    /** The entry rows of every owner, typed as the "entryOf" form. */
    private static Map<Long, DynamicObject> entryRows(String entity, JsonNode of) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject owner : table(of.path("entity").asText()).values()) {
            for (DynamicObject item : owner.getDynamicObjectCollection(of.path("entry").asText())) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                copyByName(item, row, entryNames(of));
                row.set(of.path("parent").asText(), owner.getPkValue());
                rows.put(toId(item.getPkValue()), row);
            }
        }
        return rows;
    }

    /** Writes an "entryOf" form's row back into its owner's entry row. */
    private static void saveEntryRow(DynamicObject obj, JsonNode of) {
        Map<String, String> toEntry = new HashMap<>();
        entryNames(of).forEach((own, entry) -> toEntry.put(entry, own));
        for (Map.Entry<Long, DynamicObject> owner : table(of.path("entity").asText()).entrySet()) {
            DynamicObject stored = owner.getValue().copy(null);
            for (DynamicObject item : stored.getDynamicObjectCollection(of.path("entry").asText())) {
                if (toId(item.getPkValue()) == toId(obj.getPkValue())) {
                    copyByName(obj, item, toEntry);
                    owner.setValue(stored);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No " + of.path("entry").asText() + " row " + obj.getPkValue() + " to store "
                + obj.getDataEntityType().getName() + " in");
    }

    private static long toId(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }
}
