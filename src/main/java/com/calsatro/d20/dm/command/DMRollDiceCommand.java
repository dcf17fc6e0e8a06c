/*
 * Handles the DM's "roll" command by trying three parsers in turn on the same text: a single Dice
 * expression, then a list of dice from ParseDice, then a DieRollParser expression tree. Each path
 * logs its results under the judge token for the DM's username and plays the dice sound once.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.roller.DieRollParser;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;

public class DMRollDiceCommand implements CommandTemplate {
	private final DM _dm;

	public DMRollDiceCommand(DM dm) {
		_dm = dm;
	}

	@Override
	public void execute(String paramString) {
		try {
			Dice dice = new Dice(paramString);
			// Uses "blue" when no dice color is set, otherwise the configured color string minus
			// its first five characters.
			String color = _dm.accessDiceLAF().getDiceColor() == null || _dm.accessDiceLAF().getDiceColor().isEmpty() ? "blue" : _dm.accessDiceLAF().getDiceColor().substring(5);
			this._dm.addToGameLog(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildJudge(this._dm.accessUsername()), dice.roll(), color, this._dm.showRolls()));
			this._dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
		} catch (DiceFormatException dfe) {
			Dice die = new Dice();
			try {
				// Each part returned by ParseDice is rolled and logged as a separate game log
				// entry.
				ArrayList<Dice> dice = die.ParseDice(paramString);
	
				for (Dice part : dice) {
					String color = _dm.accessDiceLAF().getDiceColor() == null || _dm.accessDiceLAF().getDiceColor().isEmpty() ? "blue" : _dm.accessDiceLAF().getDiceColor().substring(5);
					this._dm.addToGameLog(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildJudge(this._dm.accessUsername()), part.roll(), color, this._dm.showRolls()));
				}
				this._dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
	
			} catch (DiceFormatException e) {
				// Last fallback: the tree's value is truncated to an int by intValue before it is
				// logged.
				DieRollParser rollParser = new DieRollParser(paramString);
				String color = _dm.accessDiceLAF().getDiceColor() == null || _dm.accessDiceLAF().getDiceColor().isEmpty() ? "blue" : _dm.accessDiceLAF().getDiceColor().substring(5);
				this._dm.addToGameLog(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildJudge(this._dm.accessUsername()), rollParser.getTree().eval().intValue(), color, this._dm.showRolls()));
				this._dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
			}
		}
	}

	@Override
	public String getName() {
		return "roll";
	}
}
