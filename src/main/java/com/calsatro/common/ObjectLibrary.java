/*
 * Collects static helpers for turning Serializable objects into bytes and back, gzip compression,
 * Blowfish text encoding, MD5, SHA-256 and CRC32 digests, stream and reader piping, string and
 * collection formatting, string hashing, exception-message collapsing and memory-size estimates.
 * The serialization helpers feed the compression ones: gzipObject and gunzipObject chain the fast
 * ByteArrayInfo variants, whose backing arrays may be longer than their valid length, and the
 * generate/decode pairs keep zipped bytes in ChecksummedData. The gunzip helpers move data with
 * pipeStreams, and md5Object uses a piped writer thread. Shared static state is a Random, a
 * lock-guarded counter for unique timestamps, a lazily fetched Unsafe used to throw wrapped
 * exceptions, and handles for an optional XStream exception type probed once at class load, which
 * also starts a daemon thread that periodically walks a private FastMap.
 */
package com.calsatro.common;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.exception.InvalidStateException;
import com.calsatro.common.util.ByteArrayInfo;
import com.calsatro.common.util.ChecksummedData;
import com.calsatro.common.util.FastByteArrayInputStream;
import com.calsatro.common.util.FastByteArrayOutputStream;
import com.calsatro.common.util.ObjectWriterThread;
import com.calsatro.common.util.Stoppable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.RandomAccess;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import javolution.util.FastMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.Unsafe;

/**
 * Every field and method of this class is static, so no instance is ever needed; the timestamp
 * generator is the one place that coordinates callers through a lock.
 */
public class ObjectLibrary {

    private static final Log logger = LogFactory.getLog(ObjectLibrary.class);

    /**
     * Platform line separator, falling back to "\n" when the property is absent; it is the default
     * delimiter when exception messages are collapsed and wrapped.
     */
    public static String NEW_LINE = System.getProperty("line.separator", "\n");

    /**
     * Default buffer size in bytes for the in-memory byte streams and gzip streams used by the
     * serialization and compression helpers below.
     */
    public static final int DEFAULT_BUFFER_SIZE = 4096;

    public static final int DEFAULT_NET_BUFFER_SIZE = 2048;

    // space, tab, line feed, carriage return, form feed
    public static final char[] WHITE_SPACE =
            new char[] { 0x0000000000000020, 0x0000000000000009, 0x000000000000000A, 0x000000000000000D,
                    0x000000000000000C };

    /**
     * Equals 'A' - 'a', that is -32, so subtracting it from an upper-case ASCII letter adds 32 and
     * gives the matching lower-case letter.
     */
    private static final int CAP_OFFSET = 'A' - 'a';

    /**
     * Shared by all random-letter calls; java.util.Random is thread-safe, so concurrent callers
     * may use it.
     */
    private static final Random _rng = new Random();

    /**
     * Monitor guarding nextId and lastTime so getUniqueCurrentTimeInMillis reads and updates both
     * as one step.
     */
    private static final Object LOCK_TIME_GENERATOR = new Object();

    /**
     * Filled by getUnsafe on its first successful reflective lookup and null until then.
     */
    private static Unsafe _theUnsafe = null;

    private static Class ceClazz;

    private static Method ceShortMsgMeth;

    /**
     * True only when the static block found both XStream's ConversionException class and its
     * getShortMessage method, in which case ceClazz and ceShortMsgMeth are non-null and
     * getMessageForException may use them.
     */
    private static boolean XSTREAM_PRESENT;

    static {
        // Any failure here, such as the class not being on the classpath, leaves XSTREAM_PRESENT
        // false, so loading ObjectLibrary never fails because of this probe.
        try {
            ceClazz = Class.forName("com.thoughtworks.xstream.converters.ConversionException");

            ceShortMsgMeth = ceClazz.getMethod("getShortMessage");

            XSTREAM_PRESENT = true;
        } catch (Exception ex) {
            XSTREAM_PRESENT = false;
        }
    }

    private static final FastMap DUMMY_MAP = new FastMap();

    /**
     * Created during class initialisation; its constructor starts the thread, so the first use of
     * ObjectLibrary also starts the loop.
     */
    private static final JavolutionCleanerThread javolutionCleaner = new JavolutionCleanerThread();

    /**
     * Daemon thread, so it never keeps the JVM alive: it sleeps ten seconds, then forever walks
     * every entry of DUMMY_MAP and sleeps another ten seconds. A Throwable from one pass is logged
     * as a warning and the loop carries on, and exceptions during sleep are ignored.
     */
    private static class JavolutionCleanerThread extends Thread {
        private JavolutionCleanerThread() {
            setDaemon(true);
            setName("JavolutionCleanerThread");
            setPriority(Thread.NORM_PRIORITY + 2);
            start();
        }

        public final void run() {
            try {
                Thread.sleep(10 * 1000L);
            } catch (Exception ex) {
            }

            while (true) {
                try {
                    Iterator iter = DUMMY_MAP.entrySet().iterator();
                    while (iter.hasNext()) {
                        iter.next();
                    }
                } catch (Throwable t) {
                    logger.warn("Error in JavolutionCleanerThread", t);
                }

                try {
                    Thread.sleep(10 * 1000L);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Copies a serializable object graph by writing it to an in-memory buffer and reading it back,
     * so the result shares no serialized state with the original. The fast variants let the buffer
     * be read in place through ByteArrayInfo without a trimmed copy; any failure surfaces as
     * RuntimeException.
     */
    public static final Serializable deepCloneUsingSerialization(Serializable obj) {
        ByteArrayInfo byteInfo = fastConvertToByteArrayUsingSerialization(obj);
        return fastConvertFromByteArrayUsingSerialization(byteInfo);
    }

    /**
     * Serialized bytes go through base64EncodeBytes, so long results contain line breaks;
     * convertFromEncodedStringUsingSerialization is the inverse.
     */
    public static final String convertToEncodedStringUsingSerialization(Serializable obj) {
        byte[] buf = convertToByteArrayUsingSerialization(obj);
        return base64EncodeBytes(buf);
    }

    public static final Serializable convertFromEncodedStringUsingSerialization(String str) {
        byte[] buf = base64DecodeString(str);
        return convertFromByteArrayUsingSerialization(buf);
    }

    /**
     * Closing the ObjectOutputStream before toByteArray flushes its buffered block data into baos;
     * reading the array earlier could give an incomplete stream. Any exception, including
     * NotSerializableException, is rethrown as RuntimeException naming the object's class.
     */
    public static final byte[] convertToByteArrayUsingSerialization(Serializable obj) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
            } finally {
                if (oos != null)
                    oos.close();
            }
            return baos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Unable to serialze object: " + obj.getClass().getName(), e);
        }
    }

    /**
     * Same as convertToByteArrayUsingSerialization, but returns a view of the
     * FastByteArrayOutputStream buffer whose backing array may be longer than the serialized data,
     * so callers must use ByteArrayInfo.getLength rather than the array length.
     */
    public static final ByteArrayInfo fastConvertToByteArrayUsingSerialization(Serializable obj) {
        try {
            FastByteArrayOutputStream baos = new FastByteArrayOutputStream(DEFAULT_BUFFER_SIZE, 2.0d);
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
            } finally {
                if (oos != null)
                    oos.close();
            }
            return baos.viewAsByteInfo();
        } catch (Exception e) {
            throw new RuntimeException("Unable to serialze object: " + obj.getClass().getName(), e);
        }
    }

    /**
     * Reads exactly one object and casts it to Serializable; a missing class, a corrupt stream or
     * a non-Serializable result all surface as RuntimeException.
     */
    public static final Serializable convertFromByteArrayUsingSerialization(byte[] buf) {
        try {
            ObjectInputStream ois = null;
            Serializable newObj = null;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(buf));
                newObj = (Serializable)ois.readObject();
            } finally {
                if (ois != null)
                    ois.close();
            }
            return newObj;
        } catch (Exception e) {
            throw new RuntimeException("Unable to deserialize object!", e);
        }
    }

    /**
     * Reads only the first getLength() bytes of the backing array, which lets the oversized
     * buffers from the fast writers be used directly.
     */
    public static final Serializable
            fastConvertFromByteArrayUsingSerialization(ByteArrayInfo byteInfo) {
        try {
            ObjectInputStream ois = null;
            Serializable newObj = null;
            try {
                ois =
                        new ObjectInputStream(new FastByteArrayInputStream(byteInfo.getBytes(), 0,
                                byteInfo.getLength()));
                newObj = (Serializable)ois.readObject();
            } finally {
                if (ois != null)
                    ois.close();
            }
            return newObj;
        } catch (Exception e) {
            throw new RuntimeException("Unable to deserialize object!", e);
        }
    }

    /**
     * Convenience overload with no length limit, no stopper and no progress listener.
     */
    public static final long pipeStreams(InputStream source, OutputStream dest, int bufferSize,
            boolean closeStreams) throws IOException {
        return pipeStreams(source, dest, bufferSize, closeStreams, Long.MAX_VALUE, null);
    }

    /**
     * Stops after maxBytesToPipe bytes; no stopper or listener.
     */
    public static final long pipeStreams(InputStream source, OutputStream dest, int bufferSize,
            boolean closeStreams, long maxBytesToPipe) throws IOException {
        return pipeStreams(source, dest, bufferSize, closeStreams, maxBytesToPipe, null);
    }

    public static final long pipeStreams(InputStream source, OutputStream dest, int bufferSize,
            boolean closeStreams, Stoppable stopper) throws IOException {
        return pipeStreams(source, dest, bufferSize, closeStreams, Long.MAX_VALUE, stopper);
    }

    /**
     *
     * @return Returns the number of bytes that were written to the destination.
     */
    public static final long pipeStreams(InputStream source, OutputStream dest, int bufferSize,
            boolean closeStreams, long maxBytesToPipe, Stoppable stopper) throws IOException {
        return pipeStreams(source, dest, bufferSize, closeStreams, maxBytesToPipe, stopper, null);
    }

    /**
     *
     * @param closeStreams Whether or not to close the streams
     * @param maxBytesToPipe The maximum amount of bytes that should be piped from the source to the
     * destination.  Use Long.MAX_VALUE for unlimited.
     * @param stopper An optional stopper, can be null
     * @return Returns the number of bytes that were written to the destination.
     */
    public static final long pipeStreams(InputStream source, OutputStream dest, int bufferSize,
            boolean closeStreams, long maxBytesToPipe, Stoppable stopper,
            ProgressListener listener) throws IOException {
        // Copies source to dest in chunks of at most bufferSize bytes until the source ends,
        // maxBytesToPipe bytes have been copied or the stopper reports it is no longer alive, and
        // returns the number of bytes written.
        int read = 0;
        long totalBytesRead = 0;
        long left = maxBytesToPipe;
        // Long.MAX_VALUE selects unbounded mode: no per-read clamping of the chunk size, and a
        // time-throttled progress signal instead of a percentage.
        boolean readAll = maxBytesToPipe == Long.MAX_VALUE;
        float percentComplete = 0;
        DataInputStream dis = new DataInputStream(source);
        DataOutputStream dos = new DataOutputStream(dest);
        byte[] data = new byte[bufferSize];
        boolean hasStopper = stopper != null;
        // Time of the last unbounded-mode progress report; starting at now means the first report
        // comes more than one second after the copy begins.
        long lastProgressOnReadAll = 0;
        if (readAll)
            lastProgressOnReadAll = System.currentTimeMillis();

        boolean notStopped = true;

        try {
            // The non-short-circuit & means stopper.stillAlive() is queried on every test of the
            // condition, including the final one after end of stream or the byte limit, and
            // notStopped keeps that last answer for the check after the finally block.
            while (read > -1 & totalBytesRead < maxBytesToPipe
                    & (hasStopper ? (notStopped = stopper.stillAlive()) : true)) {
                if (!readAll) {
                    left = maxBytesToPipe - totalBytesRead;
                    // Shrinks the chunk so the last read cannot pass the limit: with
                    // maxBytesToPipe 10000 and bufferSize 4096, after 8192 bytes left is 1808 and
                    // the final read asks for 1808 bytes. bufferSize is never raised again.
                    if (left < bufferSize) {
                        bufferSize = (int)left;
                    }
                    // Percentage done before this read, e.g. 2500 of 10000 bytes gives 25.0; the
                    // last report comes before the final read, so 100 is never sent from here.
                    // Listener exceptions are logged and do not stop the copy.
                    percentComplete = (((float)totalBytesRead) / ((float)maxBytesToPipe)) * 100.0f;
                    if (listener != null) {
                        try {
                            listener.updateProgress(percentComplete);
                        } catch (Exception ex) {
                            logger.warn("Error propagating percentage to listener. %"
                                    + percentComplete, ex);
                        }
                    }
                } else {
                    if (listener != null) {
                        long now = System.currentTimeMillis();
                        // With no known total, the listener gets a fixed 5.0 at most once per
                        // second, that is more than 1000 ms after the previous report, rather than
                        // a share of the whole.
                        if (now - lastProgressOnReadAll > 1000) {
                            lastProgressOnReadAll = now;
                            try {
                                listener.updateProgress(5.0f);
                            } catch (Exception ex) {
                                logger.warn("Error propagating percentage to listener. %"
                                        + percentComplete, ex);
                            }
                        }
                    }
                }

                // A return of -1 ends the loop at the next test; a return of 0 writes nothing and
                // loops again.
                read = dis.read(data, 0, bufferSize);
                if (read > 0) {
                    totalBytesRead += read;
                    dos.write(data, 0, read);
                }
            }
            // Runs whether the loop ended on its own or because the stopper said stop, but is
            // skipped when a read or write threw.
            dos.flush();
        } finally {
            // Close failures are swallowed so they cannot replace an exception already propagating
            // from the copy.
            if (closeStreams) {
                try {
                    if (dis != null)
                        dis.close();
                } catch (Exception ex) {
                }
                try {
                    if (dos != null)
                        dos.close();
                } catch (Exception ex) {
                }
            }

            data = null;
        }

        // Reached only after the streams are handled; a stopped copy is reported by throwing
        // DeathSignaledException instead of returning a partial count.
        if (hasStopper && !notStopped) {
            throw new Stoppable.DeathSignaledException();
        }

        return totalBytesRead;
    }

    /**
     * Copies chars until the reader ends, with no length limit and no wait timeout.
     */
    public static final void pipeReaderToWriter(Reader source, Writer dest, int bufferSize,
            boolean closeStreams) throws IOException {
        pipeReaderToWriter(source, dest, bufferSize, closeStreams, Long.MAX_VALUE, -1);
    }

    public static final void pipeReaderToWriter(Reader source, Writer dest, int bufferSize,
            boolean closeStreams, long maxBytesToPipe, long stopAfterMillisOfWaiting)
            throws IOException {
        // Copies chars in chunks, counting chars against maxBytesToPipe; with
        // stopAfterMillisOfWaiting above zero it stops quietly, without an exception, once the
        // reader has stayed not ready that long before a read, so callers cannot tell a timeout
        // from the end of input.
        int read = 0;
        char[] data = new char[bufferSize];
        long totalBytesRead = 0;
        long left = maxBytesToPipe;
        boolean readAll = maxBytesToPipe == Long.MAX_VALUE;
        long amountWaitedForData = 0;
        boolean timedOut = false;
        try {
            while (read > -1 && totalBytesRead < maxBytesToPipe) {
                if (!readAll) {
                    left = maxBytesToPipe - totalBytesRead;
                    if (left < bufferSize)
                        bufferSize = (int)left;
                }

                // The wait budget is reset before each read, so the timeout limits one gap in the
                // data, not the whole copy.
                timedOut = false;
                amountWaitedForData = 0;
                if (stopAfterMillisOfWaiting > 0) {
                    // Polls ready() every 2 ms and adds the measured sleep in nanoseconds,
                    // compared in whole milliseconds; with a 100 ms limit that is roughly 50 polls
                    // before timedOut is set.
                    while (!source.ready()) {
                        long before = System.nanoTime();
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag before turning the interruption into an
                            // InterruptedIOException, so callers further up can still see it.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while waiting for data");
                        }
                        long after = System.nanoTime();
                        amountWaitedForData += after - before;
                        long amountWaitedInMillis = (long)(amountWaitedForData / (double)1000000);
                        if (amountWaitedInMillis >= stopAfterMillisOfWaiting) {
                            timedOut = true;
                            break;
                        }
                    }
                }

                if (timedOut) {
                    break;
                }

                read = source.read(data, 0, bufferSize);
                if (read > -1) {
                    totalBytesRead += read;
                    dest.write(data, 0, read);
                }
            }
        } finally {
            if (closeStreams) {
                try {
                    if (source != null)
                        source.close();
                } catch (Exception ex) {
                }
                try {
                    if (dest != null)
                        dest.close();
                } catch (Exception ex) {
                }
            }

            data = null;
        }

    }

    /**
     * Compresses the whole array into gzip format; closing the GZIPOutputStream writes the final
     * block and trailer, so toByteArray must come after the finally block.
     */
    public static final byte[] gzipData(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        GZIPOutputStream gzos = null;
        try {
            gzos = new GZIPOutputStream(baos, DEFAULT_BUFFER_SIZE);
            gzos.write(data);
        } finally {
            if (gzos != null)
                gzos.close();
        }

        byte[] zipped = baos.toByteArray();

        baos = null;
        gzos = null;

        return zipped;
    }

    /**
     * Serializes and gzips through the fast ByteArrayInfo buffers, then returns an array of
     * exactly the compressed length, copying only when the backing array is larger; gunzipObject
     * is the inverse.
     */
    public static final byte[] gzipObject(Serializable serializable) throws IOException,
            ClassNotFoundException {
        ByteArrayInfo data = fastConvertToByteArrayUsingSerialization(serializable);
        ByteArrayInfo zippedData = fastGzipData(data);

        byte[] zippedBytes = zippedData.getBytes();
        int zippedLen = zippedData.getLength();
        if (zippedBytes.length != zippedLen) {
            byte[] newbuf = new byte[zippedLen];
            System.arraycopy(zippedBytes, 0, newbuf, 0, zippedLen);
            zippedData = null;
            return newbuf;
        }
        // Backing array is exactly the zipped length.
        return zippedBytes;
    }

    /**
     * Compresses the first getLength() bytes, starting the output buffer at half the input length,
     * e.g. 10000 input bytes reserve 5000; the result is a view whose backing array may be longer
     * than its valid length.
     */
    public static final ByteArrayInfo fastGzipData(ByteArrayInfo dataInfo) throws IOException {
        int infoLen = dataInfo.getLength();
        FastByteArrayOutputStream baos =
                new FastByteArrayOutputStream((int)(infoLen * 0.5), 1.33d);
        GZIPOutputStream gzos = null;
        try {
            gzos = new GZIPOutputStream(baos, DEFAULT_BUFFER_SIZE);
            gzos.write(dataInfo.getBytes(), 0, infoLen);
        } finally {
            if (gzos != null)
                gzos.close();
        }

        ByteArrayInfo zipped = baos.viewAsByteInfo();
        baos = null;
        gzos = null;

        return zipped;
    }

    /**
     * Data that is not gzip makes the GZIPInputStream constructor throw an IOException.
     * pipeStreams closes both streams, which is harmless for the output because
     * ByteArrayOutputStream.toByteArray still works after close.
     */
    public static final byte[] gunzipData(byte[] compressedData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
        GZIPInputStream gzis = null;
        ByteArrayOutputStream baos = null;

        gzis = new GZIPInputStream(bais, DEFAULT_BUFFER_SIZE);
        baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        // read the uncompressed bytes from the in memory gzip stream
        // into the other in memory byte array stream
        pipeStreams(gzis, baos, DEFAULT_BUFFER_SIZE, true);
        gzis = null;
        bais = null;

        byte[] data = baos.toByteArray();

        // Clear reference
        baos = null;

        return data;
    }

    /**
     * Like gunzipData but returns a view over an output buffer that starts at the compressed
     * length and grows as needed; callers must use getLength because the backing array may be
     * larger than the data.
     */
    public static final ByteArrayInfo fastGunzipData(byte[] compressedData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
        GZIPInputStream gzis = null;
        FastByteArrayOutputStream baos = null;

        gzis = new GZIPInputStream(bais, DEFAULT_BUFFER_SIZE);
        baos = new FastByteArrayOutputStream(compressedData.length, 1.33d);
        // read the uncompressed bytes from the in memory gzip stream
        // into the other in memory byte array stream
        pipeStreams(gzis, baos, DEFAULT_BUFFER_SIZE, true);
        gzis = null;
        bais = null;

        ByteArrayInfo dataInfo = baos.viewAsByteInfo();

        // Clear reference
        baos = null;

        return dataInfo;
    }

    /**
     * Inverse of gzipObject: gunzips into a ByteArrayInfo and deserializes straight from it
     * without trimming.
     */
    public static final Serializable gunzipObject(byte[] zippedData) throws IOException,
            ClassNotFoundException {
        ByteArrayInfo dataInfo = fastGunzipData(zippedData);
        zippedData = null;
        Serializable obj = fastConvertFromByteArrayUsingSerialization(dataInfo);
        dataInfo = null;
        return obj;
    }

    /**
     * Gzips the bytes and wraps them in a ChecksummedData; decodeZippedData reverses it.
     */
    public static final ChecksummedData generateZippedData(byte[] data) throws IOException {
        byte[] zippedData = gzipData(data);
        ChecksummedData obj = new ChecksummedData(zippedData);
        zippedData = null;
        return obj;
    }

    /**
     * Streams serialization straight through gzip into the buffer, so no uncompressed array is
     * built; closing oos also closes the gzip stream and writes its trailer, so the buffer is read
     * only after the finally block.
     */
    public static final ChecksummedData generateZippedObject(Serializable serializable)
            throws IOException {
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream(DEFAULT_BUFFER_SIZE, 1.5);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new GZIPOutputStream(baos, DEFAULT_BUFFER_SIZE));
            oos.writeObject(serializable);
        } finally {
            if (oos != null)
                oos.close();
        }

        ByteArrayInfo zippedData = baos.viewAsByteInfo();

        baos = null;
        oos = null;

        ChecksummedData obj = null;
        byte[] zippedBytes = zippedData.getBytes();
        int zippedLen = zippedData.getLength();
        // ChecksummedData receives an array of exactly the compressed length, copied only when the
        // backing buffer is oversized.
        if (zippedBytes.length != zippedLen) {
            byte[] newbuf = new byte[zippedLen];
            System.arraycopy(zippedBytes, 0, newbuf, 0, zippedLen);
            zippedData = null;
            obj = new ChecksummedData(newbuf);
        } else {
            obj = new ChecksummedData(zippedBytes);
        }

        zippedData = null;

        return obj;
    }

    /**
     * Gunzips the bytes held by the ChecksummedData; bytes that are not valid gzip data make it
     * throw.
     */
    public static final byte[] decodeZippedData(ChecksummedData checksummedData) throws Exception {
        byte[] zippedData = checksummedData.getData();
        byte[] data = gunzipData(zippedData);
        zippedData = null;
        return data;
    }

    /**
     * Reverses generateZippedObject by reading one object through a gzip stream over the stored
     * bytes, with no decompressed array in between.
     */
    public static final Serializable decodeZippedObject(ChecksummedData checksummedData)
            throws Exception {
        byte[] zippedData = checksummedData.getData();

        ObjectInputStream ois = null;
        Serializable newObj = null;
        try {
            ois =
                    new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(zippedData),
                            DEFAULT_BUFFER_SIZE));
            newObj = (Serializable)ois.readObject();
        } finally {
            if (ois != null)
                ois.close();
        }

        ois = null;

        return newObj;
    }

    /**
     * Encrypts the text's default-charset bytes with Blowfish, using a key built from a fixed
     * string literal and the provider's default mode and padding for the bare algorithm name, then
     * returns hex or Base64 text; decodeText with the same flag reverses it.
     */
    public static final String encodeText(String clearText, boolean hexEncode) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec("PLACEHOLDER_KEY".getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clearText.getBytes());
        if (hexEncode)
            return hexEncodeBytes(encrypted);
        return base64EncodeBytes(encrypted);
    }

    /**
     * Decodes hex or Base64 according to wasHexEncoded, decrypts with the same fixed key as
     * encodeText and rebuilds the String in the platform default charset, so a round trip depends
     * on both sides sharing that charset. A wrong flag or altered text fails in decoding or in
     * doFinal.
     */
    public static final String decodeText(String encodedText, boolean wasHexEncoded)
            throws Exception {
        byte[] encrypted = null;
        if (wasHexEncoded) {
            encrypted = hexDecodeString(encodedText);
        } else {
            encrypted = base64DecodeString(encodedText);
        }
        SecretKeySpec skeySpec = new SecretKeySpec("PLACEHOLDER_KEY".getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decoded = cipher.doFinal(encrypted);
        return new String(decoded);
    }

    /**
     * Reads the stream to its end in 512-byte chunks, feeding each to the digest, and returns the
     * Base64 digest; a non-null bytesDigested gets the total count in its first slot. The stream
     * is left open.
     */
    protected static final String digestStream(InputStream inputStream, MessageDigest digest,
            long[] bytesDigested) throws IOException {
        long numBytesDigested = 0;
        int numBytesRead;
        int bufLen = 512;
        byte[] buf = new byte[bufLen];
        while ((numBytesRead = inputStream.read(buf, 0, bufLen)) != -1) {
            digest.update(buf, 0, numBytesRead);
            numBytesDigested += numBytesRead;
        }
        if (bytesDigested != null) {
            bytesDigested[0] = numBytesDigested;
        }
        return base64EncodeBytes(digest.digest());
    }

    /**
     * Computes an MD5 of the object's serialized form without building the whole byte array: a
     * writer thread serializes into a pipe while this thread digests the other end. Piped streams
     * need two threads, since one thread writing and reading the same pipe can block forever once
     * the pipe buffer fills.
     */
    public static final String md5Object(Serializable object, long[] byteLen) throws IOException {
        MessageDigest md5Digest = null;

        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Unable to compute MD5", nsae);
        }

        // ObjectOutputStream writes its stream header in its constructor, so the pipe is connected
        // before oos exists and the header bytes are part of the digest.
        PipedInputStream pis = new PipedInputStream();
        ObjectOutputStream oos = new ObjectOutputStream(new PipedOutputStream(pis));
        ObjectWriterThread writer = new ObjectWriterThread("md5Object.writer", oos, object);
        writer.start();
        try {
            // digestStream returns at end of stream; join then waits for the writer, an interrupt
            // during the wait is ignored, and an IOException recorded by the writer is thrown
            // instead of returning the digest.
            String md5 = digestStream(pis, md5Digest, byteLen);
            try {
                writer.join();
            } catch (Exception ex) {
            }
            IOException writerErr = writer.getErr();
            if (writerErr != null)
                throw writerErr;
            return md5;
        } finally {
            // Closing the reading end also runs when digesting fails, so a writer still writing
            // gets an IOException rather than waiting on a reader that is gone.
            pis.close();
        }
    }

    /**
     * The 16-byte MD5 digest is returned as 24 Base64 characters; a missing algorithm is rethrown
     * as RuntimeException.
     */
    public static final String md5Data(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            return base64EncodeBytes(md5.digest());
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Unable to compute MD5", nsae);
        }
    }

    /**
     * Same as md5Data with SHA-256: 32 digest bytes become 44 Base64 characters.
     */
    public static final String sha256Data(byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(data);
            return base64EncodeBytes(sha.digest());
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Unable to compute SHA-256", nsae);
        }
    }

    /**
     * CRC32 over the bytes followed by the decimal text of the array length, so the length also
     * feeds the value; e.g. a 3-byte array is checksummed as its bytes, then "3". The result fits
     * in the low 32 bits of the long.
     */
    public static final long checksumValueCRC32(byte[] data) {
        if (data == null) {
            throw new RuntimeException("Null data array passed in");
        }
        CRC32 checksum = new CRC32();
        checksum.update(data);
        checksum.update(Integer.toString(data.length).getBytes());
        return checksum.getValue();
    }

    /**
     * Uses chunked Base64, which breaks output into 76-character lines ending in CRLF; trim drops
     * the final line break, but longer results keep their inner line breaks.
     */
    public static final String base64EncodeBytes(byte[] data) {
        return new String(new String(Base64.encodeBase64(data, true)).trim());
    }

    public static final byte[] base64DecodeString(String base64Encoded) {
        return Base64.decodeBase64(base64Encoded.getBytes());
    }

    /**
     * Two lower-case hex digits per byte, so n bytes give 2n characters.
     */
    public static final String hexEncodeBytes(byte[] data) {
        return new String(new String(Hex.encodeHex(data)).trim());
    }

    /**
     * Odd length or non-hex characters make the codec throw, which is rethrown as
     * InvalidStateException.
     */
    public static final byte[] hexDecodeString(String hexEncoded) {
        try {
            return Hex.decodeHex(hexEncoded.toCharArray());
        } catch (Exception e) {
            throw new InvalidStateException("Unable to decode Hex encoded String.", e);
        }
    }

    /**
     * Returns the elements whose positions are not listed in indexesToKill, in their original
     * order; out-of-range or repeated indexes are ignored. Example: population [a, b, c, d] with
     * indexes {3, 1} gives [a, c]. The input list is not changed.
     */
    public static ArrayList buildSurvivorList(List population, int[] indexesToKill) {
        int index = 0;

        // Map each object by its original index (which serves
        // as the key)

        int census = population.size();

        LinkedHashMap mapPopulation = new LinkedHashMap(census);

        Iterator i = population.iterator();

        Integer keyIndex = null;

        while (i.hasNext()) {
            keyIndex = new Integer(index++);

            mapPopulation.put(keyIndex, i.next());
        }

        Integer key = null;

        for (int k = 0; k < indexesToKill.length; k++) {
            key = new Integer(indexesToKill[k]);

            mapPopulation.remove(key);
        }

        return new ArrayList(mapPopulation.values());
    }

    /**
     * Joins the elements' string forms with delimiter between them and none at the end; an empty
     * list gives an empty result. Random-access lists use get(i), where a null element appends
     * "null", while other lists go through the iterator and call toString().
     */
    public static String formatList(List items, String delimiter) {
        int num = items.size();
        StringBuilder col = new StringBuilder(num * 25);

        if (items instanceof RandomAccess) {
            for (int i = 0; i < num; i++) {
                col.append(items.get(i));
                if (i < num - 1) {
                    col.append(delimiter);
                }
            }
        } else {
            Iterator i = items.iterator();
            while (i.hasNext()) {
                col.append(i.next().toString());
                if (i.hasNext()) {
                    col.append(delimiter);
                }
            }
        }

        return new String(col);
    }

    /**
     * Random-access lists are passed to formatList; any other collection is joined in iteration
     * order, e.g. a set iterating 1, 2, 3 with ", " gives "1, 2, 3".
     */
    public static String formatCollection(Collection items, String delimiter) {
        if (items instanceof List && items instanceof RandomAccess) {
            return formatList((List)items, delimiter);
        }

        int num = items.size();
        StringBuilder col = new StringBuilder(num * 25);

        Iterator i = items.iterator();
        while (i.hasNext()) {
            col.append(i.next().toString());
            if (i.hasNext()) {
                col.append(delimiter);
            }
        }

        return new String(col);
    }

    /**
     * Places delimiter before every element after the first; a null element throws
     * NullPointerException from toString().
     */
    public static String formatArray(Object[] items, String delimiter) {
        int num = items.length;
        StringBuilder col = new StringBuilder(num * 25);

        for (int i = 0; i < num; i++) {
            if (i != 0) {
                col.append(delimiter);
            }
            col.append(items[i].toString());
        }

        return new String(col);
    }

    /**
     * Splits on any single character found in delim, not on the whole string, drops empty tokens
     * and trims each one; e.g. "a, b,,c" with "," gives [a, b, c].
     */
    public static ArrayList buildArray(String strConvert, String delim) {
        ArrayList path = new ArrayList();

        StringTokenizer tok = new StringTokenizer(strConvert, delim, false);
        while (tok.hasMoreElements()) {
            path.add(new String(tok.nextToken().trim()));
        }
        path.trimToSize();
        return path;
    }

    /**
     * Writes each entry as key = value in the map's iteration order, optionally wrapping both in
     * single quotes; e.g. {x=1, y=2} with "; " and quoting gives 'x' = '1'; 'y' = '2'. A null key
     * or value throws NullPointerException.
     */
    public static String formatMap(Map map, String delimiter, boolean quoteKeysAndValues) {
        StringBuilder mapBuf = new StringBuilder();
        Iterator iter = map.entrySet().iterator();
        Map.Entry entry = null;

        while (iter.hasNext()) {
            entry = (Map.Entry)iter.next();

            if (quoteKeysAndValues)
                mapBuf.append("'");
            mapBuf.append(entry.getKey().toString());
            if (quoteKeysAndValues)
                mapBuf.append("'");
            mapBuf.append(" = ");
            if (quoteKeysAndValues)
                mapBuf.append("'");
            mapBuf.append(entry.getValue().toString());
            if (quoteKeysAndValues)
                mapBuf.append("'");

            if (iter.hasNext())
                mapBuf.append(delimiter);
        }
        return new String(mapBuf);
    }

    /**
     * Picks one of 26 upper-case letters and, on a coin flip, subtracts CAP_OFFSET (-32) to make
     * it lower case, so 'C' becomes 'c'; each of the 52 ASCII letters is equally likely.
     */
    public static char generateRandomChar() {
        char rnd = (char)('A' + _rng.nextInt('Z' - 'A' + 1));

        if (_rng.nextBoolean())
            rnd = (char)(rnd - CAP_OFFSET);

        return rnd;
    }

    /**
     * A negative length throws NegativeArraySizeException and zero gives an empty String.
     */
    public static String generateRandomString(int length) {
        char[] ch = new char[length];

        for (int i = 0; i < length; i++) {
            ch[i] = generateRandomChar();
        }
        return new String(ch);
    }

    /**
     * Boxes each element into a new wrapper object; the other asObjectArray overloads below do the
     * same for their primitive types.
     */
    public static Boolean[] asObjectArray(boolean[] primitiveArray) {
        int size = primitiveArray.length;
        Boolean[] objArray = new Boolean[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Boolean(primitiveArray[i]);
        }

        return objArray;

    }

    public static Byte[] asObjectArray(byte[] primitiveArray) {
        int size = primitiveArray.length;
        Byte[] objArray = new Byte[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Byte(primitiveArray[i]);
        }

        return objArray;

    }

    public static Character[] asObjectArray(char[] primitiveArray) {
        int size = primitiveArray.length;
        Character[] objArray = new Character[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Character(primitiveArray[i]);
        }

        return objArray;

    }

    public static Short[] asObjectArray(short[] primitiveArray) {
        int size = primitiveArray.length;
        Short[] objArray = new Short[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Short(primitiveArray[i]);
        }

        return objArray;

    }

    public static Integer[] asObjectArray(int[] primitiveArray) {
        int size = primitiveArray.length;
        Integer[] objArray = new Integer[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Integer(primitiveArray[i]);
        }

        return objArray;

    }

    public static Float[] asObjectArray(float[] primitiveArray) {
        int size = primitiveArray.length;
        Float[] objArray = new Float[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Float(primitiveArray[i]);
        }

        return objArray;

    }

    public static Long[] asObjectArray(long[] primitiveArray) {
        int size = primitiveArray.length;
        Long[] objArray = new Long[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Long(primitiveArray[i]);
        }

        return objArray;

    }

    public static Double[] asObjectArray(double[] primitiveArray) {
        int size = primitiveArray.length;
        Double[] objArray = new Double[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Double(primitiveArray[i]);
        }

        return objArray;

    }

    /**
     * Wraps the boxed copy with Arrays.asList, giving a fixed-size list where add and remove throw
     * UnsupportedOperationException and set writes to the boxed copy, not to the primitive array;
     * the other asList overloads behave alike.
     */
    public static List asList(boolean[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    public static List asList(byte[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    public static List asList(char[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    public static List asList(short[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    public static List asList(int[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    public static List asList(float[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    public static List asList(long[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    public static List asList(double[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));

    }

    // -------------------------------------------------------------------------------
    // Hash Functions
    // -------------------------------------------------------------------------------
    public static long djb2(String hashme) {
        // djb2: hash = hash * 33 + c, with the shift by 5 plus hash giving the 33, starting at
        // 5381; e.g. "a" gives 5381 * 33 + 97 = 177670. Long overflow wraps silently.
        long hash = 5381;

        int len = hashme.length();
        int c;

        for (int i = 0; i < len; i++) {
            c = hashme.charAt(i);
            hash = (hash << 5) + hash + c;
        }
        return hash;
    }

    /**
     * sdbm: the shifts compute hash * 65599 + c, since 64 + 65536 - 1 = 65599, starting at 0; e.g.
     * "ab" gives 97, then 97 * 65599 + 98 = 6363201. Overflow wraps silently.
     */
    public static long sdbm(String hashme) {
        long hash = 0;
        int len = hashme.length();
        int c;

        for (int i = 0; i < len; i++) {
            c = hashme.charAt(i);
            hash = c + (hash << 6) + (hash << 16) - hash;
        }
        return hash;
    }

    /**
     * Accepts a Class or any instance and strips the package, e.g. com.x.Outer$Inner gives
     * Outer$Inner; a class in the default package is returned unchanged.
     */
    public static String getTruncatedClassName(Object objOrClass) {
        String fullClassName = null;
        if (objOrClass instanceof Class) {
            fullClassName = ((Class)objOrClass).getName();
        } else {
            fullClassName = objOrClass.getClass().getName();
        }

        int index = fullClassName.lastIndexOf('.');
        if (index > -1) {
            return new String(fullClassName.substring(index + 1));
        } else {
            return fullClassName;
        }
    }

    /**
     * Fetches the Unsafe singleton through its private static field theUnsafe and caches it; the
     * null check is not synchronized, so concurrent first callers may each do the lookup but get
     * the same instance. Any reflection failure is rethrown as RuntimeException.
     */
    public static Unsafe getUnsafe() {
        if (_theUnsafe == null) {
            try {
                Field field = Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);

                _theUnsafe = (Unsafe)field.get(null);

                if (_theUnsafe == null) {
                    throw new Exception("Unable to access Unsafe instance. It's still null after direct access.");
                }
            } catch (Exception ex) {
                throw new RuntimeException("Unable to access Unsafe instance", ex);
            }
        }

        return _theUnsafe;
    }

    /**
     * Moves the elements at selectedIndices from listFrom to the end of listTo in their original
     * order, then rebuilds both lists by clear and add. selectedIndices must be ascending, free of
     * duplicates and in range, as the new array sizes come from its length. Example: from [a, b,
     * c, d], to [x], indices {1, 3} gives from [a, c] and to [x, b, d].
     */
    public static void transferSelected(List listFrom, List listTo, int[] selectedIndices) {
        Object[] arrayFromOriginal = listFrom.toArray();
        Object[] arrayToOriginal = listTo.toArray();

        int delta = selectedIndices.length;

        Object[] arrayFromNew = new Object[arrayFromOriginal.length - delta];
        Object[] arrayToNew = new Object[arrayToOriginal.length + delta];

        System.arraycopy(arrayToOriginal, 0, arrayToNew, 0, arrayToOriginal.length);

        int sel = 0;
        int from = 0;
        int to = arrayToOriginal.length;
        boolean allSelectedMoved = selectedIndices.length == 0;

        for (int i = 0; i < arrayFromOriginal.length; i++) {
            // sel moves forward only when position i equals the next selected index;
            // allSelectedMoved ends the lookup once every index is used, which also keeps
            // selectedIndices[sel] in bounds.
            if (!allSelectedMoved && i == selectedIndices[sel]) {
                // Assign selected object to new location
                arrayToNew[to++] = arrayFromOriginal[i];
                sel++;
                if (sel >= selectedIndices.length) {
                    allSelectedMoved = true;
                }
            } else {
                // Leave non selected object where they are
                arrayFromNew[from++] = arrayFromOriginal[i];
            }
        }

        listFrom.clear();
        for (int i = 0; i < arrayFromNew.length; i++) {
            listFrom.add(arrayFromNew[i]);
        }

        listTo.clear();
        for (int i = 0; i < arrayToNew.length; i++) {
            listTo.add(arrayToNew[i]);
        }
    }

    /**
     * Renames originalKey to newKey while keeping its value and its place in insertion order, by
     * copying every entry out, clearing the map and putting them back with that one key swapped;
     * e.g. {a=1, b=2, c=3} renaming b to z gives {a=1, z=2, c=3}. Null keys, a missing original or
     * an existing newKey throw IllegalArgumentException before the map is touched.
     */
    public static void replaceAndPreserveOrder(LinkedHashMap map, Object originalKey,
            Object newKey) {
        if (originalKey == null)
            throw new IllegalArgumentException("originalKey is null");
        if (newKey == null)
            throw new IllegalArgumentException("newKey is null");
        if (!map.containsKey(originalKey))
            throw new IllegalArgumentException("map does not contain originalKey");
        if (map.containsKey(newKey))
            throw new IllegalArgumentException("map already contains a key that collides with newKey");

        Set entries = map.entrySet();
        int numEntries = entries.size();
        Object[][] entryArray = new Object[numEntries][2];
        int index = 0;
        Iterator i = entries.iterator();
        Map.Entry entry = null;
        while (i.hasNext()) {
            entry = (Map.Entry)i.next();
            entryArray[index][0] = entry.getKey();
            entryArray[index][1] = entry.getValue();
            index++;
        }

        map.clear();
        boolean found = false;
        for (int k = 0; k < entryArray.length; k++) {
            Object key = entryArray[k][0];
            Object value = entryArray[k][1];
            if (!found && key.equals(originalKey)) {
                map.put(newKey, value);
                found = true;
            } else {
                map.put(key, value);
            }
        }
    }

    /**
     * Adds to the caller's collections, without clearing them, the keys only in newMap, the keys
     * only in oldMap, and the shared keys whose values differ by equals called on newMap's value;
     * a null value in newMap for a shared key throws NullPointerException.
     */
    public static void mapDiff(Map oldMap, Map newMap, Collection added, Collection removed,
            Collection modified) {
        added.addAll(CollectionUtils.subtract(newMap.keySet(), oldMap.keySet()));
        removed.addAll(CollectionUtils.subtract(oldMap.keySet(), newMap.keySet()));

        Iterator i = CollectionUtils.intersection(newMap.keySet(), oldMap.keySet()).iterator();
        Object obj = null;
        while (i.hasNext()) {
            obj = i.next();
            if (!newMap.get(obj).equals(oldMap.get(obj))) {
                modified.add(obj);
            }
        }
    }

    /**
     * Offset added when the clock has not moved since the last call; reset to 1 on each new
     * millisecond reading. Guarded by LOCK_TIME_GENERATOR.
     */
    private static long nextId = 1;

    /**
     * Clock reading at which nextId was last reset.
     */
    private static long lastTime = System.currentTimeMillis();

    /**
     * Returns the clock time or, when it equals the last recorded time, that time plus a rising
     * offset, e.g. three calls all reading 1000 give 1000, 1001 and 1002. The 2 ms sleep is taken
     * while holding the lock, which spaces successive callers out so the clock tends to move on
     * between calls.
     */
    public static long getUniqueCurrentTimeInMillis() {
        synchronized (LOCK_TIME_GENERATOR) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis != lastTime) {
                lastTime = currentTimeMillis;
                nextId = 1;
            } else {
                currentTimeMillis += nextId++;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException ie) {
            }

            return currentTimeMillis;
        }
    }

    /**
     * Accepts ASCII letters and digits only, so accented letters fail; an empty string returns
     * true and null throws NullPointerException.
     */
    public static boolean isAlphaNumeric(String s) {
        char[] chars = s.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            char c = chars[x];

            if ((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z') || (c >= '0') && (c <= '9'))
                continue;

            return false;
        }
        return true;
    }

    /**
     * Null gives false, and surrounding whitespace and case are ignored, so " TRUE " is true;
     * isFalse mirrors it, and other text such as "yes" is neither true nor false.
     */
    public static boolean isTrue(String value) {
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    public static boolean isFalse(String value) {
        return value != null && value.trim().equalsIgnoreCase("false");
    }

    private static boolean shouldTrim(char c, char[] toTrim) {
        int len = toTrim.length;
        for (int i = 0; i < len; i++) {
            if (toTrim[i] == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like String.trim with a caller-chosen character set: st moves past leading matches,
     * len moves back past trailing ones, and the st < len test stops a string made only of trim
     * characters from being scanned twice; e.g. "xxabx" with {'x'} gives "ab". The same instance
     * comes back when nothing was trimmed.
     */
    private static String doTrimLeadingAndTrailing(String str, char[] toTrim, boolean trimLeading,
            boolean trimTrailing) {
        int count = str.length();
        int len = count;
        int st = 0;

        if (trimLeading) {
            while ((st < len) && shouldTrim(str.charAt(st), toTrim)) {
                st++;
            }
        }

        if (trimTrailing) {
            while ((st < len) && shouldTrim(str.charAt(len - 1), toTrim)) {
                len--;
            }
        }

        return (st > 0 || len < count) ? str.substring(st, len) : str;
    }

    public static String trimLeading(String str, char[] toTrim) {
        return doTrimLeadingAndTrailing(str, toTrim, true, false);
    }

    public static String trimTrailing(String str, char[] toTrim) {
        return doTrimLeadingAndTrailing(str, toTrim, false, true);
    }

    public static String trimLeadingAndTrailing(String str, char[] toTrim) {
        return doTrimLeadingAndTrailing(str, toTrim, true, true);
    }

    /**
     * Picks the text for one throwable: out-of-memory errors get a fixed advice sentence plus the
     * JVM message in parentheses, XStream conversion exceptions use their short message through
     * the reflective handle, ClassNotFoundException is prefixed with its class name, and a message
     * that ends up null or blank becomes the throwable's class name.
     */
    private static String getMessageForException(Throwable t) {
        String message;
        if (t instanceof OutOfMemoryError) {
            StringBuilder msgBuf =
                     new StringBuilder(
                             "The application has run out of memory and may now be unstable.  Please exit the application, increase the java heap size, and try again.");
            message = t.getMessage();
            if (message != null && message.trim().length() > 0) {
                msgBuf.append(" (").append(message).append(')');
            }
            message = msgBuf.toString();
        } else if (XSTREAM_PRESENT && ceClazz.isAssignableFrom(t.getClass())) {
            try {
                // If the reflective call fails, the ordinary message is used so the text is not
                // lost.
                message = (String)ceShortMsgMeth.invoke(t);
            } catch (Exception ex) {
                message = t.getMessage();
            }
        } else if (t instanceof ClassNotFoundException) {
            message = ClassNotFoundException.class.getName() + ": " + t.getMessage();
        } else {
            message = t.getMessage();
        }

        if (message == null || message.trim().length() == 0) {
            message = t.getClass().getName();
        }

        return message;
    }

    /**
     * Uses three spaces as the spacer, the platform line separator as delimiter and a wrap width
     * of 10000.
     */
    public static String buildCollapsedExceptionMessage(Throwable t) {
        return buildCollapsedExceptionMessage(t, "   ", NEW_LINE);
    }

    public static String buildCollapsedExceptionMessage(Throwable t, int wrapAfter) {
        return buildCollapsedExceptionMessage(t, "   ", NEW_LINE, wrapAfter);
    }

    /**
     * Builds one line per throwable in the cause chain, the first plain and each cause prefixed by
     * spacer and "Caused by: ", joined with delim; lines longer than wrapAfter are broken at
     * spaces. Values below 1 or above 10000 are treated as 10000.
     */
    public static String buildCollapsedExceptionMessage(Throwable t, String spacer, String delim,
            int wrapAfter) {
        if (wrapAfter < 1 || wrapAfter > 10000) {
            wrapAfter = 10000;
        }

        // The LinkedHashSet keeps chain order while dropping repeated lines, so two causes that
        // produce the same text appear once.
        LinkedHashSet messages = new LinkedHashSet();
        messages.add(getMessageForException(t));
        Throwable cause = t.getCause();
        while (cause != null) {
            messages.add(spacer + "Caused by: " + getMessageForException(cause));
            cause = cause.getCause();
        }

        StringBuilder collapsedMsgBuf = new StringBuilder(128);
        Iterator iter = messages.iterator();
        String msg = null;
        while (iter.hasNext()) {
            msg = (String)iter.next();
            if (msg.length() > wrapAfter) {
                int start;
                String subStr;
                String msgPart;
                // Breaks at the first space at or after wrapAfter, then at the first space more
                // than wrapAfter characters past the previous break; each piece is right-trimmed
                // and followed by delim and three spacers, and later pieces keep their leading
                // space. Example: wrapAfter 10 and "aaaa bbbb cccc dddd" break at index 14, giving
                // "aaaa bbbb cccc", delim, nine spaces with the default spacer, then " dddd".
                int space = msg.indexOf(' ', wrapAfter);
                // With no space at or after wrapAfter, the long line is kept whole.
                if (space < 0) {
                    collapsedMsgBuf.append(msg);
                } else {
                    StringBuilder subBuf = new StringBuilder(256);
                    start = 0;
                    while (space >= 0) {
                        msgPart = trimTrailing(msg.substring(start, space), WHITE_SPACE);
                        if (msgPart.length() > 0) {
                            subBuf.append(msgPart);
                            subBuf.append(delim).append(spacer).append(spacer).append(spacer);
                        }
                        start = space;
                        space = msg.indexOf(' ', start + wrapAfter + 1);
                    }

                    msgPart = trimTrailing(msg.substring(start), WHITE_SPACE);
                    if (msgPart.length() > 0) {
                        subBuf.append(msgPart);
                    }
                    // When the last piece is blank, this trim removes the delim and spacers left
                    // after the previous piece, provided both are whitespace.
                    subStr = trimTrailing(subBuf.toString(), WHITE_SPACE);
                    if (subStr.length() > 0) {
                        collapsedMsgBuf.append(subStr);
                    }
                }
            } else {
                collapsedMsgBuf.append(msg);
            }
            if (iter.hasNext()) {
                collapsedMsgBuf.append(delim);
            }
        }

        return collapsedMsgBuf.toString();
    }

    public static String buildCollapsedExceptionMessage(Throwable t, String spacer, String delim) {
        return buildCollapsedExceptionMessage(t, spacer, delim, 10000);
    }

    /**
     * Smallest power of two not below value, starting from 1; e.g. 100 gives 128, 64 gives 64, and
     * 0 or negatives give 1.
     */
    public static int computeNextPowerOfTwo(int value) {
        int capacity = 1;
        while (capacity < value) {
            capacity = capacity << 1;
        }
        return capacity;
    }

    public static long computeHashMapSize(int hashMapSize) {
        return computeHashSize(92, hashMapSize);
    }

    public static long computeHashSetSize(int hashSetSize) {
        return computeHashSize(108, hashSetSize);
    }

    /**
     * Example: computeHashMapSize(100) has power 128, so 92 + 4 * 128 + 28 * 100 = 3404.
     */
    private static long computeHashSize(long baseSize, int hashSize) {
        int power = computeNextPowerOfTwo(hashSize);

        // ref[] size + hash.size * Entry.size
        return baseSize + (4L * power) + (28L * hashSize);
    }

    /**
     * Example: "abc" gives 42 + 2 * 3 = 48.
     */
    public static long computeStringSize(String string) {
        return 42 + 2L * string.length();
    }

    /**
     * Lengths up to 10 come from the table, rising by 8 for each pair of lengths; from 11 upward
     * the result is 16 + 4 * length, e.g. 20 gives 96.
     */
    public static long computeObjectArraySize(int arrayLength) {
        switch (arrayLength) {
        case 0:
        case 1:
            return 16L;
        case 2:
        case 3:
            return 24L;
        case 4:
        case 5:
            return 32L;
        case 6:
        case 7:
            return 40L;
        case 8:
        case 9:
            return 48L;
        case 10:
            return 56L;
        default:
            return 16 + (4L * arrayLength);
        }
    }

    public static long computeDataPointSize() {
        return 24L;
    }

    /**
     * Throws a new exception of the same class as cause carrying message: the public (String,
     * Throwable) constructor is preferred so cause is chained, otherwise the public (String)
     * constructor gets message plus the collapsed cause text. If neither can be used, the error is
     * logged and a RuntimeException wrapping cause is thrown; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    public static void throwSimilarAsWrapper(String message, Throwable cause) {
        Class causeClazz = cause.getClass();

        Constructor constr = null;
        boolean supportsChain = false;
        try {
            constr = causeClazz.getConstructor(String.class, Throwable.class);
            supportsChain = true;
        } catch (Exception ex) {
        }

        Throwable wrapperEx = null;
        try {
            if (!supportsChain)
                constr = causeClazz.getConstructor(String.class);
            if (supportsChain) {
                wrapperEx = (Throwable)constr.newInstance(message, cause);
            } else {
                String modMsg = message + NEW_LINE + "   Caused by: " + buildCollapsedExceptionMessage(cause);
                wrapperEx = (Throwable)constr.newInstance(modMsg);
            }
        } catch (Throwable t) {
            logger.error("Error wrapping exception of type " + causeClazz.getName()
                    + " with similar exception", t);
            throw new RuntimeException(message, cause);
        }

        // Throw the wrapper even if it is a checked exception; otherwise fall back to a RuntimeException
        if (wrapperEx != null) {
            // Unsafe.throwException throws the wrapper as it is, so checked exceptions escape
            // without a throws clause and callers see the original exception type.
            getUnsafe().throwException(wrapperEx);
        } else {
            throw new RuntimeException(message, cause);
        }
    }

    /**
     * Prints the stack trace, causes included, into memory and returns it as text in the platform
     * default charset.
     */
    public static String captureStackTrace(Throwable throwable) {
        PrintStream ps = null;
        String stackTrace = null;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ps = new PrintStream(bs);
            throwable.printStackTrace(ps);
            stackTrace = bs.toString();
        } finally {
            if (ps != null)
                ps.close();
        }
        if (stackTrace != null)
            return stackTrace;
        else {
            return "Unable to capture the stacktrace of: " + throwable.toString();
        }
    }

    /**
     * Loads and initialises className from the one jar in a new URLClassLoader whose parent is
     * this class's loader, or the bootstrap loader when linkClassloaderToParentOfThis is false, so
     * then only bootstrap classes and the jar are visible. On success the loader stays open and is
     * handed back through classloaderCreated[0] when that array is given; on any failure it is
     * closed and the throwable rethrown.
     */
    public static Class extractClassFromJarInOwnClassloader(File jarFile, String className,
            ClassLoader[] classloaderCreated, boolean linkClassloaderToParentOfThis)
            throws IOException, ClassNotFoundException {
        if (!jarFile.isFile())
            throw new FileNotFoundException("Missing jar file: " + jarFile.getAbsolutePath());

        ClassLoader parent =
                linkClassloaderToParentOfThis ? ObjectLibrary.class.getClassLoader() : null;
        URLClassLoader cl =
                new URLClassLoader(new URL[] { jarFile.toURI().toURL() }, parent);
        Class clazz;
        try {
            // Passing true runs the class's static initialisers here, inside the try, so their
            // failures also close the loader.
            clazz = Class.forName(className, true, cl);
        } catch (Throwable t) {
            try {
                cl.close();
            } catch (Exception ex) {
            }
            throw t;
        }

        if (classloaderCreated != null)
            classloaderCreated[0] = cl;

        return clazz;
    }
}
