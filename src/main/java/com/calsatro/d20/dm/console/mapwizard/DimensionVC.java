/*
 * Keeps the map size in squares in two whole-number text fields, seeded from the definition's
 * width and height. Each edit in either field runs one shared callback. It parses both fields and
 * writes the size to the definition only when both are at least one. It then notifies change
 * listeners either way. verify goes through resolve, which reports the first bad side and moves
 * focus to that field unless a silent check is running.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * The map size in squares. Every valid edit is written to the definition at once.
 */
final class DimensionVC extends ConfigureVC {
	private final MapWizardDefinition _def;
	private final JTextField _textDimW, _textDimH;

	DimensionVC(MapWizardDefinition def) {
		_def = def;
		_textDimW = D20LF.T.fieldNonNegInt(Integer.toString(def.getUnitsW()), 18, 4);
		_textDimH = D20LF.T.fieldNonNegInt(Integer.toString(def.getUnitsH()), 18, 4);
	}

	JTextField peekTextDimW() {
		return _textDimW;
	}

	JTextField peekTextDimH() {
		return _textDimH;
	}

	@Override
	protected JComponent buildContent_Initial() {
		// Invalid input leaves the definition unchanged, but listeners are still notified on every
		// edit.
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				try {
					_def.pokeDimension(resolveSilently());
				} catch (VerificationException ve) {
					// left as typed; verify reports it
				}
				notifyChangeListeners();
			}
		};

		JComponent area = Box.createHorizontalBox();
		area.add(LabelOverlayArea.EmptyTextMonitor.build(_textDimW, "W", callback));
		area.add(D20LF.T.labelCommon(" x ", 12));
		area.add(LabelOverlayArea.EmptyTextMonitor.build(_textDimH, "H", callback));
		area.add(D20LF.L.labelCommon(" squares"));
		return area;
	}

	/**
	 * Blank or non-numeric text gives -1, so it fails the same check as zero; " 12 " gives 12
	 * after the trim.
	 */
	private static int parse(JTextField text) {
		try {
			return Integer.parseInt(text.getText().trim());
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * Width is checked first, so with both fields blank only the width message is thrown.
	 */
	private Dimension resolveSilently() throws VerificationException {
		int w = parse(_textDimW);
		if (w < 1)
			throw new VerificationException("Please enter a positive Width.");
		int h = parse(_textDimH);
		if (h < 1)
			throw new VerificationException("Please enter a positive Height.");
		return new Dimension(w, h);
	}

	/**
	 * Both sides must be whole numbers of at least one square.
	 */
	Dimension resolve() throws VerificationException {
		try {
			return resolveSilently();
		} catch (VerificationException ve) {
			// Focus goes to the width field only when width is the bad side; width 5 and height 0
			// focuses the height field.
			requestFocusIfNotValidating(parse(_textDimW) < 1 ? _textDimW : _textDimH);
			throw ve;
		}
	}

	@Override
	public void verify() throws VerificationException {
		resolve();
	}

	@Override
	boolean requiresImage() {
		return false;
	}
}
