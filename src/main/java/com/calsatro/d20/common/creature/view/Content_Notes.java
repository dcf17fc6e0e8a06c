/*
 * Edits a creature's long notes through the inherited text handling and its quick notes through an
 * extra field added at the bottom. accessText and assignText connect the inherited text to the
 * template's notes. The override refresh and commit call the superclass first, then deal with the
 * quick-notes field.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;

import javax.swing.JTextField;

/**
 * Text field for capturing simple notes about the creature for quick reference during play. 
 */
public class Content_Notes extends Content_AbstractText {
	/**
	 * The initializer calls accessCreature after the superclass constructor has run, and the
	 * constructor then sets the text again from the template it was given.
	 */
	private final JTextField _textQuickNotes = D20LF.T.field(accessCreature().getQuickNotes(), 14);

	public Content_Notes(AbstractApp<?> app, CreatureTemplate template, boolean editable) {
		super(template, editable);
		refresh(template);
		this.add(D20LF.Pnl.labeled(" Annotation", _textQuickNotes), BorderLayout.SOUTH);
	}

	@Override
	protected String accessText() {
		return accessCreature().getNotes();
	}

	@Override
	protected void assignText(final CreatureTemplate template, final String text) {
		template.setNotes(text);
	}

	@Override
	public void refresh() {
		super.refresh();
		refresh(accessCreature());
	}

	/**
	 * This private overload lets the constructor fill the field from the template it received,
	 * while the public refresh uses accessCreature.
	 */
	private void refresh(CreatureTemplate template) {
		this._textQuickNotes.setText(template.getQuickNotes());
	}
	
	@Override
	public void commit(CreatureTemplate template) {
		super.commit(template);
		template.setQuickNotes(this._textQuickNotes.getText().trim());
	}
}
