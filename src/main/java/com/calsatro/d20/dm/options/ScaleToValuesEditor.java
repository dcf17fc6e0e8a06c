/*
 * Loads the three scale-to preferences into non-negative integer fields, falling back to 1920,
 * 1080 and 20 when a value is unset or blank, and opens as a dialog from its constructor. On OK
 * each field is checked in turn, and only when all three pass are they written back as strings and
 * the preferences saved.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Edits the display the map is zoomed to physical scale for: its width and height in pixels and
 * its diagonal in inches. Opens itself when built; OK stores the three values as the scale-to
 * preferences.
 */
public class ScaleToValuesEditor extends D20OKCancelReadyPanel {
	private final AbstractApp _app;
	private final JTextField _textX, _textY, _textDiag;

	public ScaleToValuesEditor(AbstractApp app) {
		_app = app;

		// readValue reads through _app, so _app must be assigned before these fields are built.
		_textX = D20LF.T.fieldNonNegInt(readValue(D20PreferencesModel.KEY_SCALE_TO_X, "1920"), 18, 6);
		_textY = D20LF.T.fieldNonNegInt(readValue(D20PreferencesModel.KEY_SCALE_TO_Y, "1080"), 18, 6);
		_textDiag = D20LF.T.fieldNonNegInt(readValue(D20PreferencesModel.KEY_SCALE_TO_DIAG, "20"), 18, 6);

		String[] labels = { "X-Pixels", "Y-Pixels", "Diagonal (inches)" };
		JComponent[] contents = { _textX, _textY, _textDiag };

		JComponent area = PanelFactory.newClearPanel();
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(D20LF.Pnl.labeled(labels, contents), BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
		setInitialFocusComponent(_textX);

		// showDialog comes last, so the dialog opens with its layout and initial focus already
		// set; constructing the editor is enough to show it.
		showDialog(app.accessFrame());
	}

	/**
	 * A stored object is read through toString and trimmed, so " 2560 " yields 2560; null or blank
	 * text gives the fallback.
	 */
	private String readValue(String key, String fallback) {
		Object value = _app.accessPreferences().accessObject(key);
		String text = null != value ? value.toString().trim() : "";
		return text.isEmpty() ? fallback : text;
	}

	@Override
	public String getTitle() {
		return "Scale to Display";
	}

	/**
	 * Accepts only text that parses as an int above zero and returns it trimmed. Zero, negatives,
	 * blanks, non-digits and numbers beyond int range all fall through, move focus to the field
	 * and raise the message.
	 */
	private static String verify(JTextField text, String name) throws UserVisibleException {
		String value = text.getText().trim();
		try {
			if (Integer.parseInt(value) > 0)
				return value;
		} catch (NumberFormatException nfe) {
			// reported below
		}
		text.requestFocus();
		throw new UserVisibleException("Please enter a positive " + name + ".");
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// The first failing field ends OK before any preference is assigned, so a partial set of
		// values is never stored.
		String x = verify(_textX, "X-Pixels");
		String y = verify(_textY, "Y-Pixels");
		String diag = verify(_textDiag, "Diagonal");

		D20PreferencesModel prefs = _app.accessPreferences();
		prefs.assignObject(D20PreferencesModel.KEY_SCALE_TO_X, x);
		prefs.assignObject(D20PreferencesModel.KEY_SCALE_TO_Y, y);
		prefs.assignObject(D20PreferencesModel.KEY_SCALE_TO_DIAG, diag);
		_app.savePreferences();
	}
}
