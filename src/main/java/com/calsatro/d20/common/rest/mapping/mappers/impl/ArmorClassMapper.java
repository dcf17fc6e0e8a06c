/*
 * Exposes a creature template's armor class values as a JSON object under "armor_class", keyed by
 * the AC type names from Rules, and writes such an object back with assignAC. Export reads each
 * value through accessACWithMod, while import sets whatever byte is given for the resolved AC ID.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

import java.util.Iterator;
import java.util.Map;

public class ArmorClassMapper implements Mapper {

    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getPropertyName() {
        return "armor_class";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        String[] NAMES = new String[0];
        try {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.AC.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectNode acNode = objectMapper.createObjectNode();
        // The loop index doubles as the AC type ID, so position i in Rules.AC.NAMES must match ID
        // i.
        for (int i = 0; i < NAMES.length; i++)
            acNode.put(NAMES[i], creatureTemplate.accessACWithMod((byte) i));

        return acNode;
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        Iterator fields = data.fields();
        while (fields.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) fields.next();
            JsonNode value = (JsonNode) thisEntry.getValue();
            String key = (String) thisEntry.getKey();

            // A bad entry here is only printed and skipped; the remaining keys are still applied
            // and no exception reaches the caller.
            try {
                template.assignAC((byte) Rules.getInstance().invokeMethod("Rules.AC.getID", key), Byte.parseByte(value.asText()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
