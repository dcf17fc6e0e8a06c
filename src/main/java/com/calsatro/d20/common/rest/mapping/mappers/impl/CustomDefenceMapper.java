/*
 * Converts a template's custom defence values to and from a JSON array of numbers. Writing
 * serialises the stored value; reading rebuilds a short array element by element and passes it to
 * the setter.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

public class CustomDefenceMapper implements Mapper {
    private ObjectMapper objectMapper;

    public CustomDefenceMapper(){
        objectMapper = new ObjectMapper();
    }
    @Override
    public String getPropertyName() {
        return null;
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        return objectMapper.valueToTree(creatureTemplate.getCustomDefense());
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        if (data instanceof ArrayNode){
            // The result length equals the array size, so an empty array stores an empty short
            // array.
            short[] result = new short[data.size()];
            for (int i = 0; i < data.size(); i ++){
                // shortValue narrows the value: a non-numeric element gives 0, and 40000 becomes
                // -25536.
                result[i] = data.get(i).shortValue();
            }
            template.setCustomDefense(result);
        } else {
            throw new IncorrectJSONException("Incorrect node type: " + data.getNodeType());
        }

    }
}
