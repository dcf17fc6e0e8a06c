package com.calsatro.d20.common.command;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Runs a command without parameters from a button or menu; the command's name is the label.
 */
public class CommandAsAction extends AbstractAction {
	private final CommandTemplate _command;

	public CommandAsAction(CommandTemplate command) {
		super(command.getName());
		_command = command;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		_command.execute(null);
	}
}
