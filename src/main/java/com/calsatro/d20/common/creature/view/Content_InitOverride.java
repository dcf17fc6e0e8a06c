/*
 * Edits an optional initiative override as a checkbox plus a signed-integer field, storing -127 in
 * the template when no override applies. Every document change in the field goes through Notifier,
 * which commits the resolved value straight to the creature and then tells listeners. Toggling the
 * box enables the field and resets it to "0", which in turn fires that commit. refresh turns the
 * stored value back into checkbox state and text, so commit and refresh must agree on the -127
 * rule.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class Content_InitOverride extends AbstractCreatureContent
{
	private final JCheckBox _checkOverride = D20LF.Bttn.check(new ToggleInitOverride());

	private final JTextField _textInitOverride = D20LF.T.fieldAnyInt("0", 14);

	public Content_InitOverride(CreatureTemplate template, boolean editable)
	{
		super(template, editable);

		this._textInitOverride.setColumns(2);
		this._textInitOverride.setToolTipText("Set Initiative Modifer or leave blank for Dex based value");
		// The listener is attached before the constructor's refresh, so text loaded there also
		// passes through the commit path.
		this._textInitOverride.getDocument().addDocumentListener(new Notifier());

		final JComponent area = new Content_OverridePanel("Init", this._checkOverride, this._textInitOverride);

		this._textInitOverride.setEditable(editable);
		this._checkOverride.setEnabled(editable);

		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);

		refresh();
	}

	private class ToggleInitOverride extends AbstractAction
	{
		private ToggleInitOverride()
		{
			super("");
			putValue(Action.SHORT_DESCRIPTION, "Toggles INIT override");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// The field is only usable while the box is ticked; ticking it writes "0", which the
			// document listener commits at once.
			_textInitOverride.setEnabled(_checkOverride.isSelected());
			if (_checkOverride.isSelected())
			{
				_textInitOverride.setText("0");
				_textInitOverride.requestFocus();
			}
			else
			{
				_checkOverride.setSelected(false);
			}
		}
	}

	private class Notifier extends ContentChangedAdapter
	{
		@Override
		protected void recognizeChange()
		{
			notifyCreatureContentChangedListener();
		}
	}

	/**
	 * Returns the override, or -127 when the box is unticked, the text is blank, or the text does
	 * not parse as a short (for example "40000" fails and gives -127).
	 */
	public short resolveInitOverride()
	{
		if (!this._checkOverride.isSelected())
			return (-127);

		final String txt = this._textInitOverride.getText().trim();
		if (txt.length() == 0) {
			return (-127);
		}
		try
		{
			return Short.parseShort(txt);
		} catch (NumberFormatException nfe) {
            // Ignore exception
		}

		return (-127);
	}

	public void verify()
			throws VerificationException
			{
	}
	public void refresh()
	{
		final CreatureTemplate template = accessCreature();

		final short override = template.getInitOverride();
		if (override != -127) {
			// The box is ticked before the text is set because setText fires Notifier, and with
			// the box unticked resolveInitOverride would write -127 back over the loaded value.
			this._checkOverride.setSelected(true);
			this._textInitOverride.setText(Short.toString(override));
		}
		else {
			this._checkOverride.setSelected(false);
		}
		this._textInitOverride.setEnabled(this._checkOverride.isSelected());
	}

	public void commit(CreatureTemplate template)
	{
		template.setInitOverride(resolveInitOverride());
	}

	/**
	 * Committing to the creature first means listeners see the template already updated with the
	 * typed value.
	 */
	protected void notifyCreatureContentChangedListener()
	{
		commit(accessCreature());
		super.notifyCreatureContentChangedListener();
	}
}
