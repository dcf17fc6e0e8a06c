/*
 * Shows a live preview of the map being configured: an outer padded area tinted with the canvas
 * color holds a RenderArea that, on every paint, recomputes the layout in Calcs, fills the canvas,
 * scales the image into it, draws the grid and, while the mouse is over the canvas, a magnified
 * square from ZoomCalcs. Mouse presses, releases and drags become MouserData and go to the current
 * PreviewMouser, which pokeMouser can swap and resetMouser returns to a do-nothing default. Config
 * changes recolor the background and repaint, so buildContent_Initial must run before any change
 * event or pokeMouser call, because both use components it creates.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

final class MapPreviewVC extends D20AbstractMVC {
    @SuppressWarnings("unused")
    private static final Logger lg = Logger.getLogger(MapPreviewVC.class);

    private final CreateMapReduxWRP _wrp;

    private final ConfigureMapVC _config;

    private JComponent _area;

    private RenderArea _areaRender;

    /**
     * Recomputed from the component size and the resolved map dimension at the start of each
     * paint, then read by the painters, the zoom and every MouserData built from mouse events.
     */
    private final Calcs _calcs;

    private final ZoomCalcs _zoomCalcs;

    private final boolean _showGrid;

    /**
     * Strategy that receives mouse input and decides the grid, cursor and overlay; replaced only
     * through pokeMouser.
     */
    private PreviewMouser _mouser;

    /**
     * Fallback strategy: ignores all mouse input, paints no overlay, shows the default cursor and
     * paints the grid according to _showGrid, which the constructor sets to true.
     */
    private class DefaultMouser implements PreviewMouser {
        public void pressed(MouserData data) {
        }

        public void released(MouserData data) {
        }

        public void dragged(MouserData data) {
        }

        public boolean isGridPainted() {
            return _showGrid;
        }

        public void paintOverlay(Graphics2D g2, JComponent canvas) {
        }

        public Cursor peekCursor() {
            return new Cursor(Cursor.DEFAULT_CURSOR);
        }
    }

    MapPreviewVC(CreateMapReduxWRP wrp, ConfigureMapVC config, ImageObserver obs) {

        this._wrp = wrp;


        this._config = config;

        this._showGrid = true;

        // The listener repaints _area, which is null until buildContent_Initial has run.
        config.addChangeListener(new ConfigChangeAdapter());

        this._calcs = new Calcs();

        this._zoomCalcs = new ZoomCalcs();

        this._mouser = new DefaultMouser();
    }

    private int actualW() {
        Image img = _config.peekImg();
        // Gives 0 when no image is configured; Image.getWidth returns -1 while the width is not
        // yet known.
        return null != img ? img.getWidth(_area) : 0;
    }

    private int actualH() {
        Image img = _config.peekImg();
        return null != img ? img.getHeight(_area) : 0;
    }

    private class ConfigChangeAdapter implements ChangeListener {
        public void stateChanged(ChangeEvent ce) {
            updateBackground();
            _area.repaint();
        }
    }

    private class RenderArea extends JComponent {

        private Point _mouseAt;

        RenderArea() {
            // Listeners are attached only if an image exists when the area is built, so an empty
            // map gets neither the zoom nor mouser callbacks.
            if (MapPreviewVC.this._config.hasImage()) {
                Mouser mouser = new Mouser();
                addMouseListener(mouser);
                addMouseMotionListener(mouser);
            }

            // Cursor taken from the mouser current at construction; later mousers set theirs in
            // pokeMouser.
            setCursor(_mouser.peekCursor());
        }

        class Mouser extends MouseAdapter {
            public void mousePressed(MouseEvent me) {
                MouserData data = new MouserData(_calcs, me);
                _mouser.pressed(data);
                repaint();
            }

            public void mouseReleased(MouseEvent me) {
                MouserData data = new MouserData(_calcs, me);
                _mouser.released(data);
                repaint();
            }

            private void captureMouse(MouseEvent me) {
                Point point = me.getPoint();
                // A point outside the canvas clears _mouseAt, which hides the zoom square.
                _mouseAt = _calcs.isWithin(point) ? point : null;
                repaint();
            }

            public void mouseEntered(MouseEvent me) {
                captureMouse(me);
            }

            public void mouseExited(MouseEvent me) {
                _mouseAt = null;
                repaint();
            }

            public void mouseDragged(MouseEvent me) {
                // The zoom position is updated before the mouser sees the drag, so both use the
                // same event.
                captureMouse(me);
                MouserData data = new MouserData(_calcs, me);
                _mouser.dragged(data);
                repaint();
            }

            public void mouseMoved(MouseEvent me) {
                captureMouse(me);
            }
        }// Mouser

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;

            Dimension size = getSize();

            try {
                Dimension mapDim = MapPreviewVC.this._config._vcDim.resolve();

                _calcs.update(size, mapDim);

                paintCanvas(g2);

                if (MapPreviewVC.this._config.hasImage()) {
                    paintTile(g2);
                }

                if (_mouser.isGridPainted())
                    paintGrid(g2);

                if (null != _mouseAt) {
                    paintZoom(g2);
                }
            } catch (UserVisibleException uve) {

                // An unresolvable map dimension replaces the whole map drawing with a centered
                // warning.
                JAdvImageFactory.paintLabel(g2, size.width / 2, size.height / 2, "Invalid Grid Size", D20LF.F.common(18.0f), Color.YELLOW);
            }

            // Outside the try, so the mouser overlay is painted even when the grid size is
            // invalid.
            _mouser.paintOverlay(g2, this);
        }

        private void paintZoom(Graphics2D g2) {
            // A 150-pixel magnifier; isMeaningful skips it when the image is not wider than 150
            // pixels, for example a 120-pixel-wide image.
            _zoomCalcs.update(150, _calcs, _mouseAt, actualW(), actualH());

            if (!_zoomCalcs.isMeaningful())
                return;

            _zoomCalcs.renderZoom(g2, MapPreviewVC.this._config.peekImg(), this);

            g2.setColor(MapPreviewVC.this._wrp._def.getColorGrid());

            _zoomCalcs.renderGridAndBorder(g2, _mouser.isGridPainted());
        }

        private void paintCanvas(Graphics2D g2) {
            g2.setColor(MapPreviewVC.this._wrp._def.getColorCanvas());
            g2.fillRect(_calcs._fromX, _calcs._fromY, _calcs._toX - _calcs._fromX, _calcs._toY - _calcs._fromY);
        }

        private void paintTile(Graphics2D g2) {
            int dX = 0;
            int dY = 0;
            // Scales the full image, from (0,0) to its actual size, into the canvas rectangle; dX
            // and dY are zero offsets.
            g2.drawImage(MapPreviewVC.this._config.peekImg(), _calcs._fromX + dX, _calcs._fromY + dY, _calcs._toX + dX, _calcs._toY + dY, 0, 0, actualW(), actualH(), this);
        }

        private void paintGrid(Graphics2D g2) {
            g2.setColor(MapPreviewVC.this._wrp._def.getColorGrid());
            g2.setStroke(new BasicStroke(1));

            // X Lines
            {
                int atY = _calcs._fromY;
                int y = 0;
                // Draws numRows + 1 lines so both outer edges are included, e.g. 3 rows give lines
                // at fromY, fromY + delta, fromY + 2*delta and fromY + 3*delta.
                while (y <= _calcs._numRows) {
                    g2.drawLine(_calcs._fromX, atY, _calcs._toX, atY);

                    atY += _calcs._delta;

                    y++;
                }
            }

            // Y Lines
            {
                int atX = _calcs._fromX;
                int x = 0;
                while (x <= _calcs._numCols) {
                    g2.drawLine(atX, _calcs._fromY, atX, _calcs._toY);

                    atX += _calcs._delta;

                    x++;
                }
            }
        }
    }// Render Area

    private void updateBackground() {
        _area.setBackground(MapPreviewVC.this._wrp._def.getColorCanvas());
    }

    protected JComponent buildContent_Initial() {
        // RenderArea is built before _area exists; its constructor reads only the config and the
        // mouser.
        _areaRender = new RenderArea();

        _area = LAF.Area.color(_wrp._def.getColorCanvas());
        _area.setBorder(D20LF.Brdr.padded(4));
        _area.add(_areaRender, BorderLayout.CENTER);

        return _area;
    }

    /**
     * Needs buildContent_Initial to have run, since _areaRender is set there.
     */
    void pokeMouser(PreviewMouser mouser) {
        this._mouser = mouser;
        this._areaRender.setCursor(mouser.peekCursor());
        this._areaRender.repaint();
    }

    void resetMouser() {
        this.pokeMouser(new DefaultMouser());
    }
}
