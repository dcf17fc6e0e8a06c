/*
 * Runs a blocking background task that sends a spell being cast to the game master through the
 * stub. While it runs, the game blocker view shows a waiting message.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class CastSpellTask extends BlockerControl
{
	private final PC _pc;
	private final SpellBeingCast _spell;

	public CastSpellTask(PC pc, SpellBeingCast spell)
	{
		super("CastSpellTask", "Waiting for GM...", pc.accessGameBlockerView(), false);
		this._pc = pc;
		this._spell = spell;
		
		startThread();
	}

	@Override
	protected void work()
	{
		try
		{
			// The decision ID is stripped from the spell before it is sent.
			_spell.removeDecisionID();
			_pc.accessStub().spellRequested(_spell);
		}
		catch(TransportException te)
		{
			LoggingManager.warn(CastSpellTask.class, "Failed during spellRequested", te);
			// On a transport failure the user sees an error dialog over the main frame and must
			// retry by hand, because the spell is not resent.
			D20LF.Dlg.showError(_pc.accessFrame(), "Failed to communicate spell.  Please try again");
		}
	}
}
