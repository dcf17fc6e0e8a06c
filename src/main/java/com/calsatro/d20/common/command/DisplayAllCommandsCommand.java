/*
 * Gathers the name of every command in the cluster, puts the cluster's command prefix before each,
 * sorts them and writes one info line listing them all to the app's game log.
 */
package com.calsatro.d20.common.command;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists every command the cluster knows, sorted, in the game log.
 */
public class DisplayAllCommandsCommand implements CommandTemplate {
	private final AbstractApp _app;
	private final CommandCluster _cluster;

	public DisplayAllCommandsCommand(AbstractApp app, CommandCluster cluster) {
		_app = app;
		_cluster = cluster;
	}

	@Override
	public void execute(String parameters) {
		List<String> names = new ArrayList<String>();
		for (CommandTemplate command : _cluster.accessCommands())
			names.add(CommandCluster.COMMAND_PREFIX + command.getName());
		// Every name carries the same prefix, so the result is ordered by command name in String's
		// natural, case-sensitive order.
		Collections.sort(names);

		_app.accessGameLog().addEntry(GameLogTokenFactory.buildInfoMessage("Commands: " + String.join(", ", names)));
	}

	@Override
	public String getName() {
		return "commands";
	}
}
