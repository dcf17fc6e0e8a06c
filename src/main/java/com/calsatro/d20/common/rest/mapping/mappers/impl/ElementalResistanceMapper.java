/*
 * Converts a template's elemental resistance to and from a JSON object under the property
 * elemental_resistance, using one Jackson ObjectMapper for both directions.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

import java.io.IOException;

public class ElementalResistanceMapper implements Mapper {
    private ObjectMapper objectMapper;

    public ElementalResistanceMapper(){
        objectMapper = new ObjectMapper();
    }

    @Override
    public String getPropertyName() {
        return "elemental_resistance";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        // The cast assumes the resistance serialises as a JSON object; any other node type throws
        // ClassCastException.
        ObjectNode savesNode = (ObjectNode) objectMapper.valueToTree(creatureTemplate.getER());
        return savesNode;
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        try{
            // Goes through text so that Jackson builds a fresh CreatureElementalResistance from
            // the whole node, which is then handed to the setter.
            template.setElementalResistance(objectMapper.readValue(data.toString(), CreatureElementalResistance.class));
        } catch(IOException e){
            // Parse or binding failures surface as IncorrectJSONException naming the property.
            throw new IncorrectJSONException("Incorrect JSON node: " + getPropertyName());
        }

    }
}
