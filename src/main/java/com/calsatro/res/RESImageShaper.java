/*
 * Scales down images whose longer side exceeds a configurable maximum, and builds a settings panel
 * for choosing that maximum and a video quality divisor. The tile-detail choice writes _maxDim
 * directly, then saves preferences, clears the app's image cache and repaints the map view, so
 * images reload through shapeImage at the new limit. The quality choice is stored as the
 * "videoQuality" preference.
 */
package com.calsatro.res;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public final class RESImageShaper {

	/**
	 * Infinity means no limit: no width or height compares greater, so shapeImage returns images
	 * unchanged.
	 */
	private double _maxDim = Double.POSITIVE_INFINITY;


	/**
	 * Returns the same object when no side exceeds the limit.
	 */
	public BufferedImage shapeImage(BufferedImage img){
		final int w = img.getWidth();
		final int h = img.getHeight();
		if (w > _maxDim || h > _maxDim) {

			// The ratio comes from the longer side so that side becomes _maxDim and the aspect
			// ratio holds; 4000 by 1000 with a limit of 2000 gives 0.5 and 2000 by 500.
			final double ratio = w > h ? _maxDim / w : _maxDim / h;
			final int w2 = (int) (w * ratio);
			final int h2 = (int) (h * ratio);
			LoggingManager.info(RESImageShaper.class, "Shaping icon (" + w + ',' + h + ") down to " + w2 + ',' + h2 + " with ratio: " + ratio);
			BufferedImage scaledImg = JAdvImageFactory.newImageARGB(w2, h2);
			Graphics2D g2 = (Graphics2D) scaledImg.getGraphics();
			// This source-rectangle form maps the full w by h source onto the w2 by h2 target.
			g2.drawImage(img, 0, 0, w2, h2, 0, 0, w, h, new JLabel());
			g2.dispose();
			img = scaledImg;
		}
		return img;
	}

	public double getMaxDim() {
		return _maxDim;
	}


	public void setMaxDim(double maxDim) {
		_maxDim = maxDim;
	}

	/**
	 * Equality compares only _dim, so setSelectedItem with a fresh instance selects the listed
	 * entry of equal value.
	 */
	private static class MaxDimVal {
		private final String _desc;
		private final double _dim;
		private final boolean _showPixels;

		MaxDimVal(final String desc, final double dim, final boolean showPixels) {
			_desc = desc;
			_dim = dim;
			_showPixels = showPixels;
		}

		@Override
		public String toString() {
			// Finite dimensions with showPixels get the count appended, giving for example "High
			// (2000 pixels)".
			if ((!Double.isInfinite(_dim)) && _showPixels)
				return _desc + " (" + (int) _dim + " pixels)";
			return _desc;
		}

		@Override
		public boolean equals(final Object o) {
			return _dim == ((MaxDimVal) o)._dim;
		}
	}

	public JComponent buildContent(final AbstractApp<?> app){

		final MaxDimVal[] choices = {
				new MaxDimVal("No Limit", Double.POSITIVE_INFINITY, false),
				new MaxDimVal("High", 2000, true),
				new MaxDimVal("Medium", 1000, true),
				new MaxDimVal("Low", 500, true) };

		// These values are divisors, from 1 for full to 4 for a quarter.
		final MaxDimVal[] qchoices = {
				new MaxDimVal("[High]   Full", 1, false),
				new MaxDimVal("[Medium] Half", 2, false),
				new MaxDimVal("[Low]    Third", 3, false),
				new MaxDimVal("[Fast]   Quarter", 4, false), };

		final JComboBox combo = D20LF.Spcl.combo(choices);
		// The "N/A" label is never shown; only the value is used to match an entry.
		combo.setSelectedItem(new MaxDimVal("N/A", _maxDim, false));
		combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				final MaxDimVal val = (MaxDimVal) combo.getSelectedItem();
				_maxDim = val._dim;

				D20LF.Dlg.showInfo(combo, "You are changing to " + val._desc + ".\n\nd20Pro may become unresponsive for a few moments while the images reload at the new detail level.");

				// Preferences are saved before the cache is cleared and the map repainted, so the
				// reload uses the new limit.
				app.savePreferences();
				app.clearImageCache();
				app.accessMapView().forcePaint();
			}
		});
		combo.setToolTipText("Some Maps may contain many large tiles that require a lot of memory. You may limit this memory by reducing the detail level.");

		final JComboBox quality = D20LF.Spcl.combo(qchoices);
		// The initial selection is always Half, whatever value was saved before.
		quality.setSelectedItem(new MaxDimVal("Default", 2, false));
		quality.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final MaxDimVal val = (MaxDimVal)quality.getSelectedItem();
				// The stored preference is the selected divisor as a double.
				app.accessPreferences().assignObject("videoQuality", val._dim);
				app.savePreferences();
			}
		});
		quality.setToolTipText("Control the video resolution for video maps and video streams.");

		final JComponent area = PanelFactory.newClearPanel();
		area.setLayout(new GridLayout(2,2));
		area.add(LAF.Label.left("Tile Detail "), BorderLayout.WEST);
		area.add(combo,BorderLayout.CENTER);
		area.add(LAF.Label.left("Video Quality "), BorderLayout.WEST);
		area.add(quality,BorderLayout.CENTER);
		return area;
	}
}
