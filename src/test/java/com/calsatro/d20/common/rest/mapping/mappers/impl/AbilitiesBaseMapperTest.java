/*
 * Checks that the base ability mapper rejects a value too large for its field, taking the first
 * field name from the mapper's own JSON output so the test names no ability itself.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class AbilitiesBaseMapperTest {

	@Test
	void valueOutsideByteRangeIsRejected() throws Exception {
		CreatureTemplate creature = new CreatureTemplate();
		AbilitiesBaseMapper mapper = new AbilitiesBaseMapper();
		String name = mapper.toJSON(creature).fieldNames().next();

		// 200 lies above 127, the largest value a Java byte holds.
		assertThrows(IncorrectJSONException.class, () -> mapper.updateObjectWithJSON(creature,
				new ObjectMapper().readTree("{\"" + name + "\":\"200\"}")));
	}
}
