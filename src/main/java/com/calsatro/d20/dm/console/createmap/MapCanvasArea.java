package com.calsatro.d20.dm.console.createmap;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * The center of the configure step: the map preview, or a tool's own content while a sub mode
 * runs.
 */
final class MapCanvasArea extends JComponent {
	private final MapPreviewVC _preview;

	MapCanvasArea(CreateMapReduxWRP wrp, ConfigureMapVC config) {
		setLayout(new BorderLayout());
		_preview = new MapPreviewVC(wrp, config, this);
		resetContent();
	}

	MapPreviewVC accessPreview() {
		return _preview;
	}

	void pokeContent(JComponent content) {
		removeAll();
		add(content, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/**
	 * Shows the plain preview again, with its default mouse handling.
	 */
	void resetContent() {
		pokeContent(_preview.getView());
		_preview.resetMouser();
	}
}
