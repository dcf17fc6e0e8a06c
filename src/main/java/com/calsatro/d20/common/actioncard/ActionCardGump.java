/*
 * Hosts an ActionCard as a fixed-size tabletop gump in the "Action" group. On first placement it
 * sits at the tabletop's top-right corner. Its content is an ActionCardView built around the card,
 * and the card's post-build hook is queued to run after that view is returned. Title and focus
 * requests are forwarded to the card.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public final class ActionCardGump extends AbstractTabletopGump implements GroupableGump {
	private static final int MIN_CARD_W = 324, MIN_CARD_H = 496, CARD_GAP = 4, CARD_GAP2 = CARD_GAP*2;
	private final ActionCard _card;

	public ActionCardGump(final ActionCard card){
		this._card = card;
	}
	
	@Override
	public boolean isPermanent(){return false;}

	@Override
	protected TabletopGumpModel buildDefaultModel(final TabletopAndGumpView tabletop){
		// The x position is the tabletop width minus the gump width with y at zero, so a 1000-wide
		// tabletop and a 324-wide gump give a gump at (676, 0).
		Dimension size = tabletop.getSize();
		Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.10D, 0.10D);
		return new TabletopGumpModel(
				new Rectangle(size.width-gumpSize.width, 0, gumpSize.width, gumpSize.height));
	}

	@Override
	protected JComponent buildGumpContent(){
		// Queued with runLater so the hook runs only after the view below has been built and
		// returned to the caller.
		SwingSafe.runLater(new SafeRunnable("PostBuildGumpContent") {
			@Override
			protected void safeRun() {
				_card.onPostBuildContent();
			}
		});
		
		return new ActionCardView(_card,this);
	}

	@Override
	public String accessTitle() {
		if(null == this._card)
			return "??Card??";
		return this._card.defineTitle();
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}
	
	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(MIN_CARD_W,MIN_CARD_H);
	}
	
	@Override
	public Dimension defineMaximumSize() {
		return new Dimension(MIN_CARD_W,MIN_CARD_H);
	}
	
	@Override
	public String defineGroup() {
		return "Action";
	}

	@Override
	public void activate() {
		// Asks for focus only when the card names a component; the default null skips it.
		JComponent comp = this._card.declareComponentToRequestFocus();
		if(null != comp)
			comp.requestFocus();
	}
	
	@Override
	public JComponent declarePrimaryFocus() {
		return this._card.declareComponentToRequestFocus();
	}
	
	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.DECISIONS_ICON;
	}
}
