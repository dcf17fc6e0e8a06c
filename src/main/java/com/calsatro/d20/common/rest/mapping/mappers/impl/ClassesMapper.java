/*
 * Maps the creature's class list to and from JSON under "classes". Export writes hash, name and
 * level for each class and converts the spellcasting groups to a JSON tree with Jackson. Import
 * merges the incoming array into the existing classes through ListMerger; mapArrayElementToObject
 * looks each class up by name in the app's creature class binder and rebuilds its level and spell
 * groups. setAbstractApp must run before any import, since that lookup goes through the stored
 * app. After merging, each class is linked back to the template before the list is stored.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.ListMerger;
import com.calsatro.d20.common.rest.mapping.mappers.api.ListMapper;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;
import com.calsatro.d20.common.rest.mapping.mappers.api.RequiresApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassesMapper implements Mapper, ListMapper, RequiresApp {
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The seven spell group keys read back on import; each becomes one entry of the map handed to
     * setCurrentSpellsWithLevels.
     */
    private final List<String> spellsGroups = new ArrayList<String>() {{
        add("knownSpells");
        add("domains");
        add("spellsMemorized");
        add("spellsChosen");
        add("domainMemorized");
        add("domainChosen");
        add("spellsKnown");
    }};
    private AbstractApp abstractApp;
    @Override
    public void setAbstractApp(AbstractApp app) {
        abstractApp = app;
    }

    @Override
    public String getPropertyName() {
        return "classes";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        // Turning off FAIL_ON_EMPTY_BEANS lets valueToTree convert spell group objects that expose
        // no properties instead of throwing; the setting is applied to the shared mapper on every
        // call.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        ArrayNode classesNode = new ObjectMapper().createArrayNode();
        ArrayList<GenericCreatureClass> classes = creatureTemplate.getClasses().accessClasses();
        for (GenericCreatureClass creatureClass : classes) {
            ObjectNode classNode = objectMapper.createObjectNode();

            classNode.put("hash", creatureClass.hashCode());
            classNode.put("name", creatureClass.getName());
            classNode.put("level", creatureClass.getLevel());

            // only spellcasting classes are exported
            if (creatureClass.isSpellcaster()) {
                classesNode.add(classNode);
                System.out.println("[ClassesMapper] received : " + creatureClass.getSpellcasting().getClass().getName());
                // valueToTree serializes the group map through Jackson's bean handling, and the
                // cast requires the result to be a JSON object.
                classNode.put("spellcasting", (ObjectNode) objectMapper.valueToTree(creatureClass.getSpellcasting().getAllSpellGroups()));
            }
        }

        return classesNode;
    }

    private JsonNode extractAvailableSpellsFromSpellcaster(GenericCreatureClass creatureClass) {
        // get all available spells
        Map spells = creatureClass.getSpellcasting().declareAvailableSpells();

        ArrayNode spellsNode = objectMapper.createArrayNode();

        Set<Map.Entry> set = spells.entrySet();

        for (Map.Entry entry : set) {
            iterateSpellMap(spellsNode, entry);
        }

        return spellsNode;
    }

    private void iterateSpellMap(ArrayNode node, Map.Entry entry) {
        for (SpellBeingCast spellBeingCast : (ArrayList<SpellBeingCast>) entry.getValue()) {
            ObjectNode spellNode = objectMapper.createObjectNode();
            spellNode.put("name", spellBeingCast.accessSpell().accessName());
            spellNode.put("level", spellBeingCast.accessSpell().accessLevel());
            node.add(spellNode);
        }
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        // get oldVersion classes
        ArrayList<GenericCreatureClass> oldClasses = template.getClasses().accessClasses();

        // data must be an array node; anything else is reported as IncorrectJSONException.
        if (!(data instanceof ArrayNode)) {
            throw new IncorrectJSONException("classes must be an array");
        }
        // ListMerger builds each element it needs through mapArrayElementToObject below.
        ArrayList<GenericCreatureClass> merged = ListMerger.mergeList(oldClasses, (ArrayNode) data, this);

        // Every merged class, kept or new, is linked to this template before the list is stored.
        for (GenericCreatureClass creatureClass : merged) {
            creatureClass.setCreature(template);
        }
        template.getClasses().assignClasses(merged);
    }

    @Override
    public Object mapArrayElementToObject(JsonNode node) throws IncorrectJSONException {
        CreatureClassTemplate classTemplate = null;
        try {
            // An unknown class name turns CreatureClassNotInstalledException into
            // IncorrectJSONException; a missing name key throws NullPointerException instead.
            classTemplate = abstractApp.accessBinder_CreatureClass().accessClass(node.get("name").asText());
        } catch (CreatureClassNotInstalledException e) {
            throw new IncorrectJSONException(e.getMessage());
        }

        GenericCreatureClass clas = new GenericCreatureClass(classTemplate);
        // The level must parse as a byte; "300" throws NumberFormatException, which is not turned
        // into IncorrectJSONException.
        clas.setLevel(Byte.parseByte(node.get("level").asText()));
        clas.getSpellcasting().setCurrentSpellsWithLevels(parseAllSpelsTypes(node.get("spellcasting")));

        return clas;
    }

    /**
     * A group missing from the spellcasting object, or a missing spellcasting object, makes
     * classNode.get or the loop throw NullPointerException. The trace is printed and that group is
     * left out of the map, so a class sent without spellcasting gets an empty map.
     */
    private Map parseAllSpelsTypes(JsonNode classNode) {
        Map<String, String[]> spells = new HashMap<String, String[]>();

        for (String group : spellsGroups) {
            try {
                spells.put(group, parseSpellsWithoutLevels(classNode.get(group)));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return spells;
    }

    /**
     * Collects each element's text in order, so ["a","b"] gives {"a","b"}; the elements are taken
     * as plain strings, without levels.
     */
    private String[] parseSpellsWithoutLevels(JsonNode spellsNode) {
        ArrayList<String> spells = new ArrayList<String>();
        for (JsonNode spell : spellsNode) {
            spells.add(spell.asText());
        }

        return spells.toArray(new String[spells.size()]);
    }

    private Map<Byte, ArrayList<String>> parseListSpellsByLevel(JsonNode spellsNode) {
        Map<Byte, ArrayList<String>> spells = new HashMap<Byte, ArrayList<String>>();

        for (JsonNode spell : spellsNode) {
            Byte level = Byte.valueOf(spell.get("level").asText());
            if (!spells.containsKey(level)) spells.put(level, new ArrayList<String>());

            spells.get(level).add(spell.get("name").asText());
        }

        return spells;
    }
}
