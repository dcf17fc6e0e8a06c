/*
 * Shows a drop bar whose body is a single label, starting empty in the overlay tint. assignMessage
 * and accessMessage set and read its text.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.D20LF;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MapInstrumentDropBar_Message extends MapInstrumentDropBar_Abstract {

	public MapInstrumentDropBar_Message(MapInstrument_Default instrument, boolean showCancelButton) {
		super(instrument, showCancelButton);
	}

	private JLabel _labelMessage;

	@Override
	protected JComponent buildContent_Body() {
		_labelMessage = buildLabel();
		return _labelMessage;
	}

	static JLabel buildLabel() {
		JLabel labelMessage = D20LF.L.labelCommon("");
		labelMessage.setForeground(D20LF.C.Tint.overlayFG());
		return labelMessage;
	}

	/**
	 * Works only after buildContent_Body has created the label.
	 */
	public void assignMessage(String message){
		_labelMessage.setText(message);
	}

	public String accessMessage() {
		return _labelMessage.getText();
	}

}
