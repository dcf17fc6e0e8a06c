/*
 * Builds stdout and stderr listeners that echo each line of a child process's output straight to
 * this JVM's own System.out and System.err, in place of the base listener's debug logging. Line
 * reading, polling and exit detection are still handled by BufferedReaderListener.
 */
package com.calsatro.common.process;

import java.io.BufferedReader;

public class SimpleProcessOutputProvider implements ProcessOutputProvider {

    public BufferedReaderListener buildListener_StdOut(BufferedReader br, String name, Process underlyingProcess) {
        return new BufferedReaderListener(br, name, underlyingProcess) {
            @Override
            protected void consumeLine(String line) {
                System.out.println(line);
            }
        };
    }

    public BufferedReaderListener buildListener_StdErr(BufferedReader br, String name, Process underlyingProcess) {
        return new BufferedReaderListener(br, name, underlyingProcess) {
            @Override
            protected void consumeLine(String line) {
                System.err.println(line);
            }
        };
    }

}
