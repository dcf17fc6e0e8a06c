/*
 * Shows a map image on a wizard page so the user can line it up with a square or hex grid before
 * the map is finished. The constructor picks the image: a frame captured from the map's URL if one
 * is set, otherwise the image passed in. It then builds the shared controls, which buildContent
 * and activate place into the wizard's HUD. Pixels per cell, offset, zoom and the hex and
 * free-movement flags live in the map definition (_wrp._def); the controls write these values and
 * the nested EditImageArea reads them on each repaint. processNext runs commit, which pads or
 * crops the image by the Rescale setting and offset, stores the grid size in cells and passes the
 * image to the finishing page.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.grids.HexGrid;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.laf.AutoLayeredPane;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.util.Util;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapImage;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
final class WizardPage_EditImage extends MapWizardPage {
    /**
     * Marker pixels-per-cell value meaning "no usable size": painting then skips the grid and
     * canvas, the size label shows "--x--" and Next is disabled.
     */
    private static final int INVALID_PPS = 0;
    private static final Object LOCK = new Object();
    /**
     * The image being tuned; set once in the constructor and read by EditImageArea, Calcs and
     * commit.
     */
    private final Image _img;

    private final JComboBox _comboPPS;

    private final JSlider _sliderPPS;

    /**
     * True while the slider's own listener is pushing its value into the combo, so updatePPS does
     * not set the slider again from inside that listener.
     */
    private boolean _sliderPPSCascade;
    private final JCheckBox _useHex, _checkRescale, _checkFreeMovement;

    private final GridVC _vcGrid;
    private final CanvasVC _vcCanvas;
    private final EditImageArea _areaImage;

    private final JLabel _labelImageSize;

    private final JLabel _labelOffset;
    private final AbstractButton _buttonResetOffset;

    WizardPage_EditImage(MapWizardWRP wrp, Image img) {
        super(wrp);

        this._sliderPPSCascade = false;

        // A non-empty URL path takes precedence over the passed image; the passed image is used
        // only when the capture returns null.
        if(wrp._def.getURLPath() != null && !wrp._def.getURLPath().isEmpty()) {
            Image pImg = fetchImageFromURL();
            if(pImg == null){
                _img = img;
            } else {
                _img = pImg;
            }
        } else {
            _img = img;
        }
        try {
            System.out.println("HERE DPI is " + D20ImageUtil.readMetaDataFromFile(_img, _wrp, D20ImageUtil.Format.JPG));

        }catch (Exception e){
            e.printStackTrace();
        }

        // The image area must exist before the reset button, because the button's action is built
        // from the area.
        this._areaImage = new EditImageArea();

        this._labelImageSize = LAF.Label.common("--x--");

        this._labelOffset = LAF.Label.common("Offset");
        // The callback passes a fresh zero point to recognizeOffset, so the label reads "No
        // Offset", the button hides and the map definition's offset becomes 0, 0.
        this._buttonResetOffset = LAF.Button.miniX(this._areaImage.buildResetOffsetAction(new Runnable() {
            @Override
            public void run() {
                recognizeOffset(new Point());
            }
        }));
        this._buttonResetOffset.setToolTipText("Reset the offset to 0, 0");

        pokePPS(wrp._def.getPixelsPerCell());

        this._comboPPS = buildPPSCombo();

        this._sliderPPS = D20LF.Spcl.slider();

        // One repaint listener shared by the grid and canvas view controllers below, so colour
        // changes show at once in the image area.
        ChangeListener repainter = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                _areaImage.repaint();
            }
        };

        this._useHex = LAF.Check.common("Hex Grid");
        _useHex.setSelected(_wrp._def.isHex());
        _useHex.setToolTipText("Enables flat-topped hex grids for this map");
        _useHex.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The hex flag goes straight into the map definition; paintOverlay then reads the
                // checkbox to choose hex drawing and to lock the other two checkboxes.
                _wrp._def.setHex(_useHex.isSelected());
                _areaImage.repaint();
            }
        });

        this._checkRescale = LAF.Check.common("Rescale");
        _checkRescale.setSelected(_wrp._def.isRescale());
        _checkRescale.setToolTipText("If selected the image will be rescaled to match the pixels per square");
        _checkRescale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                _areaImage.repaint();
                // Rescale changes both the drawn grid and the output size shown in the west HUD,
                // so both are refreshed.
                updateImageSize();
            }
        });

        this._checkFreeMovement = LAF.Check.common("Free Movement");
        _checkFreeMovement.setSelected(_wrp._def.isFreeMovement());
        // This checkbox has no listener; its state is read only in commit, and paintOverlay forces
        // it on while a hex grid is selected.
        _checkFreeMovement.setToolTipText("If selected, the grid scale will be factored by 10 to " +
                "allow 1/10 grid unit movements");


        this._vcGrid = new GridVC(_wrp._def);
        _vcGrid.addChangeListener(repainter);

        this._vcCanvas = new CanvasVC(_wrp._def);
        _vcCanvas.addChangeListener(repainter);

    }

    // Loads the map's URL into an off-screen browser and captures a single frame as the map image.
    protected Image fetchImageFromURL(){
        // The browser viewport is the map's stored size in cells times pixels per cell, e.g. 20 x
        // 15 cells at 50 pps gives a 1000 x 750 capture.
        int w = _wrp._def.getUnitsW() * _wrp._def.getPixelsPerCell();
        int h = _wrp._def.getUnitsH() * _wrp._def.getPixelsPerCell();

        // Every URL capture sets the canvas colour to black as a side effect.
        _wrp._def.setColorCanvas(Color.BLACK);

        String src = _wrp._def.getURLPath();

        // Scans upward from 9222 until Util.CheckForAvailablePort accepts a port, then uses that
        // port for the engine's remote debugging.
        int PORT = 9222;
        while (!Util.CheckForAvailablePort(PORT)) {
            PORT++;
        }

        // Off-screen rendering lets browser.bitmap() read a frame without showing a window; the
        // engine and browser are closed again after the one capture.
        Engine engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                .language(Language.ENGLISH_US)
                .enableProprietaryFeature(ProprietaryFeature.AAC)
                .enableProprietaryFeature(ProprietaryFeature.H_264)
                .enableProprietaryFeature(ProprietaryFeature.WIDEVINE)
                .addSwitch("--enable-begin-frame-scheduling")
                .addSwitch("--software-rendering-fps=30")
                .addSwitch("--disable-web-security")
                .addSwitch("--allow-file-access-from-files")
                .addSwitch("--default-background-color=00000000")
                .enableAutoplay()
                .allowFileAccessFromFiles()
                .disableWebSecurity()
                .disableSandbox()
                .remoteDebuggingPort(PORT)
                .build());
        Browser browser = engine.newBrowser();
        browser.zoom().disable();
        browser.audio().mute();

        // Any source containing "youtu" is handed to the player as a YouTube type; every other
        // source is treated as MP4.
        String vtype = "video/mp4";
        if(src.contains("youtu"))
            vtype = "video/youtube";

        // The player page comes from the application's own local web server; source and type
        // travel in the query string and are URL-encoded, so an & or ? inside the source cannot
        // split the query.
        String url = "http://localhost:" + Rules.getInstance().getAbstractApp().getJettyPort() + "/avplayer/index.html";
        String uri = "?src=" + encodeQueryValue(src) + "&type=" + encodeQueryValue(vtype);
        browser.resize(w, h);

        // After the page loads, the thread waits a fixed time for the player to draw (4 s for
        // YouTube, 1 s otherwise); an interrupt ends the wait early and restores the thread's
        // interrupt flag.
        browser.navigation().loadUrlAndWait(url + uri);
        synchronized (this) {
            try {
                if(vtype == "video/youtube"){
                    wait(4000);
                } else {
                    wait(1000);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        // The bitmap is converted to an AWT image before the browser and engine are closed.
        Bitmap bitmap = browser.bitmap();
        Image image = BitmapImage.toToolkit(bitmap);
        browser.close();
        engine.close();
        return image;
    }

    /**
     * Form-encodes one query value as UTF-8, e.g. "a b&c" becomes "a+b%26c"; every JVM supports
     * UTF-8, so the checked exception is rethrown unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee);
        }
    }

    /**
     * Pixels per cell is kept only in the map definition; pokePPS and peekPPS are the page's
     * single write and read points for it.
     */
    private void pokePPS(int pps) {
        _wrp._def.setPixelsPerCell(pps);
    }

    private int peekPPS() {
        return _wrp._def.getPixelsPerCell();
    }

    private JComboBox buildPPSCombo() {
        // Preset choices for the combo; its editor field also accepts any other non-negative
        // integer.
        int[] predefinedRaw = new int[]{
                10, 20, 25, 50, 100, 150, 200, 250, 300};
        Integer[] predefined = new Integer[predefinedRaw.length];
        {
            // Boxes each int into the Integer array, walking the indexes from last to first.
            int i = predefinedRaw.length;
            while (i-- > 0)
                predefined[i] = predefinedRaw[i];
        }

        D20LF.T.fieldNonNegInt(Integer.toString(peekPPS()), 18);
        JComboBox combo = LAF.Combo.customEditorForInteger(predefined, D20LF.T.fieldNonNegInt("", 18));
        combo.setEditable(true);
        return combo;
    }

    /**
     * Pushes the combo's value into the map definition, widens the slider to at least 300 or to
     * the value if larger (e.g. 450 gives a maximum of 450), and then re-checks whether Next is
     * allowed. A NumberFormatException stores the invalid marker instead.
     */
    private void updatePPS() {
        try {
            int pps = ((Integer) this._comboPPS.getSelectedItem()).intValue();
            pokePPS(pps);

            this._sliderPPS.setMaximum(Math.max(pps, 300));
            if (!this._sliderPPSCascade)
                this._sliderPPS.setValue(pps);

        } catch (NumberFormatException nfe) {
            pokePPS(INVALID_PPS);
        }

        verify();
    }

    public boolean processCancel() {
        return false;
    }

    /**
     * MapTuneArea view that draws the canvas, the image and a grid overlay at the current zoom,
     * and moves the image by drag or by arrow keys; _offset is held in unzoomed image pixels.
     */
    private class EditImageArea extends MapTuneArea {
        /**
         * Press point in unzoomed pixels minus the offset at press time, so during a drag the new
         * offset is mouse minus _pressAt; null while no button is down.
         */
        private Point _pressAt;

        EditImageArea() {
            super(WizardPage_EditImage.this._wrp, WizardPage_EditImage.this._img);

            // The area needs keyboard focus for Typer to receive key presses; mousePressed and
            // injectPPS request it.
            setFocusable(true);
            setRequestFocusEnabled(true);
            addKeyListener(new Typer());

            Cursor grabCursor = new Cursor(Cursor.MOVE_CURSOR);
            setCursor(grabCursor);

            // Starts from the offset stored in the map definition, so an offset set earlier is
            // kept.
            _offset.setLocation(_wrp._def.getOffset());
        }

        /**
         * Only left and right arrows move the image, one pixel per press; any other key still
         * re-publishes the unchanged offset and repaints.
         */
        class Typer extends KeyAdapter {
            public void keyPressed(KeyEvent ke) {
                int code = ke.getKeyCode();
                switch (code) {
                    case KeyEvent.VK_LEFT:
                        _offset.x--;
                        break;
                    case KeyEvent.VK_RIGHT:
                        _offset.x++;
                        break;
                }

                recognizeOffset(_offset);
                repaint();
            }
        }

        // Fills the canvas underneath the map image.
        @Override
        protected void paintImage(Graphics2D g2) {
            int pps = peekPPS();
            if (pps != INVALID_PPS) {
                final Color colorCanvas = _wrp._def.getColorCanvas();

                // Cell counts are rounded up, e.g. a 1030-pixel-wide image at 50 pps gives w = 20
                // and rW = 20.6, so w becomes 21 and the rescaled canvas is 1050 pixels wide
                // before zoom.
                int w = _imageW / pps;
                double rW = (double) _imageW / (double) pps;
                if (w < rW)
                    w++;

                int h = _imageH / pps;
                double rH = (double) _imageH / (double) pps;
                if (h < rH)
                    h++;

                g2.setColor(colorCanvas);

                int gridW, gridH;
                // With Rescale the canvas covers whole cells; without it, the canvas covers only
                // the image itself.
                if (_checkRescale.isSelected()) {
                    gridW = _wrp._def.zoom(w * pps);
                    gridH = _wrp._def.zoom(h * pps);
                } else {
                    gridW = _wrp._def.zoom(_imageW);
                    gridH = _wrp._def.zoom(_imageH);
                }

                g2.fillRect(0, 0, gridW, gridH);
            }

            // The base image is painted after the fill, so the canvas stays beneath it.
            super.paintImage(g2);
        }

        @Override
        protected void paintOverlay(Graphics2D g2) {

            // Besides drawing, each repaint syncs the checkboxes: a hex grid disables Rescale and
            // forces free movement on in both the checkbox and the map definition, while a square
            // grid re-enables both checkboxes.
            if (peekPPS() != INVALID_PPS) {
                if(_useHex.isSelected()){
                    paintHexGrid(g2,true);
                    _checkRescale.setEnabled(false);
                    _checkFreeMovement.setSelected(true);
                    _wrp._def.setFreeMovement(true);
                } else {
                    _checkRescale.setEnabled(true);
                    _checkFreeMovement.setEnabled(true);

                    if (_checkRescale.isSelected())
                        paintRescaledGrid(g2);
                    else
                        paintUnrescaledGrid(g2);
                }
            }
        }

        /**
         * Line width follows the zoom factor but never drops below 1, e.g. zoom 0.5 still draws
         * 1-pixel lines and zoom 3 draws 3-pixel lines.
         */
        private void preparePen(Graphics2D g2) {
            g2.setColor(_wrp._def.getColorGrid());

            float stroke = Math.max(1f, (float) _wrp._def.getDragGridZoom());
            g2.setStroke(new BasicStroke(stroke));
        }

        /**
         * Hexes are drawn into a transparent buffer the size of the zoomed image and then copied
         * at the origin, so hexes past the image edge are clipped. The zoomed cell size, at least
         * 3, is halved, and the hex height is sqrt(3) times that half, e.g. a zoomed cell of 50
         * gives 25 and a height of about 43.3.
         */
        protected void paintHexGrid(Graphics2D g2, boolean rescale) {

            int w = _wrp._def.zoom(_imageW);
            int h = _wrp._def.zoom(_imageH);

            int pps = Math.max(3, _wrp._def.zoom(peekPPS()));
            pps = pps/2;

            double hexHeight = Math.sqrt(3) * pps;

            // HexGrid is set up through calls on the class itself, so these borders and height
            // stay in force until the next paint sets them again.
            HexGrid.setBorders(0.0);
            HexGrid.setHeight(hexHeight);

            BufferedImage hexGridOverlay = new BufferedImage(w,h, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = hexGridOverlay.createGraphics();
            {
                preparePen(g2d);

                // Counts use integer division before the factors, plus one, e.g. w = 1000 and pps
                // = 25 give 40 * 1.76 = 70.4, rounded up to 71, plus 1 for 72 columns.
                int rW = (int)Math.ceil((w/pps)*1.76)+1;
                int rH = (int)Math.ceil((h/pps)*1.14)+1;

                if(rescale) {
                    double dW = (w / pps) * 1.76 + 1.0;
                    double dH = ((h / pps) * 1.14) + 1.0;
                    if (rW < dW)
                        rW++;
                    if (rH < dH)
                        rH++;
                }

                for (int y=0;y < rH; y++) {
                    for (int x=0; x < rW; x++) {
                        HexGrid.drawHex(x, y, g2d);
                    }
                }
                g2d.dispose();
            }

            g2.drawImage(hexGridOverlay,0,0,this);
        }

        /**
         * Draws h + 1 horizontal and w + 1 vertical lines at whole multiples of pps, with cell
         * counts rounded up as in paintImage, so the grid spans the padded canvas rather than only
         * the image.
         */
        private void paintRescaledGrid(Graphics2D g2) {
            int pps = peekPPS();

            int w = _imageW / pps;
            double rW = (double) _imageW / (double) pps;
            if (w < rW) {
                w++;
            }

            int h = _imageH / pps;
            double rH = (double) _imageH / (double) pps;
            if (h < rH) {
                h++;
            }

            preparePen(g2);

            int gridW = _wrp._def.zoom(w * pps);
            for (int y = 0; y <= h; y++) {
                int atY = _wrp._def.zoom(y * pps);
                g2.drawLine(0, atY, gridW, atY);
            }

            int gridH = _wrp._def.zoom(h * pps);
            for (int x = 0; x <= w; x++) {
                int atX = _wrp._def.zoom(x * pps);
                g2.drawLine(atX, 0, atX, gridH);
            }
        }

        /**
         * Keeps the image size and stretches the cells to fit it: cell counts are rounded down and
         * each cell is image size divided by count, e.g. 1030 px at 50 pps gives 20 cells of 51.5
         * px.
         */
        private void paintUnrescaledGrid(Graphics2D g2) {
            int pps = peekPPS();

            int w = _imageW / pps;
            int h = _imageH / pps;

            double dW = (double) _imageW / (double) w;
            double dH = (double) _imageH / (double) h;

            preparePen(g2);

            int toX = _wrp._def.zoom(_imageW);
            for (int y = 0; y <= h; y++) {
                int atY = _wrp._def.zoom(y * dH);
                g2.drawLine(0, atY, toX, atY);
            }

            int toY = _wrp._def.zoom(_imageH);
            for (int x = 0; x <= w; x++) {
                int atX = _wrp._def.zoom(x * dW);
                g2.drawLine(atX, 0, atX, toY);
            }
        }

        /**
         * Overridden with an empty body, so this area takes no action when the pointer leaves it
         * or moves without a button down.
         */
        @Override
        protected void mouseExited(MouseEvent me) {
        }

        /**
         * Converts the given point from screen pixels to image pixels in place, changing the
         * caller's point.
         */
        private void unzoom(Point mouseAt) {
            mouseAt.x = _wrp._def.unzoom(mouseAt.x);
            mouseAt.y = _wrp._def.unzoom(mouseAt.y);
        }

        /**
         * Subtracting the current offset makes a drag continue from where the image already sits
         * instead of snapping it to the pointer.
         */
        @Override
        protected void mousePressed(MouseEvent me) {
            requestFocusInWindow();
            this._pressAt = me.getPoint();
            unzoom(this._pressAt);
            this._pressAt.translate(-_offset.x, -_offset.y);
        }

        @Override
        protected void mouseReleased(MouseEvent me) {
            this._pressAt = null;
        }

        @Override
        protected void mouseMoved(MouseEvent me) {
        }

        /**
         * E.g. a press at (100, 80) with offset (10, 0) stores (90, 80); dragging to (120, 85)
         * then gives an offset of (30, 5).
         */
        @Override
        protected void mouseDragged(MouseEvent me) {
            Point mouseAt = me.getPoint();
            unzoom(mouseAt);

            _offset.x = mouseAt.x - _pressAt.x;
            _offset.y = mouseAt.y - _pressAt.y;

            recognizeOffset(_offset);
        }
    }

    /**
     * Publishes an offset: updates the label, shows the reset button only when the offset is not
     * zero, and stores the point in the map definition. Callers pass either the area's own _offset
     * or a new zero point.
     */
    private void recognizeOffset(Point offset) {
        if (offset.x == 0 && offset.y == 0) {
            _labelOffset.setText("No Offset");
            D20LF.F.goItalic(_labelOffset);
            _buttonResetOffset.setVisible(false);
        } else {
            _labelOffset.setText("" + offset.x + "x, " + offset.y + "y");
            D20LF.F.goPlain(_labelOffset);
            _buttonResetOffset.setVisible(true);
        }

        _wrp._def.setOffset(offset);
    }

    /**
     * The combo listener is added after injectPPS selects the stored value, so that first
     * selection does not run updatePPS; updatePPS is then called once directly to sync the slider,
     * the map definition and the Next button.
     */
    protected JComponent buildContent() {

        JComponent areaConsole = Box.createHorizontalBox();
        areaConsole.add(new OffsetView());
        areaConsole.add(Box.createHorizontalStrut(2));
        areaConsole.add(new PixelsPerSquareView());
        areaConsole.add(Box.createHorizontalStrut(2));
        areaConsole.add(new ZoomView());

        injectPPS(peekPPS());
        this._comboPPS.addActionListener(new ContentChangedAdapter() {
            @Override
            protected void recognizeChange() {
                updatePPS();
                _areaImage.repaint();
            }
        });
        updatePPS();

        // The image area fills the layered pane, and the console strip sits over it as a south
        // HUD.
        AutoLayeredPane area = new AutoLayeredPane();
        area.pokeChildren(LAF.Area.sPane(this._areaImage));
        area.pokeSouthHUD(areaConsole);
        return area;
    }

    /**
     * Each time the page is shown, Next is re-checked, the size label is refreshed, and the size
     * label and the grid and canvas colour views are installed in the west and east HUDs.
     */
    protected void activate() {
        verify();

        _wrp.pokeWestHUD(ConsoleView.build("Image Size", this._labelImageSize));

        updateImageSize();

        Box areaConsole = Box.createHorizontalBox();
        areaConsole.add(this._vcGrid.peekView());
        areaConsole.add(Box.createHorizontalStrut(2));
        areaConsole.add(this._vcCanvas.peekView());

        _wrp.pokeEastHUD(areaConsole);
    }

    /**
     * Shows the output size from Calcs, e.g. a 1030x760 image at 50 pps shows 1050x800 with
     * Rescale and 1030x760 without it.
     */
    private void updateImageSize() {
        if (peekPPS() == INVALID_PPS) {
            this._labelImageSize.setText("--x--");
            return;
        }
        Calcs calcs = new Calcs();
        Dimension imgDim = calcs.resolveDim();
        this._labelImageSize.setText("" + imgDim.width + "x" + imgDim.height);
    }

    /**
     * Next is enabled only while pixels per cell is not the invalid marker.
     */
    private void verify() {
        _wrp.setEnabledNext(peekPPS() != INVALID_PPS);
    }

    /**
     * Snapshot of the image's pixel size and how it splits into cells at the current pps; _dX and
     * _dY are the leftover pixels, e.g. 1030 px at 50 gives _w = 20 and _dX = 30. The constructor
     * divides by pps, and updateImageSize checks for the zero marker before building one.
     */
    private class Calcs {
        private final int _pixelsW, _pixelsH;

        private int _w, _h;

        private final int _dX, _dY;

        Calcs() {
            _pixelsW = _img.getWidth(_wrp);
            _pixelsH = _img.getHeight(_wrp);

            int pps = peekPPS();
            _w = _pixelsW / pps;
            _h = _pixelsH / pps;
            _dX = _pixelsW - _w * pps;
            _dY = _pixelsH - _h * pps;
        }

        /**
         * With Rescale, rounds the cell counts up in place when pixels are left over, so the call
         * changes _w and _h; commit relies on this to store the rounded-up counts. Without
         * Rescale, the counts stay rounded down and the original pixel size is returned.
         */
        Dimension resolveDim() {
            if (_checkRescale.isSelected()) {
                if (this._dX > 0)
                    this._w++;
                if (this._dY > 0)
                    this._h++;

                int pps = peekPPS();
                return new Dimension(this._w * pps, this._h * pps);
            } else
                return new Dimension(this._pixelsW, this._pixelsH);
        }
    }

    /**
     * With Rescale, or whenever the image has an offset, the image is drawn at that offset into a
     * new transparent buffer of the resolved size, so parts shifted past the edge are cut and
     * uncovered parts stay transparent. Otherwise the original image passes on unchanged. The
     * rescale and free-movement flags and the cell counts then go into the map definition.
     */
    private WizardPage commit() throws UserVisibleException {
        Calcs calcs = new Calcs();
        Dimension imgDim = calcs.resolveDim();

        Image img;
        if (_checkRescale.isSelected()) {
            BufferedImage bImg = JAdvImageFactory.newImageARGB(imgDim.width, imgDim.height);
            bImg.getGraphics().drawImage(_img, _areaImage._offset.x, _areaImage._offset.y, _wrp);
            img = bImg;

            _wrp._def.setRescale(true);
        } else {
            if (hasOffset()) {
                BufferedImage bImg = JAdvImageFactory.newImageARGB(imgDim.width, imgDim.height);
                bImg.getGraphics().drawImage(_img, _areaImage._offset.x, _areaImage._offset.y, _wrp);
                img = bImg;
            } else
                img = _img;

            _wrp._def.setRescale(false);
        }

        if (_checkFreeMovement.isSelected())
            _wrp._def.setFreeMovement(true);
        else
            _wrp._def.setFreeMovement(false);

        // These counts are read after resolveDim, so with Rescale they include the partial cell,
        // e.g. 1030 px at 50 pps stores 21, and 20 without Rescale.
        _wrp._def.setUnitsW(calcs._w);
        _wrp._def.setUnitsH(calcs._h);

        return new WizardPage_FinishMap(_wrp, img);
    }

    private boolean hasOffset() {
        return this._areaImage._offset.x != 0 || this._areaImage._offset.y != 0;
    }

    /**
     * Returns the finishing page, or null after an error dialog when commit throws a user-visible
     * error or runs out of memory while building the buffer.
     */
    public WizardPage processNext() {
        try {
            return commit();
        } catch (UserVisibleException uve) {
            D20LF.Dlg.showError(_wrp, uve);
        } catch (OutOfMemoryError oome) {
            D20LF.Dlg.showError(_wrp, new D20LF.OOM(oome));
        }

        return null;
    }

    public boolean isFinisher() {
        return false;
    }

    /**
     * Selecting an item fires the combo listener, which runs updatePPS and repaints; focus then
     * goes back to the image area so the arrow keys keep working.
     */
    private void injectPPS(int pps) {
        this._comboPPS.setSelectedItem(pps);
        this._areaImage.requestFocus();
    }

    /**
     * The arrow buttons step pixels per cell by one, and the lower button stops at 1, never
     * reaching the invalid 0.
     */
    private class PixelsPerSquareView extends ConsoleView {
        PixelsPerSquareView() {
            super("Pixels per Square");
        }

        protected JComponent buildContent() {
            Dimension triDim = new Dimension(14, 14);
            Color triCol = Color.DARK_GRAY;

            JButton buttonFewer = LAF.Button.icon(IconFactory.newTriangleIcon_W(triDim, triCol),
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            injectPPS(Math.max(1, peekPPS() - 1));
                        }
                    });
            JButton buttonMore = LAF.Button.icon(IconFactory.newTriangleIcon_E(triDim, triCol),
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            injectPPS(peekPPS() + 1);
                        }
                    });

            JComponent areaN = Box.createHorizontalBox();
            areaN.add(buttonFewer, BorderLayout.WEST);
            areaN.add(Box.createHorizontalStrut(2));
            areaN.add(_comboPPS, BorderLayout.CENTER);
            areaN.add(Box.createHorizontalStrut(4));
            areaN.add(buttonMore, BorderLayout.EAST);

            JComponent area = LAF.Area.clear(new GridLayout(0, 1, 0, 1));
            area.add(areaN);

            // Only the minimum is set here; updatePPS raises the maximum to fit the current value.
            _sliderPPS.setMinimum(1);
            _sliderPPS.setOrientation(JSlider.HORIZONTAL);
            _sliderPPS.setPreferredSize(new Dimension(80, _sliderPPS.getPreferredSize().height));
            // The cascade flag is set around injectPPS and cleared in finally, so updatePPS skips
            // writing back to the slider even if injectPPS throws.
            _sliderPPS.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent se) {
                    _sliderPPSCascade = true;
                    try {
                        injectPPS(_sliderPPS.getValue());
                    } finally {
                        _sliderPPSCascade = false;
                    }
                }
            });
            area.add(_sliderPPS);

            area.add(LAF.Area.Floating.horizontal(_useHex));
            area.add(LAF.Area.Floating.horizontal(_checkRescale));
            area.add(LAF.Area.Floating.horizontal(_checkFreeMovement));

            area.setBorder(D20LF.Brdr.padded(2, 0, 0, 0));

            D20LF.Spcl.useMouseWheelOnSlider(area, _sliderPPS);

            return area;
        }
    }

    /**
     * Offers 14 zoom levels, 0.1 to 0.9 and then 1 to 5, with _zoomIndex as the current one; the
     * slider, the buttons and the label all move that index, and updateZoom pushes the factor to
     * the map definition and the image area.
     */
    private class ZoomView extends ConsoleView {
        ZoomView() {
            super("Zoom");
        }

        private JLabel _labelZoom;
        private List<ZoomLevel> _zooms;
        private int _zoomIndex;
        private JSlider _slider;
        private boolean _sliderCascade = false;

        private void initZooms() {
            this._zooms = new ArrayList<ZoomLevel>();

            // Decimal factors come from parsing "." followed by the digit, e.g. i = 3 gives 0.3.
            for (int i = 1; i <= 9; i++)
                this._zooms.add(new ZoomLevel(Double.valueOf("." + i).doubleValue()));
            for (int i = 1; i <= 5; i++)
                this._zooms.add(new ZoomLevel(i));

            // Looks up the stored zoom, falls back to 1.0 and then to the first level; the map
            // definition is then overwritten with the chosen factor, so an unlisted stored zoom is
            // replaced.
            int hit = this._zooms.indexOf(new ZoomLevel(_wrp._def.getDragGridZoom()));
            if (hit > -1)
                this._zoomIndex = hit;
            else {
                hit = this._zooms.indexOf(new ZoomLevel(1.0));
                this._zoomIndex = hit > -1 ? hit : 0;
            }

            _wrp._def.setDragGridZoom(peekZoom()._factor);
        }

        private ZoomLevel peekZoom() {
            return this._zooms.get(this._zoomIndex);
        }

        private void updateZoom() {
            double factor = peekZoom()._factor;
            _wrp._def.setDragGridZoom(factor);

            _areaImage.pokeZoom(factor);
            updateZoomLabel();
            updateSlider();
        }

        protected JComponent buildContent() {
            initZooms();

            _slider = D20LF.Spcl.slider();
            _slider.setOrientation(JSlider.VERTICAL);
            _slider.setMinimum(0);
            _slider.setMaximum(_zooms.size() - 1);
            _slider.setPreferredSize(new Dimension(_slider.getPreferredSize().width, 80));
            _slider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    // Skips the change events that updateSlider itself causes, so a programmatic
                    // slider move does not run updateZoom a second time.
                    if (!_sliderCascade) {
                        _zoomIndex = _slider.getValue();
                        updateZoom();
                    }
                }
            });
            updateSlider();

            _labelZoom = LAF.Label.common("");
            updateZoomLabel();
            _labelZoom.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

            Dimension triDim = new Dimension(14, 14);
            Color triCol = Color.BLACK;

            JButton buttonZoomIn = LAF.Button.icon(
                    IconFactory.newTriangleIcon_N(triDim, triCol), new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {

                            // The index is clamped to the list's ends, so pressing at the limit
                            // re-applies the same zoom.
                            if (++_zoomIndex >= _zooms.size())
                                _zoomIndex = _zooms.size() - 1;

                            updateZoom();
                        }
                    });
            JButton buttonZoomOut = LAF.Button.icon(
                    IconFactory.newTriangleIcon_S(triDim, triCol), new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {

                            if (--_zoomIndex < 0)
                                _zoomIndex = 0;

                            updateZoom();
                        }
                    });

            JComponent areaE = LAF.Area.clear(new BorderLayout(0, 4));
            areaE.add(buttonZoomIn, BorderLayout.NORTH);
            areaE.add(_labelZoom, BorderLayout.CENTER);
            areaE.add(buttonZoomOut, BorderLayout.SOUTH);

            PanelFactory.fixWidth(areaE, 25);

            JComponent area = Box.createHorizontalBox();
            area.add(this._slider);
            area.add(LAF.Area.Floating.vertical(areaE));
            D20LF.Spcl.useMouseWheelOnSlider(area, _slider);
            return area;
        }

        private void updateZoomLabel() {
            _labelZoom.setText(peekZoom().toString());
        }

        /**
         * Sets the cascade flag around setValue and clears it in finally, so the slider listener
         * ignores this change.
         */
        private void updateSlider() {
            this._sliderCascade = true;
            try {
                this._slider.setValue(this._zoomIndex);
            } finally {
                this._sliderCascade = false;
            }
        }
    }

    private class MovementType extends ConsoleView{

        MovementType(){
            super("Movement Type");
        }

        private class MovementTypeAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {

            }
        }
        @Override
        protected JComponent buildContent() {
            return null;
        }
    }

    /**
     * Four arrow buttons nudge the offset by one pixel each; the grid bag puts west and east in
     * columns 0 and 2 spanning rows 1 to 2, and north and south in the middle column at rows 0 and
     * 2.
     */
    private class OffsetView extends ConsoleView {
        OffsetView() {
            super("Image Offset");
        }

        private class OffsetAction extends AbstractAction {
            private final int _dX, _dY;

            OffsetAction(int dX, int dY, Icon icon) {
                _dX = dX;
                _dY = dY;
                putValue(Action.SMALL_ICON, icon);
            }

            public void actionPerformed(ActionEvent e) {
                // The point returned by the area's adjustOffset is published to the label, the
                // reset button and the map definition.
                recognizeOffset(_areaImage.adjustOffset(_dX, _dY));
            }
        }

        protected JComponent buildContent() {
            Dimension triDim = new Dimension(24, 24);
            Color triCol = D20LF.C.withAlpha(Color.BLACK, 150);

            JComponent areaArrows = LAF.Area.clear(new GridBagLayout());
            {
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;

                c.gridx = 0;
                c.gridy = 1;
                c.gridheight = 2;
                areaArrows.add(LAF.Button.common(new OffsetAction(-1, 0, IconFactory
                        .newTriangleIcon_W(triDim, triCol))), c);

                c.gridx = 1;
                c.gridy = 0;
                areaArrows.add(LAF.Button.common(new OffsetAction(0, -1, IconFactory
                        .newTriangleIcon_N(triDim, triCol))), c);

                c.gridy = 2;
                areaArrows.add(LAF.Button.common(new OffsetAction(0, 1, IconFactory
                        .newTriangleIcon_S(triDim, triCol))), c);

                c.gridx = 2;
                c.gridy = 1;
                areaArrows.add(LAF.Button.common(new OffsetAction(1, 0, IconFactory
                        .newTriangleIcon_E(triDim, triCol))), c);
            }

            JComponent areaOffset = LAF.Area.clear();
            areaOffset.add(_labelOffset);
            areaOffset.add(_buttonResetOffset, BorderLayout.EAST);
            // The reset button starts hidden; recognizeOffset then shows it only when the stored
            // offset is not zero.
            _buttonResetOffset.setVisible(false);
            recognizeOffset(_areaImage._offset);

            JComponent area = LAF.Area.clear();
            area.add(LAF.Area.Floating.vertical(areaArrows), BorderLayout.CENTER);
            area.add(areaOffset, BorderLayout.NORTH);
            return area;
        }
    }
}
