/*
 * Lets the user pick a map target for each of several declared attacks, taken in array order.
 * Mouse movement stores the hovered cell and refreshes the view. draw then shows a vector from the
 * current attacker to that cell, and updateDropBar shows the attack's to-hit text, its name and
 * the range. A left release on a creature, or on an empty cell after confirmation, hands a target
 * to the current attack and to the app and advances the index. After the last attack the
 * instrument marks itself defunct and cancels itself.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_Cell;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class MapInstrument_TargetAttack extends MapInstrument_Default {
    private final AbstractApp _app;

    /**
     * Index of the attack still awaiting a target; it reaches _attacks.length once every attack
     * has one, and from then on accessAttack must not be called.
     */
    private int _attackIndex;
    private final DeclaredCreatureAttack[] _attacks;
    private Point _targetLocation;
    /**
     * Set once all attacks are targeted, so that draw stops reading the current attack.
     */
    private boolean _defunct;

    private MapInstrumentDropBar_Message _dropBar;

    public MapInstrument_TargetAttack(AbstractApp app, final DeclaredCreatureAttack[] attacks) {
        super(app.accessMapConsoleView().accessGenericMapView());
        this._app = app;
        this._attackIndex = 0;
        this._attacks = attacks;
        this._targetLocation = null;
        this._defunct = false;
    }

    @Override
    public String getName() {
        return "Target Attack";
    }

    private DeclaredCreatureAttack accessAttack() {
        return this._attacks[this._attackIndex];
    }

    @Override
    public void updateDropBar() {
        // Guards the finished state, where accessAttack would index past the end of the array.
        if (this._attackIndex >= this._attacks.length)
            return;

        StringBuffer buf = new StringBuffer(accessAttack().formatToHit(_app));
        buf.append(" ").append(accessAttack().formatName());

        if (this._targetLocation != null) {
            final AbstractCreatureInPlay attacker = accessAttack().getAttacker();

            // Range is measured from the attacker's coordinate that the map view reports as
            // closest to the hovered cell, not from one fixed anchor.
            final Point attackFrom = accessMapView().getCreatureCoordClosestToLocation(
                    attacker,
                    this._targetLocation
            );

            final String range = this.accessMapView().accessApp().formatUnits(
                    MapObjectMovementModel.resolveDistance(attackFrom, this._targetLocation, this._app.accessCountDiagonalAsExtra())
            );
            buf.append(" | distance ").append(range);
        } else {
            // A null location means the last mouse position resolved to no cell.
            buf.append(" | out of bounds");
        }

        this._dropBar.assignMessage(buf.toString());
    }

    /**
     * Presses are ignored; the target is chosen on release.
     */
    @Override
    protected void leftPressedLogic(final MouseEvent me) {
    }

    @Override
    protected void leftReleasedLogic(final MouseEvent me) {
        final GenericMapView mapView = this.accessMapView();
        final Point location = this.resolveLocation_Cell(me, false);
        if (location == null) return;

        final AbstractCreatureInPlay mob = (AbstractCreatureInPlay) mapView.accessMap().getCreature(location);
        final Target_Abstract target;
        if (mob != null) {
            // Targeting the attacker itself needs confirmation, and declining returns before the
            // index advances, so the same attack stays current.
            if (mob.matches(accessAttack().getAttacker()))
                if (!D20LF.Dlg.showConfirmation(mapView, "Attack self?"))
                    return;

            target = new Target_CreatureInPlay(mob.getUIN(), this._app.accessGame());
        } else {
            // With no creature in the cell, the attack goes to the cell itself only after the user
            // confirms.
            if (!D20LF.Dlg.showConfirmation(mapView, "Attack the ground?"))
                return;

            target = new Target_Cell(location.x, location.y, mapView.accessMap().getName());
        }

        this.confirmTarget(target);
    }

    private void confirmTarget(final Target_Abstract target) {
        DeclaredCreatureAttack attack = this.accessAttack();
        attack.setTarget(target);
        this._app.recognizeAttack(attack);

        // Example with two attacks: the first confirmed target moves the index from 0 to 1 and
        // refreshes the drop bar for attack 1. The second moves it to 2, which equals the length,
        // so the instrument goes defunct and cancels.
        if (++this._attackIndex >= this._attacks.length) {
            _defunct = true;
            cancelCurrentInstrument();
        } else
            updateDropBar();
    }

    private void update(final MouseEvent me) {
        this._targetLocation = this.resolveLocation_Cell(me, false);
        this.accessMapView().refresh();
    }

    @Override
    protected void mouseMovedLogic(final MouseEvent me) {
        this.update(me);
    }

    @Override
    protected void mouseDraggedLogic(final MouseEvent me) {
        this.update(me);
    }

    @Override
    public void draw(final Graphics2D g2, final GenericMapView mapView) {
        if (this._targetLocation != null
                && !this._defunct) {
            final AbstractCreatureInPlay attacker = accessAttack().getAttacker();

            final Point attackFrom = mapView.getCreatureCoordClosestToLocation(
                    attacker,
                    this._targetLocation
            );

            D20ImageEffects.drawTargetVector(
                    g2, mapView, attackFrom, this._targetLocation);
        }
    }

    @Override
    public boolean cancel() {
        return true;
    }

    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        return this._dropBar = new MapInstrumentDropBar_Message(this, true);
    }

}
