/*
 * Builds the JSON form of a CreatureTemplate, the reverse of the updater, using the same two
 * mapper maps. Values of getters for D20Field-annotated properties become top-level text entries,
 * unless a fields mapper exists for that name, in which case the mapper's output is used instead.
 * Data-map mappers fill a nested "data" object, and an image link is always appended. One overload
 * emits only the names in a required list, while the other emits everything and also adds a
 * "lastupdate" timestamp. In both, an IllegalArgumentException raised during mapping is rethrown
 * as IncorrectJSONException.
 */
package com.calsatro.d20.common.rest.mapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.CreatureImageExcaption;
import com.calsatro.d20.common.rest.exceptions.CreatureNotFoundException;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.annotations.D20Field;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;
import com.calsatro.d20.common.rest.service.ImageService;
import com.calsatro.d20.common.rest.util.CreatureChangesStorage;
import com.calsatro.d20.common.rest.util.ReflectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreatureTemplateToJSONConverter {

    @Autowired
    private ImageService imageService;

    @Resource
    private Map<String, Mapper> fieldsMappers;
    @Resource
    private Map<String, Mapper> dataMapMappers;

    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Partial form: only names in requiredFields are written, with no "lastupdate". One list
     * serves both top-level and data-map names.
     */
    public JsonNode toJSON(CreatureTemplate creatureTemplate, Long UIN, List<String> requiredFields) throws IncorrectJSONException, CreatureImageExcaption {
        try {
            ObjectNode root = objectMapper.createObjectNode();

            // Every annotated getter is called even when only a few fields are required. Filtering
            // happens afterwards.
            final Map<String, Object> fromGetters = ReflectionUtil.findAndCallGettersForAnnotatedProperty(creatureTemplate, D20Field.class);

            Map<String, Object> fromGettersFiltered = filterSimpleFields(fromGetters, requiredFields);

            putSimpleFieldsToJSON(fromGettersFiltered, creatureTemplate, root);

            callRequiredMappresForDataMap(creatureTemplate, root, requiredFields);

            addImageLink(root, UIN);

            return root;
        } catch (IllegalArgumentException e) {
            throw new IncorrectJSONException("Problems when creature's mapping!");
        }

    }

    /**
     * The result follows the order of required, and names with no matching getter are silently
     * dropped. For example, required ["name","foo"] with getters name and size yields only name. A
     * repeated name just overwrites the same entry.
     */
    private Map<String, Object> filterSimpleFields(Map<String, Object> fromGetters, List<String> required) {
        Map<String, Object> fromGettersFiltered = new HashMap<String, Object>();

        for (String field : required) {

            if (fromGetters.containsKey(field))
                fromGettersFiltered.put(field, fromGetters.get(field));
        }

        return fromGettersFiltered;
    }

    /**
     * Full form: all annotated properties plus every data-map mapper. The "data" object is always
     * present, even when it is empty.
     */
    public JsonNode toJSON(CreatureTemplate creatureTemplate, Long UIN) throws CreatureNotFoundException, CreatureImageExcaption, IncorrectJSONException {
        try {
            ObjectNode root = objectMapper.createObjectNode();

            final Map<String, Object> fromGetters = ReflectionUtil.findAndCallGettersForAnnotatedProperty(creatureTemplate, D20Field.class);

            putSimpleFieldsToJSON(fromGetters, creatureTemplate, root);

            callMappersForDataMap(creatureTemplate, root);

            addTimestamp(root, UIN);

            addImageLink(root, UIN);

            return root;
        } catch (IllegalArgumentException e) {
            throw new IncorrectJSONException("Problems when creature's mapping!");
        }
    }

    private void addTimestamp(ObjectNode root, Long UIN) {
        // The modification time for UIN is written as the number returned by getTime().
        root.put("lastupdate",
                CreatureChangesStorage.getInstance()
                        .getLastModificationTime(UIN)
                        .getTime()
        );
    }

    private void addImageLink(ObjectNode root, Long UIN) throws CreatureImageExcaption {
        // Backslashes are normalised, so "img\\a.png" becomes "img/a.png".
        root.put("imageLink", imageService.getLinkForCreature(UIN).replace("\\", "/"));
    }

    private void putSimpleFieldsToJSON(Map<String, Object> fromGetters, CreatureTemplate creatureTemplate, ObjectNode root) {
        for (Map.Entry<String, Object> entry : fromGetters.entrySet()) {

            // A fields mapper takes precedence over the raw getter value. Its output is written
            // even when the getter returned null.
            if (fieldsMappers.get(entry.getKey()) != null) {
                final Mapper mapper = fieldsMappers.get(entry.getKey());
                root.put(entry.getKey(), mapper.toJSON(creatureTemplate));
            } else if (entry.getValue() != null) {
                root.put(entry.getKey(), new TextNode(entry.getValue().toString()));
            }
        }
    }

    private void callRequiredMappresForDataMap(CreatureTemplate creatureTemplate, ObjectNode root, List<String> required) {
        ObjectNode data = objectMapper.createObjectNode();

        for (String field : required) {

            if (dataMapMappers.containsKey(field)) {

                data.put(field, dataMapMappers.get(field).toJSON(creatureTemplate));
            }
        }

        // In the partial form, "data" is omitted when no required name matches a data-map mapper.
        if (data.size() > 0)
            root.put("data", data);
    }

    private void callMappersForDataMap(CreatureTemplate creatureTemplate, ObjectNode root) {

        ObjectNode data = objectMapper.createObjectNode();
        // Attaching the node before filling it works because later puts modify the same node
        // already held by root.
        root.put("data", data);

        for (Map.Entry<String, Mapper> entry : dataMapMappers.entrySet()) {
            data.put(entry.getKey(), entry.getValue().toJSON(creatureTemplate));
        }
    }
}
