package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The bar shown at the top of the map while an instrument is active: an optional title bar
 * control on the left, the instrument's body, and a button that cancels the instrument.
 */
@SuppressWarnings("serial")
public abstract class MapInstrumentDropBar_Abstract extends JPanel {

	private final MapInstrument_Default _instrument;

	protected MapInstrumentDropBar_Abstract(MapInstrument_Default instrument, boolean showCancelButton) {
		_instrument = instrument;

		setOpaque(true);
		setBackground(D20LF.C.Tint.overlayBG());
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 2));

		// A subclass that needs its own fields while building returns true and calls
		// buildContent itself once they are set.
		if (!delayContentBuild())
			buildContent(showCancelButton);
	}

	protected boolean delayContentBuild() {
		return false;
	}

	protected final void buildContent(boolean showCancelButton) {
		removeAll();
		setLayout(new BorderLayout(4, 0));

		JComponent left = buildContent_TitleBarLeft();
		if (null != left)
			add(left, BorderLayout.WEST);

		add(buildContent_Body(), BorderLayout.CENTER);

		if (showCancelButton)
			add(LAF.Button.cancel(new CancelAction()), BorderLayout.EAST);
	}

	/**
	 * Nothing sits left of the body unless a subclass supplies it.
	 */
	protected JComponent buildContent_TitleBarLeft() {
		return null;
	}

	protected abstract JComponent buildContent_Body();

	public final MapInstrument_Default accessInstrument() {
		return _instrument;
	}

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			putValue(SHORT_DESCRIPTION, "Cancel " + _instrument.getName());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_instrument.cancelCurrentInstrument();
		}
	}
}
