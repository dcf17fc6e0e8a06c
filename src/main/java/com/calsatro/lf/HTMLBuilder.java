/*
 * Fluent builder that appends HTML fragments to one shared StringBuilder, where each tag method
 * appends and returns this for chaining. Text passed to append, div, img, js and similar methods
 * goes in verbatim, and htmlize is the separate static helper for escaping. conclude returns the
 * content once, reset clears both the content and that once-only flag, and toString reads the
 * content any number of times.
 */
package com.calsatro.lf;

import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.commons.lang.StringEscapeUtils;

public class HTMLBuilder {
	private final StringBuilder _html = new StringBuilder();

	/**
	 * Set by conclude and cleared by reset. Appending after conclude is still allowed, but a
	 * second conclude throws.
	 */
	private boolean _concluded = false;
	
	/**
	 * Snapshot the current tooltip into a String
	 * @return the built content
	 */
	public String conclude() {
		if (_concluded) {
			throw new UnsupportedOperationException("conclude may not be called repeatedly on the same tooltip");
		}
		
		_concluded = true;
		return new String(_html);
	}
	
	/**
	 * Determines if the tooltip is contribution less
	 * @return <code>true</code> if it is empty
	 */
	public final boolean isEmpty() {
		return _html.length() == 0;
	}
	
	public HTMLBuilder space() { _html.append(' '); return this; }
	
	public HTMLBuilder htmlOn() { _html.append("<HTML>"); return this; }
	public HTMLBuilder htmlOff() { _html.append("</HTML>"); return this; }
	public HTMLBuilder headOn() { _html.append("<head>\n"); return this; }
	public HTMLBuilder headOff() { _html.append("</head>\n"); return this; }
	
	public HTMLBuilder stylesheet(String url) { return append("<link href=\"").append(url).append("\" rel=\"stylesheet\"/>\n"); }
	
	
	public HTMLBuilder append(String txt) { _html.append(txt); return this; }
	public HTMLBuilder append(long num) { _html.append(num); return this; }
	public HTMLBuilder append(short num) { _html.append(num); return this; }
	public HTMLBuilder append(char c) { _html.append(c); return this; }
	
	/**
	 * A zero or negative count appends nothing. For example, 3 gives three non-breaking space
	 * entities.
	 */
	public HTMLBuilder blank(int num) {
		for(int i=0; i<num; i++) {
			_html.append("&nbsp;"); 
		}
		return this; 
	}	
	
	public HTMLBuilder boldOn() { _html.append("<B>"); return this; }
	public HTMLBuilder boldOff() { _html.append("</B>"); return this; }
	public HTMLBuilder bold(String txt) { boldOn(); _html.append(txt); boldOff(); return this; }
	public HTMLBuilder bold(int num) { boldOn(); _html.append(num); boldOff(); return this; }
	
	public HTMLBuilder italic(String txt) { _html.append("<I>"); _html.append(txt); _html.append("</I>"); return this; }

	public HTMLBuilder p() { _html.append("<P>"); return this; }
	public HTMLBuilder br() { _html.append("<BR>"); return this; }
	
	/**
	 * Appends one BR per unit of count, so 2 gives "<BR><BR>" and zero or a negative count gives
	 * nothing.
	 */
	public HTMLBuilder br(int num) { while ( num-- > 0) { br(); } return this; }
	
	public HTMLBuilder onCenter() { _html.append("<CENTER>"); return this; }
	public HTMLBuilder offCenter() { _html.append("</CENTER>"); return this; }
	
	public HTMLBuilder onDL() { _html.append("<DL>"); return this; }
	public HTMLBuilder offDL() { _html.append("</DL>"); return this; }
	
	public HTMLBuilder div(String clazz, String content) { return onDiv(clazz).append(content).offDiv(); }
	public HTMLBuilder div(String content) { return onDiv().append(content).offDiv(); }
	
	public HTMLBuilder onDiv(String clazz) {
		// A null class falls back to a plain div rather than writing class="null".
		if (null== clazz) { return onDiv(); }
		return append("<div class=\"").append(clazz).append("\">\n");	
	}
	
	public HTMLBuilder onDiv() {
		return append("<div>\n");	
	}
	
	public HTMLBuilder onDivRow() {
		return onDiv("row");
	}
	
	public HTMLBuilder offDiv() {
		_html.append("</div>\n");
		return this;
	}
	
	public HTMLBuilder img(String clazz, String src, String alt) {
		return append("<img class=\"").append(clazz).append("\" src=\"").append(src).append("\" alt=\"").append(alt).append("\"/>"); 
	}
	
	
	@Deprecated
	public HTMLBuilder dd() { return this; }
	public HTMLBuilder dt() { _html.append("<DT>"); return this; }
	
	/**
	 * Builds the open and close tags from the name, e.g. "UL" gives "<UL>" and "</UL>".
	 */
	private HTMLBuilder on(String key) { _html.append( "<"+key+">" ); return this; }
	private HTMLBuilder off(String key) { _html.append( "</"+key+">" ); return this; }
	
	public HTMLBuilder ulOn() { return on("UL"); }
	public HTMLBuilder ulOff() { return off("UL"); }
	
	public HTMLBuilder olOn() { return on("OL"); }
	public HTMLBuilder olOff() { return off("OL"); }
	
	public HTMLBuilder li() { return on("LI"); }
	
	/**
	 * Breaks long text with <br> at the first space at or after every 80 characters. Text of 80
	 * characters or fewer, or with no space past position 80, is appended unchanged. msg must not
	 * be null.
	 */
	public HTMLBuilder fixWidth(String msg) {
		
		int wrapAfter = 80;
		final String delim = "<br>";
		final String spacer = "";
		
		StringBuilder collapsedMsgBuf = new StringBuilder(128);
		// Newlines become <br> before the length is measured, so each newline adds four characters
		// toward the 80.
		msg = msg.replaceAll("\n", delim);
		if (msg.length() > wrapAfter) {
			int space = msg.indexOf(' ', wrapAfter);
			if (space < 0) {
				collapsedMsgBuf.append(msg);
			}
			else {
				StringBuilder subBuf = new StringBuilder(256);
				String subStr;
				
				int start = 0;
				do {
					// Takes the text from the previous break up to the found space and trims its
					// trailing whitespace. Every piece after the first begins with the space it
					// was split at. Example: with spaces at 85 and 170 in 200 characters, the
					// pieces are 0-85 and 85-170, and 170-200 is left as the tail.
					String msgPart = ObjectLibrary.trimTrailing(msg.substring( start , space ), ObjectLibrary.WHITE_SPACE);
					if (msgPart.length() > 0) {
						// spacer is empty, so only the <br> delimiter actually follows each piece.
						subBuf.append( msgPart ).append( delim ).append( spacer ).append(spacer).append(spacer);
					}
					start = space;
					// The next break is searched from 81 characters past the last split point.
					// From a split at 85 the search starts at 166.
					space = msg.indexOf(' ', start + wrapAfter + 1);
				} while (space >= 0);
				
				// Whatever follows the last split is appended with no trailing <br>.
				String msgPart = ObjectLibrary.trimTrailing(msg.substring( start ), ObjectLibrary.WHITE_SPACE);
				if (msgPart.length() > 0) {
					subBuf.append( msgPart );
				}
					
				subStr = ObjectLibrary.trimTrailing(subBuf.toString(), ObjectLibrary.WHITE_SPACE);
				if (subStr.length() > 0) {
					collapsedMsgBuf.append(subStr);
				}
			}
		}
		else {
			collapsedMsgBuf.append(msg);
		}
		
		_html.append( collapsedMsgBuf.toString() );
		return this;
	}
	
	public HTMLBuilder newLineToBR(String raw) {
		_html.append( raw.replaceAll("\n", "<br>") );
		return this;
	}
	
	/**
	 * A plus sign is added only for positives: 5 gives "+5", 0 gives "0" and -3 gives "-3".
	 */
	public HTMLBuilder withPlus(int num) {
		if (num > 0) {
			_html.append('+');
		}
		_html.append(num);
		return this;
	}
	
	public HTMLBuilder img(String filename) {
		_html.append("<img src=\"").append(filename).append("\">");
		return this;
	}
	
	public HTMLBuilder js(String cmd) {
		_html.append("<script> ").append(cmd).append(" </script>");
		return this;
	}
	
	/**
	 * Clear all content under construction and reset to default state
	 */
	public void reset() {
		// setLength(0) empties the content but keeps the buffer's capacity. Clearing the flag
		// allows conclude again.
		_html.setLength(0);
		_concluded = false;
	}
	
	@Override
	public String toString() {
		return _html.toString();
	}
	
	
	/**
	 * Escapes html characters
	 */
	public static String htmlize(String str) {
		// Null becomes an empty string, so callers can concatenate the result directly.
		if (null == str) { return ""; }
		return StringEscapeUtils.escapeHtml(str);
	}
	
	/**
	 * Convert a local file to an html compatible path
	 * @throws UserVisibleException
	 */
	public static String pathToFile(File file) throws UserVisibleException {
		try {
			// toURI yields an absolute file: URI. A conversion failure is rethrown as a
			// UserVisibleException naming the absolute path.
			return file.toURI().toURL().toString();
		} catch (MalformedURLException e) {
			throw new UserVisibleException("Failed to determine path to: "+file.getAbsolutePath(), e);
		}
	}
}
