package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.EnhancedChatHelper;

/**
 * "/tell name message": a private message from the judge to the named player(s).
 */
public class DMSendTellCommand implements CommandTemplate {
	private final DM _dm;

	public DMSendTellCommand(DM dm) {
		_dm = dm;
	}

	@Override
	public void execute(String body) {
		// The sender goes first, separated by '#', as the messenger expects.
		EnhancedChatHelper.sendTell(_dm.accessUsername() + "#" + (null != body ? body : ""), _dm);
	}

	@Override
	public String getName() {
		return "tell";
	}
}
