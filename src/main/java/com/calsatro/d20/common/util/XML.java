/*
 * Converts objects to and from XML through XStream. The output can be a String, a Writer, a byte
 * array that may be gzip-compressed, or a file that may be a zip archive holding one entry. Calls
 * that take no XStream build one shared instance on first use and route through it. Overloads that
 * take an XStream let callers use one from buildXStream with their own class loader. Encoding and
 * decoding failures are rethrown as XMLException, and a stream close error surfaces as IOException
 * only after every close has been tried. Reading detects gzip and zip input itself, so callers
 * need not say how the data was written.
 */
package com.calsatro.d20.common.util;

import com.evrenix.common.FileCommon;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.exception.XMLException;
import com.calsatro.common.util.Zipper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.alias.ClassMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

public class XML {

		private static final Logger lg = Logger.getLogger(XML.class);

		/**
		 * Volatile, so a thread that sees true also sees the _xStream written before it in
		 * verifyInitialized.
		 */
		private static volatile boolean _initialized = false;

		/**
		 * Shared instance, null until verifyInitialized runs; aliases added through alias() live
		 * only here.
		 */
		private static XStream _xStream;

		/**
		 * Name of the single entry a zipped file holds. The file writer uses it and fromXML(File,
		 * boolean) reads it back, so both must agree.
		 */
		private static final String XML_ZIP_PATH = "xmlEncodedObj";

		private XML() {
		}

		/**
		 * A null loader leaves XStream's default class loader in place. The proxy bean converter
		 * is registered at priority -5, so XStream tries converters of higher priority first.
		 */
		public static XStream buildXStream(ClassLoader loader) {
				// Objects without a no-argument constructor read back too (XStream 1.3 knows no current JVM by name).
				XStream x = new XStream(new com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider());
				if (null != loader) {
					x.setClassLoader(loader);
				}
				ClassMapper mapper = x.getClassMapper();
				String classAttributeIdentifier = "class";
				ProxyJavaBeanConverter beanProxy = new ProxyJavaBeanConverter(mapper, classAttributeIdentifier);
				x.registerConverter(beanProxy, -5);
				return x;
		}

		/**
		 * Double-checked locking: the second check under the lock stops two threads that both saw
		 * false from building two instances, and the flag is set only after _xStream is assigned.
		 */
		private static void verifyInitialized() {
				if (!_initialized) {
					synchronized (XML.class) {
						if (!_initialized) {
							_xStream = buildXStream(null);
							_initialized = true;
						}
					}
				}
		}

		//
		// Encode
		//
		public static String toXML(Object o) throws XMLException {
				verifyInitialized();
				try {
					return _xStream.toXML(o);
				}
				catch (Throwable t) {
					throw new XMLException(t.getMessage(), t);
				}
		}

		public static void toXML(Object o, Writer w) throws XMLException {
				verifyInitialized();
				toXML(o, w, _xStream);
		}

		public static void toXML(Object o, Writer w, XStream x) throws XMLException {
				try {
					x.toXML(o, w);
				}
				catch (Throwable t) {
					throw new XMLException(t.getMessage(), t);
				}
		}

		public static void toXML(Object o, File file) throws XMLException, IOException {
				toXML(o, file, false);
		}

		public static byte[] toXML(Object o, boolean gZipData) throws XMLException, IOException {
				verifyInitialized();
				return toXML(o, gZipData, _xStream);
		}

		/**
		 * Text is written in the platform default charset, unlike the file writer, which uses
		 * UTF-8. Closing the writer also finishes the GZIP stream and writes its trailer, so the
		 * bytes are taken only after the close. If encoding itself fails, its XMLException
		 * propagates and any close error is dropped.
		 */
		public static byte[] toXML(Object o, boolean gZipData, XStream x) throws XMLException, IOException {
				ByteArrayOutputStream baos = null;
				OutputStreamWriter osw = null;

				IOException errClosing = null;
				try {
					baos = new ByteArrayOutputStream(2048);

					if (gZipData) {
						osw = new OutputStreamWriter(new GZIPOutputStream(baos));
					} else {
						osw = new OutputStreamWriter(baos);
					}

					toXML(o, osw, x);
				}
				finally {
					if (osw != null) {
						try {
							osw.close();
						}
						catch (IOException ioe) {
							errClosing = ioe;
						}
					}
				}

				if (errClosing != null) {
					throw errClosing;
				}

				return baos.toByteArray();
		}

		/**
		 * With toZipArchive the file becomes an archive whose one entry is XML_ZIP_PATH; otherwise
		 * UTF-8 XML overwrites the file. Parent folders are made first. The writer is closed
		 * before the zipper so buffered text reaches the entry, and when both closes fail the
		 * writer's error is kept.
		 */
		public static void toXML(Object o, File file, boolean toZipArchive) throws XMLException, IOException {
				FileLibrary.ensurePathExists(file);

				Writer writer = null;
				IOException errClosing = null;
				Zipper zipper = null;

				try {
					OutputStream os;

					if (toZipArchive) {
						zipper = new Zipper(file);
						os = zipper.outputStreamFor(XML_ZIP_PATH);
					} else {
						os = new FileOutputStream(file);
					}

					writer = new OutputStreamWriter(os, FileCommon.UTF_8_ENCODER());
					toXML(o, writer);
				}
				finally {
					if (writer != null) {
						try {
							writer.close();
						}
						catch (IOException ioe) {
							errClosing = ioe;
						}
					}
					if (zipper != null) {
						try {
							zipper.close();
						}
						catch (IOException ioe) {
							if (errClosing == null) {
								errClosing = ioe;
							}
						}
					}
				}

				if (errClosing != null) {
					throw errClosing;
				}
		}

		//
		// Decode
		//
		public static Object fromXML(String xml) throws XMLException {
				verifyInitialized();
				try {
					return _xStream.fromXML(xml);
				}
				catch (Throwable t) {
					throw new XMLException(t.getMessage(), t);
				}
		}

		public static Object fromXML(Reader r) throws XMLException {
				verifyInitialized();
				return fromXML(r, _xStream);
		}

		public static Object fromXML(Reader r, XStream x) throws XMLException {
				try {
					return x.fromXML(r);
				}
				catch (Throwable t) {
					throw new XMLException("Failed to decode XML", t);
				}
		}

		/**
		 * A file that FileLibrary.isFileZipped accepts is read from the entry XML_ZIP_PATH, the
		 * name the writer uses. With useUTF_8 false the platform default charset is used instead.
		 */
		private static Object fromXML(File file, boolean useUTF_8) throws XMLException, IOException {
				Reader reader = null;
				IOException errClosing = null;
				Zipper zipper = null;

				Object rtn = null;
				try {
					InputStream is;
					if (FileLibrary.isFileZipped(file)) {
						zipper = new Zipper(file);
						is = zipper.inputStreamFor(XML_ZIP_PATH);
					} else {
						is = new FileInputStream(file);
					}

					reader = useUTF_8 ? new InputStreamReader(is, FileCommon.UTF_8_DECODER()) : new InputStreamReader(is);
					rtn = fromXML(reader);
				}
				finally {
					if (reader != null) {
						try {
							reader.close();
						}
						catch (IOException ioe) {
							errClosing = ioe;
						}
					}

					if (zipper != null) {
						try {
							zipper.close();
						}
						catch (IOException ioe) {
							if (errClosing == null) {
								errClosing = ioe;
							}
						}
					}
				}

				if (errClosing != null) {
					throw errClosing;
				}

				return rtn;
		}

		/**
		 * Tries UTF-8 first. Any failure other than a missing file, including a decode error, is
		 * logged and the whole file is read again in the default charset, and errors from that
		 * second read reach the caller. A missing file is rethrown at once, because a second read
		 * would fail the same way.
		 */
		public static Object fromXML(File file) throws XMLException, IOException {
				try {
					return fromXML(file, true);
				}
				catch (FileNotFoundException fnfe) {
					throw fnfe;
				}
				catch (Exception e) {
					lg.info("Unable to decode UTF-8");
				}

				return fromXML(file, false);
		}

		/**
		 * Java bytes are signed, so 0x8b (139) appears as 139 - 256 = -117. Null and arrays
		 * shorter than two bytes count as not gzipped.
		 */
		public static boolean isGZipped(byte[] data) {
				if (null == data || data.length < 2) {
					return false;
				}

				// 1f 8b = GZip header
				return 31 == data[0] && -117 == data[1];
		}

		public static Object fromXML(byte[] data) throws XMLException, IOException {
				verifyInitialized();
				return fromXML(data, _xStream);
		}

		/**
		 * Gzip is detected from the header, so the output of both toXML(o, true) and toXML(o,
		 * false) reads back here. Both sides use the platform default charset.
		 */
		public static Object fromXML(byte[] data, XStream x) throws XMLException, IOException {
				InputStreamReader isr = null;

				IOException errClosing = null;
				Object rtn = null;
				try {
					if (isGZipped(data)) {
						isr = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(data)));
					} else {
						isr = new InputStreamReader(new ByteArrayInputStream(data));
					}

					rtn = fromXML(isr, x);
				}
				finally {
					if (isr != null) {
						try {
							isr.close();
						}
						catch (IOException ioe) {
							errClosing = ioe;
						}
					}
				}

				if (errClosing != null) {
					throw errClosing;
				}

				return rtn;
		}

		/**
		 * Registers only on the shared instance, so instances from buildXStream do not see the
		 * alias. Register aliases before encoding or decoding so that written and read element
		 * names match.
		 */
		public static void alias(String name, Class<?> type) {
				verifyInitialized();
				_xStream.alias(name, type);
		}

		/**
		 * Uses the simple name, so two classes with the same simple name in different packages
		 * would get the same element name.
		 */
		public static void simpleAlias(Class<?> type) {
				alias(type.getSimpleName(), type);
		}

		public static void simpleAlias(Class<?>[] types) {
				for (Class<?> clazz : types) {
					simpleAlias(clazz);
				}
		}
}
