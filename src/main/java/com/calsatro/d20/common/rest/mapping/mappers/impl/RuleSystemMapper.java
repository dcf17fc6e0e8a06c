/*
 * Reads and writes a creature template's rule system under the "ruleSystem" property. toJSON
 * serializes whatever peekData returns for a RuleSystemDK key. updateObjectWithJSON builds a new
 * RuleSystem from the object's "name" and stores it with pokeData, replacing the previous one
 * rather than editing it.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.model.RuleSystem;
import com.calsatro.d20.common.creature.model.RuleSystemDK;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

public class RuleSystemMapper implements Mapper {
    private static final String PROPERTY_NAME = "ruleSystem";
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        RuleSystem ruleSystem = creatureTemplate.peekData(new RuleSystemDK());
        ObjectNode ruleNode = (ObjectNode) objectMapper.valueToTree(ruleSystem);

        return ruleNode;
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        if(data instanceof ObjectNode) {
            RuleSystem ruleSystem = new RuleSystem();
            try {
                // Only "name" is read, and other fields are ignored. A missing "name" makes get
                // return null, and the resulting NullPointerException becomes an
                // IncorrectJSONException that carries the whole node.
                ruleSystem.setName(data.get("name").asText());
                template.pokeData(new RuleSystemDK(), ruleSystem);
            }catch(NullPointerException e) {
                throw new IncorrectJSONException("Incorrect node " + data.toString());
            }
        }else{
            throw new IncorrectJSONException("Unexpected node type " + data.getNodeType().toString());
        }
    }
}
