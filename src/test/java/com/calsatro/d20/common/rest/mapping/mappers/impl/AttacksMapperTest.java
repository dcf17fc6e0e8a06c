/*
 * Round-trips one attack through AttacksMapper: toJSON writes the creature's attacks as an array,
 * and mapArrayElementToObject turns an element back into a CreatureAttack.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class AttacksMapperTest {

	@Test
	void attackToHitIsWrittenAndReadBack() throws Exception {
		CreatureTemplate creature = new CreatureTemplate();
		CreatureAttack attack = new CreatureAttack();
		attack.setToHit((short) 3);
		creature.getAttacks().add(attack);
		AttacksMapper mapper = new AttacksMapper();

		JsonNode json = mapper.toJSON(creature).get(0);

		assertEquals("3", json.get("toHit").asText());
		// The test expects the read-back attack's total to-hit to equal the 3 written, with
		// nothing else set on the attack.
		assertEquals(3, ((CreatureAttack) mapper.mapArrayElementToObject(json)).getTotalToHitModifiers());
	}
}
