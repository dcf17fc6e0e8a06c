package com.calsatro.common.process;

import com.calsatro.common.threading.StoppableRunnable;

import java.io.BufferedReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polls a reader on its own thread and hands each line to consumeLine, which subclasses override.
 */
public class BufferedReaderListener extends StoppableRunnable {
	
	private static final Log logger = LogFactory.getLog(BufferedReaderListener.class);

	private BufferedReader _bufferStream;
	private String _name;
	private Process _underlyingProcess;

	public BufferedReaderListener(final BufferedReader br, final String name, final Process underlyingProcess){
		super("", false);

		_bufferStream = br;
		_name = name;
		_underlyingProcess = underlyingProcess;

		Thread t = super.getThread();
		t.setName(_name+" Thread");
		// A daemon thread, so a listener that never finishes does not keep the JVM alive.
		t.setDaemon(true);
	}

	@Override
	public final void startThread(){
		super.startThread();
	}
	
	public final boolean isThreadAlive(){
		return super.getThread().isAlive();
	}

	private String getLogString(final String msg){
		// The extra 3 covers the ":: " separator.
		int len = _name.length()+msg.length()+3;
		StringBuilder buf = new StringBuilder(len);
		
		 buf.append(_name).
			append(":: ").
			append(msg);
		 
		 return buf.toString();
	 }

	protected void consumeLine(final String line){
		logger.debug(getLogString(line));
	}

	 public final void run(){
		// When linked to a process, its exitValue() is used to detect the end of output.
		// Otherwise the loop runs until stopped, and the reader is closed on exit.
		 final boolean processLinked = _underlyingProcess != null;

		 int inactivityCount = 0;

		 try{
			 while (stillAlive())
			 {
				 try
				 {
					 // ready() is checked first so readLine is not entered while no input is
					 // available, and the loop can still notice a stop or process exit.
					 while(_bufferStream.ready())
					 {
						 final String line = _bufferStream.readLine();
						 if (line == null)
						 {
							 // We've reached the end of the stream
							 return;
						 }

						 consumeLine(line);

						 inactivityCount = 0;
					 }


					 /*
					  * After several idle polls, check whether the linked process has exited.
					  * If it has, drain whatever is still buffered before leaving, since the
					  * process may have written its last lines just before exiting.
					  */
					 if (processLinked && ++inactivityCount >= 6)
					 {
						 try
						 {
							 // exitValue throws while the process is running; the catch below
							 // resets the count, so the check repeats after about 6 idle polls of
							 // 50 ms, roughly 300 ms.
							 _underlyingProcess.exitValue();

							 while(_bufferStream.ready())
							 {
								 final String line = _bufferStream.readLine();
								 if (line == null)
								 {
									 // We've reached the end of the stream
									 return;
								 }

								 consumeLine(line);
							 }

							 // Success!
							 return;
						 }
						 catch (Exception e)
						 {
							 inactivityCount = 0;
						 }
					 }

					 try
					 {
						 Thread.currentThread().sleep(50);
					 }
					 catch (Exception e)
					 {
						 //Ignorable
					 }
				 }
				 catch(Throwable t)
				 {
					 // Log the error; keep reading unless linked to a process.
					 logger.warn(getLogString("Error in underlying BufferedReader"), t);

					 if(processLinked){
						 return;
					 }

					 try
					 {
						 Thread.sleep(50);
					 }
					 catch (InterruptedException e)
					 {
						 //Ignorable
					 }
				 }
			 }
		 }
		 finally{
			 // Runs on every exit path, including the early returns.
			 try{_bufferStream.close();}catch(Throwable t){}
		 }

		 // Reached only when stillAlive() turns false; the returns inside the try skip this
		 // message.
		 logger.info(getLogString("Exiting"));
	 }
}
