/*
 * Converts a template's freeform casting data to and from JSON. Reading replaces the memorised and
 * known spell maps, each keyed by a byte and holding lists of spell names.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FreeformCastingMapper implements Mapper {

    private ObjectMapper objectMapper;

    public FreeformCastingMapper(){
        objectMapper = new ObjectMapper();
    }

    @Override
    public String getPropertyName() {
        return "freeformCasting";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        return objectMapper.valueToTree(creatureTemplate.getFreeformCasting());
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        try{
            // Both keys must be present: a missing one gives null, toString throws, and the catch
            // turns that into IncorrectJSONException.
            HashMap spells = parseSpellsMap(data.get("spellsMemorized"));
            // A JSON null value parses to null, which leaves that map unchanged.
            if (spells != null){
                template.getFreeformCasting().setSpellsMemorized(spells);
            }

            // The memorised map is already set before this parse, so a failure here leaves it
            // updated.
            spells = parseSpellsMap(data.get("spellsKnown"));
            if (spells != null){
                template.getFreeformCasting().setSpellsKnown(spells);
            }
        } catch(Exception e){
            throw new IncorrectJSONException("Incorrect freeform spellcasting node!");
        }
    }

    private HashMap<Byte, ArrayList<String>> parseSpellsMap(JsonNode map) throws IOException {
        // Object keys are parsed to Byte, so a key such as "3" becomes 3.
        return objectMapper.readValue(map.toString(), new TypeReference<HashMap<Byte, ArrayList<String>>>(){});
    }
}
