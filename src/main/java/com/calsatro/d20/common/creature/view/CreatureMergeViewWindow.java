package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.DMMergeCreatureView;
import com.calsatro.d20.dm.game.CreatureInPlay;

/**
 * Reviews changes a player sent for a creature: the editor of the original creature opens filled
 * with the received version, so the judge can adjust it before Apply writes it to the original.
 */
public class CreatureMergeViewWindow extends CreatureViewWindow<DM> {
	private final CreatureInPlay _received;

	public CreatureMergeViewWindow(DM app, CreatureInPlay original, CreatureInPlay received) {
		super(app, new DMMergeCreatureView(app, original, "Update"));
		_received = received;
	}

	@Override
	public void buildContent() {
		super.buildContent();
		refresh(_received);
	}

	public CreatureInPlay accessReceived() {
		return _received;
	}
}
