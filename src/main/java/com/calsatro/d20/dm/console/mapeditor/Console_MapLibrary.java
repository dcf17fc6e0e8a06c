/*
 * Lists the DM's stored maps in a filterable table and runs their open, import, export, rename and
 * delete flows. Long work runs in BlockerControl tasks off the event thread, and changes to the
 * map view are pushed back to it through SwingSafe. Opening goes from showMap through showMapLogic
 * and prepareForGame to addMapToGame. Import goes from importFiles through the resource import to
 * extractMapsFromBall, and export gathers the needed image IDs in populateMapExportables.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.lf.FileDropper;
import com.calsatro.d20.common.lf.ImageCellWrapper;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapwizard.MapWizardWRP;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.console.creature.Console_AbstractStoredLibrary;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.AbstractTableButtonMouseAdapter;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.TableClick;
import com.calsatro.res.server.CategoryExportEntities;
import com.calsatro.res.server.ResExportables;
import com.calsatro.res.server.ResWiring;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

/**
 * The map library: every stored map with its module, whether it is open, and whether it is
 * protected. Maps are created, opened (double-click), imported and exported (.d20_map with their
 * images and creatures), renamed in place and deleted here.
 */
public class Console_MapLibrary extends Console_AbstractStoredLibrary<StoredMapReference> {
	/**
	 * Key handed to the multi-open file dialog for this console's imports.
	 */
	private static final String PATH_KEY = Console_MapLibrary.class.getName();
	private static final String EXTENSION = "d20_map";

	/**
	 * Icons for the open column: CURRENT marks the map on view and OPEN marks any other open map.
	 */
	private static final ImageCellWrapper CURRENT = new ImageCellWrapper(LAF.Icons.png("editActive").getImage(), "Current Map");
	private static final ImageCellWrapper OPEN = new ImageCellWrapper(LAF.Icons.png("editOpen").getImage(), "Open Map");

	private static class Cols {
		private static final int OPEN = 0;
		private static final int NAME = 1;
		private static final int MODULE = 2;
		private static final int PROTECTED = 3;

		/**
		 * The two icon columns have blank headers; the array order matches the index constants
		 * above.
		 */
		private static final String[] ALL = { "", "Name", "Module", "" };
	}

	public Console_MapLibrary(DM dm) {
		super(dm);
	}

	/**
	 * The map library of the DM's library gump.
	 */
	public static Console_MapLibrary peek(DM dm) {
		return dm.accessMenu().accessLibrary().accessConsole(Console_MapLibrary.class);
	}

	@Override
	public String getName() {
		return "Map Library";
	}

	// ********************************         Opening         ********************************

	/**
	 * Opens the stored map in the map view, or shows it when it is already open. The map is loaded
	 * off the event thread; called on it, the work moves to a blocking task.
	 */
	public static void showMap(final DM dm, final StoredMapReference reference, final BlockerView blocker) {
		// On the event thread the load moves to a ShowMapTask thread. On any other thread, such as
		// OpenTask's worker, it runs in place, so a batch of maps opens one after another.
		if (SwingUtilities.isEventDispatchThread()) {
			class ShowMapTask extends BlockerControl {
				ShowMapTask() {
					super(ShowMapTask.class, "Opening " + reference.getMapName() + "...", blocker);
					startThread();
				}

				@Override
				protected void work() {
					showMapLogic(dm, reference, blocker);
				}
			}
			new ShowMapTask();
		} else
			showMapLogic(dm, reference, blocker);
	}

	private static void showMapLogic(final DM dm, final StoredMapReference reference, final BlockerView blocker) {
		final DMManyMapView maps = dm.accessMaps();
		// A one-element array lets the event-thread runnable hand its answer back, since locals
		// captured by the inner class must be final.
		final boolean[] open = new boolean[1];
		SwingSafe.runWait(new SafeRunnable("Console_MapLibrary.demandOpenMap") {
			@Override
			protected void safeRun() {
				open[0] = maps.isMapOpen(reference);
				// An already open map is only brought forward, and the return below skips the load
				// entirely.
				if (open[0])
					maps.demandMap(reference);
			}
		});
		if (open[0])
			return;

		final DMMapModel map;
		try {
			// The load runs on the calling thread, off the event thread. A failure is logged and
			// shown against the blocker, and nothing is added to the game.
			map = reference.accessObject(true);
		} catch (Exception e) {
			String msg = "Failed to load Map: " + reference.getMapName();
			LoggingManager.severe(Console_MapLibrary.class, msg, e);
			D20LF.Dlg.showError(blocker, msg, e);
			return;
		}
		map.setReferenceID(reference.accessIDAsShort());
		map.handleLegacyFogOfWar(dm, blocker);

		SwingSafe.runWait(new SafeRunnable("Console_MapLibrary.showMap") {
			@Override
			protected void safeRun() {
				// prepareForGame runs before addMapToGame so that links and UINs are in place when
				// the map joins. The table refresh follows in the same event-thread step so the
				// open icon updates.
				prepareForGame(dm, map);
				maps.addMapToGame(map);
				peek(dm).updateTable();
			}
		});
		LoggingManager.info(Console_MapLibrary.class, "Opened map: " + map.getName());
	}

	/**
	 * Ties the map's creatures and items to it, gives new UINs to those without one or whose UIN is
	 * already in the game, and readies its fog-of-war regions.
	 */
	private static void prepareForGame(DM dm, DMMapModel map) {
		GameModel game = dm.accessGameNative();
		Map<Long, AbstractCreatureInPlay> inGame = game.accessMapOfAllCreatures();

		for (AbstractCreatureInPlay o : map.getCreatures()) {
			CreatureInPlay mob = (CreatureInPlay) o;
			mob.sanityCheck(dm);
			mob.assignMap(map);
			// A creature gets a new UIN when its own is 0 or already belongs to a creature in the
			// game, so two creatures in play never share one.
			if (mob.getUIN() == 0 || inGame.containsKey(Long.valueOf(mob.getUIN())))
				mob.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		}

		for (ItemInPlay item : map.getItems()) {
			item.assignMap(map);
			// Items only get a new UIN when theirs is 0; their UINs are not checked against the
			// game.
			if (item.getUIN() == 0)
				item.setUIN(GameModel.generateUIN(GameModel.UINType.Object));
		}

		for (Polygon polygon : map.getFOWPolygons()) {
			// Bounds are computed first, then normals, then the anchor is centered, for every fog
			// polygon of the map.
			polygon.calcBounds();
			polygon.calcNormals();
			polygon.centerAnchor();
		}
	}

	// ********************************         Import         ********************************

	/**
	 * Stores every map of the ball, its images rewired to the IDs the import gave them. A map that
	 * fails is reported and skipped.
	 */
	public static ArrayList<StoredMapReference> extractMapsFromBall(DM dm, JComponent anchor, GlavBall glavball, ResWiring wiring,
			boolean encrypt) throws UserVisibleException {
		ArrayList<StoredMapReference> importedMaps = new ArrayList<StoredMapReference>();
		List<String> fileKeys = glavball.getFileKeys();

		// A ball with no entries is rejected outright. A ball with entries but no map entry
		// returns an empty list without any error.
		if (fileKeys.isEmpty())
			throw new UserVisibleException("This file does not appear to be a valid ." + EXTENSION + " file.");

		for (String entry : fileKeys) {
			// Only entries ending in ".d20_map" are read here; every other entry is ignored by
			// this loop.
			if (entry.endsWith('.' + EXTENSION)) {
				try {
					byte[] data = glavball.unpackToMemory(entry);
					DMMapModel map = (DMMapModel) XML.fromXML(data);
					// Rewiring swaps the ball's image IDs for the IDs the resource import
					// assigned, before the map is stored and listed.
					map.rewire(wiring);
					map.setEncrypted(encrypt);
					StoredMapReference reference = new StoredMapReference(map);
					dm.addStoredMap(reference);
					importedMaps.add(reference);
					LoggingManager.info(Console_MapLibrary.class, "Imported map: " + map.getName());
				} catch (Exception e) {
					String msg = "Failed to import Map: " + entry;
					LoggingManager.severe(Console_MapLibrary.class, msg, e);
					D20LF.Dlg.showError(anchor, msg);
				}
			}
		}
		return importedMaps;
	}

	private void importFiles(final File[] files) {
		if (null == files || files.length == 0)
			return;

		resetFilterAndSorting();

		class ImportTask extends BlockerControl {
			ImportTask() {
				super(ImportTask.class, "Importing...", accessBlockable());
				startThread();
			}

			@Override
			protected void work() {
				final DM dm = accessDM();
				final BlockerView blocker = accessBlockable();

				for (File file : files) {
					blocker.updateMessage("Importing " + file.getName() + "...");
					GlavBall glavball = null;
					try {
						File ball = file;
						// A legacy file is converted only after the user confirms; declining skips
						// just that file and the loop continues.
						if (isLegacy(file)) {
							if (!D20LF.Dlg.showConfirmation(blocker, "This file appears to be a legacy Map.  Attempt to convert it?"))
								continue;
							ball = convertZipToGlavBall(file);
						}
						// Resource entities are imported first so that their wiring is ready for
						// extractMapsFromBall. Its returned list is unused here, because each map
						// already reaches the library through dm.addStoredMap.
						glavball = new GlavBall(ball, GlavBall.MODE_UNPACK);
						ResWiring wiring = dm.accessRES().importCategoryEntities(glavball, dm.getCryptPacket(), false);
						extractMapsFromBall(dm, blocker, glavball, wiring, false);
					} catch (OutOfMemoryError oome) {
						D20LF.Dlg.showError(blocker, new D20LF.OOM(oome));
					} catch (Exception e) {
						D20LF.Dlg.showError(blocker, "Failed to import " + file.getName(), e);
					} finally {
						if (null != glavball) {
							try {
								glavball.close();
							} catch (Exception e) {
								LoggingManager.warn(Console_MapLibrary.class, "Failed to close glavball", e);
							}
						}
					}
				}

				// Resources and the table refresh once, after every file has been tried.
				dm.recognizeResourceRefresh();
				updateTable();
			}
		}
		new ImportTask();
	}

	private static final class NativeFileFilter extends FileFilterForExtension {
		private NativeFileFilter() {
			super(EXTENSION, "Native d20Pro Map");
		}
	}

	// ********************************         Table         ********************************

	@Override
	protected MultiSortTable buildContent_Table() {
		MultiSortTable table = D20LF.Tbl.common();
		table.setModel(new MapTableModel());
		table.setRowHeight(20);

		new Mouser(table);

		TableColumnModel columns = table.getColumnModel();
		columns.getColumn(Cols.OPEN).setMaxWidth(20);
		columns.getColumn(Cols.PROTECTED).setMaxWidth(16);

		return table;
	}

	@Override
	protected void handleTableArea(JComponent tableArea) {
		new FileDropper(tableArea) {
			@Override
			protected void handleDrop(List<File> files) throws Exception {
				importFiles(files.toArray(new File[files.size()]));
			}
		};
	}

	private class MapTableModel extends AbstractTableModelBackedByList {
		@Override
		public String[] declareColumns() {
			return Cols.ALL;
		}

		@Override
		public Object resolveValue(Object row, int column) {
			StoredMapReference reference = (StoredMapReference) row;
			switch (column) {
			case Cols.OPEN: {
				DMManyMapView maps = accessDM().accessMaps();
				// With no map view yet, each row shows the unlocked icon. Current is tested before
				// open, so the current map shows CURRENT even though it is also open.
				if (null == maps)
					return ImageCellWrapper.UNLOCKED;
				if (maps.isMapCurrent(reference))
					return CURRENT;
				return maps.isMapOpen(reference) ? OPEN : ImageCellWrapper.UNLOCKED;
			}
			case Cols.NAME:
				return reference.getMapName();
			case Cols.MODULE: {
				String txt = reference.getMapModuleName();
				return null != txt ? txt : "";
			}
			case Cols.PROTECTED:
				return reference.isEncrypted() ? ImageCellWrapper.LOCKED : ImageCellWrapper.UNLOCKED;
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the name and module cells can be edited, and setValueAt turns each edit into a
			// RenameTask.
			return col == Cols.NAME || col == Cols.MODULE;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// Blank or whitespace-only text is ignored, so clearing a cell keeps the old value;
			// other text is trimmed before the rename.
			String text = value.toString().trim();
			if (!text.isEmpty())
				new RenameTask((StoredMapReference) accessRow(row), text, col);
		}
	}

	private class RenameTask extends BlockerControl {
		private final StoredMapReference _reference;
		private final String _value;
		private final int _col;

		private RenameTask(StoredMapReference reference, String value, int col) {
			super("RenameMapTask", "Updating...", accessBlockable(), false);
			_reference = reference;
			_value = value;
			_col = col;
			startThread();
		}

		@Override
		protected void work() {
			try {
				// Both the reference and the loaded map model get the new value before the
				// reference is committed, so the two stay in step.
				DMMapModel map = _reference.accessObject();
				if (_col == Cols.NAME) {
					_reference.setMapName(_value);
					map.setName(_value);
				} else {
					_reference.setMapModuleName(_value);
					map.setModuleName(_value);
				}
				_reference.commit(true);

				SwingSafe.runLater(new SafeRunnable("Console_MapLibrary.rename") {
					@Override
					protected void safeRun() {
						accessDM().accessMaps().updateMap(_reference);
					}
				});
				// The table refresh runs from the worker thread after the commit, while the map
				// view update is queued on the event thread.
				assignCategoriesAndRefereshTable();
			} catch (Exception e) {
				String msg = "Failed to update Map";
				LoggingManager.warn(RenameTask.class, msg, e);
				D20LF.Dlg.showError(accessBlockable(), msg);
			}
		}
	}

	private class Mouser extends AbstractTableButtonMouseAdapter {
		private Mouser(MultiSortTable table) {
			super(table);
		}

		@Override
		protected void processNormalClick(TableClick click) {
			// Double-clicks on the editable name and module cells are left to the cell editor; a
			// double-click on any other column opens the map.
			if (click.isDouble() && click.modelColumn != Cols.NAME && click.modelColumn != Cols.MODULE)
				showMap(accessDM(), (StoredMapReference) accessTableModel().accessRow(click.modelRow), accessBlockable());
		}

		@Override
		protected void processRightClick(TableClick click) {
		}
	}

	@Override
	protected List<StoredMapReference> retrieveAllRows() throws UserVisibleException {
		return accessDM().accessStoredMaps();
	}

	@Override
	protected boolean isFilterSurvivor(String upperCasedFilter, StoredMapReference ref) {
		// A row survives when its upper-cased name or module contains the filter text; null fields
		// never match.
		String name = ref.getMapName();
		if (null != name && name.toUpperCase().contains(upperCasedFilter))
			return true;

		String module = ref.getMapModuleName();
		return null != module && module.toUpperCase().contains(upperCasedFilter);
	}

	@Override
	protected Set<String> declareFilterCategories() {
		Set<String> cats = new HashSet<String>();
		// A map without a module adds null to the set of categories.
		for (StoredMapReference ref : accessRows())
			cats.add(ref.getMapModuleName());
		return cats;
	}

	// ********************************         Actions         ********************************

	@Override
	protected Action[] buildConsoleActions() {
		return new Action[] { new CreateAction(), new OpenAction(), new ImportAction(), new ExportSelectedAction(), null,
				new DeleteSelectedAction("Map", "map", "maps", "DeleteSelectedMapsTask", " map") };
	}

	private class CreateAction extends AbstractAction {
		private CreateAction() {
			super("New");
			putValue(SHORT_DESCRIPTION, "Create a new Map from an image or from scratch");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			new MapWizardWRP(accessDM()).showDialog(accessDM().accessFrame());
		}
	}

	private class OpenAction extends AbstractSelectedAction {
		private OpenAction() {
			super("maps");
			putValue(NAME, "Open");
			putValue(SHORT_DESCRIPTION, "Open the selected Map(s) (or double-click)");
		}

		@Override
		protected void recognizeSelected(final int[] selected) {
			final List<StoredMapReference> refs = collectSelected(selected);

			class OpenTask extends BlockerControl {
				OpenTask() {
					super(OpenTask.class, "Opening...", accessBlockable());
					startThread();
				}

				@Override
				protected void work() {
					// This loop runs on the task's thread, not the event thread, so showMap loads
					// each map in place instead of starting another task.
					for (StoredMapReference ref : refs) {
						accessBlockable().updateMessage("Opening " + ref.getMapName() + "...");
						showMap(accessDM(), ref, accessBlockable());
					}
				}
			}
			new OpenTask();
		}
	}

	private class ImportAction extends AbstractAction {
		private ImportAction() {
			super("Import");
			putValue(SHORT_DESCRIPTION, "Import Maps from ." + EXTENSION + " files");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				FileFilterForExtension filter = new NativeFileFilter();
				File[] files = D20LF.Dlg.showFileMultiOpen(accessDM(), accessBlockable(), PATH_KEY, filter.getExtension(), "Import", filter);
				importFiles(files);
			} catch (UserCancelledException uce) {
				// nothing chosen
			}
		}
	}

	private class ExportSelectedAction extends AbstractSelectedAction {
		private ExportSelectedAction() {
			super("maps");
			putValue(NAME, "Export");
			putValue(SHORT_DESCRIPTION, "Export the selected Map(s) with their images");
		}

		@Override
		protected void recognizeSelected(final int[] selected) {
			AbstractTableModelBackedByList model = accessTableModel();
			// One protected map anywhere in the selection stops the whole export before any task
			// starts.
			for (int row : selected)
				if (((StoredMapReference) model.accessRow(row)).isEncrypted()) {
					D20LF.Dlg.showError(accessBlockable(),
							"Locked Maps may not be exported.  Please deselect any Maps that are protected and try again.");
					return;
				}

			class ExportTask extends ExportSelectedTask<DMMapModel, StoredMapReference> {
				ExportTask() {
					super(accessDM(), accessBlockable(), selected, "Map", EXTENSION, "maps");
				}

				@Override
				protected String deriveName(DMMapModel map) {
					return map.getName();
				}

				@Override
				protected AbstractTableModelBackedByList peekTableModel() {
					return accessTableModel();
				}

				@Override
				protected boolean hasExportables() {
					return true;
				}

				@Override
				protected void populateExportables(List<DMMapModel> maps, ResExportables exportables) {
					populateMapExportables(maps, exportables);
				}

				@Override
				protected FileFilterForExtension peekFilter() {
					return new NativeFileFilter();
				}
			}
			new ExportTask();
		}
	}

	/**
	 * The images a map needs: its floor images (IDs past the reserved colors and patterns) and
	 * image layers, its creatures' portraits, and the images of their items and of the items on
	 * the map.
	 */
	private static void populateMapExportables(List<DMMapModel> maps, ResExportables exportables) {
		CategoryExportEntities floor = new CategoryExportEntities("FLR");
		CategoryExportEntities creatures = new CategoryExportEntities("CTR");
		List<CreatureTemplate> templates = new ArrayList<CreatureTemplate>();

		for (DMMapModel map : maps) {
			// Both floor layers are scanned, and a null layer is skipped. Only IDs above 256 are
			// added, so for example 257 is exported and 256 is not.
			for (short[][] layer : new short[][][] { map.peekFloor(), map.peekFloor0() })
				if (null != layer)
					for (short[] row : layer)
						for (short id : row)
							if (id > 256)
								floor.addID(id);

			// Image-layer IDs are added with no threshold check.
			for (Short id : map.accessBundle_AutoScalingImage().accessImageIDs())
				floor.addID(id.shortValue());

			for (AbstractCreatureInPlay mob : map.getCreatures()) {
				CreatureTemplate template = mob.getTemplate();
				creatures.addID(template.getImageID());
				templates.add(template);
			}
		}

		exportables.put(floor.getCategory(), floor);
		exportables.put(creatures.getCategory(), creatures);

		ExportSelectedTask.populateCreatureItems(templates, exportables);
		// populateCreatureItems may already have made an ITEM category. It is reused when present
		// and created only when absent, so map items join the creature items in one category.
		CategoryExportEntities items = exportables.get("ITEM");
		if (null == items) {
			items = new CategoryExportEntities("ITEM");
			exportables.put(items.getCategory(), items);
		}
		for (DMMapModel map : maps)
			for (ItemInPlay item : map.getItems())
				items.addID(item.accessItem().accessImageID());
	}

	@Override
	protected String nameOf(StoredMapReference ref) {
		return ref.getMapName();
	}

	@Override
	public void reap() {
	}
}
