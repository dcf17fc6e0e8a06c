/*
 * Reads and writes ability score modifiers as a flat JSON object under "abilitiesMods", with one
 * key per ability short name from Rules. Export pairs NAMES[i] with getAbilitiesMods()[i]. Import
 * maps every key back to an ability ID via Rules.Ability.getID and stores the value with
 * setAbilityScoreMods.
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

public class AbilitiesModsMapper implements Mapper {

    private ObjectMapper objectMapper = new ObjectMapper();


    @Override
    public String getPropertyName() {
        return "abilitiesMods";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        // A failed Rules lookup is printed and leaves NAMES empty, giving an empty object.
        String[] NAMES = new String[0];
        try {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectNode abilNode = objectMapper.createObjectNode();
        // The mods array must be at least as long as NAMES, since both are indexed by the same i.
        for (int i = 0; i < NAMES.length; i++)
            abilNode.put(NAMES[i], creatureTemplate.getAbilitiesMods()[i]);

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
                // The key is resolved to an ability ID through Rules, and the value must fit in a
                // byte (-128..127). A bad entry stops the update with an IncorrectJSONException;
                // entries applied before it stay applied.
                template.setAbilityScoreMods((byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", key), Byte.parseByte(value.asText()));
            } catch (NumberFormatException e) {
                // A value such as "3.5" or "200" lands here because Byte.parseByte rejects it;
                // other failures, such as an unknown key, get the generic message below.
                throw new IncorrectJSONException("Invalid value for ability " + key);
            } catch (Exception e) {
                throw new IncorrectJSONException("Unable to set ability " + key);
            }
        }
    }
}
