/*
 * Popup editor for one creature attack. Each trigger overload records the attack it is given,
 * keeps the result of makeCopy in _attack for subclasses to edit, and opens the window at a screen
 * point. That point comes from a table click, a command component, or the tabletop's centre. On
 * commit, the subclass writes its edits into the original attack. Then, if the editor was opened
 * with them, the source table's model is told its data changed and a hurt action card refreshes
 * its description.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.dm.actioncard.HurtActionCard;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

public abstract class CreatureAttackEditorGump extends D20PopupGump {

	protected CreatureAttack _attack;

	private CreatureAttack _attackOriginal;

	private MultiSortTable _table;

	private ActionCard _card;

	/**
	 * Opened from a table: the table is kept so commit can refresh its model.
	 */
	public final void trigger(AbstractApp app, CreatureAttack attackIn, MultiSortTable context, Point pointClickedInTable) {

		_attackOriginal = attackIn;

		_attack = attackIn.makeCopy();

		_table = context;

		// The click point is relative to the table, so it is shifted by the table's screen
		// position; a table at (100, 200) clicked at (10, 5) opens the popup at (110, 205).
		Point pointTable = context.getLocationOnScreen();
		pointTable.translate(pointClickedInTable.x, pointClickedInTable.y);

		super.showWindow(app, context, pointTable);
	}

	/**
	 * Opened from a command component: the popup sits at that component's screen position, the
	 * tabletop is the owner, and the card is kept for refreshing on commit.
	 */
	public final void trigger(AbstractApp app, CreatureAttack attack, JComponent componentCommand, ActionCard card) {

		_attackOriginal = attack;

		_attack = attack.makeCopy();

		_card = card;

		Point pointTable = componentCommand.getLocationOnScreen();

		super.showWindow(app, app.accessTabletop(), pointTable);
	}

	public final void trigger(AbstractApp app, CreatureAttack attackIn) {

		_attackOriginal = attackIn;

		_attack = attackIn.makeCopy();

		Point pointTable = app.accessTabletop().getLocationOnScreen();

		// Centres the popup on the tabletop; an 800 by 600 tabletop at screen (0, 0) gives (400,
		// 300).
		pointTable.translate(app.accessTabletop().getWidth() / 2, app.accessTabletop().getHeight() / 2);

		super.showWindow(app, app.accessTabletop(), pointTable);
	}

	@Override
	protected final void commit() throws UserVisibleException {
		// The subclass receives the original attack, not the working copy, so it must transfer its
		// edits from _attack.
		commit(_attackOriginal);
		if (_table != null) {
			AbstractTableModel tm = (AbstractTableModel) _table.getModel();
			tm.fireTableDataChanged();
		}

		// Only hurt action cards are refreshed; other card types are left untouched.
		if (_card != null && _card instanceof HurtActionCard) {
			HurtActionCard cardHurt = (HurtActionCard) _card;
			cardHurt.refreshDescription();
		}
	}

	protected abstract void commit(CreatureAttack attackOut) throws UserVisibleException;

	/**
	 * The default accepts any state; subclasses override this and throw VerificationException to
	 * reject input.
	 */
	protected void verify() throws VerificationException {
		// defaulted successfully
	}
}
