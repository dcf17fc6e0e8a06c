/*
 * Shows a modal component over some content. The content is wrapped in a BlockerView on the
 * default layer, and a padded, initially hidden panel sits on the modal layer. showModal starts
 * blocking at once and, after the configured delay, adds the component with a black border and
 * focuses it. hideModal empties the modal layer at once and, after the delay, stops blocking and
 * runs any follow-up. Both methods must run on the event thread and share a token counter that
 * cancels a pending show.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;

@SuppressWarnings("serial")
public class BlockerWithModalArea extends JLayeredPane {
	private final BlockerView _blocker;
	private final JComponent _modalLayer;

	private final int _delay;

	/**
	 * Stays true from hideModal until its delayed step runs, so a second hide in that window logs
	 * instead of scheduling another stop.
	 */
	private boolean _hiding;
	/**
	 * Both showModal and hideModal bump this token. For example, show captures 1, and if hide runs
	 * before the delay it raises the token to 2, so the scheduled show sees 1 != 2 and adds
	 * nothing.
	 */
	private int _showToken;

	public BlockerWithModalArea(JComponent content, int delay, int pad) {
		_delay = delay;

		_blocker = new BlockerView(content);
		_blocker.setBusyTimerDelay(0);

		_modalLayer = LAF.Area.clear();
		_modalLayer.setBorder(D20LF.Brdr.padded(pad));
		_modalLayer.setVisible(false);

		this.add(_blocker, JLayeredPane.DEFAULT_LAYER);
		this.add(_modalLayer, JLayeredPane.MODAL_LAYER);
	}

	public boolean isBlocking() {
		return _blocker.isBlocking();
	}

	public void hideModal() {
		hideModal(null);
	}

	public void hideModal(final Runnable postLogic) {
		SwingSafe.throwIfNotEventThread();
		// Hiding needs an active block; otherwise only a severe log entry is written.
		if (_blocker.isBlocking() && !_hiding && null != _modalLayer) {
			_hiding = true;
			_showToken++;
			_modalLayer.removeAll();
			validateModalLayer(false);

			SwingSafe.runSoon(new SafeRunnable("EditMarker") {
				@Override
				protected void safeRun() {
					// The flag is cleared and blocking stopped before postLogic runs.
					_hiding = false;
					_blocker.stopBlocking();
					if (null != postLogic) {
						postLogic.run();
					}
				}
			}, _delay);
		} else {
			LoggingManager.severe(BlockerWithModalArea.class, "Aborted attempt to unblock when not blocking");
		}
	}

	public void showModal(final JComponent content) {
		SwingSafe.throwIfNotEventThread();
		if (!_blocker.isBlocking()) {
			_blocker.startBlocking();
			// Captured so the delayed step can tell whether a hide happened meanwhile.
			final int token = ++_showToken;

			SwingSafe.runSoon(new SafeRunnable("ShowModal") {
				@Override
				protected void safeRun() {
					if (token != _showToken) {
						return;
					}
					_modalLayer.add(D20LF.Brdr.any(content, BorderFactory.createLineBorder(Color.BLACK, 2)));
					validateModalLayer(true);

					// Content that offers a focus requester gets focus moved to it once it is
					// shown.
					if (content instanceof HasFocusRequest) {
						JComponent focusRequester = ((HasFocusRequest) content).focusRequester();

						if (null != focusRequester) {
							focusRequester.requestFocus();
						}
					}
				}
			}, _delay);
		} else {
			LoggingManager.severe(BlockerWithModalArea.class, "Aborted attempt to block twice");
		}
	}

	/**
	 * The layer is only visible while it holds content, and it is revalidated and repainted either
	 * way.
	 */
	private void validateModalLayer(boolean hasContent) {
		_modalLayer.validate();
		_modalLayer.repaint();
		_modalLayer.setVisible(hasContent);
	}

	@Override
	public void doLayout() {
		// A layered pane places children by their own bounds, so both layers are stretched to the
		// pane's full size here.
		super.doLayout();
		Dimension size = getSize();
		for (Component child : getComponents()) {
			child.setSize(size);
		}
	}
}
