/*
 * Applies healing, or damage when the amount is negative, to a list of target creatures and
 * records it in the game log. commit picks one of three modes by checkbox: Use Dice wins over
 * everything, then the typed amount, then Heal to Max when that box is the only one checked. The
 * checkbox actions enable and disable the other rows so that conflicting inputs cannot be set
 * together. Each mode changes creature HP through its template, sends every creature on the DM's
 * channels, plays a sound on the GM and PCs, and adds a game log entry. The fixed-amount and dice
 * modes also play HP-delta animations.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actioncard.CardRow_Checkbox;
import com.calsatro.d20.common.actioncard.CardRow_DiceTumbler;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.actioncard.CardRow_Tumbler;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Creature;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class HealActionCard extends ActionCard {

	private final DM _dm;

	private final CardRow_RowVsRow _rowMinis;

	private final CardRow_Tumbler _rowTumbler;
	/**
	 * _rowHealOverMax becomes the allowOver flag passed to heal; heal-to-max ignores it.
	 */
	private final CardRow_Checkbox _rowHealOverMax, _rowHealToMax, _rowUseDice;
	private CardRow_DiceTumbler _rowDiceTumbler;
	private final CardRow_Checkbox _rowRollForEachTarget;
	private int _healing = 0;

	private final ArrayList<AbstractCreatureInPlay> _targetCreatures;

	public HealActionCard(DM dm, ArrayList<AbstractCreatureInPlay> creatures) {
		_dm = dm;
		_targetCreatures = creatures;

		// The tumbler gets an action that wraps the OK button.
		_rowTumbler = new CardRow_Tumbler("Heal", null, new D20LF.ButtonPresserAction(accessOK()));
		_rowMinis = new CardRow_RowVsRow(_dm);

		_rowHealOverMax = new CardRow_Checkbox("Allow bonus HP");

		_rowHealToMax = new CardRow_Checkbox(new HealToFullAction());

		_rowUseDice = new CardRow_Checkbox(new UseDiceAction());
		_rowDiceTumbler = new CardRow_DiceTumbler("Roll", 1, 8, 0);
		// The dice row starts disabled; only checking Use Dice enables it, and with it the
		// per-target checkbox.
		_rowDiceTumbler.setEnabled(false);

		_rowRollForEachTarget = new CardRow_Checkbox("Roll for each target");

		accessOK();
	}

	@Override
	public String defineTitle() {
		return "Heal";
	}

	@Override
	protected JComponent declareComponentToRequestFocus() {
		return _rowTumbler.accessTumbler();
	}

	@Override
	protected JComponent buildCenter() {
		JComponent areaCenter = LAF.Area.Floating.vertical();
		areaCenter.add(_rowTumbler);
		areaCenter.add(PanelFactory.newFloatingPanelH(_rowHealOverMax));
		areaCenter.add(PanelFactory.newFloatingPanelH(_rowHealToMax));
		areaCenter.add(PanelFactory.newFloatingPanelH(_rowUseDice));
		areaCenter.add(PanelFactory.newFloatingPanelH(_rowDiceTumbler));
		areaCenter.add(PanelFactory.newFloatingPanelH(_rowRollForEachTarget));
		
		// The two checkboxes are given the same width so they line up in the floating layout.
		PanelFactory.matchWidth(_rowHealToMax, _rowHealOverMax);

		JPanel area = LAF.Area.clear();
		area.add(_rowMinis, BorderLayout.NORTH);
		area.add(areaCenter, BorderLayout.CENTER);
		return area;
	}

	/**
	 * Picks who appears as the healer: the DM itself when no creature is given, otherwise a
	 * reference to that creature. The targets are always the whole target list.
	 */
	public void assignMini(AbstractCreatureInPlay mini) {

		ActorReference actorA = null;

		if (mini == null) {
			actorA = _dm;
		} else {
			actorA = new CreatureReference(mini, _dm);
		}
		ActorReference actorB  = CardRow_Actor.buildReference(_dm, _targetCreatures);
		_rowMinis.assignActors(actorA, actorB, "Heals");
	}

	/**
	 * Text that does not parse as an int, such as empty or "5a", gives _healing, which nothing in
	 * this class changes from 0. So a blank tumbler heals by 0.
	 */
	public int resolveTumbler() {
		try {
			return Integer.parseInt(_rowTumbler.getText());
		} catch (NumberFormatException ex) {
			return _healing;
		}
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[] { accessOK() };
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		// Use Dice is checked first, so the dice rule even if Heal to Max were somehow also
		// selected.
		if (_rowUseDice.isSelected()) {
			commitDice();
		} else if (!_rowHealToMax.isSelected()) {
			commitAmountInTumbler();
		} else {
			commitHealToMax();
		}
	}

	private void commitDice() {
		// With "Roll for each target" checked, the loop rolls again before the first creature, so
		// this first roll is used only for a single shared roll.
		int healing = _rowDiceTumbler.getDice().roll().total();

		Iterator<AbstractCreatureInPlay> i = _targetCreatures.iterator();
		while (i.hasNext()) {
			if(_rowRollForEachTarget.isSelected())
				healing = _rowDiceTumbler.getDice().roll().total();
			
			AbstractCreatureInPlay creature = i.next();
			// A negative value hurts by its absolute value and plays the damage sound. For
			// example, a total of -3 calls hurt(3).
			if (healing >= 0) {
				creature.getTemplate().heal(healing, _rowHealOverMax.isSelected());
				// The sound plays once, on the last creature, and its kind follows the sign of the
				// last value used. With per-target rolls, an earlier target may have been healed
				// while the sound is for damage.
				if(!i.hasNext()) _dm.playSoundOnGMandPCs( D20Sound.ID.HEAL_DAMAGE.getId());
			} else {
				creature.getTemplate().hurt(-healing);
				if(!i.hasNext()) _dm.playSoundOnGMandPCs(D20Sound.ID.DEAL_DAMAGE.getId());
			}
			
			// Per-target rolls log each creature on its own, with that creature's roll. Otherwise
			// a single entry is written after the loop.
			if(_rowRollForEachTarget.isSelected())
				commitLog(healing,creature,_rowDiceTumbler.getDice().toString());
			
			// sending creature after log:
			_dm.accessChannels().sendCreature((CreatureInPlay) creature);
		}

		// The roll is the same for all targets
		if(!_rowRollForEachTarget.isSelected())
			commitLog(healing,_rowDiceTumbler.getDice().toString());
		
		// The game is broadcast once, after all creatures have been changed and sent.
		_dm.broadcastGame();
	}

	private void commitAmountInTumbler() {
		// The same amount goes to every target. For example, -4 calls hurt(4) on each one and logs
		// "applies healing (-4)".
		int healing = resolveTumbler();

		Iterator<AbstractCreatureInPlay> i = _targetCreatures.iterator();
		while (i.hasNext()) {
			AbstractCreatureInPlay creature = i.next();
			if (healing >= 0) {
				creature.getTemplate().heal(healing, _rowHealOverMax.isSelected());
				if(!i.hasNext()) _dm.playSoundOnGMandPCs( D20Sound.ID.HEAL_DAMAGE.getId());
			} else {
				creature.getTemplate().hurt(-healing);
				if(!i.hasNext()) _dm.playSoundOnGMandPCs(D20Sound.ID.DEAL_DAMAGE.getId());
			}
			_dm.accessChannels().sendCreature((CreatureInPlay) creature);
			// This broadcasts the game once per target, after that creature is sent, unlike
			// commitDice, which broadcasts once at the end.
			_dm.broadcastGame();
		}
		// A single log entry for all targets, written after every creature is updated.
		commitLog(healing);
	}

	private class UseDiceAction extends AbstractAction {
		
		private UseDiceAction() {
			super("Use Dice");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Checking the box disables the typed amount and Heal to Max. If Heal to Max was
			// checked, it is cleared and "Allow bonus HP" is enabled again, since that action had
			// disabled it.
			boolean selected = ((JCheckBox) ae.getSource()).isSelected();
			boolean enable = !selected;
			_rowTumbler.setEnabled(enable);
			_rowHealToMax.setEnabled(enable);
			if(_rowHealToMax.isSelected()){
				_rowHealToMax.setSelected(false);
				_rowHealOverMax.setEnabled(true);
			}
			_rowDiceTumbler.setEnabled(!enable);
			// Per-target rolling is only offered while the dice row is enabled.
			_rowRollForEachTarget.setEnabled(_rowDiceTumbler.isEnabled());
		}
	}
	
	private class HealToFullAction extends AbstractAction {
		
		private HealToFullAction() {
			super("Heal to Max");
			putValue(SHORT_DESCRIPTION, "Heal target minis to full");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Checking the box disables the typed amount, dice and per-target rows, and clears and
			// disables "Allow bonus HP". Unchecking enables all of them again, the dice row
			// included.
			boolean selected = ((JCheckBox) ae.getSource()).isSelected();
			boolean enable = !selected;
			_rowTumbler.setEnabled(enable);
			_rowHealOverMax.setEnabled(enable);
			if(_rowHealOverMax.isSelected())
				_rowHealOverMax.setSelected(false);
			_rowDiceTumbler.setEnabled(enable);
			_rowRollForEachTarget.setEnabled(_rowDiceTumbler.isEnabled());
		}
	}

	/**
	 * HP is set straight to getHPMax, so it does not go through heal and does not depend on the
	 * typed amount or the bonus-HP box.
	 */
	private void commitHealToMax() {
		for (AbstractCreatureInPlay creature : _targetCreatures) {
			CreatureTemplate template = creature.getTemplate();
			template.setHP(template.getHPMax());
			_dm.accessChannels().sendCreature((CreatureInPlay) creature);
		}

		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		tokens.add(GameLogTokenFactory.buildJudge(_dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" applies healing "));
		tokens.add(GameLogTokenFactory.buildText("(maximum)", GameLogColors.INFO));
		tokens.add(GameLogTokenFactory.buildText(" to \n"));
		Iterator<AbstractCreatureInPlay> i = _targetCreatures.iterator();
		while (i.hasNext()) {
			AbstractCreatureInPlay creature = i.next();
			// Each target gets a creature token followed by a newline, including the last one. No
			// HP delta or animation is added in this mode.
			GameLogEntryToken_Creature ctrToken = GameLogTokenFactory.buildCtr(creature);
			tokens.add(ctrToken);
			tokens.add(GameLogTokenFactory.buildText("\n"));
		}

		_dm.addToGameLog(new GameLogEntry(tokens, "Game Events"));
		// One heal sound for the whole group, played after the log entry.
		_dm.playSoundOnGMandPCs(D20Sound.ID.HEAL_DAMAGE.getId());
	}

	/**
	 * Builds a one-creature entry that shows the typed amount in brackets. HP deltas are passed
	 * negated, so healing 5 gives -5 to showHPDelta, resolveHPDelta and playHPDelta.
	 */
	private void commitLog(int healing, AbstractCreatureInPlay creature) {
		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

		tokens.add(GameLogTokenFactory.buildJudge(_dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" heals "));
		GameLogEntryToken_Creature ctrToken = GameLogTokenFactory.buildCtr(creature);
		ctrToken.showHPDelta(-healing);
		tokens.add(ctrToken);
		tokens.add(GameLogTokenFactory.buildText(" for "));
		tokens.add(GameLogTokenFactory.buildText(Integer.toString(healing), GameLogColors
				.resolveHPDelta(-healing)));
		tokens.add(GameLogTokenFactory.buildText(" (" + healing + ")", GameLogColors.INFO));
		tokens.add(GameLogTokenFactory.buildText(" damage."));
		_dm.addToGameLog(new GameLogEntry(tokens, "Game Events"));
		MapAnimationFactory.playHPDelta(_dm, creature.getUIN(), -healing);
	}

	private void commitLog(int healing) {
		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		
		// The entry starts with a newline token, unlike the other summary entries.
		tokens.add(GameLogTokenFactory.buildText("\n"));
		tokens.add(GameLogTokenFactory.buildJudge(_dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" applies healing "));
		tokens.add(GameLogTokenFactory.buildText("(" + healing + ")", GameLogColors.INFO));
		tokens.add(GameLogTokenFactory.buildText(" to \n"));
		Iterator<AbstractCreatureInPlay> i = _targetCreatures.iterator();
		while (i.hasNext()) {
			AbstractCreatureInPlay creature = i.next();
			GameLogEntryToken_Creature ctrToken = GameLogTokenFactory.buildCtr(creature);
			ctrToken.showHPDelta(-healing);
			tokens.add(ctrToken);
			// Newlines go only between creature tokens, so the entry ends with the last creature
			// and no blank line.
			if (i.hasNext())
				tokens.add(GameLogTokenFactory.buildText("\n"));
		}

		_dm.addToGameLog(new GameLogEntry(tokens, "Game Events"));

		for (AbstractCreatureInPlay creature : _targetCreatures) {
			// Each target gets its own animation with the same negated amount.
			MapAnimationFactory.playHPDelta(_dm, creature.getUIN(), -healing);
		}
	}

	/**
	 * Same as the two-argument form, except that the bracketed text is the dice description and
	 * not the number. commitDice calls it per creature when each target rolls.
	 */
	private void commitLog(int healing, AbstractCreatureInPlay creature, String dice) {
		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

		tokens.add(GameLogTokenFactory.buildJudge(_dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" heals "));
		GameLogEntryToken_Creature ctrToken = GameLogTokenFactory.buildCtr(creature);
		ctrToken.showHPDelta(-healing);
		tokens.add(ctrToken);
		tokens.add(GameLogTokenFactory.buildText(" for "));
		tokens.add(GameLogTokenFactory.buildText(Integer.toString(healing), GameLogColors
				.resolveHPDelta(-healing)));
		tokens.add(GameLogTokenFactory.buildText(" (" + dice + ")", GameLogColors.INFO));
		tokens.add(GameLogTokenFactory.buildText(" damage."));
		_dm.addToGameLog(new GameLogEntry(tokens, "Game Events"));
		MapAnimationFactory.playHPDelta(_dm, creature.getUIN(), -healing);
	}

	/**
	 * A summary entry for a single shared roll: the header shows the dice description, and every
	 * creature token and animation uses the same rolled total.
	 */
	private void commitLog(int healing, String dice) {
		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

		tokens.add(GameLogTokenFactory.buildJudge(_dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" applies healing "));
		tokens.add(GameLogTokenFactory.buildText("(" + dice + ")", GameLogColors.INFO));
		tokens.add(GameLogTokenFactory.buildText(" to \n"));
		Iterator<AbstractCreatureInPlay> i = _targetCreatures.iterator();
		while (i.hasNext()) {
			AbstractCreatureInPlay creature = i.next();
			GameLogEntryToken_Creature ctrToken = GameLogTokenFactory.buildCtr(creature);
			ctrToken.showHPDelta(-healing);
			tokens.add(ctrToken);
			if (i.hasNext())
				tokens.add(GameLogTokenFactory.buildText("\n"));
		}
		_dm.addToGameLog(new GameLogEntry(tokens, "Game Events"));

		for (AbstractCreatureInPlay creature : _targetCreatures) {
			MapAnimationFactory.playHPDelta(_dm, creature.getUIN(), -healing);
		}
	}

}
