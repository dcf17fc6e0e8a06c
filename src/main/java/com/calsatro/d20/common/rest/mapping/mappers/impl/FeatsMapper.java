/*
 * Maps a template's feats to a JSON array and merges an incoming array back into them. Writing
 * serialises each feat and tags it with its hashCode. Reading hands the old feats, the array and
 * this mapper as the ListMapper to ListMerger.mergeArray, then stores the merged result.
 * mapArrayElementToObject builds a feat from a single element.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.ListMerger;
import com.calsatro.d20.common.rest.mapping.mappers.api.ListMapper;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

import java.util.Arrays;

public class FeatsMapper implements Mapper, ListMapper {

    private ObjectMapper objectMapper;

    public FeatsMapper(){
        objectMapper = new ObjectMapper();
    }

    @Override
    public String getPropertyName() {
        return null;
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        ArrayNode featsNode = new ObjectMapper().createArrayNode();
        GenericFeat[] feats = creatureTemplate.getFeats().getFeats();
        if (feats != null){
            for(int i = 0; i< feats.length; i++){
                ObjectNode featNode = (ObjectNode) objectMapper.valueToTree(feats[i]);
                // Adds a hash field holding the feat's hashCode beside its serialised properties.
                featNode.put("hash", feats[i].hashCode());
                featsNode.add(featNode);
            }
            return featsNode;
        } else {
            // With no feats the result is an empty object, not an empty array.
            return objectMapper.createObjectNode();
        }
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        if (data instanceof ArrayNode){
            GenericFeat[] oldFeats = template.getFeats().getFeats();
            Object[] mergeResult = ListMerger.mergeArray(oldFeats, (ArrayNode) data, this);
            // The merge returns Object[]; copying into GenericFeat[] throws ArrayStoreException if
            // any element is not a GenericFeat.
            GenericFeat[] result = Arrays.copyOf(mergeResult, mergeResult.length, GenericFeat[].class);
            template.getFeats().setFeats(result);
        } else{
            throw new IncorrectJSONException("Unexpected node type! "+data.getNodeType().toString());
        }
    }

    @Override
    public Object mapArrayElementToObject(JsonNode node) throws IncorrectJSONException {
        if (node.getNodeType().equals(JsonNodeType.OBJECT)){
            GenericFeat feat = new GenericFeat();
            try{
                // Only name is read, so other fields keep their GenericFeat defaults. A missing
                // name makes get return null, and asText then throws.
                feat.setName(node.get("name").asText());
                return feat;
            } catch(NullPointerException e){
                // Null signals an element without a name instead of raising an error.
                return null;
            }

        } else{
            throw new IncorrectJSONException ("Unexpected node type " + node.getNodeType().toString());
        }
    }
}
