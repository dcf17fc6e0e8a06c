/*
 * Routes chat input to named commands. Input starting with "/" names a command, which is looked up
 * first by its exact lower-cased name and then by a unique prefix. Plain text, or a name with no
 * match, goes to the default command along with the full raw input. The chosen command runs
 * through D20LF.swingSafe wrapped in a SafeRunCommand, while an ambiguous prefix posts an error to
 * the game log instead.
 */
package com.calsatro.d20.common.command;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CommandCluster{
	
	/**
	 * Keyed by each command's getName() as returned. Lookups lower-case the typed name, so a name
	 * containing capitals is reachable only through prefix matching.
	 */
	private final HashMap<String,CommandTemplate> _mapCommands;
	
	private final CommandTemplate _defaultCommand;
	
	public static final String COMMAND_PREFIX = "/";
	public static final String HEADER_SYSTEM = "SYSTEM >> ";
	
	private final AbstractApp _app;
	
	public CommandCluster(AbstractApp app, CommandTemplate defaultCommand) {
		_app = app;
		_mapCommands = new HashMap<String, CommandTemplate>();
		// Registered first, so a later command with the same name replaces it and triggers the
		// replacement warning.
		registerCommand( new DisplayAllCommandsCommand(app, this) );
		
		_defaultCommand = defaultCommand;
	}

	public void registerCommand(CommandTemplate command) {
		final String cmd = command.getName();
		if( _mapCommands.put(cmd, command) != null ){
			LoggingManager.warn(CommandCluster.class, "Replacing command " + cmd );
		}
	}
	
	List<CommandTemplate> accessCommands(){
		// Returns a read-only copy of the commands as they are at the time of the call, in HashMap
		// iteration order.
		return Collections.unmodifiableList( new ArrayList<CommandTemplate>( _mapCommands.values() ) );
	}
	
	/**
	 * Returns the command word without the slash, or null for plain text and a lone "/". For
	 * example, "/roll 2d6" gives "roll" and "/who" gives "who".
	 */
	private static String recognizeCommand(String rawInput){
		if( rawInput.equals( COMMAND_PREFIX ) ){
			return null;
		}else if( rawInput.startsWith( COMMAND_PREFIX ) ){
			int tail = rawInput.indexOf( " " );
			if( tail == -1 ){
				tail = rawInput.length();
			}
			
			final String command = rawInput.substring( rawInput.indexOf(COMMAND_PREFIX) + 1, tail );
			return command;
		}else{
			return null;
		}
	}

	public void parseCommand(String rawInput) {
		String command;
		CommandTemplate template;
		String parameters;
		if( null == (command=recognizeCommand( rawInput )) ){
			template = _defaultCommand;
			parameters = rawInput;
		}else{
			String standardizedCommand = command.toLowerCase();
			if( null == (template=_mapCommands.get(standardizedCommand)) ){
				// Prefix fallback: "/ro" matches "roll" if that is the only name starting with
				// "ro". If "roll" and "rotate" both match, the sorted names are reported and
				// nothing runs.
				List<CommandTemplate> hits = new ArrayList<CommandTemplate>();
				
				for (String knownCommand : _mapCommands.keySet()) {
					if (knownCommand.toLowerCase().startsWith(standardizedCommand)) {
						CommandTemplate commandHit = _mapCommands.get(knownCommand);
						LoggingManager.info(CommandCluster.class, "Found match: " + knownCommand + " for: " + standardizedCommand);

						hits.add(commandHit);
					}
				}
				
				final int numHits = hits.size();
				if( numHits == 1 ){
					template = hits.get(0);
				}else if( numHits > 1 ){
					ArrayList<String> names = new ArrayList<String>( numHits );
					for (CommandTemplate hit : hits) {
						names.add( hit.getName() );
					}
					Collections.sort( names );
					
					StringBuilder msg = new StringBuilder("Multiple matches: ");
					msg.append( ObjectLibrary.formatCollection(names, ", ") );
					_app.accessGameLog().addEntry( GameLogTokenFactory.buildErrorMessage( msg.toString() ) );
					
					return;
				}
			}
			if( template == null ){
				//using default template, use raw input
				template = _defaultCommand;
				parameters = rawInput;
			}else{
				//valid template used, exclude command token
				final int lenPlus1 = command.length() + 1;
				final boolean hasParameters = rawInput.length() > lenPlus1;
				parameters = hasParameters ? rawInput.substring( lenPlus1 ).trim() : null;
				// Only recognized commands are echoed; input passed to the default command is not
				// echoed here.
				_app.accessGameLog().addEntry( GameLogTokenFactory.buildInfoMessage( "> " + rawInput ) );
			}
		}
		D20LF.swingSafe( new SafeRunCommand( template, parameters ), true );
	}

	/**
	 * Runs the command registered under the given name, or the default command if there is none.
	 * 
	 * @param command name of the command
	 * @param parameters parameters passed to the command
	 * @return always false
	 */
	public boolean parseCommand(String command, String parameters){
		// Unlike the raw-input overload, this one does no prefix matching and no echo, and the
		// default command receives only the parameters, not the command name.
		String standardizedCommand = command.toLowerCase();
		CommandTemplate template = _mapCommands.get(standardizedCommand);
		
		if (template == null) {
			template = _defaultCommand;
		}
		
		D20LF.swingSafe( new SafeRunCommand( template, parameters ), true );
		
		return false;		
	}
	
	private static class SafeRunCommand extends SafeRunnable{
		
		private final CommandTemplate _template;
		private final String _parameters;
		
		private SafeRunCommand(CommandTemplate template, String parameters){
			// The label combines the name and the parameters; null parameters appear as "null".
			super("parseCommand: " + template.getName() + " " + parameters);
			
			_template = template;
			_parameters = parameters;
		}

		@Override
		public void safeRun(){
			_template.execute( _parameters );
		}
	}
}
