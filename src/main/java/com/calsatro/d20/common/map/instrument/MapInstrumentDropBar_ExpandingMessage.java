package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A message bar whose detail can be collapsed to a one-line summary.
 */
@SuppressWarnings("serial")
public class MapInstrumentDropBar_ExpandingMessage extends MapInstrumentDropBar_Expander {

	// No initializers: the super constructor already builds the body through the accessors below,
	// and an initializer would reset the labels it made.
	private JLabel _labelShown;
	private JLabel _labelHidden;

	public MapInstrumentDropBar_ExpandingMessage(AbstractApp app, MapInstrument_Default instrument, boolean showCancelButton) {
		super(app, instrument, showCancelButton);
	}

	@Override
	protected JComponent accessContent_BodyShown() {
		if (null == _labelShown)
			_labelShown = MapInstrumentDropBar_Message.buildLabel();
		return _labelShown;
	}

	@Override
	protected JComponent accessContent_BodyHidden() {
		if (null == _labelHidden)
			_labelHidden = MapInstrumentDropBar_Message.buildLabel();
		return _labelHidden;
	}

	/**
	 * @param messageShown the full message, shown while expanded
	 * @param messageHidden the summary, shown while collapsed
	 */
	public void assignMessage(String messageShown, String messageHidden) {
		((JLabel) accessContent_BodyShown()).setText(messageShown);
		((JLabel) accessContent_BodyHidden()).setText(messageHidden);
	}
}
