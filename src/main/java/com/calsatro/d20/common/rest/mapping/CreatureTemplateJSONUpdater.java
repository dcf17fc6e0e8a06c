/*
 * Applies an incoming JSON object to an existing CreatureTemplate by walking its top-level
 * entries. Each entry is routed by shape: the object under "data" is split into its own entries
 * for the data-map mappers, arrays go to the fields mapper registered under the same key, and any
 * other value is passed as text to a setter found by reflection. An unknown array key or data key
 * throws IncorrectJSONException. Entries handled before the failing one stay applied to the
 * template.
 */
package com.calsatro.d20.common.rest.mapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;
import com.calsatro.d20.common.rest.util.ReflectionUtil;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class CreatureTemplateJSONUpdater {

    /**
     * Looked up by top-level key, and only for array values.
     */
    @Resource
    private Map<String, Mapper> fieldsMappers;
    /**
     * Looked up by the keys inside the "data" object.
     */
    @Resource
    private Map<String, Mapper> dataMapMappers;

    public void update(CreatureTemplate template, JsonNode root) throws IncorrectJSONException {
        Iterator it = root.fields();

        while (it.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) it.next();
            String key = (String) thisEntry.getKey();
            Object value = thisEntry.getValue();

            // Only an object named "data" is split into entries. An object under any other key
            // falls through to the setter branch.
            if (value instanceof ObjectNode && key.equals("data")) {
                callMapper(template, (ObjectNode) value);
            } else if (value instanceof ArrayNode) {
                if (fieldsMappers.containsKey(key)) {

                    Mapper mapper = fieldsMappers.get(key);

                    mapper.updateObjectWithJSON(template, (JsonNode) value);
                }
                else throw new IncorrectJSONException("Unexpected node : " + key);
            } else {
                // Scalars, and objects not named "data", reach the setter as text. For example,
                // "size": 3 becomes the string "3".
                ReflectionUtil.findAndCallSetters(template, key, ((JsonNode) value).asText());
            }
        }
    }

    private void callMapper(CreatureTemplate template, ObjectNode node) throws IncorrectJSONException {
        Iterator it = node.fields();

        while (it.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) it.next();
            String key = (String) thisEntry.getKey();
            JsonNode value = (JsonNode) thisEntry.getValue();

            Mapper mapper = dataMapMappers.get(key);
            // The lookup is done with get rather than containsKey, so a key mapped to a null
            // mapper is also rejected.
            if (mapper == null) throw new IncorrectJSONException("Unexpected node : " + key);

            mapper.updateObjectWithJSON(template, value);
        }

    }
}
