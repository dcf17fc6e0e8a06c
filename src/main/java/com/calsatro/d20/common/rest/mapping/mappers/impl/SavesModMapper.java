/*
 * Maps a creature template's save modifiers to a JSON object keyed by save name and back,
 * resolving names and ids reflectively through Rules.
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

public class SavesModMapper implements Mapper {
    private ObjectMapper objectMapper = new ObjectMapper();

    public String getPropertyName() {
        return "savesMod";
    }

    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        String[] NAMES = new String[0];
        try {
            // If this lookup fails, the trace is printed and NAMES stays empty, so the result is
            // an empty object.
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");
        }catch(Exception e) {
            e.printStackTrace();
        }
        ObjectNode savesNode = objectMapper.createObjectNode();
        for(int i=0; i<NAMES.length; i++) {
            // A name's array index is its save id: the name at index 2 gets getSaveMod((byte)2).
            savesNode.put(NAMES[i], (short)creatureTemplate.getSaveMod((byte)i));
        }
        return savesNode;
    }

    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        Iterator iterator = data.fields();
        while(iterator.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) iterator.next();
            JsonNode value = (JsonNode) thisEntry.getValue();
            String key = (String) thisEntry.getKey();
            try {
                // Values are parsed as bytes, so "3" gives 3, while "200" or "x" throws. Each
                // failing entry is printed and skipped, and later entries are still applied. For a
                // non-object node, fields() yields nothing, so no change is made.
                template.setSaveMod((Byte) Rules.getInstance().invokeMethod("Rules.Save.getID", new Object[] {key}), Byte.parseByte(value.asText()), true);
            }catch(NumberFormatException e) {
                e.printStackTrace();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
