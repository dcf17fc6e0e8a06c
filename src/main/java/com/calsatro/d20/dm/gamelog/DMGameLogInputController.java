/*
 * Implements the game-log input panel's Controller for the DM app: it gives the panel the DM
 * instance, the commands the panel accepts, the default command and a network-busy flag. Every
 * command is built around the same DM, and the broadcast-message command is the default.
 */
package com.calsatro.d20.dm.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.command.DisplayHelpCommand;
import com.calsatro.d20.common.command.DisplayHelpCommandShortcut;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;
import com.calsatro.d20.dm.command.DMBroadcastMessageCommand;
import com.calsatro.d20.dm.command.DMDrawCardCommand;
import com.calsatro.d20.dm.command.DMRollDiceCommand;
import com.calsatro.d20.dm.command.DMSendTellCommand;
import com.calsatro.d20.dm.command.DMSnuffCreaturesCommand;
import com.calsatro.d20.dm.command.DMTimeChangeCommand;
import com.calsatro.d20.dm.command.DMTimeCommand;
import com.calsatro.d20.dm.command.WhatIsMyIpCommand;

import java.util.ArrayList;
import java.util.List;

public class DMGameLogInputController implements EnhancedGameLogInputPanel.Controller {

	private final DM _dm;
	private final CommandTemplate _defaultTemplate;
	
	public DMGameLogInputController(DM dm) {
		_dm = dm;
		
		// Built once here, so the same instance is both the first entry from defineCommands() and
		// the value returned by defineDefaultCommand().
		_defaultTemplate = new DMBroadcastMessageCommand(_dm);
	}
	
	@Override
	public AbstractApp accessApp() {
		return _dm;
	}

	@Override
	public List<CommandTemplate> defineCommands() {
		// Each call builds a new list and new instances of every command except the default, which
		// is shared across calls.
		ArrayList<CommandTemplate> commands = new ArrayList<CommandTemplate>();
		{
			commands.add(_defaultTemplate);
			commands.add(new DMSendTellCommand(_dm));
			commands.add(new DisplayHelpCommand(_dm));
			commands.add(new DisplayHelpCommandShortcut(_dm));
			commands.add(new DMTimeCommand(_dm));
			commands.add(new DMRollDiceCommand(_dm));
			commands.add(new DMDrawCardCommand(_dm));
			// One command class covers four time steps, and each instance pairs its command name
			// with the Time unit it advances.
			commands.add(new DMTimeChangeCommand(_dm, "newRound", Time.ROUND));
			commands.add(new DMTimeChangeCommand(_dm, "newMin", Time.MINUTE));
			commands.add(new DMTimeChangeCommand(_dm, "newHour", Time.HOUR));
			commands.add(new DMTimeChangeCommand(_dm, "newDay", Time.DAY));
			commands.add(new WhatIsMyIpCommand(_dm));
			commands.add(new DMSnuffCreaturesCommand(_dm));
		}
		return commands;
	}

	@Override
	public CommandTemplate defineDefaultCommand() {
		return _defaultTemplate;
	}

	@Override
	public boolean showNetworkBusy() {
		// Always true for the DM panel.
		return true;
	}
	
}
