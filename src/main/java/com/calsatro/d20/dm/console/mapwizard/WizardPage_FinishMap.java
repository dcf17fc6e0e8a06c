/*
 * Builds the last page of the map wizard: a preview panel that draws the map canvas, the optional
 * image stretched over it and the cell grid, with the map settings controls below it. Each change
 * reported by the settings view recolours the preview background, re-checks whether the map can be
 * created to enable Next, and repaints. On each paint, Calcs is fed the panel size and the
 * resolved map dimensions, and ZoomCalcs reuses that geometry to draw a magnifier. The page also
 * hands out the image composited onto the canvas colour for writing.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WizardPage_FinishMap extends MapWizardPage {

    private final ConfigureMapVC _config;
    private final RenderArea _renderArea;

    WizardPage_FinishMap(MapWizardWRP wrp) {
        this(wrp, null);
    }

    /**
     * img may be null, as the one-argument constructor passes; the settings view keeps it, and the
     * preview and peekImageToWrite read it back through peekImg.
     */
    WizardPage_FinishMap(MapWizardWRP wrp, final Image img) {
        super(wrp);

        this._config = new ConfigureMapVC(wrp, img);
        _renderArea = new RenderArea();

        // Registered after _renderArea is assigned, so the handler, which repaints that panel,
        // never runs before the panel exists.
        _config.addChangeListener(new ConfigChangeAdapter());
    }

    @Override
    public boolean processCancel() {
        return false;
    }

    @Override
    protected JComponent buildContent() {
        final JComponent area = LAF.Area.clear();
        area.add(_renderArea, BorderLayout.CENTER);
        area.add(_config.buildContent_Initial(), BorderLayout.SOUTH);
        // Sets the contrasting background once at build time; later colour changes arrive through
        // ConfigChangeAdapter.
        this.updateBackground();
        return area;
    }

    @Override
    protected void activate() {
        // Re-evaluates Next whenever the page is shown, since the settings may already be complete
        // or incomplete on arrival.
        this.verify();
    }

    public void initialize(WizardWRP wizard) {
    }

    private class ConfigChangeAdapter implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent ce) {
            updateBackground();
            verify();
            _renderArea.repaint();
        }
    }

    private void updateBackground() {
        this._renderArea.setBackground(LAF.Colors.contrast(this._wrp._def.getColorCanvas()));
    }

    private class RenderArea extends JPanel {

        private final Calcs _calcs;
        private final ZoomCalcs _zoomCalcs;
        /**
         * Mouse position in panel coordinates; the magnifier is painted only while this is
         * non-null.
         */
        private Point _mouseAt;

        RenderArea() {
            this._calcs = new Calcs();
            this._zoomCalcs = new ZoomCalcs();
            this.setOpaque(true);
        }

        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);

            final Graphics2D g2 = (Graphics2D) g;

            final Dimension size = this.getSize();
            try {
                // resolve throws UserVisibleException for an unusable grid size; the catch then
                // paints a centred warning label instead of the map.
                final Dimension mapDim = _config._vcDim.resolve();

                // Must run before every paint step, because canvas, tile, grid and zoom all read
                // its bounds, cell size and row and column counts.
                this._calcs.update(size, mapDim);
                this.paintCanvas(g2);
                if (_config.hasImage())
                    this.paintTile(g2);
                this.paintGrid(g2);

                if (null != this._mouseAt)
                    this.paintZoom(g2);

            } catch (final UserVisibleException uve) {
                JAdvImageFactory.paintLabel(g2, size.width / 2, size.height / 2, "Invalid Grid Size", D20LF.F.common(18F), Color.YELLOW);
            }
        }

        /**
         * Image width, or 0 with no image; a width of 0 makes ZoomCalcs.isMeaningful false, so no
         * magnifier is drawn without an image.
         */
        private int actualW() {
            final Image img = _config.peekImg();
            return (null != img) ? img.getWidth(this) : 0;
        }

        private int actualH() {
            final Image img = _config.peekImg();
            return (null != img) ? img.getHeight(this) : 0;
        }

        private void paintZoom(final Graphics2D g2) {
            // 150 is the side of the magnifier square in panel pixels.
            this._zoomCalcs.update(150, this._calcs, this._mouseAt, this.actualW(), this.actualH());
            if (!this._zoomCalcs.isMeaningful())
                return;

            this._zoomCalcs.renderZoom(g2, _config.peekImg(), this);
            g2.setColor(_wrp._def.getColorGrid());
            this._zoomCalcs.renderGridAndBorder(g2, true);
        }

        private void paintCanvas(final Graphics2D g2) {
            g2.setColor(_wrp._def.getColorCanvas());
            g2.fillRect(this._calcs._fromX, this._calcs._fromY, this._calcs._toX - this._calcs._fromX, this._calcs._toY - this._calcs._fromY);
        }

        private void paintTile(final Graphics2D g2) {
            final int dX = 0;
            final int dY = 0;
            // Stretches the whole image, from 0,0 to its full size, onto the canvas rectangle, so
            // it takes the grid's proportions rather than its own.
            g2.drawImage(_config.peekImg()
                    , this._calcs._fromX + dX
                    , this._calcs._fromY + dY
                    , this._calcs._toX + dX
                    , this._calcs._toY + dY, 0, 0, this.actualW(), this.actualH(), this);
        }

        private void paintGrid(final Graphics2D g2) {
            g2.setColor(_wrp._def.getColorGrid());
            g2.setStroke(new BasicStroke(1));
            int atY = this._calcs._fromY;
            // Draws numRows + 1 lines so both outer edges appear; for example, _fromY 10, _delta
            // 20 and 3 rows give lines at 10, 30, 50 and 70.
            for (int y = 0; y <= this._calcs._numRows; y++) {
                g2.drawLine(this._calcs._fromX, atY, this._calcs._toX, atY);
                atY += this._calcs._delta;
            }

            int atX = this._calcs._fromX;
            for (int x = 0; x <= this._calcs._numCols; x++) {
                g2.drawLine(atX, this._calcs._fromY, atX, this._calcs._toY);
                atX += this._calcs._delta;
            }
        }
    }

    /**
     * Next is enabled only while the settings view reports that the map can be created.
     */
    private void verify() {
        this._wrp.setEnabledNext(this._config.isValidToCreateMap());
    }

    BufferedImage peekImageToWrite() {
        if (_config.hasImage()) {
            final Image img = _config.peekImg();
            // Filling with the canvas colour first makes transparent parts of the image come out
            // in that colour; the wrapper serves as image observer. Returns null when no image is
            // configured.
            final BufferedImage imgToWrite = JAdvImageFactory.newFilled(img.getWidth(_wrp), img.getHeight(_wrp), _wrp._def.getColorCanvas());
            final Graphics2D g2 = (Graphics2D) imgToWrite.getGraphics();
            g2.drawImage(img, 0, 0, _wrp);
            g2.dispose();
            return imgToWrite;
        }
        return null;
    }

    /**
     * No later page follows, so advancing returns this same page.
     */
    @Override
    public WizardPage processNext() {
        return this;
    }

    @Override
    public boolean isFinisher() {
        return true;
    }
}
