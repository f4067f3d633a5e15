/*
 * Stand-in for the platform's EntityMetadataCache: entity types read from the project's schema,
 * ifp-entities.json on the class path. Each entity and each entry row has an id (long), entry rows
 * a seq (integer); "$mainorg" names a bill's main organisation field. A name the schema does not
 * hold is platform base data (organisations, currencies, users ...): a type with id, number and
 * name.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

public class EntityMetadataCache {

    private static final Map<String, Object> SCHEMA = readSchema();

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = new MainEntityType(name);
            Map<String, Object> fields = exists(name) ? fields(SCHEMA.get(name)) : baseDataFields();
            addProperties(type, fields, false);
            type.setMainOrg((String) fields.get("$mainorg"));
            TYPES.put(name, type);
        }
        return type;
    }

    /**
     * Whether the schema holds the entity (base data of the platform is not in it).
     */
    public static boolean exists(String name) {
        return SCHEMA.containsKey(name);
    }

    private static void addProperties(DynamicObjectType type, Map<String, Object> fields, boolean entryRow) {
        type.getProperties().add(new DynamicProperty("id", "long", null));
        if (entryRow) {
            type.getProperties().add(new DynamicProperty("seq", "integer", null));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object kind = field.getValue();
            if (name.startsWith("$")) {
                continue;
            }
            if (kind instanceof Map) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                addProperties(rowType, fields(kind), true);
                type.getProperties().add(entryRow ? new SubEntryProp(name, rowType) : new EntryProp(name, rowType));
            } else if (((String) kind).contains("_")) {
                type.getProperties().add(new DynamicProperty(name, "basedata", (String) kind));
            } else {
                type.getProperties().add(new DynamicProperty(name, (String) kind, null));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object entity) {
        return (Map<String, Object>) entity;
    }

    private static Map<String, Object> baseDataFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("number", "text");
        fields.put("name", "text");
        return fields;
    }

    private static Map<String, Object> readSchema() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/ifp-entities.json")) {
            return fields(new ObjectMapper().readValue(in, LinkedHashMap.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
