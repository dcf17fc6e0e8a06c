/*
 * Lays out the Damage card's content in a frame on the Swing event thread, walks the component
 * tree for text fields, and checks their widths once invokeAndWait returns.
 */
package com.calsatro.d20.dm.actioncard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.actioncard.ActionCardGump;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GM's Damage card, laid out at the card's size: every field on it, the damage source
 * included, has room to be read and typed in.
 */
class HurtActionCardTest {

	@Test
	@Timeout(30)
	void everyFieldOfTheDamageCardHasRoom(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		dm.accessPreferences(); // read at the app's start
		List<JTextField> fields = new ArrayList<>();
		// Swing components are built and laid out on the event thread; invokeAndWait blocks until
		// that work ends, so the list is complete when the asserts read it.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(new ActionCardGump(new HurtActionCard(dm, new ArrayList<>())).accessGumpContent());
			frame.pack();
			// After pack, a fixed 324x496 size, so validate lays the fields out at the card's size
			// rather than at their preferred one.
			frame.setSize(324, 496);
			frame.validate();
			collect(frame.getContentPane(), fields);
			frame.dispose();
		});
		// At least two fields, so the width loop below cannot pass on an empty list.
		assertTrue(fields.size() >= 2);
		for (JTextField field : fields)
			assertTrue(field.getWidth() >= 20, "field " + field.getWidth() + " px wide");
	}

	private static void collect(Container c, List<JTextField> fields) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField)
				fields.add((JTextField) k);
			// A JTextField is itself a Container, so the walk also looks inside it.
			if (k instanceof Container)
				collect((Container) k, fields);
		}
	}
}
