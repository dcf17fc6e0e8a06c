/*
 * Targets a list of declared actions, with _actionIndex as the cursor. Mouse movement stores the
 * hovered cell in _targetLocation and refreshes the view; draw and updateDropBar read that cell to
 * show the vector and the distance. A left release builds a creature or cell target and passes it
 * to confirmTarget, which advances the cursor. When the cursor passes the end, confirmTarget sets
 * _defunct, so draw stops before accessAction would read past the array. updateDropBar writes to
 * the bar that buildDropBar stores.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.action.DeclaredCreatureAction;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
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

/**
 * Steps through the declared actions in order, one target click each: a creature, or the clicked
 * cell when no creature stands there. Each targeted action goes to the app; after the last one the
 * instrument cancels itself.
 */
public class MapInstrument_TargetAction extends MapInstrument_Default {
    private final AbstractApp _app;
    private final DeclaredCreatureAction[] _actions;

    /**
     * Index of the action waiting for a target; it equals _actions.length once every action has
     * one.
     */
    private int _actionIndex;
    /**
     * Null when the pointer is off the grid, and before the first mouse movement.
     */
    private Point _targetLocation;
    /**
     * Set once the last action is targeted, because _actionIndex then equals the length and
     * accessAction would throw.
     */
    private boolean _defunct;

    private MapInstrumentDropBar_Message _dropBar;

    public MapInstrument_TargetAction(AbstractApp app, final DeclaredCreatureAction[] actions) {
        // The super constructor gets the map view held by the app's map console.
        super(app.accessMapConsoleView().accessGenericMapView());
        this._app = app;
        this._actions = actions;
        this._actionIndex = 0;
        this._targetLocation = null;
        this._defunct = false;
    }

    @Override
    public String getName() {
        return "Target Action";
    }

    /**
     * Requires _actionIndex < _actions.length, or the array access throws.
     */
    private DeclaredCreatureAction accessAction() {
        return this._actions[this._actionIndex];
    }

    private static AbstractCreatureInPlay resolveActor(DeclaredCreatureAction action) {
        Object actor = null;
        if (action instanceof DeclaredCreatureAttack)
            actor = ((DeclaredCreatureAttack) action).getAttacker();
        else if (action instanceof DeclaredCreatureSkill)
            actor = ((DeclaredCreatureSkill) action).getActor();
        // Only attacks and skills yield an actor, and only when that actor is an
        // AbstractCreatureInPlay; otherwise null, and then no distance or vector is shown.
        return actor instanceof AbstractCreatureInPlay ? (AbstractCreatureInPlay) actor : null;
    }

    private static String formatName(DeclaredCreatureAction action) {
        if (action instanceof DeclaredCreatureAttack)
            return ((DeclaredCreatureAttack) action).formatName();
        if (action instanceof DeclaredCreatureSkill)
            return ((DeclaredCreatureSkill) action).getSkill().getName();
        // Any other action type gets the generic word.
        return "action";
    }

    @Override
    public void updateDropBar() {
        // Once every action is targeted there is no action left to describe.
        if (this._actionIndex >= this._actions.length)
            return;

        StringBuilder buf = new StringBuilder("Target for ").append(formatName(accessAction()));

        final AbstractCreatureInPlay actor = resolveActor(accessAction());
        // Off the grid the message ends in out of bounds; with no actor it names only the action,
        // as in Target for <name>.
        if (this._targetLocation == null) {
            buf.append(" | out of bounds");
        } else if (actor != null) {
            // Distance is measured from the actor's cell closest to the target, using the app's
            // setting for how diagonal steps count.
            final Point from = accessMapView().getCreatureCoordClosestToLocation(actor, this._targetLocation);
            final String range = accessMapView().accessApp().formatUnits(
                    MapObjectMovementModel.resolveDistance(from, this._targetLocation, this._app.accessCountDiagonalAsExtra()));
            buf.append(" | distance ").append(range);
        }

        this._dropBar.assignMessage(buf.toString());
    }

    @Override
    protected void leftPressedLogic(final MouseEvent me) {
    }

    @Override
    protected void leftReleasedLogic(final MouseEvent me) {
        final GenericMapView mapView = accessMapView();
        final Point location = resolveLocation_Cell(me, false);
        // A release outside the grid is ignored.
        if (location == null) return;

        // A creature standing on the cell takes precedence over the ground.
        final AbstractCreatureInPlay mob = (AbstractCreatureInPlay) mapView.accessMap().getCreature(location);
        final Target_Abstract target;
        if (mob != null) {
            target = new Target_CreatureInPlay(mob.getUIN(), this._app.accessGame());
        } else {
            if (!D20LF.Dlg.showConfirmation(mapView, "Target the ground?"))
                return;
            // The cell target records the map's name along with the coordinates.
            target = new Target_Cell(location.x, location.y, mapView.accessMap().getName());
        }

        confirmTarget(target);
    }

    private void confirmTarget(final Target_Abstract target) {
        DeclaredCreatureAction action = accessAction();
        action.setTarget(target);
        // The target is set before the app receives the action, so the app gets it already
        // targeted.
        this._app.recognizeAction(action);

        // With two actions, the first confirmation moves the index to 1 and updates the bar; the
        // second moves it to 2, marks the instrument defunct and cancels it.
        if (++this._actionIndex >= this._actions.length) {
            _defunct = true;
            cancelCurrentInstrument();
        } else
            updateDropBar();
    }

    private void update(final MouseEvent me) {
        // Stored even when null, so the drop bar and draw can show that the pointer is off the
        // grid; the view is refreshed on each move so the vector follows the pointer.
        this._targetLocation = resolveLocation_Cell(me, false);
        accessMapView().refresh();
    }

    @Override
    protected void mouseMovedLogic(final MouseEvent me) {
        update(me);
    }

    @Override
    protected void mouseDraggedLogic(final MouseEvent me) {
        update(me);
    }

    @Override
    public void draw(final Graphics2D g2, final GenericMapView mapView) {
        // Nothing is drawn off the grid or after the last action.
        if (this._targetLocation == null || this._defunct)
            return;

        final AbstractCreatureInPlay actor = resolveActor(accessAction());
        if (actor != null) {
            final Point from = mapView.getCreatureCoordClosestToLocation(actor, this._targetLocation);
            D20ImageEffects.drawTargetVector(g2, mapView, from, this._targetLocation);
        }
    }

    @Override
    public boolean cancel() {
        // The instrument may be replaced at any point, even with actions still untargeted.
        return true;
    }

    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        // Kept in _dropBar because updateDropBar writes its messages to it.
        return this._dropBar = new MapInstrumentDropBar_Message(this, true);
    }
}
