/*
 * Tees System.err: every write goes to the original stream and into a buffer, and a daemon thread
 * logs the buffer as a warning once writes have paused for 200 ms. At most one instance is
 * installed at a time. Shutting down flushes the remainder and restores the original stream.
 * Writers and the thread share the buffer's lock, so the bytes of one write call always land in a
 * single logged chunk.
 */
package com.calsatro.util;

import com.calsatro.common.exception.InvalidStateException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.Stoppable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class ErrCaptureStream extends OutputStream implements Runnable {
    private PrintStream _origErr;

    private ByteArrayOutputStream _baos;

    private SafeThread _thread;

    private Stoppable _stopper;

    /**
     * Time in milliseconds of the latest write, or -1 before any write. It is set and checked
     * under the _baos lock.
     */
    private long _lastWrite;

    private static ErrCaptureStream _instance;

    public static synchronized void registerErrorCaptureLogging()
            throws InvalidStateException {
        if (null != _instance) {
            // A second instance would wrap the first one's stream and log every line twice.
            throw new InvalidStateException("Error Capture Logging is already running");
        }

        ErrCaptureStream ecs = new ErrCaptureStream(System.err);
        System.setErr(new PrintStream(ecs));
        _instance = ecs;
    }

    public static synchronized void shutdownErrorCaptureLogging() {
        if (null != _instance) {
            _instance.shutdown();
            System.setErr(_instance.getOrigErr());
            _instance = null;
        }
    }

    private ErrCaptureStream(PrintStream origErr) {
        _origErr = origErr;
        _baos = new ByteArrayOutputStream(2048);
        _stopper = new Stoppable();
        _lastWrite = -1L;

        _thread = new SafeThread("ErrCaptureStream", this);
        // As a daemon thread it does not keep the JVM alive, but bytes still buffered when the JVM
        // exits are not logged.
        _thread.setDaemon(true);
        _thread.start();
    }

    private PrintStream getOrigErr() {
        return _origErr;
    }

    @Override
    public final void write(int b) throws IOException {
        synchronized (_baos) {
            _baos.write(b);
            _lastWrite = System.currentTimeMillis();
            // The original stream is written while the lock is held, so console output keeps the
            // order of the writes.
            _origErr.write(b);
        }
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        synchronized (_baos) {
            _baos.write(b, off, len);
            _lastWrite = System.currentTimeMillis();
            _origErr.write(b,off, len);
        }
    }

    private final void shutdown() {
        _stopper.signalDeath();
        try {
            _thread.join(2000L);
        } catch (Exception e) {
            //ignore
        }
        // Leftovers are logged only once the thread has ended, so a last loop pass cannot log them
        // too.
        if (!_thread.isAlive() && _baos.size() > 0) {
            byte[] bytes = _baos.toByteArray();
            outputBytes(bytes);
        }
    }

    private void outputBytes(byte[] bytes) {
        // The bytes are decoded with the platform's default charset.
        String errStr = new String(bytes);
        LoggingManager.warn(ErrCaptureStream.class, errStr);
    }

    @Override
    public final void run() {
        while (_stopper.stillAlive()) {
            if (!Stoppable.fluidSleep(_stopper, 200L)) {
                return;
            }
            byte[] bytes = null;
            // Checking the size outside the lock skips locking on idle passes. For example, with a
            // write at t and a check at t+150 ms, the bytes wait for the next pass.
            if(_baos.size() > 0) {
                synchronized (_baos) {
                    if(System.currentTimeMillis() - _lastWrite >= 200) {
                        bytes = _baos.toByteArray();
                        _baos.reset();
                    }
                }
            }

            if (bytes != null && bytes.length > 0) {
                outputBytes(bytes);
            }
        }
    }

}
