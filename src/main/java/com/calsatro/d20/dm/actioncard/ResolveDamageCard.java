/*
 * A card that rolls the damage of a resolved attack, shows it to the DM, and applies it when
 * confirmed. The constructors get the damage parts from the declared attack and roll each one,
 * either with supplied values or on their own. They then ask the rules engine to build the display
 * rows. When the card may auto-confirm, onPostBuildContent starts a timer that clicks OK. commit
 * builds the opening of the log sentence with updateGameLog_Hit, then runs
 * commitWhenTargetIsCreature for each damage part. Each part hurts or heals the target and adds
 * its text. The entry is then posted and the updated creature is broadcast. _damages is filled and
 * rolled at construction and read again in commit.
 */
package com.calsatro.d20.dm.actioncard;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.actioncard.PagedRowsArea;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.attack.ResolvedCreatureAttack;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Dice;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.laf.TimerWithCancelLogic;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ResolveDamageCard extends ActionCard
	{
	/**
	 * Row count handed to the PagedRowsArea that holds the damage rows.
	 */
	private static final int NUM_ROWS = 5;
	
	private final DM _dm;
	
	private final CardRow_RowVsRow _rowActors;
	private final PagedRowsArea _rowsDamage;
	/**
	 * Damage parts in the order the attack resolves them; that order matters in commit, where only
	 * the first part is logged without a leading " plus ".
	 */
	private final ArrayList<CreatureAttackDamage> _damages;
	private final ResolvedCreatureAttack _attack;
	
	/**
	 * The roll text of every damage part, joined with ", " in list order, for example "1d8+3,
	 * 2d6".
	 */
	private final StringBuffer _dmsg;
	
	/**
	 * Rolls each damage part with the value at the same index in values, so values must hold at
	 * least as many entries as the attack resolves damage parts, or get throws
	 * IndexOutOfBoundsException.
	 */
	public ResolveDamageCard(DM dm, ResolvedCreatureAttack attack, ArrayList<Integer> values)
		{
		this._dm = dm;
		this._rowActors = new CardRow_RowVsRow(this._dm);
		this._rowsDamage = new PagedRowsArea(NUM_ROWS);
		this._damages = new ArrayList<CreatureAttackDamage>();
		this._attack = attack;
		
		// Fills the attacker-versus-target header with the same helper the attack card uses, so
		// both cards show the actors the same way.
		ResolveAttackCard.assignAttackActors(this._dm, this._attack.getAttack(), this._rowActors);
		
		this._damages.clear();
		this._damages.addAll(attack.getAttack().resolveDamages(this._dm));
		this._dmsg = new StringBuffer("");
		// Each part is rolled before its roll text is read, because getRolls reports the result of
		// rollRawDamage.
		for (int d = 0; d < this._damages.size(); d++) {
			this._damages.get(d).rollRawDamage(attack,values.get(d));
			if (this._dmsg.length() > 0)
			    this._dmsg.append(", ").append(this._damages.get(d).getRolls());
			else
			    this._dmsg.append(this._damages.get(d).getRolls());
		}
		
		Target_Abstract target = this._attack.getAttack().getTarget();
		ArrayList<JComponent> damages = null;
		try {
		    // The rows come from a rules method looked up by name and are cast to a list of
		    // components; if the call throws, the trace is printed and assignRows is given null.
		    damages = (ArrayList<JComponent>)Rules.getInstance().invokeMethod("Rules.Attack.ResolveDamageCardRows", _dm, target, this._damages);
		} catch(Exception e) {
		    e.printStackTrace();
		}
				
		this._rowsDamage.assignRows(damages);
		}
	
	/**
	 * Same setup as the other constructor, except that each part rolls its own damage instead of
	 * taking a supplied value.
	 */
	public ResolveDamageCard(DM dm, ResolvedCreatureAttack attack)
		{
		this._dm = dm;
		this._rowActors = new CardRow_RowVsRow(this._dm);
		this._rowsDamage = new PagedRowsArea(NUM_ROWS);
		this._damages = new ArrayList<CreatureAttackDamage>();
		this._attack = attack;
		
		ResolveAttackCard.assignAttackActors(this._dm, this._attack.getAttack(), this._rowActors);
		
		this._damages.clear();
		this._damages.addAll(attack.getAttack().resolveDamages(this._dm));
		this._dmsg = new StringBuffer("");
		for (CreatureAttackDamage cad : this._damages) {
			cad.rollRawDamage(attack);
			if (_dmsg.length() > 0)
			    _dmsg.append(", ").append(cad.getRolls());
			else
			    _dmsg.append(cad.getRolls());
		}
		
		Target_Abstract target = this._attack.getAttack().getTarget();
		ArrayList<JComponent> damages = null;
		try {
		    damages = (ArrayList<JComponent>)Rules.getInstance().invokeMethod("Rules.Attack.ResolveDamageCardRows", _dm, target, this._damages);
		} catch(Exception e) {
		    e.printStackTrace();
		}
				
		this._rowsDamage.assignRows(damages);
		}
	
	@Override
	protected void onPostBuildContent(){
		// Auto-resolves only attacks marked as a player's, and only when the preferences trust
		// players; otherwise the DM must press OK.
		if(this._attack.getAttack().isMarkedPlayer() && this._dm.accessPreferences().arePlayersTrusted()){		
			SafeRunnable callback = new SafeRunnable("ResolveDamage") {			
				@Override
				protected void safeRun(){
					// The card may have been replaced or dismissed before the timer fires, and
					// then it must not be confirmed.
					if(ResolveDamageCard.this.isObsolete())return;
					ResolveDamageCard.this.accessOK().doClick();
				}
			};
			
			// The trusted-player delay is in seconds and the timer takes milliseconds, so a delay
			// of 3 becomes 3000.
			new TimerWithCancelLogic(
					this.accessView().blocker()
					, "Resolving Damage"
					, callback
					, this._dm.accessPreferences().peekTrustedPlayerDelay() *1000);								
		}
	}
	
	@Override
	protected JComponent[] buildCommands()
		{
		// OK is the only command, and the auto-resolve timer clicks it too.
		return new JComponent[] { accessOK() };
		}
	
	@Override
	protected JComponent buildCenter()
		{
		JPanel area = LAF.Area.clear();
		area.add(this._rowActors, BorderLayout.NORTH);
		area.add(this._rowsDamage, BorderLayout.CENTER);
		return area;
		}
	
	@Override
	protected void commit()
		throws UserVisibleException
		{
		// The tokens end in " for " after a hit, or in " takes " when no roll was recorded, so
		// each damage amount appended below completes the sentence.
		ArrayList<GameLogEntryToken> tokens = updateGameLog_Hit();
		
		boolean isFirstDamage = true;
		Target_Abstract target = this._attack.getAttack().getTarget();
		int totalDamageDealt = 0;
		for (CreatureAttackDamage cad : this._damages)
			{
			// A disabled part counts as 0 toward the total and skips its features, but it still
			// goes through the logging branch below.
			final int damageDealt = cad.isEnabled() ? cad.accessFinalDamage() : 0;
			totalDamageDealt += damageDealt;
			
			if (cad.isEnabled()) {
				// Each feature named on an enabled part is looked up in the behavior library; a
				// name with no behaviors is skipped.
				List<String> featuresToRun = cad.getFeaturesAsString();
				this._attack.getAttack().getAttacker().getUIN();
				
				for (String feature : featuresToRun) {
					List<FeatureBehavior> results = this._dm.accessFeatureBehaviorLibrary()
							.findBehaviorForFeatureByName(feature);
					
					if (results.isEmpty())
						continue;
					
					// use the first enabled behavior, falling back to the first one
					int idx = 0;
					// For example, enabled flags [false, true, true] pick index 1, and all false
					// leave index 0.
					for (int i = 0; i < results.size(); i++) {
						if (results.get(i).isEnabled()) {
							idx = i;
							break;
						}
					}
					
					// The behavior runs on behalf of the attacker, identified by UIN, and is
					// applied at once through the manager.
					FeatureBehaviorInProgress inProgress = this._dm.accessFeatureBehaviorManager().buildInProgress(this._dm,
							this._attack.getAttack().getAttacker().getUIN(), results.get(idx), null);
					
					this._dm.accessFeatureBehaviorManager().demandApplyFeatureDecision(inProgress, true);
					
				}
			}
			
			// The first part is always logged and applied. A later part gets a " plus " joiner,
			// unless it has the "Critical" quality and dealt 0: then it is neither logged nor
			// applied. For example, parts of 8 and a critical 0 log only "8 damage (...)".
			if (isFirstDamage)
				commitWhenTargetIsCreature(tokens, cad, target, damageDealt);
			else {
				if (!cad.hasQuality("Critical") || damageDealt != 0) {
					tokens.add(GameLogTokenFactory.buildText(" plus "));
					commitWhenTargetIsCreature(tokens, cad, target, damageDealt);
				}
			}

			isFirstDamage = false;
			}
		
		// no hit or crit roll was recorded
		if (this._attack.getHitRoll() == -1 && this._attack.getCritRoll() == -1)
		    tokens.add(GameLogTokenFactory.buildText(" (" + this._attack.getAttack().getAttack().getName() + ")"));
		// Closes the sentence that started with the hit text; the entry is filed under "Attacks".
		tokens.add(GameLogTokenFactory.buildText("."));
		this._dm.addToGameLog(new GameLogEntry(tokens, "Attacks"));
		
		// The condition is explained only after the entry is posted, so the damage line appears in
		// the log before it.
		if (target instanceof Target_CreatureInPlay)
			this._dm.explainCreatureCondition(((Target_CreatureInPlay) target).accessTarget());
 		
		if (target instanceof Target_CreatureInPlay) 
		    {
		    Target_CreatureInPlay targetCreature = (Target_CreatureInPlay)target;
		    // After every part is applied one at a time, the creature is sent once more, and the
		    // map animation shows the summed delta. For example, parts of 8 and 4 animate 12, and
		    // a net healing animates a negative value.
		    this._dm.accessChannels().sendCreature((CreatureInPlay) targetCreature.accessTarget());
		    MapAnimationFactory.playHPDelta(this._dm, targetCreature.getUIN(), totalDamageDealt);
		    }
		}
	
	/**
	 * Applies one part to the target and appends its text. A value of 0 or more hurts and reads "N
	 * damage (rolls)"; a negative value heals its magnitude, so -5 calls heal(5) and reads "5
	 * healing". Targets that are not creatures in play still get the text and sound, but no HP
	 * change.
	 */
	private void commitWhenTargetIsCreature(
			ArrayList<GameLogEntryToken> tokens,
			CreatureAttackDamage cad,
			Target_Abstract target,
			int damageDealt)
		{
		// The color is chosen from the signed value, before the sign is dropped for display in the
		// healing branch.
		GameLogColors textColor = GameLogColors.resolveHPDelta(damageDealt);
		if (damageDealt >= 0) {
			if (target instanceof Target_CreatureInPlay)
				((Target_CreatureInPlay)target).accessTarget().getTemplate().hurt(damageDealt);
			
			tokens.add(GameLogTokenFactory.buildText(Integer.toString(damageDealt), textColor));
			tokens.add(GameLogTokenFactory.buildText(" damage"));
			tokens.add(GameLogTokenFactory.buildText(" (" + cad.getRolls() + ")", GameLogColors.INFO));
			this._dm.playSoundOnGMandPCs(D20Sound.ID.DEAL_DAMAGE.getId());
		}
		else {
			if (target instanceof Target_CreatureInPlay)
				((Target_CreatureInPlay)target).accessTarget().getTemplate().heal(-damageDealt, false);
			tokens.add(GameLogTokenFactory.buildText(Integer.toString(-damageDealt), textColor));
			tokens.add(GameLogTokenFactory.buildText(" healing"));
			tokens.add(GameLogTokenFactory.buildText(" (" + cad.getRolls() + ")", GameLogColors.INFO));
			this._dm.playSoundOnGMandPCs(D20Sound.ID.HEAL_DAMAGE.getId());
		}
		
		// The creature is sent after each part, so clients see every intermediate HP change.
		if (target instanceof Target_CreatureInPlay) 
		    this._dm.accessChannels().sendCreature((CreatureInPlay) ((Target_CreatureInPlay)target).accessTarget());
		}
	
	/**
	 * @return basic tokens for a hit, ready for more...
	 */
	private ArrayList<GameLogEntryToken> updateGameLog_Hit()
		{
		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		
		DeclaredCreatureAttack declaredAttack = this._attack.getAttack();
		AbstractCreatureInPlay attacker = declaredAttack.getAttacker();

        // no hit or crit roll was recorded
        if (this._attack.getHitRoll() == -1 && this._attack.getCritRoll() == -1)
		    {
		    // A hit roll and crit roll of -1 both mean no roll was recorded. The sentence is then
		    // just "<target> takes ", to which commit adds the amounts and the attack name in
		    // parentheses.
		    Target_Abstract target = declaredAttack.getTarget();
		    
		    if (target instanceof Target_CreatureInPlay)
			tokens.add(GameLogTokenFactory.buildCtr(((Target_CreatureInPlay) target).accessTarget()));
		    else
			tokens.add(GameLogTokenFactory.buildText(target.declareName()));
		    tokens.add(GameLogTokenFactory.buildText(" takes "));
		    return tokens;
		    }
                
		boolean isFlank = this._attack.getAttack().getOptions().isFlank();
		boolean useAD = false;
                // The "useAD" preference selects the advantage/disadvantage style of logging
                // instead of the crit/threat style below.
                useAD = this._dm.accessPreferences().accessBoolean("useAD");
 		tokens.add(GameLogTokenFactory.buildCtr(declaredAttack.getAttacker()));
		tokens.add(GameLogTokenFactory.buildText(" vs. " + declaredAttack.resolveDefense(this._dm)));
		tokens.add(GameLogTokenFactory.buildText(" rolls "));
                // Rolls are shown openly for a player's attack, or when the DM shows rolls.
                boolean isPublic = this._attack.getAttack().isMarkedPlayer() || this._dm.showRolls();

		int total = this._attack.getAttack().resolveToHit(this._dm);
		// Totals are the to-hit bonus plus each natural roll; for example, a bonus of 5 with rolls
		// of 14 and 9 gives [19, 14].
		int[] rolls = new int[] {total + this._attack.getHitRoll(), total + this._attack.getCritRoll()};

                // Only the natural rolls go to the dice box. The crit roll is added only when the
                // rules use a confirm roll, and if reading that rules field throws, useCrit stays
                // true.
                ArrayList<Integer> rawRolls = new ArrayList<Integer>();
                rawRolls.add(this._attack.getHitRoll());
                boolean useCrit = true;

                try {
                    useCrit = (Boolean)Rules.getInstance().getFieldValue(
                            "Rules.Attack.CRIT_ROLL_TO_CONFIRM");
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if (useCrit)
                    rawRolls.add(this._attack.getCritRoll());
		if (useAD) {
		    
		    // With totals [19, 14], high is false; it is passed to the first total's token and its
		    // negation to the second.
		    boolean high = rolls[0] <= rolls[1];
		    Dice dice = null;
		    try {
		        // The dice come from the "gameSystemDice" preference; if that string does not
		        // parse, dice stays null and nothing is sent to the dice box.
		        dice = new Dice(
			    (String)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
		    } catch (DiceFormatException dfe) {}

		    // The disadvantage and advantage flags last for one attack and are cleared once
		    // logged. Disadvantage is checked first, so if both are set only it is consumed, and
		    // advantage stays set for the next attack.
		    if(this._dm.accessPreferences().accessBoolean("hasDisadvantage")){
			    tokens.add(GameLogTokenFactory.buildText("with Disadvantage"));
			    this._dm.accessPreferences().assignBoolean("hasDisadvantage", false);
			    if (dice != null) {
				    dice.setAD(true);
				    dice.roll().SendToDiceBox("red", rawRolls);
			    }
		    }else if(this._dm.accessPreferences().accessBoolean("hasAdvantage")){
			    tokens.add(GameLogTokenFactory.buildText("with Advantage"));
			    this._dm.accessPreferences().assignBoolean("hasAdvantage", false);
			    if (dice != null) {
				    dice.setAD(true);
				    dice.roll().SendToDiceBox("red", rawRolls);
			    }
		    }else if (dice != null){
			    dice.roll().SendToDiceBox("red", rawRolls);
		    }

		    tokens.add(GameLogTokenFactory.buildText(" "));
		    // A flanking attack shows both natural d20s and both totals; otherwise only the hit
		    // roll is shown.
		    if (isFlank) {
			tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getHitRoll(), attacker, isPublic));
			tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getCritRoll(), attacker, isPublic));
		    } else
			tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getHitRoll(), attacker, isPublic));
		    tokens.add(GameLogTokenFactory.buildText(" for a "));
		    tokens.add(new GameLogEntryToken_Dice(rolls[0], isPublic, high));
		    if(isFlank) {
			tokens.add(GameLogTokenFactory.buildText( " and "));
			tokens.add(new GameLogEntryToken_Dice(rolls[1], isPublic, !high));
		    }

		    if(this._attack.isCrit()) 
			tokens.add(GameLogTokenFactory.buildText("; CRITS "));
		    else
			tokens.add(GameLogTokenFactory.buildText("; hits "));
		    // The same natural rolls sent to the dice box are also posted through the game-log
		    // channel.
		    this._dm.accessChannels().rollDiceToGameLog(dice, "red", rawRolls);
                } else {
		    Dice dice = null;

		    if(this._attack.isCrit()) { // crit; high roll (if crit confirm), low roll
			    // setAD is on only when a confirm roll is part of rawRolls, so that two dice are
			    // shown; otherwise the dice show the hit roll alone.
			    if (useCrit) {
				    try {
					dice = new Dice(
						(String)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
					dice.setAD(true);
					dice.roll().SendToDiceBox("red",rawRolls);
				    } catch (DiceFormatException dfe) {}
			    }
			    else {
				    try {
					dice = new Dice(
						(String)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
					dice.setAD(false);
					dice.roll().SendToDiceBox("red",rawRolls);
				    } catch (DiceFormatException dfe) {}
			    }
			    tokens.add(GameLogTokenFactory.buildText(" "));
			    tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getHitRoll(), attacker, isPublic));

			    if (useCrit)
				    tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getCritRoll(), attacker, isPublic));
			    tokens.add(GameLogTokenFactory.buildText(" for a "));
			    tokens.add(new GameLogEntryToken_Dice(rolls[0], isPublic, true));
			    if (useCrit) {
				    tokens.add(GameLogTokenFactory.buildText(" and "));
				    tokens.add(new GameLogEntryToken_Dice(rolls[1], isPublic, false));
			    }
			    tokens.add(GameLogTokenFactory.buildText("; CRITS "));
		    }
		    else if(this._attack.isThreat()) { // hit/threat; high, low (if using crit confirm)
			    if (useCrit) {
				    try {
					dice = new Dice(
						(String)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
					dice.setAD(true);
					dice.roll().SendToDiceBox("red",rawRolls);
				    } catch (DiceFormatException dfe) {}
			    }
			    else {
				    try {
					dice = new Dice(
						(String)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
					dice.setAD(false);
					dice.roll().SendToDiceBox("red",rawRolls);
				    } catch (DiceFormatException dfe) {}
			    }
			    tokens.add(GameLogTokenFactory.buildText(" "));
			    tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getHitRoll(), attacker, isPublic));

			    if (useCrit)
				    tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getCritRoll(), attacker, isPublic));
			    tokens.add(GameLogTokenFactory.buildText(" for a "));
			    tokens.add(new GameLogEntryToken_Dice(rolls[0], isPublic, true));
			    if(useCrit) {
				    tokens.add(GameLogTokenFactory.buildText(" and "));
				    tokens.add(new GameLogEntryToken_Dice(rolls[1], isPublic, false));
			    }
			    tokens.add(GameLogTokenFactory.buildText("; hit/threats "));
		    }
		    else { // hit; high only
			    // A plain hit shows only the hit roll and total, and the dice are left in their
			    // default mode.
			    try {
				dice = new Dice(
					(String)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
				dice.roll().SendToDiceBox("red",rawRolls);
			    } catch (DiceFormatException dfe) {}

			    tokens.add(GameLogTokenFactory.buildText(" "));
			    tokens.add(GameLogTokenFactory.DiceRolls.d20(this._attack.getHitRoll(), attacker, isPublic));
			    tokens.add(GameLogTokenFactory.buildText(" for a "));
			    tokens.add(new GameLogEntryToken_Dice(rolls[0], isPublic, true));
			    tokens.add(GameLogTokenFactory.buildText("; hits "));
		    }
		    this._dm.accessChannels().rollDiceToGameLog(dice, "red", rawRolls);
		}
		// Both paths end with "<target> with <attack name> for ", so commit can complete the
		// sentence as, for example, "... hits <target> with <attack> for 7 damage (1d8+3)."
		Target_Abstract target = declaredAttack.getTarget();
		if (target instanceof Target_CreatureInPlay)
			tokens.add(GameLogTokenFactory.buildCtr(((Target_CreatureInPlay) target).accessTarget()));
		else
			tokens.add(GameLogTokenFactory.buildText(target.declareName()));
		
		tokens.add(GameLogTokenFactory.buildText(" with "));		
		tokens.add(GameLogTokenFactory.buildText(declaredAttack.formatName()));
		
		tokens.add(GameLogTokenFactory.buildText(" for "));
		
		return tokens;
		}
	
	@Override
	public String defineTitle()
		{
		// Title shown in the card header.
		return "Resolve Damage";
		}
	}
