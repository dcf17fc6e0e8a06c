/*
 * Lets the user pick up one or more creatures and drop them as a group on whichever map is showing
 * when they click, keeping their layout relative to one another. The constructor stores each
 * creature's offset from the first creature. Mouse moves and drags record the hovered cell, which
 * draw marks as a target. A left release detaches each creature from its origin map and channels,
 * adds it to the destination map at the clicked cell plus its offset, resends it, broadcasts the
 * map and dismisses this instrument. _creatures and _deltas are read in step, so entry i of each
 * belongs to the same creature.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.Tethered;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapInstrument_CreatureTransfer extends MapInstrument_Default {

    private final AbstractApp _dm;
    /**
     * Creatures being carried; every element is cast to CreatureInPlay, so any other type fails
     * with a ClassCastException.
     */
    private final List _creatures;
    /**
     * Last hovered cell, or null when the pointer resolves to no cell; draw paints a target only
     * while it is non-null.
     */
    private Point _mouseAt;
    /**
     * Offset of each creature from the first one's location, in the same order as _creatures.
     */
    private final ArrayList _deltas;

    /**
     * User selected a collection of creatures to transport to another map
     */
    public MapInstrument_CreatureTransfer(final AbstractApp dm,
                                          final List creatures) {
        super(dm.accessMapView());

        _dm = dm;
        _creatures = creatures;

        // The first creature is the reference point, so its offset is (0,0); creatures at (5,5)
        // and (7,4) give offsets (0,0) and (2,-1).
        _deltas = new ArrayList(_creatures.size());
        _deltas.add(new Point(0, 0));

        final Iterator it = creatures.iterator();
        // An empty list makes it.next() throw NoSuchElementException, so at least one creature is
        // required.
        CreatureInPlay cip = (CreatureInPlay) it.next();

        final Point reference = cip.getLocation();
        while (it.hasNext()) {
            cip = (CreatureInPlay) it.next();

            final Point p = cip.getLocation();
            _deltas.add(new Point(p.x - reference.x, p.y - reference.y));

            // Each creature after the first gets a fresh movement model bound to it; the first
            // keeps its current model.
            final MapObjectMovementModel movement = new MapObjectMovementModel();
            movement.assignMOB(cip);
            cip.setMovement(movement);
        }
    }

    /**
     * @param creature
     *            Table Top Creature
     */
    public MapInstrument_CreatureTransfer(final AbstractApp dm, final AbstractCreatureInPlay creature) {
        // Wraps a single creature in a list, so _deltas holds only (0,0) and the creature lands
        // exactly on the clicked cell; the creature must be a CreatureInPlay for the cast below.
        super(dm.accessMapView());

        _dm = dm;
        final List creatures = new ArrayList();
        creatures.add(creature);
        _creatures = creatures;

        _deltas = new ArrayList(_creatures.size());
        _deltas.add(new Point(0, 0));

        final Iterator it = creatures.iterator();
        CreatureInPlay cip = (CreatureInPlay) it.next();

        final Point reference = cip.getLocation();
        while (it.hasNext()) {
            cip = (CreatureInPlay) it.next();

            final Point p = cip.getLocation();
            _deltas.add(new Point(p.x - reference.x, p.y - reference.y));

            cip.getMovement().accessReturnPath().clear();
        }

    }

    // Reimplemented Methods
    @Override
    public String getName() {
        return "Creature Transfer";
    }

    @Override
    public boolean cancel() {
        // Cancelling is accepted unconditionally.
        return true;
    }

    // Mouse Callbacks
    @Override
    protected void leftPressedLogic(final MouseEvent pe) {
        // Nothing to do
    }

    @Override
    protected void leftReleasedLogic(final MouseEvent pe) {
        // A release that resolves to no cell does nothing, and the instrument stays active.
        Point mouseLoc = resolveLocation_Cell(pe, false);
        if (mouseLoc == null) {
            return;
        }

        // The destination is the view active at release time, which is the map the user switched
        // to after picking the creatures up.
        GenericMapView mapView = accessMapView(), mapViewDestination = mapView;
        DMMapModel mapDestination = (DMMapModel) mapViewDestination
                .accessMap();

        // ********************************************
        // 1.เลือก creatureทั้งหมดออกจาก แผนที่ปัจจุบัน
        // 2.ลบ creature ออกจาก แผนที่ปัจจุบัน และลำดับการต่อสู้ (Encounter)
        // 3.เพิ่ม creature ใน แผนที่ถัดไป และระบบ resend creature
        // ไปยังหน้าจอของ player
        // ********************************************
        Iterator it = _creatures.iterator();
        while (it.hasNext()) {
            CreatureInPlay cip = (CreatureInPlay) it.next();
            // A fresh movement model replaces any path the creature had before it leaves its map.
            MapObjectMovementModel delta = new MapObjectMovementModel();
            delta.assignMOB(cip);
            cip.setMovement(delta);

            // Creatures in limbo are skipped by the removal step and are only added to the
            // destination.
            if (!cip.inLimbo()) {

                try {

                    if (_dm instanceof DM) {

                        // The origin map is looked up by the creature's own map UIN, not by the
                        // view that is showing.
                        DMMapModel mapModel = ((DM) _dm)
                                .accessMaps().getMapByUIN(
                                        cip.getMapUIN());

                        // Retropulsion from origin map
                        mapModel.removeCreature(cip);

                        // Clear Template and Lights on creature if any.
                        for (Tethered tlm : cip.getTethers()) {
                            if (tlm instanceof Light) {
                                mapModel.getLights().remove(
                                        ((Light) tlm));
                            } else if (tlm instanceof MapMarker) {
                                mapModel.accessMarkers()
                                        .remove(
                                                ((MapMarker) tlm));
                            } else if (tlm instanceof MapTemplate) {
                                mapModel.getTemplates().remove(
                                        ((MapTemplate) tlm));

                            }
                        }

                        ((DM) _dm).accessChannels()
                                .deleteCreature(cip);
                    }
                } catch (Exception ex) {
                    // A failed removal is only logged; the loop goes on and the creature is still
                    // added to the destination map.
                    LoggingManager.severe(MapInstrument_CreatureTransfer.class,"Failed to remove creature: "+ cip + " from map: "+cip.getMapName());
                }

            }

            // Injection into updated mapDestination
            mapDestination.addCreature(cip, new Point(0, 0));
        }

        // Creature Injection
        Iterator creatures = _creatures.iterator();
        // Walks _deltas in step with _creatures; with a click at (10,10), an offset of (2,-1)
        // places that creature at (12,9).
        it = _deltas.iterator();
        while (creatures.hasNext()) {
            CreatureInPlay cip = (CreatureInPlay) creatures.next();
            // A new Point each pass, so translating it never shifts mouseLoc for the creatures
            // that follow.
            Point locationCalculated = new Point(mouseLoc);
            Point deltas = (Point) it.next();

            locationCalculated.translate(deltas.x, deltas.y);

            // Disable movement
            if (cip.hasMovement()) {
                cip.setMovement(null);
            }

            mapViewDestination.assignMobLocation(cip, locationCalculated);

            if (_dm instanceof DM) {
                ((DM) _dm).accessChannels()
                        .sendCreature(cip);
            }

        }

        // *******************Creatures injected into mapDestination*****************
        // Propulsive update of creatures and map information
        // ********************************************
        _dm.broadcastMap(false, false);

        // The buffer is dirtied before repainting so the floor is redrawn with the creatures in
        // their new places.
        mapViewDestination.makeBufferDirty();
        mapViewDestination.repaintFloor();
        mapViewDestination.refresh();
        // The instrument removes itself after a single drop and clears the selection, so another
        // transfer needs a new instance.
        mapViewDestination.accessApp().accessMapConsoleView().dismissCurrentInstrument(this);
        mapViewDestination.accessSelectedCreatures().clear();


    }

    @Override
    protected void mouseMovedLogic(final MouseEvent pe) {
        // Stores the hovered cell and repaints the instrument layer so the target follows the
        // pointer.
        _mouseAt = resolveLocation_Cell(pe, false);

        final GenericMapView mapView = accessMapView();

        // Make sure float will be drawn
        mapView.repaint_Instrument();
    }

    @Override
    protected void mouseDraggedLogic(final MouseEvent pe) {
        // Dragging tracks the target exactly as plain movement does.
        _mouseAt = resolveLocation_Cell(pe, false);

        final GenericMapView mapView = accessMapView();

        mapView.repaint_Instrument();
    }

    // Reimplemented Interface
    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        final MapInstrumentDropBar_Message bar = new MapInstrumentDropBar_Message(
                this, true);

        bar.assignMessage("Change to map and click to drop creature(s)");

        return bar;
    }

    @Override
    public void draw(final Graphics2D g2, final GenericMapView mapView) {
        if (_mouseAt != null) {
            // The target is drawn on the cell under the pointer, which is where the first creature
            // will land.
            D20ImageEffects.drawTarget(g2, mapView, _mouseAt);
        }
    }
}
