/*
 * Launches an application and manages its lifecycle up to JVM exit. appMain stores the definitions
 * and sets system properties, which lets the app type and description be resolved. It then starts
 * logging, creates the subclass reflectively and starts its main thread, which executes run(). run
 * calls initApp and blocks in waitForShutDown until signalAppExit records an exit code and wakes
 * it. It then calls shutdown, which runs shutdownApp on its own thread for up to 30 seconds and
 * calls System.exit. Static fields hold the single app instance, definitions, arguments and the
 * lazily resolved type ID. Static helpers report heap usage.
 */
package com.calsatro.common.launcher;

import bootstrap.com.calsatro.Serviceable;

import com.calsatro.common.exception.InvalidStateException;
import com.calsatro.common.format.MemoryFormatter;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.ErrCaptureStream;
import com.calsatro.common.util.Stoppable;

import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses are created by appMain through Class.newInstance, so each needs an accessible
 * no-argument constructor.
 */
public abstract class GenericApp extends Stoppable implements Runnable, Serviceable, AppLifecycle {
   /**
    * Exit status passed by the bounce methods, so the outer process can tell a bounce from a plain
    * exit, which uses 0.
    */
   public static final int BOUNCE_EXIT_CODE = 90;
   /**
    * Upper bound on the wait for shutdownApp; 30 * 1000 gives a join timeout of 30000 ms.
    */
   private static final int MAX_SHUTDOWN_TIMEOUT_SECS = 30;

   /**
    * Milliseconds for both RMI DGC gcInterval properties (1800000 ms is 30 minutes), applied only
    * when the property is unset.
    */
   private static final String DGC_INTERVAL_DEFAULT_OVERRIDE = "1800000";

   private static final Log logger = LogFactory.getLog(GenericApp.class);

   private static LogHandler _logHandler;
   private static AppDefinitions _appDefs;// description and version info
   /**
    * -1 means not yet resolved; volatile so the unsynchronized first check in getAppTypeID sees
    * the value written under the lock.
    */
   private static volatile int _appTypeID = -1;
   /**
    * Assigned once in appMain after the subclass instance is created; null before that.
    */
   private static volatile GenericApp _app;

   private static String[] _commandLineArgs;
   /**
    * True only when the first command-line argument is exactly "start".
    */
   private static boolean _runningAsService;

   private volatile SafeThread _mainThread;

   public static GenericApp getApp() {
      return _app;
   }

   public static boolean isRunningAsAService() {
      return _runningAsService;
   }

   protected abstract void initApp() throws Throwable;

   protected abstract void shutdownApp() throws Throwable;

   public void serviceStop() {
      logger.info("serviceStop invoked for " + getAppDescription() + ". " + "Signaling exit...");
      signalAppExit();
   }

   public void serviceHandshake(int handshakeCode) {
      logger.info("Ignoring service handshake for " + getAppDescription() + ". " + "handshakeCode: " + handshakeCode);
   }

   protected static String[] getCommandLineArguments() {
      return _commandLineArgs;
   }

   private Thread getMainThread() {
      return _mainThread;
   }

   /**
    * The thread name calls getAppDescription, which needs _appDefs and the appType property set;
    * appMain does both before instantiating. The thread is only created here; appMain starts it.
    */
   protected GenericApp() {
      _mainThread = new SafeThread("AppThread::" + getAppDescription(), this);
   }

   protected void aboutToExitGracefully() {}

   /**
    * Stops error capture, logs the message, stops the log handler, prints the same message to
    * stdout so it appears even with logging gone, and terminates the JVM. It assumes appMain has
    * already created _logHandler.
    */
   protected static void exit(int exitCode) {
      ErrCaptureStream.shutdownErrorCaptureLogging();

      String exitMsg = "Exiting Calsatro Application -* "
         + getAppDescription()
         + " *- "
         + "Version: "
         + getVersion()
         + "  (exitCode: "
         + exitCode
         + ")";

      logger.info(exitMsg);

      _logHandler.shutdown();

      System.out.println(exitMsg);
      System.exit(exitCode);
   }

   /**
    * Runs shutdownApp on a separate thread so a hung shutdown cannot block the exit forever.
    * Exceptions from it are logged and do not stop the exit.
    */
   private final void shutdown(final int exitStatus) {
      final String desc = getAppDescription();
      logger.info("Shutting down Application - " + desc);

      SafeThread shutdownThread = new SafeThread("Shutdown Thread", Thread.NORM_PRIORITY) {
         public void safeRun() {
            try {
               shutdownApp();
            } catch (Throwable t) {
               logger.warn("Unexpected error in shutdownApp. Application -" + desc, t);
            }
         }
      };

      shutdownThread.start();

      try {
         shutdownThread.join(MAX_SHUTDOWN_TIMEOUT_SECS * 1000);
      } catch (Exception ex) {
         logger.warn("Error joining on shutdown thread for Application - " + desc, ex);
      }

      // A shutdown thread still alive after the timeout is only reported; execution continues to
      // System.exit, which ends it.
      if (shutdownThread.isAlive())
         logger.warn("Shutdown process has timed out"
            + " after "
            + MAX_SHUTDOWN_TIMEOUT_SECS
            + " seconds."
            + " Forcing an exit now for Application - "
            + desc);
      // Subclass hook called just before exit, after shutdownApp finished or timed out.
      aboutToExitGracefully();
      exit(exitStatus);
   }

   public final void forceExit() {
      exit(0);
   }

   public final void forceExit(int exitCode) {
      exit(exitCode);
   }

   public final void forceBounce() {
      exit(BOUNCE_EXIT_CODE);
   }

   public final synchronized void signalAppExit() {
      signalAppExit(0);
   }

   public final synchronized void signalAppBounce() {
      signalAppExit(BOUNCE_EXIT_CODE);
   }

   /**
    * Synchronized on this so that notifyAll is legal and the death signal cannot slip in between
    * waitForShutDown's check and its wait.
    */
   public final synchronized void signalAppExit(int exitCode) {
      setExitCode(exitCode);
      signalDeath();// stillAlive() returns false now
      notifyAll();// force the termination in run()
   }

   /**
    * Null means no exit was requested; the first setExitCode wins.
    */
   private Integer _exitCode = null;

   private final synchronized void setExitCode(int exitCode) {
      // For example, signalAppBounce then signalAppExit(0) keeps 90 and logs a warning with a
      // stack trace for the second call.
      if (_exitCode == null)
         _exitCode = new Integer(exitCode);
      else
         logger.warn("Cannot set the exit code more than once. "
            + "It has already been set to: "
            + _exitCode.intValue()
            + ", so we cannot set it to: "
            + exitCode,
            new Exception("Cannot set the exit code more than once."));
   }

   private final synchronized int getExitCode() {
      // Reached when run ends without any signal, such as after initApp throws, so that path exits
      // with 0.
      if (_exitCode == null)
         return 0;
      return _exitCode.intValue();
   }

   /**
    * Blocks the main thread until signalAppExit marks the app dead; errors while waiting are
    * logged and the loop retries.
    */
   private final void waitForShutDown() {
      while (stillAlive())
         try {
            synchronized (this) {
               // Rechecked under the monitor because signalAppExit holds the same monitor, so a
               // signal that arrives after the outer check is seen here instead of being lost
               // before wait().
               if (stillAlive())
                  this.wait();
            }
         } catch (Throwable t) {
            logger.error("ERROR in waiting to shutdown!", t);
         }
   }

   protected boolean supressInitMsg() {
      return false;
   }

   public final void run() {
      String desc = getAppDescription();

      try {
         logger.info("Initializing Calsatro Application -* "
            + desc
            + " *- "
            + "Version: "
            + getVersion()
            + "...");
         initApp();
         // If initApp itself signalled exit, the wait is skipped and shutdown starts at once.
         if (stillAlive()) {
            if (!supressInitMsg())
               logger.info("Application Initialized - " + desc);
            waitForShutDown();
         }
      } catch (Throwable t) {
         logger.fatal("Fatal Error in GenericApp.run for " + desc, t);
      } finally {
         // Reached on normal exit, on a signalled exit and on any error from initApp, so every
         // path ends in System.exit.
         shutdown(getExitCode());
      }
   }

   public static String getMemoryStatus() {
      final Runtime rt = Runtime.getRuntime();
      final long maxMem = rt.maxMemory();
      final long freeMem = rt.freeMemory();
      final long totalMem = rt.totalMemory();
      final long usedMem = (totalMem - freeMem);
      // Free memory counts heap not yet allocated: with max 1024 MB, total 256 MB and free 56 MB,
      // used is 200 MB and total free is 768 + 56 = 824 MB.
      final long totalFreeMem = (maxMem - totalMem) + freeMem;

      final String memStr = "Used Mem: "
         + MemoryFormatter.parse(usedMem)
         + ", Heap Size: "
         + MemoryFormatter.parse(totalMem)
         + ", Free Mem: "
         + MemoryFormatter.parse(totalFreeMem)
         + ", Max Heap Size: "
         + MemoryFormatter.parse(maxMem);

      return memStr;
   }

   public static void logMemoryUsage() {
      logger.info("Current memory usage - " + getMemoryStatus());
   }

   public static long getUsedMemory() {
      final Runtime rt = Runtime.getRuntime();
      final long freeMem = rt.freeMemory();
      final long totalMem = rt.totalMemory();
      final long usedMem = (totalMem - freeMem);
      return usedMem;
   }

   public static long getTotalFreeMemory() {
      final Runtime rt = Runtime.getRuntime();
      final long maxMem = rt.maxMemory();
      final long freeMem = rt.freeMemory();
      final long totalMem = rt.totalMemory();
      final long totalFreeMem = (maxMem - totalMem) + freeMem;
      return totalFreeMem;
   }

   /**
    * Runs numGCs rounds of System.gc plus a pause, logging memory before and after. It returns
    * false only when the given stopper stops during the loop. With numGCs of 0 no GC runs and it
    * returns true.
    */
   public static boolean doMemCheckAndGC(int numGCs, long pauseAfterGCsMillis, Stoppable stopper) {
      logger.info("Memory before GC - " + getMemoryStatus());

      final boolean stopperSpecified = (stopper != null);

      boolean notStopped = true;

      for (int i = 0; i < numGCs; i++) {
         System.gc();
         // With a stopper the pause goes through Stoppable.fluidSleep; without one, a plain sleep
         // whose interruption is ignored.
         if (stopperSpecified)
            Stoppable.fluidSleep(stopper, pauseAfterGCsMillis);
         else
            try {
               Thread.sleep(pauseAfterGCsMillis);
            } catch (Exception ex) {}

         if (stopperSpecified && (!stopper.stillAlive())) {
            notStopped = false;
            break;
         }

      }

      logger.info("Memory after GC  - " + getMemoryStatus());

      return notStopped;
   }

   public static void doMemCheckAndGC(int numGCs, long pauseAfterGCsMillis) {
      doMemCheckAndGC(numGCs, pauseAfterGCsMillis, null);
   }

   /**
    * Writes the message and stack trace to both stderr and stdout; any failure, including one from
    * the dialog, is swallowed.
    */
   protected static final void displayFatalErrorMessage(boolean displayInGUI, String msg, Throwable t) {
      try {
         System.err.println(msg);
         t.printStackTrace(System.err);

         System.out.println(msg);
         t.printStackTrace(System.out);

         if (displayInGUI) {
            // Swing is reached only through reflection, so the class has no compile-time
            // dependency on AWT or Swing.
            Class dlgClass = Class.forName("javax.swing.JOptionPane");
            Class componentClass = Class.forName("java.awt.Component");
            Method msgDlg = dlgClass.getMethod("showMessageDialog", new Class[] { componentClass, Object.class, String.class,
                                                                                 int.class });
            msgDlg.invoke(null/* static method */, new Object[] { null, msg, "Fatal Error!",
                                                                 new Integer(dlgClass.getField("ERROR_MESSAGE").getInt(null)) });
         }
      } catch (Throwable ex) {
         // ignored
      }
   }

   public static String getVersion() {
      return _appDefs.getVersion();
   }

   /**
    * Resolves lazily, using double-checked locking, the index of the class named by the
    * com.calsatro.appType property in the definitions' class-name list. For example, a property of
    * "x.FooApp" with names {"x.BarApp", "x.FooApp"} gives 1. It throws InvalidStateException if
    * the property is unset or the name is not listed.
    */
   protected static int getAppTypeID() {
      if (_appTypeID < 0)
         synchronized (GenericApp.class) {
            if (_appTypeID < 0) {
               final String appsClassName = System.getProperty("com.calsatro.appType");
               if (appsClassName == null) {
                  throw new InvalidStateException("App Runtype was never defined!");
               }

               String[] appClasses = _appDefs.getAppClassNames();
               for (int i = 0; i < appClasses.length; i++) {
                  if (appsClassName.equals(appClasses[i])) {
                     _appTypeID = i;
                     break;
                  }
               }

               if (_appTypeID < 0) {
                  throw new InvalidStateException("Undefined App: " + appsClassName);
               }
            }
         }
      return _appTypeID;
   }

   protected static String getAppDescription() {
      final int appTypeID = getAppTypeID();
      String[] descs = _appDefs.getAppDescriptions();
      // The type ID indexes the description array; an ID beyond that array throws.
      if (appTypeID >= 0 && appTypeID < descs.length) {
         return descs[appTypeID];
      }
      throw new IllegalArgumentException("Undefined Application typeID: " + appTypeID);
   }

   public static boolean isAppOfType(final int appType) {
      final GenericApp app = getApp();
      // Returns false while no app instance exists, even when the type would match.
      if (app != null && getAppTypeID() == appType)
         return true;
      return false;
   }

   /**
    * Records the subclass name as the app type that getAppTypeID reads later. It sets 60000 ms
    * network connect and read timeouts and fills in the DGC intervals only when unset.
    */
   private static final void setupSystemProperties(Class appSubclass) {
      final Properties props = System.getProperties();
      // Define the appType so the app type can be resolved later.
      props.setProperty("com.calsatro.appType", appSubclass.getName());

      // Basic network connect and read timeouts.
      props.setProperty("sun.net.client.defaultConnectTimeout", "60000");
      props.setProperty("sun.net.client.defaultReadTimeout", "60000");

      /*
       * If nothing is defined, set the default interval.
       * 
       * If anything is set, leave it be.
       */
      String interval = props.getProperty("sun.rmi.dgc.server.gcInterval");
      if (interval == null)
         props.setProperty("sun.rmi.dgc.server.gcInterval", DGC_INTERVAL_DEFAULT_OVERRIDE);

      interval = props.getProperty("sun.rmi.dgc.client.gcInterval");
      if (interval == null)
         props.setProperty("sun.rmi.dgc.client.gcInterval", DGC_INTERVAL_DEFAULT_OVERRIDE);

      System.setProperties(props);
   }

   private static void realizeAppDefs(Class appSubclass, AppDefinitions appDefs) {
      _appDefs = appDefs;
      setupSystemProperties(appSubclass);
   }

   /**
    * Order matters: definitions and properties first so the description resolves, then logging,
    * which is awaited so the app logs with its configuration, then error capture, then the
    * instance and its main thread. Failures are logged as fatal and rethrown.
    */
   public static GenericApp appMain(String[] args, Class appSubclass, AppDefinitions appDefs) throws Throwable {
      realizeAppDefs(appSubclass, appDefs);

      final String appDesc = getAppDescription();
      System.out.println("Launching Calsatro Application -* "
         + appDesc
         + " *- "
         + "Version: "
         + getVersion());

      try {
         _commandLineArgs = args;
         // An empty argument array means console mode.
         if (args.length > 0)
            _runningAsService = args[0].equals("start");
         else
            _runningAsService = false;

         _logHandler = new LogHandler(appDesc);
         _logHandler.waitUntilInitialized();

         ErrCaptureStream.registerErrorCaptureLogging();

         // The constructor runs here, after all static state it depends on is set.
         _app = (GenericApp) appSubclass.newInstance();
         _app.getMainThread().start();
         return _app;
      } catch (Throwable t) {
         logger.fatal("Fatal Error in GenericApp.main!", t);
         throw t;
      }
   }
}
