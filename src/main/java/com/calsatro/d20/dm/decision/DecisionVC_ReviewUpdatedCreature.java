/*
 * Decision prompt raised when a player sends an updated copy of a creature, with Commit, Review
 * and Discard buttons. Review clones the DM's creature, applies the received template and feature
 * behaviours to the clone under a new UIN, and shows it beside the original in a merge window.
 * Commit writes the received template and behaviours onto the DM's creature, clicks OK in the
 * merge window if one was opened, notifies population listeners and sends the creature out.
 * Cleanup deletes passive creatures with UINs above 999999, disposes their views and closes the
 * merge window.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.view.CreatureMergeViewWindow;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.rest.util.CreatureChangesStorage;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DecisionVC_ReviewUpdatedCreature extends DecisionVC {
	
	private JButton _buttonCancel;
	private JButton _buttonReview;
	
	private DM app;
	private AbstractCreatureInPlay received;
	private String requestingPlayer;
	/**
	 * UIN given to the reviewed clone so that it does not share the original creature's UIN.
	 */
	private long cuin;

	private CreatureViewManager cvm;
	private CreatureMergeViewWindow creatureMergeViewWindow;
	
	public DecisionVC_ReviewUpdatedCreature(String player, AbstractCreatureInPlay received, DM app) {
		super("Creature Update Request");
		this.received = received;
		this.app = app;
		this.requestingPlayer = player;
	}
	
	@Override
	protected JComponent buildContent_Console() {
		JPanel area = (JPanel) super.buildContent_Console();
		
		// The commit button is shown next to the Review and Discard buttons added below.
		_buttonCommit.setVisible(true);
		
		_buttonCancel = LAF.Button.cancel(new DiscardAction());
		_buttonReview = LAF.Button.expand(new ExpandAction());
		
		area.add(_buttonReview);
		area.add(_buttonCancel);
		
		return(area);
	}
	
	/**
	 * Review button action; each click runs expandLogic again, making a new clone and merge
	 * window.
	 */
	public class ExpandAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			expandLogic();
		}
	}
	
	/**
	 * Sets cvm and creatureMergeViewWindow, which commit and cleanup check or use later. The
	 * window is shown under the original creature's UIN.
	 */
	public void expandLogic() {
		cvm = app.accessManager_CreatureView();

		CreatureInPlay changed = mapReceivedCreature(received);
		CreatureInPlay original = app.accessCreatureNative(received.getUIN());

		cuin = GameModel.generateUIN(GameModel.UINType.Creature);

		changed.setUIN(cuin);

		creatureMergeViewWindow = new CreatureMergeViewWindow(app, original, changed);

		creatureMergeViewWindow.buildContent();

		cvm.show(original.getUIN(), creatureMergeViewWindow);
	}
	
	@Override
	protected JComponent buildContent_Body() {
		JComponent areaNorth = PanelFactory.newClearPanel(
				new BorderLayout(0, 2));
		areaNorth.add(
			new ActorBannerView(
				this.app, received.getUIN()), BorderLayout.NORTH);
		
		JComponent area = PanelFactory.newClearPanel(
				new BorderLayout(0, 6));
			area.setBorder(D20LF.Brdr.padded(2));
			area.add(areaNorth, BorderLayout.NORTH);
			
			JLabel label = LAF.Label.common(requestingPlayer + " wants to update " + received.getName());
			area.add(label, BorderLayout.CENTER);
			
		return(area);
	}
	
	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		// The received template and behaviours are applied directly to the DM's creature whether
		// or not the review window was opened.
		CreatureInPlay original = app.accessCreatureNative(received.getUIN());
		original.setTemplate(received.getTemplate());
		original.setAppliedFeatureBehaviorList(received.getAppliedFeatureBehaviorList());
		CreatureChangesStorage.getInstance().logModification(received.getUIN());

		try {
			// Both fields are set only by expandLogic, so without a review this step is skipped;
			// any exception from the click is ignored.
			if (cvm != null && creatureMergeViewWindow != null) {
				// Think of it as the button was pressed.
				creatureMergeViewWindow.doClick_OK();
			}
		} catch (Exception e) {}

		//App listeners for population
		app.accessGameNative().notifyPopulationChanged();
		
		// The updated original, not the reviewed clone, is sent out.
		app.accessChannels().sendCreature(original);
	}

	@Override
	public void cleanup() {
		// Passives are filtered to creatures and copied into an array before any deletion.
		ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<AbstractCreatureInPlay>();
		app.accessGame().getPassives().forEach(o -> {
			if (o instanceof AbstractCreatureInPlay)
				creatures.add(o);
		});
		AbstractCreatureInPlay[] passives = creatures.toArray(new AbstractCreatureInPlay[creatures.size()]);

		// If the review window was never opened, creatureMergeViewWindow is null, so the first
		// call throws and the catch ends cleanup before anything is deleted.
		try {
			creatureMergeViewWindow.accessReceived();
			app.accessMaps();
			app.accessGameNative();
			List<AbstractCreatureInPlay> queue = new ArrayList<AbstractCreatureInPlay>();
			// Creatures with UINs above this are treated as temporary and removed
			for(AbstractCreatureInPlay ctr : passives)
				if(ctr.getUIN() > 999999)
					queue.add(ctr);
			DM.deleteTemporaryCreatures(queue, app);
			// Each deleted creature's view is disposed by UIN after the deletion.
			queue.forEach(u -> cvm.dispose(u.getUIN()));
			
			creatureMergeViewWindow.disposeWindow();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Works on a clone so the DM's own creature is unchanged until commit applies the same values
	 * to it.
	 */
	private CreatureInPlay mapReceivedCreature(AbstractCreatureInPlay received) {
		CreatureInPlay gmClone = (CreatureInPlay) (app.accessCreatureNative(received.getUIN()).cloneAndSanityCheck(app));
		gmClone.setTemplate(received.getTemplate());
		gmClone.setAppliedFeatureBehaviorList(received.getAppliedFeatureBehaviorList());
		return gmClone;
	}

}
