package com.ralvavia.temp_extraction.plugin.feature.model.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A creature's pool synced from the library pool of the same name.
 */
class PoolTest {

	@Test
	void syncToASmallerTotalCutsTheRemainingCharges() {
		Pool library = new Pool();
		library.setTotalCharges(5);
		library.setRemainingCharges(5);
		Pool creatures = new Pool();
		creatures.setTotalCharges(10);
		creatures.setRemainingCharges(10);

		creatures.syncProperties(library);

		assertEquals(5, creatures.getTotalCharges());
		assertEquals(5, creatures.getRemainingCharges());
	}
}
