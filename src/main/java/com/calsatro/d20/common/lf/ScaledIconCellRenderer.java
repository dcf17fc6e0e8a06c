/*
 * Renders a table cell as an icon scaled to a fixed size when the value is an Image or an
 * ImageIcon, and as text otherwise. Subclasses extend resolveIcon to turn their own value types
 * into icons, leaving the cell layout to getTableCellRendererComponent.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Shows an image cell scaled to a fixed size; any other value shows as text.
 */
public class ScaledIconCellRenderer extends D20LFTableCellRenderer {
	private final Dimension _size;

	public ScaledIconCellRenderer(Dimension size) {
		_size = size;
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	/**
	 * A null result means the cell shows the value as text.
	 */
	protected ImageIcon resolveIcon(Object value) {
		Image img = null;
		if (value instanceof Image)
			img = (Image) value;
		else if (value instanceof ImageIcon)
			img = ((ImageIcon) value).getImage();
		return null == img ? null : IconFactory.newImageIcon(img, _size, D20LF.OBS);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		ImageIcon icon = resolveIcon(value);
		// When there is an icon, the text is blanked so that only the picture shows.
		super.getTableCellRendererComponent(table, null == icon ? value : "", isSelected, hasFocus, row, column);
		// Setting null as well matters because the renderer is reused from cell to cell, and a
		// text cell must not keep the previous cell's icon.
		setIcon(icon);
		return this;
	}
}
