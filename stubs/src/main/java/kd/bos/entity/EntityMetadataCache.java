// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: entity types and form metadata read from every metadata/*.json on the classpath.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * One file per form or entity: {"id":..., "fields":{name:type}, "defaults":{field:value}, "entries":{entry:{name:type,
 * "_parent":entry}}, "plugins", "listPlugins", "controls", "operations"}. Types: text, int, long, decimal, date, boolean,
 * combo, multilang, basedata:ENTITY, mulbasedata:ENTITY, attachment. "id" is implicit on every row, "seq" on entry rows.
 */
public class EntityMetadataCache {
    /**
     * Scans the classpath once for metadata JSON keyed by id, then builds and caches each entity
     * type on its first request; the public calls are synchronized because both caches are shared
     * statics.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Map<String, JsonNode> forms;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** The raw metadata JSON of a form or entity, null if there is none. */
    public static synchronized JsonNode getFormJson(String id) {
        return forms().get(id);
    }

    public static synchronized MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JsonNode json = forms().get(id);
            if (json == null) {
                throw new IllegalArgumentException("No metadata for entity " + id + " (metadata/" + id + ".json)");
            }
            type = build(id, json);
            TYPES.put(id, type);
        }
        return type;
    }

    private static MainEntityType build(String id, JsonNode json) {
        MainEntityType type = new MainEntityType(id);
        type.addProperty(new DynamicProperty("id", "long"));
        addFields(type, json.path("fields"));
        json.path("defaults").fields().forEachRemaining(field ->
            ((DynamicProperty) type.getProperties().get(field.getKey())).setDefaultValue(field.getValue().asText()));
        Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = json.path("entries").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            DynamicObjectType entryType = new DynamicObjectType(entry.getKey());
            entryType.addProperty(new DynamicProperty("id", "long"));
            entryType.addProperty(new DynamicProperty("seq", "int"));
            addFields(entryType, entry.getValue());
            entryTypes.put(entry.getKey(), entryType);
        }
        // Entry properties are added only after every entry type exists, so a child entry may name
        // a parent listed after it.
        for (DynamicObjectType entryType : entryTypes.values()) {
            String parent = json.path("entries").path(entryType.getName()).path("_parent").asText(null);
            DynamicObjectType owner = parent == null ? type : entryTypes.get(parent);
            if (owner == null) {
                throw new IllegalArgumentException(id + ": entry " + entryType.getName() + " names a missing parent " + parent);
            }
            owner.addProperty(new EntryProp(entryType.getName(), entryType));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            String name = field.getKey();
            String spec = field.getValue().asText();
            if (name.equals("_parent") || name.equals("id")) {
                continue;
            }
            if (spec.startsWith("basedata:")) {
                addBasedata(type, name, spec.substring("basedata:".length()));
            } else if (spec.startsWith("mulbasedata:")) {
                type.addProperty(new MulBasedataProp(name, "mulbasedata", selectRowType(name, spec.substring("mulbasedata:".length()))));
            } else if (spec.equals("attachment")) {
                type.addProperty(new AttachmentProp(name, selectRowType(name, "sa_attachment")));
            } else if (spec.matches("text|int|long|decimal|date|boolean|combo|multilang")) {
                type.addProperty(new DynamicProperty(name, spec));
            } else {
                throw new IllegalArgumentException(type.getName() + "." + name + " has an unknown field type " + spec);
            }
        }
    }

    private static void addBasedata(DynamicObjectType type, String name, String baseEntity) {
        BasedataProp property = type.addProperty(new BasedataProp(name, baseEntity));
        // Each reference gets a companion name_id property of kind refid right after it, e.g.
        // customer and customer_id.
        property.setRefIdProp(type.addProperty(new DynamicProperty(name + "_id", "refid")));
    }

    /** The row type of a multi-select field: id, fbasedataid (and fbasedataid_id). */
    private static DynamicObjectType selectRowType(String name, String baseEntity) {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.addProperty(new DynamicProperty("id", "long"));
        addBasedata(rowType, "fbasedataid", baseEntity);
        return rowType;
    }

    private static Map<String, JsonNode> forms() {
        if (forms != null) {
            return forms;
        }
        Map<String, JsonNode> found = new HashMap<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().matches("metadata/[^/]+\\.json")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                register(found, entry.getName(), MAPPER.readTree(in));
                            }
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles((dir, fileName) -> fileName.endsWith(".json"));
                    for (File file : files == null ? new File[0] : files) {
                        register(found, file.getPath(), MAPPER.readTree(file));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the metadata", e);
        }
        forms = found;
        return forms;
    }

    private static void register(Map<String, JsonNode> found, String path, JsonNode json) {
        String fileName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1);
        // An explicit id wins over the file name, so a.json holding id b registers as b; identical
        // duplicates found under two classpath roots are tolerated.
        String id = json.path("id").asText(fileName.substring(0, fileName.length() - ".json".length()));
        JsonNode previous = found.put(id, json);
        if (previous != null && !previous.equals(json)) {
            throw new IllegalStateException("Two different metadata files define " + id + " (" + path + ")");
        }
    }
}
