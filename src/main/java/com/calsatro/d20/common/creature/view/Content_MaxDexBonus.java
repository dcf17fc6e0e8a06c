/*
 * Edits a creature's maximum Dex bonus as a non-negative integer field, where a blank field means
 * no maximum and is stored as -1. Each document change runs Notifier, which commits the parsed
 * value to the creature before notifying listeners. getMaxDexBonus turns text into a short, verify
 * rejects non-blank text that fails to parse, and refresh maps -1 back to an empty field.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Content_MaxDexBonus extends AbstractCreatureContent {
	 private final JTextField _textMaxDexBonus;
	
	 public Content_MaxDexBonus(CreatureTemplate template, boolean editable) {
		super(template, editable);
		int ff = 14;
		_textMaxDexBonus = D20LF.T.fieldNonNegInt("", ff);
		_textMaxDexBonus.setColumns(3);
		_textMaxDexBonus.setHorizontalAlignment(SwingConstants.CENTER);
		if (!editable) {
			_textMaxDexBonus.setEditable(false);
		}
		_textMaxDexBonus.setToolTipText("Set to max dex or leave blank to no max");
		// The listener is added before the initial text is set, so loading a stored value also
		// runs the commit path.
		_textMaxDexBonus.getDocument().addDocumentListener(new Notifier());
		if (template.getMaxDexBonus() != -1) {
			_textMaxDexBonus.setText(Short.toString(template.getMaxDexBonus()));
		}
		Box areaMaxDexBonusEdits = Box.createHorizontalBox();
		areaMaxDexBonusEdits.add(_textMaxDexBonus);
		if (!editable) {
			_textMaxDexBonus.setEditable(false);
		}
		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledLeftColorBox(areaMaxDexBonusEdits, "Max Dex",null, null,LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG), BorderLayout.CENTER);
	}

	private class Notifier extends ContentChangedAdapter {
		protected void recognizeChange() {
			notifyCreatureContentChangedListener();
		}
	}

	/**
	 * Blank text and text that does not parse as a short both yield -1, so callers cannot tell
	 * them apart from the value alone; verify tells them apart by checking the raw text.
	 */
	public short getMaxDexBonus() {
		String txt = this._textMaxDexBonus.getText().trim();
		if (txt.length() == 0) {
			return -1;
		}
		try {
			return Short.parseShort(txt);
		} catch (NumberFormatException nfe) {
            // Ignore exception
		}
		return -1;
	}

	/**
	 * Example: "" gives -1 and passes; "70000" overflows a short, gives -1 with non-blank text,
	 * and throws; "5" gives 5 and passes.
	 */
	public void verify()
			throws VerificationException {
		int MaxDexBonus = getMaxDexBonus();

		// a blank field means no max and is allowed
		if (MaxDexBonus < 0 && this._textMaxDexBonus.getText().trim().length() != 0) {
			throw new VerificationException("Creature must have at least a 0 Max Dex Bonus for Armor.  Leave blank to remove");
		}
	}

	public void refresh() {
		CreatureTemplate template = accessCreature();
		// -1 is shown as an empty field, matching how getMaxDexBonus reads blank text back as -1.
		if (template.getMaxDexBonus() != -1) {
			this._textMaxDexBonus.setText(Short.toString(template.getMaxDexBonus()));
		} else {
			this._textMaxDexBonus.setText("");
		}
	}

	public void commit(CreatureTemplate template) {
			template.setMaxDexBonus(getMaxDexBonus());
	}

	@Override
	protected void notifyCreatureContentChangedListener() {
		commit(accessCreature());
		super.notifyCreatureContentChangedListener();
	}
}
