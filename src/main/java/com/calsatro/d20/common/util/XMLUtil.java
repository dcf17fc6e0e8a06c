package com.calsatro.d20.common.util;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.XMLLibrary;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Level;

/**
 * Provides utilities to encode or decode XML files
 *
 */
public class XMLUtil {

	private XMLUtil() {
		// Not used
	}

	/**
	 * Encodes an object to an XML file. It will overwrite any existing data.<br>
	 * <br>
	 * @param object The object to encode.<br>
	 * @param file The File to encode to.<br>
	 * @throws Exception If anything goes awry.<br>
	 */
	public static void encode(final Object object, final File file)
			throws Exception {
		XML.toXML(object, file);
	}

	/**
	 * Decodes an object from an XML file, falling back to legacy XMLDecoder
	 * decoding.<br>
	 * <br>
	 * @param file The File to decode from.<br>
	 * @return The object represented by the XML file.<br>
	 * @throws Exception If anything goes awry.<br>
	 */
	public static Object decode(final File file) throws Exception {
		try {
			return XML.fromXML(file);
		} catch (Exception exc) {
			LoggingManager.warn(XMLUtil.class, "Attempted legacy XML", exc);
		}

		FileInputStream in = new FileInputStream(file);
		XMLDecoder decoder = new XMLDecoder(in, buildListener("decoding"));
		Object result;
		try {
			result = decoder.readObject();
		} finally {
			decoder.close();
		}

		return result;
	}

	private static ExceptionListener buildListener(final String mode) {
		return new ExceptionListener() {
			@Override
			public void exceptionThrown(final Exception exc) {
				LoggingManager.severe(XMLUtil.class, "Exception during " + mode,
						exc);
			}
		};
	}

	/**
	 * Convenience method used to determine the appropriate filename to save
	 * source data to.<br>
	 * If the File originF is null a new filename will be initialized for path.<br>
	 * If the File originF is not null a refined filename will be determined.<br>
	 * If the corresponding file cannot be located or created an IOException
	 * will be thrown.<br>
	 * <br>
	 * @param originF The original File.<br>
	 * @param path The absolute path which the file must ultimately end up in.<br>
	 * @param desiredFilename The desired filename that is being requested (e.g.
	 * the
	 * map name).<br>
	 * @param extension The extension to append to desiredFilename.<br>
	 * @return The File to save to.<br>
	 * @throws IOException If anything goes awry.<br>
	 */
	public static File guaranteeSourceFile(final File originF,
			final String path, String desiredFilename, final String extension)
			throws IOException {
		desiredFilename += extension;

		File guaranteedFile = null;
		if (originF == null) {
			guaranteedFile = findSafeFilename(path, desiredFilename);
		} else {
			guaranteedFile = refineFilename(originF, path, desiredFilename,
					extension);
		}

		FileLibrary.ensurePathExists(guaranteedFile);

		return guaranteedFile;
	}

	private static File findSafeFilename(final String path,
			final String originalName) throws IOException {
		StringBuffer name = new StringBuffer(originalName);
		File file = new File(path, originalName);
		int failSafe = 0;
		while (file.exists()) {
			LoggingManager.info(XMLUtil.class, "Filename collided: "
					+ file.getAbsolutePath());
			name.insert(0, "^");
			file = new File(path, name.toString());

			failSafe++;
			if (failSafe > 100) {
				throw new IOException("Failsafe reached, failed to add after "
						+ (failSafe - 1) + " tries");
			}
		}

		return file;
	}

	/**
	 * Returns file unchanged if its name, without extension, matches
	 * desiredName; otherwise a non-colliding File in path named after
	 * desiredName.<br>
	 * Return value cannot be assumed to be a File object with a File that
	 * exists.<br>
	 * <br>
	 * @param file The original File.<br>
	 * @param path The path to go into the File object.<br>
	 * @param desiredName The desired filename, including extension.<br>
	 * @param extension The extension to strip before comparing names.<br>
	 * @return The refined File.<br>
	 * @throws IOException
	 */
	public static File refineFilename(final File file, final String path,
			final String desiredName, final String extension)
			throws IOException {
		String fileName = file.getName();
		fileName = ripExt(fileName, extension);

		if (fileName.equals(ripExt(desiredName, extension))) {
			return file;
		}

		return findSafeFilename(path, desiredName);
	}

	private static String ripExt(final String text, final String ext) {
		return text.substring(0, text.indexOf(ext));
	}

	private static Object decodeXMLFromStream(final InputStream is,
			final boolean exceptionsAreFatal) throws VerificationException {

		XMLExceptionListener listener = new XMLExceptionListener("decoding");
		XMLDecoder decoder = new XMLDecoder(is, new Object(), listener);
		Object obj = decoder.readObject();

		if (exceptionsAreFatal && listener.isTripped()) {
			throw new VerificationException(
					"XML is corrupt - if the problem persists contact support");
		}

		return obj;
	}

	public static class XMLExceptionListener implements ExceptionListener {

		private final String _mode;
		private volatile boolean _tripped;

		public XMLExceptionListener(final String mode) {
			this._mode = mode;
			this._tripped = false;
		}

		@Override
		public void exceptionThrown(final Exception exc) {
			String msg = "Error " + this._mode + " XML: " + exc.getMessage();
			if (LoggingManager.isLoggingEnabled(XMLExceptionListener.class,
					Level.DEBUG_INT)) {
				LoggingManager.warn(XMLExceptionListener.class, msg, exc);
			} else {
				LoggingManager.warn(XMLExceptionListener.class, msg + " ("
						+ exc.getClass().getName() + ")");
			}
			this._tripped = true;
		}

		public boolean isTripped() {
			return this._tripped;
		}

	}

	/**
	 * Converts raw bytes of XML into an object, falling back to legacy
	 * XMLDecoder decoding.
	 * @param data
	 * @param exceptionsAreFatal
	 * @return Decoded object.
	 * @throws Exception
	 */
	public static Object legacyDecodeXML(final byte[] data,
			final boolean exceptionsAreFatal) throws Exception {
		try {
			return XML.fromXML(data);
		} catch (Exception e) {
			LoggingManager.warn(XMLUtil.class, "Attempted legacy XML");
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		InputStream is = null;
		try {
			is = bais;
			return decodeXMLFromStream(is, exceptionsAreFatal);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception xc) {
					LoggingManager.severe(XMLLibrary.class, "Failed to close input stream", xc);
				}
			}
		}
	}
}
