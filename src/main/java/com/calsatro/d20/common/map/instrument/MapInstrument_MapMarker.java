/*
 * Implements a map instrument for working with map markers. Mouse presses, drags and releases
 * select and move markers. Right-clicks and double-clicks open context menus for editing, hiding,
 * rotating, fading, deleting or triggering links. The pressed marker, its offset from the cursor
 * and a moved flag are shared across the mouse callbacks between a press and its release. Changes
 * go through the linked marker console (updateModel, then commit). When the app is a DM, the game
 * is also broadcast. Subclasses supply the release-after-move behaviour and can add menu items
 * through the empty hook methods.
 */
package com.calsatro.d20.common.map.instrument;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Generic over the app type of the linked console; the instrument itself keeps the app only as a
 * wildcard AbstractApp.
 */
public abstract class MapInstrument_MapMarker<A extends AbstractApp<?>> extends MapInstrument_Default {
    public static final String PRESET = "preset";
    /**
     * Console that decides marker ownership, creates markers and receives commits after each edit
     * made through the menus.
     */
    protected final Console_MapMarker_Abstract<A> _console;
    private final AbstractApp<?> _app;

    /**
     * Binds to the map view of the app's map console and starts with no pressed marker and no
     * move. The main view's ping state is switched off only when a main view exists.
     */
    public MapInstrument_MapMarker(AbstractApp<?> app, Console_MapMarker_Abstract<A> console) {
        super(app.accessMapConsoleView().accessGenericMapView());
        _app = app;
        _console = console;
        _marker = null;
        _wasMarkerMoved = false;

        if (_app.accessMainView() != null) {
            _app.accessMainView().accessTopRight().setPingState(false);
        }
    }

    /**
     * Collects every marker whose area lies beneath the pixel point, locked or not, in the model's
     * marker order. The result is an empty list when the view has no map or the pixel cannot be
     * resolved to a map location.
     */
    public static List<MapMarker> findMarker(GenericMapView mapView, Point me) {
        List<MapMarker> foundMarkers = new LinkedList<MapMarker>();

        Point2D.Float at = mapView.resolveMapLocationFromPixelLocation(me);
        GenericMapModel map = mapView.accessMap();
        if (null != map)
            if (null != at) {
                List<MapMarker> markers = map.accessMarkers();
                for (MapMarker marker : markers) {
                    if (marker.isBeneath(at) && !marker.isLocked())
                        foundMarkers.add(marker);
                    else if (marker.isBeneath(at))
                        foundMarkers.add(marker);

                }
            }
        return foundMarkers;
    }

    /**
     * Registers a description window under its title. When a window with the same title is already
     * registered, the new one is not stored and the earlier entry is kept.
     */
    public static void addPopup(WebViewWindow window) {
        if (_popupManager.containsKey(window.getTitle()))
            return;

        _popupManager.put(window.getTitle(), window);
    }

    /**
     * Drops the window registered under the title; an unknown title leaves the registry unchanged.
     */
    public static void removePopup(String title) {
        if (_popupManager.containsKey(title))
            _popupManager.remove(title);
    }

    /**
     * Open description windows keyed by window title, shared by all instances.
     */
    private static HashMap<String, WebViewWindow> _popupManager = new HashMap<>();

    /**
     * Scans markers in order and stops at the first one beneath the pointer while tooltips are
     * enabled, returning true. Its HTML tooltip is set only if it has a description and is visible
     * to the current user. Each marker not beneath the pointer clears the tooltip text, so a miss
     * earlier in the list does not leave a stale tip.
     */
    public static boolean isTooltipApplicable(MouseEvent me, GenericMapView mapView) {
        for (MapMarker marker : mapView.accessMap().accessMarkers()) {
            // A null entry is logged and skipped rather than aborting the scan.
            if (null == marker) {
                LoggingManager.severe(MapInstrument_Default.class, "Unexpected null marker");
                continue;
            }

            Point2D.Float at = mapView.resolveMapLocationFromPixelLocation(me.getPoint());
            if (marker.isBeneath(at)) {
                if (mapView.accessApp().showTooltips()) {
                    String html;
                    if (marker.getDescription() != null && marker.isVisibleTo(Rules.getInstance().getAbstractApp().accessUsername())) {
                        html = marker.declareTooltip();
                        mapView.setToolTipText(html);
                    }

                    return true;
                }

            } else {
                mapView.setToolTipText(null);
            }
        }

        return false;
    }

    @Override
    public String getName() {
        return "Map Markers";
    }

    /**
     * Always reports that the instrument can be cancelled.
     */
    @Override
    public boolean cancel() {
        return true;
    }

    @Override
    public Console_Abstract accessLinkedConsole() {
        return _console;
    }

    /**
     * Builds the drop bar with an HTML help tooltip and a one-line summary of the drag and
     * right-click gestures.
     */
    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        MapInstrumentDropBar_ExpandingMessage dropBar = new MapInstrumentDropBar_ExpandingMessage(_console.accessApp(), this, true);
        HTMLTooltip ttip = new HTMLTooltip();
        ttip.append("Double-click or right-click an empty space to create a new Marker").br();
        ttip.append("or to clone an existing Marker there.").br().br();
        ttip.append("Click on top of a Marker to select it. ").br();
        ttip.append("Double-click a Marker to demand ");
        ttip.append("the Marker Console for full control.").br();
        ttip.append("Double-click in the table to center over that Marker on the Map.").br().br();
        ttip.append("Right-click on a Marker for a popup menu.");
        dropBar.assignMessage(ttip.conclude(),
                "Drag markers (you control) to move them; Right click to access the marker menu.");
        return dropBar;
    }

    /**
     * Offers absolute rotations in 45-degree steps from 0 to 315, eight items in all, each setting
     * the rotation directly rather than stepping it.
     */
    private JMenu buildCreateMenu(final MapMarker marker) {
        //The valid angles are hard coded here.
        int rotv[] = {0, 45, 90, 135, 180, 225, 270, 315};
        JMenu menuCreate = D20LF.Mn.menu("Rotate To");
        for (int i = 0; i < rotv.length; i++)
            menuCreate.add(D20LF.Mn.menuItem(new CreateRotateToAction(marker, _console, rotv[i])));

        return menuCreate;
    }

    @Override
    public void launchPopup(MouseEvent me) {
        Point at = me.getPoint();
        final MapMarker marker = findMarker(me);
        if (null != marker) {
            JPopupMenu menu = buildMenu(marker);
            if (menu != null)
                menu.show(accessMapView(), at.x, at.y);
        }
    }

    /**
     * Builds the popup menu for an owned marker and returns null otherwise. Subclass items come
     * first, then transparency, visibility, edit, two rotation steps, the rotate-to submenu,
     * delete and, when the marker has links, a Trigger submenu.
     */
    public JPopupMenu buildMenu(final MapMarker marker) {
        if (_console.isMarkerOwned(marker)) {
            final JPopupMenu menu = D20LF.Mn.popup();

            /*
             * APPEND CUSTOM ITEMS
             */
            addToPopup(menu, marker);

            /*
             * alpha transparency
             */
            class ToggleTransparencyAction extends AbstractAction {
                ToggleTransparencyAction() {
                    // The label reflects the state when the menu is built. At alpha 0.4 or below
                    // the marker counts as faded and the action offers to make it opaque.
                    super(marker.getAlpha() <= 0.4f ? "Opaque" : "Transparent");
                }

                public void actionPerformed(ActionEvent e) {

                    // Full opacity comes from the marker colour's own alpha scaled to 0..1; for
                    // example, a colour alpha of 255 gives 1.0 and 128 gives about 0.502.
                    float alpha = (float) marker.getColor().getAlpha() / 255;


                    // Toggles between the faded value 0.4 and the colour's alpha. This action does
                    // not commit through the console and relies on the DM broadcast of game and
                    // map.
                    if (marker.getAlpha() <= 0.4f)
                        marker.setAlpha(alpha);
                    else
                        marker.setAlpha(0.4f);

                    if (_app instanceof DM)
                        ((DM) (_app)).broadcastGameAndMap();
                }
            }
            menu.add(D20LF.Mn.menuItem(new ToggleTransparencyAction()));

            /*
             * Show/Hide
             */
            class VisibleAction extends AbstractAction {
                VisibleAction() {
                    super(marker.isVisible() ? "Hide" : "Show");
                }

                /**
                 * Flips visibility, pushes it through the console model and commit, then repaints.
                 * A DM also broadcasts the game so other clients see the change.
                 */
                public void actionPerformed(ActionEvent e) {
                    marker.setVisible(
                            !marker.isVisible());
                    _console.updateModel();
                    _console.commit(marker);
                    accessMapView().repaint();
                    if (_app instanceof DM)
                        ((DM) (_app)).broadcastGame();
                }
            }
            menu.add(D20LF.Mn.menuItem(new VisibleAction()));

            /*
             * Edit...
             */
            class EditAction extends AbstractAction {
                EditAction() {
                    super("Edit...");
                }

                /**
                 * Brings up the marker console for this marker and then opens its editing gump.
                 */
                public void actionPerformed(ActionEvent e) {
                    accessMapView().accessApp().demandMapMarkerConsole(marker);
                    accessMapView().accessApp().launchMapMarkerGump(marker, null);
                }
            }
            menu.add(D20LF.Mn.menuItem(new EditAction()));

            /*
             * rotate
             */
            class RotateLeftAction extends AbstractAction {


                RotateLeftAction() {
                    super("Rotate: Counter-clockwise");
                }

                /**
                 * Steps the rotation back by the marker's own rotateBy amount. For example,
                 * rotation 90 with rotateBy 45 becomes 45. The shown code does not wrap the result
                 * into 0..359.
                 */
                public void actionPerformed(ActionEvent e) {
                    marker.setRotation(-1 * marker.getRotateBy() + marker.getRotation());
                    _console.updateModel();
                    _console.commit(marker);
                    accessMapView().repaint();
                }
            }
            menu.add(D20LF.Mn.menuItem(new RotateLeftAction()));

            class RotateRightAction extends AbstractAction {


                RotateRightAction() {
                    super("Rotate: Clockwise");
                }

                public void actionPerformed(ActionEvent e) {
                    // Steps the rotation forward by rotateBy; rotation 315 with rotateBy 45
                    // becomes 360 here.
                    marker.setRotation(marker.getRotateBy() + marker.getRotation());
                    _console.updateModel();
                    _console.commit(marker);
                    accessMapView().repaint();
                }
            }
            menu.add(D20LF.Mn.menuItem(new RotateRightAction()));

            menu.add(buildCreateMenu(marker));

            /*
             * Delete
             */
            class DeleteAction extends AbstractAction {
                DeleteAction() {
                    super("Delete");
                }

                /**
                 * Removing is done by modifying the marker's key to null through the app. A
                 * UserVisibleException is shown as an error dialog on the app frame instead of
                 * propagating.
                 */
                public void actionPerformed(ActionEvent ae) {
                    try {
                        _console.accessApp().modifyMapMarker(marker.buildKey(), null);

                        if (_app instanceof DM)
                            ((DM) (_app)).broadcastGame();
                    } catch (UserVisibleException uve) {
                        D20LF.Dlg.showError(_console.accessApp().accessFrame(), uve);
                    }
                }
            }
            menu.add(D20LF.Mn.menuItem(new DeleteAction()));

            // Each link contributes one item whose action is built by the link itself for this
            // app.
            List<D20Hyperlink> links = marker.getLinks();
            if (!links.isEmpty()) {
                JMenu linkMenu = D20LF.Mn.menu("Trigger");

                for (D20Hyperlink link : links)
                    linkMenu.add(D20LF.Mn.menuItem(link.buildTriggerAction(_app)));
                menu.add(linkMenu);
            }

            return menu;
        }
        return null;
    }

    /**
     * Fills an existing menu (for example a menu-bar menu) with the same marker actions as the
     * popup, grouped by separators. Trigger links come first here, right after the subclass items.
     * Nothing is added for unowned markers or a null menu.
     */
    public void buildMenu(final MapMarker marker, JMenu menu) {
        if (_console.isMarkerOwned(marker)) {
            if (menu == null)
                return;

            /*
             * APPEND CUSTOM ITEMS
             */
            addToMenu(menu, marker);

            List<D20Hyperlink> links = marker.getLinks();
            if (!links.isEmpty()) {
                JMenu linkMenu = D20LF.Mn.menu("Trigger");

                for (D20Hyperlink link : links)
                    linkMenu.add(D20LF.Mn.menuItem(link.buildTriggerAction(_app)));
                menu.add(linkMenu);
                menu.addSeparator();
            }

            /*
             * alpha transparency
             */
            class ToggleTransparencyAction extends AbstractAction {
                ToggleTransparencyAction() {
                    super(marker.getAlpha() <= 0.4f ? "Opaque" : "Transparent");
                }

                public void actionPerformed(ActionEvent e) {

                    // Same toggle as in the popup variant. It also prints the restored alpha to
                    // standard output.
                    float alpha = (float) marker.getColor().getAlpha() / 255;

                    System.out.println("alpha is " + alpha);

                    if (marker.getAlpha() <= 0.4f)
                        marker.setAlpha(alpha);
                    else
                        marker.setAlpha(0.4f);

                    if (_app instanceof DM)
                        ((DM) (_app)).broadcastGameAndMap();
                }
            }
            menu.add(D20LF.Mn.menuItem(new ToggleTransparencyAction()));

            /*
             * Show/Hide
             */
            class VisibleAction extends AbstractAction {
                VisibleAction() {
                    super(marker.isVisible() ? "Hide" : "Show");
                }

                public void actionPerformed(ActionEvent e) {
                    marker.setVisible(
                            !marker.isVisible());
                    _console.updateModel();
                    _console.commit(marker);
                    accessMapView().repaint();
                    if (_app instanceof DM)
                        ((DM) (_app)).broadcastGame();
                }
            }
            menu.add(D20LF.Mn.menuItem(new VisibleAction()));

            /*
             * Edit...
             */
            class EditAction extends AbstractAction {
                EditAction() {
                    super("Edit...");
                }

                public void actionPerformed(ActionEvent e) {
                    accessMapView().accessApp().demandMapMarkerConsole(marker);
                    accessMapView().accessApp().launchMapMarkerGump(marker, null);
                }
            }
            menu.add(D20LF.Mn.menuItem(new EditAction()));

            menu.addSeparator();

            /*
             * rotate
             */
            class RotateLeftAction extends AbstractAction {


                RotateLeftAction() {
                    super("Rotate: Counter-clockwise");
                }

                public void actionPerformed(ActionEvent e) {
                    marker.setRotation(-1 * marker.getRotateBy() + marker.getRotation());
                    _console.updateModel();
                    _console.commit(marker);
                    accessMapView().repaint();
                }
            }
            menu.add(D20LF.Mn.menuItem(new RotateLeftAction()));

            class RotateRightAction extends AbstractAction {


                RotateRightAction() {
                    super("Rotate: Clockwise");
                }

                public void actionPerformed(ActionEvent e) {
                    marker.setRotation(marker.getRotateBy() + marker.getRotation());
                    _console.updateModel();
                    _console.commit(marker);
                    accessMapView().repaint();
                }
            }
            menu.add(D20LF.Mn.menuItem(new RotateRightAction()));

            menu.addSeparator();
            menu.add(buildCreateMenu(marker));
            menu.addSeparator();

            /*
             * Delete
             */
            class DeleteAction extends AbstractAction {
                DeleteAction() {
                    super("Delete");
                }

                public void actionPerformed(ActionEvent ae) {
                    try {
                        _console.accessApp().modifyMapMarker(marker.buildKey(), null);

                        if (_app instanceof DM)
                            ((DM) (_app)).broadcastGame();
                    } catch (UserVisibleException uve) {
                        D20LF.Dlg.showError(_console.accessApp().accessFrame(), uve);
                    }
                }
            }
            menu.add(D20LF.Mn.menuItem(new DeleteAction()));
        }
    }

    /**
     * Hook for subclasses to prepend items to the menu-bar variant; empty by default.
     */
    protected void addToMenu(JMenu menu, MapMarker marker) {
    }

    /**
     * Hook for subclasses to prepend items to the popup variant; empty by default.
     */
    protected void addToPopup(JPopupMenu menu, MapMarker marker) {
    }

    /**
     * Marker pressed by the left button, kept only until the next release or plain mouse move.
     */
    private MapMarker _marker;

    /**
     * Takes the first marker under the pointer in model order, or null when there is none.
     */
    private MapMarker findMarker(MouseEvent me) {
        List<MapMarker> markers = findMarker(accessMapView(), me.getPoint());

        return (markers.isEmpty()) ? null : markers.get(0);
    }

    /**
     * Marker position minus pointer position at press time, reused on every drag so the marker
     * does not jump to the cursor.
     */
    private final Point2D.Float _markerOffset = new Point2D.Float();

    @Override
    protected void leftPressedLogic(MouseEvent me) {
        //Remember the pressed marker and its offset from the cursor,
        //so that a following drag moves that marker.
        _marker = findMarker(me);
        // Example: a marker at (10,20) pressed at (12,23) stores offset (-2,-3); dragging to
        // (15,25) later places it at (13,22).
        if (null != _marker) {
            Point2D.Float at = accessMapView().resolveMapLocationFromPixelLocation(me.getPoint());
            _markerOffset.x = _marker.getX() - at.x;
            _markerOffset.y = _marker.getY() - at.y;
        }
    }

    /**
     * Lets subclasses read the pressed marker during leftReleasedLogicImpl, before it is cleared
     * at the end of the release.
     */
    protected final MapMarker accessMarker() {
        return _marker;
    }

    @Override
    protected final void leftReleasedLogic(MouseEvent me) {
        if (null != _marker) {
            // A double-click on the pressed marker brings up its console, whether or not it was
            // dragged.
            if (me.getClickCount() == 2) {
                _console.accessApp().demandMapMarkerConsole(_marker);
            }
        }
        // After a drag the subclass handles the drop. Otherwise a double-click on empty space
        // opens the create menu, and only when a map is loaded.
        if (_wasMarkerMoved) {
            leftReleasedLogicImpl(me);
        } else if (null == findMarker(me)) {
            if (me.getClickCount() == 2) {
                GenericMapModel map = accessMapView().accessMap();
                if (null != map)
                    showPopupMenu(me, map);
            }
        }

        // Clearing here ends the press-drag-release cycle so the next drag needs a fresh press.
        _marker = null;
        _wasMarkerMoved = false;
    }

    /*
     * The empty space pop-up menu is shown on the right button release.
     */

    @Override
    protected void rightReleasedLogic(MouseEvent me) {
        // The drag flag comes from the superclass. A right button release after a drag or over a
        // marker shows no empty-space menu, and the flag is reset either way.
        if (!_isDragHappened)
            if (null == findMarker(me)) {
                GenericMapModel map = accessMapView().accessMap();
                if (null != map)
                    showPopupMenu(me, map);
            }

        _isDragHappened = false;
    }

    /**
     * Builds the empty-space menu: create, an optional clone submenu from the subclass, and an
     * exit back to the default instrument. It is shown at the pixel point of the event.
     */
    private void showPopupMenu(MouseEvent me, GenericMapModel map) {
        final Point at = me.getPoint();
        JPopupMenu menu = D20LF.Mn.popup();
        class CreateMarkerAction extends AbstractAction {
            CreateMarkerAction() {
                super("Create Marker");
            }

            public void actionPerformed(ActionEvent ae) {
                // The stored pixel point is converted to map coordinates only when the action
                // fires, using the view as it is then.
                Point2D.Float mapAt = accessMapView().resolveMapLocationFromPixelLocation(at);
                _console.createMarker(mapAt);
            }
        }
        menu.add(D20LF.Mn.menuItem(new CreateMarkerAction()));

        JMenu clone = addToEmptySpacePopup(map, at);
        if (clone != null)
            menu.add(clone);

        menu.addSeparator();

        menu.add(D20LF.Mn.menuItem(new AbstractAction("Exit Marker Mode") {
            public void actionPerformed(ActionEvent ea) {
                accessMapView().accessApp().accessMapConsoleView().assignDefaultInstrument();
            }
        }));
        menu.show(accessMapView(), at.x, at.y);
    }

    /**
     * Hook that may return a clone submenu for the empty-space menu; null means the submenu is
     * left out.
     */
    public JMenu addToEmptySpacePopup(GenericMapModel map, Point at) {
        return null;
    }

    /**
     * Called on left release only after a drag has actually moved the pressed marker.
     */
    protected abstract void leftReleasedLogicImpl(MouseEvent me);

    /**
     * Set by a drag that changed a marker's position; cleared on each left release.
     */
    private boolean _wasMarkerMoved;

    @Override
    protected void mouseMovedLogic(MouseEvent me) {
        _marker = null;
    }

    @Override
    protected void mouseDraggedLogic(MouseEvent me) {
        if (null != _marker) {
            if (_console.isMarkerOwned(_marker)) {
                GenericMapView mapView = accessMapView();
                Point2D.Float at = mapView.resolveMapLocationFromPixelLocation(me.getPoint());
                if (null != at) {
                    if (!_marker.isLocked()) {
                        _marker.setX(at.x + _markerOffset.x);
                        _marker.setY(at.y + _markerOffset.y);
                        mapView.refresh();
                        _wasMarkerMoved = true;
                    }
                }
            }
        }
    }

    @Override
    public void updateTooltip(MouseEvent me) {
        isTooltipApplicable(me, accessMapView());
    }

    /**
     * Opens a web window showing the marker description, titled with the marker name, and
     * registers it by that title. Closing the window unregisters it by the marker name.
     */
    private static void showMarkerDescription(MapMarker marker) {
        String text = marker.getDescription();
        WebViewWindow info = new WebViewWindow(text);
        info.setTitle(marker.getName());
        addPopup(info);
        info.show();

        info.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                removePopup(marker.getName());
            }
        });
    }

    /**
     * Shared name, hot key and accelerator for the counter-clockwise step; the name matches the
     * menu item label.
     */
    public interface CounterClockwise {
        String NAME = "Rotate: Counter-clockwise";

        KeyStroke HOT_KEY = CommonHotKeys.Marker.ROTATE_COUNTERCLOCKWISE;

        char ACCEL = '[';
    }

    /**
     * Shared name, hot key and accelerator for the clockwise step; the name matches the menu item
     * label.
     */
    public interface Clockwise {
        String NAME = "Rotate: Clockwise";

        KeyStroke HOT_KEY = CommonHotKeys.Marker.ROTATE_CLOCKWISE;

        char ACCEL = ']';
    }

    /**
     * Menu action that sets an absolute rotation. Its label is the angle followed by " degrees",
     * for example "135 degrees".
     */
    private class CreateRotateToAction extends AbstractAction {
        protected final Console_MapMarker_Abstract<A> _c;
        private final int _r;
        private final MapMarker _m;

        CreateRotateToAction(MapMarker m, Console_MapMarker_Abstract<A> c, int rotTo) {
            StringBuilder name = new StringBuilder();
            name.append(rotTo);
            name.append(" degrees");
            this.putValue(NAME, name.toString());

            _m = m;
            _c = c;
            _r = rotTo;
        }

        public void actionPerformed(ActionEvent ae) {
            // A null marker makes the action do nothing. Otherwise the rotation is committed
            // through the stored console and the view is repainted.
            if (null != _m) {
                _m.setRotation(_r);
                _c.updateModel();
                _c.commit(_m);
                accessMapView().repaint();
            }
        }
    }
}
