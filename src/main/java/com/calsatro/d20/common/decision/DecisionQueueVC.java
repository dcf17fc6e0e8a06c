/*
 * Queues pending decisions as views in a left-flowing panel inside a scroll pane, kept in
 * ascending ID order. demandDecision initializes a decision, gives it the next ID if it has none,
 * and listens for its action event. It then inserts the view on the Swing thread. Insertion either
 * goes before the first queued decision whose ID is equal or greater, or swaps out an earlier
 * decision the new one wants to replace. The decision gump is demanded on every insertion and
 * destroyed when the last view leaves. On the DM side, preferences can schedule an automatic
 * commit through a timer.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.MouseAutoScroller;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.decision.DecisionVC_BroadcastToNewPlayer;
import com.calsatro.d20.dm.decision.DecisionVC_BroadcastToPlayer;
import com.calsatro.d20.laf.TimerWithCancelLogic;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.mvc.AbstractMVC;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DecisionQueueVC extends AbstractMVC {

	/**
	 * Next ID to hand out, starting at 1; it only changes inside the synchronized demandDecision,
	 * so concurrent callers get distinct IDs.
	 */
	private long _id;

	private JScrollPane _adjustable;

	private JComponent _areaQueue;

	private AbstractApp _app = null;

	public DecisionQueueVC(AbstractApp app) {
		_areaQueue = MouseAutoScroller.passThru(new FlowLayout(FlowLayout.LEFT, 2, 2));
		_app = app;
		_id = 1;
	}

	@Override
	protected JComponent buildContent_Initial() {
		_adjustable = LAF.Area.sPane(_areaQueue);
		_adjustable.addComponentListener(new ResizeMonitor());
		_adjustable.setViewportView(_areaQueue);
		_adjustable.setOpaque(false);
		return MouseAutoScroller.passThru(_adjustable);
	}

	public synchronized void demandDecision(final DecisionVC decision)
			throws UserVisibleException {
		decision.initialize();

		try {
			final DecisionVCView view = (DecisionVCView) decision.buildView();

			// Decisions that already carry an ID keep it, and with it their place in the ordering.
			if (!decision.hasID()) {
				final long id = _id++;
				decision.assignID(id);
			}

			decision.addActionListener(new DecisionTerminal());

			// The view is inserted later on the Swing thread; this method returns without waiting
			// for the queue layout to change.
			D20LF.swingSafe(new SafeRunnable("demandDecision") {

				@Override
				protected void safeRun() {
					introduceDecision(view);
				}
			}, false);
		} catch (UnsupportedOperationException e) {
			LoggingManager.severe(DecisionQueueVC.class,
					"Unsupported operation while decision plens: " + decision, e);
		} catch (Exception e) {
			LoggingManager.severe(DecisionQueueVC.class,
					"Failed to demand decision: " + decision, e);
			throw new UserVisibleException("Unexpected exception: "
					+ e.getMessage());
		}

		if (_app instanceof DM) {

			// With trusted players, every decision is committed automatically after the configured
			// delay in seconds; for example, a delay of 5 gives a 5000 ms timer on the app blocker
			// view.
			if (((DM) _app).accessPreferences().arePlayersTrusted()) {
				com.calsatro.common.threading.SafeRunnable callback = new com.calsatro.common.threading.SafeRunnable("ResolveDecisionVC") {
					@Override
					protected void safeRun() {
						// Commits through the same path as a user click, then tells listeners the
						// queue changed.
						decision.doClick_Commit();
						DecisionQueueVC.this.notifyChangeListeners();
					}
				};

				new TimerWithCancelLogic(_app.accessAppBlockerView(),
						"Resolving Decision", callback, ((DM) _app)
								.accessPreferences().peekTrustedPlayerDelay() * 1000);
			}

			// Broadcast decisions commit themselves after one second when auto-broadcast is on and
			// players are not trusted.
			if (!((DM) _app).accessPreferences().arePlayersTrusted()
					&& ((DM) _app).accessPreferences().accessBoolean("autoBroadcast")) {
				// Only the two broadcast decision types qualify; all others wait for the user.
				if (decision instanceof DecisionVC_BroadcastToNewPlayer || decision instanceof DecisionVC_BroadcastToPlayer) {

					com.calsatro.common.threading.SafeRunnable callback = new com.calsatro.common.threading.SafeRunnable("ResolveDecisionVC") {
						@Override
						protected void safeRun() {
							decision.doClick_Commit();
							DecisionQueueVC.this.notifyChangeListeners();
						}
					};

					new TimerWithCancelLogic(_app.accessAppBlockerView(),
							"Resolving Decision", callback, 1000);
				}
			}
		}
	}

	private class ResizeMonitor extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent arg0) {
		}
	}

	/**
	 * Runs when a queued decision fires its action event: it drops that view and hides the whole
	 * gump if the queue is now empty. Focus returns to the main view in a later Swing event, after
	 * the removal and repaint have been handled.
	 */
	private class DecisionTerminal implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			DecisionVC decision = (DecisionVC) ae.getSource();
			_areaQueue.remove(decision.getView());
			if (_areaQueue.getComponentCount() == 0) {
				hideQueue();
			} else {
				getView().validate();
			}
			_app.accessMainView().validate();
			_app.accessMainView().repaint();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_app.accessMainView().requestFocus();
				}
			});
		}
	}

	/**
	 * Example with queued IDs 3, 5, 8 and a new ID 6: it is not placed before 3 or 5, so each of
	 * those is offered to wantsToReplace. If neither matches, 6 goes before 8, giving 3, 5, 6, 8.
	 * If 5 matches, 5 is removed and 6 takes its slot. Only decisions with lower IDs can be
	 * replaced, and the first match wins.
	 */
	private void introduceDecision(DecisionVCView view) {
		DecisionVC newDecision = view.accessDecision();
		long id = view.accessDecision().accessID();
		DecisionVC replacedDecision = null;

		// Every child of the queue panel is assumed to be a DecisionVCView; any other component
		// would fail the cast below.
		Component[] decisions = _areaQueue.getComponents();
		boolean replaced = false;

		for (int i = 0; i < decisions.length; i++) {
			DecisionVC existingDecision = ((DecisionVCView) decisions[i]).accessDecision();
			long idOfExisting = existingDecision.accessID();

			if (id <= idOfExisting) {
				_areaQueue.add(view, i);
				replaced = true;
				break;
			} else {
				if (newDecision.wantsToReplace(existingDecision)) {
					replacedDecision = existingDecision;
					_areaQueue.remove(existingDecision.getView());
					_areaQueue.add(view, i);
					replaced = true;
					break;
				}
			}
		}

		// The replaced decision is cleaned up only after its view is already out of the panel.
		if (null != replacedDecision)
			replacedDecision.cleanup();

		// The ID is higher than every queued one and nothing was replaced, so the view goes at the
		// end.
		if (!replaced)
			_areaQueue.add(view);

		showQueue();

		_adjustable.validate();
		_app.accessMainView().validate();

		_app.accessMainView().repaint();

		// Focus is requested after validation, so the focused component is already laid out.
		JComponent initialFocus = view.accessDecision().declareInitialFocus();
		if (initialFocus != null) {
			initialFocus.requestFocus();
		}
	}

	private void showQueue() {
		// Demanding the decision gump on each insertion keeps it visible while the queue is
		// non-empty.
		_app.accessTabletop()
				.demandGump(_app.accessMenu().accessDecisionGump());
	}

	private void hideQueue() {
		// Destroys the gump's frame outright rather than hiding it; the next insertion demands it
		// again.
		_app.accessMenu().accessDecisionGump().accessFrame().selfDestruct();
	}
}
