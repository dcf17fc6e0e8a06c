package com.calsatro.common.process;

import com.calsatro.common.systemextensions.ExtensionFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that build java command lines and launch child processes with optional output
 * capture.
 */
public class ProcessLauncher {

    private static final Log logger = LogFactory.getLog(ProcessLauncher.class);

    private ProcessLauncher() {
        //Prevents instantiation, use static helper methods instead
    }

    /**
     * Shared by all callers and only changed under the class lock in nextUnknownID; generated
     * names start at 1.
     */
    private static int _unknownID = 0;

    private static synchronized int nextUnknownID() {
        return ++_unknownID;
    }

    private static String determineJavaExeName() {
        // Codes 1 and 2 choose javaw.exe; every other code, including unrecognised ones, uses
        // plain "java".
        int osCode = ExtensionFactory.classifyOS();
        switch (osCode) {
            case 1:
            case 2:
                return "javaw.exe";
            default:
                return "java";
        }
    }

    /**
     * Builds a commandline array for executing this core from the command line,
     * executing the specified runnable entry point. The Java system property
     * "java.home" determines the java executable that will be used. If this
     * property is not set then the exe will be simply be "java".
     * <p/>
     * The Java system property "java.class.path" determines the classpath that
     * will be used by the child process. NOTE: the extra classpath will be
     * prepended to this path if supplied. If extraClasspathToPrepend is null
     * then the extra classpath will NOT be added.
     *
     * @param classnameToRun The java class that will be used as the entry point of the
     * child process.
     */
    public static String[] buildJavaCmdArray(String classnameToRun) {
        // Empty arrays are passed instead of null because the final builder reads their length.
        return buildJavaCmdArray(classnameToRun, null, new String[0], new String[0]);
    }

    /**
     * Builds a commandline array for executing this core from the command line,
     * executing the specified runnable entry point. The Java system property
     * "java.home" determines the java executable that will be used. If this
     * property is not set then the exe will be simply be "java".
     * <p/>
     * The Java system property "java.class.path" determines the classpath that
     * will be used by the child process. NOTE: the extra classpath will be
     * prepended to this path if supplied. If extraClasspathToPrepend is null
     * then the extra classpath will NOT be added.
     *
     * @param classnameToRun      The java class that will be used as the entry point of the
     *                            child process.
     * @param args                This allows you to pass in arguments that are added to the java
     *                            process call.
     */
    public static String[] buildJavaCmdArray(String classnameToRun, String[] args) {
        return buildJavaCmdArray(classnameToRun, null, new String[0], args);
    }

    /**
     * Builds a commandline array for executing this core from the command line,
     * executing the specified runnable entry point. The Java system property
     * "java.home" determines the java executable that will be used. If this
     * property is not set then the exe will be simply be "java".
     * <p/>
     * The Java system property "java.class.path" determines the classpath that
     * will be used by the child process. NOTE: the extra classpath will be
     * prepended to this path if supplied. If extraClasspathToPrepend is null
     * then the extra classpath will NOT be added.
     *
     * @param classnameToRun          The java class that will be used as the entry point of the
     *                                child process.
     * @param extraClasspathToPrepend Additional classpath(s) that will be added to the
     *                                child process via the java "-classpath" parameter.
     * @param args                    This allows you to pass in arguments that are added to the java
     *                                process call.
     */
    public static String[] buildJavaCmdArray(String classnameToRun, String extraClasspathToPrepend, String[] args) {
        return buildJavaCmdArray(classnameToRun, extraClasspathToPrepend, new String[0], args);
    }

    /**
     * Builds a commandline array for executing this core from the command line,
     * executing the specified runnable entry point. The Java system property
     * "java.home" determines the java executable that will be used. If this
     * property is not set then the exe will be simply be "java".
     * <p/>
     * The Java system property "java.class.path" determines the classpath that
     * will be used by the child process. NOTE: the extra classpath will be
     * prepended to this path if supplied. If extraClasspathToPrepend is null
     * then the extra classpath will NOT be added.
     *
     * @param classnameToRun The java class that will be used as the entry point of the
     * child process.
     * @param extraJVMParams This allows you to pass in arguments that are added to the java
     * process start sequence, BEFORE the call to the java main
     * @param args This allows you to pass in arguments that are added to the java
     * process call.
     */
    public static String[] buildJavaCmdArray(String classnameToRun, String[] extraJVMParams, String[] args) {
        return buildJavaCmdArray(classnameToRun, null, extraJVMParams, args);
    }

    /**
     * Builds a commandline array for executing this core from the command line,
     * executing the specified runnable entry point. The Java system property
     * "java.home" determines the java executable that will be used. If this
     * property is not set then the exe will be simply be "java".
     * <p/>
     * The Java system property "java.class.path" determines the classpath that
     * will be used by the child process. NOTE: the extra classpath will be
     * prepended to this path if supplied. If extraClasspathToPrepend is null
     * then the extra classpath will NOT be added.
     *
     * @param classnameToRun          The java class that will be used as the entry point of the
     *                                child process.
     * @param extraClasspathToPrepend Additional classpath(s) that will be added to the
     *                                child process via the java "-classpath" parameter.
     */
    public static String[] buildJavaCmdArray(String classnameToRun, String extraClasspathToPrepend, String[] extraJVMParams, String[] args) {
        String classpath = System.getProperty("java.class.path");
        String home = System.getProperty("java.home");
        String exeName = determineJavaExeName();
        String exe;
        if (home != null) {
            exe = home + File.separator + "bin" + File.separator + exeName;
        } else {
            exe = exeName;
        }

        if (extraClasspathToPrepend != null) {
            // For example, extra "a.jar" and classpath "b.jar" give "a.jar:b.jar" on Unix and
            // "a.jar;b.jar" on Windows. Entries placed first win class lookups.
            classpath = extraClasspathToPrepend + File.pathSeparator + classpath;
        }

        // javaHome is null because exe already holds the full path; passing home again would
        // prefix it twice.
        return buildJavaCmdArray(exe, classpath, null, classnameToRun, extraJVMParams, args);
    }

    /**
     * Should be used when system properties do not reflect target process JVM
     */
    public static String[] buildJavaCmdArray(String exeName,
                                             String classpath, String javaHome, String classnameToRun,
                                             String[] extraJVMParams, final String[] args) {
        final String exe;
        if (javaHome != null) {
            // For example, javaHome "/opt/jdk" and exeName "java" give "/opt/jdk/bin/java" on
            // Unix.
            exe = javaHome + File.separator + "bin" + File.separator + exeName;
        } else {
            exe = exeName;
        }

        // extraJVMParams and args must not be null, though empty arrays are fine. A null classpath
        // lands in the array, and launchProcess then rejects it.
        int javParamSize = extraJVMParams.length;
        int argSize = args.length;
        // The 4 fixed slots are exe, "-classpath", the classpath and the class name. For example,
        // 2 JVM params and 3 args give 9 entries.
        int num = javParamSize + argSize + 4;
        String[] cmd = new String[num];
        int i = 0;

        cmd[i++] = exe;

        // JVM options must come before the class name, and program arguments after it, or java
        // reads them the wrong way.
        for (int j = 0; j < javParamSize; j++) {
            cmd[i++] = extraJVMParams[j];
        }

        cmd[i++] = "-classpath";
        cmd[i++] = classpath;

        cmd[i++] = classnameToRun;

        for (int j = 0; j < argSize; j++) {
            cmd[i++] = args[j];
        }

        return cmd;
    }

    /**
     * Same as launchProcess, but this method executes the process and then
     * waits for it to terminate before returning. The exitCode of the process
     * will be returned.
     *
     * @see #launchProcess(String[], String, boolean)
     */
    public static int launchProcessAndWait(final String[] cmdArray, final String name, final boolean captureProcessOutput) throws Exception {
        Process p = launchProcess(cmdArray, name, captureProcessOutput);
        // Blocks until the child exits and throws InterruptedException if this thread is
        // interrupted.
        return p.waitFor();
    }

    public static Process launchProcess(final String[] cmdArray, final String name, final boolean captureProcessOutput) throws Exception {
        return launchProcess(cmdArray, name, new DefaultProcessOutputProvider(), captureProcessOutput);
    }

    @SuppressWarnings("resource")
    public static Process launchProcess(final String[] cmdArray, final String name, ProcessOutputProvider outputProvider, final boolean captureProcessOutput) throws Exception {
        String childsName;
        // A null or empty name becomes a unique generated name such as "Unknown_Child_Process_1".
        if (name == null || name.length() == 0) {
            childsName = "Unknown_Child_Process_" + nextUnknownID();
        } else {
            childsName = name;
        }

        // The array is validated before exec, so bad input never starts a process.
        if (cmdArray == null || cmdArray.length == 0) {
            throw new Exception("Unable to Launch Process (" + childsName + "), invalid commandArray!");
        }

        for (int i = 0; i < cmdArray.length; i++) {
            if (cmdArray[i] == null) {
                throw new Exception("Unable to Launch Process (" + childsName + "), commandArray contains null entries!");
            }
        }

        Process proc = null;
        BufferedReaderListener brl_out = null;
        BufferedReaderListener brl_err = null;
        try {
            // The command line is joined only when info logging is on, which avoids building the
            // string otherwise.
            if (logger.isInfoEnabled()) {
                StringBuilder cmdStrBuf = new StringBuilder(cmdArray[0]);
                for (int i = 1; i < cmdArray.length; i++) {
                    cmdStrBuf.append(" ").append(cmdArray[i]);
                }
                logger.info("Attempting to launch process (" + childsName + "): " + cmdStrBuf.toString());
            }

            // exec(String[]) runs no shell, so each element reaches the child as one argument.
            proc = Runtime.getRuntime().exec(cmdArray);

            if (proc == null) {
                throw new Exception("Unable to Launch Process (" + childsName + "), exec returned null");
            }

            // Attach listeners to the process output and error streams.
            if (captureProcessOutput) {
                brl_out = outputProvider.buildListener_StdOut(new BufferedReader(new InputStreamReader(proc.getInputStream())), childsName + " [STDOUT]", proc);
                brl_err = outputProvider.buildListener_StdErr(new BufferedReader(new InputStreamReader(proc.getErrorStream())), childsName + " [STDERR]", proc);

                // A provider may return null for a stream, and that stream is then left without a
                // listener.
                if (brl_out != null) {
                    brl_out.startThread();
                }

                if (brl_err != null) {
                    brl_err.startThread();
                }
            }
        } catch (Throwable t) {
            //If anything fails, destroy the process and stop the listeners:
            try {
                if (proc != null) {
                    // Destroys the child so a failure while attaching listeners does not leave it
                    // running without anyone reading its output.
                    proc.destroy();
                }
            } catch (Throwable tt) {
            }

            if (captureProcessOutput) {
                // Each cleanup step has its own catch so that one failure does not skip the rest.
                try {
                    if (brl_out != null) {
                        brl_out.signalDeath();
                        brl_out = null;
                    }
                } catch (Throwable tt) {
                }

                try {
                    if (brl_err != null) {
                        brl_err.signalDeath();
                        brl_err = null;
                    }
                } catch (Throwable tt) {
                }
            }

            // Exceptions are rethrown unchanged; Errors and other Throwables are wrapped to fit
            // the declared throws Exception.
            if (t instanceof Exception) {
                throw (Exception) t;
            }

            throw new Exception(t);
        }

        return proc;
    }

}
