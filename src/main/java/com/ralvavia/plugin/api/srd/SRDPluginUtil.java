/*
 * Static helpers for the SRD plugin. Two of them turn a display name into URL-style fragments, and
 * readURL fetches a page as text. requestData runs that same read as a blocker task and waits for
 * the result, and extractHTML serializes a rendered DOM back into markup. Failures from reading
 * and serializing reach callers as UserVisibleException carrying a readable message.
 */
package com.ralvavia.plugin.api.srd;

import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SRDPluginUtil {
	private static final Logger lg = Logger.getLogger(SRDPluginUtil.class);
	
	private SRDPluginUtil() {/*Prevent instantiation*/}

	/**
	 * Lowercases the text, then prefixes its first letter and a slash, turning spaces into dashes:
	 * "Power Attack" gives "p/power-attack". Empty text throws from charAt(0).
	 */
	public static String replaceSpaceWithDash(String text) {
		text = text.toLowerCase();
		final StringBuilder term = new StringBuilder();
		final char firstLetter = text.charAt(0);
		text = text.replace(' ', '-');
		term.append(firstLetter).append('/').append(text);
		return term.toString();
	}
	
	/**
	 * Lowercases the text, drops spaces and uppercases the letter after each space or run of
	 * spaces: "Magic Missile" gives "magicMissile", and "a  b" gives "aB". The first character is
	 * copied as is, because the loop starts at index 1.
	 */
	public static String replaceWithCamelCase(String text) {
		text = text.toLowerCase();
		final StringBuilder term = new StringBuilder();
		final char firstLetter = text.charAt(0);
		term.append(firstLetter);
		boolean goCap = false;
		final int len = text.length();
		for(int i=1; i<len; i++) {
			char letter = text.charAt(i);
			if(letter == ' ') {
				goCap = true;
			}
			else {
				term.append((goCap) ? Character.toUpperCase(letter) : letter);
				goCap = false;
			}
		}
		return term.toString();
	}

	/**
	 * Reads line by line with the default charset and appends the platform line separator after
	 * each line, so the original line endings are replaced and any non-empty result ends with a
	 * separator.
	 */
	public static String readURL(final String url) throws UserVisibleException {
		BufferedReader in = null;
		try {
			// Convert to a URL
			URL oracle = new URL(url);
			// Read the content from the URL
			in = new BufferedReader(new InputStreamReader(oracle.openStream()));
			final StringBuilder out = new StringBuilder();
			
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				out.append(inputLine).append(System.lineSeparator());
			}
			final String result = out.toString();
			lg.trace("URL:\n" + url+" ->\n"+ result);
			return result;
		}
		catch(final Exception e) {
			// Any failure, including a malformed URL, becomes a UserVisibleException that names
			// the URL.
			throw new UserVisibleException("Failed to read: "+url,e);
		}
		finally {
			// A failure on close is only logged, so it cannot replace the returned text or the
			// exception already thrown.
			if(null != in) {
				try {
					in.close();
				}
				catch(final Exception e) {
					lg.warn("Failed to close reader",e);
				}
			}
		}
	}

	/**
	 * Reads the URL as readURL does, covering the region with its blocker while the read runs.
	 * Must not be called on the JavaFX thread, which the blocker needs.
	 */
	public static String requestData(final String url, final BlockerRegion blocker) throws UserVisibleException {
		// Carries either the text or the read failure from the blocker's task back to this caller,
		// which waits in get until the task completes it.
		final CompletableFuture<String> result = new CompletableFuture<String>();
		blocker.bindTo(new BlockerTask() {
			@Override
			protected void performTask() {
				updateMessage("Loading " + url + "...");
				try {
					result.complete(readURL(url));
				}
				catch(final UserVisibleException uve) {
					result.completeExceptionally(uve);
				}
			}
		});

		try {
			return result.get();
		}
		catch(final InterruptedException ie) {
			// Restores the interrupt flag before converting the interrupt into the checked
			// exception.
			Thread.currentThread().interrupt();
			throw new UserVisibleException("Interrupted reading: "+url, ie);
		}
		catch(final ExecutionException ee) {
			// A read failure is rethrown unwrapped, so its message is not nested inside another.
			if(ee.getCause() instanceof UserVisibleException)
				throw (UserVisibleException) ee.getCause();
			throw new UserVisibleException("Failed to read: "+url, ee.getCause());
		}
	}

	/**
	 * Serializes the DOM as indented XML with a declaration, UTF-8 encoding and four spaces per
	 * level; the indent-amount key is a property of the JDK's Xalan-based transformer. Any failure
	 * is wrapped in UserVisibleException.
	 */
	public static String extractHTML(final Document doc) throws UserVisibleException {
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); // keep <?xml version...>
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	
			StringWriter sw = null;
			try {
				sw = new StringWriter();
				transformer.transform(new DOMSource(doc),new StreamResult(sw));
				final String html = sw.getBuffer().toString();
				lg.trace("Extracted:\n" + html);
				return html;
			}
			finally {
				if(null != sw) {
					try {
						sw.close();
					}
					catch(final Exception e) {
						lg.warn("Failed to close sw");
					}
				}
			}
		}
		catch(final Exception e) {
			throw new UserVisibleException("Failed to get HTML from document", e);
		}
	}
}
