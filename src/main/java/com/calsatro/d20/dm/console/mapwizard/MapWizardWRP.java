/*
 * A resizable wizard window that creates a new map from a MapWizardDefinition read from the DM
 * preferences, initially sized to three quarters of the main frame. On commit it builds the map,
 * scaling the dimension temporarily for free movement. It writes the finish page's image as a JPG
 * into the image library and attaches it as a floor image. It then stores the floor offset, saves
 * the definition back to preferences, adds the map to the stored library, refreshes the library
 * console and offers to open the map. pokeTitleSuffix lets pages append text to the window title.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class MapWizardWRP extends WizardWRP {
	private static final Logger lg = Logger.getLogger(MapWizardWRP.class);

	final DM _dm;
	final MapWizardDefinition _def;
	private String _suffix;

	public MapWizardWRP(DM dm) {
		_dm = dm;
		_def = MapWizardDefinition
				.glean(dm.accessPreferences().peekMapWizardDefinition());

		setResizable(true);
		setHovering(true);

		Dimension frameSize = dm.accessFrame().getSize();
		// For example, a 1600x900 frame gives a preferred size of 1200x675.
		setPreferredSize(new Dimension((int) (frameSize.width * 0.75),
				(int) (frameSize.height * 0.75)));

		establishContent();
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent we) {
		_dm.accessFrame().toFront();
	}

	@Override
	public String getTitle() {
		String title = "Create Map";
		// A null or empty suffix leaves the title as plain "Create Map".
		if (null != _suffix && !_suffix.isEmpty())
			title += " - " + _suffix;

		return title;
	}

	void pokeTitleSuffix(String suffix) {
		_suffix = suffix;

		// Force title update
		Frame win = (Frame) SwingUtilities.windowForComponent(this);
		// If the panel is not yet in a window, only the suffix is stored, and getTitle supplies it
		// later.
		if (null != win)
			win.setTitle(getTitle());
	}

	@Override
	protected WizardPage buildFirstPage() {
		return new WizardPage_MapType(this);
	}

	@Override
	protected String commitMsg() {
		return "Creating Map...";
	}

	@Override
	protected void commitWizard() throws UserVisibleException {
		// Free movement scales the cell size by 10 before buildMap so the map is built larger,
		// e.g. 30x20 becomes 300x200. The grid scale of 10 is set after the build. The original
		// dimension is restored after the build, so preferences keep the unscaled size.
		Dimension originalSize = _def.peekDimension();
		if (_def.isFreeMovement())
			_def.pokeDimension(new Dimension(_def.peekDimension().width * 10,
					_def.peekDimension().height * 10));

		DMMapModel map;
		try {
			map = _def.buildMap();
		} finally {
			_def.pokeDimension(originalSize);
		}

		if (_def.isFreeMovement())
			map.pokeGridScale(10);

		// Commit must happen while the finish page is current, otherwise this cast fails.
		WizardPage_FinishMap page = (WizardPage_FinishMap) peekCurrentPage();

		BufferedImage imgToWrite = page.peekImageToWrite();
		// With no image to write, the map is stored without any floor image.
		if (null != imgToWrite) {
			short tileId = writeImageFile(imgToWrite);
			// A non-empty URL path attaches the image with the hidden flag, which applies
			// DM.MASK_ALL as its visibility mask.
			if (_def.getURLPath() != null && !_def.getURLPath().isEmpty())
				attachToMap(map, tileId, true);
			else
				attachToMap(map, tileId, false);
		}

		map.getViewState().getPixelsPerCell();

		map.pokeFloorURLOffset(_def.getOffset());

		_dm.accessPreferences().pokeMapWizardDefinition(_def);
		_dm.savePreferences();

		// MinPause.quick() is started before the map is stored and concluded only after the
		// library table has been refreshed.
		MinPause paws = MinPause.quick();

		StoredMapReference reference = new StoredMapReference(map);
		_dm.addStoredMap(reference);

		Console_MapLibrary console = Console_MapLibrary.peek(_dm);
		// The library table is refreshed only when its view is valid.
		if (console.isViewValid())
			console.updateTable();

		paws.conclude();

		if (D20LF.Dlg.showConfirmation(blocker(),
				"Your Map was successfully saved to the Library.\nOpen this Map now?"))
			Console_MapLibrary.showMap(_dm, reference, blocker());
	}

	private String resolveImageFilename() {
		// The override flag chooses between the explicit image filename and the map name.
		return _def.isOverrideFilename() ? _def.getImageFilename() : _def
				.getName();
	}

	private String resolveImagePath() {
		String path = _def.isOverridePath() ? _def.getImagePath() : _def
				.getModule();

		lg.debug("Raw image path: " + path);
		path = path.replace("\\", "/"); // normalize path delimiters

		StringBuilder safePath = new StringBuilder();
		// StringTokenizer skips empty tokens, so leading, trailing and doubled slashes are
		// dropped, e.g. "A\\B//C/" becomes "A/B/C", with each segment passed through
		// encodeIllegalCharacters.
		StringTokenizer sToke = new StringTokenizer(path, "/");
		while (sToke.hasMoreTokens()) {
			String token = sToke.nextToken();
			safePath.append(FileLibrary.encodeIllegalCharacters(token));
			if (sToke.hasMoreTokens())
				safePath.append('/');
		}

		String resolvedPath = safePath.toString();

		lg.debug("Resolved image path: " + resolvedPath);
		return resolvedPath;
	}

	private short writeImageFile(BufferedImage img) throws UserVisibleException {
		String format = "JPG";
		// The lowercased literal gives the file extension ".jpg", while the writer is given
		// Format.JPG.
		format = format.toLowerCase();

		ImageImportUtil util = new ImageImportUtil(_dm, "FLR",
				resolveImageFilename(), resolveImagePath(), "." + format);

		try {
			// The order is required: resolve fixes the target file, the image is written to it,
			// and then the import returns the short tile id that attachToMap uses.
			util.resolve();
			D20ImageUtil.writeToFile(util.getFile(), img, this,
					D20ImageUtil.Format.JPG);
			return util.importCategoryImage();
		} catch (UserVisibleException uve) {
			// User-visible errors are rethrown unchanged; any other failure is logged and wrapped
			// in a UserVisibleException carrying the same message.
			throw uve;
		} catch (Exception e) {
			String msg = "Failed to write map image";
			LoggingManager.warn(CreateMapWRP.class, msg, e);
			throw new UserVisibleException(msg, e);
		}
	}

	private void attachToMap(DMMapModel map, short id, boolean hidden) {
		Dimension mapSize = map.getSize();

		// The floor image spans the whole map, from the origin to the size the built map reports.
		AutoScalingImage asi = new AutoScalingImage(id, new Rectangle(0, 0,
				mapSize.width, mapSize.height), "Map Floor", true, false);
		if(hidden)
			asi.setVisibilityMask(DM.MASK_ALL);

		map.accessBundle_AutoScalingImage().addASI(asi);
	}
}
