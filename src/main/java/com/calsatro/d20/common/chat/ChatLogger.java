/*
 * Appends chat log text to files through one shared background queue, so callers never write to
 * disk themselves. log() checks that logging is on and that both files are given, then wraps the
 * request in a LogEvent and queues it. When the queue dispatches the event, dispatch() either adds
 * a timestamp markup or writes the text as it is. Each write appends to the log file; once the
 * file grows past the configured size, it is copied to the backup file and deleted, so the next
 * write starts a new log.
 */
package com.calsatro.d20.common.chat;

import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.Configuration;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatLogger extends ThreadedQueue{
	
	private static final String NL = Configuration.NEW_LINE;
	
	/** 
	 * Cached formatter for the timestamp of marked-up entries. 
	 */
	private final SimpleDateFormat _timestampFormatter;
	
	private final long _maxLogfileSizeBytes;
	
	private final boolean _loggingEnabled;
	
	/**
	 * Shared by every LogWrapper through getInstance(). It is created lazily under the class lock,
	 * so concurrent first calls still yield one queue.
	 */
	private static ChatLogger _instance;
	
	protected static final synchronized ChatLogger getInstance() {
		if(_instance == null) {
			_instance = new ChatLogger();
		}
		return _instance;
	}
	
	private ChatLogger() {
		super("ChatLogger", 1, 1, Thread.NORM_PRIORITY, true);
		
		setWaitTime(Long.MAX_VALUE);
		
		_timestampFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa");
		
		_maxLogfileSizeBytes = AbstractApp.getLogFileSize();
		
		// A size of zero or less turns logging off entirely. log() then drops every request, and
		// LogWrapper creates no files.
		_loggingEnabled = _maxLogfileSizeBytes > 0L;
	}

	protected final boolean isLoggingEnabled() {
		return _loggingEnabled;
	}

	/**
	 * Returns silently when logging is off or either file is null. The write happens later, when
	 * the queue dispatches the event, so I/O failures go only to the warning log and never reach
	 * the caller.
	 */
	protected final void log(File file, File backupFile, String message, boolean markUp) {
		if(!_loggingEnabled || file==null || backupFile == null) {
			return;
		}
		
		LogEvent evt = new LogEvent(file, backupFile, message, markUp);
		addForDispatching(evt);
	}
	
	/**
	 * Immutable snapshot of one log request, carried through the queue from log() to dispatch().
	 */
	private static class LogEvent {
		
		private final File logFile;
		
		private final File backupLogFile;
		
		private final String message;
		
		private final boolean markUp;
		
		LogEvent(File file, File backupFile, String msg, boolean mark) {
			this.logFile = file;
			this.backupLogFile = backupFile;
			this.message = msg;
			this.markUp = mark;
		}
	}
	
	@Override
	protected void handleThreadException(Throwable t){
		LoggingManager.warn(ChatLogger.class,
				"Uncaught Error in ChatLogger",
				t);
	}

	@Override
	protected void dispatch(Object obj) {
		// The cast holds because log() is the only place in this class that enqueues, and it adds
		// only LogEvent objects.
		LogEvent event = (LogEvent)obj;
		if(event.markUp) {
			log(event.logFile, event.backupLogFile, event.message);
		}else{
			logDirectly(event.logFile, event.backupLogFile, event.message);
		}
	}

	private void log(File file, File backupFile, String message){
		// Builds "<font size=-3>TIMESTAMP</font>] message<br>" followed by the platform newline.
		// The 64 extra characters of capacity cover the markup and the timestamp, so the buffer
		// normally need not grow.
		StringBuffer buf = new StringBuffer(64 + message.length());
		
		buf.append("<font size=-3>");
		buf.append( _timestampFormatter.format(new Date()) + "</font>] " );
		buf.append(message);
		buf.append("<br>");
		buf.append(NL);
		
		logDirectly(file, backupFile, new String(buf));
	}

	private void logDirectly(File file, File backupFile, String message){
		FileWriter logger = null;
		try{
			// Locks on the File object itself, so writes and rotation through the same File
			// instance cannot interleave. LogWrapper passes the same instance on every call.
			synchronized(file){
				logger = new FileWriter(file, true);
				logger.write(message);
				logger.flush();
				// The writer is closed before the size check so that file.length() counts every
				// written byte. Nulling it stops the finally block from closing it again, while a
				// failed write leaves it set so finally still closes it.
				logger.close();
				logger = null;
				
				// With a 1000-byte limit, a write that brings the file to 1050 bytes copies it to
				// the backup file and deletes it, so the next write creates a fresh file.
				if( file.length() > _maxLogfileSizeBytes ){
					try{
						FileLibrary.copyFile(file, backupFile);
						FileLibrary.deleteOrThrow(file);
					}catch( Exception e ){
						LoggingManager.warn(ChatLogger.class,
								"Error backing up logFile: " + file.getAbsolutePath(),
								e);
						
						/* Files too big need to be deleted anyway. */
						if( file.length() > 2 * _maxLogfileSizeBytes ){
							// Under a 1000-byte limit, a file past 2000 bytes whose backup failed
							// is removed without a backup. Between 1000 and 2000 bytes it is kept,
							// and rotation is tried again on the next write.
							FileLibrary.deleteOrThrow(file);
						}
					}
				}
			}
		}catch( IOException ioe ){
			LoggingManager.warn(ChatLogger.class,
					"Error logging to logfile: " + file.getAbsolutePath(),
								  ioe);
		}finally{
			if( logger != null ){
				try{ logger.close(); }catch( Exception e ){ /*Ignore*/ }
			}
		}
	}

}
