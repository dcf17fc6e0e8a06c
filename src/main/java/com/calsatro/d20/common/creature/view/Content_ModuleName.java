/*
 * Holds the module name a creature belongs to in a labeled text field that loads from and commits
 * to the template. verify requires a non-blank name; when it is blank, verify fills in "My
 * Creatures", focuses the field and still throws, so a second verify after that passes.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.JTextField;

public class Content_ModuleName extends AbstractCreatureContent implements Verifiable
{
	private JTextField _textName = D20LF.L.creatureEditField("", 9);

	public Content_ModuleName(CreatureTemplate template, boolean editable)
	{
		super(template, editable);
		this._textName.setText(template.getModuleName());

		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(this._textName, "Module"), BorderLayout.CENTER);

		this._textName.setEditable(editable);
	}

	public void requestFocus()
	{
		this._textName.requestFocus();
	}

	public void verify()
			throws VerificationException
	{
		// The check uses the trimmed text, so a name made only of spaces counts as empty.
		if (getCreatureModuleName().length() == 0)
		{
			// The default is written before throwing so the user sees a suggested value in the
			// field they are sent back to.
			this._textName.setText("My Creatures");
			this._textName.requestFocus();
			throw new VerificationException("Creature must have a Module");
		}
	}

	public String getCreatureModuleName()
	{
		return this._textName.getText().trim();
	}

	public void refresh()
	{
		this._textName.setText(accessCreature().getModuleName());
	}

	public void commit(CreatureTemplate template)
	{
		template.setModuleName(getCreatureModuleName());
	}
}
