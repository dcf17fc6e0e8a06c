/*
 * Raises two tabletop frames with demandFrame in the order A, B, A, B on the Swing thread and
 * checks that B ends on a higher layer than A.
 */
package com.calsatro.lf.gump;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.actioncard.ActionCardGump;
import com.calsatro.d20.common.actioncard.ActionCardViewTest;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.nio.file.Path;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Raising frames on the tabletop: the frame raised last is the one in front.
 */
class TabletopAndGumpViewTest {

	/**
	 * Wraps a test card with the given title in a gump; accessFrame then gives that gump's frame
	 * on a given tabletop.
	 */
	private static ActionCardGump gump(String title) {
		return new ActionCardGump(new ActionCardViewTest.Card(title));
	}

	@Test
	@Timeout(60)
	void aFrameRaisedAgainComesInFrontOfTheOneRaisedBeforeIt(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		SwingUtilities.invokeAndWait(() -> {
			TabletopAndGumpView tabletop = new TabletopAndGumpView(dm, new JPanel());
			TabletopGumpFrame a = gump("A").accessFrame(tabletop);
			TabletopGumpFrame b = gump("B").accessFrame(tabletop);
			// The second round of raises checks that a frame already raised once moves above the
			// other frame again.
			tabletop.demandFrame(a);
			tabletop.demandFrame(b);
			tabletop.demandFrame(a);
			tabletop.demandFrame(b);
			assertTrue(tabletop.getLayer(b) > tabletop.getLayer(a));
		});
	}
}
