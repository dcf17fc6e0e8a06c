/*
 * Lets the user pick creature targets for a special-ability decision and shows the chosen targets
 * when the section is collapsed. buildSubBody creates the TargetCreaturesView used later by
 * demand, commit and cleanup, so it must run first. demand seeds the view from the decision's
 * stored targets, and commit writes the view's creature targets back to the decision. Both commit
 * and discard rebuild the collapsed view from whatever the decision then holds.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.decision.game.TargetCreaturesView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class DecisionSubBody_SelectTargets extends DecisionVCSubBody {
	private TargetCreaturesView _targets;

	public DecisionSubBody_SelectTargets(DecisionVC_UseSpecialAbility decision) {
		super(decision, decision);
	}

	@Override
	protected String defineTitle() {
		return "Select Targets";
	}

	@Override
	protected JComponent buildSubBody() {
		DecisionVC_UseSpecialAbility decision = (DecisionVC_UseSpecialAbility) accessDecision();
		this._targets = new TargetCreaturesView(decision.accessApp());
		JComponent subBody = this._targets.buildView();
		// The height is fixed at 150 pixels however many targets are listed.
		PanelFactory.fixHeight(subBody, 150);
		return subBody;
	}

	@Override
	public void demand() {
		DecisionVC_UseSpecialAbility decision = (DecisionVC_UseSpecialAbility) accessDecision();

		// Clearing first makes each demand start again from the decision's stored targets, and
		// each creature is wrapped again by its UIN against the current game.
		this._targets.clearTargets();
		AbstractCreatureInPlay[] targets = decision.accessTargets();
		GenericInitModel game = decision.accessApp().accessGame();
		for (int i = 0; i < targets.length; i++) {
			this._targets.recognizeDeclareTarget(new Target_CreatureInPlay(
					targets[i].getUIN(), game));
		}
		this._targets.initialize();
	}

	@Override
	public void cleanup() {
		this._targets.cleanup();
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		DecisionVC_UseSpecialAbility decision = (DecisionVC_UseSpecialAbility) accessDecision();
		// Only Target_CreatureInPlay entries are kept; any other target kind is dropped before the
		// list reaches the decision.
		List<Target_Abstract> rawTargets = this._targets.accessTargets();
		ArrayList<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>(
				rawTargets.size());
		for (Target_Abstract target : rawTargets) {
			if (target instanceof Target_CreatureInPlay) {
				targets.add(((Target_CreatureInPlay) target).accessTarget());
			}
		}
		decision.assignTargets(targets);
		updateCollapsedView();
	}

	@Override
	public void discard() {
		// Discard leaves the decision's targets unchanged and only redraws the summary.
		updateCollapsedView();
	}

	DecisionVC_UseSpecialAbility accessParent() {
		return (DecisionVC_UseSpecialAbility) accessDecision();
	}

	@Override
	protected JComponent accessCollapsedView() {
		DecisionVC_UseSpecialAbility decision = accessParent();
		AbstractCreatureInPlay[] targets = decision.accessTargets();
		// With no targets, a prompt label takes the place of the list.
		if (targets.length == 0) {
			JComponent label = D20LF.L.labelCommon("click to edit targets",
					2, 16);
			label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
			return label;
		}

		// A GridLayout with one row and zero columns puts the targets in a single row that grows
		// by one cell per target.
		JComponent areaTargets = com.lorbenix.jadvanced.panel.PanelFactory
				.newClearPanel(new GridLayout(1, 0, 2, 0));
		for (int i = 0; i < targets.length; i++)
			try {
				// Each provider hands TargetedCreature the parent decision's app and this
				// sub-body's demand action as its press action.
				class Provy implements TargetedCreature.Provider {
					@Override
					public AbstractApp peekApp() {
						return DecisionSubBody_SelectTargets.this.accessParent()
								.accessApp();
					}

					@Override
					public ActionListener buildPressAction() {
						return DecisionSubBody_SelectTargets.this
								.buildDemandAction();
					}
				}
				areaTargets
						.add(new TargetedCreature(targets[i], new Provy()));
			} catch (Exception e) {
				LoggingManager.severe(DecisionSubBody_SelectTargets.class,
						"Failed to add TargetedCreature for: " + targets[i], e);
			}
		areaTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
		SlidingPanel adjustable = D20LF.Pnl.adjustable(com.lorbenix.jadvanced.panel.PanelFactory.newHuggingPanelW(areaTargets));
		adjustable.setDeltaX(50);
		return adjustable;
	}
}
