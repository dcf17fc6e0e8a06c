/*
 * Shows the pending fog-of-war reveal requests held by a FogOfWarActivityMonitor, one row per hit
 * with the creature, the polygon name and buttons to view, allow or dismiss that request. The rows
 * and the monitor's hit list are kept in step: each time a row is removed its hit is removed too,
 * and when the list becomes empty the whole decision is discarded, which clears the monitor.
 * Allowing one row sets that polygon invisible, refreshes the map and drops the other rows for the
 * same polygon. "Allow All" does the same for every listed polygon, broadcasts the change when the
 * role is gm, and clears the monitor.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.TargetedCreature;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.decision.DemandCreatureAction;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.map.SpaceMap;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.dm.map.DMMapView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;

final class DecisionVC_FogOfWarAutoPrompt extends DecisionVC {
    /**
     * Shared state: its _hits list is read when the body is built and is changed by the row
     * actions; its _dm gives access to the map, the consoles and the channels.
     */
    private final FogOfWarActivityMonitor _monitor;

    DecisionVC_FogOfWarAutoPrompt(FogOfWarActivityMonitor monitor) {
        super("Fog of War Reveal Requests");
        this._monitor = monitor;
    }

    /**
     * One row per hit. Its parent is the grid built in buildContent_Body, so every sibling is a
     * HitArea, and the cast in CommitAction depends on that.
     */
    private class HitArea extends JComponent {
        private final FogOfWarActivityMonitor.Hit _hit;

        private HitArea(FogOfWarActivityMonitor.Hit hit) {
            this._hit = hit;
            // Pressing the creature badge runs a DemandCreatureAction for the hit's mob.
            TargetedCreature creature = new TargetedCreature(hit._mob, new TargetedCreature.Provider() {
                @Override
                public AbstractApp peekApp() {
                    return DecisionVC_FogOfWarAutoPrompt.this._monitor._dm;
                }

                @Override
                public ActionListener buildPressAction() {
                    return new DemandCreatureAction(DecisionVC_FogOfWarAutoPrompt.this._monitor._dm, HitArea.this._hit._mob);
                }
            });
            creature.setCursor(LAF.HAND_CURSOR);
            JLabel label = LAF.Label.left(hit._polygon.getName());
            label.setCursor(LAF.HAND_CURSOR);
            class DemandPolygon extends AbstractAction {
                DemandPolygon() {
                    putValue(SHORT_DESCRIPTION, "Center the map over this region");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    MapInstrument_FogOfWar fowInstrument = DecisionVC_FogOfWarAutoPrompt.this._monitor._dm.peekFowInstrument();
                    DecisionVC_FogOfWarAutoPrompt.this._monitor._dm.accessMapConsoleView().assignInstrument(fowInstrument);
                    fowInstrument.pokeSelectedPolygons(Collections.singletonList(HitArea.this._hit._polygon));
                    GenericMapView<?> mapView = DecisionVC_FogOfWarAutoPrompt.this._monitor._dm.accessMapView();
                    mapView.demandFoWPolygon(HitArea.this._hit._polygon);
                    // The bounds come from rendering the polygon with a trivial space map. For
                    // example, a center of (100.7, 50.2) gives a 2x2 footprint at (99, 49).
                    Rectangle2D bounds = ShadowRender.buildPolygon(HitArea.this._hit._polygon, new SpaceMap.Trivial()).getBounds();
                    Point2D.Double offset = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
                    Rectangle footprint = new Rectangle((int) offset.getX() - 1, (int) offset.getY() - 1, 2, 2);
                    mapView.scheduleAnimation(new MapAnimation_Focus(footprint, Color.RED), 1500);
                }
            }
            DemandPolygon demandPolygon = new DemandPolygon();
            // Makes the name label act like a button that shares its action with the view button
            // below.
            new ButtonMimicAdapter(label, demandPolygon);
            PanelFactory.fixWidth(label, 140);
            JComponent areaE = Box.createHorizontalBox();
            areaE.add(LAF.Button.png("viewHandout", demandPolygon));
            areaE.add(Box.createHorizontalStrut(2));
            areaE.add(LAF.Button.ok(new CommitAction()));
            areaE.add(Box.createHorizontalStrut(2));
            areaE.add(LAF.Button.cancel(new CancelAction()));
            setLayout(new BorderLayout(2, 0));
            add(creature, BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
            add(areaE, BorderLayout.EAST);
        }

        private class CommitAction extends AbstractAction {
            private CommitAction() {
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The polygon is changed and the map refreshed before any rows are removed, so the
                // display is updated even when the last row goes and the decision is discarded.
                HitArea.this._hit._polygon.setVisible(false);
                DecisionVC_FogOfWarAutoPrompt.this.refresh();
                // The parent is captured first because selfDestruct may remove this row, after
                // which getParent would no longer return the grid.
                Container parent = HitArea.this.getParent();
                HitArea.this.selfDestruct();
                // Drop every other request for the same polygon, since it is now revealed.
                for (Component comp : parent.getComponents()) {
                    HitArea area = (HitArea) comp;
                    if (area._hit._polygon == HitArea.this._hit._polygon) {
                        DecisionVC_FogOfWarAutoPrompt.this._monitor._hits.remove(area._hit);
                        parent.remove(area);
                    }
                }
                // Passes false because this row was already dropped by selfDestruct; the call
                // still discards the decision if these removals emptied the hit list.
                HitArea.this.validateOrDiscard(false);
            }
        }

        private class CancelAction extends AbstractAction {
            private CancelAction() {
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                HitArea.this.selfDestruct();
            }
        }

        /**
         * Removes this hit from the monitor and then either removes the row or discards the whole
         * prompt.
         */
        private void selfDestruct() {
            DecisionVC_FogOfWarAutoPrompt.this._monitor._hits.remove(this._hit);
            validateOrDiscard(true);
        }

        /**
         * An empty hit list discards the decision rather than showing an empty list; otherwise the
         * view is revalidated so the grid closes the gap left by the row.
         */
        private void validateOrDiscard(boolean removeThis) {
            if (DecisionVC_FogOfWarAutoPrompt.this._monitor._hits.isEmpty()) {
                DecisionVC_FogOfWarAutoPrompt.this.doClick_Discard();
            } else {
                if (removeThis) {
                    getParent().remove(this);
                }
                JComponent view = DecisionVC_FogOfWarAutoPrompt.this.getView();
                view.validate();
                view.repaint();
            }
        }
    }

    @Override
    protected JComponent buildContent_Body() {
        JComponent area = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
        area.setBorder(D20LF.Brdr.padded(2));
        for (FogOfWarActivityMonitor.Hit hit : this._monitor._hits) {
            area.add(new HitArea(hit));
        }
        area = PanelFactory.newHuggingPanelN(area);
        // Past HEIGHT pixels, the list scrolls inside a box fixed at that height.
        if (area.getPreferredSize().height > HEIGHT) {
            area = LAF.Area.sPane(area, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            PanelFactory.fixHeight(area, HEIGHT);
        }
        return area;
    }

    @Override
    protected String commitActionName() {
        return "Allow All";
    }

    @Override
    protected JButton buildCommitButton(Action action) {
        return LAF.Button.common(action);
    }

    /**
     * Marks the map buffer dirty before repainting the floor, refreshes the fog console table,
     * then broadcasts the map.
     */
    private void refresh() {
        this._monitor._dm.peekFowConsole();
        DMMapView mapView = this._monitor._dm.accessMapViewNative();
        mapView.makeBufferDirty();
        mapView.repaintFloor();
        this._monitor._dm.peekFowInstrument()._console.refreshTable();
        this._monitor._dm.broadcastMap(false, false);
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
        // A polygon named by several hits is added once per hit, so the list can hold duplicates.
        ArrayList<Polygon> polys = new ArrayList<>();
        for (FogOfWarActivityMonitor.Hit hit : this._monitor._hits) {
            hit._polygon.setVisible(false);
            polys.add(hit._polygon);
        }
        // Only the gm role sends the visibility change over the channels; any other role updates
        // locally and refreshes.
        if (this._monitor._dm.accessRole().equalsIgnoreCase("gm")) {
            this._monitor._dm.accessChannels().broadcastFOWVisibilityChanged(polys, this._monitor._dm.accessUsername());
        }
        refresh();
        // The monitor is cleared only after the refresh, because the loop above reads its hits.
        this._monitor.clear();
    }

    @Override
    public void discard() {
        this._monitor.clear();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public boolean wantsToReplace(DecisionVC otherDecision) {
        return otherDecision instanceof DecisionVC_FogOfWarAutoPrompt;
    }

    /**
     * Height in pixels beyond which the request list scrolls.
     */
    private static final int HEIGHT = 300;
}
