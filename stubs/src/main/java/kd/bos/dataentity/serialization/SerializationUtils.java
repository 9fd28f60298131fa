// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils: JSON through Jackson.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * Converts objects to and from JSON with one shared Jackson mapper, and to and from Base64 text
 * with Java serialization, rethrowing any failure as IllegalArgumentException.
 */
public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new SimpleModule()
            .addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
                /** A data entity as {property: value}; a reference by its id, an entry as a list of rows. */
                @Override
                public void serialize(DynamicObject obj, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeStartObject();
                    for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                        // Base data fields are skipped, so a reference appears only through its
                        // xxx_id field.
                        if (!(p instanceof BasedataProp)) {
                            gen.writeObjectField(p.getName(), p.getValueFast(obj));
                        }
                    }
                    gen.writeEndObject();
                }
            }));

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write JSON of " + obj, e);
        }
    }

    /** Java serialization, as Base64 text. */
    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + obj, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot deserialize " + text, e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read JSON " + json, e);
        }
    }
}
