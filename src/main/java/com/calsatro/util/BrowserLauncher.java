/*
 * Opens a link in the system's default browser through java.awt.Desktop. The File, String and URL
 * overloads each convert their argument and pass it down to the URI overload. Every failure along
 * that path becomes a BrowserNotAvailbleException that carries the link, so the user can paste it
 * by hand. HyperlinkAdapter connects Swing hyperlink clicks to the same path.
 */
package com.calsatro.util;

import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Desktop;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BrowserLauncher{
	
	private BrowserLauncher(){}
	
	/**
	 * The message always ends with the link itself, including for a malformed string, so the user
	 * still sees what to copy.
	 */
	public static final class BrowserNotAvailbleException extends UserVisibleException {
		private static String msg(String link) {
			return "Unable to open your default browser. Please copy and paste this link:\n" + link;
		}
		private BrowserNotAvailbleException(String link) {
			super(msg(link));
		}
		private BrowserNotAvailbleException(String link, Throwable cause) {
			super(msg(link), cause);
		}
	}
	

	public static void openURL(File file) throws BrowserNotAvailbleException
	{
		openURL(file.toURI());
	}

	public static void openURL(String url) throws BrowserNotAvailbleException {
		try {
			openURL(new URL(url));
		}
		catch (MalformedURLException murle) {
			throw new BrowserNotAvailbleException(url, murle);
		}
	}

	public static void openURL(URL url) throws BrowserNotAvailbleException {
		try {
			openURL(url.toURI());
		}
		catch (URISyntaxException urise) {
			throw new BrowserNotAvailbleException(url.toString(), urise);
		}
	}

	public static void openURL(URI uri) throws BrowserNotAvailbleException {
		if(!Desktop.isDesktopSupported()) {
			// Desktop not supported
			throw new BrowserNotAvailbleException(uri.toString());
		}
		
		Desktop desktop = Desktop.getDesktop();
		// A desktop can be supported without offering BROWSE, so both checks are needed before
		// browse is called.
		if(!desktop.isSupported(Desktop.Action.BROWSE)) {
			// Desktop does not support browsing
			throw new BrowserNotAvailbleException(uri.toString());
		}
		
		try {
			desktop.browse(uri);
		} catch(Exception e) {
			throw new BrowserNotAvailbleException(uri.toString(), e);
		}
	}
	
	public static class HyperlinkAdapter implements HyperlinkListener {
		
		@Override
		public void hyperlinkUpdate(HyperlinkEvent he) {
			HyperlinkEvent.EventType eventType = he.getEventType();
			// ENTERED and EXITED events, such as hovering, are ignored.
			if(eventType == HyperlinkEvent.EventType.ACTIVATED) {
				URL url = he.getURL();

				try {
					String urlString = url.toString();
					LoggingManager.info(HyperlinkAdapter.class, "Opening URL: " + urlString);
					BrowserLauncher.openURL(urlString);
				} catch (Exception e) {
					LoggingManager.warn(HyperlinkAdapter.class, "Failed to open URL: " + String.valueOf(url));
				}
			}
		}
	}
}
