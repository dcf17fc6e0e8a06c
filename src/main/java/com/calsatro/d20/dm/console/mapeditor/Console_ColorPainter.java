/*
 * Builds a palette of swatches from the image provider's reserved floor colors and keeps the
 * instrument's paint ID and the swatch borders in step. A swatch click sets the instrument's ID,
 * re-marks the palette and demands the instrument, and an ID fetched by the instrument comes back
 * through recognizeFetchedID to the same marking. recognizeSelected does nothing until
 * buildContent_Center has filled _swatches, so activate and the instrument may call it before the
 * view exists.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Painter;
import com.calsatro.d20.dm.map.instrument.MapInstrument_FloorPainter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Console that paints map cells with the reserved floor colors: a 16 x 16 palette whose index is
 * the floor ID painted. The first swatch (ID 0) leaves a cell empty, so it erases.
 */
public class Console_ColorPainter extends Console_Abstract_Painter {
	/**
	 * Side length in pixels of each square swatch.
	 */
	private static final int SWATCH = 14;

	/**
	 * Stays null until buildContent_Center runs; a swatch's index equals its _id, so
	 * _swatches[i]._id == i.
	 */
	private Swatch[] _swatches;
	private JLabel _labelSelected;

	public Console_ColorPainter(DM dm) {
		super(dm);
	}

	@Override
	protected MapInstrument_FloorPainter buildInstrument() {
		return new ColorInstrument();
	}

	/**
	 * Instrument of type "Color"; a Ctrl-Click pick selects the picked color in the palette.
	 */
	private class ColorInstrument extends MapInstrument_FloorPainter {
		private ColorInstrument() {
			super(_dm, Console_ColorPainter.this);
		}

		@Override
		protected void recognizeFetchedID() {
			recognizeSelected();
		}

		@Override
		protected String peekType() {
			return "Color";
		}
	}

	@Override
	public String getName() {
		return _instrument.getName();
	}

	@Override
	protected JComponent buildContent_Center() {
		Color[] colors = _dm.accessImageProvider().getReservedFloorColors();

		// Zero rows with 16 columns lets the grid add as many rows as the color count needs, with
		// a 1 px gap between swatches.
		JComponent areaPalette = PanelFactory.newClearPanel(new GridLayout(0, 16, 1, 1));
		_swatches = new Swatch[colors.length];
		for (int i = 0; i < colors.length; i++) {
			_swatches[i] = new Swatch((short) i, colors[i]);
			areaPalette.add(_swatches[i]);
		}

		_labelSelected = LAF.Label.left("");

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(LAF.Area.Floating.horizontal(areaPalette), BorderLayout.NORTH);
		area.add(_labelSelected, BorderLayout.SOUTH);

		// Marks the instrument's current ID as soon as the swatches exist, because the ID may have
		// been set before the content was built.
		recognizeSelected();
		return area;
	}

	private void recognizeSelected() {
		if (null == _swatches)
			return;

		short id = _instrument.getIDToPaint();
		// Because swatch IDs are unique, at most one swatch turns red; an out-of-range ID leaves
		// every swatch gray.
		for (Swatch swatch : _swatches)
			swatch.setBorder(BorderFactory.createLineBorder(swatch._id == id ? Color.RED : Color.GRAY));

		// IDs from 1 up to one below the palette size count as colors, and anything else,
		// negatives included, is reported as a tile; with 256 swatches, ID 300 reads "Painting
		// tile 300".
		if (id == 0)
			_labelSelected.setText("Erasing painted colors");
		else if (id > 0 && id < _swatches.length)
			_labelSelected.setText("Painting color " + id);
		else
			_labelSelected.setText("Painting tile " + id);
	}

	private class Swatch extends JPanel {
		private final short _id;

		private Swatch(short id, Color color) {
			_id = id;
			setPreferredSize(new Dimension(SWATCH, SWATCH));
			setBackground(color);
			setOpaque(true);
			setToolTipText(id == 0 ? "Erase" : "Color " + id);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent me) {
					// The ID is set first so that recognizeSelected marks the new swatch before
					// the instrument is demanded.
					_instrument.setIDToPaint(_id);
					recognizeSelected();
					demandInstrument();
				}
			});
		}
	}

	@Override
	public void activate() {
		// The z-order combo exists only once the view is built; the map can activate this console
		// before that.
		if (isViewValid())
			super.activate();
		// demandInstrument runs whether or not the view is built; recognizeSelected then returns
		// early if there are no swatches yet.
		demandInstrument();
		recognizeSelected();
	}

	@Override
	public void deactivate() {
		// Deactivation only releases the instrument from the map console view, and the chosen
		// paint ID is kept.
		_dm.accessMapConsoleView().dismissCurrentInstrument(_instrument);
	}

	@Override
	public void reap() {
	}
}
