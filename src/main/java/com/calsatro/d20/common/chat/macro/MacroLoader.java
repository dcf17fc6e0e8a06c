/*
 * Reads a macro file line by line and sorts each trimmed line into a category header, which starts
 * with "[", or a macro line. Macro lines are split on "]" into entries, and each entry is split at
 * its first space into a label and text. initialize() must run before load(). Blank categories,
 * blank lines and entries without a space are reported to the info log.
 */
package com.calsatro.d20.common.chat.macro;

import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class MacroLoader{
	
	private File _file;
	private ChatMacroMonitor _monitor;
	
	public MacroLoader() {
		
	}

	/**
	 * _file is assigned before the existence check, so a failed call still leaves it pointing at
	 * the missing path.
	 */
	public void initialize(String pathname) throws FileNotFoundException {
		_file = new File( pathname );
		if( ! _file.exists() ){
			throw new FileNotFoundException( pathname );
		}
	}

	public void load() throws IOException {
		if( _file == null ){
			throw new IllegalStateException("Aborted attempt to load() before initialize()");
		}
		
		String line;
		// The reader is closed in finally even when parsing a line throws.
		BufferedReader in = new BufferedReader( new FileReader( _file ) );
		try{
			while( (line=in.readLine()) != null ){
				parseLine( line.trim() );
			}
		}finally{
			in.close();
		}
	}
	
	public static class Legend {
		public static final String CATEGORY = "[";
		public static final String MACRO = "]";
	}
	
	private void parseLine( String line ){
		if( line.startsWith( Legend.CATEGORY ) ){
			parseLine_Category( line );
		}else{
			parseLine_Macros( line );
		}
	}
	
	private void parseLine_Category( String line ){
		if( line.equals( Legend.CATEGORY ) ){
			LoggingManager.info(MacroLoader.class, "Ignoring blank category");
		}else{
			line.substring( Legend.CATEGORY.length() );
		}
	}
	
	private void parseLine_Macros( String line ){
		if( line.length() == 0 ){
			LoggingManager.info(MacroLoader.class, "Ignoring blank line");
			return;
		}
		
		// "]" acts as a delimiter, so "roll 1d20]hit Attack!" yields two entries, and the empty
		// text between adjacent "]" is skipped.
		StringTokenizer sToke = new StringTokenizer( line, Legend.MACRO );
		while( sToke.hasMoreTokens() ){
			final String macro = sToke.nextToken().trim();
			
			// Only the first space splits: "hit Attack now" gives label "hit" and text "Attack
			// now".
			final int indexOfSpace = macro.indexOf(" ");
			if( indexOfSpace != -1 ){
				final String label = macro.substring( 0, indexOfSpace );
				final String text = macro.substring( indexOfSpace + 1 );
			}else{
				LoggingManager.info(MacroLoader.class, "Ignoring macro " + macro + " because it has no text");
			}
		}
	}
}
