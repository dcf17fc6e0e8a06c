/*
 * Encodes items to text and decodes them back, checking that info, damage dice and a non-stackable
 * setting survive. It also checks that a flag added to a copy does not reach the item it was
 * copied from.
 */
package com.calsatro.d20.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calsatro.d20.common.dice.Dice;

import org.junit.jupiter.api.Test;

/**
 * Items as the catalogue and the map store them: encoded to text and decoded back, or copied.
 */
class ItemTemplateTest {

	@Test
	void encodedItemDecodesWithItsInfoAndDamage() throws Exception {
		ItemTemplate sword = new ItemTemplate();
		sword.assignInfo("Sharp");
		sword.assignDamage(new Dice("2d8"));

		// Damage is compared by its dice string, "2d8".
		ItemTemplate decoded = ItemTemplate.decode(sword.encode());
		assertEquals("Sharp", decoded.accessInfo());
		assertEquals("2d8", decoded.accessDamage().toString());
	}

	@Test
	void itemMarkedNotStackableStaysSoAfterDecoding() {
		ItemTemplate potion = new ItemTemplate();
		potion.assignStackable(false);

		assertFalse(potion.accessStackable());
		// The setting is checked both before and after the round trip. A failure therefore shows
		// whether assignStackable or the encoding lost it.
		assertFalse(ItemTemplate.decode(potion.encode()).accessStackable());
	}

	@Test
	void flagOnCopyLeavesOriginal() {
		ItemTemplate bow = new ItemTemplate();
		bow.addFlag(ItemTemplate.Tags.WEAPON_RANGE);

		new ItemTemplate(bow).addFlag(ItemTemplate.Tags.WEAPON_MELEE);
		assertFalse(bow.hasTag(ItemTemplate.Tags.WEAPON_MELEE));
	}
}
