/*
 * Supplies the default listeners: stdout and stderr each get a plain BufferedReaderListener, which
 * writes every line to the debug log prefixed with the stream name.
 */
package com.calsatro.common.process;

import java.io.BufferedReader;

public class DefaultProcessOutputProvider implements ProcessOutputProvider {

    public BufferedReaderListener buildListener_StdOut(BufferedReader br, String name, Process underlyingProcess) {
        return new BufferedReaderListener(br, name, underlyingProcess);
    }
    

    public BufferedReaderListener buildListener_StdErr(BufferedReader br, String name, Process underlyingProcess) {
        return new BufferedReaderListener(br, name, underlyingProcess);
    }

}
