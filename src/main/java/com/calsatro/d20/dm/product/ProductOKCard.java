package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A publisher card with content above an OK button; Enter presses OK.
 */
abstract class ProductOKCard extends ProductCard {
	private JButton _buttonOK;

	protected abstract JComponent buildCenterContent();

	protected abstract void recognizeOK();

	protected JButton buildOKButton() {
		return LAF.Button.ok(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				doOK();
			}
		});
	}

	/**
	 * The center as it is placed on the card, e.g. with controls floating over it.
	 */
	protected JComponent buildCenterWrapper(JComponent center) {
		return center;
	}

	/**
	 * The buttons below the content, OK first.
	 */
	JButton[] buildConsoleButtons(JButton buttonOK) {
		return new JButton[] { buttonOK };
	}

	@Override
	protected final JComponent buildContent() {
		// Built before the content, which may already enable or disable OK.
		_buttonOK = buildOKButton();
		JComponent center = buildCenterWrapper(buildCenterContent());
		pokeEnterButton(_buttonOK);
		return buildCenterWithConsole(center, buildConsoleButtons(_buttonOK));
	}

	protected final void doOK() {
		recognizeOK();
	}

	protected final void setEnabledOK(boolean enabled) {
		_buttonOK.setEnabled(enabled);
	}
}
