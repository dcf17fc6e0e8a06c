/*
 * Shows a creature's hit dice as one labeled text field, filled from the template when built and
 * by refresh, and written back trimmed by commit. The field is read-only unless the panel is
 * editable.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JTextField;

public class Content_HitDice extends AbstractCreatureContent {
	private JTextField _textHitDice = D20LF.L.creatureEditField("", 6);
	private DiceRollListener _listener;

	public Content_HitDice(CreatureTemplate template, boolean editable) {
		super(template, editable);
		this._textHitDice.setText(template.getHitDice());

		Box box = Box.createHorizontalBox();
		box.add(D20PanelFactory.labeledAbove(this._textHitDice, "Hit Dice"));

		setLayout(new BorderLayout());
		add(box, BorderLayout.CENTER);

		this._textHitDice.setEditable(editable);

	}

	public void refresh() {
		this._textHitDice.setText(accessCreature().getHitDice());
	}

	/**
	 * Leading and trailing blanks are trimmed before storing, so "  3d8+6 " is saved as "3d8+6".
	 */
	public void commit(CreatureTemplate template) {
		template.setHitDice(this._textHitDice.getText().trim());
	}

	public void setDiceRollListener(DiceRollListener listener) {
		this._listener = listener;
	}
}
