/*
 * Tests how CreatureClassTemplate maps to Properties. Setters read back as text through
 * getProperties; decode builds a template from a name and a class file's Properties; setProperties
 * turns text back into typed values. Every key comes from CreatureClassTemplate.Keys.
 */
package com.calsatro.d20.common.game.creatureclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A class template's properties read back as the text its class file holds.
 */
class CreatureClassTemplateTest {

	@Test
	void skillsAttackRateAndImageReadBackAsText() {
		CreatureClassTemplate ranger = new CreatureClassTemplate("Ranger", 1f, null, "d10", "", new String[0]);
		ranger.setSkills(new String[] { "Climb", "Swim" });
		ranger.setAttackProgression(0.75f);
		ranger.assignImageID((short) 5);

		Properties props = ranger.getProperties();
		// Skills are joined with "|", 0.75f reads back as "0.75", and the short 5 as "5".
		assertEquals("Climb|Swim", props.getProperty(CreatureClassTemplate.Keys.SKILLS));
		assertEquals("0.75", props.getProperty(CreatureClassTemplate.Keys.ATTACK_RATE));
		assertEquals("5", props.getProperty(CreatureClassTemplate.Keys.IMAGE_ID));
	}

	@Test
	void aClassWithoutSavesReadsBackWithoutGoodSaves() {
		Properties file = new Properties();
		file.setProperty("CreatureClass", "Commoner");
		file.setProperty(CreatureClassTemplate.Keys.HIT_DIE, "d6");

		CreatureClassTemplate commoner = CreatureClassTemplate.decode(null, "Commoner", file);
		// A file with only a class name and hit die yields no good-saves key, in the template's
		// properties or in the file handed to decode.
		assertNull(commoner.getProperties().getProperty(CreatureClassTemplate.Keys.GOOD_SAVES));
		assertNull(file.getProperty(CreatureClassTemplate.Keys.GOOD_SAVES));
	}

	@Test
	void decodedClassesCompareByTheirSource() {
		Properties legacy = new Properties();
		legacy.setProperty("CreatureClass", "Bard");
		Properties sourced = new Properties();
		sourced.setProperty("CreatureClass", "Bard");
		sourced.setProperty(CreatureClassTemplate.Keys.SOURCE, "Core");
		sourced.setProperty(CreatureClassTemplate.Keys.PRODUCT, "PHB");

		CreatureClassTemplate core = CreatureClassTemplate.decode(null, "Bard", sourced);
		assertEquals("Core", core.getSource());
		assertEquals("PHB", core.getProduct());
		// The two Bards share a name, but only one has Source and Product, so they do not compare
		// as the same.
		assertFalse(CreatureClassTemplate.decode(null, "Bard", legacy).sameNameAndSourceType(core));
	}

	@Test
	void anImageIdLoadedAsTextReadsBack() {
		Properties props = new Properties();
		props.setProperty(CreatureClassTemplate.Keys.IMAGE_ID, "7");
		CreatureClassTemplate bard = new CreatureClassTemplate("Bard", 1f, null, "d8", "", new String[0]);
		bard.setProperties(props);
		// The text "7" loaded through setProperties reads back as the number 7.
		assertEquals(7, bard.accessImageID());
	}
}
