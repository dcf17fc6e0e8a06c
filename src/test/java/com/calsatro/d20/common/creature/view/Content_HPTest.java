package com.calsatro.d20.common.creature.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The creature sheet's HP box: current HP, which temporary HP does not include, is shown and
 * saved as it is.
 */
class Content_HPTest {

	@Test
	void currentHPIsShownAndSavedWithoutTemporaryHP() throws Exception {
		CreatureTemplate template = new CreatureTemplate();
		template.setHPMax((short) 12);
		template.setHP((short) 10);
		template.setHPTemp((short) 5);
		SwingUtilities.invokeAndWait(() -> {
			Content_HP content = new Content_HP(template, true);
			assertEquals(10, content.getHP());
			content.commit(template);
		});
		assertEquals(10, template.getHP());
		assertEquals(5, template.getHPTemp());
	}
}
