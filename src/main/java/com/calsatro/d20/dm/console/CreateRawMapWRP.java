/*
 * Builds a new map without an image from a name, module, size in squares, three colors and an easy
 * fog-of-war choice, all but the name seeded from the stored create-map preferences. The three
 * color fields are shared with anonymous applicators that the color area reads and writes, so they
 * always hold the last picked colors. On OK the inputs are checked, a map model is built from
 * them, the choices are written back to preferences and saved, and a CreateMapTask is started with
 * the map. Cancel reopens the New Map dialog.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.CreateMapTask;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.fow.MapFlooder;
import com.calsatro.d20.dm.options.D20PreferenceModel_CreateMap;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog for a new map without an image: name, module, size in squares, colors and easy fog of
 * war. OK stores the map in the library; Cancel goes back to the New Map choice.
 */
public class CreateRawMapWRP extends D20OKCancelReadyPanel {
	private final DM _dm;

	private final JTextField _textName, _textModule;
	private final CreateImageBasedMapWRP.MapDimArea _areaDim;
	private final JCheckBox _checkEasyFoW;

	private Color _colorGrid, _colorCanvas, _colorMask;

	public CreateRawMapWRP(DM dm) {
		_dm = dm;

		D20PreferenceModel_CreateMap memory = dm.accessPreferences().accessCreateMap();
		// With no stored create-map preferences, a new model supplies the default colors, module
		// and flag and is stored under "createMap".
		if (null == memory) {
			memory = new D20PreferenceModel_CreateMap();
			dm.accessPreferences().assignObject("createMap", memory);
		}
		_colorGrid = memory.getColorGrid();
		_colorCanvas = memory.getColorCanvas();
		_colorMask = memory.getColorMask();

		_textName = D20LF.T.field("A New Map", 18);
		_textModule = D20LF.T.field(memory.getModule(), 18);

		_areaDim = new CreateImageBasedMapWRP.MapDimArea();
		_areaDim.setEditable(true);

		_checkEasyFoW = MapFlooder.buildFloodControl();
		_checkEasyFoW.setSelected(memory.isEasyFoW());

		// Each applicator is bound to one color field, in grid, canvas, mask order: initialColor
		// reads the field and applyColor replaces it.
		CreateImageBasedMapWRP.MapColorArea areaColor = new CreateImageBasedMapWRP.MapColorArea(
				new CreateImageBasedMapWRP.MapColorArea.ColorApplicator() {
					@Override
					public Color initialColor() {
						return _colorGrid;
					}

					@Override
					public void applyColor(Color color) {
						_colorGrid = color;
					}
				}, new CreateImageBasedMapWRP.MapColorArea.ColorApplicator() {
					@Override
					public Color initialColor() {
						return _colorCanvas;
					}

					@Override
					public void applyColor(Color color) {
						_colorCanvas = color;
					}
				}, new CreateImageBasedMapWRP.MapColorArea.ColorApplicator() {
					@Override
					public Color initialColor() {
						return _colorMask;
					}

					@Override
					public void applyColor(Color color) {
						_colorMask = color;
					}
				});

		JComponent areaTexts = PanelFactory.newClearPanel(new GridLayout(1, 2, 4, 0));
		areaTexts.add(D20LF.Pnl.labeled("Name", _textName));
		areaTexts.add(D20LF.Pnl.labeled("Module", _textModule));

		Box areaSouth = Box.createHorizontalBox();
		areaSouth.add(_areaDim);
		areaSouth.add(Box.createHorizontalStrut(4));
		areaSouth.add(areaColor);
		areaSouth.add(Box.createHorizontalStrut(2));
		areaSouth.add(_checkEasyFoW);

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(areaTexts, BorderLayout.NORTH);
		area.add(areaSouth, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
		setInitialFocusComponent(_textName);
	}

	@Override
	public String getTitle() {
		return "Create Raw Map";
	}

	@Override
	protected void recognizePressedOK() throws UserVisibleException {
		// Text is trimmed, so whitespace-only input counts as empty. Focus moves to the failing
		// field, and the exception ends OK before any map is built or preferences are touched.
		final String name = _textName.getText().trim();
		if (name.isEmpty()) {
			_textName.requestFocus();
			throw new UserVisibleException("Map must have a name.");
		}

		final String module = _textModule.getText().trim();
		if (module.isEmpty()) {
			_textModule.requestFocus();
			throw new UserVisibleException("Please specify a folder name.");
		}

		Dimension size = _areaDim.resolve();

		DMMapModel map = new DMMapModel(name, module, size);
		map.setGridColor(_colorGrid);
		map.setCanvasColor(_colorCanvas);
		map.setMaskColor(_colorMask);
		boolean flood = _checkEasyFoW.isSelected();
		if (flood)
			map.establishEasyFOW();

		// Preferences are written only after both checks pass, so a rejected OK leaves them
		// unchanged. The map name is never remembered.
		D20PreferenceModel_CreateMap memory = _dm.accessPreferences().accessCreateMap();
		memory.setModule(module);
		memory.setColorGrid(_colorGrid);
		memory.setColorCanvas(_colorCanvas);
		memory.setColorMask(_colorMask);
		memory.setEasyFoW(flood);
		_dm.savePreferences();

		// The task gets the map and the application blocker view, and no reference to it is kept
		// here.
		new CreateMapTask(_dm, map, _dm.accessAppBlockerView());
	}

	@Override
	protected void recognizePressedCancel() {
		// The owner of this dialog's window is read now, because the New Map dialog is shown later
		// on the event queue, anchored to that same owner.
		final Component anchor = SwingUtilities.getWindowAncestor(this).getOwner();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new CreateMapWRP(_dm).showDialog(anchor);
			}
		});
	}
}
