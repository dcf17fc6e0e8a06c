/*
 * Builds a labeled form from a teaser model's settings: five checkboxes, three integer fields, a
 * background color button and an opacity slider. Pressing OK runs acquire, which checks each field
 * and builds a fresh model from the form. A failed check focuses the bad field and throws a
 * message for the user. The model passed in is only read, never changed.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Edits how the teaser images of a Product's tiles and tokens are generated.
 */
final class ConfigureTeaserWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private final JCheckBox _checkEnabled, _checkImage, _checkNumber, _checkWatermark, _checkList;
	private final JTextField _textPerRow, _textDim, _textGap;
	private final JSlider _sliderOpacity;
	private final JButton _buttonBG;
	private Color _bg;

	ConfigureTeaserWRP(ProductTeaserModel teaser) {
		_checkEnabled = D20LF.Bttn.check("Generate Teaser Images");
		_checkEnabled.setSelected(teaser.isEnabled());
		_checkImage = D20LF.Bttn.check("Show images");
		_checkImage.setSelected(teaser.isShowImage());
		_checkNumber = D20LF.Bttn.check("Show numbers");
		_checkNumber.setSelected(teaser.isShowNumber());
		_checkWatermark = D20LF.Bttn.check("Show watermark");
		_checkWatermark.setSelected(teaser.isShowWatermark());
		_checkList = D20LF.Bttn.check("Show list of names");
		_checkList.setSelected(teaser.isShowList());

		_textPerRow = D20LF.T.fieldNonNegInt(Integer.toString(teaser.getPerRow()), 14, 4);
		_textDim = D20LF.T.fieldNonNegInt(Integer.toString(teaser.getDim()), 14, 4);
		_textGap = D20LF.T.fieldNonNegInt(Integer.toString(teaser.getGap()), 14, 4);

		_sliderOpacity = D20LF.Spcl.slider();
		_sliderOpacity.setMinimum(0);
		_sliderOpacity.setMaximum(100);
		// Opacity is kept as a fraction but edited as a percentage, so 0.35 shows as 35, and
		// acquire divides by 100 to turn it back.
		_sliderOpacity.setValue(Math.round(teaser.getWatermarkOpacity() * 100));

		// _bg holds the chosen color between chooser dialogs. It changes only when the chooser
		// returns a color, because cancelling returns null.
		_bg = teaser.getBg();
		_buttonBG = LAF.Button.common(new AbstractAction("Color...") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				Color chosen = JColorChooser.showDialog(ConfigureTeaserWRP.this, "Background", _bg);
				if (null != chosen) {
					_bg = chosen;
					_buttonBG.setBackground(_bg);
				}
			}
		});
		// The button's background previews the current color.
		_buttonBG.setBackground(_bg);

		// Labels and contents pair by index, so both arrays must keep the same length and order.
		// The checkboxes get null labels because they carry their own text.
		String[] labels = { null, null, null, null, null, "Per Row", "Size", "Gap", "Background", "Watermark Opacity" };
		JComponent[] contents = { _checkEnabled, _checkImage, _checkNumber, _checkWatermark, _checkList, _textPerRow, _textDim, _textGap,
				LAF.Area.Hugging.left(_buttonBG), _sliderOpacity };

		setBorder(D20LF.Brdr.padded(8));
		setLayout(new BorderLayout());
		add(D20LF.Pnl.labeled(labels, contents), BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "Teaser Images";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// The built model is dropped here. acquire runs only for its checks, and any exception it
		// throws leaves this method.
		acquire();
	}

	/**
	 * Unparsable text and values below min both focus the field and throw the same message. For
	 * example, " 12 " gives 12, while 5 for Size (min 8) throws.
	 */
	private static int acquireInt(JTextField text, String name, int min) throws UserVisibleException {
		try {
			int value = Integer.parseInt(text.getText().trim());
			if (value >= min)
				return value;
		} catch (NumberFormatException nfe) {
			// reported below
		}
		text.requestFocus();
		throw new UserVisibleException("Please enter a whole number of at least " + min + " for " + name + ".");
	}

	/**
	 * A new teaser model holding the choices made here.
	 */
	ProductTeaserModel acquire() throws UserVisibleException {
		ProductTeaserModel teaser = new ProductTeaserModel();
		teaser.setEnabled(_checkEnabled.isSelected());
		teaser.setShowImage(_checkImage.isSelected());
		teaser.setShowNumber(_checkNumber.isSelected());
		teaser.setShowWatermark(_checkWatermark.isSelected());
		teaser.setShowList(_checkList.isSelected());
		teaser.setPerRow(acquireInt(_textPerRow, "Per Row", 1));
		teaser.setDim(acquireInt(_textDim, "Size", 8));
		teaser.setGap(acquireInt(_textGap, "Gap", 0));
		teaser.setBg(_bg);
		teaser.setWatermarkOpacity(_sliderOpacity.getValue() / 100f);
		return teaser;
	}
}
