package com.calsatro.d20.dm.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Exporting a creature: its own portrait goes along, the built-in tokens (IDs 0..127, the
 * anonymous portrait of every new creature) stay behind.
 */
class ExportStoredCreatureLogicTest {

	@Test
	void onlyTheCreaturesOwnPortraitIsExported() {
		CreatureTemplate template = new CreatureTemplate();
		ExportStoredCreatureLogic logic = new ExportStoredCreatureLogic();
		assertTrue(logic.defineExportables(template).get("CTR").getIDs().isEmpty());

		template.setImageID((short) 300);
		assertEquals(Collections.singleton((short) 300), logic.defineExportables(template).get("CTR").getIDs());
	}
}
