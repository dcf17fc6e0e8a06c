/*
 * Shows the map markers of the app's current map in a sortable, filterable table, with Create,
 * Edit, Copy, Delete and Focus buttons, and a JavaFX WebView that shows the selected marker's HTML
 * description above any link buttons it carries. Subclasses supply the map instrument, the fixed
 * marker type used when creating, and the ownership test. The table model and the buttons are
 * created in buildContent_Initial, and updateModel does nothing until then. Each table selection
 * change goes through recognizeSelection, which sets the button states and rebuilds the link area.
 * Editing runs in a modal editor hosted by a BlockerWithModalArea, and visibility or lock toggles
 * repaint the table and, for a DM app, broadcast the map.
 */
package com.calsatro.d20.common.console;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BlockerWithModalArea;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.instrument.MapInstrument_MapMarker;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.teamdev.jxbrowser.os.Environment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * A is the concrete app type; it is kept so subclasses get it back typed through accessApp.
 */
public abstract class Console_MapMarker_Abstract<A extends AbstractApp> extends Console_Abstract_Game {

    /**
     * Supplies the map view, the username, the image provider and the launchers that every action
     * here goes through.
     */
    private final A _app;

    /**
     * Set only by recognizeSelection; the Focus action reads it.
     */
    private MapMarker _selectedMarker = null;
    private int _selectedRow = -1;

    /**
     * The table, the filter and the table model are null until buildContent_Table runs.
     */
    private MultiSortTable _table;
    private D20FilterMVC _mvcFilter;
    private MapMarkerTableModel _tableModel;

    /**
     * Built once by the subclass hook in the constructor; activate installs it on the map console
     * view and deactivate dismisses it.
     */
    private final MapInstrument_MapMarker<?> _instrument;

    /**
     * Created on the JavaFX thread inside buildContent_Initial; every later load into it is also
     * posted through JFXThread.runSafe.
     */
    private WebView _htmlDescription;

    private JButton _buttonFocus;
    private JButton _buttonCreate;
    private JButton _buttonEdit;
    private JButton _buttonCopy;
    private JButton _buttonDelete;

    /**
     * Key of a marker to reselect after the next refresh; updateModel clears it whenever the table
     * model exists, whether or not a row matched.
     */
    private MapMarker.MarkerKey _selectionMemory;
    private Map<MapMarker, ButtonizedTableValue> _buttonsViz;
    private Map<MapMarker, ButtonizedTableValue> _buttonsLock;

    /**
     * buildInstrument is called from this constructor, so a subclass override runs before that
     * subclass's own field initializers and constructor body.
     */
    public Console_MapMarker_Abstract(A app) {
        this._app = app;
        this._instrument = buildInstrument(app);
        this._selectionMemory = null;
        this._buttonsViz = new HashMap<>();
        this._buttonsLock = new HashMap<>();
    }

    public MapInstrument_MapMarker<?> getInstrument() {
        return this._instrument;
    }

    protected abstract MapInstrument_MapMarker buildInstrument(A app);

    public final A accessApp() {
        return this._app;
    }

    /**
     * Maps the mouse point to a model row, so the result stays correct when the table is sorted;
     * returns null when the point is below the last row.
     */
    protected final MapMarker accessMarker(MouseEvent me) {
        Point at = me.getPoint();
        int row = this._table.modelRowAtPoint(at);
        if (row >= 0) {
            MapMarker marker = this._tableModel.accessRow(row);
            return marker;
        }
        return null;
    }

    /**
     * Rebuilds the rows from the live map, restores a remembered selection, then forgets it;
     * returns early, keeping the memory, if the table does not exist yet.
     */
    private void updateModel(A app) {
        if (null == this._tableModel) {
            return;
        }
        GenericMapModel map = app.accessMapView().accessMap();
        if (null != map) {
            // Works on a copy of the map's marker collection rather than iterating it directly.
            List<MapMarker> markersMaster = new ArrayList(map.accessMarkers());
            List<MapMarker> markers = new ArrayList();
            markersMaster.forEach(m -> {
                // A DM app sees every marker; any other app sees only markers owned by its
                // username.
                if (m.ownedBy(app.accessUsername()) || (app instanceof DM)) {
                    markers.add(m);
                }
            });
            this._tableModel.assignList(markers);

            if (null != this._selectionMemory) {
                // Walks the table's rows (those the filter keeps) from the last to the first, so
                // when several markers match the key the highest-index row is selected.
                List<MapMarker> rows = this._tableModel.accessFilteredList();
                // The loop starts at size and decrements before each test, so with 3 rows i takes
                // 2, 1, 0; with no rows the body never runs.
                for (int i = rows.size(); i-- > 0; ) {
                    if (this._selectionMemory.matches(rows.get(i))) {
                        this._table.setSelectedModelRow(i);
                        this._table.scrollSelectionToVisible();
                        break;
                    }
                }
                // Cleared after the search even when no row matched, so a stale key cannot select
                // a marker on a later refresh.
                this._selectionMemory = null;
                return;
            }
        } else {
            // No map loaded means an empty table rather than leftover rows from a previous map.
            this._tableModel.assignList(Collections.EMPTY_LIST);
        }
        this._selectionMemory = null;
    }

    /**
     * Set before a refresh; the next updateModel call consumes it.
     */
    void setSelectionMemory(MapMarker.MarkerKey selected) {
        this._selectionMemory = selected;
    }

    /**
     * Refreshes the console registered under the "Game Tools" menu, which may be a different
     * instance from the caller. When the app has no menu nothing is refreshed; the method returns
     * true on both paths.
     */
    public static boolean updateIfActiveConsole(AbstractApp app) {
        MainMenu menu = app.accessMenu();
        if (null != menu) {
            Console_MapMarker_Abstract console = menu.accessTools("Game Tools").accessConsole(Console_MapMarker_Abstract.class);

            console.updateModel(app);
        }
        return true;
    }

    /**
     * Selects the first filtered row whose key matches, skipping a match that is already the
     * selected row. If rows 1 and 3 both match and row 1 is selected, row 3 becomes selected. A
     * marker hidden by the filter selects nothing.
     */
    public void demandMarker(MapMarker marker) {
        MapMarker.MarkerKey key = marker.buildKey();

        List<MapMarker> markers = this._tableModel.accessFilteredList();
        int numMarkers = markers.size();
        for (int i = 0; i < numMarkers; i++) {
            MapMarker existingMarker = markers.get(i);

            if ((key.matches(existingMarker)) &&
                    (this._table.getSelectedModelRow() != i)) {
                this._table.setSelectedModelRow(i);
                this._table.scrollSelectionToVisible();
                break;
            }
        }
    }

    /**
     * Only Create starts enabled because nothing is selected yet; recognizeSelection enables the
     * rest. The list order is the left-to-right order in the flow layout, with a "|" label setting
     * Focus apart.
     */
    protected ArrayList<JComponent> buildConsole() {
        this._buttonFocus = LAF.Button.common(new FocusOnMapMarkerAction());
        this._buttonFocus.setEnabled(false);

        this._buttonCreate = LAF.Button.common(new CreateMarkerAction());
        this._buttonCreate.setEnabled(true);
        this._buttonEdit = LAF.Button.common(new EditMarkerAction());
        this._buttonEdit.setEnabled(false);
        this._buttonCopy = LAF.Button.common(new CopyMarkerAction());
        this._buttonCopy.setEnabled(false);
        this._buttonDelete = LAF.Button.common(new DeleteMarkerAction());
        this._buttonDelete.setEnabled(false);

        ArrayList console = new ArrayList();

        console.add(this._buttonCreate);
        console.add(this._buttonEdit);
        console.add(this._buttonCopy);
        console.add(this._buttonDelete);
        console.add(LAF.Label.common("|"));
        console.add(this._buttonFocus);

        return console;
    }

    protected JComponent buildContent_Initial() {
        JFXPanel panel = new JFXPanel();
        // WebView and Scene are JavaFX objects, so they are built inside the JavaFX runner rather
        // than directly on the Swing thread that builds the rest of the panel.
        JFXThread.runSafe(() -> {
            this._htmlDescription = new WebView();
            _htmlDescription.getEngine().loadContent(_DEFAULT_DESC_TEXT);
            Scene scene = new Scene(_htmlDescription);
            // Binding the preferred size to the scene makes the description follow the Swing panel
            // as it is resized.
            _htmlDescription.prefHeightProperty().bind(scene.heightProperty());
            _htmlDescription.prefWidthProperty().bind(scene.widthProperty());
            panel.setScene(scene);
        });

        JComponent areaConsole = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 2));
        for (JComponent consolePiece : buildConsole()) {
            areaConsole.add(consolePiece);
        }

        areaConsole.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));

        // Holds the description in CENTER; recognizeSelection adds or removes a column of link
        // buttons at SOUTH.
        this._areaContext = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        this._areaContext.add(panel, BorderLayout.CENTER);

        JComponent tableArea = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        tableArea.add(areaConsole, BorderLayout.NORTH);
        tableArea.add(buildContent_Table(), BorderLayout.CENTER);

        JSplitPane split = LAF.Area.split(true, tableArea, this._areaContext);
        // Puts the divider 225 pixels in, sizing the table area.
        split.setDividerLocation(225);

        PanelFactory.fixWidth(split, 300);

        // _area hosts the marker editor modal in showMarkerModal and is the parent of the delete
        // confirmation.
        return this._area = new BlockerWithModalArea(split, 0, 10);
    }

    private JComponent buildContent_Table() {
        // Creating the model here is what lets updateModel stop returning early.
        this._tableModel = new MapMarkerTableModel();

        this._table = D20LF.Tbl.common();
        this._table.setModel(this._tableModel);
        this._table.setFont(D20LF.F.common(16.0F));
        this._table.setRowHeight(20);
        // Multiple interval selection, so Edit, Copy and Delete can act on several rows.
        this._table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Ignores events flagged as adjusting, so a mouse drag updates the description and buttons
        // once, when it ends. Only the row returned by getSelectedModelRow is shown, even when
        // several rows are selected.
        class Selector implements ListSelectionListener {
            Selector() {
            }

            public void valueChanged(ListSelectionEvent lse) {
                if (!lse.getValueIsAdjusting()) {
                    int index = Console_MapMarker_Abstract.this._table.getSelectedModelRow();
                    if (index >= 0) {
                        MapMarker marker = Console_MapMarker_Abstract.this._tableModel.accessRow(index);

                        String description = marker.getDescription();
                        // A null description shows the placeholder text. The value is read into a
                        // local first so the JavaFX lambda does not reach back into the marker
                        // later.
                        JFXThread.runSafe(() -> Console_MapMarker_Abstract.this._htmlDescription.getEngine().loadContent((null != description) ? description : "<This area is intentionally blank>"));

                        Console_MapMarker_Abstract.this.recognizeSelection(marker);
                    } else {
                        JFXThread.runSafe(() -> Console_MapMarker_Abstract.this._htmlDescription.getEngine().loadContent(_DEFAULT_DESC_TEXT));

                        Console_MapMarker_Abstract.this.recognizeSelection(null);
                    }
                }
            }
        }
        this._table.getSelectionModel().addListSelectionListener(new Selector());

        // Runs after setModel because the column model comes from the table model's columns.
        formatColumns(this._table);

        // Mouser turns clicks on the icon columns into button presses and double-clicks into map
        // focus.
        this._table.addMouseListener(new Mouser());
        this._table.setColumnSelectionAllowed(true);

        this._mvcFilter = new D20FilterMVC();
        // Every filter change pushes the current filter text to the model, which re-runs
        // acceptsFilter over all rows.
        class FilterWatcher implements ChangeListener {
            FilterWatcher() {
            }

            public void stateChanged(ChangeEvent ce) {
                Console_MapMarker_Abstract.this._tableModel.recognizeFilter(Console_MapMarker_Abstract.this._mvcFilter.getFilter());
            }
        }
        this._mvcFilter.addChangeListener(new FilterWatcher());

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        area.add(this._mvcFilter.buildView(), BorderLayout.NORTH);
        area.add(LAF.Area.sPane(this._table), BorderLayout.CENTER);

        // Called last so subclass changes override the defaults set above.
        modifyTable(this._table);

        return area;
    }

    /**
     * The link button column currently attached to _areaContext, or null when none is shown.
     */
    private JComponent _areaLinks = null;

    /**
     * Stores the selection, enables Focus, Edit, Copy and Delete only when a marker is selected,
     * runs the subclass hook, then rebuilds the link buttons.
     */
    private void recognizeSelection(MapMarker selected) {
        this._selectedMarker = selected;
        this._buttonFocus.setEnabled(null != selected);
        this._buttonDelete.setEnabled(null != selected);
        this._buttonCopy.setEnabled(null != selected);
        this._buttonEdit.setEnabled(null != selected);
        this._buttonCreate.setEnabled(true);
        recognizeSelectionAdditional(selected);

        // The old link column is removed first, so at most one is attached at a time.
        if (null != _areaLinks) {
            _areaContext.remove(_areaLinks);
            _areaLinks = null;
        }


        if (null != selected) {
            List<D20Hyperlink> links = selected.getLinks();
            if (!links.isEmpty()) {
                // One button per link, each stacked in a single-column grid.
                _areaLinks = LAF.Area.clear(new GridLayout(0, 1));

                for (D20Hyperlink link : links) {
                    _areaLinks.add(LAF.Button.common(link.buildTriggerAction(_app)));
                }

                _areaContext.add(_areaLinks, BorderLayout.SOUTH);
            }
        }

        // Swing needs validate after children are added or removed on a visible panel; repaint
        // clears any area the old links covered.
        _areaContext.validate();
        _areaContext.repaint();
    }

    protected final MapMarker getSelectedMarker() {
        return this._selectedMarker;
    }

    /**
     * Subclass hook called on every selection change, with null when nothing is selected.
     */
    protected void recognizeSelectionAdditional(MapMarker selected) {
    }

    /**
     * Subclass hook to adjust the fully configured table.
     */
    protected void modifyTable(MultiSortTable table) {
    }

    /**
     * The marker type used by the Create button and by the two-argument showMarkerModal.
     */
    protected abstract String accessFixedType();

    /**
     * Refreshes the rows first so the filter and the instrument work on current data.
     */
    public void activate() {
        updateModel();

        this._mvcFilter.declareInitialFocus().requestFocus();
        accessApp().accessMapConsoleView().assignInstrument(this._instrument);
    }

    public void updateModel() {
        updateModel(this._app);
    }

    public void deactivate() {
        accessApp().accessMapConsoleView().dismissCurrentInstrument(this._instrument);
    }

    public void reap() {
    }

    public String getName() {
        return "Map Markers";
    }

    /**
     * Clears sorting and the filter before opening the editor with no marker, so the full unsorted
     * list is shown while a marker is created at the given cell.
     */
    public void createMarker(Point2D.Float at) {
        this._table.cancelSorting();
        this._mvcFilter.clearFilter();

        accessApp().launchMapMarkerGump(null, at);
    }

    /**
     * Same as createMarker but opens the editor with the "preset" type.
     */
    public void createMarkerPreset(Point2D.Float at) {
        this._table.cancelSorting();
        this._mvcFilter.clearFilter();

        accessApp().launchMapMarkerGump(null, at, "preset");
    }

    /**
     * Checks the selection size before running the subclass step. With max 1 and two rows selected
     * the error asks for one marker; with no rows and the default max it asks for one or more.
     */
    private abstract class AbstractSelectedAction extends AbstractAction {
        private AbstractSelectedAction() {
        }

        public final void actionPerformed(ActionEvent ae) {
            int[] selected = Console_MapMarker_Abstract.this._table.getSelectedModelRows();

            int max = defineMaxSelectable();

            if ((selected.length > 0) && (selected.length <= max))
                recognizeSelected(selected);
            else if (1 == max)
                D20LF.Dlg.showError(null, "Select just 1 Marker in the table and try again.");
            else
                D20LF.Dlg.showError(null, "Select one or more Markers in the table and try again.");
        }

        protected int defineMaxSelectable() {
            // By default there is no upper limit on the selection.
            return Integer.MAX_VALUE;
        }

        protected abstract void recognizeSelected(int[] selected);
    }

    /**
     * Opens one editor per selected row, each with that marker's own type.
     */
    private class EditMarkerAction extends Console_MapMarker_Abstract<A>.AbstractSelectedAction {
        private EditMarkerAction() {
            super();

            putValue(NAME, "Edit");
            putValue(SHORT_DESCRIPTION, "Edit the selected marker(s)");
        }

        /**
         * Rows are model indices from getSelectedModelRows, so they index the table model
         * directly.
         */
        protected void recognizeSelected(int[] selected) {
            for (int select : selected) {
                MapMarker marker = Console_MapMarker_Abstract.this._tableModel.accessRow(select);

                Console_MapMarker_Abstract.this.accessApp().launchMapMarkerGump(marker, null, marker.getType());
            }
        }
    }

    /**
     * Ignores the table selection; the new marker gets the subclass's fixed type.
     */
    private class CreateMarkerAction extends AbstractAction {
        private CreateMarkerAction() {
            // just like edit except that we pass a null for the marker
            putValue(NAME, "Create");
            putValue(SHORT_DESCRIPTION, "Create a new map marker");
        }

        public final void actionPerformed(ActionEvent ae) {
            // place the new marker at the cell in the center of the current map view
            GenericMapView mapView = Console_MapMarker_Abstract.this._app.accessMapView();
            // Converts the view's center to cell coordinates, then widens them to floats for the
            // editor.
            Point ctr = mapView.getCellCoord(mapView.getCenterView(), true);
            Point2D.Float at = new Point2D.Float((float) ctr.getX(), (float) ctr.getY());
            System.out.println("creating a marker at " + at);


            Console_MapMarker_Abstract.this.accessApp().launchMapMarkerGump(null, at, accessFixedType());
        }
    }

    /**
     * Requires the map view to hold a DMMapModel, since the cast below fails otherwise.
     */
    private class CopyMarkerAction extends Console_MapMarker_Abstract<A>.AbstractSelectedAction {
        private CopyMarkerAction() {
            super();
            putValue(NAME, "Copy");
            putValue(SHORT_DESCRIPTION, "Copy the selected marker(s)");
        }

        protected void recognizeSelected(int[] selected) {
            GenericMapView mapView = Console_MapMarker_Abstract.this._app.accessMapView();
            DMMapModel map = (DMMapModel) mapView.accessMap();

            for (int select : selected) {
                // Serializing and reading back gives a clone that does not share mutable fields
                // with the source; the marker must implement Serializable.
                MapMarker clone = (MapMarker) ObjectLibrary.deepCloneUsingSerialization((Serializable) Console_MapMarker_Abstract.this._tableModel.accessRow(select));
                // findName picks a name not already used by any marker on the map, so copies are
                // not added under their source's name.
                clone.setName(Console_MapMarker_Abstract.findName(map, Console_MapMarker_Abstract.this._tableModel.accessRow(select)));
                map.addMarker(clone, false);
            }
            // Refreshes the console, the map view and this view once, after the whole loop.
            Console_MapMarker_Abstract.updateIfActiveConsole(Console_MapMarker_Abstract.this._app);
            mapView.repaint();
            Console_MapMarker_Abstract.this.refresh();
        }
    }

    private class DeleteMarkerAction extends Console_MapMarker_Abstract<A>.AbstractSelectedAction {
        private DeleteMarkerAction() {
            super();
            putValue(NAME, "Delete");
            putValue(SHORT_DESCRIPTION, "Delete the selected marker(s)");
        }

        /**
         * Needs a DM app and a confirmation; the && stops a non-DM app before any dialog appears,
         * so it deletes nothing.
         */
        protected void recognizeSelected(int[] selected) {
            String msg = "You are attempting to delete " + selected.length + " Markers. Are you sure you want to delete them?";
            if (selected.length == 1) {
                msg = "You are attempting to delete a Marker. Are you sure you want to it?";
            }
            if ((Console_MapMarker_Abstract.this._app instanceof DM) && (D20LF.Dlg.showConfirmation(Console_MapMarker_Abstract.this._area, msg))) {
                GenericMapView mapView = Console_MapMarker_Abstract.this._app.accessMapView();
                DMMapModel map = (DMMapModel) mapView.accessMap();

                // Keys are collected before any delete, so every row index still refers to the
                // list as it was when the action started.
                List<MapMarker.MarkerKey> toDelete = new ArrayList();
                for (int select : selected) {
                    toDelete.add(Console_MapMarker_Abstract.this._tableModel.accessRow(select).buildKey());
                }
                for (MapMarker.MarkerKey key : toDelete) {
                    map.deleteMarker(key);
                }
                Console_MapMarker_Abstract.updateIfActiveConsole(Console_MapMarker_Abstract.this._app);
                mapView.repaint();
                Console_MapMarker_Abstract.this.refresh();
            }
        }
    }

    /**
     * Acts on _selectedMarker, which is non-null whenever the button is enabled.
     */
    private class FocusOnMapMarkerAction extends AbstractAction {
        private FocusOnMapMarkerAction() {
            super("Focus");

            putValue(SHORT_DESCRIPTION, "Recenter the Map above this Marker");
        }

        public void actionPerformed(ActionEvent ae) {
            Console_MapMarker_Abstract.this._app.demandMapMarkerOnMap(Console_MapMarker_Abstract.this._selectedMarker);
        }
    }

    /**
     * Uses the subclass's fixed type.
     */
    public void showMarkerModal(MapMarker marker, Point2D.Float at) {
        showMarkerModal(marker, at, accessFixedType());
    }

    /**
     * If an editor is already open, the user must agree to discard it; the new editor is then
     * shown from the hideModal callback, after the old one is gone. On macOS both paths show a
     * notice instead of the editor.
     */
    public void showMarkerModal(final MapMarker marker, final Point2D.Float at, final String type) {
        if (this._area.isBlocking()) {
            if (!D20LF.Dlg.showConfirmation(this._area, "You already have a Marker open in the Console. Are you sure you want to discard any changes?"))
                return;
            this._area.hideModal(new Runnable() {
                public void run() {
                    if (Environment.isMac()) {
                        D20LF.Dlg.showInfo(Console_MapMarker_Abstract.this.accessApp().accessTabletop(), "OSX cannot currently edit map markers. This issue is being addressed and will be patched as soon as possible!");
                    } else {
                        Console_MapMarker_Abstract.this._area.showModal(new MapMarkerEditorModal(Console_MapMarker_Abstract.this, marker, type, at).wrapForSwing());
                    }
                }
            });
            return;
        }

        if (Environment.isMac()) {
            D20LF.Dlg.showInfo(accessApp().accessTabletop(), "OSX cannot currently edit map markers. This issue is being addressed and will be patched as soon as possible!");
        } else {
            this._area.showModal(new MapMarkerEditorModal(this, marker, type, at).wrapForSwing());
        }
    }

    /**
     * Column indices; they must stay in step with COLS, with the resolveValue switch and with
     * formatColumns.
     */
    private static final class Col {
        private static final int VIZ = 0;
        private static final int COLOR = 1;
        private static final int NAME = 2;
        private static final int TYPE = 3;
        private static final int LOCK = 4;
    }

    /**
     * Gathers every marker name on the map and passes it with the source's name to LAF.findNext to
     * get the name for a copy.
     */
    public static String findName(GenericMapModel map, MapMarker source) {
        Set names = new HashSet();
        for (MapMarker marker : map.accessMarkers()) {
            names.add(marker.getName());
        }
        return LAF.findNext(source.getName(), names);
    }

    /**
     * The visibility, color and lock columns have empty headers and show icons only.
     */
    private static final String[] COLS = {"", "", "Name", "Type", ""};

    private static final Map<Color, Image> _colorMap = new HashMap();
    private BlockerWithModalArea _area;
    private JComponent _areaContext;
    private static final String _DEFAULT_DESC_TEXT = "<Select a Marker to view its description>";

    /**
     * Per-marker row state, created lazily by resolveValue.
     */
    private class RowWrapper {
        private final MapMarker _marker;

        private RowWrapper(MapMarker marker) {
            this._marker = marker;
        }

        private class DeleteMarkerAction extends AbstractAction {
            private DeleteMarkerAction() {
            }

            /**
             * Acts only on markers the subclass reports as owned; a UserVisibleException from the
             * app is shown as an error dialog instead of propagating.
             */
            public void actionPerformed(ActionEvent e) {
                if (Console_MapMarker_Abstract.this.isMarkerOwned(RowWrapper.this._marker)) {
                    try {
                        Console_MapMarker_Abstract.this._app.modifyMapMarker(RowWrapper.this._marker.buildKey(), null);
                    } catch (UserVisibleException uve) {
                        D20LF.Dlg.showError(Console_MapMarker_Abstract.this.getView(), uve);
                    }
                }
            }

        }

    }

    /**
     * Side of the square color icon in pixels; AT is the origin it is painted at.
     */
    private static final int W = 15;
    private static final Point AT = new Point(0, 0);

    private class MapMarkerTableModel extends AbstractTableModelBackedByFilteredList<MapMarker> {
        /**
         * One wrapper per marker, keyed by the marker itself, so lookups depend on MapMarker's
         * equals and hashCode.
         */
        private final Map<MapMarker, Console_MapMarker_Abstract<A>.RowWrapper> _wrappers = new HashMap();

        private MapMarkerTableModel() {
        }

        public Map<MapMarker, Console_MapMarker_Abstract<A>.RowWrapper> accessWrapper() {
            return this._wrappers;
        }

        public String[] declareColumns() {
            return Console_MapMarker_Abstract.COLS;
        }

        /**
         * Weighs the color by perceived brightness and puts light colors on a black square. Yellow
         * (255,255,0) gives (76245+149685)/1000 = 225, so it is drawn on black; blue (0,0,255)
         * gives 29070/1000 = 29, so the square is left unfilled. A new image is made on every
         * call.
         */
        public Image resolveColor(MapMarker marker) {
            Color color = marker.getColor();
            int yiq = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
            BufferedImage bImg = JAdvImageFactory.newImageARGB(W, W);
            Graphics2D g2 = (Graphics2D) bImg.getGraphics();
            if (yiq >= 128) {
                g2.setColor(Color.BLACK);
                g2.fillRect(0, 0, W, W);
            }
            int pixelsPerCell = 23;
            marker.paintIconImmediate(g2, Console_MapMarker_Abstract.AT, pixelsPerCell, 0.33F, true, Console_MapMarker_Abstract.this._app.accessImageProvider(), Console_MapMarker_Abstract.this._table);
            return bImg;
        }

        /**
         * Makes sure the marker has a wrapper, then answers by column; an index outside Col gives
         * "?".
         */
        public Object resolveValue(MapMarker marker, int col) {
            Console_MapMarker_Abstract<A>.RowWrapper rowWrapper = this._wrappers.get(marker);
            if (null == rowWrapper) {
                rowWrapper = new RowWrapper(marker);

                this._wrappers.put(marker, rowWrapper);
            }

            switch (col) {
                case Col.VIZ:
                    return resolveViz(marker);
                case Col.COLOR:
                    return resolveColor(marker);
                case Col.NAME:
                    return marker.getName();
                case Col.TYPE:
                    return marker.getType();
                case Col.LOCK:
                    return resolveLock(marker);
            }
            return "?";
        }

        /**
         * Case-insensitive substring match of the trimmed filter against name, type, then
         * description, which may be null. The filter " inn " becomes "INN" and matches a marker
         * named "Old Inn"; a blank filter keeps every row.
         */
        protected boolean acceptsFilter(MapMarker marker, String filter) {
            filter = filter.toUpperCase().trim();
            if (filter.isEmpty())
                return true;

            if (marker.getName().toUpperCase().contains(filter)) {
                return true;
            }
            if (marker.getType().toUpperCase().contains(filter)) {
                return true;
            }
            String desc = marker.getDescription();
            if ((null != desc) && (desc.toUpperCase().contains(filter))) {
                return true;
            }
            return false;
        }

        protected boolean retainPreviouslySortedOrder() {
            return false;
        }

        /**
         * Builds a new button on each call, choosing the shown or hidden icon from the marker's
         * current visibility, so the icon follows the last toggle.
         */
        private ButtonizedTableValue resolveViz(final MapMarker marker) {
            class ToggleAction extends AbstractAction {
                ToggleAction() {
                }

                public void actionPerformed(ActionEvent ae) {
                    // The map buffer is marked dirty before the refresh so the view redraws the
                    // marker with its new visibility.
                    marker.toggleVisibility();
                    GenericMapView mapView = Console_MapMarker_Abstract.this._app.accessMapView();
                    mapView.makeBufferDirty();
                    mapView.refresh();
                    Console_MapMarker_Abstract.this.commit(marker);
                }
            }

            ButtonizedTableValue button = marker.isVisible() ? new ButtonizedTableValue(LAF.Button.png("vizShown", new ToggleAction())) : new ButtonizedTableValue(LAF.Button.png("vizHidden", new ToggleAction()));

            return button;
        }

        /**
         * Same pattern as resolveViz, toggling the lock flag and committing.
         */
        private ButtonizedTableValue resolveLock(final MapMarker marker) {
            class ToggleAction extends AbstractAction {
                ToggleAction() {
                }

                public void actionPerformed(ActionEvent ae) {
                    marker.setLocked(!marker.isLocked());
                    Console_MapMarker_Abstract.this.commit(marker);
                }
            }

            ButtonizedTableValue button = LAF.Button.lock(marker.isLocked(), new ToggleAction());

            return button;
        }
    }

    /**
     * Repaints the table so toggled icons update; only a DM app broadcasts the changed map.
     */
    public void commit(MapMarker marker) {
        this._table.repaint();
        if (this._app instanceof DM) {
            ((DM) this._app).broadcastMap(false, false);
        }
    }

    /**
     * Ownership test used by the row delete action.
     */
    public abstract boolean isMarkerOwned(MapMarker marker);

    /**
     * Caps the three icon columns at 20 pixels so Name and Type take the rest of the width.
     */
    private static void formatColumns(MultiSortTable table) {
        TableColumnModel columns = table.getColumnModel();

        columns.getColumn(Col.VIZ).setMaxWidth(20);
        columns.getColumn(Col.COLOR).setMaxWidth(20);
        columns.getColumn(Col.LOCK).setMaxWidth(20);
    }

    /**
     * Closes whatever modal _area is currently showing.
     */
    void hideModal() {
        this._area.hideModal();
    }

    /**
     * Cells hold button values rather than live components, so a single click on an icon column
     * resolves that cell's value and presses its button; a double-click on any row recenters the
     * map on that marker.
     */
    private class Mouser extends EliteMouseAdapter {
        private Mouser() {
        }

        protected void leftClicked(MouseEvent me) {
            Point mouseAt = me.getPoint();
            int row = Console_MapMarker_Abstract.this._table.modelRowAtPoint(mouseAt);
            if (row >= 0) {
                MapMarker marker = Console_MapMarker_Abstract.this._tableModel.accessRow(row);
                if (me.getClickCount() >= 2) {
                    if (row >= 0) {
                        Console_MapMarker_Abstract.this._selectedRow = row;
                        Console_MapMarker_Abstract.this._app.demandMapMarkerOnMap(marker);
                    }
                } else if ((me.getClickCount() > 0) && (row >= 0)) {
                    Console_MapMarker_Abstract.this._selectedRow = row;
                    int col = Console_MapMarker_Abstract.this._table.columnAtPoint(mouseAt);
                    Object result = Console_MapMarker_Abstract.this._tableModel.resolveValue(marker, col);
                    if (result instanceof ButtonizedTableValue) {
                        ((ButtonizedTableValue) result).getButton().doClick();
                    }
                }
            }
        }
    }
}
