/*
 * Shows the creatures declared as targets as a scrolling list, one row per target with a status
 * icon, a name and a remove button. Targets come from the declare-target broadcaster, which
 * initialize subscribes to, or from applySelector, and both paths go through
 * recognizeDeclareTarget. The target set and the visible rows are kept paired, so adding, removing
 * and clearing always touch both. initialize also installs a map instrument for picking cells, and
 * cleanup unsubscribes and dismisses that same instrument.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.decision.DecisionLAF;
import com.calsatro.d20.common.decision.DemandCreatureAction;
import com.calsatro.d20.common.decision.game.target.SelectTarget_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.map.instrument.MapInstrument_TargetCell;
import com.calsatro.d20.common.target.DeclareTargetListener;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class TargetCreaturesView extends D20AbstractMVC implements
		DeclareTargetListener {
	private final AbstractApp _app;

	/**
	 * Insertion-ordered, so a target declared twice is ignored and accessTargets returns targets
	 * in declaration order.
	 */
	private final Set<Target_Abstract> _targets;

	/**
	 * Built in buildContent_Initial, which must run before any target is declared or cleared.
	 */
	private JComponent _contentTargets;

	private MapInstrument_TargetCell _instrument;

	public TargetCreaturesView(AbstractApp app) {
		_app = app;
		_targets = new LinkedHashSet<Target_Abstract>();
	}

	/**
	 * The instrument is created once and reused, so cleanup dismisses the same instance that was
	 * assigned.
	 */
	public void assignInstrument() {
		if (_instrument == null)
			_instrument = new MapInstrument_TargetCell(_app.accessMapView());

		_app.accessMapConsoleView().assignInstrument(_instrument);
	}

	@Override
	public void recognizeDeclareTarget(Target_Abstract target) {
		// A row is added only when the set accepts the target, which keeps rows and set entries
		// one-to-one.
		if (_targets.add(target)) {
			_contentTargets.add(new TargetContent(target));
			JComponent view = getView();
			// The view is validated before repainting so the grid lays out the new row first.
			view.validate();
			view.repaint();
		}
	}

	private class TargetContent extends JPanel {
		private final Target_CreatureInPlay _target;

		private TargetContent(Target_Abstract target) {
			// Every declared target must be a creature target, because other kinds fail this cast.
			_target = (Target_CreatureInPlay) target;
			AbstractCreatureInPlay ctr = _target.accessTarget();

			CreatureStatusView statusView = new CreatureStatusView(_app, ctr, false);
			statusView.setPreferredSize(new Dimension(32, 32));
			// With a null creature the row still shows a status view, but it has no click action
			// or tooltip.
			if (null != ctr) {
				new ButtonMimicAdapter(statusView, new DemandCreatureAction(_app, ctr));

				if (_app.showTooltips())
					statusView.setToolTipText(ctr.declareTooltip(_app));
			}

			JLabel labelCtrName = D20LF.L.labelCommon(_target.getTemplate().getName(), SwingConstants.LEFT, 20);
			PanelFactory.fixWidth(labelCtrName, 10);
			if (_app.showTooltips() && null != ctr)
				labelCtrName.setToolTipText(ctr.declareTooltip(_app));

			this.setBackground(DecisionLAF.C.SUBTLE_BOX);
			this.setBorder(D20LF.Brdr.padded(2));
			this.setLayout(new BorderLayout(4, 0));

			this.add(statusView, BorderLayout.WEST);
			this.add(labelCtrName, BorderLayout.CENTER);
			this.add(LAF.Button.miniXInWrapper(new RemoveTargetAction()), BorderLayout.EAST);
		}

		private class RemoveTargetAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Both the set entry and this row are removed, keeping the two paired.
				_targets.remove(_target);
				_contentTargets.remove(TargetContent.this);
				JComponent view = getView();
				view.validate();
				view.repaint();
			}
		}
	}

	public void applySelector(SelectTarget_Abstract selector) {
		if (null != selector) {
			// The selector's targets take the same path as broadcast declarations, so duplicates
			// are skipped here too.
			for (Target_Abstract target : selector.selectTargets(_app.accessGame())) {
				recognizeDeclareTarget(target);
			}
		}
	}

	@Override
	protected JComponent buildContent_Initial() {
		// With zero rows and one column the grid grows by one row per target, with a 2 pixel gap
		// between rows.
		_contentTargets = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		_contentTargets.setBorder(D20LF.Brdr.padded(4));

		// Scroll can grow infinitely in length. Thus, pin target list to top
		JPanel fillTop = PanelFactory.newHuggingPanelN(_contentTargets);

		int vsbPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
		JScrollPane sPane = LAF.Area.sPane(fillTop, vsbPolicy, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(D20LF.Brdr.outlineAlpha());
		sPane.setCursor(new Cursor(Cursor.HAND_CURSOR));

		JPanel area = LAF.Area.Background.one();
		area.add(sPane, BorderLayout.CENTER);

		return area;
	}

	public void initialize() {
		_app.accessBroadcaster_DeclareTarget().addListener(this);
		assignInstrument();
	}

	public void cleanup() {
		_app.accessBroadcaster_DeclareTarget().removeListener(this);
		_app.accessMapConsoleView().dismissCurrentInstrument(_instrument);
	}

	public List<Target_Abstract> accessTargets() {
		// A copy is returned, so callers cannot change the set behind the rows.
		return new ArrayList<Target_Abstract>(_targets);
	}

	public void clearTargets() {
		_targets.clear();
		// Every row is removed along with the set, matching the pairing kept elsewhere.
		_contentTargets.removeAll();
		JComponent view = getView();
		view.validate();
		view.repaint();
	}

	public boolean isEmpty() {
		return _targets.isEmpty();
	}
}
