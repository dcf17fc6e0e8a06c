/*
 * Dialog panel that leads the user through creating a map in two modes: choosing a type, then
 * configuring it once enterModeConfigureMap supplies an image and pixels-per-cell value.
 * Configuring builds a ConfigureMapVC and a MapCanvasArea, and their change events enable OK
 * whenever the map is valid. Sub-modes borrow the canvas and empty the south controls until left.
 * OK verifies the settings and starts CreateMapLogic on a blocker thread. That thread builds the
 * model, writes the image, stores the definition back in preferences, registers the map, refreshes
 * the library console and offers to open it. Cancel steps back one level at a time: out of a
 * sub-mode, then out of configuring, then closing, with a confirmation after user changes.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.AlternateJPEGEncoder;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreateMapReduxWRP extends D20OKCancelReadyPanel {
	final DM _dm;
	final BlockerView _blocker;

	/**
	 * Set by every configuration change event and cleared on returning to type mode; makes Cancel
	 * in type mode ask for confirmation.
	 */
	private boolean _userChange = false;
	private final JComponent _areaMapType;
	/**
	 * Edited copy of the preferences definition; written back to preferences only after a map has
	 * been created.
	 */
	final CreateMapDefinition _def;

	private enum Mode {
		Type, Config
	}

	private Mode _mode;

	private ConfigureMapVC _vcConfigureMap;

	private MapCanvasArea _areaMapCanvas;

	private final JComponent _areaSouth;

	/**
	 * Non-null only while a sub-mode controls the canvas; Cancel goes to it first.
	 */
	private SubMode _subMode;

	final Point _offset;

	public CreateMapReduxWRP(DM context) {
		_dm = context;
		_def = CreateMapDefinition.glean(context.accessPreferences().peekCreateMapDefinition());

		Dimension frameSize = context.accessFrame().getSize();
		// Opens at three quarters of the main frame, for example 1600x900 gives 1200x675.
		setPreferredSize(new Dimension((int) (frameSize.width * .75), (int) (frameSize.height * .75)));
		setResizable(true);
		setHovering(true);

		// OK stays disabled until a configuration exists and reports itself valid.
		setEnabled_OK(false);

		_mode = Mode.Type;
		_areaMapType = LAF.Area.Floating.both(new MapTypeArea(this));
		// The blocker holds whichever mode's content is current; mode changes swap it through
		// setContent.
		_blocker = LAF.Area.blocker(_areaMapType);
		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);

		// One south area is reused across every configuration and sub-mode, so its children are
		// replaced rather than a new area added.
		_areaSouth = LAF.Area.clear();

		_subMode = null;

		_offset = new Point(0, 0);
	}

	MapCanvasArea peekCanvas() {
		return _areaMapCanvas;
	}

	/**
	 * Must run before enterSubMode, leaveSubMode or OK, since those dereference _vcConfigureMap
	 * and _areaMapCanvas, which stay null until this is called.
	 */
	private JComponent buildContentConfigureMap(Image img, Integer pps) {
		_vcConfigureMap = new ConfigureMapVC(this, img, pps);
		_vcConfigureMap.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setEnabled_OK(_vcConfigureMap.isValidToCreateMap());
				_userChange = true;
			}
		});

		// Removes controls left from an earlier pass through configuring, so only the new view is
		// shown.
		_areaSouth.removeAll();
		_areaSouth.add(_vcConfigureMap.buildView());

		JComponent areaConfigureMap = LAF.Area.clear();

		_areaMapCanvas = new MapCanvasArea(this, _vcConfigureMap);
		areaConfigureMap.add(_areaMapCanvas, BorderLayout.CENTER);
		areaConfigureMap.add(_areaSouth, BorderLayout.SOUTH);

		// Sets the initial OK state, since no change event has fired yet for the new
		// configuration.
		setEnabled_OK(_vcConfigureMap.isValidToCreateMap());
		return areaConfigureMap;
	}

	/**
	 * A null content leaves the south area empty; validate and repaint are needed so the layout
	 * reflects the swapped child.
	 */
	private void pokeSouthContent(JComponent content) {
		_areaSouth.removeAll();
		if (null != content) {
			_areaSouth.add(content);
		}
		validate();
		repaint();
	}

	/**
	 * OK is disabled for the whole sub-mode and re-evaluated in leaveSubMode.
	 */
	void enterSubMode(SubMode subMode) {
		this._subMode = subMode;
		pokeSouthContent(null);
		subMode.addressMapCanvas(_areaMapCanvas);
		setEnabled_OK(false);
	}

	void leaveSubMode() {
		_subMode = null;
		// Reuses the view already built for the configuration instead of building a new one.
		pokeSouthContent(_vcConfigureMap.getView());
		_areaMapCanvas.resetContent();
		setEnabled_OK(_vcConfigureMap.isValidToCreateMap());
	}

	@Override
	protected void recognizeWindowOpened(WindowEvent we) {
		MGWinUtil.setEscapeButton(SwingUtilities.getWindowAncestor(this), getButtonCancel());
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent we) {
		_dm.accessFrame().toFront();
	}

	/**
	 * Clears _userChange, so Cancel from type mode after stepping back closes without asking.
	 */
	void enterModeMapType() {
		setEnabled_OK(false);
		_userChange = false;
		_mode = Mode.Type;
		_blocker.setContent(_areaMapType);
	}

	void enterModeConfigureMap(final Image img, final Integer pps) {
		// Mode, blocker content and focus request run together in one runnable given to
		// SwingSafe.runWait; focus is requested only after the new content is in place.
		SwingSafe.runWait(new SafeRunnable("enterModeConfigureMap") {
			@Override
			protected void safeRun() {
				_mode = Mode.Config;
				_blocker.setContent(buildContentConfigureMap(img, pps));
				_vcConfigureMap.requestInitialFocus();
			}
		});
	}

	@Override
	public String getTitle() {
		// Appends a non-empty suffix after a space, for example suffix "(grid)" gives "Create Map
		// (grid)"; null or empty gives just "Create Map".
		String title = "Create Map";
		if (null != _suffix && !_suffix.isEmpty()) {
			title += " " + _suffix;
		}
		return title;
	}

	private String _suffix;

	void pokeTitleSuffix(String suffix) {
		this._suffix = suffix;

		// When the panel is not yet in a window, only _suffix is stored and the title is read
		// later through getTitle.
		Frame win = (Frame) SwingUtilities.windowForComponent(this);
		if (null != win) {
			win.setTitle(getTitle());
		}
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// verify may throw, which ends the handler before OK is disabled or work starts.
		_vcConfigureMap.verify();

		setEnabled_OK(false);

		// The constructor starts its own thread, so no reference needs to be kept.
		new CreateMapLogic();

		// Closing is left to CreateMapLogic, which calls disposeWindow only after the map has been
		// created.
		haltOKRecognition();
	}

	/**
	 * Background work shown under the blocker with a "Creating Map..." label.
	 */
	private class CreateMapLogic extends BlockerControl {
		CreateMapLogic() {
			super(CreateMapLogic.class, "Creating Map...", _blocker);
			startThread();
		}

		@Override
		protected void work() {
			// On any failure the error is shown and OK is re-enabled, so the user can retry with
			// the window still open.
			try {
				createMap();
				disposeWindow();
			} catch (Exception e) {
				D20LF.Dlg.showError(_blocker, "Failed to create Map", e);
				setEnabled_OK(true);
			}
		}

		/**
		 * Order matters: preferences are saved only after the image is written, so a failed write
		 * leaves them unchanged. A null image means the map gets no floor image. The library table
		 * is refreshed only when its view is valid.
		 */
		private void createMap() throws UserVisibleException {
			DMMapModel map = _def.buildMap();

			BufferedImage img = _vcConfigureMap.manufactureImageOrNull(_blocker);
			if (null != img) {
				short tileId = writeImageFile(img);
				attachToMap(map, tileId);
			}

			_dm.accessPreferences().pokeCreateMapDefinition(_def);
			_dm.savePreferences();

			MinPause paws = MinPause.quick();
			StoredMapReference reference = new StoredMapReference(map);
			_dm.addStoredMap(reference);
			final Console_MapLibrary console = Console_MapLibrary.peek(_dm);
			if (console.isViewValid()) {
				console.updateTable();
			}
			paws.conclude();

			if (D20LF.Dlg.showConfirmation(_blocker, "Your Map was successfully saved to the Library.\nOpen this Map now?")) {
				Console_MapLibrary.showMap(_dm, reference, _blocker);
			}
		}

		private String resolveImagePath() {
			// The override selects the explicit folder (default "Imported"); otherwise the module
			// name is used (default "My Maps").
			return _def.isOverridePath() ? _def.getImagePath() : _def.getModule();
		}

		private short writeImageFile(BufferedImage img) throws UserVisibleException {
			// After lowercasing, format is "jpg", which matches "JPG" ignoring case, so
			// AlternateJPEGEncoder writes the file and the extension passed is ".jpg".
			String format = "JPG";
			format = format.toLowerCase();

			ImageImportUtil util = new ImageImportUtil(_dm, "FLR", _def.getImageFilename(), resolveImagePath(), "." + format);
			try {
				util.resolve();
				if ("JPG".equalsIgnoreCase(format)) {
					AlternateJPEGEncoder.encode(img, util.getFile());
				} else {
					ImageIO.write(img, format, util.getFile());
				}
				// The returned id is what attachToMap places on the map.
				return util.importCategoryImage();
			} catch (UserVisibleException uve) {
				throw uve;
			} catch (Exception e) {
				String msg = "Failed to write map image";
				LoggingManager.warn(CreateMapWRP.class, msg, e);
				throw new UserVisibleException(msg, e);
			}
		}

		/**
		 * Covers the whole map from the origin in map size units, for example a 25x25 map gives
		 * Rectangle(0, 0, 25, 25).
		 */
		private void attachToMap(DMMapModel map, short id) {
			Dimension mapSize = map.getSize();
			AutoScalingImage asi = new AutoScalingImage(id, new Rectangle(0, 0, mapSize.width, mapSize.height), "Map Floor", true, false);
			map.accessBundle_AutoScalingImage().addASI(asi);
		}
	}

	@Override
	protected void recognizePressedCancel() throws Exception {
		if (null != _subMode) {
			_subMode.cancel();
			haltCancelRecognition();
		} else if (_mode == Mode.Config) {
			enterModeMapType();
			haltCancelRecognition();
		} else if (_userChange) {
			if (!D20LF.Dlg.showConfirmation(this, "Are you sure you wish to cancel?")) {
				haltCancelRecognition();
			}
		}
	}

	ConfigureMapVC peekConfigure() {
		return _vcConfigureMap;
	}
}
