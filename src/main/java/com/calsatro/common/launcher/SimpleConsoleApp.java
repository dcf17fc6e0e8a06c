/*
 * Adds a console command loop and a JVM shutdown hook to GenericApp's lifecycle. initApp starts a
 * daemon CommandDispatcher that reads stdin unless running as a service, optionally registers the
 * hook, runs the subclass's init and prints the command prompt. The commands "q" and "b" exit or
 * bounce through performExit; other input goes to the processCommand overrides. The hook signals
 * exit and then waits until GenericApp.shutdown sets the graceful-exit flag, so an external JVM
 * shutdown lets the app finish its own shutdown. Exits started by the app disable the hook first.
 */
package com.calsatro.common.launcher;

import com.calsatro.common.threading.SafeThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SimpleConsoleApp extends GenericApp {
   
   private static final Log logger = LogFactory.getLog(SimpleConsoleApp.class);
   
   private CommandDispatcher _commandDispatcher;
   private volatile boolean _disableShutdownHook = false;

   protected abstract void initSimpleConsoleApp() throws Throwable;
   protected abstract void shutdownSimpleConsoleApp() throws Throwable;

   protected final void initApp() throws Throwable {
      try {
         if(!isRunningAsAService())
            _commandDispatcher = new CommandDispatcher();//start listening to commands, even if they might not be accepted right away
         if(registerShutdownHook())
            Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
         initSimpleConsoleApp();
         if(stillAlive())
            outputInstructions(System.out);
      } catch (Throwable t) {
         // A failed init still reaches exit through run's finally block; disabling the hook keeps
         // the hook from signalling again and waiting during that exit.
         disableShutdownHook();
         throw t;
      }
   }
   
   /**
    * Overridable; returning false skips hook registration.
    */
   protected boolean registerShutdownHook() {
      return true;
   }
   
   protected final boolean supressInitMsg() {
      // The init message is logged only in service mode; on the console the instructions printed
      // after init take its place.
      return !isRunningAsAService();// Don't show the dopey "init" message to the console
   }
   
   protected final void outputBasicAppCommands(PrintStream out) {
      out.println(" Enter 'q' to quit.");
      out.println(" Enter 'b' to bounce.");
   }
   protected final void outputCmdCaret(PrintStream out) {
      out.print(" >");
   }
   protected void outputInstructions(PrintStream out) {
      outputBasicAppCommands(out);
      outputCmdCaret(out);
   }

   private volatile boolean _aboutToExitGracefully = false;

   private class ShutdownHookThread extends SafeThread {
      
      private final Log logger = LogFactory.getLog(ShutdownHookThread.class);

      private ShutdownHookThread() {
         super(GenericApp.getAppDescription() + ".ShutdownHookThread");
         setDaemon(true);
      }
      
      public final void safeRun() {
         String appDesc = GenericApp.getAppDescription();
         
         if(!_disableShutdownHook) {
            try {
               logger.info("Signaling shutdown of " + appDesc + " via shutdown hook...");
               signalAppExit();
               // Waits until GenericApp.shutdown calls aboutToExitGracefully, which happens after
               // shutdownApp has finished or timed out.
               while(!_aboutToExitGracefully) {//try to eliminate the common warnings about JVM shutting down before the app.
                  try {
                     Thread.sleep(10L);
                  } catch (Exception e) {}
               }
               try {
                  Thread.sleep(1000L);//these last few milliseconds, give a better chance of stuff working in the app if it is still just not quite dead yet.
               } catch (Exception e) {}
            } catch (Throwable t) {
               logger.warn("Error shutting down " + appDesc + " via shutdown hook", t);
            }
         }
      }
   }
   
   public final void disableShutdownHook() {
      _disableShutdownHook = true;
   }

   protected final void aboutToExitGracefully() {
      _aboutToExitGracefully = true;
      try {
         Thread.sleep(250L);//give a last opportunity for stuff to get done, should the shutdownHook have been used
      } catch (Exception e) {}
   }
   
   /**
    * Disables the hook before signalling, so the System.exit that follows returns from the hook
    * immediately rather than signalling a second exit.
    */
   public final void performExit(int exitCode) {
      disableShutdownHook();
      signalAppExit(exitCode);
   }
   
   public final void serviceStop() {
      logger.info("serviceStop invoked for " + getAppDescription() + ". " + "Signaling exit...");
      disableShutdownHook();
      signalAppExit(0);
   }
   
   /**
    * Override this method to add handling for any above-and-beyond commands that this subclass may support. Return <b>true</b> to flag the cmd as successfully processed.
    */
   protected boolean processCommand(BufferedReader sysInReader, String cmd) throws Exception {
      // The reader is passed so an override can read further lines for a multi-line command; the
      // default ignores it.
      return processCommand(cmd);
   }
   
   /**
    * Override to support more behaviors
    */
   protected boolean processCommand(String cmd) throws Exception {
      return false;
   }
   
   private class CommandDispatcher extends SafeThread {

      private volatile boolean _alive = true;

      private CommandDispatcher() {
         super(GenericApp.getAppDescription() + ".CommandDispatcher");
         setDaemon(true);
         start();
      }

      private void shutdown() {
         _alive = false;
         try{sleep(500L);}catch(Exception ex){}
      }

      /**
       * Overridden so the thread's liveness follows _alive, which shutdown and the quit and bounce
       * commands clear.
       */
      protected boolean stillAlive() {
         return _alive;
      }
      
      public final void safeRun() {
          // Don't bother with commands if we're running as a service.
          if (isRunningAsAService())
              return;

          String command = null;
          BufferedReader sysInReader = new BufferedReader(new InputStreamReader(System.in));

          while (_alive) {
              try {
                  // Polls ready() and sleeps 250 ms rather than blocking in readLine, so the loop
                  // can notice _alive turning false.
                  if (sysInReader.ready()) {
                      // Input is lowercased and trimmed, so " Q " is treated as "q".
                      command = new String(sysInReader.readLine().toLowerCase().trim());
                      // A blank line reprints the instructions and prompt.
                      if (command.length() == 0) {
                          outputInstructions(System.out);
                          continue;
                      } else if ("q".equals(command)) {
                          performExit(0);
                          _alive = false;
                          continue;
                      } else if ("b".equals(command)) {
                          performExit(GenericApp.BOUNCE_EXIT_CODE);
                          _alive = false;
                          continue;
                      } else if (processCommand(sysInReader, command))
                          logger.debug("Successfully processed command: '" + command + "'");
                      else
                          System.out.println("Unknown command: '" + command + "'");
                  }else{
                     try{sleep(250L);}catch(Exception ex){}
                  }
              } catch (Throwable t) {
                  // Errors, including those thrown by processCommand, are logged and the loop
                  // keeps reading.
                  logger.warn("Error in CommandDispatcher safeRun()", t);
              }
          }
      }
   }
   
   protected final void shutdownApp() throws Throwable {
      if(_commandDispatcher!=null) {
         // Stops the dispatcher before subclass shutdown; its 500 ms sleep is longer than the 250
         // ms poll pause, giving the loop time to end.
         _commandDispatcher.shutdown();
         _commandDispatcher = null;
      }
      shutdownSimpleConsoleApp();
   }
}
