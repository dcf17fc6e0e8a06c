package com.evrenix.common;

import com.calsatro.common.util.ObjectWriterThread;
import com.evrenix.common.thread.ProgressHandler;
import com.evrenix.common.thread.StopSignalException;
import com.evrenix.common.thread.Stoppable;
import com.calsatro.common.util.ByteArrayInfo;
import com.calsatro.common.util.ChecksummedData;
import com.calsatro.common.util.FastByteArrayInputStream;
import com.calsatro.common.util.FastByteArrayOutputStream;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.Optional;
import java.util.Random;
import java.util.RandomAccess;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

import sun.misc.Unsafe;

/**
 * General-purpose utility methods.
 */
public class ObjectCommon {
    private final static String COLLAPSED_SPACER = "   ";
    private static final Logger lg = Logger.getLogger(ObjectCommon.class);

    /** Default spacer for anything that has a list of items slammed together. */
    public static final String DEFAULT_DELIMITER = ", ";
    /** Get the line separator, fall back to "\n". */
    public static String NEW_LINE = System.getProperty("line.separator", "\n");
    private static final String COLLAPSED_DELIMITER = NEW_LINE;
    /** The default for system buffers. */
    public static final int DEFAULT_BUFFER_SIZE = 4 * 1024;
    /** The default for network buffers. */
    public static final int DEFAULT_NET_BUFFER_SIZE = 2 * 1024;
    /** Whitespace characters. */
    public static final char[] WHITE_SPACE = { ' ', '\t', '\n', '\r', '\f' };
    private static final int CAP_OFFSET = 'A' - 'a';
    private static final Random _rng = new Random();

    private static final Object LOCK_TIME_GENERATOR = new Object();
    private static Unsafe _theUnsafe;

    /**
     * Check for XStream, if we can instantiate a class there we can use it. The reflection stuff looks ugly
     * but at least we get to support it without a dependency.
     */
    private static Class<?> ceClazz;
    private static Method ceShortMsgMeth;
    private static boolean XSTREAM_PRESENT;

    // Catch exceptions and continue gracefully if we do not have XStream on the classpath or if
    // we run into any problems due to class not being in the correct version.
    static {
        try {
            ceClazz = Class.forName("com.thoughtworks.xstream.converters.ConversionException");
            ceShortMsgMeth = ceClazz.getMethod("getShortMessage");

            XSTREAM_PRESENT = true;
        } catch (Exception ex) {
            XSTREAM_PRESENT =false;
        }
    }

    /**
     * Uses serialization to deep clone the provided object. This may be slow, but it still seems like the most reliable
     * way to do it. NOTE: Transient fields, or fields not restored by a custom readObject method, can be lost.
     * @param <S> extends java.io.Serializable - The type that will be returned.
     * @param obj to clone.
     * @return a deep clone.
     */
    public static final <S extends Serializable> S deepCloneUsingSerialization(final S obj) {
        // Get a byte representation of the object, without unnecessary byte copies.
        final ByteArrayInfo byteInfo = fastConvertToByteArrayUsingSerialization(obj);
        return fastConvertFromByteArrayUsingSerialization(byteInfo);
    }

    /**
     * Converts the object, using serialization, to a Base64 encoded String so that it can be sent via e-mail,
     * a text file, or to a network connection.
     * @param obj to convert to an encoded String.
     * @return an encoded string representation of the object.
     */
    public static final String convertToEncodedStringUsingSerialization(final Serializable obj) {
        final byte[] buf = convertToByteArrayUsingSerialization(obj);
        return base64EncodeBytes(buf);
    }

    /**
     * Converts the encoded String, using de-serialization, back into the original object.
     * @param str to convert to an object.
     * @return the object specified by the string.
     */
    public static final Serializable convertFromEncodedStringUsingSerialization(final String str) {
        final byte[] buf = base64DecodeString(str);
        return convertFromByteArrayUsingSerialization(buf);
    }

    /**
     * Converts the object to a byte array using a ByteArrayOutputStream.
     * @param obj to convert to a byte array.
     * @return a byte array representation of the object.
     */
    public static final byte[] convertToByteArrayUsingSerialization(final Serializable obj) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
            } finally {
                if (oos != null) {
                    oos.close();
                }
            }

            return baos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Unable to serialize object: " + obj.getClass().getName(), e);
        }
    }

    /**
     * Converts the object to a fast byte array, this uses a FastByteArrayOutputStream so that it can grow to
     * accommodate large objects and then view the contents as an array without extra copies.
     * @param obj to convert to a byte array.
     * @return a byte array representation of the object.
     */
    public static final ByteArrayInfo fastConvertToByteArrayUsingSerialization(final Serializable obj) {
        try {
            final FastByteArrayOutputStream baos = new FastByteArrayOutputStream(DEFAULT_BUFFER_SIZE, 2.0);
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
            } finally {
                if (oos != null) {
                    oos.close();
                }
            }

            return baos.viewAsByteInfo();
        } catch (Exception e) {
            throw new RuntimeException("Unable to serialize object: " + obj.getClass().getName(), e);
        }
    }

    /**
     * Converts the bytes, using de-serialization (reflection), back into the original object.
     * @param buf to convert to an object.
     * @return the object specified by the byte array.
     */
    public static final <S extends Serializable> S convertFromByteArrayUsingSerialization(final byte[] buf) {
        try {
            Serializable newObj = null;
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(buf));
                newObj = (Serializable) ois.readObject();
            } finally {
                if (ois != null) {
                    ois.close();
                }
            }

            final S castObj = (S) newObj;
            return castObj;
        } catch (Exception e) {
            throw new RuntimeException("Unable to deserialize object!", e);
        }
    }

    /**
     * Converts the byteInfo, using de-serialization (reflection), back into the original object. This version
     * avoids explicitly copying each byte into a new buffer before conversion.
     * @param byteInfo to convert to an object.
     * @return the object specified by the byte array.
     */
    public static final <S extends Serializable> S fastConvertFromByteArrayUsingSerialization(final ByteArrayInfo byteInfo) {
        try {
            Serializable newObj = null;
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FastByteArrayInputStream(byteInfo.getBytes(), 0, byteInfo.getLength()));
                newObj = (Serializable) ois.readObject();
            } finally {
                if (ois != null) {
                    ois.close();
                }
            }

            final S castObj = (S) newObj;
            return castObj;
        } catch (Exception e) {
            throw new RuntimeException("Unable to deserialize object!", e);
        }
    }


    /**
     * Pipe bytes from source into destination.
     * @param source - Source of data.
     * @param dest - Target of data.
     * @param bufferSize - Buffer size to use when writing.
     * @param closeStreams. Will close the specified streams if true.
     * @return the total number of bytes that were successfully piped into dest.
     * @throws IOException if either stream can't be read or written.
     */
    public static final long pipeStreams(InputStream source, OutputStream dest, int bufferSize, boolean closeStreams) throws IOException {
        try {
            return pipeStreams(source, dest, bufferSize, closeStreams, Long.MAX_VALUE, null);
        } catch (StopSignalException sse) {
            throw new UnsupportedOperationException("No stopper provided, should never throw with this cause", sse);
        }
    }

    /**
     * Pipe bytes from source into destination.
     * @param source - Source of data.
     * @param dest - Target of data.
     * @param bufferSize - Buffer size to use when writing.
     * @param closeStreams. Will close the specified streams if true, be sure to read the close contract of each stream before using true.
     * @param maxBytesToPipe. The max amount of data to pipe, Long.MAX_VALUE indicates that all bytes will be piped.
     * @return number of bytes piped from source to dest.
     * @throws IOException if either stream can't be read or written.
     */
    public static final long pipeStreams(final InputStream source, final OutputStream dest, final int bufferSize, final boolean closeStreams, final long maxBytesToPipe) throws IOException {
        try {
            return pipeStreams(source, dest, bufferSize, closeStreams, maxBytesToPipe, null);
        } catch (StopSignalException sse) {
            throw new UnsupportedOperationException("No stopper provided, should never throw with this cause", sse);
        }
        
    }

    /**
     * Pipe bytes from source into destination.
     * @param source - Source of data.
     * @param dest - Target of data.
     * @param bufferSize - Buffer size to use when writing.
     * @param closeStreams. Will close the specified streams if true, be sure to read the close contract of each stream before using true.
     * @param stopper can be set so the calling thread of this method can be stopped. Throws an exception if the stopper passed in indicates that the thread should stop.
     * @return number of bytes piped from source to dest.
     * @throws IOException if either stream can't be read or written.
     */
    public static final long pipeStreams(final InputStream source, final OutputStream dest, final int bufferSize, final boolean closeStreams, final Stoppable stopper) throws IOException, StopSignalException {
        return pipeStreams(source, dest, bufferSize, closeStreams, Long.MAX_VALUE, stopper);
    }

    /**
     * Pipe bytes from source into destination.
     * @param source - Source of data.
     * @param dest - Target of data.
     * @param bufferSize - Buffer size to use when writing.
     * @param closeStreams. Will close the specified streams if true, be sure to read the close contract of each stream before using true.
     * @param maxBytesToPipe. The max amount of data to pipe, Long.MAX_VALUE indicates that all bytes will be piped.
     * @param stopper can be set so the calling thread of this method can be stopped. Throws an exception if the stopper passed in indicates that the thread should stop.
     * @return number of bytes piped from source to dest.
     * @throws IOException if either stream can't be read or written.
     */
    public static final long pipeStreams(final InputStream source, final OutputStream dest, final int bufferSize, final boolean closeStreams, final long maxBytesToPipe, final Stoppable stopper) throws IOException, StopSignalException {
        return pipeStreams(source, dest, bufferSize, closeStreams, maxBytesToPipe, stopper, null);
    }

    /**
     * Pipe bytes from source into destination.
     * @param source - Source of data.
     * @param dest - Target of data.
     * @param bufferSize - Buffer size to use when writing.
     * @param closeStreams. Will close the specified streams if true, be sure to read the close contract of each stream before using true.
     * @param maxBytesToPipe. The max amount of data to pipe, Long.MAX_VALUE indicates that all bytes will be piped.
     * @param stopper can be set so the calling thread of this method can be stopped. Throws an exception if the stopper passed in indicates that the thread should stop.
     * @param progressHandler receives progress updates while piping, may be null.
     * @return number of bytes piped from source to dest.
     * @throws IOException if either stream can't be read or written.
     */
    public static final long pipeStreams(final InputStream source, final OutputStream dest, int bufferSize, final boolean closeStreams, final long maxBytesToPipe, final Stoppable stopper, final ProgressHandler progressHandler) throws IOException, StopSignalException {
        int read = 0;
        long totalBytesRead = 0L;
        long left = maxBytesToPipe;
        boolean readAll = (maxBytesToPipe == Long.MAX_VALUE);

        // Track progress
        float progress = 0f;

        final DataInputStream dis = new DataInputStream(source);
        final DataOutputStream dos = new DataOutputStream(dest);
        byte[] data = new byte[bufferSize];

        // Check the stopper on each iteration.
        final boolean hasStopper = (stopper != null);

        // Provide liveness on the progress
        long lastProgressOnReadAll = 0L;
        if (readAll) {
            lastProgressOnReadAll = System.currentTimeMillis();
        }

        boolean notStopped = true;
        try {
            while (read > -1 & totalBytesRead < maxBytesToPipe & (hasStopper ? (notStopped = stopper.isAlive()) : true)) {
                if (!readAll) {
                    left = maxBytesToPipe - totalBytesRead;

                    // Read as much as possible, but do not read beyond the number desired.
                    if (left < bufferSize) {
                        bufferSize = (int) left;
                    }

                    // Update progress
                    progress = (float) totalBytesRead / maxBytesToPipe;

                    if (progressHandler != null) {
                        try {
                            progressHandler.updateProgress(progress, 1.0);
                        } catch (Exception ex) {
                            lg.warn("Error propagating progress to listener: " + progress, ex);
                        }
                    }
                } else if (progressHandler != null) {
                    final long now = System.currentTimeMillis();

                    // Update every second or so if there's an active handler
                    if ((now - lastProgressOnReadAll) > 1000L) // 1K millis = 1 sec
                    {
                        lastProgressOnReadAll = now;

                        try {
                            progressHandler.updateProgress(0.05, 1.0);
                        } catch (Exception ex) {
                            lg.warn("Error propagating progress to listener: " + progress, ex);
                        }
                    }
                }

                read = dis.read(data, 0, bufferSize);
                if (read > 0) {
                    totalBytesRead += read;
                    dos.write(data, 0, read);
                }
            }

            // force anything in there out and into wherever the underlying stream was being written to
            dos.flush();
        } finally {
            // pass in true to indicate that the stream needs to be close, be sure to read
            // the InputStream close() method contract before using true.
            if (closeStreams) {
                try {
                    if (dis != null) dis.close();
                } catch (Exception e) {
                }

                try {
                    if (dos != null) dos.close();
                } catch (Exception e) {
                }
            }

            data = null;
        }

        if (hasStopper && !notStopped) {
            throw new StopSignalException("hasStopper && !notStopped");
        }

        return totalBytesRead;
    }

    /**
     * Pipe all character data from source into destination.
     * @param source      - Source of data.
     * @param dest        - Target of data.
     * @param bufferSize  - Buffer size to use when writing.
     * @param closeStreams. Will close the specified streams if true, be sure to read the close contract of each stream before using true.
     * @throws IOException if either stream can't be read or written.
     */
    public static final void pipeReaderToWriter(final Reader source, final Writer dest, final int bufferSize, final boolean closeStreams) throws IOException {
        pipeReaderToWriter(source, dest, bufferSize, closeStreams, Long.MAX_VALUE, -1);
    }

    /**
     * Pipe character data from source into destination.
     * @param source      - Source of data.
     * @param dest        - Target of data.
     * @param bufferSize  - Buffer size to use when writing.
     * @param closeStreams. Will close the specified streams if true, be sure to read the close contract of each stream before using true.
     * @param maxCharsToPipe. The max amount of data to pipe, Long.MAX_VALUE indicates that all characters will be piped.
     * @param stopAfterMillisOfWaiting. The max amount of time to wait in milliseconds before we give up waiting for data, zero or less to never give up.
     * @throws IOException if either stream can't be read or written.
     */
    public static final void pipeReaderToWriter(final Reader source, final Writer dest, int bufferSize, final boolean closeStreams, final long maxCharsToPipe, final long stopAfterMillisOfWaiting) throws IOException {
        int read = 0;
        char[] data = new char[bufferSize];
        long totalBytesRead = 0L;
        long left = maxCharsToPipe;
        boolean readAll = (maxCharsToPipe == Long.MAX_VALUE);
        long amountWaitedForData = 0L;

        boolean timedOut = false;

        try {
            while ((read > -1) && (totalBytesRead < maxCharsToPipe)) {
                if (!readAll) {
                    left = maxCharsToPipe - totalBytesRead;

                    // Read as much as possible, but do not read beyond the number desired.
                    if (left < bufferSize) {
                        bufferSize = (int) left;
                    }
                }

                timedOut = false;
                amountWaitedForData = 0L;

                if (stopAfterMillisOfWaiting > 0) {
                    while (source.ready() == false) {
                        final long before = System.nanoTime();

                        // Sleep for two milliseconds.
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while waiting for data");
                        }

                        final long after = System.nanoTime();
                        amountWaitedForData += (after - before);
                        final long amountWaitedInMillis = (long) (amountWaitedForData / 1e6);

                        if (amountWaitedInMillis < stopAfterMillisOfWaiting) {
                            continue;
                        } else {
                            // Too long to wait.
                            timedOut = true;
                            break;
                        }
                    }
                }

                if (timedOut) return;

                read = source.read(data, 0, bufferSize);
                if (read > -1) {
                    totalBytesRead += read;
                    dest.write(data, 0, read);
                }
            }
        } finally {
            // pass in true to indicate that the stream needs to be close, be sure to read
            // the InputStream close() method contract before using true.
            if (closeStreams) {
                try {
                    if (source != null) source.close();
                } catch (Exception e) {
                }

                try {
                    if (dest != null) dest.close();
                } catch (Exception e) {
                }
            }

            data = null;
        }
    }

    /**
     * Compresses data using GZIP.
     * @param data to compress.
     */
    public static final byte[] gzipData(final byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        GZIPOutputStream gzos = null;
        try {
            gzos = new GZIPOutputStream(baos, DEFAULT_BUFFER_SIZE);
            gzos.write(data);
        } finally {
            if (gzos != null) {
                gzos.close();
            }
        }

        byte[] zipped = baos.toByteArray();
        baos = null;
        gzos = null;

        return zipped;
    }

    /**
     * Serializes an object and compresses the result using GZIP.
     * @param serializable to compress.
     */
    public static final byte[] gzipObject(final Serializable serializable) throws IOException, ClassNotFoundException {
        final ByteArrayInfo data = fastConvertToByteArrayUsingSerialization(serializable);
        final ByteArrayInfo zippedData = fastGzipData(data);

        // Track min allocations.
        final byte[] zippedBytes = zippedData.getBytes();
        final int zippedLen = zippedData.getLength();

        if (zippedBytes.length != zippedLen) {
            final byte[] newbuf = new byte[zippedLen];
            System.arraycopy(zippedBytes, 0, newbuf, 0, zippedLen);
            return newbuf;
        } else {
            return zippedBytes;
        }
    }

    /**
     * Compresses data using GZIP without copying the result into a new array.
     * @param dataInfo to compress.
     */
    public static final ByteArrayInfo fastGzipData(final ByteArrayInfo dataInfo) throws IOException {
        final int infoLen = dataInfo.getLength();
        // assume that we can compress the data by half
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream((int) (infoLen * 0.5), 1.33);
        GZIPOutputStream gzos = null;
        try {
            gzos = new GZIPOutputStream(baos, DEFAULT_BUFFER_SIZE);
            gzos.write(dataInfo.getBytes(), 0, infoLen);
        } finally {
            if (gzos != null) {
                gzos.close();
            }
        }

        final ByteArrayInfo zipped = baos.viewAsByteInfo();
        baos = null;
        gzos = null;

        return zipped;
    }

    /**
     * Uncompresses GZIP data.
     * @param compressedData to uncompress.
     */
    public static final byte[] gunzipData(byte[] compressedData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
        GZIPInputStream gzis = null;
        ByteArrayOutputStream baos = null;
        try {
            gzis = new GZIPInputStream(bais, DEFAULT_BUFFER_SIZE);
            baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
            
            pipeStreams(gzis, baos, DEFAULT_BUFFER_SIZE, true);
        } finally {
            gzis = null;
            bais = null;
        }

        byte[] data = baos.toByteArray();
        baos = null;
        
        return data;
    }

    /**
     * Uncompresses GZIP data without copying the result into a new array.
     * @param compressedData to uncompress.
     */
    public static final ByteArrayInfo fastGunzipData(byte[] compressedData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
        GZIPInputStream gzis = null;
        FastByteArrayOutputStream baos = null;
        try {
            gzis = new GZIPInputStream(bais, DEFAULT_BUFFER_SIZE);
            // start at the compressed size and grow by 1.33 as needed
            baos = new FastByteArrayOutputStream(compressedData.length, 1.33);
            pipeStreams(gzis, baos, DEFAULT_BUFFER_SIZE, true);
        } finally {
            gzis = null;
            bais = null;
        }

        final ByteArrayInfo dataInfo = baos.viewAsByteInfo();
        baos = null;

        return dataInfo;
    }

    /**
     * Uncompresses GZIP data and deserializes the result.
     * @param zippedData to uncompress.
     */
    public static final Serializable gunzipObject(byte[] zippedData) throws IOException, ClassNotFoundException {
        ByteArrayInfo dataInfo = fastGunzipData(zippedData);
        zippedData = null;
        final Serializable obj = fastConvertFromByteArrayUsingSerialization(dataInfo);
        dataInfo = null;

        return obj;
    }

    /**
     * Compresses data and wraps it in a ChecksummedData so that the other side can check the
     * data integrity once the data is sent over the wire.
     * @param data to compress.
     */
    public static final ChecksummedData generateZippedData(final byte[] data) throws IOException {
        byte[] zippedData = gzipData(data);
        
        final ChecksummedData obj = new ChecksummedData(zippedData);
        zippedData = null;
        return obj;
    }

    /**
     * Serializes and compresses an object and wraps it in a ChecksummedData so that the other
     * side can check the data integrity once the data is sent over the wire.
     * @param serializable to compress.
     */
    public static final ChecksummedData generateZippedObject(final Serializable serializable) throws IOException {
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream(
                DEFAULT_BUFFER_SIZE, 1.5);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new GZIPOutputStream(baos,
                    DEFAULT_BUFFER_SIZE));
            oos.writeObject(serializable);
        } finally {
            if (oos != null) {
                oos.close();
            }
        }

        ByteArrayInfo zippedData = baos.viewAsByteInfo();
        // not needed any longer
        baos = null;
        oos = null;

        final ChecksummedData obj;

        // Minimize byte size allocations
        final byte[] zippedBytes = zippedData.getBytes();
        final int zippedLen = zippedData.getLength();

        if (zippedBytes.length != zippedLen) {
            final byte[] newbuf = new byte[zippedLen];
            System.arraycopy(zippedBytes, 0, newbuf, 0, zippedLen);
            zippedData = null;
            obj = new ChecksummedData(newbuf);
        } else {
            obj = new ChecksummedData(zippedBytes);
        }

        // more cleanup
        zippedData = null;

        return obj;
    }

    /**
     * Decompresses data that was compressed using generateZippedData.
     * @param checksummedData to decompress.
     */
    public static final byte[] decodeZippedData(ChecksummedData checksummedData) throws Exception {
        byte[] zippedData = checksummedData.getData();

        final byte[] data = gunzipData(zippedData);

        zippedData = null;

        return data;
    }

    /**
     * Decompresses data that was compressed using generateZippedObject and then deserializes it.
     * @param checksummedData to decompress.
     */
    public static final Serializable decodeZippedObject(final ChecksummedData checksummedData) throws Exception {
        final byte[] zippedData = checksummedData.getData();

        ObjectInputStream ois = null;
        Serializable newObj = null;

        try {
            ois = new ObjectInputStream(new GZIPInputStream(
                    new ByteArrayInputStream(zippedData),
                    DEFAULT_BUFFER_SIZE));

            newObj = (Serializable) ois.readObject();
        } finally {
            if (ois != null) {
                ois.close();
            }
        }

        // Cleanup
        ois = null;

        return newObj;
     }

    /**
     * Cheap obfuscation through Blowfish encryption with a fixed key. NOTE: Not meant to be a security
     * mechanism, just to prevent casual reading.
     * @param clearText text to encrypt.
     * @param hexEncode will encode the data as hex if true, Base64 otherwise.
     */
    public static final String encodeText(final String clearText, final boolean hexEncode) throws Exception {
        final SecretKeySpec skeySpec = new SecretKeySpec("CHANGE_ME_KEY".getBytes(), "Blowfish");
        final Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        final byte[] encrypted = cipher.doFinal(clearText.getBytes());

        if (hexEncode) {
            return hexEncodeBytes(encrypted);
        } else {
            return base64EncodeBytes(encrypted);
        }
    }

    /**
     * Decodes text into plain text. This will only work if the text
     * was encoded using the encodeText() method above.
     * @param encodedText text to decrypt.
     * @param wasHexEncoded true if the text was hex encoded.
     */
    public static final String decodeText(final String encodedText, final boolean wasHexEncoded) throws Exception {
        final byte[] encrypted;
        if (wasHexEncoded) {
            encrypted = hexDecodeString(encodedText);
        } else {
            encrypted = base64DecodeString(encodedText);
        }

        final SecretKeySpec skeySpec = new SecretKeySpec("CHANGE_ME_KEY".getBytes(), "Blowfish");
        final Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        final byte[] decoded = cipher.doFinal(encrypted);
        return new String(decoded);
    }

    /**
     * Compute a digest from data in an InputStream, the stream is not reset
     * or closed.
     * @param inputStream the non-null input stream to read from.
     * @param digest the message digest to update.
     * @param bytesDigested should have room for one long representing the number
     * of bytes digested, null to ignore.
     * @return the Base64 encoded digest.
     * @exception IOException if the stream can't be read.
     */
    protected static final String digestStream(final InputStream inputStream, final MessageDigest digest, final long[] bytesDigested) throws IOException {
        /*
         * The inputStream is managed by the calling method.
         */
        long numBytesDigested = 0L;
        final int bufLen = 512;
        final byte[] buf = new byte[bufLen];

        int numBytesRead;
        while ((numBytesRead = inputStream.read(buf, 0, bufLen)) != -1) {
            digest.update(buf, 0, numBytesRead);
            numBytesDigested += numBytesRead;
        }

        if (bytesDigested != null) bytesDigested[0] = numBytesDigested;

        return base64EncodeBytes(digest.digest());
    }

    /**
     * Compute a md5 hashcode from the serialized form of an object.
     * @param object to digest.
     * @param byteLen should have room for one long representing the number of bytes digested, null to ignore.
     * @throws IOException if the object could not be serialized.
     */
    public static final String md5Object(final Serializable object, final long[] byteLen) throws IOException {
        MessageDigest md5Digest = null;

        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Unable to compute MD5", nsae);
        }

        final PipedInputStream pis = new PipedInputStream();
        final ObjectOutputStream oos = new ObjectOutputStream(new PipedOutputStream(pis));
        final ObjectWriterThread writer = new ObjectWriterThread("md5Object.writer", oos, object);
        writer.start();

        try {
            final String md5 = digestStream(pis, md5Digest, byteLen);

            // cleanup
            try {
                writer.join();
            } catch (Exception innerException) {
                /*Can be ignored/no action necessary*/
            }

            // Check for exceptions raised by the writer thread.
            final IOException writerErr = writer.getErr();
            if (writerErr != null) {
                throw writerErr;
            }

            return md5;
        } finally {
            pis.close();
        }
    }

    /**
     * Compute a Base64 encoded md5 hashcode from data.
     * @param data to digest.
     */
    public static final String md5Data(final byte[] data) {
        final MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(data);

            return base64EncodeBytes(md5.digest());
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Unable to compute MD5", nsae);
        }
    }

    /**
     * Compute a Base64 encoded sha256 hashcode from data.
     * @param data
     */
    public static final String sha256Data(final byte[] data) {
        final MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
            sha.update(data);

            return base64EncodeBytes(sha.digest());
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Unable to compute SHA-256", nsae);
        }
    }

    /**
     * CRC32 checksum of the data, with the data length mixed in.
     */
    public static final long checksumValueCRC32(final byte[] data) {
        if (data == null) throw new RuntimeException("Null data array passed in");
        final CRC32 checksum = new CRC32();
        checksum.update(data);
        // The length is added to make collisions less likely.
        checksum.update(Integer.toString(data.length).getBytes());
        return checksum.getValue();
    }

    /**
     * Performs a conversion of the byte array to a chunked String encoded with Base 64.
     * @param data to convert to a String.
     * @return a Base64 encoded String representation of the data.
     */
    public static final String base64EncodeBytes(final byte[] data) {
        return new String(new String(Base64.encodeBase64(data, true)).trim());
    }

    /**
     * Decodes the Base 64 encoded String to a byte array.
     * @param base64Encoded to decode.
     * @return a decoded byte array representation of the String.
     */
    public static final byte[] base64DecodeString(final String base64Encoded) {
        return Base64.decodeBase64(base64Encoded.getBytes());
    }

    /**
     * Encodes the byte array as a hex String.
     * @param data the byte array to encode.
     * @return a String representation of the byte array.
     */
    public static final String hexEncodeBytes(final byte[] data) {
        return new String(new String(Hex.encodeHex(data)).trim());
    }

    public static final byte[] hexDecodeString(final String hexEncoded) {
        try {
            return Hex.decodeHex(hexEncoded.toCharArray());
        } catch (Exception e) {
            throw new RuntimeException("Unable to decode Hex encoded String.", e);
        }
    }

    /**
     * Removes the elements specified at the indexes in indexesToKill and 
     * returns the result in an ArrayList.
     * @param population
     * @param indexesToKill need not be ordered
     * @return
     */
    public static <T> ArrayList<T> buildSurvivorList(final List<T> population, final int[] indexesToKill) {
        int index = 0;
        final int census = population.size();
        final LinkedHashMap<Integer, T> mapPopulation = new LinkedHashMap<Integer, T>(census);
        for (T pop : population) {
            mapPopulation.put(new Integer(index++), pop);
        }

        for (int i = 0; i < indexesToKill.length; i++) {
            mapPopulation.remove(new Integer(indexesToKill[i]));
        }

        return new ArrayList<T>(mapPopulation.values());
    }

    public static String formatList(final List<?> items, final String delimiter) {
        // Rough capacity estimate
        final int num = items.size();
        final StringBuilder col = new StringBuilder(num * 25);

        // Use faster RandomAccess access for any array-backed lists.
        if (items instanceof RandomAccess) {
            for (int i = 0; i < num; i++) {
                col.append(items.get(i));
                if (i < num - 1) col.append(delimiter);
            }
        } else {
            for (Iterator<?> i = items.iterator(); i.hasNext();) {
                col.append(i.next().toString());
                if (i.hasNext()) col.append(delimiter);
            }
        }

        // Convert to string
        final String output = new String(col);
        return output;
    }

    public static String formatList(final List<?> items) {
        return formatList(items, ", ");
    }

    public static String formatCollection(final Collection<?> items){
        return formatCollection(items, DEFAULT_DELIMITER);
    }

    /** Convert a collection of objects to a string, items separated by the delimiter. */
    public static String formatCollection(final Collection<?> items, final String delimiter) {
        // Random access lists are handled by formatList.
        if (items instanceof List && items instanceof RandomAccess) {
            return formatList((List) items, delimiter);
        }

        final int num = items.size();
        final StringBuilder col = new StringBuilder(num * 25);

        for (Iterator<?> i = items.iterator(); i.hasNext();) {
            col.append(i.next().toString());
            if (i.hasNext()) col.append(delimiter);
        }

        // Convert to string
        final String output = new String(col);
        return output;
    }

    public static String formatArray(final Object[] items, final String delimiter) {
        final int num = items.length;
        final StringBuilder col = new StringBuilder(num * 25);

        for (int i = 0; i < num; i++) {
            if (i != 0) col.append(delimiter);
            col.append(items[i].toString());
        }

        // Convert to string
        final String output = new String(col);
        return output;
    }

    /** Converts a string to a list of trimmed tokens, delimited by any occurrence of a character in delim. */
    public static ArrayList<String> buildArray(final String strConvert, final String delim) {
        final ArrayList<String> path = new ArrayList<String>();

        StringTokenizer tok = new StringTokenizer(strConvert, delim, false);
        while (tok.hasMoreElements()) {
            path.add(new String(tok.nextToken().trim()));
        }

        path.trimToSize();
        return path;
    }

    public static String formatPoint(final Point p) {
        final StringBuilder f = new StringBuilder();
        f.append('[').append(p.x).append(',').append(p.y).append(']');
        return f.toString();
    }

    public static <K, V> String formatMap(final Map<K, V> map, final String delimiter, final boolean quoteKeysAndValues) {
        final StringBuilder mapBuf = new StringBuilder();
        for (Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<K, V> entry = iter.next();
            if (quoteKeysAndValues) mapBuf.append("'");
            mapBuf.append(entry.getKey().toString());
            if (quoteKeysAndValues) mapBuf.append("'");
            mapBuf.append(" = ");
            if (quoteKeysAndValues) mapBuf.append("'");
            mapBuf.append(entry.getValue().toString());
            if (quoteKeysAndValues) mapBuf.append("'");
            if (iter.hasNext()) mapBuf.append(delimiter);
        }

        return new String(mapBuf);
    }

    /** Create a random letter. */
    public static char generateRandomChar() {
        char rnd = (char) (_rng.nextInt(26) + 'A');
        if (_rng.nextBoolean()) {
            rnd += 32; // +lowercase
        }
        return rnd;
    }

    /** Create a string of random letters of the given length. */
    public static String generateRandomString(final int length) {
        final char[] ch = new char[length];
        for (int i = 0; i < length; i++) {
            ch[i] = generateRandomChar();
        }
        return new String(ch);
    }

    /** Convert the primitive to objects so the Arrays.asList method will accept it.  */
    public static Boolean[] asObjectArray(final boolean[] primitiveArray) {
        final int size = primitiveArray.length;
        final Boolean[] objArray = new Boolean[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Boolean(primitiveArray[i]);
        }
        return objArray;
    }

    /** Convert the primitive to objects so the Arrays.asList method will accept it.  */
    public static Byte[] asObjectArray(final byte[] primitiveArray) {
        final int size = primitiveArray.length;
        final Byte[] objArray = new Byte[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Byte(primitiveArray[i]);
        }
        return objArray;
    }

    /** Convert the primitive to objects so the Arrays.asList method will accept it.  */
    public static Character[] asObjectArray(final char[] primitiveArray) {
        final int size = primitiveArray.length;
        final Character[] objArray = new Character[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Character(primitiveArray[i]);
        }
        return objArray;
    }

    /** Convert the primitive to objects so the Arrays.asList method will accept it.  */
    public static Short[] asObjectArray(final short[] primitiveArray) {
        final int size = primitiveArray.length;
        final Short[] objArray = new Short[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Short(primitiveArray[i]);
        }
        return objArray;
    }

    /**
     * Convert the primitive to objects so the Arrays.asList method will accept it.
     */
    public static Integer[] asObjectArray(final int[] primitiveArray) {
        final int size = primitiveArray.length;
        final Integer[] objArray = new Integer[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Integer(primitiveArray[i]);
        }
        return objArray;
    }

    /** Convert the primitive to objects so the Arrays.asList method will accept it.  */
    public static Float[] asObjectArray(final float[] primitiveArray) {
        final int size = primitiveArray.length;
        final Float[] objArray = new Float[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Float(primitiveArray[i]);
        }
        return objArray;
    }

    /** Convert the primitive to objects so the Arrays.asList method will accept it.  */
    public static Long[] asObjectArray(final long[] primitiveArray) {
        final int size = primitiveArray.length;
        final Long[] objArray = new Long[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Long(primitiveArray[i]);
        }
        return objArray;
    }

    /** Convert the primitive to objects so the Arrays.asList method will accept it.  */
    public static Double[] asObjectArray(final double[] primitiveArray) {
        final int size = primitiveArray.length;
        final Double[] objArray = new Double[size];
        for (int i = 0; i < size; i++) {
            objArray[i] = new Double(primitiveArray[i]);
        }
        return objArray;
    }

    public static List<Boolean> asList(final boolean[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    public static List<Byte> asList(final byte[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    public static List<Character> asList(final char[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    public static List<Short> asList(final short[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    public static List<Integer> asList(final int[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    public static List<Float> asList(final float[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    public static List<Long> asList(final long[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    public static List<Double> asList(final double[] primitiveArray) {
        return Arrays.asList(asObjectArray(primitiveArray));
    }

    /** djb2 string hash. */
    public static long djb2(final String hashme) {
        long hash = 5381;

        final int len = hashme.length();
        for (int i = 0; i < len; i++) {
            hash = ((hash << 5) + hash) + hashme.charAt(i);
        }

        return hash;
    }

    /** sdbm string hash. */
    public static long sdbm(final String hashme) {
        long hash = 0;

        final int len = hashme.length();
        for (int i = 0; i < len; i++) {
            int c = hashme.charAt(i);
            hash = c + (hash << 6) + (hash << 16) - hash;
        }

        return hash;
    }

    /**
     * Get class name without package.
     * @param objOrClass a Class, or an object whose class is used.
     */
    public static String getTruncatedClassName(final Object objOrClass) {
        final String fullClassName;
        if (objOrClass instanceof Class) {
            fullClassName = ((Class) objOrClass).getName();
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
     * Obtains the sun.misc.Unsafe instance via reflection. Callers should understand what they're doing with it.
     */
    public static Unsafe getUnsafe() {
        if (_theUnsafe == null) {
            try {
                final Field field = Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                _theUnsafe = (Unsafe) field.get(null);
                if (_theUnsafe == null) throw new Exception("Unable to access Unsafe instance. It's still null after direct access.");
            } catch (Exception ex) {
                throw new RuntimeException("Unable to access Unsafe instance", ex);
            }
        }

        return _theUnsafe;
    }

    /**
     * Moves the elements at the selected indices (in ascending order) from listFrom to the end of listTo,
     * keeping the remaining elements of listFrom in their order.
     */
    public static <E> void transferSelected(final List<E> listFrom, final List<E> listTo, final int[] selectedIndices) {
        // Copy out to arrays so we can do a fast rebuild of the list after updates
        final Object[] arrayFromOriginal = listFrom.toArray();
        final Object[] arrayToOriginal = listTo.toArray();

        final int delta = selectedIndices.length;
        final Object[] arrayFromNew = new Object[arrayFromOriginal.length - delta];
        final Object[] arrayToNew = new Object[arrayToOriginal.length + delta];

        // Load up start
        System.arraycopy(arrayToOriginal, 0, arrayToNew, 0, arrayToOriginal.length);

        // Move all the selected rows over to the new list and compact the old model.
        int sel = 0, from = 0, to = arrayToOriginal.length;
        boolean allSelectedMoved = (selectedIndices.length == 0);
        for (int i = 0; i < arrayFromOriginal.length; i++) {
            if ((allSelectedMoved == false) && (i == selectedIndices[sel])) {
                arrayToNew[to++] = arrayFromOriginal[i];
                if (++sel >= selectedIndices.length) allSelectedMoved = true;
            } else {
                arrayFromNew[from++] = arrayFromOriginal[i];
            }
        }

        // Update models
        listFrom.clear();
        for (int i = 0; i < arrayFromNew.length; i++) {
            @SuppressWarnings("unchecked")
            E e = (E) arrayFromNew[i];
            listFrom.add(e);
        }

        listTo.clear();
        for (int i = 0; i < arrayToNew.length; i++) {
            @SuppressWarnings("unchecked")
            E e = (E) arrayToNew[i];
            listTo.add(e);
        }
    }

    /**
     * Lookup the entry for the originalKey provided and then create a new entry with the newKey.
     * The order of the entries remains the same.
     */
    public static <K, V> void replaceAndPreserveOrder(final LinkedHashMap<K, V> map, final K originalKey, final K newKey) {
        if (originalKey == null) throw new IllegalArgumentException("originalKey is null");
        if (newKey == null) throw new IllegalArgumentException("newKey is null");
        if (!map.containsKey(originalKey)) throw new IllegalArgumentException("map does not contain originalKey");
        if (map.containsKey(newKey)) throw new IllegalArgumentException("map already contains a key that collides with newKey");

        // Grab the order of the entries so we can preserve it later.
        final Set<Map.Entry<K, V>> entries = map.entrySet();
        final int numEntries = entries.size();
        final Object[][] entryArray = new Object[numEntries][2];
        int index = 0;
        for (Map.Entry<K, V> entry : entries) {
            entryArray[index][0] = entry.getKey();
            entryArray[index][1] = entry.getValue();
            index++;
        }

        // Clear and rebuild.
        map.clear();

        boolean found = false;
        for (int i = 0; i < entryArray.length; i++) {
            @SuppressWarnings("unchecked")
            K key = (K) entryArray[i][0];
            @SuppressWarnings("unchecked")
            V value = (V) entryArray[i][1];

            if ((found == false) && (key.equals(originalKey))) {
                map.put(newKey, value);
                found = true;
            } else {
                map.put(key, value);
            }
        }
    }

    /** Simple method to port diff functionality to maps.  */
    public static <K, V> void mapDiff(final Map<K, V> oldMap, final Map<K, V> newMap, final Collection<K> added, final Collection<K> removed, final Collection<K> modified) {
        added.addAll(CollectionUtils.subtract(newMap.keySet(), oldMap.keySet()));
        removed.addAll(CollectionUtils.subtract(oldMap.keySet(), newMap.keySet()));
        for (Iterator<K> i = CollectionUtils.intersection(newMap.keySet(), oldMap.keySet()).iterator(); i.hasNext();) {
            K obj = i.next();
            if (!newMap.get(obj).equals(oldMap.get(obj))) {
                modified.add(obj);
            }
        }
    }

    private static long nextId = 1;
    private static long lastTime = System.currentTimeMillis();

    /**
     * Returns the current time in milliseconds, offset by a counter when called more than once within the
     * same millisecond. Sleeps briefly on each call to spread out the values.
     */
    public static long getUniqueCurrentTimeInMillis() {
        long currentTimeMillis;
        synchronized (LOCK_TIME_GENERATOR) {
            currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis != lastTime) {
                lastTime = currentTimeMillis;
                nextId = 1;
            } else {
                currentTimeMillis += nextId++;
            }

            try {
                Thread.sleep(2L);
            } catch (InterruptedException ex) {
            }
        }

        return currentTimeMillis;
    }

    /** Determine if the provided string is alphanumeric. */
    public static boolean isAlphaNumeric(final String s) {
        final char[] chars = s.toCharArray();

        for (int x = 0; x < chars.length; x++) {
            char c = chars[x];

            //if it's not a letter, and not a digit, fail
            if (((c < 'a') || (c > 'z')) &&
                ((c < 'A') || (c > 'Z')) &&
                ((c < '0') || (c > '9'))) {
                return false;
            }
        }
        return true;
    }

    /** Does a trim and verifies that the string is "true". */
    public static boolean isTrue(final String value) {
        return (value != null && value.trim().equalsIgnoreCase("true"));
    }

    /** Does a trim and verifies that the string is "false". */
    public static boolean isFalse(final String value) {
        return (value != null && value.trim().equalsIgnoreCase("false"));
    }

    private static boolean shouldTrim(final char c, final char[] toTrim) {
        for (int len = toTrim.length, i = 0; i < len; ++i) {
            if (toTrim[i] == c) return true;
        }
        return false;
    }

    /** Trims the provided characters from the requested ends of the string. */
    private static String doTrimLeadingAndTrailing(final String str, final char[] toTrim, final boolean trimLeading, final boolean trimTrailing) {
        final int count = str.length();
        int len = count;
        int st = 0;

        if (trimLeading) {
            while ((st < len) && ObjectCommon.shouldTrim(str.charAt(st), toTrim)) {
                st++;
            }
        }

        if (trimTrailing) {
            while ((st < len) && ObjectCommon.shouldTrim(str.charAt(len - 1), toTrim)) {
                len--;
            }
        }

        return ((st > 0) || (len < count)) ? str.substring(st, len) : str;
    }

    /** Trim characters from the left. */
    public static String trimLeading(final String str, final char[] toTrim) {
        return ObjectCommon.doTrimLeadingAndTrailing(str, toTrim, true, false);
    }

    /** Trim characters from the right. */
    public static String trimTrailing(final String str, final char[] toTrim) {
        return ObjectCommon.doTrimLeadingAndTrailing(str, toTrim, false, true);
    }

    /** Trim characters from both sides. */
    public static String trimLeadingAndTrailing(final String str, final char[] toTrim) {
        return ObjectCommon.doTrimLeadingAndTrailing(str, toTrim, true, true);
    }

    private static String getMessageForException(final Throwable t) {
        String message;

        if (t instanceof OutOfMemoryError) {
            // This is a lot more tolerable than an ugly OME message while being just as informative.
            final StringBuilder msgBuf = new StringBuilder("The application has run out of memory and may now be unstable.  Please exit the application, increase the java heap size, and try again.");
            message = t.getMessage();
            if ((message != null) && (message.trim().length() > 0)) {
                msgBuf.append(" (").append(message).append(')');
            }

            message = msgBuf.toString();
        } else if (XSTREAM_PRESENT && ceClazz.isAssignableFrom(t.getClass())) {
            try {
                message = (String) ceShortMsgMeth.invoke(t);
            } catch (Exception ex) {
                message = t.getMessage();
            }
        } else if (t instanceof ClassNotFoundException) {
            message = ClassNotFoundException.class.getName() + ": " + t.getMessage();
        } else {
            message = t.getMessage();
        }

        if ((message == null) || (message.trim().length() == 0)) message = t.getClass().getName();

        return message;
    }

    /**
     * Builds a message listing the exception and its chain of causes.
     */
    public static String buildCollapsedExceptionMessage(final Throwable t) {
        return ObjectCommon.buildCollapsedExceptionMessage(t, COLLAPSED_SPACER, COLLAPSED_DELIMITER);
    }

    /** Uses the default spacer and delimiter. */
    public static String buildCollapsedExceptionMessage(final Throwable t, final int wrapAfter) {
        return ObjectCommon.buildCollapsedExceptionMessage(t, COLLAPSED_SPACER, COLLAPSED_DELIMITER, wrapAfter);
    }

    /**
     * Builds a message listing the exception and its chain of causes.
     * @param wrapAfter (chars)
     * @return
     */
    public static String buildCollapsedExceptionMessage(final Throwable t, final String spacer, final String delim, int wrapAfter) {
        // Reality check.
        if ((wrapAfter < 1) || (wrapAfter > 10000)) wrapAfter = 10000;

        final LinkedHashSet<String> messages = new LinkedHashSet<String>();
        messages.add(ObjectCommon.getMessageForException(t));

        Throwable cause = t.getCause();
        while (cause != null) {
            messages.add(spacer + "Caused by: " + ObjectCommon.getMessageForException(cause));
            cause = cause.getCause();
        }

        return ObjectCommon.buildCollapsedMessage(messages, spacer, delim, wrapAfter);
    }

    /** Lists the messages of the exception and its causes, one per line. */
    public static String summarizeException(final Throwable t) {
        Throwable cause = t;
        final StringBuilder exceptions = new StringBuilder();

        do {
            if ((exceptions.length() > 0)) exceptions.append("\n");
            exceptions.append("* Caused by: " + ObjectCommon.getMessageForException(cause));
            cause = cause.getCause();
        } while (cause != null);

        return exceptions.toString();
    }

    /** Wraps after 10000 characters. */
    public static String buildCollapsedExceptionMessage(final Throwable t, final String spacer, final String delim) {
        return ObjectCommon.buildCollapsedExceptionMessage(t, spacer, delim, 10000);
    }

    /**
     * Collapses a single message.
     * @param message
     * @param wrapAfter (chars)
     * @return
     */
    public static String buildCollapsedMessage(final String message, final int wrapAfter) {
        if (null == message) return null;

        final LinkedHashSet<String> set = new LinkedHashSet<String>();
        set.add(message);
        return ObjectCommon.buildCollapsedMessage(set, wrapAfter);
    }

    /** Default spacer. User can use different spacer. */
    public static String buildCollapsedMessage(final LinkedHashSet<String> messages, final int wrapAfter) {
        return ObjectCommon.buildCollapsedMessage(messages, COLLAPSED_SPACER, COLLAPSED_DELIMITER, wrapAfter);
    }

    public static void slice(final StringBuilder buf, final String target, final String delim, final int wrapAfter) {
        int len = target.length();
        if (len <= wrapAfter) {
            buf.append(target);
        } else {
            for (int i = 0; i < len; i += wrapAfter) {
                int to = Math.min(i + wrapAfter, len);
                buf.append(target.substring(i, to)).append(delim);
            }
        }
    }

    /**
     * Build the message only adding the string once. Also trim at the right for cosmetic reasons.
     * wrap to make it a little more pasteable on the target platform
     */
    public static String buildCollapsedMessage(final LinkedHashSet<String> messages, final String spacer, final String delim, final int wrapAfter) {
        final StringBuilder collapsedMsgBuf = new StringBuilder(128);
        for (Iterator<String> iter = messages.iterator(); iter.hasNext();) {
            final String msg = iter.next();
            final int len = msg.length();

            // Slice off groups of chars until we exhaust the message. If there's a space near the wrap point, then split
            // near there instead of a hard split.
            if (len > wrapAfter) {

                // Have to find the space, cannot just assume that there's a space at this specific point.
                int space = msg.indexOf(' ', wrapAfter);
                if (space < 0) {
                    // Hard split
                    ObjectCommon.slice(collapsedMsgBuf, msg, delim, wrapAfter);
                } else {
                    // Soft split, in other words slice and check for another space near the margin for next time.
                    final StringBuilder subBuf = new StringBuilder(256);

                    int start = 0;
                    while (space >= 0) {
                        final String msgPart = ObjectCommon.trimTrailing(msg.substring(start, space), ObjectCommon.WHITE_SPACE);
                        if (msgPart.length() > 0) {
                            subBuf.append(msgPart).append(delim).append(spacer).append(spacer).append(spacer);
                        }

                        // Setup next iter
                        start = space;
                        space = msg.indexOf(' ', start + wrapAfter + 1);
                    }

                    // Clean up the last piece
                    final String msgPart = ObjectCommon.trimTrailing(msg.substring(start), ObjectCommon.WHITE_SPACE);
                    if (msgPart.length() > 0) {
                        ObjectCommon.slice(subBuf, msgPart, delim, wrapAfter);
                    }

                    // Slice off any trailing whitespace.
                    final String subStr = ObjectCommon.trimTrailing(subBuf.toString(), ObjectCommon.WHITE_SPACE);
                    if (subStr.length() > 0) {
                        ObjectCommon.slice(collapsedMsgBuf, subStr, delim, wrapAfter);
                    }
                }
            } else {
                collapsedMsgBuf.append(msg);
            }

            if (iter.hasNext()) collapsedMsgBuf.append(delim);
        }

        return collapsedMsgBuf.toString();
    }

    public static int computeNextPowerOfTwo(int value) {
        int capacity = 1;

        while (capacity < value) {
            capacity <<= 1;
        }

        return capacity;
    }

    /**
     * Estimate the memory held by the structure of a java.util.HashMap, not counting the keys and values.
     * @param hashMapSize number of entries.
     * @return
     */
    public static long computeHashMapSize(int hashMapSize) {
        return computeHashSize(92, hashMapSize);
    }

    public static long computeHashSetSize(int hashSetSize) {
        return computeHashSize(108, hashSetSize);
    }

   /** Base size plus the bucket table plus the per-entry cost. */
    private static long computeHashSize(long baseSize, int hashSize) {
        final int power = computeNextPowerOfTwo(hashSize);

        long size = (baseSize + (4L*power)) + (28L*hashSize);
        return size;
    }

    /** Estimate the memory held by a String. */
    public static long computeStringSize(String string) {
        long size = 42 + 2L*string.length();
        return size;
    }

    /** Estimate the memory held by an object array. */
    public static long computeObjectArraySize(int arrayLength) {
        long size;

        switch (arrayLength) {
            case 0:
            case 1:
                size = 16;
                break;
            case 2:
            case 3:
                size = 24;
                break;
            case 4:
            case 5:
                size = 32;
                break;
            case 6:
            case 7:
                size = 40;
                break;
            case 8:
            case 9:
                size = 48;
                break;
            case 10:
                size = 56;
                break;
            default:
                size = 16L + 4L*arrayLength;
        }

        return size;
    }

    public static long computeDataPointSize() {
        long size = 24;
        return size;
    }

    /**
     * Given a message and a chained exception, throw an exception of the same type as the cause
     * wrapping it. Falls back to a RuntimeException if that type can't be constructed.
     */
    public static void throwSimilarAsWrapper(final String message, final Throwable cause) {
        // Prefer a (String, Throwable) constructor so the cause can be chained, else use (String)
        // and put the cause messages into the text.
        final Class<? extends Throwable> causeClazz = cause.getClass();

        Constructor<? extends Throwable> constr = null;
        boolean supportsChain = false;
        try {
            constr = causeClazz.getConstructor(new Class[]{String.class, Throwable.class});
            supportsChain = true;
        } catch (Exception ex) {
            // Can safely ignore.
        }

        Throwable wrapperEx = null;
        try {
            if (!supportsChain) constr = causeClazz.getConstructor(new Class[]{String.class});

            if (supportsChain) {
                wrapperEx = constr.newInstance(new Object[]{message, cause});
            } else {
                final String modMsg = message + COLLAPSED_DELIMITER + COLLAPSED_SPACER
                        + "Caused by: " + ObjectCommon.buildCollapsedExceptionMessage(cause);
                wrapperEx = constr.newInstance(new Object[]{modMsg});
            }
        } catch (Throwable t) {
            lg.error("Error wrapping exception of type " + causeClazz.getName() + " with similar exception", t);

            // Fall back to a generic exception with the supplied message and cause.
            throw new RuntimeException(message, cause);
        }

        // Throw the wrapper even if it is a checked exception.
        if (wrapperEx != null) {
            ObjectCommon.getUnsafe().throwException(wrapperEx);
        } else {
            throw new RuntimeException(message, cause);
        }
    }

    /**
     * Returns the printed stack trace of the throwable as a String.
     * @param throwable
     * @return
     */
    public static String captureStackTrace(final Throwable throwable) {
        PrintStream ps = null;
        String stackTrace = null;
        try {
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ps = new PrintStream(bs);
            throwable.printStackTrace(ps);
            stackTrace = bs.toString();
        } finally {
            if (ps != null) ps.close();
        }

        // If the string didn't populate then fall to standard behavior.
        return (stackTrace != null) ? stackTrace : "Unable to capture the stacktrace of: " + throwable.toString();
    }

    /**
     * Loads and initializes a class from a jar file in a new URLClassLoader.
     * @param jarFile
     * @param className
     * @param classloaderCreated receives the created classloader, null to ignore.
     * @param linkClassloaderToParentOfThis uses this class's classloader as parent if true, none otherwise.
     * @throws IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static Class<?> extractClassFromJarInOwnClassloader(final File jarFile, final String className, final ClassLoader[] classloaderCreated, final boolean linkClassloaderToParentOfThis) throws IOException, ClassNotFoundException {
        // Reality check.
        if (!jarFile.isFile()) throw new FileNotFoundException("Missing jar file: " + jarFile.getAbsolutePath());

        // Optionally link the new classloader to the one that loaded this class.
        final ClassLoader parent = linkClassloaderToParentOfThis ? ObjectCommon.class.getClassLoader() : null;
        final URLClassLoader cl = new URLClassLoader(
                new URL[]{ jarFile.toURI().toURL() },
                parent);

        final Class<?> clazz;
        try {
            clazz = Class.forName(className, true, cl);
        } catch (Throwable t) {
            ObjectCommon.close(cl);
            throw t;
        }

        // Present the classloader to the caller
        if (classloaderCreated != null) classloaderCreated[0] = cl;
        return clazz;
    }

    /**
     * Add multiple elements at the same time.
     * @param collection
     * @param elements to add.
     */
    public static <E> void addAll(final Collection<E> collection, final E... elements) {
        final ArrayList<E> toAdd = new ArrayList<E>(elements.length);
        for (E e : elements) {
            toAdd.add(e);
        }

        collection.addAll(toAdd);
    }

    /**
     * Closes quietly, returning any IOException raised.
     */
    public static Optional<IOException> close(final Closeable closable) {
        if (null != closable) {
            try {
                closable.close();
            } catch (IOException ioe) {
                lg.warn("Failed to close: " + closable, ioe);
                return Optional.of(ioe);
            }
        }

        return Optional.empty();
    }

    /**
     * Throws a NullPointerException naming the value if it is null.
     * @param o
     */
    public static void throwIfNull(final Object o, final String name) {
        if (null == o) throw new NullPointerException(name + " cannot be null.");
    }

    /**
     * Null-tolerant equals.
     */
    public static boolean safeEquals(final Object a, final Object b){
        if((null == a) && (null == b)) return true;
        if((null == a) && (null != b)) return false;
        return a.equals(b);
    }

}
