/*
 * Exports each ability of a creature template as a nested JSON object keyed by the ability's full
 * name, holding its current score, short name and modifier. The three Rules arrays IDS, NAMES and
 * FULL_NAMES are read once and walked by the same index, so entry i of each must describe the same
 * ability.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

@Deprecated
public class AbilitiesMapper implements Mapper {
    /**
     * Keys used inside each per-ability object.
     */
    public static final String VALUE_PROPERTY = "value";
    public static final String MOD_PROPERTY = "mod";
    public static final String ABILITIES_PROPERTY = "abilities";
    public static final String SHORTNAME = "short_name";
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getPropertyName() {
        return "abilities";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        ObjectNode abilities = objectMapper.createObjectNode();

        byte[] IDS = new byte[0];
        String[] NAMES = new String[0];
        String[] FULL_NAMES = new String[0];
        // If the IDS lookup fails, the loop runs zero times and an empty object is returned.
        try {
            IDS = (byte[]) Rules.getInstance().getFieldValue("Rules.Ability.IDS");
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
            FULL_NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.FULL_NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < IDS.length; i++) {
            ObjectNode ability = new ObjectMapper().createObjectNode();

            ability.put(VALUE_PROPERTY, creatureTemplate.getAbilityScore(IDS[i]));
            ability.put(SHORTNAME, NAMES[i]);
            try {
                // When the modifier cannot be computed, its trace is printed and the object keeps
                // only value and short_name.
                ability.put(MOD_PROPERTY, creatureTemplate.accessAbilityScoreMod(IDS[i]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            abilities.put(FULL_NAMES[i], ability);
        }
        return abilities;
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {

    }
}
