/*
 * Converts a creature template's money amounts to and from a JSON object under "coins", keyed by
 * the coin names in Rules.Money.NAMES. Export asks getMoney for each position. Import resolves
 * each key with Rules.Money.getID and stores the parsed byte with setMoney.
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

public class CoinsMapper implements Mapper {
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getPropertyName() {
        return "coins";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        // A failed lookup leaves NAMES empty, so an empty object is returned.
        String[] NAMES = new String[0];
        try {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Money.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectNode coins = objectMapper.createObjectNode();
        // The array position is used directly as the money ID, so NAMES must be ordered by ID.
        for (int i = 0; i < NAMES.length; i++)
            coins.put(NAMES[i], creatureTemplate.getMoney((byte) i));
        return coins;
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        Iterator fields = data.fields();
        while (fields.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) fields.next();
            JsonNode value = (JsonNode) thisEntry.getValue();
            String key = (String) thisEntry.getKey();

            // Amounts must fit in a byte (up to 127); a bad value or unknown key is printed and
            // skipped, while the other keys are still applied.
            try {
                template.setMoney((byte) Rules.getInstance().invokeMethod("Rules.Money.getID", key), Byte.parseByte(value.asText()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
