/*
 * Implements the "tell" command on the player client: it prefixes the body with the sender's
 * username and a # separator, then submits the result through the stub.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCSendTellCommand implements CommandTemplate
{
	private final PC _pc;
	
	public PCSendTellCommand(PC pc)
	{
		_pc = pc;
	}
	
	public void execute(String body)
	{
		try
		{
			// For username u1 and body "u2 hi", the submitted string is "u1#u2 hi". A transport
			// failure is only logged as a warning.
			final String userName = _pc.accessUsername() + "#" + body;
			_pc.accessStub().submitPlayerToPlayerTell(userName);
		}
		catch(TransportException e)
		{
			LoggingManager.warn(PCSendTellCommand.class, "Could not submit player tell.", e);
		}
	}
	
	@Override
	public String getName()
	{
		return "tell";
	}
}
