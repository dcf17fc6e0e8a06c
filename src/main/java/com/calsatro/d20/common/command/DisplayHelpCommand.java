/*
 * Implements the "help" command by posting the contents of a help file to the game log.
 * displayHelp() is static, so other code can show help without a command instance. execute()
 * ignores its parameters and delegates to it.
 */
package com.calsatro.d20.common.command;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;

public class DisplayHelpCommand implements CommandTemplate{
	
	private final AbstractApp _app;
	
	public DisplayHelpCommand(AbstractApp app){
		_app = app;
	}
	
	public static void displayHelp(final AbstractApp app){
		byte[] data = null;
		try{
			// The path is relative to the working directory. The bytes are decoded with the
			// platform default charset, and any read failure falls back to an apology message.
			data = FileLibrary.getBytesFromSmallFile(new File("res/cmdHelp.dat"));
		}catch( final IOException ioe ){
			LoggingManager.warn(DisplayHelpCommandShortcut.class, "Failed to load help file", ioe);
		}
		
		final String help;
		if( null == data ){
			help = "Sorry the help file is missing.";
		}else{
			help = new String(data);
		}
		
		app.accessGameLog().addEntry( GameLogTokenFactory.buildInfoMessage( help ) );
	}

	@Override
	public void execute(String parameters)
	{
		displayHelp( _app );
	}

	@Override
	public String getName(){
		return "help";
	}

}
