/*
 * A dialog panel that collects a width and a height. The fields are seeded from the control's
 * initial size, OK parses both values into a Dimension, and resolveDimension hands that Dimension
 * back afterwards.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Asks for a width and a height in pixels.
 */
public class ChooseDimensionWRP extends D20OKCancelReadyPanel {
	public interface Control {
		String defineTitle();

		String defineWidthLabel();

		String defineHeightLabel();

		Dimension defineInitialSize();
	}

	private final Control _control;
	private final JTextField _textW;
	private final JTextField _textH;
	private Dimension _dim;

	public ChooseDimensionWRP(Control control) {
		_control = control;
		Dimension initial = control.defineInitialSize();
		// With no initial size the fields start empty, so OK fails until both fields are filled.
		_textW = D20LF.T.fieldNonNegInt(null == initial ? "" : Integer.toString(initial.width), 14, 6);
		_textH = D20LF.T.fieldNonNegInt(null == initial ? "" : Integer.toString(initial.height), 14, 6);
		setLayout(new BorderLayout());
		setBorder(D20LF.Brdr.padded(6));
		add(D20LF.Pnl.labeled(new String[] { control.defineWidthLabel(), control.defineHeightLabel() }, new JComponent[] { _textW, _textH }),
				BorderLayout.CENTER);
		setInitialFocusComponent(_textW);
	}

	@Override
	public String getTitle() {
		return _control.defineTitle();
	}

	@Override
	protected void recognizePressedOK() throws UserVisibleException {
		// The width is checked first; if it fails, the height is never parsed and _dim keeps its
		// previous value.
		int w = parse(_textW, _control.defineWidthLabel());
		int h = parse(_textH, _control.defineHeightLabel());
		_dim = new Dimension(w, h);
	}

	private static int parse(JTextField text, String label) throws UserVisibleException {
		try {
			// Surrounding spaces are trimmed; for example, " 0" parses to 0, which fails the
			// above-zero test just like non-numeric text does.
			int value = Integer.parseInt(text.getText().trim());
			if (value > 0)
				return value;
		} catch (NumberFormatException nfe) {
			// reported below
		}
		// Focus moves to the bad field before the error is raised.
		text.requestFocus();
		throw new UserVisibleException(label + " must be a whole number above zero.");
	}

	/**
	 * The size entered; only after OK.
	 */
	public Dimension resolveDimension() {
		return _dim;
	}
}
