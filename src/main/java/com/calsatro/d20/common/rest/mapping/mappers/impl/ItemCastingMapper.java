/*
 * Converts a creature template's item spellcasting data to a JSON tree and applies JSON updates
 * back onto it under the "itemCasting" property. The update reads two spell maps, memorized and
 * known, each keyed by a byte and holding lists of spell names.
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

public class ItemCastingMapper implements Mapper
{
    private ObjectMapper objectMapper;

    public ItemCastingMapper()
    {
        objectMapper = new ObjectMapper();
    }


    @Override
    public String getPropertyName()
    {
        return "itemCasting";
    }

    @Override
    public JsonNode toJSON( CreatureTemplate creatureTemplate )
    {
        // Jackson serializes the item casting object as a whole, so the output follows what its
        // properties expose rather than a hand-picked field list.
        return objectMapper.valueToTree( creatureTemplate.getItemCasting() );
    }

    @Override
    public void updateObjectWithJSON( CreatureTemplate template, JsonNode data ) throws IncorrectJSONException
    {
        try{
            HashMap<Byte, ArrayList<String>> spells;
            // Memorized spells are set before known spells are parsed, so if the second map fails,
            // the first is already applied.
            spells = parseSpellsMap( data.get( "spellsMemorized" ) );
            // A JSON null parses to null, so a null value leaves the existing map unchanged.
            if( spells != null)
                template.getItemCasting().setSpellsMemorized( spells );

            spells = parseSpellsMap( data.get( "spellsKnown" ) );
            if( spells != null)
                template.getItemCasting().setSpellsKnown( spells );
        }catch (Exception e)
        {
            throw new IncorrectJSONException( "Incorrect item spellcasting node!");
        }
    }

    private HashMap<Byte, ArrayList<String>> parseSpellsMap(JsonNode map) throws IOException {
        // The node is written to text and read back so Jackson can build typed keys; for example,
        // a field name "3" becomes the byte key 3.
        return objectMapper.readValue( map.toString(), new TypeReference<HashMap<Byte, ArrayList<String>>>(){});
    }
}
