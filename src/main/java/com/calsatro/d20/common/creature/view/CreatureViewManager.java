/*
 * Tracks at most one open creature dialog per UIN in a map from UIN to the view and its dialog.
 * show registers the pair and displays the dialog, and the dialog's closing or closed event
 * removes the entry again. access, demand and the wrapper getters expect a registered UIN, while
 * refresh and dispose skip unknown UINs and run on the Swing event thread, directly or through
 * invokeLater.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class CreatureViewManager {

	private final AbstractApp<?> _app;
	/**
	 * Keyed by creature UIN; entries are added in show and removed only by the window listener.
	 */
	private final Map<Long, ViewWrapper> _views;

	public CreatureViewManager(AbstractApp<?> app) {
		_app = app;
		_views = new HashMap<>();
	}

	public class ViewWrapper {
		private JDialog _dlg;
		private CreatureViewWindow _view;

		public CreatureViewWindow getView() {
			return _view;
		}

		public JDialog getDialog() {
			return _dlg;
		}
	}

	public boolean isShowing(final long UIN) {
		return _views.containsKey(Long.valueOf(UIN));
	}

	public Map<Long, ViewWrapper> getViews() {
		return _views;
	}

	/**
	 * Throws IllegalArgumentException when no view is registered for the UIN.
	 */
	public ViewWrapper access(final long UIN) {
		ViewWrapper vw = _views.get(Long.valueOf(UIN));
		if (vw == null) {
			throw new IllegalArgumentException("UIN " + UIN + " does not have a CreatureView");
		}
		return vw;
	}

	public void demand(final long UIN) {
		access(UIN)._dlg.toFront();
	}

	/**
	 * The showing check runs when the task runs, so a window closed before a queued refresh is
	 * skipped.
	 */
	public void refresh(final long UIN, final GenericCreatureModel creature) {
		SafeRunnable logic = new SafeRunnable("CreatureViewManager.refresh") {
			@Override
			protected void safeRun() {
				if (isShowing(UIN))
					access(UIN)._view.refresh(creature);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			logic.run();
		} else {
			SwingUtilities.invokeLater(logic);
		}
	}

	/**
	 * Throws if the UIN already has a view, so each creature has at most one dialog.
	 */
	public void show(final long UIN, CreatureViewWindow view) {
		if (isShowing(UIN)) {
			throw new IllegalArgumentException("UIN " + UIN + " already has a shown CreatureView");
		}

		final ViewWrapper vw = new ViewWrapper();
		vw._view = view;
		vw._dlg = view.buildDialog(_app.accessFrame());
		vw._dlg.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent we) {
				LoggingManager.info(CreatureViewManager.class, "UIN " + UIN + " is closing");
				// Both closing and closed remove the entry; removing an absent key has no effect,
				// so either event alone clears it.
				_views.remove(Long.valueOf(UIN));
			}

			@Override
			public void windowClosed(WindowEvent we) {
				LoggingManager.info(CreatureViewManager.class, "UIN " + UIN + " is closed");
				_views.remove(Long.valueOf(UIN));
			}
		});

		// Registered before setVisible so the view can be found while the dialog is showing.
		_views.put(UIN, vw);
		vw._dlg.setVisible(true);
	}

	/**
	 * Asks the view to close its window; the entry is cleared by the window listener, not here.
	 */
	public void dispose(final long UIN) {
		SafeRunnable logic = new SafeRunnable("CreatureViewManager.dispose") {
			@Override
			protected void safeRun() {
				if (isShowing(UIN))
					access(UIN)._view.disposeWindow();
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			logic.run();
		} else {
			SwingUtilities.invokeLater(logic);
		}
	}
}
