/*
 * Puts a player's requested creature change to the judge as a yes-or-no decision. On commit it
 * hands the change to the DM and records it in the game log. buildContent_Body builds an HTML
 * label from the player name, the creature name and two renderings of the change. Both it and
 * commit read the fields that cleanup sets to null, so both must run before cleanup.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

/**
 * Asks the judge to accept a change a player requested for a creature. The request shows the
 * creature's current value beside the requested one; commit applies it.
 */
public class DecisionVC_ConfirmCreatureChange extends DecisionVC {
	private DM _dm;
	private final String _playerName;
	private CreatureTemplateChange<?> _change;
	private GenericCreatureModel _creature;

	public DecisionVC_ConfirmCreatureChange(DM dm, String playerName, CreatureTemplateChange<?> change, GenericCreatureModel creature) {
		super("Creature Change Request");
		_dm = dm;
		_playerName = playerName;
		_change = change;
		_creature = creature;
	}

	@Override
	protected JComponent buildContent_Body() {
		HTMLBuilder html = new HTMLBuilder();
		html.bold(_playerName).append(" requests a change to ").bold(_creature.getName()).br();
		// formatConfirmation gets the creature's template for the current value. The call with no
		// argument below renders the requested value.
		html.append("Now: ").append(_change.formatConfirmation(_creature.getTemplate())).br();
		html.append("Requested: ").append(_change.formatConfirmation());

		JComponent area = PanelFactory.newClearPanel();
		area.add(D20LF.L.labelDecision(html.conclude()));
		area.setBorder(D20LF.Brdr.padded(4));
		return area;
	}

	@Override
	public void commit() {
		_dm.recognizeCreatureTemplateChange(_change);
		_dm.addToGameLog("Accepted change to " + _creature.getName() + " requested by " + _playerName);
	}

	@Override
	public void cleanup() {
		// After this, a call to commit or buildContent_Body would fail on the cleared fields.
		_dm = null;
		_change = null;
		_creature = null;
	}
}
