/*
 * Builds the creature sheet's ability panel for a blank creature, under a GM app with a campaign
 * in a temporary folder. It packs the panel into a frame on the event thread and collects every
 * JButton in it. The test expects six buttons, each laid out at least as wide as it prefers, so no
 * button's text is cut.
 */
package com.calsatro.d20.common.creature.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The creature sheet's ability buttons: each shows its ability's name whole in its slot.
 */
class Content_AbilitiesTest {

	@Test
	@Timeout(30)
	void everyAbilityButtonShowsItsName(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		List<JButton> buttons = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(new Content_Abilities(dm, new CreatureInPlay(new CreatureTemplate()), null, true));
			// pack lays the frame out and gives each button its real width. The buttons are
			// collected before dispose, and their widths are read after invokeAndWait returns.
			frame.pack();
			collect(frame.getContentPane(), buttons);
			frame.dispose();
		});
		// One button for each of the six d20 ability scores.
		assertEquals(6, buttons.size());
		for (JButton button : buttons)
			assertTrue(button.getPreferredSize().width <= button.getWidth(), button.getText());
	}

	/**
	 * Recurses into every child that is a Container; a JButton is one too, so buttons nested in
	 * buttons are found as well.
	 */
	private static void collect(Container c, List<JButton> buttons) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton)
				buttons.add((JButton) k);
			if (k instanceof Container)
				collect((Container) k, buttons);
		}
	}
}
