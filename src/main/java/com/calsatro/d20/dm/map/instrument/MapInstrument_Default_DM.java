/*
 * Handles DM-side creature movement on the map, plus clicks that open info windows, switch
 * instruments or send a ping. While dragging, leftDragged_Move shifts each selected movable
 * creature by one shared cell delta and calls commitTransition. commitTransition tethers lights
 * and markers to the movers, sends move transition requests for paths longer than zero, and lets
 * the fog-of-war activity monitor decide whether to prompt. On release, leftReleasedLogic closes
 * the path, commits, logs and plays sound. commitMove and cancelMove, called through the base
 * class, finish or step back a move. Several steps expect peekFowInstrument to return an
 * instrument and cast getApp() to DM.
 */
package com.calsatro.d20.dm.map.instrument;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_ColorPainter;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.apache.log4j.Logger;

/**
 * Extension of Map Instrument that also composes additional Abilities.
 */
public final class MapInstrument_Default_DM extends
        MapInstrument_Default<DMMapModel> {
    /**
     * DM that supplies channels, the fog-of-war instrument, the game log, sounds and the native
     * map view used by every handler here.
     */
    private final DM _dm;

    private static final Logger lg = Logger.getLogger(MapInstrument_Default_DM.class);

    public MapInstrument_Default_DM(final DM dm, final GenericMapView<DMMapModel> mapView) {
        super(mapView);
        _dm = dm;
    }

    @Override
    protected void commitTransition(final List creatures) {
        // Requests are built only when a creature list is given; a null list skips straight to the
        // redraw at the end.
        List<MakeMoveRequest> requests = null;
        boolean atLeastOneCreatureMakesNoise = false;
        boolean prompt = false;
        // Fetched once up front; the fog check below dereferences it, so it must be non-null
        // whenever creatures is non-null.
        final MapInstrument_FogOfWar fowInstrument = _dm
                .peekFowInstrument();
        if (creatures != null) {
            final int size = creatures.size();
            requests = new ArrayList<MakeMoveRequest>(size);

            final Iterator iterator = creatures.iterator();
            while (iterator.hasNext()) {
                final Object current = iterator.next();
                final CreatureInPlay creature = (CreatureInPlay) current;
                // Marks the path as in progress; commitMove later sets it back to false.
                if (creature.getMovement() != null) {
                    creature.getMovement().setMoving(true);
                }
                // The boxed UIN is compared with equals against each light's and marker's tethered
                // UIN, and a match is added only if it is not already a tether, so repeated
                // transitions do not add duplicates.
                final Long moverUIN = new Long(creature.getUIN());
                if(accessMapView().accessMap().getLights().size()>0) {
                    for (final Light light : accessMapView().accessMap().getLights()) {
                        if (moverUIN.equals(light
                                .getTetheredUIN()) && !creature.getTethers().contains(light)) {
                            creature.getTethers().add(light);
                        }
                    }
                }
                    if (accessMapView().accessMap().getMarkers() != null && accessMapView().accessMap().getMarkers().size() > 0) {
                        for (final MapMarker marker : accessMapView().accessMap().getMarkers()) {
                            if (moverUIN.equals(marker
                                    .getTetheredUIN()) && !creature.getTethers().contains(marker)) {
                                creature.getTethers().add(marker);
                            }
                        }
                    }

                // Captures the mover, the current map's UIN, the creature's location and its
                // movement model for the channels.
                final MakeMoveRequest request = new MakeMoveRequest(
                        moverUIN,
                        accessMapView().accessMap().getUIN(),
                        creature.getLocation(),
                        creature.getMovement());

                try {
                    // Only movers whose path resolves to a distance above zero are sent and have
                    // template-bound effects applied; an exception during this check is logged as
                    // a warning and skips that creature.
                    if (request.getMovement().resolveDistance(_dm.accessCountDiagonalAsExtra()) > 0) {
                        requests.add(request);
                        _dm.accessAppliedFeatureBehaviorManager().handleTemplateBoundEffects(creature);
                    }
                } catch (Exception e) {
                    lg.warn(e.getMessage());
                }
            }

            try {
                // No message is sent when no creature actually covered any distance.
                if (!requests.isEmpty()) {
                    LoggingManager.debug(getClass(),"sending move transition requests " + requests);
                    _dm.accessChannels().sendMoveTransition(
                            requests, _dm.accessUsername());

                }
            } catch (final Exception e) {
                LoggingManager
                        .warn(MapInstrument_Default_DM.class,
                                "[DM] move transition task failed", e);
            }

            // peekFowInstrument() must return non-null here. prompt is sticky through |=, and
            // prompt() runs at most once, after all creatures are considered.
            if (creatures != null) {

                for (Iterator i = creatures.iterator(); i.hasNext();) {
                    final Object current = i.next();
                    final CreatureInPlay creature = (CreatureInPlay) current;

                    // The fog check uses the DM's native view and its map.
                    final DMMapView mapView = _dm.accessMapViewNative();
                    prompt |= fowInstrument.activityMonitor
                            .consider(creature, mapView.accessMap());
                }

                if (prompt) {
                    fowInstrument.activityMonitor.prompt();
                }
            }
        }

        // The redraw runs even for a null list, so the floor and drop bar always reflect the
        // latest state.
        final GenericMapView mapView = _dm.accessMapView();
        mapView.makeBufferDirty();
        mapView.repaintFloor();

        mapView.refreshInstrumentDropBar();
        lg.debug("Commiting Transition");
    }


    @Override
    protected void commitMove(final List creatures) {
        // Finishes a move for each creature: it clears the moving flag, logs the distance, chooses
        // where the sound plays and checks fog activity; creatures must be non-null because it is
        // iterated directly.
        boolean atLeastOneCreatureMakesNoise = false;

        final MapInstrument_FogOfWar fowInstrument = _dm
                .peekFowInstrument();

        DMMapView mapView = _dm.accessMapViewNative();

        DMMapModel map = mapView.accessMap();
        _dm.accessGame().isInInit();
        boolean prompt = false;

        Set<Long> justMoved = new HashSet<Long>();

        // Runs once for the whole map before any creature is examined.
        ShadowCaster.computeTrivial(map, mapView.peekRepair());
        Iterator i = creatures.iterator();
        while (i.hasNext()) {
            CreatureInPlay mob = (CreatureInPlay) i.next();
            int distance = 0;

            if (mob.getMovement() != null) {
                try {
                    // If resolving the distance throws, distance stays 0, so no log entry is
                    // written for that creature.
                    distance = mob.getMovement().resolveDistance(_dm.accessCountDiagonalAsExtra());
                } catch (Exception e) {
                    System.out.println("Exception in MapInstrument_Default_DM: "+ e.getMessage());
                }
                mob.getMovement().setMoving(false);
            }

            if (distance > 0) {
                _dm.addToGameLog(GameLogTokenFactory.buildMovement(_dm, mob, distance));
            }

            // A single visible mover is enough to play the movement sound on GM and players;
            // otherwise it plays only locally.
            if (mob.isVisible()) {
                atLeastOneCreatureMakesNoise = true;
            }

            // Any creature that triggers the fog monitor makes prompt true, and prompt() runs once
            // after the loop.
            prompt |= fowInstrument.activityMonitor.consider(mob, map);

            justMoved.add(mob.peekUIN());
        }

        if (atLeastOneCreatureMakesNoise) {
            _dm.playSoundOnGMandPCs(D20Sound.ID.MOVEMENT.getId());
        } else {
            _dm.accessSound().play(D20Sound.ID.MOVEMENT.getId());
        }

        if (prompt) {
            fowInstrument.activityMonitor.prompt();
        }

        mapView.makeBufferDirty();
        mapView.repaintFloor();
    }

    @Override
    protected void cancelMove(final AbstractCreatureInPlay mob) {

        // Individual Cancel
        AbstractCreatureInPlay creature = mob;
        // Steps one waypoint back. The return path must hold at least one point, or get(0) throws.
        // The creature moves to the new end of path; if there is none, it goes back to the first
        // return point and stops moving.
        MapObjectMovementModel mom = creature.getMovement();
        if (mom != null) {
            Point first = mom.accessReturnPath().get(0);
            mom.removeFromEndOfPath();
            if (mom != null) {
                creature.setMovement(mom);
                if (mom.accessEndOfPath() != null) {
                    creature.setLocation(mom.accessEndOfPath());
                } else {
                    creature.setLocation(first);
                    creature.getMovement().setMoving(false);
                }
            }

            // Once one point or none is left on the return path, the whole move counts as
            // cancelled: it is logged, sounded and the movement model is dropped.
            if (mom == null || mom.accessReturnPath().size() <= 1) {
                cancelMove(_dm, creature);
                creature.setMovement(null);
            }
            // The creature is resent and the population refreshed after every step back, not only
            // after a full cancel.
            _dm.accessChannels().sendCreature(
                    (CreatureInPlay) creature);
            _dm.accessGameNative().notifyPopulationChanged();
        }

    }

    /**
     * Instruct all clients to clear movement for creatureid
     *
     */
    @Override
    protected void clearMovement(long UIN) {
        // A found creature gets a fresh model that is not moving instead of none; the
        // clearMovement action is sent whether or not the creature was found.
        final AbstractCreatureInPlay mob =  _dm.accessCreature(UIN);
        if (mob != null) {
            mob.setMovement(null);
            final MapObjectMovementModel move =new MapObjectMovementModel(mob);
            move.setMoving(false);
            mob.setMovement(move);
        }

        _dm.accessChannels().sendCreatureAction(_dm.accessCreature(UIN), "clearMovement");

    }

    /**
     * Static so code holding only a DM can log a cancel, play the cancel sound for GM and players,
     * and redraw the map and drop bar.
     */
    public static void cancelMove(final DM dm,
                                  final AbstractCreatureInPlay creature) {
        dm.addToGameLog(GameLogTokenFactory.buildMovementCancel(creature));
        dm.playSoundOnGMandPCs(D20Sound.ID.CANCEL.getId());
        GenericMapView mapView = dm.accessMapView();
        mapView.makeBufferDirty();
        mapView.repaintFloor();
        mapView.refreshInstrumentDropBar();
    }

    // Behavior Callbacks
    /**
     * Reimplementation to allow direct move.
     *
     * @see com.calsatro.d20.common.map.instrument.MapInstrument_Default#allowMove(com.calsatro.d20.common.game.AbstractCreatureInPlay)
     */
    @Override
    protected boolean allowMove(final AbstractCreatureInPlay creature) {
        // The DM may move any creature, so this check never blocks a drag.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.calsatro.d20.common.map.instrument.MapInstrument_Default#leftReleasedLogic
     * (java.awt.event.MouseEvent)
     */
    @Override
    protected void leftReleasedLogic(final MouseEvent pe) {
        // The finally block runs cleanup even when the method returns early because no cell is
        // under the pointer.
        _mouseEvent = pe;
        try {
            int clicks = pe.getClickCount();

            // The release cell honours the enforceMapBounds preference, while item lookup below
            // always passes true.
            final Point pCell = resolveLocation_Cell(pe,
                    getApp().accessPreferences().accessBoolean("enforceMapBounds"));

            // A double click on items shows one window per item; runSafeWait blocks until each
            // window is built, and only then is the image buffer flushed.
            if (clicks == 2) {
                if (_mapView.accessMap().getItems(resolveLocation_Cell(pe, true)).size() > 0) {
                    ArrayList<ItemInPlay> items = _mapView.accessMap().getItems(resolveLocation_Cell(pe, true));
                    for (PublicItemInPlay item : items) {
                        BufferedImage buf = (BufferedImage) getApp().accessImageProvider()
                                .getItemImage(item.accessItem().accessImageID());
                        JFXThread.runSafeWait(() -> {
                            Image image = SwingFXUtils.toFXImage(buf, null);
                            WebViewWindow info = new WebViewWindow(item.accessItem().accessInfo(), image);
                            info.setTitle(item.accessItem().getName());
                            info.show();
                        });
                        buf.flush();
                    }
                }

                // A marker without a description opens the marker instrument; one with a
                // description opens a read-only info window.
                if (null != markerUnderClick) {

                    if (markerUnderClick.getDescription() == null) {
                        accessMapView().accessApp().demandMapMarkerInstrument();
                    } else {

                        String desc = markerUnderClick.getDescription();
                        String name = markerUnderClick.getName();
                        // Final copy so the lambda can read and update the marker later on the
                        // JavaFX thread.
                        final MapMarker markerFinal = markerUnderClick;
                        JFXThread.runSafeLater(() -> {


                            Image image = null;
                            if (markerFinal.getIconId() != 0) {
                                image = getApp().accessImageProvider().getImageFX("MARKERS", markerFinal.getIconId());
                            }
                            boolean dirty = false;
                            StringBuilder output = new StringBuilder(desc);
                            // Each character of Unicode type OTHER_SYMBOL becomes an apostrophe,
                            // so "a★b" shows as "a'b"; if any were replaced, the cleaned text is
                            // written back to the marker.
                            for (int i = 0; i < output.length(); i++) {
                                if (Character.getType(output.charAt(i)) == Character.OTHER_SYMBOL) {
                                    output.setCharAt(i, '\'');
                                    dirty = true;
                                }
                            }
                            if (dirty) {
                                markerFinal.setDescription(output.toString());
                            }
                            WebViewWindow info = new WebViewWindow(output.toString(), image, true);
                            info.setTitle(name);
                            info.show();
                        });
                    }

                }

                // A double click on a light switches to the fog-of-war instrument in its light
                // mode.
                if (lightUnderClick != null) {
                    final DM dm = (DM) getApp();
                    final MapInstrument_FogOfWar fowInstrument = dm
                            .peekFowInstrument();
                    dm.accessMapConsoleView().assignInstrument(fowInstrument);
                    fowInstrument.setSideMode(fowInstrument.getLightMode());
                }


                if (templateUnderClick != null) {
                    MapInstrument_Template _instrument = new MapInstrument_Template(getApp(),
                            getApp().getTemplateCommands());
                    getApp().accessMapConsoleView().assignInstrument(_instrument);

                }

                // Open draw tools menu to change tiles
                if (cellPaintId != 0) {
                    getApp().accessMenu().accessTools("Draw Tools")
                            .accessConsole(Console_ColorPainter.class)
                            .demandInstrument();
                    getApp().accessMenu().accessTools("Draw Tools")
                            .accessConsole(Console_ColorPainter.class)
                            .activate();
                }

            }

            // Pinging happens only on a single click while ping mode is on; with no stored color,
            // red is used and saved as the preference.
            if (clicks == 1) {
                if (getApp().isPingMode()) {
                    Color theColor = (Color) getApp()
                            .accessPreferences()
                            .accessObject("mapPingColor");
                    if (theColor == null) {
                        theColor = Color.RED;
                        getApp().accessPreferences()
                                .assignObject("mapPingColor",
                                        theColor);
                        getApp().savePreferences();
                    }

                    Point2D.Double l = new Point2D.Double();

                    if (pCell != null) {
                        getApp().accessMapView().mapFromWorldToPixel(
                                (float) pCell.x,
                                (float) pCell.y);
                    }

                    // The ping point comes from the click's pixel position mapped to map
                    // coordinates.
                    l.setLocation(getApp().accessMapView()
                            .resolveMapLocationFromPixelLocation(
                                    pe.getPoint()));

                    // The focus circle is shown on the local view and the same point and color are
                    // sent to the channels.
                    getApp().accessMapView().scheduleAnimation(
                            new MapAnimation_Focus(l, theColor,
                                    MapAnimation_Focus.TYPE.CIRCLE),
                            1500);
                    ((DM) getApp()).accessChannels().triggerMapPing(
                            l,
                            theColor);
                    ((DM) getApp())
                            .playSoundOnGMandPCs(D20Sound.ID.NEW_IN_INIT
                                    .getId());

                    // The ctrl flag is reset after a ping.
                    getApp().isCtrPressed = false;
                }
            }

            // Complete the move
            if (_creatureUnderLeftClick != null) {
                if (pCell == null) {
                    return;
                }

                // A move is finished only when the creature's origin is unknown or differs from
                // the release cell.
                Point origin = resolveOrigin(_creatureUnderLeftClick);
                Point adjustedLoc = translateLocationByOffset(pCell);
                int distance = 0;
                if (origin == null || !origin.equals(adjustedLoc)) {

                    // Assign and land/commit the move (if any)
                    if (_mapView.accessSelectedCreatures().size() > 1) {
                        // With more than one creature selected, each one that has a path appends
                        // its current location; only the clicked creature's distance is kept for
                        // the log.
                        for (AbstractCreatureInPlay curMob : _mapView.accessSelectedCreatures()) {
                            if (curMob.getMovement() != null) {
                                if (curMob == _creatureUnderLeftClick) {
                                    distance = curMob.getMovement().resolveDistance(getApp().accessCountDiagonalAsExtra());
                                }
                                curMob.getMovement().addToEndOfPath(
                                        curMob.getLocation());
                            }
                        }
                    } else if (_creatureUnderLeftClick.getMovement() != null) {
                        // The distance is read before the release cell is appended; the cell is
                        // added only if a path exists and the creature is not already there.
                        distance = _creatureUnderLeftClick.getMovement().resolveDistance(getApp().accessCountDiagonalAsExtra());
                        if (_creatureUnderLeftClick.getMovement()
                                .accessEndOfPath() != null && !_creatureUnderLeftClick.compareLocation(adjustedLoc)) {
                            _creatureUnderLeftClick.getMovement()
                                    .addToEndOfPath(adjustedLoc);
                            _creatureUnderLeftClick
                                    .setLocation(adjustedLoc);
                        }

                    }
                    commitIfAnyCreatureActionable(_mapView.accessSelectedCreatures());
                    // The move is logged only if the creature is visible and not hidden by fog;
                    // the sound plays whenever it is visible.
                    if (distance > 0 && _creatureUnderLeftClick.isVisible() && !((DM) getApp()).isHiddenByFogOfWar(_creatureUnderLeftClick)) {
                        getApp().addToGameLog(GameLogTokenFactory.buildMovement(getApp(), _creatureUnderLeftClick, distance));
                    }
                    if (_creatureUnderLeftClick.isVisible()) {
                        ((DM) getApp()).playSoundOnGMandPCs(D20Sound.ID.MOVEMENT.getId());
                    }

                }

            }

            // Complete selection
            if (_selectionRectangle != null) {
                // A drag rectangle ends in a selection whose action depends on the event, e.g. its
                // modifier keys.
                _mapView.select(_selectionRectangle, MobSelectionModel.resolveSelectionAction(pe));
            } else if (_creatureUnderLeftClick == null && !_isDoubleClickOnSameCreature) {

                // Releasing over empty ground clears the selection, unless the release was a
                // double click on the same creature.
                _mapView.accessApp().accessSelectedCreatures().clear();
                _mapView.clearFloat();

            }
        } finally {
            cleanupLeftReleased();
            cleanupCommon();
        }
    }

    @Override
    protected void leftDragged_Move(final MouseEvent pe) {
        // Requires _creatureUnderLeftClick to be non-null, since it is dereferenced before any
        // check.
        _mouseEvent = pe;
        _isRightDragHappening = false;

        _mapView.clearFloat();

        final Point pCell = resolveLocation_Cell(pe,
                getApp().accessPreferences().accessBoolean("enforceMapBounds"));

        if (_creatureUnderLeftClick.hasMovement()) {
            // On the first drag event the last location is the path's start; after that it follows
            // the path's end.
            if (_lastLocation == null) {
                _lastLocation = _creatureUnderLeftClick.getMovement().accessStartOfPath();
            } else {
                _lastLocation = _creatureUnderLeftClick.getMovement().accessEndOfPath();
            }
        }

        if (pCell == null) {
            return;
        }
        _mapView.setCursor(new Cursor(Cursor.MOVE_CURSOR));

        Point origin = resolveOrigin(_creatureUnderLeftClick);
        Point destination = translateLocationByOffset(pCell);

        if (origin == null || destination == null) {
            return;
        }

        // One shared delta moves the whole group; origin (3,4) and pointer cell (5,4) give delta
        // (2,0).
        Point delta = new Point(destination.x - origin.x, destination.y
                - origin.y);

        accessMapView().accessApp()
                .accessUsername();

        Iterator<AbstractCreatureInPlay> i = _mapView
                .accessSelectedCreatures().iterator();
        while (i.hasNext()) {
            AbstractCreatureInPlay cip = i.next();
            if (!allowMove(cip)) {
                continue;
            }

            if (!cip.hasMovement()) {
                // Not allowed to move.
                continue;
            }

            if (_requests == null) {
                _requests = new ArrayList<String>();
            }
            // Key built by joining the UIN and the coordinates with no separators, added to
            // _requests for each creature moved.
            String dd = cip.getUIN() + "" + origin.getX() + ""
                    + origin.getY() + "" + destination.getX() + ""
                    + destination.getY() + "" + delta.getX() + ""
                    + delta.getY();
            _requests.add(dd);

            // Each creature's target is its own path end shifted by the delta, so the group keeps
            // its layout.
            destination = cip.getMovement().accessEndOfPath();
            destination.translate(delta.x, delta.y);

            // Only creatures with a UIN below 100000 are placed on the view here; the rest still
            // go through commitTransition.
            if (cip.getUIN() < 100000L) {
                _mapView.assignMobLocation(cip, destination);
                if (!cip.compareLocation(destination)) {
                    cip.setLocation(destination);
                }
            }
            // Called once for each creature moved, each time with the whole selection.
            commitTransition(_mapView.accessSelectedCreatures());
        }
        // Make sure float will be drawn
        _mapView.makeBufferDirty();
        _mapView.repaint();
        _mapView.refreshInstrumentDropBar();
    }

}
