/*
 * Builds and runs a modal Swing dialog for editing an open DMMapModel: grid, canvas and mask
 * colors, an optional resize, grid style, the exploration and global-grid flags, and the
 * background, weather and overlay URIs with their floor shift and warp offsets. The constructor
 * seeds pending colors from the map, and buildContent assembles the color area, the ResizeArea, a
 * fog-of-war region readout and the layer fields, then fills those fields from the map. Most edits
 * wait in fields and widgets until recognizePressedOK writes them to the map, resizes through
 * MapResizer, refreshes the tabletop and map view, updates open map memory and broadcasts the map.
 * The grid style toggles are the exception and write to the map as soon as they are pressed.
 * showModifyMapWRP opens the dialog for a given map, and attachEditButton places a button built
 * from dm's EditMapPropertiesAction below an existing area.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.common.options.Console_OptionsContent_Rules;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.MapResizer;
import com.calsatro.d20.dm.map.instrument.fow.MapFlooder;
import com.calsatro.d20.laf.ComponentProvider;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**********************************************************************************
 * Dialog for editing the properties of an open map: colors, size, grid style
 * and URI layers.
 **********************************************************************************/
public final class MapPropertiesWRP extends D20OKCancelReadyPanel {
    private final DM _dm;

    private final DMMapModel _map;

    /**
     * Shared color picker whose three applicators (grid, canvas, mask) report each choice back
     * into the pending color fields below.
     */
    private CreateImageBasedMapWRP.MapColorArea _areaColor;

    /**
     * Pending colors. The pickers write here, and the map receives them only in
     * recognizePressedOK, so Cancel leaves the map's colors untouched.
     */
    private Color _colorGrid, _colorCanvas, _colorMask;

    private String _segments;

    private ResizeArea _areaResize;

    /**
     * Layer widgets. All are created in buildContent_Layers, so nothing may read them before that
     * method has run.
     */
    private JTextField _background, _overlay, _weather, _xdim, _ydim, _wxdim, _wydim, _opacity, _upc;
    private JCheckBox _explorationModeCheck, _useGlobalGrid;

    /**
     * Labels indexed in step with the values {1, 10} used by ResizeArea: index 0 pairs "Snap" with
     * 1 and index 1 pairs "Free" with 10. Both arrays must keep the same order.
     */
    private static String[] _movementModes = { "Snap", "Free" };

    /**
     * Private, so instances are made only inside this class. Colors are copied before buildContent
     * because the color applicators and recognizePressedOK rely on these fields holding the map's
     * current values when the user changes nothing.
     */
    private MapPropertiesWRP(DM dm, DMMapModel map) {
        this._dm = dm;
        this._map = map;

        _colorGrid = map.getGridColor();
        _colorCanvas = map.getCanvasColor();
        _colorMask = map.getMaskColor();

        setResizable(true);
        setMinimumSize(new Dimension(360, 620));
        buildContent();
    }

    /**
     * Order matters here: buildContent_Layers must create the URI and offset fields before the
     * map's stored values are copied into them below.
     */
    private void buildContent() {
        this._areaColor = new CreateImageBasedMapWRP.MapColorArea(new GridColorUpdater(),
                new CanvasColorUpdater(), new MaskColorUpdater());

        this._areaResize = new ResizeArea();

        JComponent areaS = LAF.Area.clear(new BorderLayout(0, 2));
        areaS.add(LAF.Area.Floating.horizontal(this._areaResize), BorderLayout.NORTH);
        areaS.add(buildContent_FoWStressLevel(), BorderLayout.CENTER);
        areaS.add(this.buildContent_Layers(), BorderLayout.SOUTH);

        // Empty or null URLs leave the field blank. Otherwise the full URL is also set as the
        // tooltip so that long values stay readable.
        if (this._map.peekURL() != null && !this._map.peekURL().equals("")) {
            this._background.setText(this._map.peekURL());
            this._background.setToolTipText(this._map.peekURL());
        }
        if (this._map.peekWeatherURL() != null && !this._map.peekWeatherURL().equals("")) {
            this._weather.setText(this._map.peekWeatherURL());
            this._weather.setToolTipText(this._map.peekWeatherURL());
        }
        if (this._map.peekOverlayURL() != null && !this._map.peekOverlayURL().equals("")) {
            this._overlay.setText(this._map.peekOverlayURL());
            this._overlay.setToolTipText(this._map.peekOverlayURL());
        }
        if (this._map.peekFloorURLOffset() != null) {
            this._xdim.setText(String.valueOf(this._map.peekShiftURLOffset().x));
            this._ydim.setText(String.valueOf(this._map.peekShiftURLOffset().y));
        }
        // Warp offsets are copied only when the map has one. Otherwise both fields keep the "0"
        // given when they were created.
        if (this._map.peekWarpURLOffset() != null) {
            this._wxdim.setText(String.valueOf(this._map.peekWarpURLOffset().x));
            this._wydim.setText(String.valueOf(this._map.peekWarpURLOffset().y));
        }

        setBorder(D20LF.Brdr.padded(4));
        setLayout(new BorderLayout(0, 2));
        add(_areaColor, BorderLayout.NORTH);
        add(areaS, BorderLayout.SOUTH);
        // Modal, so the user must press OK or Cancel before returning to the tabletop.
        setModal(true);

    }

    private JComponent buildContent_GridResolution() {

        final JLabel label = LAF.Label.common("Segments per Unit");

        JComponent areaR = LAF.Area.clear(new GridLayout(1, 1, 0, 0));

        final JComboBox comboUnitResolution = D20LF.Spcl
                .combo(Console_OptionsContent_Rules.UNIT_RESOLUTION);

        double selected = this._dm.accessMapView().getSegmentation();


        if (selected <= 0.0
                && selected > Integer.valueOf((String) _dm.accessPreferences()
                .accessObject("maxSegmentation"))) {
            selected = Double.valueOf((String) _dm.accessPreferences().accessObject("unitResolution"));
        }

        comboUnitResolution.setSelectedIndex(((int) selected) - 1);

        comboUnitResolution.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                int selected = comboUnitResolution.getSelectedIndex() + 1;

                MapPropertiesWRP.this._dm.accessMapView().setSegmentation(
                        selected);
                MapPropertiesWRP.this._dm.savePreferences();
            }

        });

        ((JLabel) comboUnitResolution.getRenderer())
                .setHorizontalAlignment(JLabel.CENTER);

        areaR.add(label, Integer.valueOf(1), 0);
        areaR.add(comboUnitResolution, Integer.valueOf(1), 1);

        return areaR;
    }

    /**
     * Creates the URI fields and the two offset rows and returns them stacked in one column. The
     * 14-row grid matches the fourteen components added below: two checkboxes, the warning label
     * and text, three label/field pairs and two label/row pairs.
     */
    private JComponent buildContent_Layers() {

        final JLabel backgroundLabel = LAF.Label.common("Background URI");
        this._background = LAF.Text.field();
        final JLabel overlayLabel = LAF.Label.common("Overlay URI");
        this._overlay = LAF.Text.field();
        final JLabel weatherLabel = LAF.Label.common("Weather URI");
        this._weather = LAF.Text.field();


        final JLabel offsetLabel = LAF.Label.common("Offset URI Floor");

        JComponent areaOffset = LAF.Area.clear(new GridLayout(1, 4, 0, 0));
        JLabel xLabel = LAF.Label.common("Horizontal");
        // Integer fields start at "0" and are overwritten by buildContent when the map has stored
        // offsets.
        this._xdim = D20LF.T.fieldAnyInt("0", D20LF.F.common().getSize());

        JLabel yLabel = LAF.Label.common("Vertical");
        this._ydim = D20LF.T.fieldAnyInt("0", D20LF.F.common().getSize());

        areaOffset.add(xLabel);
        areaOffset.add(this._xdim);
        areaOffset.add(yLabel);
        areaOffset.add(this._ydim);

        final JLabel warpLabel = LAF.Label.common("Warp URI Floor");

        JComponent warpArea = LAF.Area.clear(new GridLayout(1, 4, 0, 0));
        JLabel wxLabel = LAF.Label.common("Horizontal");
        this._wxdim = D20LF.T.fieldAnyInt("0", D20LF.F.common().getSize());

        JLabel wyLabel = LAF.Label.common("Vertical");
        this._wydim = D20LF.T.fieldAnyInt("0", D20LF.F.common().getSize());

        JLabel WarningLabel = LAF.Label.common("- Warning -");

        JTextArea warningText = LAF.Text.area();
        warningText.setText("Each URI you add here will impact the overall map rendering performance.");
        warningText.setSize(300, 40);
        warningText.setEditable(false);

        warpArea.add(wxLabel);
        warpArea.add(this._wxdim);
        warpArea.add(wyLabel);
        warpArea.add(this._wydim);

        final JComponent areaR = LAF.Area.clear(new GridLayout(14, 1, 2, 2));

        this._explorationModeCheck =
                new JCheckBox("Use Exploration Mode with Advanced FOW");
        this._explorationModeCheck.setToolTipText("[WIP] Exploration mode currently provides a local reset for each connected client. To reset explored visibility, press the END key. This mode is reset on load.");
        this._explorationModeCheck
                .setSelected(this._map.isUseExplorationMode());
        // The warning only appears when the box is being ticked, not when it is cleared. The map's
        // flag itself changes only on OK.
        this._explorationModeCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (((JCheckBox) e.getSource()).isSelected()) {
                    D20LF.Dlg
                            .showInfo(
                                    _dm.accessTabletop(),
                                    "Exploration mode is still experimental and is missing a save facility between sessions. \n\n"
                                            +
                                            "This means that when you close an open map, or the application entirely, when you reload, the explored mask will be recalculated based on the current light placement.\n\n"
                                            +
                                            "We are including the feature before the save function is ready because it is still useful in it's current form.\n\n"
                                            +
                                            "Just be aware that the explored track will reset!\n\n" +
                                            "Usage: You can manually reset the explored region by pressing the END key on your keyboard");
                }
            }
        });

        areaR.add(this._explorationModeCheck);

        this._useGlobalGrid = new JCheckBox("Use Global Grid");
        this._useGlobalGrid.setToolTipText("Enables a full map view grid. Use cautiously as this can reveal map boundaries to your players.");
        this._useGlobalGrid
                .setSelected(this._map.isUseGlobalGrid());
        this._useGlobalGrid.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

        areaR.add(this._useGlobalGrid);

        areaR.add(WarningLabel);
        areaR.add(warningText);
        areaR.add(weatherLabel);
        areaR.add(this._weather);
        areaR.add(overlayLabel);
        areaR.add(this._overlay);
        areaR.add(backgroundLabel);
        areaR.add(this._background);
        areaR.add(offsetLabel);
        areaR.add(areaOffset);
        areaR.add(warpLabel);
        areaR.add(warpArea);
        return areaR;
    }

    /**
     * Reads the map's fog-of-war region count from MapFlooder and shows it as "N Fog War Regions
     * (status)" next to a 16x16 square filled with the stress color. Text is placed left of the
     * icon.
     */
    private JComponent buildContent_FoWStressLevel() {
        final MapFlooder.StressLevel stressLevel = MapFlooder
                .resolveStressLevel(this._map);
        JLabel status = LAF.Label.common(Integer.toString(stressLevel.num)
                + " Fog War Regions (" + stressLevel.status + ')');

        status.setIcon(new ImageIcon(JAdvImageFactory.newFilled(16, 16,
                stressLevel.color)));
        status.setHorizontalTextPosition(JLabel.LEFT);

        JComponent areaR = LAF.Area.clear(new GridLayout(1, 1, 0, 0));

        areaR.add(status);
        return areaR;
    }

    /**
     * Forwards picks into _colorGrid instead of the map. initialColor gives the picker its
     * starting value from the map.
     */
    private class GridColorUpdater implements
            CreateImageBasedMapWRP.MapColorArea.ColorApplicator {
        @Override
        public void applyColor(Color _colorGrid) {
            MapPropertiesWRP.this._colorGrid = _colorGrid;
        }

        @Override
        public Color initialColor() {
            return MapPropertiesWRP.this._map.getGridColor();
        }
    }

    /**
     * Same pattern as GridColorUpdater, applied to the canvas color.
     */
    private class CanvasColorUpdater implements
            CreateImageBasedMapWRP.MapColorArea.ColorApplicator {
        @Override
        public void applyColor(Color _colorCanvas) {
            MapPropertiesWRP.this._colorCanvas = _colorCanvas;
        }

        @Override
        public Color initialColor() {
            return MapPropertiesWRP.this._map.getCanvasColor();
        }
    }

    /**
     * Same pattern as GridColorUpdater, applied to the mask color.
     */
    private class MaskColorUpdater implements
            CreateImageBasedMapWRP.MapColorArea.ColorApplicator {
        @Override
        public void applyColor(Color _colorMask) {
            MapPropertiesWRP.this._colorMask = _colorMask;
        }

        @Override
        public Color initialColor() {
            return MapPropertiesWRP.this._map.getMaskColor();
        }
    }

    /**
     * Applies every pending edit when OK is pressed. The colors are written before commit, so a
     * resize failure still leaves the new colors on the map but skips every step below it,
     * including the URIs, flags, refresh and broadcast.
     */
    @Override
    protected void recognizePressedOK() throws Exception {
        this._map.setGridColor(this._colorGrid);
        this._map.setCanvasColor(this._colorCanvas);
        this._map.setMaskColor(this._colorMask);

        // Offset is null when the Resize box is unticked. Otherwise it is the Point returned by
        // MapResizer.resize, and a non-null value later triggers recognizeResize and the focus
        // animation.
        Point offset = this._areaResize.commit();

        // Both branches toggle the browser floor layer after storing the URL. The weather and
        // overlay blocks below follow the same store-then-toggle pattern.
        if (this._background.getText() != null) {
            this._map.pokeURL(this._background.getText());
            _dm.accessTabletop().toggleBrowserFloorLayer();
        } else {
            this._map.pokeURL(null);
            _dm.accessTabletop().toggleBrowserFloorLayer();
        }

        if (this._weather.getText() != null) {
            this._map.pokeWeatherURL(this._weather.getText());
            _dm.accessTabletop().toggleBrowserWeatherLayer();
        } else {
            this._map.pokeWeatherURL(null);
            _dm.accessTabletop().toggleBrowserWeatherLayer();
        }

        if (this._overlay.getText() != null) {
            this._map.pokeOverlayURL(this._overlay.getText());
            _dm.accessTabletop().toggleBrowserOverlayLayer();
        } else {
            this._map.pokeOverlayURL(null);
            _dm.accessTabletop().toggleBrowserOverlayLayer();
        }

        // An axis whose field returns null or empty text stays at 0.
        Point shift = new Point(0, 0);

        // Integer.parseInt throws NumberFormatException for text that is not an integer, and that
        // exception leaves this method after the URLs have already been stored.
        if (this._xdim.getText() != null && !this._xdim.getText().isEmpty()) {
            shift.x = Integer.parseInt(this._xdim.getText());
        }
        if (this._ydim.getText() != null && !this._ydim.getText().isEmpty()) {
            shift.y = Integer.parseInt(this._ydim.getText());

        }

        // The horizontal and vertical floor fields become the map's shift offset, for example "5"
        // and "-3" give Point(5, -3).
        this._map.pokeShiftURLOffset(shift);

        Point warp = new Point(0, 0);

        if (this._wxdim.getText() != null && !this._wxdim.getText().isEmpty()) {
            warp.x = Integer.parseInt(this._wxdim.getText());
        }
        if (this._wydim.getText() != null && !this._wydim.getText().isEmpty()) {
            warp.y = Integer.parseInt(this._wydim.getText());
        }

        this._map.pokeWarpURLOffset(warp);

        // The checkbox states are read only here, so toggling them without pressing OK changes
        // nothing on the map.
        this._map.setUseExplorationMode(this._explorationModeCheck.isSelected());
        this._map.setUseGlobalGrid(this._useGlobalGrid.isSelected());

        final GenericMapView mapView = this._dm.accessMapView();

        if (null != offset) {
            mapView.recognizeResize(offset);
        }

        // Forces the tabletop layers and the map view grids, buffer and display to rebuild so the
        // new colors, URIs and size become visible.
        this._dm.accessTabletop().toggleForceLayerRefresh();
        this._dm.accessTabletop().toggleBrowserLayers();
        this._dm.accessMapView().redrawGrids(true);
        mapView.refresh();
        mapView.makeBufferDirty();

        // The edited map is recorded in open map memory before broadcastMap sends it out.
        _dm.accessMaps().accessOpenMapMemory().updateCurrentMap(this._map);

        this._dm.broadcastMap(true, true);

        // After a resize, plays a light gray focus animation at the map's centre and then
        // synchronizes player focus on it. For a 1000x800 map the centre is (500, 400).
        if (offset != null) {
            this._dm.playMapAnimation(new MapAnimation_Focus(
                            new Point2D.Double(this._map.getSize().width / 2,
                                    this._map.getSize().getHeight() / 2),
                            Color.LIGHT_GRAY),
                    1500, true);
            this._dm.synchronizePlayerMapFocus();
        }
    }

    @Override
    public String getTitle() {
        return "Map Properties";
    }

    /**
     * Resize controls. A Resize checkbox gates the target size and the direction and move-mode
     * buttons, whose selections commit hands to MapResizer. A separate row switches the grid
     * style.
     */
    private class ResizeArea extends JComponent {
        private final CreateImageBasedMapWRP.MapDimArea _areaDim = new CreateImageBasedMapWRP.MapDimArea();

        /**
         * Anchor direction chosen by the toggle buttons. It is set to NW during construction
         * through doClick.
         */
        private MapResizer.Mode _selectedMode;

        /**
         * Holds 1 for "Snap" or 10 for "Free". If the map's grid scale is neither value, no button
         * is clicked and this keeps its default of 0.
         */
        private int _selectedMoveMode;

        private final JCheckBox _checkResize;

        private final JComponent _areaDirections;
        private final JComponent _areaMoveMode;

        /**
         * The current size is divided by the grid scale to give the size shown in grid units. For
         * example, 1000x800 at scale 10 shows 100x80. Integer division drops any remainder, and
         * the scale must be non-zero.
         */
        private ResizeArea() {
            Dimension size = _map.getSize();
            int scale = _map.peekGridScale();

            this._areaDim
                    .setWidth(size.width
                            / scale);
            this._areaDim
                    .setHeight(size.height
                            / scale);
            _map.getGridStyle();

            this._checkResize = LAF.Check
                    .common(new ToggleEnabledAction());

            JComponent areaN = LAF.Area.clear(new FlowLayout(
                    FlowLayout.LEFT));
            areaN.add(this._checkResize);
            areaN.add(this._areaDim);

            this._areaDirections = LAF.Area.clear(new GridLayout(4, 3, 2, 2));

            ButtonGroup group = new ButtonGroup();

            // One toggle per MapResizer.Mode, all in one ButtonGroup so exactly one direction
            // stays selected once NW has been clicked.
            for (MapResizer.Mode mode : MapResizer.Mode.values()) {
                JToggleButton button = LAF.ToggleButton
                        .common(new SelectModeAction(mode));
                group.add(button);
                this._areaDirections.add(button);

                // Clicking runs SelectModeAction, so _selectedMode starts as NW. This happens
                // before setResizeEnabled(false) disables the area.
                if (mode == MapResizer.Mode.NW) {
                    button.doClick();
                }
            }

            this._areaMoveMode = LAF.Area.clear(new GridLayout(1, 3, 2, 2));

            ButtonGroup moveGrp = new ButtonGroup();

            // A disabled "MODE" toggle is placed in the direction grid ahead of the move-mode
            // buttons. Those move-mode buttons go into _areaDirections as well, so the Resize
            // checkbox enables and disables them along with the directions.
            JToggleButton button = LAF.ToggleButton.common("MODE");
            button.setEnabled(false);
            this._areaDirections.add(button);

            // Values parallel to _movementModes. The button whose value equals the map's grid
            // scale is preselected, so scale 10 preselects "Free".
            int[] mm = {1, 10};

            for (int b = 0; b < mm.length; ++b) {
                button = LAF.ToggleButton
                        .common(new SelectMoveModeAction(b));
                moveGrp.add(button);
                this._areaDirections.add(button);

                if (mm[b] == scale) {
                    button.doClick();
                }
            }

            AbstractApp app = Rules.getInstance().getAbstractApp();

            // The current style is read from the map view of the Rules application, while the
            // buttons below write to the map of _dm's map view.
            String gridStyle = app.accessMapView().accessMap().getGridStyle();

            JComponent areaGridStyleArea = LAF.Area.clear(new GridLayout(1, 3, 2, 2));
            ButtonGroup gridStyleInner = new ButtonGroup();
            JToggleButton gridStyleBtn = LAF.ToggleButton
                    .common("Grid");
            // Sets the style immediately, with no OK needed: an empty string for the square grid
            // and "hex" for flat hexes.
            gridStyleBtn.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((DMMapModel) _dm.accessMapView().accessMap()).setGridStyle("");
                }
            });

            JToggleButton hexStyleBtn = LAF.ToggleButton
                    .common("Hex (flat)");
            hexStyleBtn.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((DMMapModel) _dm.accessMapView().accessMap()).setGridStyle("hex");
                }
            });

            gridStyleInner.add(gridStyleBtn);
            gridStyleInner.add(hexStyleBtn);

            areaGridStyleArea.add(gridStyleBtn);
            areaGridStyleArea.add(hexStyleBtn);

            this._areaMoveMode.add(areaGridStyleArea);

            // Only "hex" preselects a button. For any other style, neither button starts selected.
            if (gridStyle != null && gridStyle.equals("hex")) {
                hexStyleBtn.setSelected(true);
                gridStyleBtn.setSelected(false);
            }

            setLayout(new BorderLayout(0, 1));
            add(areaN, BorderLayout.NORTH);
            add(this._areaDirections, BorderLayout.CENTER);
            add(this._areaMoveMode, BorderLayout.SOUTH);

            // The panel starts with resizing switched off, so the size fields and direction
            // buttons stay inert until the Resize box is ticked.
            setResizeEnabled(false);
        }

        /**
         * Returns null without touching the map when Resize is unticked. Otherwise it resizes to
         * the entered size and returns MapResizer's offset. On failure it focuses the size fields
         * and rethrows, wrapping unexpected exceptions in a UserVisibleException so that the
         * caller sees one exception type.
         */
        private Point commit() throws UserVisibleException {
            if (this._checkResize.isSelected()) {
                Dimension size = this._areaDim.resolve();

                try {
                    return MapResizer.resize(_map, size, this._selectedMode, this._selectedMoveMode);
                } catch (UserVisibleException uve) {
                    _areaDim.requestFocus();
                    throw uve;
                } catch (Exception e) {
                    _areaDim.requestFocus();
                    throw new UserVisibleException(
                            "Unexpected failure during resize.", e);
                }
            } else {
                return null;
            }

        }

        /**
         * Enables or disables every child of _areaDirections, including the "MODE" toggle and the
         * move-mode buttons, together with the editability of the size fields. The grid style row
         * is outside it and stays active.
         */
        private void setResizeEnabled(boolean enabled) {
            this._areaDim.setEditable(enabled);

            for (Component comp : this._areaDirections.getComponents()) {
                comp.setEnabled(enabled);
            }
        }

        /**
         * Button action mapping a movement-mode index to its label, its tooltip and the value
         * stored in _selectedMoveMode. Index 0 stores 1 and index 1 stores 10.
         */
        private class SelectMoveModeAction extends AbstractAction {
            private final int _mode;

            private SelectMoveModeAction(int modeIndex) {
                super(_movementModes[modeIndex]);
                int[] mm = {1, 10};

                putValue(SHORT_DESCRIPTION,
                        "The original movement mode will be altered to be " + _movementModes[modeIndex] + '.');
                // The index must be 0 or 1, because both this array and _movementModes have two
                // entries.
                this._mode = mm[modeIndex];
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                _selectedMoveMode = this._mode;
            }
        }

        /**
         * Button action that stores its resize anchor in _selectedMode when pressed. Its tooltip
         * says which part of the new area the original map will occupy.
         */
        private class SelectModeAction extends AbstractAction {
            private final MapResizer.Mode _mode;

            private SelectModeAction(MapResizer.Mode mode) {
                super(mode.toString());

                putValue(SHORT_DESCRIPTION,
                        "The original Map area will be in the "
                                + mode.toString() + " of the new area.");
                this._mode = mode;
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                _selectedMode = this._mode;
            }
        }

        /**
         * Action for the Resize checkbox that mirrors its state onto the resize controls.
         */
        private class ToggleEnabledAction extends AbstractAction {
            private ToggleEnabledAction() {
                super("Resize");
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Focus moves to the size fields only when they are being enabled, ready for
                // typing.
                final boolean enabled = _checkResize.isSelected();

                setResizeEnabled(enabled);
                if (enabled)
                    _areaDim.requestFocus();
            }
        }
    }

    /**
     * Wraps the given area with a button that opens the map properties dialog
     * for the currently open map.
     */
    public static JComponent attachEditButton(final DM dm,
                                              final ComponentProvider anchor, JComponent origArea) {
        // The original area keeps the centre, and the edit button is placed below it.
        JComponent area = LAF.Area.clear(new BorderLayout(0, 2));
        area.add(origArea, BorderLayout.CENTER);

        class EditMapPropertiesAction extends AbstractAction {
            EditMapPropertiesAction() {
                super("Edit Map Properties...");
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                GenericMapView mapView = dm.accessMapView();

                if (mapView.hasMap()) {
                    DMMapModel map = (DMMapModel) mapView
                            .accessMap();

                    MapPropertiesWRP wrp = new MapPropertiesWRP(dm,
                            map);

                    wrp.showDialog(anchor.provideComponent());
                } else {
                    D20LF.Dlg.showError(anchor.provideComponent(),
                            "A Map is not currently open");
                }
            }
        }

        // The button's action is the EditMapPropertiesAction from the com.calsatro.d20.dm package,
        // built with the same dm and anchor.
        area.add(LAF.Button.common(new com.calsatro.d20.dm.EditMapPropertiesAction(dm, anchor)), BorderLayout.SOUTH);

        return area;
    }

    /**
     * Opens a new dialog for the given map, anchored on the given component. Since the dialog is
     * modal, the user must close it before going back to the tabletop.
     */
    public static void showModifyMapWRP(DM dm, DMMapModel map, JComponent anchor) {
        MapPropertiesWRP wrp = new MapPropertiesWRP(dm, map);

        wrp.showDialog(anchor);
    }
}
