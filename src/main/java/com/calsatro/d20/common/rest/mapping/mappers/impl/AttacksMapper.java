/*
 * Turns a creature template's attack list into a JSON array and rebuilds that list from one.
 * toJSON writes each attack with its dice damages, and the quality names of each damage, nested
 * inside. updateObjectWithJSON hands the incoming array to ListMerger together with this mapper,
 * whose mapArrayElementToObject builds one CreatureAttack per element. parseStyle, parseDamage and
 * parseQuality read back what toJSON wrote for style, damages and qualities. The exported fields
 * hash, styleMultiplier and abilityMod are not read back on import.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_1Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_2Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_OffHand;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.ListMerger;
import com.calsatro.d20.common.rest.mapping.mappers.api.ListMapper;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class AttacksMapper implements Mapper, ListMapper {
    private ObjectMapper objectMapper = new ObjectMapper();



    @Override
    public String getPropertyName() {
        return "attacks";
    }

    @Override
    public JsonNode toJSON(CreatureTemplate creatureTemplate) {
        ArrayNode attacksNode = objectMapper.createArrayNode();
        ArrayList<CreatureAttack> attacks = creatureTemplate.getAttacks();


        for (CreatureAttack attack : attacks) {
            ObjectNode attackNode = objectMapper.createObjectNode();

            attackNode.put("hash", attack.hashCode());
            attackNode.put("name", attack.getName());
            attackNode.put("style", attack.getStyle().declareName());
            attackNode.put("styleMultiplier", attack.getStyle().declareDamageMultiplier());
            // If either name lookup fails, the trace is printed and the remaining ability fields
            // are left out; when abilityToHit fails, abilityToDamage is skipped too.
            try {
                attackNode.put("abilityToHit", (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", attack.getAbilityToHit()));
                attackNode.put("abilityToDamage", (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", attack.getAbilityToDamage()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            attackNode.put("critMinThreat", attack.getCritMinThreat());
            attackNode.put("critMultiplier", attack.getCritMultiplier());
            attackNode.put("defense", attack.getDefense());
            attackNode.put("cascade", attack.isAttackCascading());
            attackNode.put("abilityMod", attack.formatAbilityMod());
            attackNode.put("toHit", (String) attack.getToHit().getValueOrExpression());
            attackNode.put("damages", mapDamages(attack.getDamages()));

            attacksNode.add(attackNode);
        }

        return attacksNode;
    }

    /**
     * Each damage becomes an object holding its dice, written via Dice.toString(), and its
     * qualities as an array: the shape parseDamage reads back.
     */
    private ArrayNode mapDamages(ArrayList<CreatureAttackDamage> damages) {
        ArrayNode damagesNode = objectMapper.createArrayNode();
        for (CreatureAttackDamage damage : damages) {
            ObjectNode damageNode = objectMapper.createObjectNode();

            damageNode.put("dice", damage.getDice().toString());
            damageNode.put("qualities", mapQualities(damage.getAttackQualities()));

            damagesNode.add(damageNode);
        }
        return damagesNode;
    }

    /**
     * Each quality string is wrapped in an object with a single name key, so a quality q becomes
     * {"name": q}, which parseQuality unwraps.
     */
    private ArrayNode mapQualities(LinkedHashSet<String> qualities) {
        ArrayNode qualitiesNode = objectMapper.createArrayNode();
        for (String quality : qualities) {
            ObjectNode qualityNode = objectMapper.createObjectNode();
            qualityNode.put("name", quality);
            qualitiesNode.add(qualityNode);
        }

        return qualitiesNode;
    }

    @Override
    public void updateObjectWithJSON(CreatureTemplate template, JsonNode data) throws IncorrectJSONException {
        // Any JSON node other than an array, such as an object, is rejected before the old list is
        // touched.
        if (data instanceof ArrayNode) {
            List<CreatureAttack> oldAttacks = template.getAttacks();
            ArrayList<CreatureAttack> result = ListMerger.mergeList(oldAttacks, (ArrayNode) data, this);

            template.setAttacks(result);
        } else throw new IncorrectJSONException("Unexpected node type! " + data.getNodeType().toString());
    }

    @Override
    public Object mapArrayElementToObject(JsonNode node) throws IncorrectJSONException {
        if (node.getNodeType().equals(JsonNodeType.OBJECT)) {
            CreatureAttack attack = new CreatureAttack();
            // The list is emptied so the new attack ends up with exactly the damages listed in the
            // JSON.
            attack.getDamages().clear();
            try {
                attack.setName(node.get("name").asText());
                attack.setStyle(parseStyle(node.get("style").asText()));
                // Failed ability lookups raise IncorrectJSONException.
                try {
                    attack.setAbilityToHit((byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", node.get("abilityToHit").asText()));
                    attack.setAbilityToDamage((byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", node.get("abilityToDamage").asText()));
                } catch (NullPointerException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IncorrectJSONException("Incorrect attack ability! " + e.getMessage());
                }
                // These three must parse as bytes; a value like "20.5" throws
                // NumberFormatException, which is not caught here.
                attack.setCritMinThreat(Byte.parseByte(node.get("critMinThreat").asText()));
                attack.setCritMultiplier(Byte.parseByte(node.get("critMultiplier").asText()));
                attack.setDefense(Byte.parseByte((node.get("defense").asText())));

                attack.getToHit().setValueOrExpression(node.get("toHit").asText());
                // asBoolean gives false for any text other than true, such as "yes".
                attack.setAttackCascading(node.get("cascade").asBoolean());

                ArrayNode damagesNode = (ArrayNode) node.get("damages");

                for (JsonNode damageNode : damagesNode) {
                    attack.getDamages().add(parseDamage((ObjectNode) damageNode));
                }
            } catch (NullPointerException e) {
                return null;
            }

            return attack;
        } else
            throw new IncorrectJSONException("Unexpected node type " + node.getNodeType().toString());
    }


    /**
     * Only these three exact, case-sensitive names are accepted; "2-Hand", for example, throws
     * IncorrectJSONException.
     */
    private CreatureAttackStyle parseStyle(String name) throws IncorrectJSONException {
        switch (name) {
            case "1-hand":
                return new CreatureAttackStyle_1Hand();

            case "2-hand":
                return new CreatureAttackStyle_2Hand();

            case "off-hand":
                return new CreatureAttackStyle_OffHand();

            default:
                throw new IncorrectJSONException("Incorrect attack style! " + name);
        }
    }

    /**
     * Builds one damage from its dice text and its quality list. A dice string the Dice parser
     * rejects becomes IncorrectJSONException with the parser's message, while a missing qualities
     * array raises NullPointerException for the caller.
     */
    private CreatureAttackDamage parseDamage(ObjectNode damageNode) throws IncorrectJSONException {
        CreatureAttackDamage damage = new CreatureAttackDamage();

        try {
            damage.setDice(new Dice(damageNode.get("dice").asText()));
            ArrayNode qualitiesNode = (ArrayNode) damageNode.get("qualities");
            for (JsonNode qualityNode : qualitiesNode) {
                damage.addQuality(parseQuality((ObjectNode) qualityNode));
            }
        } catch (DiceFormatException e) {
            throw new IncorrectJSONException(e.getMessage());
        }

        return damage;
    }

    /**
     * Returns the name text as is; an element without a name throws NullPointerException.
     */
    private String parseQuality(ObjectNode qualityNode) throws IncorrectJSONException {
        String qualityName = qualityNode.get("name").asText();

        return qualityName;
    }
}
