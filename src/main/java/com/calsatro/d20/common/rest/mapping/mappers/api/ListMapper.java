/*
 * Turns one JSON array element into an object, signalling unmappable nodes with
 * IncorrectJSONException.
 */
package com.calsatro.d20.common.rest.mapping.mappers.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;

public interface ListMapper {

    public Object mapArrayElementToObject(JsonNode node) throws IncorrectJSONException;
}
