/*
 * Presents a damage card for the DM that hurts, or heals when the value is negative, every
 * creature in the target list passed in. A checkbox switches between a plain amount from the
 * tumbler and a dice-and-qualities mode that edits the shared `_attack`, whose first damage entry
 * is kept in step with whichever mode is active. In plain mode `commit` changes each template
 * directly, sends the creatures, plays one sound and logs the result through `commitLog`. In dice
 * mode it instead builds one resolved attack and commits a `ResolveDamageCard` per target.
 * `buildCenter` must run before the checkbox is used, because it creates the damage entry the
 * toggle writes to.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actioncard.CardRow_Checkbox;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.actioncard.CardRow_Tumbler;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.attack.ResolvedCreatureAttack;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Damage;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Creature;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HurtActionCard extends ActionCard
{
	private final DM _dm;
	
	private final CardRow_RowVsRow _rowMinis;
	private final CardRow_Tumbler _rowTumbler;
	private final CardRow_Checkbox _rowUseDice;
	private final CardRow_Checkbox _rowRollForEachTarget;
	private final JButton _rowDice;
	private final CreatureAttack _attack;
	/**
	 * Holds the list given to the constructor, not a copy, so later changes to that list change
	 * who is hurt.
	 */
	private final ArrayList<AbstractCreatureInPlay> _targetCreatures;
	private JLabel _description;
	private JTextField _reason;

	public HurtActionCard(DM dm, ArrayList<AbstractCreatureInPlay> creatures) {
		_dm = dm;
		_targetCreatures = creatures;
		
		_rowMinis=new CardRow_RowVsRow(_dm);
		
		// The tumbler's action presses the OK button, so confirming in the tumbler commits the
		// card.
		_rowTumbler=new CardRow_Tumbler("Damage",null,new D20LF.ButtonPresserAction(accessOK()));
		
		_rowUseDice=new CardRow_Checkbox(new UseDiceAction());
		
		_rowDice=LAF.Button.common(new ShowAttackQualityVC(this));
		// Stays disabled until the dice checkbox is selected, and its enabled state is what
		// `commit`, `commitLog` and `refreshDescription` test to tell dice mode from plain mode.
		_rowDice.setEnabled(false);
		
		_rowRollForEachTarget=new CardRow_Checkbox("Roll for each target");
		_rowRollForEachTarget.setEnabled(false);
		
		_attack = new CreatureAttack();
	}

	@Override
	public String defineTitle() {
		return "Damage";
	}

	@Override
	protected JComponent declareComponentToRequestFocus() 
	{
		return _rowTumbler.accessTumbler();
	}
	
	@Override
	protected JComponent buildCenter() 
	{
		JComponent areaCenter=LAF.Area.Floating.vertical();
		{
			areaCenter.add(_rowTumbler);								//row add damage value

			areaCenter.add(PanelFactory.newFloatingPanelH(_rowUseDice));//row check box "Enable Dice and Qualities"
			
			// make sure there is at least one damage entry
			if (_attack.getDamages().isEmpty()) {
				_attack.getDamages().add(new CreatureAttackDamage());
			}
			
			if (_rowTumbler.isEnabled()) {
				_attack.getDamages().get(0).setDice( new Dice (1, 0, Integer.parseInt(_rowTumbler.getText())) );
			}
			
			_description = D20LF.L.labelCommon("");		//row description of dice and qualities

			if (_rowDice.isEnabled()) { 
				refreshDescription();
			}
			
			areaCenter.add(PanelFactory.newFloatingPanelH(_description));
			
			areaCenter.add(PanelFactory.newFloatingPanelH(_rowRollForEachTarget));	//Roll for each target check box 
			
			areaCenter.add(PanelFactory.newFloatingPanelH(_rowDice));				//row Dice and Qualities button
			
			areaCenter.add(PanelFactory.newFloatingPanelH(D20LF.L.labelCommon(" Damage source ",22))); //row cause of damage label
			
			_reason = D20LF.T.field("", 22);
			_reason.setColumns(15);
			areaCenter.add(PanelFactory.newFloatingPanelH(_reason));		//row reason text field
			
			// Placeholder name only; in dice mode `commit` overwrites it with the damage-source
			// text for each target.
			_attack.setName("from falling on it's head.");

		}

		JPanel area=LAF.Area.clear();
		{
			area.add(_rowMinis,BorderLayout.NORTH);
			area.add(areaCenter,BorderLayout.CENTER);
		}
		
		return area;
	}
	
	public void assignMini(AbstractCreatureInPlay mini) {
		// A null mini makes the DM the acting side; otherwise the mini is wrapped as a creature
		// reference. All targets together form the other side.
		ActorReference actorA = null;
		if(mini==null)
			actorA = _dm;
		else
			actorA =new CreatureReference(mini, _dm);
		
		ActorReference actorB = CardRow_Actor.buildReference(_dm,_targetCreatures);
		_rowMinis.assignActors(actorA,actorB,"Hurts");
	}
	
	@Override
	protected JComponent[] buildCommands()
	{
		return new JComponent[]{ accessOK() };
	}
	
	@Override
	protected void commit() throws UserVisibleException, UserCancelledException
	{
		// The tumbler and dice button are always toggled opposite each other, so in practice this
		// value is either replaced by the tumbler or set to 0 by the dice branch.
		int pain = 1;
		if(_rowTumbler.isEnabled())
			pain=_rowTumbler.resolveTumbler(1);
		
		
		if(_rowDice.isEnabled()) {
			 pain = 0;
			 
			//Fill in the DM's user name if the DM creature has no name.
			if(_dm.accessDMCreature().getTemplate().getName()==null)
				_dm.accessDMCreature().getTemplate().setName(_dm.accessUsername());
			 
			// One attack object is reused for all targets. Each iteration overwrites its target
			// and then commits before the next one, so the steps must stay in this order.
			ResolvedCreatureAttack attack = new ResolvedCreatureAttack
			 (new DeclaredCreatureAttack
			   (_attack,0,(AbstractCreatureInPlay) _dm.accessGame().accessCurrentCreature()),
			   -1, 
			   -1, 
			   false, 
			   false 
			  );
			
			AttackOptionsMemory options = new AttackOptionsMemory();
			ArrayList<Integer> results = new ArrayList<Integer>();
			
			// With the per-target box cleared, every damage entry is rolled once here, and the
			// same `results` go to each target's card; for example, a 1d8 roll of 5 hits every
			// target for the same raw 5.
			if (_rowRollForEachTarget.isSelected() == false) {
			
				ArrayList<CreatureAttackDamage> damages = attack.getAttack().resolveDamages(_dm);
		
				for (int d=0; d<damages.size(); d++) {
					results.add(damages.get(d).rollRawDamage(attack));
				}
			}
			for (Iterator<AbstractCreatureInPlay> i = _targetCreatures.iterator(); i.hasNext();) {
				AbstractCreatureInPlay creature = i.next();
				Target_CreatureInPlay target = new Target_CreatureInPlay(creature.getUIN(), _dm.accessGame());
				
				attack.getAttack().setTarget(target);
				attack.getAttack().setOptions(options);
				attack.getAttack().setAttacker(_dm.accessDMCreature());
				attack.getAttack().getAttack().setName(_reason.getText());
				
				
				ResolveDamageCard rdc = null;
				if (_rowRollForEachTarget.isSelected() == false) {
					rdc = new ResolveDamageCard(_dm, attack, results);
				} else {
					rdc = new ResolveDamageCard(_dm, attack);
				}
				rdc.commit();
			}
			// Returning here skips the plain path, so this card does not itself send creatures,
			// play a sound or write a log entry in dice mode.
			return;
		}
		
		ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<AbstractCreatureInPlay>();
		for (Iterator<AbstractCreatureInPlay> i = _targetCreatures.iterator(); i.hasNext();) {
			AbstractCreatureInPlay creature = i.next();
			
			// Zero or positive amounts hurt, and negative ones heal by their absolute value; for
			// example, a tumbler value of -3 heals each target by 3. The sound plays only once,
			// after the last target.
			if(pain >=0){
				creature.getTemplate().hurt(pain);
				if(!i.hasNext())
					_dm.playSoundOnGMandPCs(D20Sound.ID.DEAL_DAMAGE.getId());
			}
			else{
				creature.getTemplate().heal(-pain, false);
				if(!i.hasNext())
					_dm.playSoundOnGMandPCs(D20Sound.ID.HEAL_DAMAGE.getId());
			}
			creatures.add(creature);
		}
		
		// Creatures are sent only after every template has been changed.
		creatures.forEach(c->_dm.accessChannels().sendCreature( (CreatureInPlay) c));
		
		commitLog(pain);
	}

	private void commitLog(final int pain)
	{
		// Builds a log line of the form "<DM> hurts A, B for N damage.", with commas only between
		// creatures.
		ArrayList<GameLogEntryToken> tokens=new ArrayList<GameLogEntryToken>();
		tokens.add(GameLogTokenFactory.buildJudge( _dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" hurts "));
		for(Iterator<AbstractCreatureInPlay> i=_targetCreatures.iterator();i.hasNext();){
			AbstractCreatureInPlay creature=i.next();
			GameLogEntryToken_Creature ctrToken=GameLogTokenFactory.buildCtr(creature);
			// The token shows the HP change as `-pain`, so positive damage appears as a loss and a
			// negative (healing) amount as a gain.
			ctrToken.showHPDelta(-pain);
			tokens.add(ctrToken);
			if (i.hasNext()) tokens.add(GameLogTokenFactory.buildComma());
		}
		
		
		tokens.add(GameLogTokenFactory.buildText(" for "));
		{
			// The amount is printed as given, while its colour comes from the HP delta `-pain`.
			tokens.add(GameLogTokenFactory.buildText(Integer.toString(pain), GameLogColors.resolveHPDelta(-pain)));
		}
		if(_rowDice.isEnabled()) {

			tokens.add(GameLogTokenFactory.buildText(" ("));
			
			for (int index = 0; index<_attack.getDamages().size(); index++) {
				
				tokens.add(GameLogTokenFactory.buildText(" " + _attack.getDamages().get(index).getRolls().toString() ));
				if (index > 1 && index < _attack.getDamages().size() - 1) tokens.add(GameLogTokenFactory.buildText(","));
				
			}
			tokens.add(GameLogTokenFactory.buildText(" )"));
		}
		tokens.add(GameLogTokenFactory.buildText(" damage."));
		
		_dm.addToGameLog(new GameLogEntry(tokens, "Attacks"));
		
		// After logging, each target gets a condition explanation and an HP animation that is
		// passed `pain`.
		for(AbstractCreatureInPlay creature : _targetCreatures) {
			_dm.explainCreatureCondition(creature);
			MapAnimationFactory.playHPDelta(_dm, creature.getUIN(), pain);
		}
	}

	public void refreshDescription() {
		// When dice are off, the label is blanked so it shows no description left over from an
		// earlier dice setup.
		if(_rowDice.isEnabled())
			_description.setText(_attack.formatDamageDescription());
		else
			_description.setText("");
	}
	
	@SuppressWarnings("serial")
	private class ShowAttackQualityVC extends AbstractAction
	{
		ActionCard _card;

		private ShowAttackQualityVC(ActionCard card)
		{
			super("Configure Dice and Qualities");
			_card = card;
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			List<String> DRQualities = new ArrayList<String>();
			try {
				DRQualities = (ArrayList<String>) Rules.getInstance().getFieldValue("Rules.ATTACK_QUALITIES.LIST");
				} catch(Exception e) { }

			CreatureAttackEditorGump_Damage attackPopup = new CreatureAttackEditorGump_Damage();
			// Opens the damage editor on the shared `_attack`, then refreshes the label from
			// whatever the editor left in it.
			attackPopup.trigger (Rules.getInstance().getAbstractApp(),_attack,_rowDice, _card);
			refreshDescription();
		}
	}

	@SuppressWarnings("serial")
	private class UseDiceAction extends AbstractAction
	{
		private UseDiceAction()
		{
			super("Enable Dice and Qualities");
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// A selected box means dice mode: the tumbler is disabled, and the dice button and the
			// per-target box are enabled.
			boolean selected=((JCheckBox)ae.getSource()).isSelected();
			boolean enable = !selected;
			_rowTumbler.setEnabled(enable);
			_rowDice.setEnabled(!enable);
			_rowRollForEachTarget.setEnabled(_rowDice.isEnabled());
			
			if(_rowDice.isEnabled()) {
				// Every switch into dice mode resets the first damage entry to a new `Dice(1, 8,
				// 0)`, discarding any earlier dice setup.
				_attack.getDamages().get(0).setDice(new Dice (1, 8, 0));
			}
			else {
				try {
					// On leaving dice mode, the first entry is rebuilt from the tumbler value.
					// Text that is not numeric, such as an empty field, falls back to `Dice(1, 0,
					// 0)`.
					_attack.getDamages().get(0).setDice( new Dice (1, 0, Integer.parseInt(_rowTumbler.getText())) );
				} catch (NumberFormatException nfe) {
					_attack.getDamages().get(0).setDice(new Dice (1, 0, 0));
				}
			}
			
			refreshDescription();
		}
	}
}
