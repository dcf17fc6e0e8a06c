/*
 * Shows the creature's console text as read-only HTML in a pane that scrolls only vertically.
 * requestContent builds the editor pane and refresh fills it, so refresh does nothing until
 * requestContent has run and a creature is available.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.ScrollPaneConstants;

/**
 * The creature's console summary (hit points, armor class, abilities, notes) as HTML.
 */
public class CreatureTab_Summary extends CreatureTab_Abstract {
	private JEditorPane _text;

	@Override
	public String declareName() {
		return "Summary";
	}

	@Override
	public JComponent requestContent() {
		_text = new JEditorPane("text/html", "");
		_text.setOpaque(false);
		_text.setEditable(false);
		_text.setBorder(D20LF.Brdr.padded(2));
		return LAF.Area.sPane(_text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}

	@Override
	public void refresh() {
		if (null == _text || null == accessCreature())
			return;
		_text.setText(accessCreature().declareConsole(accessApp()));
		// Puts the caret back at the start so the pane shows the top of the new text.
		_text.setCaretPosition(0);
	}
}
