package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * An image tool of the create-map dialog. Choosing it takes over the map canvas (a sub mode) with
 * the tool's own view and a console; Apply checks and commits the tool's work and returns to the
 * preview, Cancel returns without changes.
 */
abstract class AbstractMapToolAction extends AbstractAction implements SubMode {
	private static final double[] ZOOMS = { 1, 2, 3, 4, 5 };

	final CreateMapReduxWRP _wrp;
	final ConfigureMapVC _config;

	private JComponent _areaCanvas;

	AbstractMapToolAction(CreateMapReduxWRP wrp, String name, ConfigureMapVC config) {
		super(name);
		_wrp = wrp;
		_config = config;
	}

	protected abstract void addConsoleContent(Box area);

	protected abstract void verify() throws VerificationException;

	protected abstract void commit() throws UserVisibleException;

	protected abstract JComponent buildCanvasContent();

	/**
	 * Runs once the tool has been applied and the dialog shows the preview again.
	 */
	protected void recognizeApplied() {
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		if (!_config.hasImage()) {
			D20LF.Dlg.showError(_wrp, "This tool needs a Map image.");
			return;
		}
		_wrp.enterSubMode(this);
	}

	@Override
	public final void addressMapCanvas(MapCanvasArea canvas) {
		_areaCanvas = LAF.Area.clear();
		_areaCanvas.add(buildCanvasContent(), BorderLayout.CENTER);

		Box areaConsole = Box.createHorizontalBox();
		addConsoleContent(areaConsole);
		areaConsole.add(Box.createHorizontalGlue());
		areaConsole.add(LAF.Button.common(new ApplyAction()));
		areaConsole.add(Box.createHorizontalStrut(4));
		areaConsole.add(LAF.Button.common(new CancelAction()));
		areaConsole.setBorder(D20LF.Brdr.padded(2));

		JComponent area = LAF.Area.clear();
		area.add(_areaCanvas, BorderLayout.CENTER);
		area.add(areaConsole, BorderLayout.SOUTH);
		canvas.pokeContent(area);
	}

	/**
	 * Rebuilds the tool's view, e.g. after the zoom changed.
	 */
	protected final void refreshCanvasContent() {
		if (null == _areaCanvas)
			return;
		_areaCanvas.removeAll();
		_areaCanvas.add(buildCanvasContent(), BorderLayout.CENTER);
		_areaCanvas.revalidate();
		_areaCanvas.repaint();
	}

	/**
	 * A zoom choice for tools that show the image at full size; the zoom is kept in the
	 * definition for the next time.
	 */
	protected final JComponent buildContentZooms() {
		ZoomLevel[] zooms = new ZoomLevel[ZOOMS.length];
		for (int i = 0; i < ZOOMS.length; i++)
			zooms[i] = new ZoomLevel(ZOOMS[i]);

		final JComboBox<ZoomLevel> combo = D20LF.Spcl.combo(zooms);
		combo.setSelectedItem(new ZoomLevel(Math.max(1, (int) _wrp._def.getDragGridZoom())));
		combo.addActionListener(ae -> {
			ZoomLevel zoom = (ZoomLevel) combo.getSelectedItem();
			if (null != zoom) {
				_wrp._def.setDragGridZoom(zoom._factor);
				refreshCanvasContent();
			}
		});
		return D20LF.Pnl.labeled("Zoom ", combo);
	}

	@Override
	public final void cancel() {
		_areaCanvas = null;
		_wrp.leaveSubMode();
	}

	private class ApplyAction extends AbstractAction {
		private ApplyAction() {
			super("Apply");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				verify();
				commit();
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(_wrp, uve);
				return;
			}
			_areaCanvas = null;
			_wrp.leaveSubMode();
			recognizeApplied();
		}
	}

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			super("Cancel");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			cancel();
		}
	}
}
