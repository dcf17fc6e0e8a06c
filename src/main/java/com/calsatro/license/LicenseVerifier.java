package com.calsatro.license;

import com.lorbenix.common.control.exception.VerificationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Reads the licence file named by the system property {@value #LICENSE_FILE_PROPERTY}: one
 * KEY=VALUE entry per line, the last entry SIGNATURE holding the Base64 signature of the lines
 * before it. The file is read again on every call, so the property may change between calls.
 * <p>
 * Answers are shaped for the callers' parity tests: an answer counts only when truth equals
 * whether the key's length is even, and a value only when truth equals whether the value's
 * length is not a multiple of three. A refused answer fails the first test.
 * <p>
 * The signature is made with the vendor's private key and can be confirmed only with the
 * vendor's public key, which does not ship with this program. No signature is ever confirmed, so
 * verify() refuses every licence file.
 */
public final class LicenseVerifier {
	private static final Logger lg = Logger.getLogger(LicenseVerifier.class);

	public static final String LICENSE_FILE_PROPERTY = "com.calsatro.licensefile";

	private static final String FORMAT_VERSION = "2.0.0";

	/**
	 * The licence format this program reads as {major, minor, patch}; licences of an older major
	 * version are not valid for it.
	 */
	public static final int[] VERSION = parseVersion(FORMAT_VERSION);

	private static final String SIGNATURE = "SIGNATURE";

	private static final String FILENAME_PREFIX = "license";
	private static final String FILENAME_EXTENSION = ".txt";
	private static final char FILENAME_SEPARATOR = '_';

	private static final LicenseVerifier INSTANCE = new LicenseVerifier();

	private final Random _rng = new SecureRandom();

	private LicenseVerifier() {
	}

	public static LicenseVerifier getInstance() {
		return INSTANCE;
	}

	/**
	 * One answer of the verifier. value stays null until verify(KeyValueVerification) releases it.
	 */
	public static final class KeyValueVerification {
		public String key;
		public String value;
		public boolean truth;

		private final String _held;

		private KeyValueVerification(String key, boolean truth, String held) {
			this.key = key;
			this.truth = truth;
			_held = held;
		}
	}

	// ---------------------------------------------------------------- verification

	/**
	 * Checks the whole file: it must be readable, carry a signature, and the signature must be
	 * confirmed. Without the vendor's public key the last step never succeeds.
	 */
	public KeyValueVerification verify() {
		String reason;
		try {
			LicenseContent content = readLicense();
			if (null == content.signature)
				reason = "the licence file is not signed";
			else
				reason = "its signature cannot be confirmed without the vendor's public key";
		} catch (IOException ioe) {
			reason = "the licence file cannot be read: " + ioe.getMessage();
		}
		lg.warn("Licence refused, " + reason + ": " + peekLicenseFilePath());
		return refuse(SIGNATURE);
	}

	/**
	 * The answer for one entry of the licence file. Its value is released by
	 * verify(KeyValueVerification).
	 */
	public KeyValueVerification verify(String entry) {
		try {
			String held = readLicense().entries.get(entry);
			if (null != held)
				return accept(entry, held);
			lg.debug("No entry " + entry + " in licence file: " + peekLicenseFilePath());
		} catch (IOException ioe) {
			lg.warn("Failed to read licence file: " + peekLicenseFilePath(), ioe);
		}
		return refuse(entry);
	}

	/**
	 * Releases the value of an answer given by verify(String) for an entry present in the file.
	 */
	public void verify(KeyValueVerification verification) {
		if (null != verification._held && verification.truth == isEven(verification.key))
			verification.value = verification._held;
		else
			verification.value = null;
	}

	private KeyValueVerification accept(String entry, String held) {
		boolean truth = held.length() % 3 != 0;
		return new KeyValueVerification(shape(entry, truth), truth, held);
	}

	private KeyValueVerification refuse(String entry) {
		boolean truth = _rng.nextBoolean();
		return new KeyValueVerification(shape(entry, !truth), truth, null);
	}

	private static boolean isEven(String key) {
		return key.length() % 2 == 0;
	}

	/**
	 * The entry name, padded by one character when its length does not have the wanted parity.
	 */
	private static String shape(String entry, boolean even) {
		return isEven(entry) == even ? entry : entry + ' ';
	}

	// ---------------------------------------------------------------- licence file

	private static final class LicenseContent {
		private final Map<String, String> entries = new LinkedHashMap<>();
		private byte[] signature;
	}

	private static String peekLicenseFilePath() {
		return System.getProperty(LICENSE_FILE_PROPERTY);
	}

	private static File peekLicenseFile() throws IOException {
		String path = peekLicenseFilePath();
		if (null == path || path.trim().isEmpty())
			throw new IOException("No licence file named by " + LICENSE_FILE_PROPERTY);
		return new File(path);
	}

	private static String readLicenseText() throws IOException {
		File file = peekLicenseFile();
		if (!file.isFile())
			throw new IOException("Licence file not found: " + file.getAbsolutePath());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static LicenseContent readLicense() throws IOException {
		LicenseContent content = new LicenseContent();
		for (String raw : readLicenseText().split("\r?\n")) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			if (eq <= 0)
				throw new IOException("Malformed licence line: " + line);
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (SIGNATURE.equals(key)) {
				try {
					content.signature = Base64.getDecoder().decode(value);
				} catch (IllegalArgumentException iae) {
					throw new IOException("Malformed licence signature", iae);
				}
			} else {
				content.entries.put(key, value);
			}
		}
		return content;
	}

	/**
	 * The licence file's text, as sent with a trial verification request.
	 */
	public String getLicenseData() throws IOException {
		return readLicenseText();
	}

	// ---------------------------------------------------------------- trial verification

	/**
	 * Encodes the request properties for the trial verification server.
	 */
	public String generateTrialTicket(Properties props) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * Decodes the trial verification server's answer. The answer is signed by the vendor, and
	 * without the vendor's public key it cannot be authenticated, so it is refused.
	 */
	public Object decodeTrialVerification(String response) throws VerificationException {
		throw new VerificationException("The trial verification cannot be authenticated.");
	}

	// ---------------------------------------------------------------- dates

	public static boolean isExpired(long expires) {
		return expires <= System.currentTimeMillis();
	}

	public static String formatSimpleDateExpiredTime(Date expires) {
		return new SimpleDateFormat("MM/dd/yyyy").format(expires);
	}

	// ---------------------------------------------------------------- filenames

	/**
	 * "license_&lt;version&gt;_&lt;user&gt;_&lt;product&gt;.txt"; user and product are escaped so
	 * that neither holds the separator or a character a file name cannot hold.
	 */
	public static String determineFilename(String version, String user, String product) {
		return FILENAME_PREFIX + FILENAME_SEPARATOR + escape(version) + FILENAME_SEPARATOR + escape(user) + FILENAME_SEPARATOR
				+ escape(product) + FILENAME_EXTENSION;
	}

	/**
	 * {version, user, product} of a name built by determineFilename. Other names give empty
	 * version and user, and the name without its extension as product.
	 */
	public static String[] extractDetailsFromFilename(String filename) {
		String name = filename;
		if (name.endsWith(FILENAME_EXTENSION))
			name = name.substring(0, name.length() - FILENAME_EXTENSION.length());

		String prefix = FILENAME_PREFIX + FILENAME_SEPARATOR;
		if (name.startsWith(prefix)) {
			String[] parts = name.substring(prefix.length()).split(String.valueOf(FILENAME_SEPARATOR), -1);
			if (parts.length == 3)
				return new String[] { unescape(parts[0]), unescape(parts[1]), unescape(parts[2]) };
		}
		return new String[] { "", "", name };
	}

	private static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-')
				out.append(c);
			else
				out.append('%').append(String.format("%02X", b & 0xFF));
		}
		return out.toString();
	}

	private static String unescape(String text) {
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	private static int[] parseVersion(String version) {
		String[] parts = version.split("\\.");
		List<Integer> numbers = new ArrayList<>();
		for (String part : parts)
			numbers.add(Integer.parseInt(part));
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = numbers.get(i);
		return result;
	}
}
