package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.target.Target_ItemInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DecisionVC_CreaturePickupItem extends DecisionVC {
	private DM _dm;
	private final CreatureInPlay _creature;
	private Map<Long, Integer> _itemsTakenCount;
	private JCheckBox _checkConsume;

	public DecisionVC_CreaturePickupItem(DM dm, CreatureInPlay creature,
			Map<Long, Integer> itemsTakenCount) {
		super("Pickup Item");
		_dm = dm;
		_creature = creature;
		_itemsTakenCount = itemsTakenCount;
	}

	@Override
	protected JComponent buildContent_Body() {
		// The banner shows the first requested item found on the current map.
		ItemInPlay item = null;
		for (Long itemUIN : _itemsTakenCount.keySet())
			if (null == item)
				item = _dm.accessMaps().accessCurrentMap().getItem(itemUIN);
		ActorToTargetView top = new ActorToTargetView(_dm,
				new D20Actor_AbstractCreatureInPlay(_creature), "picks up", new Target_ItemInPlay(item));

		// The checkbox exists only after the body is built. commit reads it, so the body must be
		// built before commit.
		_checkConsume = D20LF.Bttn.check("Leave on Map");
		if (_dm.showTooltips())
			_checkConsume.setToolTipText("The creature takes a copy and the item stays on the Map");

		JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 0));
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(top, BorderLayout.NORTH);
		area.add(PanelFactory.newFloatingPanelH(_checkConsume),
				BorderLayout.SOUTH);
		return area;
	}

	@Override
	public void commit() {
		// When checked, the creature takes a copy and the items stay on the map.
		_dm.takeItem(_creature, _itemsTakenCount, _checkConsume.isSelected());
	}

	@Override
	public void cleanup() {
		// _creature is final and keeps its reference. Only _dm and the item counts are released.
		_dm = null;
		_itemsTakenCount = null;
	}
}
