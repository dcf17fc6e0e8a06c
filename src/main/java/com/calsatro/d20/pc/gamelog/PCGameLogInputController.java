package com.calsatro.d20.pc.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.command.DisplayHelpCommand;
import com.calsatro.d20.common.command.DisplayHelpCommandShortcut;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.command.PCBroadcastMessageCommand;
import com.calsatro.d20.pc.command.PCRollDiceCommand;
import com.calsatro.d20.pc.command.PCSendTellCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's game log commands: plain text is broadcast to the game, /tell, /roll and the help
 * commands go to the GM through the transport stub.
 */
public class PCGameLogInputController implements EnhancedGameLogInputPanel.Controller {

	private final PC _pc;
	private final CommandTemplate _defaultTemplate;

	public PCGameLogInputController(PC pc) {
		_pc = pc;

		_defaultTemplate = new PCBroadcastMessageCommand(_pc);
	}

	@Override
	public AbstractApp accessApp() {
		return _pc;
	}

	@Override
	public List<CommandTemplate> defineCommands() {
		ArrayList<CommandTemplate> commands = new ArrayList<CommandTemplate>();
		commands.add(_defaultTemplate);
		commands.add(new PCSendTellCommand(_pc));
		commands.add(new DisplayHelpCommand(_pc));
		commands.add(new DisplayHelpCommandShortcut(_pc));
		commands.add(new PCRollDiceCommand(_pc));
		return commands;
	}

	@Override
	public CommandTemplate defineDefaultCommand() {
		return _defaultTemplate;
	}

	/**
	 * Only the GM hears which players are busy on the network.
	 */
	@Override
	public boolean showNetworkBusy() {
		return false;
	}
}
