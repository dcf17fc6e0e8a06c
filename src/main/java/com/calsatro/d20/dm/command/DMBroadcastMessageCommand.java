/*
 * Sends the judge's broadcast text to every recipient through EnhancedChatHelper. A
 * TransportException is logged at error level and not rethrown, so a failed send never reaches the
 * caller of broadcast.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.BroadcastMessageCommand;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.EnhancedChatHelper;
import com.calsatro.d20.pc.command.PCSendTellCommand;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import org.apache.log4j.Level;

public class DMBroadcastMessageCommand extends BroadcastMessageCommand {

	private final DM _dm;
	public DMBroadcastMessageCommand(DM dm){
		super(dm);
		_dm = dm;
	}

	@Override
	protected void broadcast(String message) {
		try{
			EnhancedChatHelper.sendDMMessageToAll(message, _dm);
		}catch(TransportException te){
			LoggingManager.log(PCSendTellCommand.class,Level.ERROR_INT,"Could not submit broadcast message.",te);
		}
	}


}
