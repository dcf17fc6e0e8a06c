/*
 * Modal, resizable dialog where the DM reviews and edits initiative order. It works on a map from
 * initiative value to a list slot of creatures, taken from copyActiveMap, and rebuilds one row per
 * slot after every edit. Clicking a creature token opens a popup for a new value, and a swap
 * button between neighbouring creatures reorders them within a slot. New values are held in a side
 * map and written to the creatures only when the window closes without cancel, while OK hands the
 * edited map back to the game. Every close, cancelled or not, ends in commit: map repaint, game
 * send, next-up log and sound.
 */
package com.calsatro.d20.dm.init;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.event.SendGameTask;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class ConfirmInitiativeWRP extends D20OKReadyPanel {
	private static final Logger lg = Logger.getLogger(ConfirmInitiativeWRP.class);

	private final DM _dm;
	private JComponent _areaTokens;
	/**
	 * Keyed by Integer initiative, each value an ArrayList slot, as ChangeInitGump.commit reads
	 * and writes it.
	 */
	private final TreeMap _actives;
	/**
	 * Pending per-creature values, written to the creatures only in recognizeWindowClosed and only
	 * when not cancelled.
	 */
	private final Map<CreatureInPlay, Integer> _changedInits;

	public ConfirmInitiativeWRP(DM dm, boolean resetInit) {
		_dm = dm;
		// Must come before updateDisplay, which clears _areaTokens and so needs buildContent to
		// have created it.
		buildContent();

		GameModel game = _dm.accessGameNative();

		// The reset and the round-1 log happen before the copy is taken, so the dialog shows the
		// reset order.
		if (resetInit) {
			game.resetInitiative();
			_dm.addToGameLog(GameLogTokenFactory.buildNewRound(1));
		}
		_actives = game.copyActiveMap();
		_changedInits = new HashMap<CreatureInPlay, Integer> ();
		updateDisplay(false);

		setPreferredSize(new Dimension(600, 400));
	}

	/**
	 * A pending value wins over the stored one: a creature stored at 12 and poked to 15 reads as
	 * 15.
	 */
	private int peekInit(CreatureInPlay ctr) {
		Integer init = _changedInits.get(ctr);
		if(null==init)
			return ctr.getInit();
			
		return init.intValue();
	}

	private void pokeInit(CreatureInPlay ctr, int init){
		lg.debug("Marking init for: "+ctr+" to: "+init);
		_changedInits.put(ctr, Integer.valueOf(init));
	}
	
	/**
	 * Clears and refills every row. Each row's label shows the value of the last creature in its
	 * slot, and items that are not CreatureInPlay are skipped.
	 */
	private void updateDisplay(boolean repaint) {
		_areaTokens.removeAll();

		ArrayList slots = new ArrayList(_actives.size());
		Iterator keys = _actives.keySet().iterator();
		while (keys.hasNext())
			slots.add(_actives.get(keys.next()));

		Iterator slotIter = slots.iterator();
		while (slotIter.hasNext()) {
			ArrayList slot = (ArrayList) slotIter.next();

			int indexPrior = -1;
			int init = -1;

			JComponent areaSlot = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 4));
			int count = slot.size();
			boolean firstCreature = true;
			for (int index = 0; index < count; index++) {
				Object item = slot.get(index);
				if (item instanceof CreatureInPlay) {
					init = peekInit((CreatureInPlay) item);

					// The swap pairs this creature with the previous creature's index, not
					// index-1: for slot [A, x, B] with non-creature x, the button swaps indexes 0
					// and 2.
					if (!firstCreature)
						areaSlot.add(new SwapButton(slot, indexPrior, index));

					areaSlot.add(new CreatureInInitToken((CreatureInPlay) item));

					indexPrior = index;

					firstCreature = false;
				}
			}

			// A slot with no creatures leaves the panel empty and adds no row.
			if (areaSlot.getComponentCount() > 0) {
				JPanel areaLine = PanelFactory.newClearPanel();
				JLabel labelInit = LAF.Label.dialog(Integer.toString(init) + " : ", SwingConstants.RIGHT, 16);
				PanelFactory.fixWidth(labelInit, 40);
				areaLine.add(D20LF.F.goBold(labelInit), BorderLayout.WEST);
				areaLine.add(areaSlot, BorderLayout.CENTER);

				_areaTokens.add(areaLine);
			}
		}

		// The constructor passes false because the dialog is not yet shown.
		if (repaint) {
			validate();
			repaint();
		}
	}

	private void buildContent() {
		_areaTokens = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(_areaTokens));
		sPane.setBorder(D20LF.Brdr.padded(4));

		JPanel areaSkin = LAF.Area.Background.two();
		areaSkin.add(sPane, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(areaSkin, BorderLayout.CENTER);

		setResizable(true);
		setModal(true);
	}

	/**
	 * Hands the edited copy to the game; pending initiative values are applied separately when the
	 * window closes.
	 */
	protected void recognizePressedOK() {
		GameModel game = _dm.accessGameNative();

		game.assignActiveMap(_actives);
	}

	/**
	 * Called from recognizeWindowClosed on every close, including cancel, so the send and the
	 * sound always happen.
	 */
	private void commit() {
		GameModel game = _dm.accessGameNative();

		_dm.accessMaps().accessConsoleView().accessGenericMapView().repaint();
		new SendGameTask(_dm);

		CreatureInPlay mobUp = (CreatureInPlay) game.accessCurrentCreature();
		if (mobUp != null)
			_dm.addToGameLog(GameLogTokenFactory.buildNextUpInInitiative(mobUp));

		_dm.playSoundOnGMandPCs(D20Sound.ID.NEW_IN_INIT.getId());
	}

	private class CreatureInInitToken extends JPanel implements ActionListener {
		private final CreatureInPlay _creature;
		private final JLabel _labelInit;

		private CreatureInInitToken(CreatureInPlay creature) {
			setName("BackgroundOne");

			_creature = creature;

			_labelInit = D20LF.L.labelCommon(Integer.toString(peekInit(creature)), 14);
			JComponent labelInit = D20LF.F.goBold(_labelInit);
			PanelFactory.fixWidth(labelInit, 32);

			D20TintPanel tint = new D20TintPanel();
			tint.assignColor(D20LF.Team.color(_creature.getTemplate().getTeam()), 50);
			tint.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
			tint.add(labelInit);
			tint.add(D20LF.L.creature(_dm.accessImageProvider().getCreatureImage(creature.getImageID()), new Dimension(32, 32)));
			tint.add(D20LF.L.labelCommon(creature.getName(), 14));

			setLayout(new BorderLayout());
			add(tint, BorderLayout.CENTER);

			D20PanelFactory.snapW(this, 20);

			setCursor(new Cursor(Cursor.HAND_CURSOR));
			// Makes the panel behave like a button, with this token as its own listener.
			new ButtonMimicAdapter(this, this);

			setToolTipText("Click to change the initiative for this creature");
		}

		public void actionPerformed(ActionEvent ae) {
			Point center = getLocationOnScreen();
			Dimension size = getSize();
			// The popup centres on the token: at screen point (100, 200) with size 80x40 the
			// centre is (140, 220).
			center.translate(size.width / 2, size.height / 2);

			new ChangeInitGump(_creature).showWindow(_dm, this, center);
		}
	}

	private class ChangeInitGump extends D20PopupGump implements D20TumblerListener, ActionListener {
		private final CreatureInPlay _creature;
		private D20TextFieldWithTumbler _tumbler;

		private ChangeInitGump(CreatureInPlay creature) {
			_creature = creature;
		}

		protected JComponent declareInitialFocus() {
			return _tumbler;
		}

		protected JComponent buildContent() {
			String init = Integer.toString(peekInit(_creature));
			// The tumbler steps by 1 and reports each step to recognizeTumblerDelta.
			_tumbler = new D20TextFieldWithTumbler(D20LF.T.fieldAnyInt(init, 12), 1, this);
			_tumbler.accessTextField().addActionListener(this);

			JPanel area = PanelFactory.newClearPanel();
			area.setBorder(D20LF.Brdr.padded(4));
			area.add(_tumbler, BorderLayout.CENTER);

			return area;
		}

		public void actionPerformed(ActionEvent ae) {
			doClick_OK();
		}

		/**
		 * When the value changes, the creature leaves the slot under its old value, which is
		 * dropped if emptied, and joins the slot under the new value. A new slot is created if
		 * none exists; otherwise GameModel.insertActiveToSlot places it. Example: moving from 12
		 * to 15 removes it from slot 12 and adds it to slot 15.
		 */
		protected void commit() {
			int oldInit = peekInit(_creature);
			int newInit = _tumbler.resolveValue(oldInit);

			if (newInit != oldInit) {
				Integer initKey = new Integer(oldInit);
				ArrayList slot = (ArrayList) _actives.get(initKey);
				slot.remove(_creature);
				if (slot.isEmpty())
					_actives.remove(initKey);

				initKey = new Integer(newInit);
				slot = (ArrayList) _actives.get(initKey);
				if (slot == null) {
					slot = new ArrayList();
					slot.add(_creature);
					_actives.put(initKey, slot);
				} else
					GameModel.insertActiveToSlot(slot, _creature);
			}
			
			/*
			 * poke so the changed init will not get
			 * persisted to the underlying mini.
			 * 
			 * When this window closes, this change
			 * can be applied.
			 */
			pokeInit(_creature, _tumbler.resolveValue(newInit));

			updateDisplay(true);
		}

		/**
		 * Reads the field through resolveValue, with the creature's current value as the fallback,
		 * adds delta and writes the result back as text.
		 */
		public void recognizeTumblerDelta(int delta) {
			int value = _tumbler.resolveValue(peekInit(_creature)) + delta;

			_tumbler.accessTextField().setText(Integer.toString(value));
		}
	}

	private class SwapButton extends JComponent {
		private final ArrayList _slot;
		private final int _index1;
		private final int _index2;

		/**
		 * Requires index1 <= index2 so the removal order in SwapAction keeps index1 valid.
		 */
		private SwapButton(ArrayList slot, int index1, int index2) {
			if (index1 > index2)
				throw new IllegalArgumentException("index1 > index2");
			_slot = slot;

			_index1 = index1;
			_index2 = index2;

			setLayout(new BorderLayout());
			add(PanelFactory.newFloatingPanelV(LAF.Button.common(new SwapAction())));
		}

		private class SwapAction extends AbstractAction {
			private SwapAction() {
				super("<>");
				putValue(SHORT_DESCRIPTION, "Swap adjacent creatures");
			}

			/**
			 * Removes the higher index first so the lower index still points at the same creature.
			 * With [A, B, C] and indexes 0 and 1: [A, C], then [C], then [B, C], then [B, A, C].
			 */
			public void actionPerformed(ActionEvent ae) {
				Object mob2 = _slot.remove(_index2);
				Object mob1 = _slot.remove(_index1);

				_slot.add(_index1, mob2);
				_slot.add(_index2, mob1);

				updateDisplay(true);
			}
		}
	}

	public String getTitle() {
		return "Set Initiative";
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent we) {
		if(!isCancelled()){
			for (Map.Entry<CreatureInPlay, Integer> entry : _changedInits.entrySet()) {
				CreatureInPlay ctr = entry.getKey();
				int init = entry.getValue().intValue();
				
				lg.debug("Marking init for: "+ctr+" to: "+init);
								
				ctr.setInit(init);
			}
			
			_dm.accessGameNative().notifyActivesChanged();
		}
		
		commit();
	}

}
