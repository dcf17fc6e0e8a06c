/*
 * DM-side map view that accepts drag-and-drop of roster creatures, creature templates and item
 * templates onto the map cell under the drop point. It also paints the fog-of-war mask in one of
 * several modes. The mode is picked from the PC-mask flag, the show-mask flag and the map tool
 * currently in use. A dirty flag marks when the floor mask needs repainting. Display flags for
 * damage, HP zero, status and gradients are read from preferences when the view is built, and the
 * assign methods can change them later.
 */
package com.calsatro.d20.dm.map;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.init.RosterMembersTransferable;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.item.ItemTemplateTransferable;
import com.calsatro.d20.common.map.ColorProvider;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.map.Tethered;
import com.calsatro.d20.common.map.instrument.MapInstrument_Abstract;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.creature.CreatureTemplateTransferable;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public final class DMMapView extends GenericMapView<DMMapModel> {
    private static final Logger lg = Logger.getLogger(DMMapView.class);
    /**
     * Translucent magenta overlay for easy fog of war; an alpha of 100 of 255 is about 39% opaque.
     */
    private static final Color FILL_EASY = new Color(235, 0, 235, 100);
    private boolean _showDamage;
    private boolean _showHPZero;
    private boolean _showStatus;
    private boolean _showDamageNumeric;
    private boolean _useGradients;
    /**
     * Colour rules for the DM's own mask view; _PCFillColor gives the mask as players would see
     * it.
     */
    private final FillColor _fillColor = new FillColor();
    private final PCFillColor _PCFillColor = new PCFillColor();

    private class Xfer extends TransferHandler {
        private Xfer() {
        }

        /**
         * Accepts a drop if any one offered flavor matches one of the three supported flavors.
         */
        public boolean canImport(TransferHandler.TransferSupport support) {
            for (DataFlavor flavor : support.getDataFlavors()) {
                if (RosterMembersTransferable.FLAVOR.equals(flavor))
                    return true;
                if (CreatureTemplateTransferable.FLAVOR.equals(flavor))
                    return true;
                if (ItemTemplateTransferable.FLAVOR.equals(flavor))
                    return true;
            }
            return false;
        }

        public boolean importData(TransferHandler.TransferSupport support) {
            if (!canImport(support))
                return false;
            Transferable goods = support.getTransferable();
            Point dropAt = support.getDropLocation().getDropPoint();
            // The cell may be null; each import method checks the location before placing anything
            // on a map.
            Point cell = getCellCoord(dropAt);
            try {
                // When several flavors are offered, roster members win over creature templates,
                // and creature templates win over item templates.
                if (goods.isDataFlavorSupported(RosterMembersTransferable.FLAVOR)) {
                    importFromRoster((ArrayList<Long>) goods.getTransferData(RosterMembersTransferable.FLAVOR), cell);
                } else if (goods.isDataFlavorSupported(CreatureTemplateTransferable.FLAVOR)) {
                    importNewCreature((CreatureTemplate) goods.getTransferData(CreatureTemplateTransferable.FLAVOR), cell);
                } else if (goods.isDataFlavorSupported(ItemTemplateTransferable.FLAVOR)) {
                    importNewItem((ItemTemplate) goods.getTransferData(ItemTemplateTransferable.FLAVOR), cell);
                }
                // The view redraws after any successful import; a failed import only beeps and
                // logs.
                DMMapView.this.makeBufferDirty();
                DMMapView.this.repaintFloor();
                DMMapView.this.refresh();
            } catch (Exception e) {
                D20Sound.beep();
                LoggingManager.warn(Xfer.class, "Failed to import: " + goods, e);
            }
            // This returns false on success as well as on failure.
            return false;
        }

        private DMMapModel accessMapNative() {
            return DMMapView.this.accessMap();
        }

        private void importNewItem(ItemTemplate template, Point location) {
            ItemInPlay newOne = new ItemInPlay(template);
            // Without a map or a cell the item is not placed, but the code below still refreshes
            // the view and sends the item on the channels.
            if (DMMapView.this.hasMap() && null != location) {
                accessMapNative().addItem(newOne, location);
            } else {
                D20Sound.beep();
            }
            DMMapView.this._dm.accessMapView().refresh();
            DMMapView.this._dm.accessChannels().sendItem(newOne);
        }

        private void importNewCreature(CreatureTemplate template, Point location) {
            // The template's transient references must be restored from the DM before it is turned
            // into a creature.
            template.restoreTransientReferences(DMMapView.this._dm);
            CreatureInPlay newOne;
            if (DMMapView.this.hasMap() && null != location) {
                boolean active = false;
                boolean visible = false;
                // A creature dropped on a map starts inactive and hidden, so the DM reveals it
                // later.
                newOne = DMMapView.this._dm.accessGameNative().addCreature(template, accessMapNative(), location, null, active);
                newOne.setVisible(visible);
            } else {
                newOne = new CreatureInPlay(template);
                DMMapView.this._dm.accessGameNative().addCreature(newOne);
            }
            // Each effect stashed for equipped gear gets the new creature as both caster and only
            // target; the creature then receives a copy of that list, so later changes to the
            // stash do not reach it.
            for (AppliedFeatureBehavior behavior : newOne.getTemplate().getStashForEquippedEffects()) {
                behavior.getFeatureBehaviorInProgress().setCasterUIN(newOne.getUIN());
                behavior.getFeatureBehaviorInProgress().assignTargets(new ArrayList<AbstractCreatureInPlay>() {{
                    add(newOne);
                }});
            }

            newOne.setAppliedFeatureBehaviorList(new ArrayList<>(newOne.getTemplate().getStashForEquippedEffects()));
            DMMapView.this._dm.accessGameNative().notifyPopulationChanged();
            DMMapView.this._dm.accessChannels().sendCreature(newOne);
        }

        private void importFromRoster(ArrayList<Long> UINs, Point location) {
            // A drop with no cell, or with no open map, takes the else branch below, which takes
            // the creatures off every map and puts them in limbo.
            DMMapModel map = (location != null) ? DMMapView.this.accessMap() : null;
            if (null != map) {
                for (AbstractCreatureInPlay mini : DMMapView.this._dm.accessCreatures(UINs)) {
                    // A creature already on this map is only moved; otherwise it is detached from
                    // its old map first.
                    if (!map.hasCreature(mini)) {
                        if (!mini.inLimbo()) {
                            Long mapUIN = mini.getMapUIN();
                            try {
                                DMMapModel oldMap = DMMapView.this._dm.accessMaps().getMapByUIN(mapUIN);
                                // Tethers are detached only when the map found really has the
                                // creature's map UIN.
                                if (oldMap.getUIN() == mini.getMapUIN())
                                    for (Tethered item : mini.getTethers())
                                        item.detach(oldMap);
                                mini.assignMap(null);
                                // The creature loses its map and gets a fresh movement model bound
                                // to it, so no movement state carries over from the old map.
                                MapObjectMovementModel movement = new MapObjectMovementModel();
                                mini.setMovement(null);
                                movement.assignMOB(mini);
                                mini.setMovement(movement);
                                oldMap.removeCreature((CreatureInPlay) mini);
                            } catch (IllegalArgumentException iae) {
                                DMMapView.lg.warn("Creature map was not open or found. Ignoring source map for move.");
                            }
                        }
                        map.addCreature((CreatureInPlay) mini, location);
                    } else {
                        mini.setLocation(location);
                    }
                    // Every creature handled is sent on the channels, whether it was moved or
                    // added.
                    DMMapView.this._dm.accessChannels().sendCreature((CreatureInPlay) mini);
                }
            } else {
                DMManyMapView maps = DMMapView.this._dm.accessMaps();
                for (AbstractCreatureInPlay mini : DMMapView.this._dm.accessCreatures(UINs)) {
                    maps.removeCreature((CreatureInPlay) mini);
                    mini.putInLimbo();
                    DMMapView.this._dm.accessChannels().sendCreature((CreatureInPlay) mini);
                }
            }
            // Population listeners are notified once per drop, not once per creature.
            DMMapView.this._dm.accessGameNative().notifyPopulationChanged();
        }
    }

    private static final String MSG_MASK_DISABLED = "Fog of War is active but is not displayed " + LAF.getAccText(JudgeHotKeys.Map.TOGGLE_FOW);
    private final DM _dm;
    private BufferedImage _imgMaskDisabled;
    private BufferedImage _bufferFloorMask;
    private boolean _bufferFloorMaskDirty;
    private boolean _showMask;
    private boolean _pcMask;

    public DMMapView(DM dm, DMMapConsoleView consoleView) {
        super(dm, dm.accessGameNative(), consoleView, false);
        this._dm = dm;
        this._showMask = true;
        this._pcMask = false;
        // 1x1 ARGB placeholder. The dirty flag makes the first paint rebuild it.
        this._bufferFloorMask = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        this._bufferFloorMaskDirty = true;
        setTransferHandler(new Xfer());
        buildContent();

        // Display flags are loaded from preferences once here; the assign methods below can change
        // them later.
        assignShowDamage(dm.accessPreferences().accessDamageReveal());
        assignShowDamageNumeric(dm.accessPreferences().accessBoolean("damageNumericReveal"));
        assignShowHPZero(dm.accessPreferences().accessBoolean("showHPZero"));
        assignShowStatus(dm.accessPreferences().accessBoolean("statusReveal"));
        assignUseGradients(dm.accessPreferences().accessBoolean("enableFOWUseGradients"));
    }

    public boolean toggleShowMask() {
        // Returns the new state, so a call on a shown mask returns false.
        return pokeShowMask(!this._showMask);
    }

    public boolean pokeShowMask(boolean show) {
        this._showMask = show;
        LoggingManager.info(DMMapView.class, "Show mask key toggled to " + this._showMask);
        repaint();
        return this._showMask;
    }

    public boolean togglePCMask() {
        return pokePCMask(!this._pcMask);
    }

    public boolean pokePCMask(boolean show) {
        this._pcMask = show;
        LoggingManager.info(DMMapView.class, "Show PC mask key toggled to " + this._pcMask);
        repaint();
        return this._pcMask;
    }

    public boolean isMaskShown() {
        return this._showMask;
    }

    public void assignShowDamage(String mode) {
        // Only the exact string "None" turns damage display off; any other value, including null,
        // turns it on.
        this._showDamage = !"None".equals(mode);
    }

    public void assignShowDamageNumeric(boolean isOn) {
        this._showDamageNumeric = isOn;
    }

    public void assignShowHPZero(boolean isOn) {
        this._showHPZero = isOn;
    }

    public void assignShowStatus(boolean isOn) {
        this._showStatus = isOn;
    }

    public void assignUseGradients(boolean isOn) {
        this._useGradients = isOn;
    }

    /**
     * Marks only the floor mask as dirty; makeBufferDirty also marks the parent's buffers.
     */
    public void makeBufferDirty_FloorMaskOnly() {
        this._bufferFloorMaskDirty = true;
    }

    public void makeBufferDirty() {
        this._bufferFloorMaskDirty = true;
        super.makeBufferDirty();
    }

    protected void paintMask(Graphics2D g2, Dimension sizeMap) {
        // PC-mask mode takes precedence over the other modes and returns early, so the dirty flag
        // stays set.
        if (this._pcMask) {
            if (!this._map.getFOWPolygons().isEmpty())
                paintPCMask(g2);
            return;
        }
        // With the mask hidden and no fog-of-war tool in use, a lite mask is drawn instead; while
        // the fog-of-war tool is in use, the full mask is drawn even when hidden.
        if (!this._showMask && !(accessInstrument() instanceof MapInstrument_FogOfWar)) {
            paintMaskDisabled(g2);
            return;
        }
        // The easy fog-of-war overlay is drawn even when there are no fog-of-war polygons.
        if (!this._map.getFOWPolygons().isEmpty())
            paintMaskEnabled(g2);
        if (this._map.hasEasyFOW())
            paintEasyFOW(g2, FILL_EASY);
        // Only this full-mask path clears the dirty flag.
        this._bufferFloorMaskDirty = false;
    }

    private final class PCFillColor implements ColorProvider {
        /**
         * A null polygon asks for the base colour, which paintPCMask uses for the easy fog-of-war
         * overlay.
         */
        public Color apply(Polygon p) {
            if (null == p)
                return (DMMapView.this._map).getMaskColor();
            // Polygons that are neither shadow nor visible get null instead of the mask colour.
            if (!p.isShadow() && !p.isVisible())
                return null;
            return (DMMapView.this._map).getMaskColor();
        }
    }

    private final class FillColor implements ColorProvider {
        public Color apply(Polygon p) {
            MapInstrument_Abstract _instrument = DMMapView.this.accessConsoleView().accessCurrentInstrument();
            // While the fog-of-war tool is in use, polygons are coloured by kind so they can be
            // edited; invisibility wins over wall, wall wins over mask, and mask wins over guide.
            if (null != _instrument && _instrument instanceof MapInstrument_FogOfWar) {
                if (!p.isVisible())
                    return D20LF.C.Map.invisible();
                if (p.isWall())
                    return D20LF.C.Map.wall();
                if (p.isMask())
                    return D20LF.C.Map.mask();
                return D20LF.C.Map.guide();
            }
            if (!p.isVisible()) {
                // A hidden mask polygon that is not a shadow is fully transparent; every other
                // polygon takes the fog colour.
                if (p.isMask() && !p.isShadow())
                    return new Color(0, 0, 0, 0);
                return D20LF.C.Map.fow();
            }
            return D20LF.C.Map.fow();
        }
    }

    protected void paintPCMask(Graphics2D g2) {
        LinkedList<Polygon> polys = this._map.getFOWPolygons();
        LinkedList<Light> lights = this._map.getLights();
        ShadowRender.getInstance();
        // The PC colour provider serves as both the fill and the segment colours, so players see
        // only the mask colour.
        ShadowRender.drawFOW(this._dm, g2, peekShadows(), polys, lights, this, this._PCFillColor, this._PCFillColor, false, false);
        paintEasyFOW(g2, this._PCFillColor.apply((Polygon) null));
        // With negative space hidden, the ceiling overlap is painted in the mask colour at an
        // alpha of 200.
        if (hasMap() && this._map.isHideNegativeSpace()) {
            Color maskColor = this._map.getMaskColor();
            paintCeilingOverlap(g2, this._map.getSize(), this._map.getFOWPolygons(), D20LF.C.withAlpha(maskColor, 200));
        }
    }

    private void paintMaskEnabled(Graphics2D g2) {
        LinkedList<Polygon> polys = this._map.getFOWPolygons();
        LinkedList<Light> lights = this._map.getLights();
        // The two calls differ only in the boolean flag, which is true while the fog-of-war tool
        // is in use.
        if (accessInstrument() instanceof MapInstrument_FogOfWar) {
            ShadowRender.getInstance();
            ShadowRender.drawFOW(this._dm, g2, peekShadows(), polys, lights, this, this._fillColor, Polygon.Types.segmentColorProvider(), true, false);
        } else {
            ShadowRender.getInstance();
            ShadowRender.drawFOW(this._dm, g2, peekShadows(), polys, lights, this, this._fillColor, Polygon.Types.segmentColorProvider(), false, false);
        }
        if (hasMap() && this._map.isHideNegativeSpace()) {
            Color maskColor = this._map.getMaskColor();
            paintCeilingOverlap(g2, this._map.getSize(), this._map.getFOWPolygons(), D20LF.C.withAlpha(maskColor, 200));
        }
    }

    private void paintMaskLite(Graphics2D g2) {
        LinkedList<Polygon> polys = this._map.getFOWPolygons();
        LinkedList<Light> lights = this._map.getLights();
        ShadowRender.getInstance();
        // The lite drawing path, used by paintMaskDisabled, when the mask is switched off outside
        // the fog-of-war tool.
        ShadowRender.drawFOWLite(g2, peekShadows(), polys, lights, this, this._fillColor, Polygon.Types.segmentColorProvider(), true, false);
        if (hasMap() && this._map.isHideNegativeSpace()) {
            Color maskColor = this._map.getMaskColor();
            paintCeilingOverlap(g2, this._map.getSize(), this._map.getFOWPolygons(), D20LF.C.withAlpha(maskColor, 200));
        }
    }

    private void paintMaskDisabled(Graphics2D g2) {
        paintMaskLite(g2);
    }

    public boolean isCreatureVisible(AbstractCreatureInPlay creature) {
        if (creature == null)
            return false;
        // Visibility is decided by the creature against the DM; a creature that is not a
        // CreatureInPlay raises ClassCastException.
        return ((CreatureInPlay) creature).determineIfCreatureIsVisible(this._dm);
    }

    public boolean isItemVisible(PublicItemInPlay item) {
        // Every item counts as visible on the DM's view.
        return true;
    }

    public void processASI(Graphics2D g2, AutoScalingImage asi) {
        // Images whose item is not visible are drawn translucent with a factor of 0.45 instead of
        // being skipped.
        if (!asi.determineIfItemIsVisible())
            GenericMapView.goTranslucent(g2, 0.45F);
    }

    public boolean showDamage() {
        return this._showDamage;
    }

    public boolean showDamageNumeric() {
        return this._showDamageNumeric;
    }

    public boolean showStatus() {
        return this._showStatus;
    }

    public boolean showHPZero() {
        return this._showHPZero;
    }

    protected boolean shouldDrawASI(AutoScalingImage asi) {
        // Images are drawn only while the image-scaler tool is the current instrument.
        return (accessInstrument() instanceof MapInstrument_ImageScaler);
    }

    public void repaintFloor() {
        // Only the floor mask is rebuilt; the parent's buffers stay valid.
        makeBufferDirty_FloorMaskOnly();
        repaint();
    }

    protected boolean paintMapBoundary() {
        return true;
    }
}
