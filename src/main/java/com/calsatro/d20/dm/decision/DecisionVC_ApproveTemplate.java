/*
 * Asks the DM whether a named player may place or remove a map template. On commit it runs the
 * matching DM template command, chosen by the delete flag. cleanup drops the DM, template and map
 * references, but the player name and the flag remain.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.options.MapTemplateCommands_DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

public class DecisionVC_ApproveTemplate extends DecisionVC {

	private DM _dm;
	private MapTemplate _template;
	private DMMapModel _map;
	private String _playerName;
	private final boolean _delete;

	/**
	 * With delete set the player asks to remove the template instead of placing it.
	 */
	public DecisionVC_ApproveTemplate(DM dm, MapTemplate template, DMMapModel map, String playerName, boolean delete) {
		super("Approve Template");
		_dm = dm;
		_template = template;
		_map = map;
		_playerName = playerName;
		_delete = delete;
	}

	@Override
	protected JComponent buildContent_Body() {
		JComponent area = PanelFactory.newClearPanel();
		// With delete set, the prompt reads "Allow Player <name> to remove template?", otherwise
		// "place".
		area.add(D20LF.L.labelDecision("Allow Player "+_playerName+" to "+(_delete ? "remove" : "place")+" template?"));
		area.setBorder(D20LF.Brdr.padded(4));
		return area;
	}

	@Override
	public void commit() {
		// Places or removes the player's template only when the decision is approved.
		if (_delete)
			MapTemplateCommands_DM.deleteTemplate(_dm, _map, _template);
		else
			MapTemplateCommands_DM.createTemplate(_dm, _map, _template);

	}

	@Override
	public void cleanup() {
		// After this, commit would fail on null references, so cleanup must come after any commit.
		_dm = null;
		_template = null;
		_map = null;
	}

}
