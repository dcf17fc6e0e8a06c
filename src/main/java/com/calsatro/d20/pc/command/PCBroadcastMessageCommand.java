/*
 * Sends a player broadcast by handing the message body to the PC's connection stub. A transport
 * failure is logged at error level and not rethrown, so the caller gets no sign that sending
 * failed.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.command.BroadcastMessageCommand;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;
import org.apache.log4j.Level;

public class PCBroadcastMessageCommand extends BroadcastMessageCommand
{
	private final PC _pc;

	public PCBroadcastMessageCommand(PC pc)
	{
		super(pc);
		_pc = pc;
	}

	@Override
	protected void broadcast(String body)
	{
		try
		{
			this._pc.accessStub().submitPlayerBroadcastMessage(body);
		}
		catch(TransportException e)
		{
			LoggingManager.log(PCSendTellCommand.class, Level.ERROR_INT, "Could not submit broadcast message.", e);
		}
	}
}
