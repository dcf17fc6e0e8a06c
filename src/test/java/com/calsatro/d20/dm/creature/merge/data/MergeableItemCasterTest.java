/*
 * Checks that merging two item casters' spell lists combines them into the result while the
 * incoming and existing templates keep their own lists.
 */
package com.calsatro.d20.dm.creature.merge.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_ItemCaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MergeableItemCasterTest {

	/**
	 * Builds a template whose item caster holds the given lists under key 1; the Map.of and
	 * List.of values are copied into HashMap and ArrayList so that a merge changing a source in
	 * place would alter it and be caught by the asserts, rather than throw.
	 */
	private static CreatureTemplate caster(List<String> known, List<String> memorized) {
		CreatureCapability_ItemCaster item = new CreatureCapability_ItemCaster();
		item.setSpellsKnown(new HashMap<>(Map.of((byte) 1, new ArrayList<>(known))));
		item.setSpellsMemorized(new HashMap<>(Map.of((byte) 1, new ArrayList<>(memorized))));
		CreatureTemplate template = new CreatureTemplate();
		template.setItemCasting(item);
		return template;
	}

	@Test
	void mergingLeavesBothSourcesAsTheyWere() {
		// the existing wand knows and holds Bless, which the incoming one lacks
		CreatureTemplate incoming = caster(List.of("Light"), List.of("Light"));
		CreatureTemplate existing = caster(List.of("Bless"), List.of("Bless"));
		CreatureTemplate result = new CreatureTemplate();

		new MergeableItemCaster().apply(incoming, existing, result, MergeOp.Merge);

		// Incoming entries come first, then the existing ones it lacked.
		assertEquals(List.of("Light", "Bless"), result.getItemCasting().getSpellsKnown().get((byte) 1));
		assertEquals(List.of("Light", "Bless"), result.getItemCasting().getSpellsMemorized().get((byte) 1));
		assertEquals(List.of("Light"), incoming.getItemCasting().getSpellsKnown().get((byte) 1));
		assertEquals(List.of("Light"), incoming.getItemCasting().getSpellsMemorized().get((byte) 1));
		assertEquals(List.of("Bless"), existing.getItemCasting().getSpellsMemorized().get((byte) 1));
	}
}
