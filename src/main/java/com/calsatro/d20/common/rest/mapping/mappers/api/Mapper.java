package com.calsatro.d20.common.rest.mapping.mappers.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;

/**
 * Mapper class providing helper methods to map between CreatureTemplate and JsonNode.
 */
public interface Mapper {

    /**
     * Returns name of property from which this mapper is reading the data.
     * @return propertyName
     */
    public String getPropertyName();

    /**
     * Map a feature from CreatureTemplate into a new JsonNode.
     * @param creatureTemplate CreatureTemplate to map the data from
     * @return JsonNode with the mapped data
     */
    public JsonNode toJSON(CreatureTemplate creatureTemplate);

    /**
     * Updates JSON feature of CreatureTemplate with data from JsonNode
     * @param template CreatureTemplate object to update.
     * @param data JsonNode containing new data extracted from a JSON request body.
     */
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException;


}
