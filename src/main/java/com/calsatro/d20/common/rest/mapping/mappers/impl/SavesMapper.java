/*
 * Writes a creature template's saves as a JSON object keyed by save name, and reads such an object
 * back into the template. Both the save names and the name-to-ID lookup come from the Rules
 * singleton, addressed by string paths. Errors are printed rather than thrown.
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

@Deprecated
public class SavesMapper implements Mapper
{
    private ObjectMapper objectMapper;

    public SavesMapper()
    {
        objectMapper = new ObjectMapper();
    }

    @Override
    public String getPropertyName()
    {
        return "saves";
    }

    @Override
    public JsonNode toJSON( CreatureTemplate creatureTemplate )
    {
        // If the lookup below fails, the array stays empty and the result is an empty object.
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
            // Names and saves are matched by position, so the i-th name labels the i-th save.
            savesNode.put( NAMES[i], (short)creatureTemplate.getSaves()[i] );
        }
        return savesNode;
    }

    @Override
    public void updateObjectWithJSON( CreatureTemplate template, JsonNode data ) throws IncorrectJSONException
    {
        Iterator fields = data.fields();
        // A bad entry is printed and skipped while the loop goes on, so this method never actually
        // throws IncorrectJSONException.
        while ( fields.hasNext() )
        {
            Map.Entry thisEntry = (Map.Entry) fields.next();
            JsonNode value = (JsonNode) thisEntry.getValue();
            String key = (String) thisEntry.getKey();
            try
            {
                // Each field sets one save. A value of 5 or "5" gives the text "5" and byte 5,
                // while "200" is out of byte range and is skipped.
                template.setSave(
                        (Byte) Rules.getInstance().invokeMethod("Rules.Save.getID", key),
                        Byte.parseByte( value.asText() ) );
            }
            catch( NumberFormatException e )
            {
                e.printStackTrace();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
}
