/*
 * Runs the light-editing mode of the fog-of-war instrument, letting the user place, drag, toggle,
 * duplicate and delete a map's lights from the map view and from a JavaFX console. Mouse handlers
 * pick a light under the cursor, move it by the inherited drag delta and call refresh when
 * released. refresh is the shared sync point: it reloads the console table on the FX thread and
 * rebuilds and repaints the map view on the calling thread. Map edits from the console hop to the
 * Swing thread before touching the map. The console must exist (buildConsole) before enter runs,
 * since enter calls into it unguarded.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.ralvavia.jfx.node.table.D20FilteredTableWrap;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MobFilter;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.FogOfWarUtil;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.lf.SwingSafe;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class LightMode extends ModeBase {

	private static final Logger lg = Logger.getLogger(LightMode.class);

	/**
	 * Holds the last result of applyFilterGlobally. Being static, it is shared by every instance
	 * and every call, so each call overwrites the previous result.
	 */
	private static Optional<GenericMapObject> out = Optional.empty();

	private final boolean _renderCSOs = false;

	private final boolean _renderLightOverlaps = false;

	private final Color _tranWhite = new Color(255, 255, 255, 70);

	@SuppressWarnings("unused")
	private final Color _tranOrange = new Color(255, 128, 0, 40);

	@SuppressWarnings("unused")
	private final Color _tranRed = new Color(255, 0, 0, 40);

	/**
	 * Caches one control shape per light, filled lazily by peekShape and emptied in exit. Identity
	 * keys mean two distinct Light objects never share an entry, even if they compare equal.
	 */
	private final Map<Light, Shape> _controlShape;


	/**
	 * The light under the cursor at the last left press. mouseDrag moves it, and leftRelease
	 * clears it after refreshing, so it is non-null only during a press-drag-release gesture.
	 */
	private Light _activeLight = null;

	private Console _console;

	private JFXPanel _jfx;

	LightMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
		// The cache must exist before draw runs, because draw calls peekShape for every light.
		_controlShape = new IdentityHashMap<>();

		// Make sure the mask is shown
		try {
			// Turns the mask on only when it is off, so entering the mode never hides it. Any
			// exception in this block is caught and construction goes on with the mask state
			// unchanged.
			if(!((DM)Rules.getInstance().getAbstractApp()).accessMapViewNative().isMaskShown()) {
				((DM)Rules.getInstance().getAbstractApp()).accessMapViewNative().toggleShowMask();
				((DM)Rules.getInstance().getAbstractApp()).accessMapViewNative().makeBufferDirty_FloorMaskOnly();
				((DM)Rules.getInstance().getAbstractApp()).accessMapViewNative().repaint();
			}
		}
		catch(Exception e){}
	}

	/**
	 * Later matches override earlier ones. The last open map with exactly one match wins, and any
	 * matching creature in limbo overrides every map result. The value returned is whatever out
	 * holds when runSafeWait returns.
	 */
	public static Optional<GenericMapObject> applyFilterGlobally(MobFilter filter, DM dm) {
		JFXThread.runSafeWait(() -> {
			// The result is built in a local and written to out in one step, so out only ever
			// receives a finished search result.
			Optional<GenericMapObject> retv = Optional.empty();
			for(DMMapModel map : dm.accessMaps().accessOpenMaps()) {
				Collection<GenericMapObject> mobs = map.peekMobs(filter);
				// A map with zero matches or with two or more matches leaves retv unchanged.
				// Example: maps A (1 match) and B (2 matches) give A's match, because B is
				// skipped.
				if(mobs.size() == 1)
					retv = Optional.of(mobs.iterator().next());
			}
			for(AbstractCreatureInPlay creature : dm.accessGameNative().getAllCreatures()) {
				// Only creatures in limbo are tested here. Creatures on a map were already covered
				// by peekMobs above.
				if(creature.inLimbo()) {
					if(filter.apply(creature))
						retv = Optional.of(creature);
				}
			}
			LightMode.out = retv;
		});
		return LightMode.out;
	}

	/**
	 * Each menu item's label is fixed from the light's state when the menu is built. Each action
	 * flips or changes the light and then calls refresh, so the table and the map view catch up.
	 */
	public JPopupMenu buildPopupMenu(final Light light) {
		JPopupMenu menu = D20LF.Mn.popup();

		class VisibleAction extends AbstractAction {
			VisibleAction() {
				// The label names the toggle's current state. A visible light shows "Toggle:
				// Disabled", and choosing it hides the light.
				super(light.isVisible() ? "Toggle: Disabled" : "Toggle: Enabled");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				light.setVisible(!light.isVisible());
				refresh();
			}
		}
		menu.add(D20LF.Mn.menuItem(new VisibleAction()));

		menu.addSeparator();
		class AccessibilityAction extends AbstractAction {
			AccessibilityAction() {
				super(light.isEnabled() ? "Toggle: Private" : "Toggle: Public");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				light.setEnabled(!light.isEnabled());
				refresh();
			}
		}
		menu.add(D20LF.Mn.menuItem(new AccessibilityAction()));

		menu.addSeparator();

		class DuplicateAction extends AbstractAction {
			DuplicateAction() {
				super("Duplicate light");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Light dup = accessMapView().accessMap().duplicateLight(light);
				// The copy is forced to enabled whatever the source light's enabled flag was.
				dup.setEnabled(true);
				refresh();
			}
		}
		menu.add(D20LF.Mn.menuItem(new DuplicateAction()));

		menu.addSeparator();

		class DeleteAction extends AbstractAction {
			DeleteAction() {
				super("Delete");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				accessMapView().accessMap().deleteLight(light);
				refresh();
			}
		}
		menu.add(D20LF.Mn.menuItem(new DeleteAction()));
		return menu;
	}

	@Override
	public void draw(Graphics2D g2) {
		DMMapView mapView = accessMapView();
		LinkedList<Light> lights = mapView.accessMap().getLights();
		ShadowCaster shadows = mapView.peekShadows();

		if (FogOfWarUtil.DEBUG_SHADOWS) {
			g2.setColor(Color.RED);
			g2.draw(shadows._l1);
			g2.setColor(Color.GREEN);
			g2.draw(shadows._l2);
			g2.setColor(Color.BLUE);
			g2.draw(shadows._l3);
		}

		// The return value is unused. The call is kept for whatever the ShadowCaster prepares
		// before the per-light areas are read.
		shadows.accessLightOverlaps();

		for (Light light : lights) {
			if (light.isVisible()) {
				g2.setColor(_tranWhite);
				// Hidden lights get no fill but still get their control and labels drawn below, so
				// they stay selectable.
				g2.fill(shadows.peekVisibleArea(light));

				if (FogOfWarUtil.DEBUG_SHADOWS) {
					Rectangle2D.Double lightBounds = light.peekBoundsTransformed();
					shadows.mapBoundsFromWorldToView(lightBounds);
					g2.setColor(Color.CYAN);
					g2.draw(lightBounds);
				}
			}
			Light.drawControl(g2, mapView, light, peekShape(light));

			int scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
			// Label box size in view pixels is pixels per cell times grid scale. Example: 20
			// pixels per cell and scale 5 give 100.
			int pixelsPerCell = Rules.getInstance().getAbstractApp().accessMapView().accessState().getPixelsPerCell() * scale;

			int size = pixelsPerCell;
			Point2D.Double center = Rules.getInstance().getAbstractApp().accessMapView().mapFromWorldToView(light.getPosition());

			String elevationLabel = Rules.getInstance().getAbstractApp().accessPreferences().accessUnits().formatUnits(light.getElevation());
			String radius = Rules.getInstance().getAbstractApp().accessPreferences().accessUnits().formatUnits(light.getRadius());

			// The box is centred on the light's view position. With size 100 and centre (300, 200)
			// it spans 250..350 by 150..250. size / 2 is integer division, so size 101 also gives
			// an offset of 50.
			Rectangle2D.Double bounds = new Rectangle2D.Double(center.x - (size / 2), center.y - (size / 2), size, size);

			Light.paintLabels(g2, bounds, pixelsPerCell, Color.WHITE, light.getName() + " (" + radius + ")", "Elevation: " + elevationLabel, light.getName());
		}

		// The base mode draws after the lights, so its output lies on top of them.
		super.draw(g2);
	}

	@Override
	public void leftPress(MouseEvent me) {
		super.leftPress(me);
		// findLight works in view coordinates and returns null when no light is under the press.
		// That null makes later drags move nothing.
		_activeLight = findLight(me.getX(), me.getY(), accessMapView());

		if (_activeLight != null) {
			lg.debug("on light: " + _activeLight);
		}
		repaintInstrument();
	}

	@Override
	public void leftRelease(MouseEvent me) {
		super.leftRelease(me);
		// refresh runs only when a light was actually grabbed, so plain clicks on empty map space
		// skip the table reload and cell rebuild.
		if (null != _activeLight)
			refresh();
		_activeLight = null;
	}

	@Override
	public void mouseDrag(MouseEvent me) {
		super.mouseDrag(me);

		if (_activeLight != null)
			_activeLight.translateBy(_delta.x, _delta.y);
		// The buffer is dirtied and the view repainted on every drag, even with no light grabbed.
		accessMapView().makeBufferDirty();
		repaintMapView();
	}

	@Override
	public String getName() {
		return "Light";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
		html.append("Drag lights around to arrange them.").br();

		html.append("Use the console to add/modify lights.").br();

		html.ulOn();
		html.ulOff();
		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle through FoW Modes.");
		html.ulOff();

	}

	@Override
	public boolean action(KeyStroke key) {
		if (super.action(key))
			return true;

		if (key.equals(HotKeys.ksTOGGLE_MODE)) {
			// The toggle hotkey hands control to the instrument's easy mode. Keys the base mode
			// already handled never reach this check.
			setMode(_instrument.getEasyMode());
			return true;
		}
		else
			return false;
	}

	@Override
	public JComponent buildConsole() {
		// The panel is created and returned at once, but its scene is filled later on the FX
		// thread, so it can be briefly empty.
		_jfx = new JFXPanel();
		JFXThread.runSafe(() -> {
			_console = new Console();
			// refresh runs after _console is assigned, so its null check passes and the table is
			// filled on first display.
			refresh();
			Scene scene = new Scene(_console);
			JFXCommon.loadCSS(scene, JFXLAF.peekCSS());
			_jfx.setScene(scene);
		});
		return _jfx;
	}

	@Override
	public void enter() {
		// Reloads presets on entry because the grid scale used for their labels may have changed
		// while the mode was inactive.
		JFXThread.runSafe(() -> _console.refreshTablePresets());
		super.enter();
	}

	@Override
	public void refresh() {
		final DMMapModel map = accessMapView().accessMap();
		// The table update is queued on the FX thread, while the map view work below runs at once
		// on the caller's thread without waiting for it. A null map clears the table.
		JFXThread.runSafe(() -> {
			if (null != _console) {
				_console.refreshTablePresets();
				if (null != map)
					_console._table.peekUnfilteredItems().setAll(map.getLights());
				else
					_console._table.peekUnfilteredItems().clear();
			}
		});
		GenericMapView<DMMapModel> mapView = _instrument.accessMapView();
		mapView.rebuildCellsVisible();
		mapView.makeBufferDirty();
		mapView.repaintFloor();
	}

	@Override
	public boolean peekShowPolygonTable() {
		return false;
	}

	/**
	 * Returns the same shape object for a light on every call until exit clears the cache.
	 */
	private Shape peekShape(Light light) {
		Shape shape = _controlShape.get(light);
		if (null == shape) {
			Area area = new Area(MathUtilities.createCircle(12.5, 36));
			shape = new GeneralPath(area);
			_controlShape.put(light, shape);
		}

		return shape;
	}

	private void delete(final List<Light> lights) {
		// Copies the selection first, because the selected-items list is live and refresh resets
		// the table while the loop runs.
		final List<Light> toDelete = new ArrayList<>(lights);
		SwingSafe.runSafe(() -> {
			DMMapView mapView = accessMapView();
			DMMapModel map = mapView.accessMap();
			// With no map open, nothing is deleted and no refresh happens.
			if (null != map) {
				for (Light light : toDelete)
					map.deleteLight(light);
				refresh();
			}
		});
	}

	private void duplicate(final List<Light> lights) {
		// Copied for the same reason as in delete. Each copy is made by the map, and one refresh
		// follows the whole batch.
		final List<Light> toDuplicate = new ArrayList<>(lights);
		SwingSafe.runSafe(() -> {
			DMMapView mapView = accessMapView();
			DMMapModel map = mapView.accessMap();
			if (null != map) {
				for (Light light : toDuplicate)
					map.duplicateLight(light);
				refresh();
			}
		});
	}

	@Override
	public void exit() {
		// Dropping the cached shapes lets the next entry rebuild them.
		_controlShape.clear();
		super.exit();
	}

	@Override
	public void rightRelease(MouseEvent me) {
		// A right release on empty map space shows no menu but still reaches the base handler.
		Light light = findLight(me.getX(), me.getY(), accessMapView());
		if (null != light) {
			buildPopupMenu(light).show(me.getComponent(), me.getX(), me.getY());
		}

		super.rightRelease(me);
	}

	/**
	 * JavaFX pane shown inside _jfx. Its centre is normally the light table, and editors
	 * temporarily replace it.
	 */
	private class Console extends BorderPane {

		private final LightTable _table;

		private final BorderPane _root;

		private ComboBox comboPreset;
		/**
		 * Preset keys in grid cells. Their order must match the actions array in buildBottom,
		 * because the Add button maps a combo index straight into that array.
		 */
		private final ObservableList<String> keys = FXCollections.observableArrayList(new String[] { "New", "1", "2", "3","4","5","6","7","8","9",
				"10","11","12","24","48" });

		private Console() {
			_table = new LightTable();
			_root = new BorderPane(_table.peekNode());
			setCenter(_root);
		}

		void revert() {
			// Restores the table after an editor closes. The editor callbacks call this whether or
			// not a light was returned.
			setCenter(_root);
		}

		private Optional<List<Light>> peekSelected() {
			// The Optional wraps the live selection list, not a copy. Callers that change lights
			// must copy it first, as delete and duplicate do.
			ObservableList<Light> selected = _table.peekTable().getSelectionModel().getSelectedItems();
			if (selected.size() > 0)
				return Optional.of(selected);
			else
				return Optional.empty();
		}

		public void refreshTablePresets() {
			_table.refreshPresets();

		}

		private class LightTable extends D20FilteredTableWrap<Light> {

			private Button _buttonDelete;
			private Button _buttonEdit;
			private Button _buttonRefresh;

			private Button _buttonDuplicate;

			@Override
			protected void configureTable(TableView<Light> table) {
				TableColumn<Light, Light> colViz = JFXLAF.Tbl.iconButtonColumn();
				// Each update builds a fresh toggle button bound to that row's light. Empty cells
				// clear the graphic so recycled cells do not keep another light's button.
				colViz.setCellFactory(column -> {
					return new TableCell<Light, Light>() {
						@Override
						protected void updateItem(Light light, boolean empty) {
							super.updateItem(light, empty);
							if (!empty) {
								ToggleButton button = JFXLAF.TgglBttn.Sty.visible();
								button.setTooltip(new Tooltip("Press to toggle the visibility of this Light"));
								button.setSelected(light.isVisible());
								button.setOnAction(event -> {
									light.setVisible(!light.isVisible());
									LightMode.this.refresh();
								});
								setGraphic(button);
							}
							else
								setGraphic(null);
						}
					};
				});

				TableColumn<Light, String> colName = new TableColumn<>("Name");
				colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));

				TableColumn<Light, Light> colSpacer = new TableColumn<>("");
				colSpacer.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue()));
				colSpacer.setCellFactory(column -> new TableCell<Light, Light>() {
					@Override
					protected void updateItem(Light light, boolean empty) {
						super.updateItem(light, empty);
						if (!empty)
							setText(" ");
					}
				});

				TableColumn<Light, Light> colSpacer2 = new TableColumn<>("");
				colSpacer2.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue()));
				colSpacer2.setCellFactory(column -> new TableCell<Light, Light>() {
					@Override
					protected void updateItem(Light light, boolean empty) {
						super.updateItem(light, empty);
						if (!empty)
							setText(" ");
					}
				});

				TableColumn<Light, Light> colEnabled = JFXLAF.Tbl.iconButtonColumn();
				colEnabled.setCellFactory(column -> {
					return new TableCell<Light, Light>() {
						@Override
						protected void updateItem(Light light, boolean empty) {
							super.updateItem(light, empty);
							if (!empty) {
								ToggleButton button = JFXLAF.TgglBttn.Sty.visible();
								button.setTooltip(new Tooltip("Press to toggle the Owner/Public flag for this Light"));
								// The button shows the light's enabled flag, the one the popup
								// menu calls Private or Public.
								button.setSelected(light.isEnabled());
								button.setOnAction(event -> {
									light.setEnabled(!light.isEnabled());
									LightMode.this.refresh();
								});
								setGraphic(button);
							}
							else
								setGraphic(null);
						}
					};
				});
				TableColumn<Light, Light> colFocus = JFXLAF.Tbl.iconButtonColumn();
				colFocus.setCellFactory(column -> {
					return new TableCell<Light, Light>() {
						@Override
						protected void updateItem(Light light, boolean empty) {
							super.updateItem(light, empty);
							if (!empty) {
								Button button = JFXLAF.Bttn.Sty.focus();
								button.setTooltip(new Tooltip("Press to focus the Map centered above this Light"));
								button.setOnAction(event -> {
									// The map is refocused on the Swing thread. The light's
									// position is truncated to whole units for refocusMap, while
									// the animation gets the exact position.
									SwingSafe.runSafe(() -> {
										Point2D.Double pos = light.getPosition();
										GenericMapView<DMMapModel> mapView = _instrument.accessMapView();
										Point focus = new Point((int) pos.getX(), (int) pos.getY());
										mapView.accessConsoleView().refocusMap(focus);
										mapView.scheduleAnimation(new MapAnimation_Focus(pos, Color.YELLOW), 1500);
									});

								});
								setGraphic(button);
							}
							else
								setGraphic(null);
						}
					};
				});

				ObservableList<TableColumn<Light, ?>> columns = table.getColumns();
				if (MacHandler.isMac())
					columns.addAll(colViz, colName, colEnabled, colFocus);
				else
					columns.addAll(colViz, colName, colEnabled, colFocus);
				table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

				TableView.TableViewSelectionModel<Light> selectionModel = table.getSelectionModel();
				// Multiple selection lets Delete and Duplicate act on several lights at once. Edit
				// uses only the first selected light.
				selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
				selectionModel.getSelectedItems().addListener((ListChangeListener<Light>) c -> {
					// Events marked as cascading are skipped, so button states change only on
					// direct selection changes.
					if (isCascading())
						return;
					ObservableList<Light> selected = table.getSelectionModel().getSelectedItems();
					// The three buttons are assigned in buildBottom, so this listener relies on
					// buildBottom having run before the first selection change.
					_buttonDelete.setDisable(selected.isEmpty());
					_buttonDuplicate.setDisable(selected.isEmpty());
					_buttonEdit.setDisable(selected.isEmpty());
				});

				table.setOnKeyPressed(event -> {
					KeyCode code = event.getCode();
					// Delete goes through the same path as the Delete button, so nothing happens
					// with no selection.
					if (code == KeyCode.DELETE)
						doDelete();
				});
			}

			private void doDuplicate() {
				if (peekSelected().isPresent())
					LightMode.this.duplicate(peekSelected().get());
			}

			private void doEdit() {
				if (peekSelected().isPresent())
					trigger(peekSelected().get().get(0));
			}

			@SuppressWarnings("unused")
			private void doElevationChange(boolean up) {
				if (peekSelected().isPresent())
					for (Light l : peekSelected().get()) {
						if (up)
							l.setElevation(l.getElevation() + 1);
						else
							l.setElevation(l.getElevation() - 1);
					}
			}

			private void doDelete() {
				if (peekSelected().isPresent())
					LightMode.this.delete(peekSelected().get());
			}

			@Override
			protected List<String> resolveFilterMatchers(Light item) {
				// The table's text filter matches only against the light's name.
				return Collections.singletonList(item.getName());
			}

			@Override
			protected void trigger(final Light item) {
				DMMapView mapView = accessMapView();
				// With no map open, the editor is not shown and the console keeps the table.
				if (!mapView.hasMap()) {
					lg.warn("No map open");
					return;
				}

				setCenter(new LightEditorWrap(mapView.accessMap(), _jfx, _instrument._dm.accessImageProvider(), Optional.of(item), result -> {
					// The console and map are refreshed only when the editor returns a light.
					// Cancelling just restores the table.
					result.ifPresent(light -> {
						LightMode.this.refresh();
						mapView.makeBufferDirty();
						mapView.repaintFloor();
					});
					revert();
				}, _instrument._dm).buildNode());
			}

			@Override
			protected Node buildBottom() {
				_buttonRefresh = JFXLAF.Bttn.normal();
				_buttonRefresh.setText("Refresh");
				_buttonRefresh.setTooltip(new Tooltip("Refresh the Lights list"));
				_buttonRefresh.setOnAction(event -> LightMode.this.refresh());
				_buttonRefresh.setDisable(false);
				_buttonDelete = JFXLAF.Bttn.normal();
				_buttonDelete.setText("Delete");
				_buttonDelete.setTooltip(new Tooltip("Delete the selected Light(s)"));
				_buttonDelete.setOnAction(event -> doDelete());
				_buttonDelete.setDisable(true);

				// Index-aligned with keys and so with the combo items. Index 0 ("New") opens the
				// editor instead of using this array, and index 3 uses the entry at position 3.
				final String[] actions = { "", " |1", " |2", " |3", " |4", " |5", " |6", " |7", " |8", " |9", " |10", " |11", " |12", " |24", " |48" };

				comboPreset = JFXLAF.Combo.normal();
				// Items come from buildSizes, so they are formatted distances rather than the raw
				// keys. Only "New" keeps its text.
				comboPreset.setItems(buildSizes());
				comboPreset.setValue("New");
				comboPreset.getSelectionModel().clearAndSelect(0);
				// Sized from actions, so all 15 presets plus one spare row (16) fit without
				// scrolling.
				comboPreset.setVisibleRowCount(actions.length + 1);
				comboPreset.setTooltip(new Tooltip("A collection of light presets"));

				Button buttonNew = JFXLAF.Bttn.normal();
				buttonNew.setText("Add");
				buttonNew.setOnAction(event -> {
					final DMMapView mapView = accessMapView();
					if (!mapView.hasMap())
						return;
					if (comboPreset.getValue() == "New") {
						// New light flow: the editor is opened empty, and on success the light is
						// placed at the map's focus point and added on the Swing thread.
						setCenter(new LightEditorWrap(mapView.accessMap(), _jfx, _instrument._dm.accessImageProvider(), Optional.empty(), result -> {
							result.ifPresent(light -> {
								DMMapModel map = mapView.accessMap();
								if (null != map)
									SwingUtilities.invokeLater(() -> {
										Point focus = map.getViewState().getFocus();
										light.setPosition(new Point2D.Double(focus.x, focus.y));
										map.getLights().add(light);
										LightMode.this.refresh();
									});
								else
									LightMode.this.refresh();
							});
							revert();
						}, _instrument._dm).buildNode());
					}
					else {
						// The combo item's position picks the preset string in actions. This
						// relies on the item order built from keys.
						int index = comboPreset.getItems().indexOf(comboPreset.getValue());
						DMMapModel map = mapView.accessMap();
						if (null != map)
							SwingUtilities.invokeLater(() -> {
								Point focus = map.getViewState().getFocus();
								Light light = new Light();
								light.setPosition(new Point2D.Double(focus.x, focus.y));

								try {
									// If defining the light fails, the warning is logged but the
									// light is still added, with whatever state it had reached.
									light.DefineLight(actions[index]);
									// The light is named after its radius, formatted in the app's
									// units.
									light.setName(_instrument._dm.formatUnits((int) light.getRadius()));

								}
								catch (Exception e) {
									lg.warn("Could not add preset : " + actions[index]);
								}
								// The light is added to the map's live light list directly, then
								// refresh reloads the table from it.
								map.getLights().add(light);
								LightMode.this.refresh();
							});
						else
							LightMode.this.refresh();
					}
				});

				_buttonDuplicate = JFXLAF.Bttn.normal();
				_buttonDuplicate.setText("Duplicate");
				_buttonDuplicate.setOnAction(event -> doDuplicate());
				_buttonDuplicate.setDisable(true);

				_buttonEdit = JFXLAF.Bttn.normal();
				_buttonEdit.setText("Edit");
				_buttonEdit.setOnAction(event -> doEdit());
				_buttonEdit.setDisable(true);

				HBox areaButtons = new HBox(comboPreset, buttonNew);
				areaButtons.setSpacing(3);
				BorderPane buttons = new BorderPane(areaButtons);

				HBox rightButtons = new HBox(_buttonEdit, _buttonDuplicate, _buttonDelete);
				rightButtons.setSpacing(3);
				buttons.setRight(rightButtons);
				buttons.setPadding(new Insets(0, 0, 4, 0));

				// The base table's own bottom area is kept, with this button bar placed above it.
				BorderPane area = new BorderPane(super.buildBottom());
				area.setTop(buttons);
				area.setPadding(new Insets(4, 4, 4, 4));
				return area;
			}

			public void refreshPresets() {
				comboPreset.setItems(buildSizes());
				// The selection is reset to the first item ("New") whenever the presets are
				// rebuilt.
				comboPreset.getSelectionModel().selectFirst();
			}

			private ObservableList<String> buildSizes() {
				ObservableList<String> options = FXCollections.observableArrayList();
				for (String s : keys) {
					// Each numeric key is scaled by the grid scale before formatting. Key "3" with
					// scale 5 becomes formatUnits(15).
					if (s != "New")
						options.add(_instrument._dm.formatUnits(Integer.valueOf(s) * accessMapView().getGridScale()));
					else
						options.add(s);
				}
				return options;
			}
		}
	}
}
