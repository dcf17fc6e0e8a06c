/*
 * Holds a creature's name in a labeled text field, loaded from the template when built and on
 * refresh, and saved trimmed on commit. verify rejects a blank name and moves focus to the field,
 * and requestFocus passes focus to that same field.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.JTextField;

public class Content_Name extends AbstractCreatureContent implements Verifiable {
	private JTextField _textName = D20LF.T.field("", 16, 12);

	public Content_Name(CreatureTemplate template, boolean editable) {
		super(template, editable);
		this._textName.setText(template.getName());

		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(this._textName, "Name"), BorderLayout.CENTER);

		this._textName.setEditable(editable);
	}

	public void requestFocus() {
		this._textName.requestFocus();
	}

	public void verify()
			throws VerificationException {
		// Trimming happens in getCreatureName, so "   " fails this check just as an empty field
		// does.
		if (getCreatureName().length() == 0) {
			this._textName.requestFocus();
			throw new VerificationException("Creature must have a Name");
		}
	}

	public String getCreatureName() {
		return this._textName.getText().trim();
	}

	public void refresh() {
		this._textName.setText(accessCreature().getName());
	}

	public void commit(CreatureTemplate template) {
		template.setName(getCreatureName());
	}
}
