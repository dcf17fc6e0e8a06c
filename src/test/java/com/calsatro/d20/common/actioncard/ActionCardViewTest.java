package com.calsatro.d20.common.actioncard;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpFrame;

import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Action window: OK on a card closes that card's tab, and the next card of the action (here
 * the damage after a hit) stays in the window.
 */
public class ActionCardViewTest {

	/** A card with a title, a label and OK; the tabletop's tests raise its windows too. */
	public static class Card extends ActionCard {
		private final String _title;

		public Card(String title) {
			_title = title;
		}

		@Override
		public String defineTitle() {
			return _title;
		}

		@Override
		protected JComponent buildCenter() {
			return new JLabel(_title);
		}

		@Override
		protected JComponent[] buildCommands() {
			return new JComponent[] { accessOK() };
		}

		@Override
		protected void commit() {
		}
	}

	@Test
	@Timeout(60)
	void okOnACardLeavesTheNextCardOfTheActionShowing(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		Card attack = new Card("Resolve Attack");
		ActionCardGump damage = new ActionCardGump(new Card("Resolve Damage"));
		TabletopGumpFrame[] frame = new TabletopGumpFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			TabletopAndGumpView tabletop = new TabletopAndGumpView(dm, new JPanel());
			frame[0] = new ActionCardGump(attack).accessFrame(tabletop);
			tabletop.add(frame[0]);
			frame[0].addGump(damage, false);
			attack.clickOK();
		});
		assertTrue(frame[0].isOnTabletop());
		assertSame(damage, frame[0].accessActiveGump());
	}
}
