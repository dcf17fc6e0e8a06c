package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.lf.HTMLBuilder;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Mode that reveals or hides the Region clicked on and sends the map to the players. Where
 * Regions overlap a door wins, otherwise the first Region in the map's list.
 */
final class VisibilityMode extends ModeBase {

	VisibilityMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Click a Region to reveal or hide it for the Players.";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>Click</font></b> - Toggle the Region under the cursor.");
		html.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle to Draw Mode.");
		html.ulOff();
	}

	@Override
	public String getName() {
		return "Visibility";
	}

	@Override
	public void leftPress(MouseEvent me) {
		super.leftPress(me);

		List<Polygon> hits = findPolygons(me.getX(), me.getY(), _fullSpatialCheck);
		if (hits.isEmpty())
			return;

		Polygon target = hits.get(0);
		for (Polygon hit : hits)
			if (hit.isDoor()) {
				target = hit;
				break;
			}

		target.setVisible(!target.isVisible());

		refreshShadows();
		_instrument._console.refreshTable();
		_instrument._dm.broadcastMap(false, false);
	}

	@Override
	public boolean action(KeyStroke key) {
		if (super.action(key))
			return true;

		if (key.equals(HotKeys.ksTOGGLE_MODE))
			setMode(_instrument.getDrawMode());

		return false;
	}
}
