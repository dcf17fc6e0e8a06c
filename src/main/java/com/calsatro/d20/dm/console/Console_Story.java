/*
 * Provides a wrapping text area for narration and two actions. Box Text sends the whole text to
 * the game log, and Clear empties the area and puts focus back in it.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * Game tool for the story: the judge writes or pastes narration and sends it to everyone's game
 * log as box text.
 */
public class Console_Story extends Console_Abstract_Game {
	private final DM _dm;
	/**
	 * Created in buildContent_Initial. The actions and declareInitialFocus only reach it after
	 * that.
	 */
	private JTextArea _text;

	public Console_Story(DM dm) {
		_dm = dm;
	}

	@Override
	public String getName() {
		return "Story";
	}

	@Override
	protected JComponent buildContent_Initial() {
		_text = LAF.Text.area();
		_text.setLineWrap(true);
		_text.setWrapStyleWord(true);

		JComponent areaConsole = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		areaConsole.add(LAF.Button.common(new BoxTextAction()));
		areaConsole.add(LAF.Button.common(new ClearAction()));

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(LAF.Area.sPane(_text), BorderLayout.CENTER);
		area.add(areaConsole, BorderLayout.SOUTH);
		return area;
	}

	@Override
	public JComponent declareInitialFocus() {
		// Focus starts in the text area so writing can begin at once.
		return _text;
	}

	private class BoxTextAction extends AbstractAction {
		private BoxTextAction() {
			super("Box Text");
			putValue(SHORT_DESCRIPTION, "Send the text to the game log as Box Text");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			String text = _text.getText();
			// Text that is empty or only whitespace is refused with an error. Other text is sent
			// as written, without trimming, and stays in the area afterwards.
			if (text.trim().isEmpty())
				D20LF.Dlg.showError(getView(), "Write the text to send first.");
			else
				_dm.addBoxedTextToGameLog(text);
		}
	}

	private class ClearAction extends AbstractAction {
		private ClearAction() {
			super("Clear");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_text.setText("");
			_text.requestFocus();
		}
	}

	/**
	 * Does nothing, so any text written so far is left in the area.
	 */
	@Override
	public void reap() {
	}
}
