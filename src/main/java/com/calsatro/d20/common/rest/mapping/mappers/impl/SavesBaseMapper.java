/*
 * Maps base saving throws to a JSON object keyed by the names in Rules.Save.NAMES. It also writes
 * such an object back into the template one key at a time, stopping with IncorrectJSONException at
 * the first bad entry.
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

public class SavesBaseMapper implements Mapper
{
    private ObjectMapper objectMapper;

    public SavesBaseMapper()
    {
        objectMapper = new ObjectMapper();
    }

    @Override
    public String getPropertyName()
    {
        return "savesBase";
    }

    @Override
    public JsonNode toJSON( CreatureTemplate creatureTemplate )
    {
        // Starts empty, so a failed Rules lookup gives an empty object.
        String[] NAMES = new String[]{};
        try
        {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        ObjectNode savesNode = objectMapper.createObjectNode();

        for (int i = 0; i < NAMES.length; i++)
        {
            // Position i in NAMES is used directly as the save ID, so NAMES must be ordered by ID.
            savesNode.put( NAMES[i], (short)creatureTemplate.getSaveBase((byte)i) );
        }
        return savesNode;
    }

    @Override
    public void updateObjectWithJSON( CreatureTemplate template, JsonNode data ) throws IncorrectJSONException
    {
        Iterator fields = data.fields();
        while ( fields.hasNext() )
        {
            Map.Entry thisEntry = (Map.Entry) fields.next();
            JsonNode value = (JsonNode) thisEntry.getValue();
            String key = (String) thisEntry.getKey();
            try
            {
                // The ID from Rules.Save.getID is cast to Byte, and a result of any other type
                // ends in the generic catch. The value must fit in a byte: "4" works, but "300"
                // throws NumberFormatException. Entries applied before a failure stay applied.
                template.setSaveBase(
                        (Byte) Rules.getInstance().invokeMethod("Rules.Save.getID", key ),
                        Byte.parseByte( value.asText() ), true );
            }
            catch( NumberFormatException e )
            {
                throw new IncorrectJSONException( "Invalid value for save " + key );
            }
            catch ( Exception e )
            {
                throw new IncorrectJSONException( "Unable to set save " + key );
            }
        }
    }
}
