/*
 * Turns the text given to the roll command into Dice and, when it parses, starts a background
 * blocker task that sends the roll to the server stub with the player's dice color. A format error
 * shows an error dialog on the app frame and is logged. A transport failure inside the task is
 * only logged.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCRollDiceCommand implements CommandTemplate
{
	private final PC _pc;

	public PCRollDiceCommand(PC pc)
	{
		super();
		this._pc = pc;
	}

	@Override
	public String getName()
	{
		return "roll";
	}

	private class RollDiceTask extends BlockerControl
	{
		private final Dice _dice;

		private RollDiceTask(Dice dice)
		{
			super("RollDiceTask", "Rolling " + dice.toString() + "...", _pc.accessAppBlockerView(), false);
			this._dice = dice;
			// The delay is set before startThread is called, so just creating the task runs the
			// roll; execute keeps no reference to it.
			setBlockDelay(750);
			startThread();
		}

		@Override
		protected void work()
		{
			try
			{
				// A null or empty color sends "blue"; otherwise the first five characters are
				// dropped, so a nine-character color string sends its last four.
				_pc.accessStub().rollRequested(_dice, _pc.accessDiceLAF().getDiceColor()==null || _pc.accessDiceLAF().getDiceColor().isEmpty() ? "blue":_pc.accessDiceLAF().getDiceColor().substring(5));
			}
			catch(TransportException te)
			{
				LoggingManager.warn(PCRollDiceCommand.class, "Transport failed", te);
			}
		}
	}

	@Override
	public void execute(String parameters)
	{
		try
		{
			// Malformed text makes the Dice constructor throw, so no task is created.
			new RollDiceTask(new Dice(parameters));
		}
		catch(DiceFormatException dfe)
		{
			D20LF.Dlg.showError(_pc.accessFrame(), dfe.getMessage());
			LoggingManager.warn(PCRollDiceCommand.class, "bad dice" + ": " + dfe.getMessage());
		}
	}
}
