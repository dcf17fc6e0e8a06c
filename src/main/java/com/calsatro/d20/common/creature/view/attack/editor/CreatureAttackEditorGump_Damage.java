/*
 * Builds the damage section of the attack editor: a vertical list with one row per entry in the
 * attack's damage list, followed by a Create button. Each row edits its damage entry directly:
 * dice edits write a new Dice into the entry, quality changes repack the window, and the row's
 * remove button drops the entry. Adding or removing an entry rebuilds the whole list and repacks.
 * Commit hands the edited list to the target attack.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.AttackQualityVC;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreatureAttackEditorGump_Damage extends CreatureAttackEditorGump {
	private JComponent _areaDamages;

	@Override
	protected JComponent buildContent() {
		_areaDamages = Box.createVerticalBox();

		// Passing true skips removeAll and pack, because the box is still empty and not yet inside
		// a window.
		rebuildDamages(true);

		_areaDamages.setBorder(D20LF.Brdr.padded(4));
		return _areaDamages;
	}

	private void rebuildDamages(boolean isInitializing) {
		
		if (!isInitializing)
			_areaDamages.removeAll();
		// Rows come from the attack's damage list, which the add and remove actions change just
		// before calling this.
		Iterator i = _attack.getDamages().iterator();
		while (i.hasNext()) {
			CreatureAttackDamage damage = (CreatureAttackDamage) i.next();
			_areaDamages.add(new LineItem(damage));
			_areaDamages.add(Box.createVerticalStrut(2));
		}
		// The Create button always comes last, after one more strut.
		_areaDamages.add(Box.createVerticalStrut(2));
		_areaDamages.add(PanelFactory.newHuggingPanelW(LAF.Button.common(new AddDamageAction())));
		
		// Only user-triggered rebuilds repack, so the window resizes to the new number of rows.
		if (!isInitializing)
			pack();
	}

	@Override
	protected void commit(CreatureAttack routingInfo) throws UserVisibleException {
		// No values are read back from the rows here, because each row has already written its
		// dice into its own damage entry.
		routingInfo.setDamages(_attack.getDamages());
	}

	/**
	 * One row per damage entry: the dice editor on the left, the quality view in the centre and a
	 * remove button on the right. The row listens to its own dice panel.
	 */
	private class LineItem extends JComponent implements ChangeListener {

		private final CreatureAttackDamage _damage;

		private final DicePanel_Simple _areaDice;

		private final AttackQualityVC _vcAttackQuality;

		private LineItem(CreatureAttackDamage damage) {
			this._damage = damage;

			this._areaDice = new DicePanel_Simple(damage.getDice());
			_areaDice.addChangeListener(this);

			this._vcAttackQuality = new AttackQualityVC(_damage.getQualities(), CreatureAttackEditorGump_Damage.this);
			_vcAttackQuality.buildView();
			_vcAttackQuality.addChangeListener(new AttackQualityAdapter());

			setLayout(new BorderLayout(2, 0));

			add(_areaDice, BorderLayout.WEST);
			add(PanelFactory.newFloatingPanelV(PanelFactory.newHuggingPanelW(_vcAttackQuality.getView())),
					BorderLayout.CENTER);

			add(LAF.Button.miniXInWrapper(new RemoveDamageAction(damage)), BorderLayout.EAST);
		}

		private class AttackQualityAdapter implements ChangeListener {

			public AttackQualityAdapter() {
			}

			public void stateChanged(ChangeEvent ce) {
				rebuildQualities();
			}

		}

		/**
		 * Repacks the enclosing editor so the row can grow or shrink along with its quality view.
		 */
		private void rebuildQualities() {
			pack();
		}

		public void stateChanged(ChangeEvent ce) {
			try {
				// Each dice edit replaces the entry's Dice with one built from the panel's count,
				// sides and modifier. If building it throws UserVisibleException, the entry keeps
				// its previous dice.
				_damage.setDice(new Dice(_areaDice.accessNum(), _areaDice.accessSides(), _areaDice.accessMod()));
			} catch (UserVisibleException uve) {
				// The error dialog appears only once the panel sits in a window; before that, the
				// exception is dropped without notice.
				if (SwingUtilities.getWindowAncestor(_areaDice) != null)
					D20LF.Dlg.showError(_areaDice, uve);
			}
		}
	}

	private class AddDamageAction extends AbstractAction {

		private AddDamageAction() {
			super("Create");
			putValue(Action.SHORT_DESCRIPTION, "Creates a new line of damage");
		}

		public void actionPerformed(ActionEvent ae) {
			// Appends a blank damage entry and rebuilds, so the new entry gets its own row.
			_attack.getDamages().add(new CreatureAttackDamage());
			rebuildDamages(false);
		}

	}

	private class RemoveDamageAction extends AbstractAction {

		private final CreatureAttackDamage _damage;

		private RemoveDamageAction(CreatureAttackDamage damage) {
			this._damage = damage;
		}

		public void actionPerformed(ActionEvent ae) {
			ArrayList damages = _attack.getDamages();
			// ArrayList.remove(Object) drops the first entry equal to this row's damage.
			damages.remove(_damage);
			// After a removal the list is never empty: removing the last entry puts a fresh blank
			// one in its place, so one row stays visible.
			if (damages.isEmpty())
				damages.add(new CreatureAttackDamage());
			rebuildDamages(false);
		}
	}
}
