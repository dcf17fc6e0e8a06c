/*
 * Gives one chat log its own pair of files and forwards messages to the shared ChatLogger queue.
 * init() derives "<name>.html" and "<name>.old.html" in the given directory, creates the path and
 * writes a start banner. Until init() runs, or when logging is disabled, log() does nothing.
 */
package com.calsatro.d20.common.chat;

import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.Configuration;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;

public class LogWrapper{
	
	private final AbstractApp _app;

	private final ChatLogger _logger;
	
	private File _logFile, _backupLogFile;
	
	public LogWrapper(AbstractApp app) {
		_app = app;
		_logger = ChatLogger.getInstance();
	}

	public final void init(File logDir, String baseName) {
		String encodedBaseName = FileLibrary.encodeIllegalCharacters(baseName);
		
		boolean logDirUsed = false;
		if( _logger.isLoggingEnabled() ){
			logDirUsed = true;
			_logFile = new File( logDir, encodedBaseName + ".html");
			_backupLogFile = new File( logDir, encodedBaseName + ".old.html");
		}
		
		if( logDirUsed ){
			try{
				FileLibrary.ensurePathExists(_logFile);
				
				// Runs only after the path exists. If creating it throws, both files stay
				// assigned, so later log() calls are still queued and ChatLogger reports their
				// write errors.
				tagLogFile();
			}catch(IOException ex){
				LoggingManager.severe(LogWrapper.class,
						"Unable to create path for logfile: " + _logFile.getAbsolutePath(),
						ex);
			}
		}else{
			_logFile = null;
			_backupLogFile = null;
		}
	}

	/**
	 * Writes a three-part banner: raw HTML rule lines in bold around a marked-up, timestamped
	 * "<app name> Started." entry. This visibly separates each run within the same file.
	 */
	private void tagLogFile(){
		final String NL = Configuration.NEW_LINE;
		
		_logger.log(_logFile,
						_backupLogFile, 
						NL + "<p><b>=====================================================================<br>" + NL, false);
		_logger.log(_logFile,
						_backupLogFile, 
						_app.getAppName() + " Started.", true);
		_logger.log(_logFile,
						_backupLogFile, 
						"=====================================================================</b><br><p>" + NL + NL, false);
	}
	
	/**
	 * When markUp is true, ChatLogger adds its timestamp and line break; when false, the text is
	 * written exactly as given.
	 */
	public final void log(String message, boolean markUp) {
		if( _logFile != null ){
			_logger.log(_logFile,
							_backupLogFile, 
							message, markUp);
		}
	}

}
