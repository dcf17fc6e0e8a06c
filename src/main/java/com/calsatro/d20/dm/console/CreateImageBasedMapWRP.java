/*
 * Shows a modal panel that turns a loaded image into a new map, previewing the image in a
 * MapDryDockView whose grid, canvas and mask colors and pixels per square start from the stored
 * create-map preferences. The slider and the tumbler for pixels per square both lead to
 * updateMapSize, which applies the cell size to the view and shows the resulting map size in
 * squares in read-only width and height fields. The color buttons pass each pick straight to the
 * view through ColorApplicator callbacks. On OK the inputs are checked, a DMMapModel is built from
 * the view's settings, the preferences are saved, the image is written and imported, and a
 * CreateMapTask is started. Cancel opens a CreateMapWRP dialog instead.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.util.AlternateJPEGEncoder;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.CreateMapTask;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.fow.MapFlooder;
import com.calsatro.d20.dm.options.D20PreferenceModel_CreateMap;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreateImageBasedMapWRP extends D20OKCancelReadyPanel {

    /**
     * Inclusive bounds on pixels per square, shared by the slider range and the clamping in
     * PixelsTumbler.
     */
    private static final int MIN_PIX = 1, MAX_PIX = 300;

    private final DM _dm;

    private final MapDryDockView _view;

    private JTextField _textName, _textModule;

    private JLabel _labelStatus;

    /**
     * Last size suggested by the view, in squares; updateMapSize sets it and updateStatus copies
     * it into the dimension fields.
     */
    private Dimension _mapSize;

    private MapDimArea _areaDim;

    private MapColorArea _areaColor;

    private JSlider _sliderPixelsPerSquare;

    private D20TextFieldWithTumbler _tumblerPixelsPerSquare;

    private JComboBox _comboSaveAs;

    private JCheckBox _checkEasyFoW;

    private JButton _freeMovementModel;


    /**
     * The image goes to the view before any control is built, because the slider's starting value
     * and the first suggested map size are both read back from the view.
     */
    public CreateImageBasedMapWRP(DM dm, Image img, String toggle) {
        _dm = dm;
        _view = new MapDryDockView();
        _view.assignImage(img);

        D20PreferenceModel_CreateMap memory = dm.accessPreferences().accessCreateMap();
        // On first use there are no stored create-map settings, so defaults (white grid, black
        // canvas and mask, 50 pixels per square) are stored under "createMap" before the view is
        // set up from them.
        if (null == memory) {
            memory = new D20PreferenceModel_CreateMap();
            memory.setColorGrid(Color.WHITE);
            memory.setColorCanvas(Color.BLACK);
            memory.setColorMask(Color.BLACK);
            memory.setPixelsPerSquare(50);
            dm.accessPreferences().assignObject("createMap", memory);
        }

        _view.setGridColor(memory.getColorGrid());
        _view.setCanvasColor(memory.getColorCanvas());
        _view.setMaskColor(memory.getColorMask());
        _view.setPixelsPerCell(memory.getPixelsPerSquare());

        // Must come before updateMapSize, which writes into the tumbler and dimension fields that
        // buildContent creates.
        buildContent();

        updateMapSize(_view.getPixelsPerCell());
    }

    @Override
    public String getTitle() {
        return "Create Map from Image";
    }

    private void buildContent() {
        setLayout(new BorderLayout(0, 2));

        add(buildContent_North(), BorderLayout.NORTH);
        add(buildContent_Center(), BorderLayout.CENTER);
        add(buildContent_South(), BorderLayout.SOUTH);


        //Get full dm frame
        Dimension frameSize = _dm.accessFrame().getSize();
        // The dialog asks for three quarters of the main frame in each direction, e.g. a 1600x1000
        // frame gives a preferred size of 1200x750.
        setPreferredSize(new Dimension((int) (frameSize.width * .75), (int) (frameSize.height * .75)));

        setBorder(D20LF.Brdr.padded(2));
        setResizable(true);

        setModal(true);
    }

    private JComponent buildContent_North() {
        final D20PreferenceModel_CreateMap memory = _dm.accessPreferences().accessCreateMap();

        _comboSaveAs = D20LF.Spcl.combo(D20ImageUtil.ImageFormat.CHOICES);
        //Initially pick up what was last used.
        _comboSaveAs.setSelectedItem("JPG");
        _comboSaveAs.setSelectedItem(memory.getImageFormat());
        PanelFactory.fixWidth(_comboSaveAs, 55);

        _textName = D20LF.T.field("A New Map", 18);

        _textModule = D20LF.T.field(memory.getModule(), 18);

        final JComponent areaTexts = PanelFactory.newClearPanel(new GridLayout(1, 2, 4, 0));
        areaTexts.add(D20LF.Pnl.labeled("Name", _textName));
        areaTexts.add(D20LF.Pnl.labeled("Module", _textModule));

        final JComponent area = PanelFactory.newClearPanel();
        area.add(areaTexts, BorderLayout.CENTER);

        area.add(D20LF.Pnl.labeled("Save As", _comboSaveAs), BorderLayout.EAST);
        return area;
    }

    static class MapDimArea extends JComponent {

        /**
         * All three fields accept only non-negative integers and start at 50.
         */
        private final JTextField _textDimW = D20LF.T.fieldNonNegInt(Integer.toString(50), 18),
                _textDimH = D20LF.T.fieldNonNegInt(Integer.toString(50), 18),
                _textPixelsPerGrid = D20LF.T.fieldNonNegInt(Integer.toString(50), 18);

        MapDimArea() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            add(_textDimW);
            add(D20LF.T.labelCommon(" x ", 12));
            add(_textDimH);
            add(D20LF.L.labelCommon(" squares  "));
        }

        /**
         * The dimension fields are disabled as well as read-only, so they only ever show values
         * computed from the image.
         */
        void setEditable(boolean editable) {
            _textDimW.setEditable(editable);
            _textDimH.setEditable(editable);

            _textDimW.setEnabled(editable);
            _textDimH.setEnabled(editable);
        }

        void setWidth(int w) {
            _textDimW.setText(Integer.toString(w));
        }

        void setHeight(int h) {
            _textDimH.setText(Integer.toString(h));
        }

        void setPixelsPerGrid(int ppg) {
            _textPixelsPerGrid.setText(Integer.toString(ppg));
        }

        int getPixelsPerGrid() {
            return Integer.parseInt(_textPixelsPerGrid.getText());
        }

        /**
         * Width is checked before height, and the first bad field gets the focus along with the
         * message; e.g. "abc" gives "Please enter a valid Width." and "0" gives "Please enter a
         * positive Width.".
         */
        Dimension resolve() throws UserVisibleException {
            int w;
            try {
                w = Integer.parseInt(_textDimW.getText());
            } catch (NumberFormatException nfe) {
                _textDimW.requestFocus();
                throw new UserVisibleException("Please enter a valid Width.");
            }
            if (w < 1) {
                _textDimW.requestFocus();
                throw new UserVisibleException("Please enter a positive Width.");
            }

            int h;
            try {
                h = Integer.parseInt(_textDimH.getText());
            } catch (NumberFormatException nfe) {
                _textDimH.requestFocus();
                throw new UserVisibleException("Please enter a valid Height.");
            }
            if (h < 1) {
                _textDimH.requestFocus();
                throw new UserVisibleException("Please enter a positive Height.");
            }

            return new Dimension(w, h);
        }

        @Override
        public void requestFocus() {
            // The null check covers calls made before the field initializers have run, such as a
            // call made while the superclass constructor is still running.
            if (null != _textDimW)
                _textDimW.requestFocus();
        }
    }

    static class MapColorArea extends JComponent {

        /**
         * Each applicator supplies a starting color and receives every later change; the area
         * itself never touches the view.
         */
        private final ColorApplicator _applyGrid, _applyCanvas, _applyMask;

        private Color _colorGrid;

        private final JComboBox _comboGridOpacity;

        private Color _colorCanvas;

        private Color _colorMask;

        MapColorArea(ColorApplicator applyGrid, ColorApplicator applyCanvas, ColorApplicator applyMask) {
            _applyGrid = applyGrid;
            _applyCanvas = applyCanvas;
            _applyMask = applyMask;

            _colorGrid = applyGrid.initialColor();
            LoggingManager.debug(CreateImageBasedMapWRP.class, "Initial grid color: " + _colorGrid);
            _colorCanvas = applyCanvas.initialColor();
            // A null mask applicator, or a null starting mask color, leaves out the Fog of War
            // button below.
            _colorMask = null != applyMask ? applyMask.initialColor() : null;

            _comboGridOpacity = D20LF.Spcl.combo(new String[]{"100", "75", "50", "25", "0"});
            _comboGridOpacity.setToolTipText("The opacity of the gridlines in %");
            // The combo starts on the percent matching the stored grid color's alpha, so a grid
            // saved at 50% opens with "50" selected.
            _comboGridOpacity.setSelectedItem(Integer.toString(extractOpacity(_colorGrid)));
            _comboGridOpacity.addActionListener(new UpdateGridColorAction());
            PanelFactory.fixWidth(_comboGridOpacity, 55);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(LAF.Button.common(new GridColorAction()));
            add(_comboGridOpacity);
            add(Box.createHorizontalStrut(4));
            add(LAF.Button.common(new CanvasColorAction()));
            if (null != _colorMask) {
                add(Box.createHorizontalStrut(4));
                add(LAF.Button.common(new MaskColorAction()));
            }
        }

        private class UpdateGridColorAction implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent ae) {
                updateGrid();
            }
        }

        /**
         * Only the RGB parts of the chosen grid color are kept; alpha always comes from the
         * opacity combo, so changing either the color or the opacity rebuilds the full color.
         */
        private void updateGrid() {
            Color color = new Color(_colorGrid.getRed(), _colorGrid.getGreen(), _colorGrid.getBlue(), resolveOpacity());
            _applyGrid.applyColor(color);
        }

        // Maps an alpha value produced by resolveOpacity back to its percent choice.
        private static int extractOpacity(Color color) {
            if (null == color) {
                LoggingManager.warn(MapColorArea.class, "Unexpected null color in extractOpacity");
                return 100;
            }
            // The cases are the exact values resolveOpacity truncates to: 25% gives 63.75 → 63,
            // 50% gives 127.5 → 127, 75% gives 191.25 → 191. Any other alpha, including 255, reads
            // as 100.
            switch (color.getAlpha()) {
                case 0:
                    return 0;
                case 63:
                    return 25;
                case 127:
                    return 50;
                case 191:
                    return 75;
                default:
                    return 100;
            }
        }

        private int resolveOpacity() {
            try {
                // Percent is scaled to 0–255 and truncated, e.g. "75" → 255 × 0.75 = 191.25 → 191;
                // text that does not parse falls back to fully opaque.
                int percent = Integer.parseInt((String) _comboGridOpacity.getSelectedItem());
                return (int) (255 * (percent / 100f));
            } catch (NumberFormatException nfe) {
                return 255;
            }
        }

        private class GridColorAction extends AbstractAction {

            private GridColorAction() {
                super("Grid...");
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The picked color is applied with the opacity currently chosen in the combo.
                Color color = JColorChooser.showDialog(MapColorArea.this, "Grid Color", _colorGrid);
                if (null != color) {
                    _colorGrid = color;

                    updateGrid();
                }
            }
        }

        private class CanvasColorAction extends AbstractAction {

            private CanvasColorAction() {
                super("Canvas...");
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                // JColorChooser.showDialog returns null when the chooser is cancelled, so a cancel
                // keeps the current color and the view is left unchanged.
                Color color = JColorChooser.showDialog(MapColorArea.this, "Canvas Color", _colorCanvas);
                if (null != color) {
                    _colorCanvas = color;

                    _applyCanvas.applyColor(color);
                }
            }
        }

        private class MaskColorAction extends AbstractAction {

            private MaskColorAction() {
                super("Fog of War...");
                this.putValue(AbstractAction.SHORT_DESCRIPTION, "The color of active Fog of War Regions");
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                Color color = JColorChooser.showDialog(MapColorArea.this, "Fog of War Mask Color", _colorMask);
                if (null != color) {
                    _colorMask = color;

                    _applyMask.applyColor(color);
                }
            }
        }

        /**
         * Links a color button to wherever its color lives: initialColor seeds the button's
         * starting state, and applyColor is called with each new choice.
         */
        static interface ColorApplicator {
            Color initialColor();

            void applyColor(Color color);
        }
    }

    private JComponent buildContent_South() {
        _areaDim = new MapDimArea();
        // The dimension fields only display the size computed from the image and pixels per
        // square; the user cannot type a size here.
        _areaDim.setEditable(false);

        _areaColor = new MapColorArea(new GridColorUpdater(), new CanvasColorUpdater(), new MaskColorUpdater());

        //JSlider
        _sliderPixelsPerSquare = D20LF.Spcl.slider();
        _sliderPixelsPerSquare.setMinimum(MIN_PIX);
        _sliderPixelsPerSquare.setMaximum(MAX_PIX);
        // The starting value is set before the listener is added, so it does not trigger
        // updateMapSize before the tumbler below exists.
        _sliderPixelsPerSquare.setValue(_view.getPixelsPerCell());
        _sliderPixelsPerSquare.addChangeListener(new SliderPixeler());

        _checkEasyFoW = MapFlooder.buildFloodControl();
        // The check box keeps its built-in state unless easy fog of war was chosen the last time a
        // map was made.
        if (_dm.accessPreferences().accessCreateMap().isEasyFoW())
            _checkEasyFoW.setSelected(true);

        _tumblerPixelsPerSquare = new D20TextFieldWithTumbler("", new PixelsTumbler());
        final JTextField text = _tumblerPixelsPerSquare.accessTextField();
        // The text is read-only; the value changes only through tumbler deltas or the slider, both
        // of which go through updateMapSize.
        text.setEditable(false);

        final Box areaWest = Box.createHorizontalBox();
        areaWest.add(_areaDim);
        areaWest.add(_sliderPixelsPerSquare);
        areaWest.add(_tumblerPixelsPerSquare);
        areaWest.add(D20LF.L.labelCommon(" pixels / square"));
        areaWest.add(Box.createHorizontalStrut(4));
        areaWest.add(_areaColor);
        areaWest.add(Box.createHorizontalStrut(2));
        areaWest.add(_checkEasyFoW);

        _labelStatus = D20LF.L.labelCommon("", SwingConstants.CENTER, 16);

        return D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(areaWest));
    }

    private JComponent buildContent_Center() {
        JScrollPane sPane = LAF.Area.sPane(_view);

        return sPane;
    }

    /**
     * Every slider move recomputes the map size from the new cell size, including moves made by
     * PixelsTumbler.
     */
    private class SliderPixeler
            implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent ce) {
            JSlider slider = (JSlider) ce.getSource();
            int pixelsPerCell = slider.getValue();
            updateMapSize(pixelsPerCell);
        }

    }

    /**
     * Single path for a new cell size: the view is updated first because suggestMapSize depends on
     * its pixels per cell, then the dimension fields and the tumbler text are refreshed to match.
     */
    private void updateMapSize(int pixelsPerCell) {
        _view.setPixelsPerCell(pixelsPerCell);
        _mapSize = _view.suggestMapSize();

        updateStatus();

        _tumblerPixelsPerSquare.accessTextField().setText(Integer.toString(pixelsPerCell));
    }

    private class PixelsTumbler implements D20TumblerListener {
        @Override
        public void recognizeTumblerDelta(int delta) {
            // The step is clamped to the slider range, e.g. 298 + 5 = 303 becomes 300; setting the
            // slider then drives updateMapSize through SliderPixeler.
            int pixelsPerCell = _view.getPixelsPerCell() + delta;
            if (pixelsPerCell > MAX_PIX)
                pixelsPerCell = MAX_PIX;
            else if (pixelsPerCell < MIN_PIX)
                pixelsPerCell = MIN_PIX;

            _sliderPixelsPerSquare.setValue(pixelsPerCell);
        }
    }

    private class GridColorUpdater implements MapColorArea.ColorApplicator {
        @Override
        public void applyColor(Color color) {
            _view.setGridColor(color);
            _view.repaint();
        }

        @Override
        public Color initialColor() {
            // Starting colors come from the stored preferences, which the constructor has already
            // applied to the view, so the buttons and the preview agree.
            return (_dm.accessPreferences()).accessCreateMap().getColorGrid();
        }
    }

    private class CanvasColorUpdater implements MapColorArea.ColorApplicator {
        @Override
        public void applyColor(Color color) {
            _view.setCanvasColor(color);
            _view.repaint();
        }

        @Override
        public Color initialColor() {
            return (_dm.accessPreferences()).accessCreateMap().getColorCanvas();
        }
    }

    private class MaskColorUpdater implements MapColorArea.ColorApplicator {
        @Override
        public void applyColor(Color color) {
            _view.setMaskColor(color);
            _view.repaint();
        }

        @Override
        public Color initialColor() {
            return (_dm.accessPreferences()).accessCreateMap().getColorMask();
        }
    }

    /**
     * Shows the last suggested size in the read-only dimension fields; the status label is given
     * the text of an empty buffer.
     */
    private void updateStatus() {
        StringBuffer msg = new StringBuffer();

        _areaDim.setWidth(_mapSize.width);
        _areaDim.setHeight(_mapSize.height);

        _labelStatus.setText(msg.toString());
    }

    private short writeImageFile(String mapName, String module) throws UserVisibleException {
        final String format = (String) _comboSaveAs.getSelectedItem();
        final String formatLowercase = format.toLowerCase();
        // The import target is built from the map name, module and the chosen format as a
        // lowercase extension, e.g. "PNG" gives ".png".
        final ImageImportUtil util = new ImageImportUtil(_dm, "FLR", mapName, module, "." + formatLowercase);
        try {
            util.resolve();

            if ("JPG".equalsIgnoreCase(format)) {
                // JPG goes through AlternateJPEGEncoder; any other format is written by ImageIO
                // under its lowercase name.
                AlternateJPEGEncoder.encode(_view.resolveImage(), util.getFile());
            } else {
                //Write file
                ImageIO.write(_view.resolveImage(), formatLowercase, util.getFile());
            }

            // The returned short id identifies the imported image and is later passed to
            // attachToMap.
            return util.importCategoryImage();
        }catch(UserVisibleException uve) {
            // User-visible errors pass through unchanged so their own message reaches the user;
            // any other failure is logged and wrapped under one generic message.
            throw uve;
        } catch (Exception e) {
            String msg = "Failed to write map image";
            LoggingManager.warn(CreateMapWRP.class, msg, e);
            throw new UserVisibleException(msg, e);
        }
    }

    @Override
    protected void recognizePressedOK() throws UserVisibleException {
        // Name and module are trimmed, so text made only of spaces counts as empty and focuses the
        // field that failed.
        final String name = _textName.getText().trim();
        if (0 == name.length()) {
            _textName.requestFocus();
            throw new UserVisibleException("Map must have a name.");
        }

        final String module = _textModule.getText().trim();
        if (0 == module.length()) {
            _textModule.requestFocus();
            throw new UserVisibleException("Please specify a folder name.");
        }

        // The map size is taken from the view again rather than from _mapSize, so it matches the
        // view's current pixels per cell.
        final Dimension mapSize = _view.suggestMapSize();
        final DMMapModel map = new DMMapModel(name, module, mapSize);
        final Color gridColor = _view.getGridColor();
        LoggingManager.debug(CreateImageBasedMapWRP.class, "Applying grid color: " + gridColor);
        map.setGridColor(gridColor);
        final Color canvasColor = _view.getCanvasColor();
        map.setCanvasColor(canvasColor);
        final Color maskColor = _view.getMaskColor();
        map.setMaskColor(maskColor);

        boolean flood = _checkEasyFoW.isSelected();
        if (flood)
            map.establishEasyFOW();

        // The preferences are saved before the image is written, so these choices are stored even
        // if writing or importing the image fails.
        final D20PreferenceModel_CreateMap memory = _dm.accessPreferences().accessCreateMap();
        memory.setModule(module);
        memory.setImageFormat((String) _comboSaveAs.getSelectedItem());
        memory.setColorGrid(gridColor);
        memory.setColorCanvas(canvasColor);
        memory.setColorMask(maskColor);
        memory.setPixelsPerSquare(_view.getPixelsPerCell());
        memory.setEasyFoW(flood);
        _dm.savePreferences();

        // The image must be written and imported first, since its id is needed to attach the
        // view's image to the new map before the creation task starts.
        short id = writeImageFile(name, module);
        _view.attachToMap(map, id);

        new CreateMapTask(_dm, map, _dm.accessAppBlockerView());
    }

    @Override
    protected void recognizePressedCancel() {
        // The owner window is read now, while this panel still sits in its dialog, and used later
        // as the anchor for the next dialog.
        @SuppressWarnings("UnnecessaryLocalVariable") final Component anchor = SwingUtilities.getWindowAncestor(this).getOwner();

        // The replacement dialog is opened on a later event-queue turn rather than inside the
        // cancel handling.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                final CreateMapWRP wizard = new CreateMapWRP(_dm);
                wizard.showDialog(anchor);
            }
        });
    }

}
