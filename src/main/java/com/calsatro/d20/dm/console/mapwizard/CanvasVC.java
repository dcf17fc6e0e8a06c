package com.calsatro.d20.dm.console.mapwizard;

import java.awt.Color;

/**
 * The canvas color: what shows where the map has no image.
 */
final class CanvasVC extends AbstractColorAwareVC {
	private final MapWizardDefinition _def;

	CanvasVC(MapWizardDefinition def) {
		_def = def;
	}

	@Override
	protected String defineActionText() {
		return "Canvas";
	}

	@Override
	protected Color readColor() {
		return _def.getColorCanvas();
	}

	@Override
	protected void writeColor(Color color) {
		_def.setColorCanvas(color);
	}
}
