/*
 * Swing action that rolls a CustomDice and reports the result to a DiceRollListener. When the app
 * has creatures selected in the current game, actionPerformed rolls once per creature and passes
 * each roll with a one-element list holding that creature. Otherwise it makes a single roll with
 * no creature. The two resolveDiceToRoll overloads turn the CustomDice into a Dice: fixed dice are
 * returned directly, and expressions are parsed, with the per-creature overload first running
 * script functions against the creature.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class RollCustomDiceAction extends AbstractCustomDiceAction {
	private final DiceRollListener _listener;

	public RollCustomDiceAction(CustomDice dice, DiceRollListener listener) {
		super(dice);
		_listener = listener;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		// Rolling per creature needs a non-null, non-empty selection; both cases otherwise fall to
		// the single roll.
		if(Rules.getInstance().getAbstractApp().accessSelectedCreatures().accessSelectedCreatures(Rules.getInstance().getAbstractApp().accessGame()) != null && Rules.getInstance().getAbstractApp().accessSelectedCreatures().accessSelectedCreatures(Rules.getInstance().getAbstractApp().accessGame()).isEmpty() == false){
			for(GenericCreatureModel c: Rules.getInstance().getAbstractApp().accessSelectedCreatures().accessSelectedCreatures(Rules.getInstance().getAbstractApp().accessGame())){
				// A fresh list for each creature means every recognizeRoll call names exactly one
				// creature.
				ArrayList<GenericCreatureModel> list = new ArrayList<GenericCreatureModel>();
				list.add(c);
				LoggingManager.debug(RollCustomDiceAction.class, "Rolling for " + c.getName());
				_listener.recognizeRoll(resolveDiceToRoll(getDice(), c), list);
			}
		}
		else{
			// A parse failure in resolveDiceToRoll reaches the listener as a null Dice.
			_listener.recognizeRoll(resolveDiceToRoll(getDice()));
		}
	}
	
	/**
	 * Fixed dice go through the overload below, so a subclass's handling applies; otherwise the
	 * expression's script functions are resolved with c as context before it is parsed.
	 */
	protected Dice resolveDiceToRoll(CustomDice dice, GenericCreatureModel c) {
		if(dice.getDice()!=null){
			return resolveDiceToRoll(dice);
		}

		try {
			String text = dice.getExpression().toString();
			System.out.println("Rolling expression " + text );
			// Only expressions containing "func" go through the script manager; others are parsed
			// as written.
			if(text.contains("func")){
				text = Rules.getInstance().getAbstractApp().accessScriptManager().processExpression(text, c);
			}
			return new Dice(CustomDiceGump.parseDice(text));
		} catch (DiceFormatException e) {
			e.printStackTrace();
		}
		// Reached only after a DiceFormatException, which is printed rather than thrown.
		return null;
	}

	protected Dice resolveDiceToRoll(CustomDice dice) {
		if(dice.getDice()!=null){
			// The fixed Dice comes from this action's getDice(), not from the parameter;
			// actionPerformed passes getDice() as the parameter, so the two are the same object
			// there.
			return getDice().getDice();
		}

		try {
			System.out.println("Rolling expression " + dice.getExpression().toString() );
			return new Dice(CustomDiceGump.parseDice(dice.getExpression().toString()));
		} catch (DiceFormatException e) {
			e.printStackTrace();
		}
		return null;
	}
}
