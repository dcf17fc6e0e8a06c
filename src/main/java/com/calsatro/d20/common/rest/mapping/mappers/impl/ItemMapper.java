/*
 * Converts a creature template's item list to a JSON array and back. toJSON emits one object per
 * item with its property map and hash code. updateObjectWithJSON passes an incoming array, the
 * current items and this mapper to ListMerger and stores the result. mapArrayElementToObject
 * builds one ItemTemplate from a single array element.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.ListMerger;
import com.calsatro.d20.common.rest.mapping.mappers.api.ListMapper;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItemMapper implements Mapper, ListMapper {
    private ObjectMapper objectMapper = new ObjectMapper();

    public String getPropertyName() {
        return null;
    }

    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        ArrayNode itemsNode = objectMapper.createArrayNode();
        ArrayList<ItemTemplate> items = creatureTemplate.getItems().accessItems();
        // This changes the shared mapper for every later call, not just this one; property values
        // with no serializable fields become empty objects instead of making valueToTree throw.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        for (ItemTemplate item : items) {
            ObjectNode itemNode = objectMapper.createObjectNode();
            itemNode.put("properties", (ObjectNode) objectMapper.valueToTree(item.getProperties()));
            // The hash is written only on output; mapArrayElementToObject never reads it back.
            itemNode.put("hash", item.hashCode());
            itemsNode.add(itemNode);
        }
        return itemsNode;
    }

    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        if(data instanceof ArrayNode) {
            ArrayList <ItemTemplate> oldItems = template.getItems().accessItems();
            ArrayList<ItemTemplate> merged = ListMerger.mergeList(oldItems, (ArrayNode) data, this);
            // The merged list replaces the template's items entirely.
            template.getItems().setItems(merged);
        }else{
            throw new IncorrectJSONException("Unexpected node type! " +data.getNodeType().toString());
        }
    }

    @Override
    public Object mapArrayElementToObject(JsonNode node) throws IncorrectJSONException {
        if(node instanceof ObjectNode) {
            ItemTemplate itemTemplate = new ItemTemplate();
            try {
                // The subtree is re-read as a LinkedHashMap so keys keep their JSON order; an
                // element with no "properties" field fails here and maps to null.
                itemTemplate.setProperties(objectMapper.readValue(node.get("properties").toString(), new TypeReference<LinkedHashMap<String,Object>>(){}));
                if(node.get("properties").get("weight") != null) {
                    // A weight of 12.5 reads as the text "12.5" and becomes 12.5f; non-numeric
                    // text throws, so the whole element maps to null.
                    itemTemplate.assignWeight(Float.valueOf(node.get("properties").get("weight").asText()));
                }
                return itemTemplate;
            }catch(Exception e) {
                // any failure while reading the element maps it to null
                return null;
            }
        }else{
            throw new IncorrectJSONException("Unexpected node type " + node.getNodeType().toString());
        }
    }
}
