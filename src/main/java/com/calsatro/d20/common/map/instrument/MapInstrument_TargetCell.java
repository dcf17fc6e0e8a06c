/*
 * Marks the map cell under the cursor and turns left-button releases on creatures into target
 * notifications. Moves and drags both update the hovered cell and repaint the instrument layer for
 * draw. A release on a cell holding a creature wraps it in a creature target and notifies the
 * app's declare-target broadcaster, either declaring that target or signalling a double click.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class MapInstrument_TargetCell extends MapInstrument_Default {
    /**
     * The last cell under the cursor, or null when the pointer resolved to no cell; only draw
     * reads it.
     */
    private Point _cursorAt;

    public MapInstrument_TargetCell(GenericMapView mapView) {
        super(mapView);
    }

    @Override
    public String getName() {
        return "Target Cell";
    }

    @Override
    protected void leftPressedLogic(final MouseEvent me) {
        //Don't defer to Default
    }

    @Override
    protected void leftReleasedLogic(final MouseEvent me) {
        final Point location = resolveLocation_Cell(me, false);
        if (location == null)
            return;

        final AbstractCreatureInPlay creature = (AbstractCreatureInPlay) accessMapView().accessMap().getCreature(location);
        // Empty cells produce no notification, so only creatures can be declared as targets here.
        if (creature == null)
            return;

        final AbstractApp app = accessMapView().accessApp();
        final Target_CreatureInPlay target = new Target_CreatureInPlay(creature.getUIN(), app.accessGame());

        // Swing counts successive clicks, so a double click first declares the target with count 1
        // and then sends the double-click notice with count 2; counts of 3 or more do nothing.
        if (me.getClickCount() == 1)
            app.accessBroadcaster_DeclareTarget().notifyListeners_DeclareTarget(target);

        else if (me.getClickCount() == 2)
            app.accessBroadcaster_DeclareTarget().notifyListeners_DoubleClick();
    }

    @Override
    protected void mouseMovedLogic(final MouseEvent me) {
        this._cursorAt = this.resolveLocation_Cell(me, false);
        this.accessMapView().repaint_Instrument();
    }

    @Override
    protected void mouseDraggedLogic(final MouseEvent me) {
        this.mouseMovedLogic(me);
    }

    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        final MapInstrumentDropBar_Message dropBar = new MapInstrumentDropBar_Message(this, true);
        dropBar.assignMessage("Click target creature(s)");
        return dropBar;
    }

    @Override
    public boolean cancel() {
        return true;
    }

    @Override
    public void draw(final Graphics2D g2, final GenericMapView mapView) {
        if (this._cursorAt != null) {
            D20ImageEffects.drawTarget(g2, mapView, this._cursorAt);
        }
    }

}
