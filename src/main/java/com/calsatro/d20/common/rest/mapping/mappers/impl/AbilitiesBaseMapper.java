/*
 * Converts a creature template's base ability scores to and from a flat JSON object under
 * "abilitiesBase", keyed by the ability short names that Rules exposes. Export pairs each name
 * with the base score at the same index. Import resolves each key back to an ability ID through
 * Rules before storing the parsed byte.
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

public class AbilitiesBaseMapper implements Mapper {
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getPropertyName() {
        return "abilitiesBase";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        // If the Rules lookup fails, the stack trace is printed and NAMES stays empty, so the
        // result is an empty object instead of an error.
        String[] NAMES = new String[0];
        try {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectNode abilNode = objectMapper.createObjectNode();
        // Names and scores are matched by position: with six names, getAbilitiesBase() must hold
        // at least six entries, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < NAMES.length; i++)
            abilNode.put(NAMES[i], creatureTemplate.getAbilitiesBase()[i]);

        return abilNode;
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        Iterator fields = data.fields();
        while (fields.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) fields.next();
            JsonNode value = (JsonNode) thisEntry.getValue();
            String key = (String) thisEntry.getKey();

            try {
                // Each key is turned into an ability ID through Rules. The value must fit in a
                // byte: "18" works, but "200" throws. A failing entry stops the update with an
                // IncorrectJSONException; fields applied before it stay applied.
                template.setAbilityScoreBase((byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", key), Byte.parseByte(value.asText()), true);
            } catch (NumberFormatException e) {
                throw new IncorrectJSONException("Invalid value for ability " + key);
            } catch (Exception e) {
                throw new IncorrectJSONException("Unable to set ability " + key);
            }
        }
    }
}
