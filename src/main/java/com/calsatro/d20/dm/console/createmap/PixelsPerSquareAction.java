package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Sets how many image pixels make one map square. The image is shown at full size with the grid
 * that value gives, redrawn as it is typed; applying it pads the source image to whole squares and
 * sizes the map to match.
 */
final class PixelsPerSquareAction extends AbstractMapToolAction {
	private final JTextField _textPPS;
	private int _pps;

	PixelsPerSquareAction(CreateMapReduxWRP wrp, ConfigureMapVC config) {
		super(wrp, "Pixels per Square", config);
		putValue(SHORT_DESCRIPTION, "Enter the Pixels per Square of the source Image");
		_textPPS = D20LF.T.fieldNonNegInt(Integer.toString(wrp._def.getPixelsPerCell()), 18, 4);
	}

	@Override
	protected void addConsoleContent(Box area) {
		_textPPS.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				refreshCanvasContent();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				refreshCanvasContent();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				refreshCanvasContent();
			}
		});
		area.add(D20LF.Pnl.labeled(ConfigureMapVC.PPS + " ", _textPPS));
		area.add(Box.createHorizontalStrut(8));
		area.add(buildContentZooms());
	}

	@Override
	protected JComponent buildCanvasContent() {
		return LAF.Area.sPane(new GridArea(new ZoomLevel(_wrp._def.getDragGridZoom())));
	}

	private class GridArea extends FullSizeArea {
		private final double _zoom;

		GridArea(ZoomLevel zoom) {
			super(_wrp, zoom, _config.peekImg());
			_zoom = zoom._factor;
		}

		@Override
		protected void paintOverlay(Graphics2D g2) {
			int pps;
			try {
				pps = ConfigureMapVC.acquirePPS(_textPPS);
			} catch (UserVisibleException uve) {
				return;
			}
			g2.setColor(D20LF.C.withoutAlpha(_wrp._def.getColorGrid()));
			g2.setStroke(new BasicStroke(1));
			double step = pps * _zoom;
			for (double x = 0; x <= _size.width; x += step)
				g2.drawLine((int) x, 0, (int) x, _size.height);
			for (double y = 0; y <= _size.height; y += step)
				g2.drawLine(0, (int) y, _size.width, (int) y);
		}

		@Override
		protected void mouseExited(MouseEvent me) {
		}

		@Override
		protected void mousePressed(MouseEvent me) {
		}

		@Override
		protected void mouseReleased(MouseEvent me) {
		}

		@Override
		protected void mouseMoved(MouseEvent me) {
		}

		@Override
		protected void mouseDragged(MouseEvent me) {
		}
	}

	@Override
	protected void verify() throws VerificationException {
		try {
			_pps = ConfigureMapVC.acquirePPS(_textPPS);
		} catch (UserVisibleException uve) {
			_textPPS.requestFocus();
			throw new VerificationException(uve.getMessage());
		}
	}

	@Override
	protected void commit() throws UserVisibleException {
		_wrp._def.setPixelsPerCell(_pps);
	}

	/**
	 * Configures the map again from the source image at the new pixels per square, which pads the
	 * image and sets the map's size in squares.
	 */
	@Override
	protected void recognizeApplied() {
		_wrp.enterModeConfigureMap(_config.peekImgOriginal(), Integer.valueOf(_pps));
	}
}
