/*
 * Builds the token lists and GameLogEntry objects the game log shows for chat, system notices,
 * movement, dice rolls, applied spell and feature effects, skill checks, saves and attacks.
 * Messages are assembled from buildText tokens, buildCtr creature tokens and the word-split tokens
 * of buildMultiple_Text, and each finished entry is tagged with a category string such as "Game
 * Events", "Dice Rolls" or "Skills and Abilities". Roll lines go through the nested DiceRolls.d20
 * overloads, which read Rules preferences like "useAD", "hasAdvantage" and "gameSystemDice", send
 * rolls to the dice box and, when the running app is the DM, to its channels. DiceRolls keeps a
 * static DC between calls, and handleDeathSave writes death-save counters back onto the creature's
 * template.
 */
package com.calsatro.d20.common.gamelog;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.cards.Card;
import com.calsatro.d20.common.cards.DeckOfCards;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Skills;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.skill.ResolvedCreatureSkill;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.target.Target_Cell;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.common.target.Target_ItemInPlay;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Every member is static and the class has no instance fields; the nested classes group builders
 * by topic and all reuse the outer buildText, buildCtr and buildMultiple_Text helpers.
 */
public class GameLogTokenFactory {
	
	/**
	 * Full-size text token with scale 1f; buildTextSmall builds the same token type at 0.75f.
	 */
	public static GameLogEntryToken_Text buildText(String text) { return new GameLogEntryToken_Text(text, 1f);}
	
	/**
	 * @param textColor
	 * 		If NULL is passed, it will not change the original color.
	 */
	public static GameLogEntryToken_Text buildText(String text, GameLogColors textColor) {
		GameLogEntryToken_Text token = buildText(text);
		// The color is only set when one is given, so the token keeps whatever default its
		// constructor gives it.
		if(null!=textColor) {
			token.setTextColor(textColor);
		}
		return token;
	}
	
	/**
	 * Used as a separator between list items; the trailing space is part of the token.
	 */
	public static GameLogEntryToken_Text buildComma() { return buildText(", ");}
	
	/**
	 * Same as buildText but at three quarters of the normal scale.
	 */
	public static GameLogEntryToken_Text buildTextSmall(String text) { return new GameLogEntryToken_Text(text, 0.75f);}
	
	/**
	 * Returns a plain text token rather than a creature token, so the judge entry carries no
	 * creature UIN or image.
	 */
	public static GameLogEntryToken_Abstract buildJudge(String username) { return buildText("GM [" + username + "]");}
	
	public static GameLogEntryToken_Abstract buildPlayer(ConnectionToClient.ClientKey clientKey) { 
		// The client ID is cast to LogonID, so this only works for clients that logged on with
		// that ID type; any other type throws ClassCastException.
		String playerName = ((LogonID)clientKey.getClientID()).getUsername();
		return buildText("Player [" + playerName + "]");
	}
	
	public static GameLogEntry buildSystemMessage(String message){ 
		// One SYSTEM-colored token filed under "System"; buildInfoMessage builds exactly the same
		// shape.
		GameLogEntryToken[] tokens = {buildText(message, GameLogColors.SYSTEM)};
		return new GameLogEntry(tokens, "System");
	}
	
	public static GameLogEntry buildTellPlayerMessage(String message, String origin, String recipient){
		// The whole origin is compared, ignoring case, against "dm" and "gm", so "GM" or "Dm" get
		// the JUDGE color while "GM Ann" gets the TELL color; a null origin throws
		// NullPointerException.
		boolean isJudge = origin.toLowerCase().equals("dm") || origin.toLowerCase().equals("gm");
		GameLogColors color = isJudge ? GameLogColors.JUDGE : GameLogColors.TELL;
		// The header and the message body are two tokens in the same color, so the renderer can
		// treat the message text separately from the prefix.
		GameLogEntryToken[] tokens = {buildText("[" + origin + "] tells [" + recipient + "]: ", color), buildText(message, color)};
		GameLogEntry entry = new GameLogEntry(tokens, "Tells");
		return entry; 
	}
	
	public static GameLogEntry buildChatErrorMessage(String message){ 
		// Chat errors go into the "Tells" category, in the TELL_ERROR color, so they appear next
		// to the tells they relate to.
		GameLogEntryToken[] tokens = {buildText(message, GameLogColors.TELL_ERROR)};
		GameLogEntry entry = new GameLogEntry(tokens, "Tells");
		return entry; 
	}
	
	/**
	 * Both the "[name] says: " prefix and the message use the OOC color and are filed as "OOC".
	 */
	public static GameLogEntry buildChatToAllMessage(String message, String from){ 
		GameLogEntryToken[] tokens = { 
				buildText("[" + from + "] says: ", GameLogColors.OOC), 
				buildText(message, GameLogColors.OOC) }; 
		GameLogEntry entry = new GameLogEntry(tokens, "OOC");
		return entry; 
	}
	
	/**
	 * Errors have no look of their own: they become a SYSTEM-colored "System" entry through
	 * buildInfoMessage.
	 */
	public static GameLogEntry buildErrorMessage(String err){ 
		return GameLogTokenFactory.buildInfoMessage(err); 
	}
	
	/**
	 * Wraps a creature in a log token; any exception from the token constructor is logged as
	 * severe and replaced by a placeholder with id 0 and the name "Unknown", so one bad creature
	 * never aborts the whole entry.
	 */
	public static GameLogEntryToken_Creature buildCtr(AbstractCreatureInPlay creature){
		try {
			return new GameLogEntryToken_Creature(creature);
		} catch(Exception e) {
			LoggingManager.severe(GameLogTokenFactory.class, "Unexpected error building creature token", e);
			return new GameLogEntryToken_Creature((short)0, "Unknown");
		}
	}
	
	/**
	 * A creature token followed by the text as a single token, filed as "Game Events"; many
	 * one-line notices are built through this.
	 */
	public static GameLogEntry buildCtr(AbstractCreatureInPlay creature, String text){ 
		GameLogEntryToken[] tokens = { buildCtr(creature), buildText(text) };
		return new GameLogEntry(tokens, "Game Events"); 
	}
	
	/**
	 * The "CTR" and "ITEM" kind strings tell the icon token which image set the id belongs to.
	 */
	public static GameLogEntryToken_ImageIcon buildCtrIcon(short imageID){ 
		return new GameLogEntryToken_ImageIcon("CTR", imageID); 
	}
	
	public static GameLogEntryToken_ImageIcon buildItem(short imageID){ 
		return new GameLogEntryToken_ImageIcon("ITEM", imageID);
	}
	
	/**
	 * Splits the text on spaces into one token per word, so the renderer can wrap between tokens.
	 * Each word except the last keeps one trailing space, a leading space in the input goes onto
	 * the first word, and a trailing space onto the last. For example " has joined the Game."
	 * becomes " has ", "joined ", "the ", "Game.". Runs of spaces collapse to one, an empty or
	 * all-space string yields an empty list, and null throws NullPointerException.
	 */
	public static ArrayList<GameLogEntryToken> buildMultiple_Text(String text){
		ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();
		//preserve leading and trailing spaces, if available.
		boolean startWithSpace = text.startsWith(" ");
		boolean endsWithSpace = text.endsWith(" ");
		StringTokenizer sToke = new StringTokenizer(text, " ");
		while(sToke.hasMoreTokens()){
			String token = sToke.nextToken().trim();
			if(token.length() > 0){
				if(startWithSpace){ 
					token = " " + token;
					startWithSpace = false; //only once
				}
				// Restores the single space that the tokenizer removed between this word and the
				// next one.
				if(sToke.hasMoreTokens()){
					token += " ";
				}
				// The last word only gets a trailing space if the input ended with one, e.g. "a b
				// " gives "a " and "b ".
				if(endsWithSpace && !sToke.hasMoreTokens()){
					token += " ";
				}
				entries.add(buildText(token));
			}
		}
		return entries;
	}
	
	/**
	 * The entry is just the roller token and one dice token holding the total, filed as "Dice
	 * Rolls"; the last flag is false, as for the lower die in the advantage branch below.
	 */
	public static GameLogEntry buildDice(GameLogEntryToken_Abstract roller, int results, String color, boolean isPublic){ 
		final List tokens = new ArrayList();
		tokens.add(roller);
		tokens.add(new GameLogEntryToken_Dice(results, isPublic, false));
		return new GameLogEntry(tokens, "Dice Rolls"); 
	}
	
	public static GameLogEntry buildDice(GameLogEntryToken_Abstract roller, Dice.RollResult roll, String color, boolean isPublic){
		// Delegates with a null rolling label.
		return buildDice(roller, roll, color, null, isPublic);
	}
	
	/**
	 * Builds the roll line in one of two ways: an ordinary roll shows its dice expression and
	 * total, while an advantage/disadvantage roll rerolls two d20s and shows both values. In both
	 * cases individual dice may be listed, the roll is sent to the dice box, public rolls are
	 * forwarded to the DM's channels, and the line ends with a period.
	 */
	public static GameLogEntry buildDice(GameLogEntryToken_Abstract roller, Dice.RollResult roll, String color, String rolling, boolean isPublic){
		
		// Holds the two d20 values in the advantage/disadvantage path; element 0 is the first die
		// rolled.
		Integer[] rolls = new Integer[2];
		final List tokens = new ArrayList();
		tokens.add(roller);
		// Ordinary roll: the roll is pushed to the dice box in the caller's color before the text
		// is built.
		if(!roll.isAD()) {
			Dice dice = roll.getDice();
			roll.SendToDiceBox(color);
			
			// The roller counts as the judge when its string form starts with "dm" or "gm" in any
			// case. For anyone else a private roll hides the die size, so "3d6" is shown as "3d?".
			boolean isJudge = roller.toString().toLowerCase().startsWith("dm") || roller.toString().toLowerCase().startsWith("gm");
			String rolled = dice.toString();
			if(!isJudge && !isPublic) {
				rolled = dice.getNum() + "d?";
			}
			
			// The article changes with the roll kind: "rolls 3d6 for" when individual dice are
			// recorded, "rolls a 1d20 for" otherwise.
			if(roll.hasIndividualRolls()) {
				tokens.add(buildText(" rolls " + rolled + " for "));
			} else {
				tokens.add(buildText(" rolls a " + rolled + " for "));
			}
			// The total is shown as a dice token carrying the public flag, so a private total can
			// be shown differently by the token.
			tokens.add(new GameLogEntryToken_Dice(roll.total(), isPublic, false));
			
		} else {
			
			// The incoming roll is discarded and a fresh "2d20" is rolled here; if building or
			// rolling those dice throws, the exception is swallowed and the original roll is kept.
			try {
				roll = new Dice("2d20").roll();
			} catch(Exception e) {}
			
			roll.getDice();
			roll.SendToDiceBox(color);
			
			
			// Text shared by all three preference branches below.
			tokens.add(buildText(" rolls Advantage/Disadvantage for "));
			
			// Only the first two individual dice are read; if none are recorded the array stays
			// null and the unboxing below throws.
			if(roll.hasIndividualRolls()) {
				rolls[0] = roll.getIndividualRolls().get(0);
				rolls[1] = roll.getIndividualRolls().get(1);
			}
			
			// a is the higher die and d the lower, e.g. dice of 7 and 15 give a = 15 and d = 7; on
			// a tie both equal that value.
			int a = rolls[0] >= rolls[1] ? rolls[0] : rolls[1];
			int d = rolls[0] < rolls[1] ? rolls[0] : rolls[1];
			
			// The preferences decide the order: Advantage lists the higher die first, Disadvantage
			// lists the lower die first, and with neither set the higher comes first. In every
			// branch the higher die is the one flagged true.
			if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasAdvantage")) {
				tokens.add(buildText("with Advantage "));
				tokens.add(new GameLogEntryToken_Dice(a, isPublic, true));
				tokens.add(buildText(" and "));
				tokens.add(new GameLogEntryToken_Dice(d, isPublic, false));
			} else if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasDisadvantage")) {
				tokens.add(buildText("with Disadvantage "));
				tokens.add(new GameLogEntryToken_Dice(d, isPublic, false));
				tokens.add(buildText(" and "));
				tokens.add(new GameLogEntryToken_Dice(a, isPublic, true));
			} else {
				tokens.add(new GameLogEntryToken_Dice(a, isPublic, true));
				tokens.add(buildText(" and "));
				tokens.add(new GameLogEntryToken_Dice(d, isPublic, false));
			}
		}
		
		// Lists the individual dice after the summary; in the ordinary path this gives, for 3d6
		// rolling 2, 5 and 4, "  =>  2   5   4".
		if(roll.hasIndividualRolls()){
			
			if(roll.isAD()) {
				Iterator<Integer> i = roll.getIndividualRolls().iterator();
				while(i.hasNext()){
					tokens.add(buildText(", "));
					rolls[0] = roll.getIndividualRolls().get(0);
					rolls[1] = roll.getIndividualRolls().get(1);
					boolean high = rolls[0] <= rolls[1];
					tokens.add(new GameLogEntryToken_Dice(rolls[0], isPublic, high));
					tokens.add(buildText(" and "));
					tokens.add(new GameLogEntryToken_Dice(rolls[1], isPublic, !high));
				}
			} else {
				// The arrow and three-space gaps are plain text tokens between dice tokens, each
				// die flagged true.
				tokens.add(buildText("  =>  "));
				Iterator<Integer> i = roll.getIndividualRolls().iterator();
				while(i.hasNext()){
					tokens.add(new GameLogEntryToken_Dice(i.next(), isPublic, true));
					if(i.hasNext()){
						tokens.add(buildText("   "));
					}
				}
			}
		}
		
		// Only a public roll made while the running app is the DM is also sent to its channels,
		// with a copy of the individual dice in a new list.
		if((Rules.getInstance().getAbstractApp() instanceof DM) && isPublic) {
			final DM dm = (DM) Rules.getInstance().getAbstractApp();
			dm.
				accessChannels().rollDiceToGameLog(
					roll.getDice(),
					color,
					new ArrayList(roll.getIndividualRolls()));
		}
		
		// Every dice entry ends with a period and is filed as "Dice Rolls".
		tokens.add(buildText("."));
		return new GameLogEntry(tokens, "Dice Rolls");
	}
	
	public static GameLogEntry buildMovement(AbstractApp app, AbstractCreatureInPlay creature, double distance){
		// Starts empty so that, if the rules lookup below fails, the containsKey check simply
		// misses and the default verb is used.
		Map<String, String> ACTIONS = new HashMap();
		try {
			// The rules field is cast to HashMap; both a missing field and a failed cast land in
			// the empty catch.
			ACTIONS = (HashMap)Rules.getInstance().getFieldValue("Rules.MovementType.ACTIONS");
		} catch(Exception e) {}
		
		String action = " moves ";
		// When the map has an entry for the creature's speed type, its value replaces " moves ",
		// padded with one space on each side.
		if(ACTIONS.containsKey(creature.getTemplate().getSpeedType())) {
			action = " " + ACTIONS.get(creature.getTemplate().getSpeedType()) + " ";
		}
		
		// The distance is formatted by app.formatUnits and closed with a period, so the unit text
		// depends on the app.
		GameLogEntryToken[] tokens = {
				buildCtr(creature),
				buildText(action),
				buildText(app.formatUnits(distance) + ".")
		};
		GameLogEntry entry = new GameLogEntry(tokens, "Movement");
		return entry;
	}
	
	/**
	 * Appends ", targeting " and the targets as a list with "and" before the last one. One target
	 * gives "A", two give "A and B", and three give "A, B, and C"; an empty collection leaves just
	 * ", targeting ".
	 */
	private static void addTargets(Collection<AbstractCreatureInPlay> targets, ArrayList<GameLogEntryToken> entries){
		int numTargets = targets.size();
		entries.add(buildText(", targeting "));
		Iterator<AbstractCreatureInPlay> i = targets.iterator();
		while(i.hasNext()){
			AbstractCreatureInPlay target = i.next();
			// With more than two targets "and " follows the ", " already added, while with exactly
			// two the " and " brings its own leading space.
			if(!i.hasNext() && numTargets > 1){ entries.add(buildText(numTargets > 2 ? "and " : " and ")); } //add the 'and' prefix to last token...
			entries.add(buildCtr(target));
			// Commas are only placed between targets when there are more than two, so a pair is
			// joined by "and" alone.
			if(i.hasNext() && numTargets > 2){ entries.add(buildText(", ")); }
		}
	}
	
	/**
	 * Filed under "Movement", unlike Move.buildCancelled, which reports a cancelled move under
	 * "Game Events".
	 */
	public static GameLogEntry buildMovementCancel(AbstractCreatureInPlay creature){
		GameLogEntryToken[] tokens = {buildCtr(creature), buildText(" cancels its move.")};
		GameLogEntry entry = new GameLogEntry(tokens, "Movement");
		return entry;
	}
	
	/**
	 * The player's name token and the word tokens form one "System" entry.
	 */
	public static GameLogEntry buildLogon(ConnectionToClient.ClientKey clientKey) {
		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		tokens.add(buildPlayer(clientKey));
		tokens.addAll(buildMultiple_Text(" has joined the Game."));
		// The color is applied after all tokens are added, so the player token becomes
		// INFO-colored too.
		GameLogColors.INFO.applyColor(tokens);
		
		GameLogEntry entry = new GameLogEntry(tokens, "System");
		return entry;
	}
	
	public static GameLogEntry buildLogoff(ConnectionToClient.ClientKey clientKey) {
		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		tokens.add(buildPlayer(clientKey));
		tokens.addAll(buildMultiple_Text(" has left the Game."));
		GameLogColors.INFO.applyColor(tokens);
		
		return new GameLogEntry(tokens, "System");
	}
	
	/**
	 * For round 3 the tokens are "[== ", "Round ", "3 ", "begins. ", "==]", all colored INFO.
	 */
	public static GameLogEntry buildNewRound(int round) {
		ArrayList<GameLogEntryToken> tokens = buildMultiple_Text("[== Round " + round + " begins. ==]");
		GameLogColors.INFO.applyColor(tokens);
		return new GameLogEntry(tokens, "Game Events");
	}
	
	/**
	 * Reuses the two-token creature form and files it as "Game Events".
	 */
	public static GameLogEntry buildNextUpInInitiative(AbstractCreatureInPlay creature) { 
		GameLogEntry entry = GameLogTokenFactory.buildCtr(creature, " is next up in initiative.");
		entry.setType("Game Events");
		return entry;
	}
	
	/**
	 * Builds "<actor> <verb> <name> on <targets>." for a special ability in progress. Each target
	 * token shows the HP change recorded for it in mapHPDeltaDue. The verbose dispatch preference
	 * only adds console output and does not change the entry.
	 */
	public static GameLogEntry buildAppliedEffect(AbstractApp app, SpecialAbilityInProgress inProgress, Map mapHPDeltaDue){
		if(app.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			System.out.println("Building the applied effect");
		}
		
		AbstractCreatureInPlay actor = app.accessCreature(inProgress.getActorUIN());
		boolean hasTargets = inProgress.hasTargets();
		// The target array is fetched only when the ability reports targets, and is read only
		// inside that same branch.
		AbstractCreatureInPlay[] targets = hasTargets ? inProgress.accessTargets(app) : null;
		
		ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();
		//first, add caster...
		if(null != actor) {
			entries.add(buildCtr(actor));
		} else {
			// When the actor UIN does not resolve to a creature, the line starts with plain "GM".
			entries.add(buildText("GM"));
		}
		
		//next, add action...
		StringBuffer buf = new StringBuffer();
		//make sure to modify the tense of the link
		String actionWord = inProgress.getActionWord();
		// "apply" in any case is rewritten to "casts"; every other action word is used as it
		// comes.
		if(actionWord.equalsIgnoreCase("apply")) {
			actionWord = "casts";
		}
		buf.append(' ').append(actionWord).append(" ");
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(inProgress.getDisplayName());
		
		// The verb becomes word tokens, while the display name stays one INFO-colored token so it
		// is never split across lines.
		entries.addAll(buildMultiple_Text(buf.toString()));
		
		entries.add(buildText(sbuf.toString(), GameLogColors.INFO));
		
		//next, add targets
		buf = new StringBuffer();
		// Targets are separated by ", " tokens, and null entries get no creature token.
		if(hasTargets){
			buf.append(" on ");
			entries.addAll(buildMultiple_Text(buf.toString()));
			for(int i = 0; i < targets.length; i++){
				if(i > 0) { entries.add(buildText(", ")); }
				AbstractCreatureInPlay target = targets[i];
				if(null!=target){
					GameLogEntryToken_Creature ctrToken = buildCtr(target);
					// The HP delta for each target is looked up by its UIN, boxed as a Long to
					// match the map's keys.
					ctrToken.showHPDelta(EffectImpactHPDeltaDue.resolveHPDeltaDue(mapHPDeltaDue, new Long(target.getUIN())));
					entries.add(ctrToken);
					if(app.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
						System.out.println("Save Type is " + inProgress.getEffect().getSaveType());
						System.out.println("Save DC is " + inProgress.getEffect().getSaveDC());
					}
				}
			}
			
		}else{
			// buf is empty on this path, and buildMultiple_Text of an empty string adds nothing.
			entries.addAll(buildMultiple_Text(buf.toString()));
		}
		
		// The period closes the line whether or not there were targets.
		entries.add(buildText("."));
		
		boolean showDice = Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("showRolls");
		if(showDice&&app.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			System.out.println(">>> placeholder for showing die rolls on spell effects and features. <<<");
		}
		
		GameLogEntry entry = new GameLogEntry(entries, "Game Events");
		return entry;
	}
	
	/**
	 * Builds "<actor> <verb> <name> (<save DCs>) on" followed by one line per affected target,
	 * showing its HP change and its saved or failed result. useSave records which saves apply: 0
	 * for none, 1 for the primary only, 2 for the secondary only, and 3 for both. The DC values
	 * and save rolls are replaced by "?" when the entry is not public.
	 */
	public static GameLogEntry buildAppliedFeatureEffect(AbstractApp app, FeatureBehaviorInProgress inProgress, List<AbstractCreatureInPlay> targets, boolean isPublic){
		AbstractCreatureInPlay actor = app.accessCreature(inProgress.getCasterUIN());
		ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();
		//first, add caster...
		if(null != actor) {
			entries.add(buildCtr(actor));
		} else {
			entries.add(buildText("GM"));
		}
		//next, add action...
		StringBuffer buf = new StringBuffer();
		buf.append(" ").append(inProgress.getActionWord()).append(" ");
		
		int useSave = 0;
		// Save names are indexed by each save's getSaveType value; the rules field replaces these
		// defaults, and any failure to read or cast it restores them.
		String[] saves = {"Fort", "Ref", "Will"};
		try {
			saves = (String[])Rules.getInstance().getFieldValue("Rules.Save.NAMES");
		} catch (Exception e) {
			saves = new String[] { "Fort", "Ref", "Will" };
		}
		
		int pdc = 0;
		int sdc = 0;
		StringBuffer sbuf = new StringBuffer();
		// Both saves apply: the text shows both DCs, each with its save name and its result in
		// brackets, joined by "/".
		if(inProgress.getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow() && inProgress.getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow()) {
			useSave = 3;
			String save1, save2;
			pdc = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
			sdc = inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue();
			// Private entries hide the DC: with a primary DC of 15 and save type 1 under the
			// default names, the public text starts "DC15 vs Ref" and the private one "DC? vs
			// Ref".
			save1 = isPublic ? String.valueOf(pdc) : "?";
			save2 = isPublic ? String.valueOf(sdc) : "?";
			sbuf.append("DC" + save1 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "]" + "/" + "DC" + save2 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
		} else if(inProgress.getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow()) {
			useSave = 1;
			String save1;
			pdc = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
			save1 = isPublic ? String.valueOf(pdc) : "?";
			sbuf.append("DC" + save1 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "]");
		} else if(inProgress.getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow()) {
			useSave = 2;
			String save2;
			sdc = inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue();
			save2 = isPublic ? String.valueOf(sdc) : "?";
			sbuf.append("DC" + save2 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
		}
		
		//write the save DC's here
		if(useSave > 0) {
			// The DC text is wrapped as "<display name> (<DC text>)" and colored INFO, while the
			// action verb goes before it as word tokens.
			sbuf.insert(0, inProgress.getDisplayName() + " (");
			sbuf.append(")");
			
			entries.addAll(buildMultiple_Text(buf.toString()));
			
			entries.add(buildText(sbuf.toString(), GameLogColors.INFO));
			
			buf = new StringBuffer();
		} else {
			// With no saves only the display name is shown; buf is then cleared so the no-target
			// branch below adds nothing twice.
			sbuf.append(inProgress.getDisplayName());
			entries.addAll(buildMultiple_Text(buf.toString()));
			entries.add(buildText(sbuf.toString(), GameLogColors.INFO));
			buf = new StringBuffer();
		}
		
		
		// An empty caller list is replaced by a copy of the triggered targets, or failing those
		// the regular targets; the caller's own list is never modified.
		if(targets.isEmpty()){
			if(!inProgress.accessTriggeredTargets(app).isEmpty()) {
				targets = new ArrayList<AbstractCreatureInPlay>(inProgress.accessTriggeredTargets(app));
			} else if(!inProgress.accessTargets(app).isEmpty()) {
				targets = new ArrayList<AbstractCreatureInPlay>(inProgress.accessTargets(app));
			}
		}
		if(!targets.isEmpty()){
			// Each target starts on a new line, indented by one space.
			entries.add(buildText(" on \n "));
			for(int i = 0; i < targets.size(); i++){
				if(i!=0) {
					entries.add(buildText("\n "));
				}
				AbstractCreatureInPlay target = targets.get(i);
				// A target is only shown if its impact data lists at least one impacted effect; a
				// target with no entry in the impact map makes this lookup throw.
				if(null!=target && inProgress.getImpactDataMap().get(new Long(target.getUIN())).getEffectsImpacted().size() != 0) {
					GameLogEntryToken_Creature ctrToken = buildCtr(target);
					// The stored HP delta is negated for display, e.g. a stored 8 is shown as -8.
					ctrToken.showHPDelta(inProgress.getImpactDataMap().get(target.getUIN()).getHpDelta() * -1);
					entries.add(ctrToken);
					if(useSave > 0) {
						if(useSave == 3) {
							// A save succeeds when its rolled value is at least the DC, e.g. 15
							// against DC 15 is "Saved" in the HEALING color and 14 is "Failed" in
							// the DAMAGE color; the rolled value becomes "?" in private entries.
							if(inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() >= pdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.HEALING)); 
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
							// " /" separates the primary and secondary outcomes on the same line.
							entries.add(buildText(" /"));
							if(inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() >= sdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.HEALING));
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
						} else if(useSave == 1) {
							if(inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() >= pdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.HEALING));
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
						} else if(useSave == 2) {
							if(inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() >= sdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.HEALING));
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
						}
					}
				}
			}
			
		}else{
			// buf was cleared in both branches above, so this adds no tokens.
			entries.addAll(buildMultiple_Text(buf.toString()));
		}
		
		entries.add(buildText("."));
		
		GameLogEntry entry = new GameLogEntry(entries, "Game Events");
		return entry;
	}
	
	/**
	 * Works like buildAppliedFeatureEffect for one triggered effect, with two changes. The
	 * effect's description can be shown, and the use-save names "None" and "Attack" set useSave to
	 * 4, which prints the description in place of DC text and adds no per-target save outcome.
	 * Codes 1 to 3 keep the same meanings as before.
	 */
	public static GameLogEntry buildAppliedTriggeredEffect(AbstractApp app, FeatureBehaviorInProgress inProgress, FeatureEffectInProgress effectInProgress, List<AbstractCreatureInPlay> targets, boolean isPublic){
		AbstractCreatureInPlay actor = app.accessCreature(inProgress.getCasterUIN());
		ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();
		//first, add caster...
		if(null != actor) {
			entries.add(buildCtr(actor));
		} else {
			entries.add(buildText("GM"));
		}
		//next, add action...
		StringBuffer buf = new StringBuffer();
		// With a non-empty description the name takes a possessive, giving "<verb> <name>'s "
		// followed by the description in INFO color; otherwise the name ends the action text.
		if(effectInProgress.getEffect().getDescription() != null && !effectInProgress.getEffect().getDescription().isEmpty()) {
			buf.append(" ").append(inProgress.getActionWord()).append(" ").append(inProgress.getDisplayName()).append("'s ");
		} else {
			buf.append(" ").append(inProgress.getActionWord()).append(" ").append(inProgress.getDisplayName());
		}
		
		int useSave = 0;
		String[] saves = {"Fort", "Ref", "Will"};
		try {
			saves = (String[])Rules.getInstance().getFieldValue("Rules.Save.NAMES");
		} catch (Exception e) {
			saves = new String[] { "Fort", "Ref", "Will" };
		}
		
		int pdc = 0;
		int sdc = 0;
		StringBuffer sbuf = new StringBuffer();
		if(app.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			System.out.println(">>> useSaves is " + effectInProgress.getEffect().getUseSave().getName());
			System.out.println(">>> Trigger is " + inProgress.getTrigger());
		}
		// "None" and "Attack" are matched exactly, including case; any other use-save name falls
		// through to the saves configured on the feature usage.
		if(effectInProgress.getEffect().getUseSave().getName().equals("None")) {
			useSave = 4;
			if(effectInProgress.getEffect().getDescription() != null && !effectInProgress.getEffect().getDescription().isEmpty()) {
				sbuf.append(effectInProgress.getEffect().getDescription());
			}
		} else if(effectInProgress.getEffect().getUseSave().getName().equals("Attack")) {
			useSave = 4;
			if(effectInProgress.getEffect().getDescription() != null && !effectInProgress.getEffect().getDescription().isEmpty()) {
				sbuf.append(effectInProgress.getEffect().getDescription());
			}
		} else if(inProgress.getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow() && inProgress.getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow()) {
			// Both saves apply, formatted the same way as in buildAppliedFeatureEffect.
			useSave = 3;
			String save1, save2;
			pdc = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
			sdc = inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue();
			save1 = isPublic ? String.valueOf(pdc) : "?";
			save2 = isPublic ? String.valueOf(sdc) : "?";
			sbuf.append("DC" + save1 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "]" + "/" + "DC" + save2 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
		} else if(inProgress.getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow()) {
			useSave = 1;
			String save1;
			pdc = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
			save1 = isPublic ? String.valueOf(pdc) : "?";
			sbuf.append("DC" + save1 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "]");
		} else if(inProgress.getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow()) {
			useSave = 2;
			String save2;
			sdc = inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue();
			save2 = isPublic ? String.valueOf(sdc) : "?";
			sbuf.append("DC" + save2 + " vs " + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
		}
		if (app.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			System.out.println(">>> UseSaves is now " + useSave);
		}

		//write the save DC's here
		if(useSave > 0) {
			
			// This runs only for useSave 1 to 4; when useSave is 0, buf still holds the action
			// text and only the no-target branch below emits it.
			entries.addAll(buildMultiple_Text(buf.toString()));
			
			entries.add(buildText(sbuf.toString(), GameLogColors.INFO));
			
			buf = new StringBuffer();
		} 
		
		// The same fallback as above: triggered targets first, then regular targets, each copied
		// into a new list.
		if(targets.isEmpty()){
			if(!inProgress.accessTriggeredTargets(app).isEmpty()) {
				targets = new ArrayList<AbstractCreatureInPlay>(inProgress.accessTriggeredTargets(app));
			} else if(!inProgress.accessTargets(app).isEmpty()) {
				targets = new ArrayList<AbstractCreatureInPlay>(inProgress.accessTargets(app));
			}
		}
		if(!targets.isEmpty()){
			entries.add(buildText(" on \n "));
			for(int i = 0; i < targets.size(); i++){
				if(i!=0) {
					entries.add(buildText("\n "));
				}
				AbstractCreatureInPlay target = targets.get(i);
				// Targets without impacted effects are skipped, as above, so a target list can
				// yield an "on" with no creatures after it.
				if(null!=target && inProgress.getImpactDataMap().get(new Long(target.getUIN())).getEffectsImpacted().size() != 0) {
					GameLogEntryToken_Creature ctrToken = buildCtr(target);
					ctrToken.showHPDelta(inProgress.getImpactDataMap().get(target.getUIN()).getHpDelta() * -1);
					entries.add(ctrToken);
					if(useSave > 0) {
						if(useSave == 3) {
							if(inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() >= pdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.HEALING)); 
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
							entries.add(buildText(" /"));
							if(inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() >= sdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.HEALING));
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
						} else if(useSave == 1) {
							if(inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() >= pdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.HEALING));
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getPrimarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
						} else if(useSave == 2) {
							if(inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() >= sdc) {
								entries.add(buildText(" Saved (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.HEALING));
							} else {
								entries.add(buildText(" Failed (" + saves[inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + ":" + (isPublic ? inProgress.getImpactDataMap().get(target.getUIN()).getSecondarySaveResultValue() : "?") + ")", GameLogColors.DAMAGE));
							}
						}
					}
				}
			}
			
		}else{
			entries.addAll(buildMultiple_Text(buf.toString()));
		}
		
		entries.add(buildText("."));
		
		GameLogEntry entry = new GameLogEntry(entries, "Game Events");
		return entry;
	}
	
	/**
	 * Renders d20 roll lines of the form "<creature> rolls <die> for a/an <context> and gets
	 * <total>.", with optional advantage/disadvantage, DC display and death-save bookkeeping.
	 */
	public static class DiceRolls {
		
		/**
		 * The DC shown in "save against" lines. It is static, so it is shared by every caller and
		 * persists between calls; only the overload that takes a dc sets it, and the other
		 * overloads read whatever value was set last.
		 */
		private static int _dc = 0;
		
		/**
		 * Delegates with no actor, so the token carries UIN -1.
		 */
		public static GameLogEntryToken d20(int roll, boolean isPublic){
			return d20(roll, null,isPublic);
		}
		
		/**
		 * A single D20 token wrapped in a composite token; a null actor is recorded as UIN -1.
		 */
		public static GameLogEntryToken d20(int roll, AbstractCreatureInPlay actor, boolean isPublic){
			
			ArrayList<GameLogEntryToken> tokens = new ArrayList<>();
			long actorUIN = (actor != null ? actor.getUIN():-1);
			tokens.add(new GameLogEntryToken_D20(Integer.toString(roll), actorUIN, isPublic));
			return new GameLogEntryToken_Composite(tokens);
		}
		
		/**
		 * Stores the DC for the "save against" text and then builds the line through the main
		 * overload.
		 */
		public static ArrayList<GameLogEntryToken> d20(int roll, int modifier, int dc, String context, AbstractCreatureInPlay actor, boolean isPublic){
			_dc=dc;
			return d20( roll, modifier, context, actor, isPublic);
		}
		
		/**
		 * Builds the roll line from the given roll and modifier. When the "useAD" preference is
		 * on, a second roll is made and, depending on the advantage or disadvantage preference,
		 * the higher or lower die becomes the kept one. The total is the kept die plus the
		 * modifier, and death-save tokens follow when the context calls for them. The actor must
		 * not be null here, since it is used for the creature token and, for death saves, its
		 * template.
		 */
		public static ArrayList<GameLogEntryToken> d20(int roll, int modifier, String context, AbstractCreatureInPlay actor, boolean isPublic){
			
			// Death saves are only tracked when the context contains "Death save", case-sensitive,
			// and neither the failure nor the success counter has reached 3 yet.
			boolean isDeathSave = context.contains("Death save");
			if(isDeathSave && (actor.getTemplate().getDeathSavesFailure() >=3 || actor.getTemplate().getDeathSavesSuccess() >=3))
				isDeathSave = false;
			
			// A context containing "save against" gets "DC <_dc>" inserted after it.
			boolean isSaveAgainst = context.contains("save against");
			
			ArrayList<GameLogEntryToken> dsResult = new ArrayList<>();
			ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
			
			long actorUIN = (actor != null ? actor.getUIN() : -1);
			
			// The death-save tokens start with a newline so the outcome is shown on its own line;
			// they are only appended when isDeathSave holds.
			dsResult.add(buildText("\n"));
			tokens.add(buildCtr(actor));
			tokens.add(buildText(" rolls "));
			String determiner = "a ";
			// The article follows the first non-blank character: "Reflex save" takes "a" and
			// "Athletics" takes "an". A blank context throws StringIndexOutOfBoundsException.
			char z = context.trim().charAt(0);
			if("aeiouAEIOU".indexOf(z) >= 0) {
				determiner = "an ";
			}
			// With "useAD" on, a second roll of the "gameSystemDice" expression is made here and
			// compared with the roll that was passed in.
			if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useAD")) {
				Dice dice=null;
				Dice.RollResult results = null;
				int result;
				try {
					dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
					if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasAdvantage")||Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasDisadvantage")) {
						// The dice are put into advantage/disadvantage mode when either preference
						// is set.
						dice.setAD(true);
					}
					results = dice.roll();
					result = results.total();
				} catch (DiceFormatException e) {
					// If the dice preference cannot be parsed, a plain Dice.d20() is used instead;
					// results then stays null, so nothing goes to the dice box.
					result = Dice.d20();
				}
				int ad = result;
				// a ends up as the higher and d as the lower of the two rolls, e.g. a passed 6 and
				// an extra 14 give a = 14 and d = 6. On a tie a is the extra roll and d the passed
				// roll, which have the same value.
				int a = ad; int d = roll;
				
				if(roll > ad) { a = roll; d = ad; }
				
				// The passed roll comes first and the extra roll second in the list sent to the
				// dice box.
				ArrayList<Integer> rolls = new ArrayList<Integer>();
				rolls.add(roll);
				rolls.add(ad);
				// The dice box gets the fixed color "green" for these rolls.
				if(null != results) results.SendToDiceBox("green", rolls);
				
				// A DM app also sends these two rolls to its channels whenever the dice were
				// built, whatever the public flag.
				if((Rules.getInstance().getAbstractApp() instanceof DM)) {
					
					final DM dm = (DM) Rules.getInstance().getAbstractApp();
					if(null != dice) dm.accessChannels().rollDiceToGameLog(
						dice,
						"green",
						rolls);
				}
				
				// Advantage keeps the higher die: both dice are shown higher first, and the total
				// is a + modifier. The death-save check still uses the raw passed roll to detect a
				// 1 or a 20 but uses a + modifier for the threshold test.
				if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasAdvantage")) {
					tokens.add(buildText("with Advantage "));
					tokens.add(new GameLogEntryToken_D20(Integer.toString(a), actorUIN, isPublic, true));
					tokens.add(new GameLogEntryToken_D20(Integer.toString(d), actorUIN, isPublic, false));
					if(isSaveAgainst) {
						tokens.addAll(buildMultiple_Text("for " + determiner + context + " DC "));
						tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(_dc), isPublic));
						tokens.addAll(buildMultiple_Text(" and gets "));
					} else {
						tokens.addAll(buildMultiple_Text("for " + determiner + context + " and gets "));
					}
					tokens.add(buildText(" "));
					// The last flag is false here and true in the disadvantage branch, marking the
					// kind of the kept result.
					tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(a + modifier), isPublic, false));
					if(isDeathSave)
						dsResult.addAll(handleDeathSave(actor,roll, a+modifier,isPublic));
				} else if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasDisadvantage")) {
					// Disadvantage keeps the lower die: the lower is shown first, and the total is
					// d + modifier.
					tokens.add(buildText("with Disadvantage "));
					tokens.add(new GameLogEntryToken_D20(Integer.toString(d), actorUIN, isPublic, false));
					tokens.add(new GameLogEntryToken_D20(Integer.toString(a), actorUIN, isPublic, true));
					if(isSaveAgainst) {
						tokens.addAll(buildMultiple_Text("for " + determiner + context + " DC "));
						tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(_dc), isPublic));
						tokens.addAll(buildMultiple_Text(" and gets "));
					} else {
						tokens.addAll(buildMultiple_Text("for " + determiner + context + " and gets "));
					}
					tokens.add(buildText(" "));
					tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(d + modifier), isPublic, true));
					if(isDeathSave)
						dsResult.addAll(handleDeathSave(actor, roll, d+modifier,isPublic));
				} else {
					// With "useAD" on but neither preference set, only the passed roll counts,
					// though the extra roll has already gone to the dice box.
					tokens.add(new GameLogEntryToken_D20(Integer.toString(roll), actorUIN, isPublic));
					if(isSaveAgainst) {
						tokens.addAll(buildMultiple_Text("for " + determiner + context + " DC "));
						tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(_dc), isPublic));
						tokens.addAll(buildMultiple_Text(" and gets "));
					} else {
						tokens.addAll(buildMultiple_Text("for " + determiner + context + " and gets "));
					}
					tokens.add(buildText(" "));
					tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(roll + modifier), isPublic));
					if(isDeathSave)
						dsResult.addAll(handleDeathSave(actor, roll, roll+modifier, isPublic));
				}
			} else {
				// Without "useAD" the passed roll is the only die and the total is roll +
				// modifier.
				tokens.add(new GameLogEntryToken_D20(Integer.toString(roll), actorUIN, isPublic));
				if(isSaveAgainst) {
					tokens.addAll(buildMultiple_Text("for " + determiner + context + " DC "));
					tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(_dc), isPublic));
					tokens.addAll(buildMultiple_Text(" and gets "));
				} else {
					tokens.addAll(buildMultiple_Text("for " + determiner + context + " and gets "));
				}
				tokens.add(buildText(" "));
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(roll + modifier), isPublic));
				if(isDeathSave)
					dsResult.addAll(handleDeathSave(actor, roll, roll+modifier,isPublic));
			}
			// The death-save tokens go before the closing period, so the period ends the whole
			// entry.
			if(isDeathSave)
				tokens.addAll(dsResult);
			tokens.add(buildText("."));
			return tokens;
		}
		
		/**
		 * A simpler form: the context comes first, the article is always "a", and there is no DC,
		 * advantage/disadvantage or death-save handling. buildPassiveSkill uses it with the
		 * passive base as the result.
		 */
		public static ArrayList<GameLogEntryToken> d20(String context, int result, int mod, AbstractCreatureInPlay actor, boolean isPublic){
			ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
			long actorUIN = (actor != null ? actor.getUIN() : -1);
			
			tokens.add(buildCtr(actor));
			tokens.add(buildText(" rolls "));
			tokens.add(new GameLogEntryToken_D20(Integer.toString(result), actorUIN, isPublic));
			// The context is word-split, so long skill names can wrap.
			tokens.addAll(buildMultiple_Text("for a " + context + " and gets "));
			tokens.add(buildText(" "));
			tokens.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(result + mod), isPublic));
			tokens.add(buildText("."));
			return tokens;
		}
		
		/**
		 * Applies one death-save outcome to the creature's template and returns the tokens that
		 * describe it. A natural 1 adds two failures; a natural 20 clears both counters and heals;
		 * a total of 10 or more adds a success; anything else adds a failure. Three failures end
		 * with "has died.", and three successes with "is now STABLE.". Otherwise both counters are
		 * written back and reported as running totals.
		 */
		public static ArrayList<GameLogEntryToken> handleDeathSave(AbstractCreatureInPlay actor, int roll, int result, boolean isPublic) {
			CreatureTemplate creature = actor.getTemplate();
			ArrayList<GameLogEntryToken> dsResult = new ArrayList<>();
			dsResult.add(buildCtr(actor));
			byte success = creature.getDeathSavesSuccess();
			byte failure = creature.getDeathSavesFailure();
			
			// The natural 1 test uses the raw die, not the modified total, e.g. one earlier
			// failure plus a 1 gives 3 failures and the "has died" ending.
			if(roll == 1) {
				failure = (byte) (failure + 2);
				dsResult.add(buildText(" suffered an additional failure",GameLogColors.INDIVIDUAL_DIE));
				if(failure >= 3) {
					dsResult.add(buildText(" and has died.",GameLogColors.INDIVIDUAL_DIE));
					creature.setDeathSavesFailure(failure);
					return dsResult;
				}
				else
					dsResult.add(buildText(", for a total accumulation of  "));
			} else if (roll == 20) {
				// A natural 20 resets both counters to 0 before they are written back.
				success = 0; failure = 0;
				// Only a creature at or below 0 HP is healed, by |HP| + 1, e.g. HP -4 passes 5 to
				// heal.
				if((actor.getTemplate().getHP()) <= 0)
					creature.heal(Math.abs(actor.getTemplate().getHP())+1, false);
				dsResult.add(buildText(" stablized and regained consciousness!",GameLogColors.HEALING));
				creature.setDeathSavesFailure(failure);
				creature.setDeathSavesSuccess(success);
				return dsResult;
			}else if(result >= 10) {
				success = (byte) (success+1);
				dsResult.add(buildText(" successed on their Death Save",GameLogColors.HEALING));
				if(success >=3 ) {
					dsResult.add(buildText(" and is now STABLE.",GameLogColors.HEALING));
					creature.setDeathSavesSuccess(success);
					return dsResult;
				} else {
					dsResult.add(buildText(", for a total accumulation of  "));
				}
			} else {
				// Any other result adds one failure; reaching 3 returns early after only the
				// failure counter has been stored.
				failure = (byte) (failure+1);
				dsResult.add(buildText(" failed on their Death Save",GameLogColors.INDIVIDUAL_DIE));
				if(failure >= 3) {
					dsResult.add(buildText(" and has died.",GameLogColors.INDIVIDUAL_DIE));
					creature.setDeathSavesFailure(failure);
					return dsResult;
				} else {
					dsResult.add(buildText(", for a total accumulation of  "));
				}
			}
			// Both counters are stored before the summary, and the summary reads them back from
			// the template.
			creature.setDeathSavesFailure(failure);
			creature.setDeathSavesSuccess(success);
			// Failures are flagged true and successes false, for the creature roll-result token's
			// coloring.
			dsResult.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(actor.getTemplate().getDeathSavesFailure()), isPublic, true));
			dsResult.add(buildText("  failures and  "));
			dsResult.add(new GameLogEntryToken_CreatureRollResult(actor, Integer.toString(actor.getTemplate().getDeathSavesSuccess()), isPublic, false));
			dsResult.add(buildText("  successes."));
			return dsResult;
		}
	}
	
	/**
	 * Builds in-character speech and action lines for creatures, plus card draws, from word-split
	 * text.
	 */
	public static class Dialog {

		/**
		 * Produces ' <verb> "<text>"' as word tokens, e.g. ("says", "hello there") gives " says ",
		 * "\"hello ", "there\"".
		 */
		private static ArrayList buildSpeech(String verb, String text) {
			StringBuffer buf = new StringBuffer(" ");
			buf.append(verb)
				.append(" \"")
				.append(text)
				.append("\"");
			
			// The list is untyped because the callers mix these tokens into untyped lists.
			ArrayList tokens = buildMultiple_Text(buf.toString());
			return tokens;
		}

		/**
		 * Shows the card as its face, " of ", then its suit, phrased as a drawing speech line and
		 * filed as "Dice Rolls".
		 */
		public static GameLogEntry buildCard(GameLogEntryToken_Abstract creature, Card card) {
			List tokens = new ArrayList();
			String retv = card.getFace() + " of " + card.getSuit();
			tokens.add(creature);
			tokens.addAll(buildSpeech("draws",retv));
			return new GameLogEntry(tokens, "Dice Rolls");
		}
		
		/**
		 * Draws a card, reshuffling the deck when it is empty.
		 */
		public static GameLogEntry buildDeck(GameLogEntryToken_Abstract creature, DeckOfCards deck) {
			List tokens = new ArrayList();
			// A null card means the deck is empty, so it is shuffled and dealt from once more
			// before the card is used.
			Card card = deck.DealCard();
			if(null==card) {
				deck.ShuffleDeck();
				card = deck.DealCard();
			}
			// Like buildCard, the text is the card's face and suit joined by " of ".
			String retv = card.getFace() + " of " + card.getSuit();
			tokens.add(creature);
			tokens.addAll(buildSpeech("draws",retv));
			return new GameLogEntry(tokens, "Dice Rolls");
		}
		
		/**
		 * Speech lines are filed as "Creature Chat", which keeps them apart from "Game Events".
		 */
		public static GameLogEntry buildSay(AbstractCreatureInPlay creature, String text){
			ArrayList tokens = new ArrayList();
			tokens.add(buildCtr(creature));
			tokens.addAll(buildSpeech("says",text));
			GameLogEntry entry = new GameLogEntry(tokens, "Creature Chat");
			return entry;
		}
		
		/**
		 * Same shape as buildSay, with "whispers" as the verb.
		 */
		public static GameLogEntry buildWhisper(AbstractCreatureInPlay creature, String text) {
			ArrayList tokens = new ArrayList();
			tokens.add(buildCtr(creature));
			tokens.addAll(buildSpeech("whispers",text));
			GameLogEntry entry = new GameLogEntry(tokens, "Creature Chat");
			return entry;
		}
		
		public static GameLogEntry buildYell(AbstractCreatureInPlay creature, String text){
			ArrayList tokens = new ArrayList();
			tokens.add(buildCtr(creature));
			// Only the spoken text is upper-cased; the verb and the creature name are left as they
			// are.
			tokens.addAll(buildSpeech("yells",text.toUpperCase()));

			GameLogEntry entry = new GameLogEntry(tokens, "Creature Chat");
			return entry;
		}
		
		public static GameLogEntry buildDo(AbstractCreatureInPlay creature, String text){
			ArrayList tokens = new ArrayList();
			tokens.add(buildCtr(creature));
			// The text follows the creature token with one space and no quotes, as a free-form
			// action.
			tokens.addAll(buildMultiple_Text(" " + text));
			GameLogEntry entry = new GameLogEntry(tokens, "Creature Chat");
			return entry; 
		}
		
		public static GameLogEntry buildEmote(AbstractCreatureInPlay creature, String text){
			ArrayList tokens = new ArrayList();
			tokens.add(buildCtr(creature));
			// Emotes are wrapped in asterisks, e.g. "waves" becomes " *waves*".
			tokens.addAll(buildMultiple_Text(" *" + text + "*"));
			GameLogEntry entry = new GameLogEntry(tokens, "Creature Chat");
			return entry;
		}
		
	}//END: class Dialog
	
	
	/**
	 * Builds single-line movement notices, all filed as "Game Events".
	 */
	public static class Move {
		
		/**
		 * The text starts with " move", so the result reads as the creature's name followed by
		 * "move is not allowed."
		 */
		public static GameLogEntry buildNotAllowed(AbstractCreatureInPlay creature){
			GameLogEntryToken[] tokens = {buildCtr(creature), buildText(" move is not allowed.")};
			GameLogEntry entry = new GameLogEntry(tokens, "Game Events");
			return entry;
		}
	
		public static GameLogEntry buildCancelled(AbstractCreatureInPlay creature){
			GameLogEntryToken[] tokens = {buildCtr(creature), buildText(" move was cancelled.")};
			GameLogEntry entry = new GameLogEntry(tokens, "Game Events");
			return entry;
		}
		
		public static GameLogEntry buildElevationChange(AbstractCreatureInPlay creature){
			StringBuffer msg = new StringBuffer(" changes elevation to ");
			// Elevation is multiplied by 5 and truncated to an int, e.g. 2.5 gives 12 and the text
			// " changes elevation to 12'."
			msg.append((int)(creature.getElevation() * 5.0F));
			msg.append("'.");
			GameLogEntryToken[] tokens = {buildCtr(creature), buildText(new String(msg))};
			GameLogEntry entry = new GameLogEntry(tokens, "Game Events");
			return entry;
		}
		
	}//END: Move
	
	/**
	 * Builds target-clearing notices for any actor token, including non-creature tokens such as
	 * the judge.
	 */
	public static class Target {

		/**
		 * Pairs the actor token with one text token in a "Game Events" entry.
		 */
		private static GameLogEntry buildForGame(GameLogEntryToken_Abstract actor, String text){
			return new GameLogEntry(
					new GameLogEntryToken_Abstract[]{actor, GameLogTokenFactory.buildText(text)},
					"Game Events"
					);
		}

		/**
		 * Both notices differ only in their text.
		 */
		public static GameLogEntry buildClear(GameLogEntryToken_Abstract actor){
			GameLogEntry entry =  buildForGame(actor, " clears target from map.");
			return entry;
		}

		public static GameLogEntry buildClearAll(GameLogEntryToken_Abstract actor){
			GameLogEntry entry =  buildForGame(actor, " clears all targets from map.");
			return entry;
		}
		
	}//END: Target
	
	/**
	 * Builds item pick-up and drop notices from the item's name.
	 */
	public static class Item {

		/**
		 * The item name and the period are part of one text token after the creature token.
		 */
		public static GameLogEntry buildTakeItem(AbstractCreatureInPlay actor, PublicItemInPlay item){
			return new GameLogEntry(
			new GameLogEntryToken_Abstract[]{buildCtr(actor), buildText(" takes " + item.getName() + ".")},
			"Game Events"
			);
		}

		public static GameLogEntry buildDropItem(AbstractCreatureInPlay actor, PublicItemInPlay item){
			return new GameLogEntry(
			new GameLogEntryToken_Abstract[]{buildCtr(actor), buildText(" drops " + item.getName() + ".")},
			"Game Events"
			);
		}
		
	}//END: Item
	
	public static class Effect {
		
		/**
		 * Announces a spell effect as "The effect <name> is created" with the targets appended
		 * through addTargets, but only when the list is not empty, so an effect with no targets
		 * reads just "... is created."
		 */
		public static GameLogEntry create(SpellEffectTemplate effect, List targets){
			ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();
			
			StringBuffer buf = new StringBuffer();
			buf.append("The effect ").append(effect.getName()).append(" is created");
			entries.addAll(buildMultiple_Text(buf.toString()));
			
			//append targets...
			if(!targets.isEmpty()){ GameLogTokenFactory.addTargets(targets, entries); }
			
			// The period is added after the optional targets, so it always ends the sentence.
			entries.add(buildText("."));
			
			GameLogEntry entry = new GameLogEntry(entries, "Game Events");
			return entry;
		}
		
		/**
		 * A single text token, so the whole sentence stays together.
		 */
		public static GameLogEntry elapsed(GenericEffectModel effect){
			ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();

			StringBuffer buf = new StringBuffer();
			buf.append("The effect ").append(effect.getName()).append(" is gone.");
			
			entries.add(buildText(buf.toString()));
			GameLogEntry entry = new GameLogEntry(entries, "Game Events");
			return entry;
		}
	}
	
	public static class FeatureEffect {
		
		/**
		 * Announces a feature effect by its in-progress name, then lists the targets that the
		 * effect resolves through the app.
		 */
		public static GameLogEntry create(AbstractApp app, AppliedFeatureBehavior effect){
			ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();

			StringBuffer buf = new StringBuffer();
			buf.append("The feature effect ").append(effect.getFeatureBehaviorInProgress().getName()).append(" is created");
			entries.addAll(buildMultiple_Text(buf.toString()));
			
			//append targets...
			if(effect.getFeatureBehaviorInProgress().hasTargets(true)){ 
				
			}
			// Unlike Effect.create, addTargets is always called here, with whatever collection
			// getTargets returns.
			GameLogTokenFactory.addTargets(effect.getTargets(app), entries);
			
			entries.add(buildText("."));
			
			GameLogEntry entry = new GameLogEntry(entries, "Game Events");
			return entry;
		}
		
		public static GameLogEntry elapsed(AppliedFeatureBehavior effect){
			ArrayList<GameLogEntryToken> entries = new ArrayList<GameLogEntryToken>();

			StringBuffer buf = new StringBuffer();
			buf.append("The feature effect ").append(effect.getFeatureBehaviorInProgress().getName()).append(" is gone.");
			
			entries.add(buildText(buf.toString()));
			GameLogEntry entry = new GameLogEntry(entries, "Game Events");
			return entry;
		}
	}
	
	public static class Creature {
		
		/**
		 * A fixed two-token "<creature> rests." entry filed as "Game Events".
		 */
		public static GameLogEntry rests(AbstractCreatureInPlay actor){
			return new GameLogEntry(
					new GameLogEntryToken_Abstract[]{
							GameLogTokenFactory.buildCtr(actor),
							GameLogTokenFactory.buildText(" rests.")
					},
					"Game Events"
			);
		}
	}
	
	/**
	 * Reports a game clock change; only a negative delta says "rolled back", so zero reads
	 * "advances".
	 */
	public static GameLogEntry gameTimeUpdate(long deltaTimeInSeconds){
		StringBuilder msg = new StringBuilder("Game time ");
		if(deltaTimeInSeconds < 0){
			msg.append("rolled back ");
		}else{
			msg.append("advances ");
		}
		// The signed delta is passed to Time.formatRawTime, so its output decides how a negative
		// value is shown.
		msg.append(Time.formatRawTime(deltaTimeInSeconds));
		msg.append(".");

		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		tokens.addAll(buildMultiple_Text(msg.toString()));

		return new GameLogEntry(tokens, "Game Events");
	}
	
	/**
	 * One SYSTEM-colored token filed as "System"; buildErrorMessage routes here too.
	 */
	public static GameLogEntry buildInfoMessage(final String string) {
		GameLogEntryToken[] tokens = {buildText(string, GameLogColors.SYSTEM)};
		return new GameLogEntry(tokens, "System");
	}
	
	/**
	 * Wraps skill tokens in a "Skills and Abilities" entry and sends the kept roll to the dice
	 * box. If no tokens are given, they are built by the overload below, which also stores them on
	 * resolved. The dice box is only fed when the recorded roll result used a single die.
	 */
	public static GameLogEntry buildSkill(ResolvedCreatureSkill resolved, ArrayList<GameLogEntryToken> tokens, boolean isPublic) {
		
		// Null and empty both count as "not built yet".
		if(tokens == null || tokens.isEmpty()) {
			tokens = buildSkill(resolved, isPublic);
		}
		
		Dice.RollResult results = null;
		ArrayList<Integer> rawRolls = new ArrayList<>();
		String color = "blue";
		
		
		// single stays true unless a recorded roll result exists whose dice count is more than
		// one.
		boolean single = true;
		// check whether more than one die was rolled
		if(resolved.getSkillRollResult() != null) {
			results = resolved.getSkillRollResult();
			if(results.getDice().getNum() > 1)
				single = false;
		}
		// The branches mirror the other buildSkill overload: success, natural critical,
		// advantage/disadvantage, and plain roll each decide which recorded roll is kept.
		if(resolved.isSuccess()) {
			// This path covers a success that is neither passive nor a critical, where an
			// advantage/disadvantage pair may be involved.
			if(!resolved.getSkill().getOptions().isPassive() && !resolved.isCrit()) {
				if(resolved.isAD()) {
					int r1 = resolved.getSkillRoll(); int r2 = resolved.getSkillRoll2();
					// The pair keeps the higher roll, and a tie keeps the first; with several
					// dice, the individual dice of the matching roll result are used instead.
					if(r1 >= r2) {
						if(single) {
							rawRolls.add(r1);
						} else {
							results = resolved.getSkillRollResult();
							if(results != null) {
								rawRolls.addAll(results.getIndividualRolls());
							} else {
								rawRolls.add(r1);
							}
						}
					} else {
						if(single) {
							rawRolls.add(r2);
						} else {
							results = resolved.getSkillRollResult2();
							if(results != null) {
								rawRolls.addAll(results.getIndividualRolls());
							} else {
								rawRolls.add(r2);
							}
						}
					}
				} else {
					int r1 = resolved.getSkillRoll();
					if(single) {
						rawRolls.add(r1);
					} else {
						results = resolved.getSkillRollResult();
						if(results != null) {
							rawRolls.addAll(results.getIndividualRolls());
						} else {
							rawRolls.add(r1);
						}
					}
				}
			} else {
				int r1 = resolved.getSkillRoll();
				if(single) {
					rawRolls.add(r1);
				} else {
					results = resolved.getSkillRollResult();
					if(results != null) {
						rawRolls.addAll(results.getIndividualRolls());
					} else {
						rawRolls.add(r1);
					}
				}
			}
		} else if(resolved.isCrit()) {
			// A critical that is not a success always keeps the first roll.
			int r1 = resolved.getSkillRoll();
			if(single) {
				rawRolls.add(r1);
			} else {
				results = resolved.getSkillRollResult();
				if(results != null) {
					rawRolls.addAll(results.getIndividualRolls());
				} else {
					rawRolls.add(r1);
				}
			}
		}else if(resolved.isAD()) {
			// A failed advantage/disadvantage roll also keeps the higher of the two, using the
			// same tie rule.
			int r1 = resolved.getSkillRoll(); int r2 = resolved.getSkillRoll2();
			if(r1 >= r2) {
				if(single) {
					rawRolls.add(r1);
				} else {
					results = resolved.getSkillRollResult();
					if(results != null) {
						rawRolls.addAll(results.getIndividualRolls());
					} else {
						rawRolls.add(r1);
					}
				}
			} else {
				if(single) {
					rawRolls.add(r2);
				} else {
					results = resolved.getSkillRollResult2();
					if(results != null) {
						rawRolls.addAll(results.getIndividualRolls());
					} else {
						rawRolls.add(r2);
					}
				}
			}
		} else {
			int r1 = resolved.getSkillRoll();
			if(single) {
				rawRolls.add(r1);
			} else {
				results = resolved.getSkillRollResult();
				if(results != null) {
					rawRolls.addAll(results.getIndividualRolls());
				} else {
					rawRolls.add(r1);
				}
			}
		}
		// Only single-die rolls are rebuilt here, as a one-die Dice with the same sides and
		// modifier, from the kept value; results may by now be the second roll's result object.
		if(results != null && results.getDice().getNum() == 1) {
			Dice dice = new Dice(1, results.getDice().getSides(), results.getDice().getMod());
			int[] rolls = new int[rawRolls.size()];
			for(int i = 0; i < rawRolls.size(); i++) {
				rolls[i] = rawRolls.get(i);
			}
			// rollToResult turns the kept values into a result object, which is then sent to the
			// dice box in blue.
			results = dice.rollToResult(rolls);
			results.SendToDiceBox(color, rawRolls);
		}
		
		// The tokens were not changed in this method; they are only wrapped.
		return new GameLogEntry(tokens, "Skills and Abilities");
	}
	
	/**
	 * Builds the log tokens for a resolved skill use, in one of five forms chosen in order. A
	 * targeted skill is an opposed contest between actor and target, a challenged skill is a roll
	 * against a DC, and the passive, persistent and plain forms report a single check. The kept
	 * roll and the tokens are stored back on resolved.
	 */
	public static ArrayList<GameLogEntryToken> buildSkill(ResolvedCreatureSkill resolved, boolean isPublic) {
		int NONE = 0 - Byte.MAX_VALUE;
		AbstractApp app = Rules.getInstance().getAbstractApp();
		AbstractCreatureInPlay actor = resolved.getSkill().getActor();
		GenericSkill skill = resolved.getSkill().getSkill();
		
		AbstractCreatureInPlay target = null;
		// Only targeted skills resolve a target; other forms leave it null.
		if(resolved.getSkill().getOptions().isTargeted()) {
			
			if(resolved.getSkill().getTarget() instanceof Target_CreatureInPlay) {
				target = app.accessCreature(((Target_CreatureInPlay)resolved.getSkill().getTarget()).getUIN());
			}else if(resolved.getSkill().getTarget() instanceof Target_ItemInPlay) {
				// Items become a throwaway CreatureTemplate named after the item, so they can make
				// an opposed roll like a creature.
				PublicItemInPlay item = ((Target_ItemInPlay)resolved.getSkill().getTarget()).getItem();
				CreatureTemplate ct = new CreatureTemplate();
				ct.setName(item.getName());
				ct.refreshAbilityScores();
				ct.calculateSaves();
				target = new CreatureInPlay(ct);
			} else if(resolved.getSkill().getTarget() instanceof Target_Cell) {
				// A cell target uses the name of its marker or map template, or "The Ground" for
				// anything else, on a new template.
				Object object = ((Target_Cell)resolved.getSkill().getTarget()).getTarget();
				
				CreatureTemplate ct;
				if(object instanceof MapMarker) {
					MapMarker marker = (MapMarker) object;
					
					ct = new CreatureTemplate();
					ct.setName(marker.getName());
				} else if(object instanceof MapTemplate) {
					MapTemplate template = (MapTemplate) object;
					
					ct = new CreatureTemplate();
					ct.setName(template.getName());
				} else {
					ct = new CreatureTemplate();
					// Ability scores and saves are computed for the throwaway template before it
					// becomes a CreatureInPlay.
					ct.setName("The Ground");
				}
				
				ct.refreshAbilityScores();
				ct.calculateSaves();
				
				target = new CreatureInPlay(ct);
			}
			
			// The challenge lookup below needs a skills container, so an empty one is created when
			// missing.
			if(target.getTemplate().getSkills() == null) {
				target.getTemplate().setSkills(new CreatureTemplate_Skills());
			}
		}
		
		int challengeRoll = NONE;
		String challengeSkill = "";
		
		
		// Challenge data is only read for targeted and challenged skills.
		if(resolved.getSkill().getOptions().isTargeted() || resolved.getSkill().getOptions().isChallenged()) {
			challengeRoll = resolved.getChallengeRoll();
			challengeSkill = resolved.getChallengeSkillName();
		}
		
		// The actor's bonus is computed once; the targeted branch later reuses skillModifier for
		// the target's bonus.
		int skillModifier = skill.getCurrentBonus(actor);
		
		String dieType = "";
		String individual = "";
		Dice.RollResult results = null;
		int result = 0;
		ArrayList<Integer> rawRolls = new ArrayList<>();
		
		// The kept die follows the same rules as the other overload: the higher of an
		// advantage/disadvantage pair, ties to the first roll, and otherwise the first roll.
		if(resolved.isSuccess()) {
			if(!resolved.getSkill().getOptions().isPassive() && !resolved.isCrit()) {
				if(resolved.isAD()) {
					int r1 = resolved.getSkillRoll(); int r2 = resolved.getSkillRoll2();
					if(r1 >= r2) {
						result = r1;
						rawRolls.add(r1);
					} else {
						result = r2;
						rawRolls.add(r2);
					}
				} else {
					int r1 = resolved.getSkillRoll();
					result = r1;
					rawRolls.add(r1);
				}
			} else {
				int r1 = resolved.getSkillRoll();
				rawRolls.add(r1);
				result = r1;
			}
		} else if(resolved.isCrit()) {
			int r1 = resolved.getSkillRoll();
			rawRolls.add(r1);
			result = r1;
		}else if(resolved.isAD()) {
			int r1 = resolved.getSkillRoll(); int r2 = resolved.getSkillRoll2();
			if(r1 >= r2) {
				rawRolls.add(r1);
				result = r1;
			} else {
				rawRolls.add(r2);
				result = r2;
			}
		} else {
			int r1 = resolved.getSkillRoll();
			rawRolls.add(r1);
			result = r1;
		}
		
		
		// results is never assigned in this method, so the die label always comes from the
		// "gameSystemDice" preference.
		if(results != null) {
			dieType = results.getDice().toString();
		} else {
			dieType = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");
		}
		String skillCheck = "";
		ArrayList<GameLogEntryToken> tokens = new ArrayList<>();
		// A targeted skill gives two roll lines, the actor's then the target's, followed by the
		// winner's name.
		if(resolved.getSkill().getOptions().isTargeted()) {
			int attacker = 0; int defender = 0;
			// Private entries drop the skill name and die label, so the context begins with "
			// targeted skill challenge ".
			if(!isPublic) {
				skillCheck = "";
			} else {
				skillCheck = skill.getName();
				
				if(resolved.getSkill().isMarkedPlayer() || isPublic) {
					skillCheck = skillCheck + " (";
					if(!dieType.isEmpty()) {
						// The modifier is attached to the die label with its sign: for a label X,
						// 0 gives "X", -2 gives "X-2" and 3 gives "X+3".
						if(skillModifier == 0)
							skillCheck = skillCheck + dieType;
						else if(skillModifier < 0)
							skillCheck = skillCheck + dieType + "" + skillModifier;
						else
							skillCheck = skillCheck + dieType + "+" + skillModifier;
					}
					
					skillCheck = skillCheck + ")";
				}
				
				if(!individual.isEmpty()) {
					if(resolved.getSkill().isMarkedPlayer() || isPublic) {
						skillCheck = skillCheck + " (" + individual + ")";
					}
				}
			}
			
			skillCheck = skillCheck + " targeted skill challenge ";
			// The target's name is added only for public entries, and any exception while reading
			// it is swallowed.
			if(isPublic) {	    	
				try {
					skillCheck = skillCheck + " against " + target.getTemplate().getName();
				} catch (Exception e) {}
			}
			
			// The actor's line goes through DiceRolls.d20, which may itself roll again when
			// "useAD" is on.
			tokens = DiceRolls.d20(result,skillModifier, skillCheck, actor, isPublic);
			tokens.add(new GameLogEntryToken_Text("\n", 1f));

			
			// The actor's total is the kept die plus the actor's modifier, independent of any
			// extra roll made inside DiceRolls.d20.
			attacker = result + skillModifier;
			
			GenericSkill targetSkill;
			try {
				// The target's matching skill is looked up by the challenge skill name; a missing
				// skill is replaced by a new skill from the skill binder with zero values, and in
				// the exception path that skill is also added to the target.
				targetSkill = target.getTemplate().getSkills().getSkill(challengeSkill);
				if(targetSkill == null)
					targetSkill = new GenericSkill(Rules.getInstance().getAbstractApp().accessBinder_Skill().accessSkill(challengeSkill), (short)0, (short)0);
			} catch (Exception e) {
				targetSkill = new GenericSkill(Rules.getInstance().getAbstractApp().accessBinder_Skill().accessSkill(challengeSkill), (short)0, (short)0);
				target.getTemplate().getSkills().addSkill(targetSkill);
			}	
			// From here on skillModifier holds the target's bonus.
			skillModifier = targetSkill.getCurrentBonus(target);
			skillCheck = "";
			if(isPublic) {
				skillCheck = challengeSkill;
				skillCheck = skillCheck + " (";
				if(!dieType.isEmpty()) {
	    				if(skillModifier == 0)
	    					skillCheck = skillCheck + dieType;
	    				else if(skillModifier < 0)
	    					skillCheck = skillCheck + dieType + "" + skillModifier;
	    				else
	    					skillCheck = skillCheck + dieType + "+" + skillModifier;
				}
				
				skillCheck = skillCheck + ")";
				if(!individual.isEmpty()) {
					skillCheck = skillCheck + " (" + individual + ")";
				}
			}
			// The target's line names the actor as its opponent.
			skillCheck = skillCheck + " skill challenge " + "against " + actor.getName();
			// Ties go to the actor: for example 12 + 3 = 15 against 11 + 4 = 15 gives the win to
			// the actor.
			defender = resolved.getChallengeRoll() + skillModifier;

			tokens.addAll(DiceRolls.d20(resolved.getChallengeRoll(), skillModifier, skillCheck, target, isPublic));
			skillCheck = "";
			tokens.add(new GameLogEntryToken_Text("\n", 1f));
			// The winner message is a creature roll-result token belonging to the winning
			// creature.
			if(attacker >= defender) {
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " wins the skill challenge.",isPublic));
			} else {
				tokens.add(new GameLogEntryToken_CreatureRollResult(target, target.getName() + " wins the skill challenge.",isPublic));
			}
		} else if(resolved.getSkill().getOptions().isChallenged()) {
			// A challenged skill rolls against a DC given by the challenge roll, and success comes
			// from resolved.isSuccess rather than a comparison made here.
			int attacker = 0; int defender = 0;
			if(!isPublic) {
				skillCheck = "";
			} else {
				skillCheck = skill.getName() + " (";
				if(!dieType.isEmpty()) {
					if(skillModifier == 0)
						skillCheck = skillCheck + dieType;
					else if(skillModifier < 0)
						skillCheck = skillCheck + dieType + "" + skillModifier;
					else
						skillCheck = skillCheck + dieType + "+" + skillModifier;
				}
				skillCheck = skillCheck + ")";
				if(!individual.isEmpty()) {
					if(isPublic) {
						skillCheck = skillCheck + " (" + individual + ")";
					}
				}
			}
			skillCheck = skillCheck + " skill challenge against a ";
			// The DC is hidden as "?" in private entries.
			defender = resolved.getChallengeRoll();
			skillCheck = skillCheck + "DC " + (isPublic ? defender : "?");
			
			tokens = DiceRolls.d20(result,skillModifier, skillCheck, actor, isPublic);
			tokens.add(new GameLogEntryToken_Text("\n", 1f));

			// The outcome line always names the actor.
			if(resolved.isSuccess()) {
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " succeeds at the skill challenge.",isPublic));
			} else {
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " fails at the skill challenge.",isPublic));
			}
		}else if(resolved.getSkill().getOptions().isPassive()) {
			// Passive checks still show a roll line built from the kept die, followed by a success
			// or failure line.
			int attacker = 0; int defender = 0;
			if(!isPublic) {
				skillCheck = "";
			} else {
				skillCheck = skill.getName() + " (";
				if(!dieType.isEmpty()) {
					if(skillModifier == 0)
						skillCheck = skillCheck + dieType;
					else if(skillModifier < 0)
						skillCheck = skillCheck + dieType + "" + skillModifier;
					else 
						skillCheck = skillCheck + dieType + "+" + skillModifier;
				}
				skillCheck = skillCheck + ")";
				if(!individual.isEmpty()) {
					if(isPublic) {
						skillCheck = skillCheck + " (" + individual + ")";
					}
				}
			}
			skillCheck = skillCheck + " passive skill check ";
			
			tokens = DiceRolls.d20(result, skillModifier, skillCheck, actor, isPublic);
			tokens.add(new GameLogEntryToken_Text("\n", 1f));

			if(resolved.isSuccess()) {
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " succeeds at the skill check.",isPublic));
			} else if(target != null) {
				tokens.add(new GameLogEntryToken_CreatureRollResult(target, target.getName() + " fails at the skill check.",isPublic));
			} else {
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " fails at the skill check.",isPublic));
			}
		}else if(resolved.getSkill().getOptions().isPersistent()) {
			// Persistent skills report no success or failure, only that the actor is now actively
			// using the skill.
			int attacker = 0;
			if(!isPublic) {
				skillCheck = "";
			} else {
				skillCheck = skill.getName() + " (";
				if(!dieType.isEmpty()) {
					if(skillModifier == 0)
						skillCheck = skillCheck + dieType;
					else if(skillModifier < 0)
						skillCheck = skillCheck + dieType + "" + skillModifier;
					else
						skillCheck = skillCheck + dieType + "+" + skillModifier;
				}
				skillCheck = skillCheck + ")";
				if(!individual.isEmpty()) {
					if(isPublic) {
						skillCheck = skillCheck + " (" + individual + ")";
					}
				}
			}
			skillCheck = skillCheck + " skill check ";

			tokens = DiceRolls.d20(result, skillModifier, skillCheck, actor, isPublic);
			tokens.add(new GameLogEntryToken_Text("\n", 1f));

			// The skill name is given even in private entries, since this line does not check the
			// public flag.
			tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " is now ACTIVELY using the " + skill.getName() + " skill.",isPublic));
		} else {
			// Any other skill gets a plain skill-check line and an outcome line.
			int attacker = 0; int defender = 0;
			if(!isPublic) {
				skillCheck = "";
			} else {
				skillCheck = skill.getName() + " (";
				if(!dieType.isEmpty()) {
					if(skillModifier == 0)
						skillCheck = skillCheck + dieType + "";
					else if(skillModifier < 0) 
						skillCheck = skillCheck + dieType + "" + skillModifier;
					else
						skillCheck = skillCheck + dieType + "+" + skillModifier;
				}
				skillCheck = skillCheck + ")";
				if(!individual.isEmpty()) {
					if(isPublic) {
						skillCheck = skillCheck +" (" + individual + ")";
					}
				}
			}
			skillCheck = skillCheck + " skill check ";

			tokens = DiceRolls.d20(result, skillModifier, skillCheck, actor, isPublic);
			tokens.add(new GameLogEntryToken_Text("\n", 1f));

			// Success names the actor; failure names the target when there is one, otherwise the
			// actor.
			if(resolved.isSuccess()) {
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " succeeds at the skill check.",isPublic));
			} else if(target != null){
				tokens.add(new GameLogEntryToken_CreatureRollResult(target, target.getName() + " fails at the skill check.",isPublic));
			} else {
				tokens.add(new GameLogEntryToken_CreatureRollResult(actor, actor.getName() + " fails at the skill check.",isPublic));
			}
		}
		
		// The kept roll and the tokens are stored on resolved, so the entry overload above can
		// reuse them without rebuilding.
		resolved.setRawRolls(rawRolls);
		resolved.setTokens(tokens);
		return tokens;
	}
	
	/**
	 * Rolls a skill check from the "gameSystemDice" preference, sends the dice to the dice box
	 * and, when allowed, to the DM's channels, then builds the line through DiceRolls.d20.
	 */
	public static GameLogEntry buildSkill(AbstractCreatureInPlay actor, GenericSkill skill, boolean isPublic) {
		int skillModifier = skill.getCurrentBonus(actor);
		
		int result = 0;
		String dieType = "";
		String individual = "";
		// If the preference cannot be parsed, the catch sets a plain d20 result and leaves dieType
		// and the individual list empty, so the context shows neither.
		try {
			// dice from the game system dice preference
			Dice dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));

			// shown in the log next to the modifier
			dieType = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");

			String color = "blue";
			// Advantage/Disadvantage rolls twice as many dice
			Dice.RollResult results = null;
			ArrayList<Integer> rawRolls = new ArrayList<>();
			// Without advantage or disadvantage the total of one roll is used. With either set,
			// the dice count is doubled and the first individual die is the result, e.g. "1d20"
			// becomes two dice rolling 8 and 17, giving 8.
			if(!Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasAdvantage") && !Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasDisadvantage")) {
				results = dice.roll();
				result = results.total();
				rawRolls.add(result);
			}else {
				dice.setNum(dice.getNum()*2);
				results = dice.roll();
				rawRolls.addAll(results.getIndividualRolls());
				result = results.getIndividualRolls().get(0);
			}
			// show the roll in the dice box
			results.SendToDiceBox(color, rawRolls);
			
			
			boolean isDM = false;
			if((Rules.getInstance().getAbstractApp() instanceof DM)) {
				isDM = true;
				final DM dm = (DM) Rules.getInstance().getAbstractApp();
				
				// The DM only forwards these rolls to its channels when its showRolls setting is
				// on.
				if(dm.showRolls()) {
					dm.accessChannels().rollDiceToGameLog(dice, color, rawRolls);
				}
			}
			
			// The individual dice are joined with ", ", e.g. "8, 17".
			for(int r : results.getIndividualRolls()) {
				if(individual.isEmpty()) {
					individual = individual + r;
				} else {
					individual = individual + ", " + r;
				}
			}
		} catch (DiceFormatException e) {
			result = Dice.d20(); 
		}
		
		String skillCheck = "";
		
		// The context reads like "Stealth skill check on X+3 (8, 17)", with the die label X taken
		// from the preference.
		skillCheck = skill.getName() + " skill check";
		if(!dieType.isEmpty()) {
			if(skillModifier == 0)
				skillCheck = skillCheck + " on " + dieType + "";
			else if(skillModifier < 0)
				skillCheck = skillCheck + " on " + dieType + "" + skillModifier;
			else
				skillCheck = skillCheck + " on " + dieType + "+" + skillModifier;
		}
		
		// The individual dice are only listed in public entries.
		if(!individual.isEmpty() && isPublic) {
			skillCheck = skillCheck + " (" + individual + ")";
		}
		
		// The line goes through the main DiceRolls.d20 overload, so "useAD" may add another roll
		// there.
		GameLogEntry entry = new GameLogEntry(DiceRolls.d20(result, skillModifier, skillCheck, actor, isPublic), "Skills and Abilities");
		return entry;
	}
	
	/**
	 * Reports a passive check, with no roll, as the passive base plus the skill bonus.
	 */
	public static GameLogEntry buildPassiveSkill(AbstractCreatureInPlay actor, GenericSkill skill, boolean isPublic) {
		int skillModifier = skill.getCurrentBonus(actor);
		
		// The base comes from the rules field "Rules.Skill.PASSIVE"; if reading or casting it
		// fails, 10 is used.
		int passive = 10;
		try {
			passive = (int) Rules.getInstance().getFieldValue("Rules.Skill.PASSIVE");
		}catch(Exception e) {passive = 10;}
		
		// The simple overload gives base + modifier, e.g. 10 + 4 reads "gets 14".
		GameLogEntry entry = new GameLogEntry(DiceRolls.d20(" passive " + skill.getName() + " skill check ", passive,  skillModifier, actor, isPublic), "Skills and Abilities");
		return entry;
	}
	
	/**
	 * Rolls a saving throw and builds its line; a save named "Spell Resistance", in any case, is
	 * reported as a fixed value instead of being rolled.
	 */
	public static GameLogEntry buildSave(AbstractCreatureInPlay actor, SavingThrow save, boolean isPublic) {
		String dieType = "", individual = "";
		Dice dice = null;
		try {
			dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
		} catch(DiceFormatException e) {};
		
		String color = "blue";
		Dice.RollResult results = null;
		ArrayList<Integer> rawRolls = new ArrayList<>();
		
		int result;
		// Spell resistance shows the save's modifier as its value, or "?" in private entries,
		// under "System".
		if(save.getName().equalsIgnoreCase("Spell Resistance")) {
			List<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
			tokens.add(buildCtr(actor));
			tokens.add((new GameLogEntryToken_CreatureRollResult(actor, " has a " + save.getName() + " of " + (isPublic ? save.getModifier() : " ?"), isPublic)));

			GameLogEntry entry = new GameLogEntry(tokens, "System");
			return entry;
		}else {
			// When the dice preference could not be parsed, a plain d20 is used and nothing is
			// sent to the dice box.
			if(null == dice) {
				result = Dice.d20();
			} else if(!Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasAdvantage") && !Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("hasDisadvantage")) {
				results = dice.roll();
				result = results.total();
				rawRolls.add(result);
			}else {
				// Advantage or disadvantage doubles the dice count and keeps the first individual
				// die, as in the skill roll.
				dice.setNum(dice.getNum()*2);
				results = dice.roll();
				rawRolls.addAll(results.getIndividualRolls());
				result = results.getIndividualRolls().get(0);
			}
			// Only a roll made through the preference dice has a result object to send to the dice
			// box.
			if(null != results) results.SendToDiceBox(color, rawRolls);
			
			if((Rules.getInstance().getAbstractApp() instanceof DM)) {
				final DM dm = (DM) Rules.getInstance().getAbstractApp();
				if(null != dice) dm.
					accessChannels().rollDiceToGameLog(
						dice,
						color,
						rawRolls);
			}
			
			String context = save.getName() + " save";
			if(!dieType.isEmpty()) {
				
				context = context + " on " + dieType + (save.getModifier() != 0 ? (save.getModifier() > 0 ? "+" : "") + save.getModifier() : "");
			}
			if(!individual.isEmpty()) {
				context = context + " (" + individual + ")";
			}
			// The context "<name> save" contains no "save against", so no DC is shown.
			GameLogEntry entry = new GameLogEntry(DiceRolls.d20(result, save.getModifier(), context, actor, isPublic), "Skills and Abilities");
			return entry;
		}
	}
	
	/**
	 * Rolls one set of preference dice, with no advantage/disadvantage doubling here, and builds a
	 * "save against" line that shows the DC.
	 */
	public static GameLogEntry buildSaveAgainst(AbstractCreatureInPlay actor, SavingThrow save, int DC, boolean isPublic) {
		String dieType = "", individual = "";
		int result;
		try {
			// dice from the game system dice preference
			Dice dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
			// shown in the log next to the modifier
			dieType = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");
			// A single roll; its total is the result and its dice are listed in the context.
			Dice.RollResult results = dice.roll();

			result = results.total();
			for(int r : results.getIndividualRolls()) {
				if(individual.isEmpty()) {
					individual = individual + r;
				} else {
					individual = individual + ", " + r;
				}
			}
		} catch (DiceFormatException e) {
			result = Dice.d20(); 
		}
		// The words "save against" make DiceRolls.d20 insert the DC token after the context.
		String context = save.getName() + " save against ";
		if(!dieType.isEmpty()) {
			context = context + " on " + dieType + (save.getModifier() != 0 ? (save.getModifier() > 0 ? "+" : "") + save.getModifier() : "");
		}
		if(!individual.isEmpty()) {
			context = context + " (" + individual + ")";
		}
		// This overload stores DC in the shared DiceRolls DC before building the line.
		GameLogEntry entry = new GameLogEntry(DiceRolls.d20(result, save.getModifier(), DC, context, actor, isPublic), "Skills and Abilities");
		return entry;
	}
	
	/**
	 * Uses a roll supplied by the caller, so nothing is rolled or sent to the dice box here.
	 */
	public static GameLogEntry buildSaveAgainst(AbstractCreatureInPlay actor, int roll, SavingThrow save, int DC, boolean isPublic) {
		// The bare context still contains "save against", so the DC is shown.
		String context = save.getName() + " save against ";
		GameLogEntry entry = new GameLogEntry(DiceRolls.d20(roll, save.getModifier(), DC, context, actor, isPublic), "Skills and Abilities");
		return entry;		
	}
	
	/**
	 * Rolls an ability check using the actor's modifier for the ability id and the ability's full
	 * name from the rules.
	 */
	public static GameLogEntry buildAbilityRoll(AbstractCreatureInPlay actor, AbilityRoll roll, boolean isPublic) {
		byte id = roll.getId();
		int modifier = actor.getTemplate().accessAbilityScoreMod(id);
		
		String fullName = "";
		try {
			// If the rules method fails, the stack trace is printed and the name stays empty,
			// giving a context of " check".
			fullName = (String) Rules.getInstance().invokeMethod("Rules.Ability.getFullName", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String dieType = "", individual = "";
		int result;
		try {
			// dice from the game system dice preference
			Dice dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));

			// shown in the log next to the modifier
			dieType = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");

			Dice.RollResult results = dice.roll();

			result = results.total();
			for(int r : results.getIndividualRolls()) {
				if(individual.isEmpty()) {
					individual = individual + r;
				} else {
					individual = individual + ", " + r;
				}
			}
		} catch (DiceFormatException e) {
			result = Dice.d20(); 
		}
		
		// The context reads like "Strength check on X+2 (14)", with the modifier carrying its
		// sign.
		String context = fullName + " check";
		if(!dieType.isEmpty()) {
			context = context + " on " + dieType + (modifier != 0 ? (modifier > 0 ? "+" : "") + modifier : "");
		}
		if(!individual.isEmpty()) {
			context = context + " (" + individual + ")";
		}
		
		GameLogEntry entry = new GameLogEntry(DiceRolls.d20(result, modifier, context, actor, isPublic),"Skills and Abilities");
		return entry;
	}

	/**
	 * Rolls a touch attack whose modifier is base attack bonus plus the touch attack's ability
	 * modifier plus the size modifier from the rules.
	 */
	public static GameLogEntry buildTouchAttack(AbstractApp app, AbstractCreatureInPlay actor, TouchAttack touchAttack, boolean isPublic) {
		CreatureTemplate template = actor.getTemplate();
		
		// Base attack bonus is resolved from the template's classes.
		int modifier = template.getClasses().resolveBAB(app, template);
		modifier += template.accessAbilityScoreMod(touchAttack.getAbility());
		try {
			// If the size lookup fails, the stack trace is printed and the size modifier is left
			// out, e.g. BAB 3, ability +2 and size -1 give 4, or 5 without size.
			byte size = (byte) Rules.getInstance().invokeMethod("Rules.Size.getMod", template.getSize());
			modifier += Integer.valueOf(size);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String dieType = "", individual = "";
		int result;
		try {
			// dice from the game system dice preference
			Dice dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));

			// shown in the log next to the modifier
			dieType = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");
			
			Dice.RollResult results = dice.roll();

			result = results.total();
			for(int r : results.getIndividualRolls()) {
				if(individual.isEmpty()) {
					individual = individual + r;
				} else {
					individual = individual + ", " + r;
				}
			}
		} catch (DiceFormatException e) {
			result = Dice.d20(); 
		}
		
		// The context reads like "<name> touch on X+4 (13)" and is filed as "Attacks".
		String context = touchAttack.getName() + " touch";
		if(!dieType.isEmpty()) {
			context = context + " on " + dieType + (modifier != 0 ? (modifier > 0 ? "+" : "") + modifier : "");
		}
		if(!individual.isEmpty()) {
			context = context + " (" + individual + ")";
		}
		
		GameLogEntry entry = new GameLogEntry(DiceRolls.d20(result, modifier, context, actor, isPublic),"Attacks");
		return entry;
	}

	/**
	 * Rolls a grapple check from the template's grapple modifier plus, when the actor has any
	 * effects, the grapple modifier of its final attack modifiers.
	 */
	public static GameLogEntry buildGrapple(AbstractApp app, AbstractCreatureInPlay actor, boolean isPublic) {
		CreatureTemplate template = actor.getTemplate();
		
		int modifier = template.resolveGrappleModifier(app);
		// The effect bonus is added at most once, no matter how many effects there are, because
		// only the first iteration step is taken.
		if(actor.hasEffects()) {
			ArrayList effects = actor.getEffects();
			Iterator i = effects.iterator();
			if(i.hasNext()) {
				GenericEffectModel effect = (GenericEffectModel) i.next();
				effect.getEffectModifiers();
				// The bonus comes from EffectModifiers over the whole actor, not from the single
				// effect fetched above.
				modifier += EffectModifiers.getFinalAttackModifiers(actor).getGrappleModifier().getModifier();
			}
		}
		
		String dieType = "", individual = "";
		int result;
		try {
			// dice from the game system dice preference
			Dice dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));

			// shown in the log next to the modifier
			dieType = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");
			
			Dice.RollResult results = dice.roll();

			result = results.total();
			for(int r : results.getIndividualRolls()) {
				if(individual.isEmpty()) {
					individual = individual + r;
				} else {
					individual = individual + ", " + r;
				}
			}
		} catch (DiceFormatException e) {
			result = Dice.d20(); 
		}
		
		// The context starts with "grapple" and takes the signed modifier and the dice list like
		// the other rolls.
		String context = "grapple";
		if(!dieType.isEmpty()) {
			context = context + " on " + dieType + (modifier != 0 ? (modifier > 0 ? "+" : "") + modifier : "");
		}
		if(!individual.isEmpty()) {
			context = context + " (" + individual + ")";
		}
		
		return new GameLogEntry(DiceRolls.d20(result, modifier, context, actor, isPublic),"Attacks");
	}

	/**
	 * One SYSTEM token stamped with the current time formatted by D20LF.formatDate, filed as
	 * "System".
	 */
	public static GameLogEntry buildNewSession() {
		String date = D20LF.formatDate(System.currentTimeMillis());
		GameLogEntryToken token = buildText("[==== New session: " + date + " ====]", GameLogColors.SYSTEM);
		return new GameLogEntry(token, "System");
	}

	/**
	 * The same shape as buildNewSession, marking that the log was cleared.
	 */
	public static GameLogEntry buildLoggedCleared() {
		String date = D20LF.formatDate(System.currentTimeMillis());
		GameLogEntryToken token = buildText("[==== Log cleared: " + date + " ====]", GameLogColors.SYSTEM);
		return new GameLogEntry(token, "System");
	}

}
