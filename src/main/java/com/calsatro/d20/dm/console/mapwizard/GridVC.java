/*
 * Edits the grid colour through the colour-aware base, adding an opacity slider whose value sets
 * the alpha of the stored grid colour. Moving the slider re-applies the current opacity to the
 * stored colour, writes it back, notifies listeners and refreshes the percentage label.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * The grid color, with an opacity slider (0-100 %) in the color chooser.
 */
final class GridVC extends AbstractColorAwareVC {
	private final MapWizardDefinition _def;
	private JSlider _slider;
	private JLabel _labelOpacity;

	GridVC(MapWizardDefinition def) {
		_def = def;
	}

	@Override
	protected String defineActionText() {
		return "Grid";
	}

	@Override
	protected Color readColor() {
		return _def.getColorGrid();
	}

	@Override
	protected void writeColor(Color color) {
		_def.setColorGrid(color);
	}

	/**
	 * The slider's 0-100 becomes alpha 0-255, truncated: 50 gives 127.
	 */
	@Override
	protected Color transformColor(Color color) {
		// This reads _slider, so buildCustomPreviewComponent must run before any call here.
		int alpha = (int) (_slider.getValue() / 100.0d * 255.0d);
		return D20LF.C.withAlpha(color, alpha);
	}

	@Override
	protected JComponent buildCustomPreviewComponent() {
		_labelOpacity = LAF.Label.left("");

		_slider = D20LF.Spcl.slider();
		_slider.setMinimum(0);
		_slider.setMaximum(100);
		_slider.setMajorTickSpacing(25);
		_slider.setPaintTicks(true);
		// Alpha maps back to 0-100 with truncation: alpha 127 gives 49.
		_slider.setValue((int) (readColor().getAlpha() / 255.0d * 100.0d));
		updateLabel();

		// The listener is added after setValue, so seeding the slider neither rewrites the colour
		// nor notifies listeners.
		_slider.addChangeListener(ce -> {
			writeColor(transformColor(readColor()));
			notifyChangeListeners();
			updateLabel();
		});

		JComponent area = Box.createVerticalBox();
		area.add(_labelOpacity);
		area.add(_slider);
		PanelFactory.fixWidth(area, 120);
		return area;
	}

	private void updateLabel() {
		_labelOpacity.setText(_slider.getValue() + "% Opaque");
	}
}
