// Stand-in of the host platform API: entity types read once from the entity model resource (entity-model.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> ENTITIES = load();

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> entities = new LinkedHashMap<>();
        JSONObject model;
        // The model comes only from this classpath resource, read once; the platform reads entity
        // metadata from its own metadata store instead.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-model.json")) {
            model = JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("entity-model.json cannot be read", e);
        }
        for (Map.Entry<String, Object> entity : model.entrySet()) {
            JSONObject props = (JSONObject) entity.getValue();
            String name = entity.getKey().toLowerCase(Locale.ROOT);
            MainEntityType type = props.containsKey("$query")
                ? new QueryEntityType(name, props.getString("$query")) : new MainEntityType(name);
            fill(type, props);
            entities.put(name, type);
        }
        return entities;
    }

    private static void fill(EntityType type, JSONObject props) {
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            String name = prop.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("$")) {
                continue;
            }
            if (prop.getValue() instanceof JSONObject) {
                EntityType entry = new EntityType(name, type);
                fill(entry, (JSONObject) prop.getValue());
                type.getEntries().put(name, entry);
            } else {
                type.getProperties().put(name, prop.getValue().toString().toLowerCase(Locale.ROOT));
            }
        }
    }

    /** All main entities of the model. */
    public static Map<String, MainEntityType> getAll() {
        return ENTITIES;
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = ENTITIES.get(entityNumber.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("entity " + entityNumber + " is not in the entity model");
        }
        return type;
    }

    /** An entity by the id the platform gives it; this model uses the entity number as its id. */
    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }
}
