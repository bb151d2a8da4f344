// Stand-in for the host platform: an entity type, read from the plain definitions on the classpath
// (hpdi-entities.json of the project, host-entities.json of the host).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

    private static final Map<String, MainEntityType> TYPES = load("hpdi-entities.json", "host-entities.json");

    /**
     * A field: plain, a reference to another entity (refEntity), or an entry collection (entryType).
     */
    public static final class Field implements IDataEntityProperty {
        public final String refEntity;
        public final MainEntityType entryType;

        private Field(String refEntity, MainEntityType entryType) {
            this.refEntity = refEntity;
            this.entryType = entryType;
        }
    }

    private final String name;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    private MainEntityType(String name, JsonNode definition) {
        this.name = name;
        for (Iterator<Map.Entry<String, JsonNode>> it = definition.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode value = field.getValue();
            fields.put(field.getKey(), value.isObject() ? new Field(null, new MainEntityType(field.getKey(), value))
                    : new Field(value.asText().isEmpty() ? null : value.asText(), null));
        }
    }

    private static Map<String, MainEntityType> load(String... resources) {
        Map<String, MainEntityType> types = new HashMap<>();
        for (String resource : resources) {
            try (InputStream in = MainEntityType.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IllegalStateException("missing entity definitions: " + resource);
                }
                for (Iterator<Map.Entry<String, JsonNode>> it = new ObjectMapper().readTree(in).fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> type = it.next();
                    types.put(type.getKey(), new MainEntityType(type.getKey(), type.getValue()));
                }
            } catch (IOException e) {
                throw new IllegalStateException(resource, e);
            }
        }
        return types;
    }

    public static MainEntityType get(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + entityName);
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    /** The field of that name; a field the type lacks throws. */
    public Field getField(String fieldName) {
        Field field = fields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException(name + " has no field " + fieldName);
        }
        return field;
    }
}
