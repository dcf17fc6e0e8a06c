/*
 * Fetches an announcement page on a background thread and shows it in a dialog anchored to a given
 * component, unless a system property or offline mode turns it off. System properties choose the
 * source: a custom URL, a local test file, the test address or the default address. The page text
 * is hashed and checked against a saved memory. When the hash is stored, the dialog is skipped and
 * the memory is reset with setSuppressed(null). Otherwise the dialog is shown, and if the user
 * does not choose to retain the page, its hash is stored.
 */
package com.calsatro.d20.common.psa;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.d20.D20;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

public class PublicServiceAnnouncementLauncher {
	
	private static final String
		ALT_URL_LOCAL = "newstestlocal",
		ALT_URL_CUSTOM = "newscustom",
		ALT_URL = "newstest",
		ALT_URL_NONE = "newsnone",

		PSA_URL = "https://announcements.example/app-landing-page",
		PSA_TEST_URL_LOCAL = "newstest.html",
		PSA_TEST_URL = PSA_URL,

		PSA_NONE = "psanone";

	/**
	 * A property counts as on only when its value is exactly "true". A missing property or any
	 * other value, including "TRUE", is off.
	 */
	private static boolean isOn(String key) {
		return "true".equals(System.getProperty(key));
	}

	/**
	 * Checks the properties in a fixed order: suppression, then a custom URL, then the local file,
	 * then the test address, else the default. For suppression it throws SilentException, which
	 * the caller logs at info level rather than as a failure.
	 */
	private static URL derivePSAURL() throws MalformedURLException {
		
		if (isOn(ALT_URL_NONE))
			throw new SilentException("PSA suppressed");

		String property = System.getProperty(ALT_URL_CUSTOM);
		if (null != property)
			return new URL(property);
		
		if (isOn(ALT_URL_LOCAL))
			return (new File(PSA_TEST_URL_LOCAL)).toURI().toURL();
		
		if (isOn(ALT_URL))
			return new URL(PSA_TEST_URL);
		
		return new URL(PSA_URL);
	}

	public static void launch(final JComponent anchor) {
		if (isOn(PSA_NONE))
			return;

		if (D20.isOfflineMode())
			return;

		class Logic extends SafeThread{
			Logic(){
				super(Logic.class.getName());
				start();
			}

			@Override
			protected void safeRun(){
				URL psaUrl = null;
				try{
					psaUrl = PublicServiceAnnouncementLauncher.derivePSAURL();

					CharSequence urlContent = PublicServiceAnnouncementLauncher.getURLContent(psaUrl);
					
					String content = urlContent.toString();
					// The hash of the page text identifies the announcement, so changed content at
					// the same URL counts as a new announcement.
					String md5 = ObjectLibrary.md5Data(content.getBytes());
					
					PublicServiceAnnouncementMemory memory = PublicServiceAnnouncementMemory.load();
					if (memory.isSuppressed(md5)) {
						System.out.println("supressed");
						LoggingManager.info(PublicServiceAnnouncementLauncher.class, "This announcement is suppressed");
						//if suppressed, un-suppress
						memory.setSuppressed(null);
						memory.save();
						return;
					}
					
					LoggingManager.debug(PublicServiceAnnouncementLauncher.class, "Content:\n" + content);
					
					final AtomicBoolean retain = new AtomicBoolean();
					// The retain flag is read right after this call, so the dialog code must have
					// finished by the time runWait returns.
					SwingSafe.runWait(new SafeRunnable(PublicServiceAnnouncementWRP.class.getName()){
						@Override
						public void safeRun() {
							PublicServiceAnnouncementWRP wrp = new PublicServiceAnnouncementWRP(content);
							wrp.showDialog(anchor);
							
							retain.set(wrp.isRetaining());
						}
					});
					
					if (!retain.get()) {
						memory.suppress(md5);
						memory.save();
					}
					
				}catch(SilentException se){
					LoggingManager.info(PublicServiceAnnouncementLauncher.class, "PSA suppressed");
				}catch(UnknownHostException uhe) {
					LoggingManager.info(PublicServiceAnnouncementLauncher.class, "Network unavailable");
				}catch(FileNotFoundException fnfe) {
					LoggingManager.info(PublicServiceAnnouncementLauncher.class, "Missing URL: " + psaUrl);
				}catch(Exception e){
					LoggingManager.warn(PublicServiceAnnouncementLauncher.class, "Failed to getContent from: " + psaUrl, e);
				}
			}
		}
		
		new Logic();
	}

	/**
	 * Every line is appended with '\n', so line endings become '\n' and the last line gains one
	 * even if the source had none.
	 */
	public static CharSequence getURLContent(URL url) throws IOException {
		URLConnection conn = url.openConnection();

		String encoding = charsetOf(conn.getContentType());

		BufferedReader br = new BufferedReader(new InputStreamReader(
				conn.getInputStream(), encoding));

		StringBuilder sb = new StringBuilder(16384);

		try {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
		} finally {
			br.close();
		}

		return sb;
	}

	/**
	 * Finds the first semicolon-separated part that starts with "charset=" in any case and returns
	 * its value with quotes removed. For example, "text/html; charset=\"UTF-8\"" gives UTF-8. A
	 * null header, or one with no charset, falls back to ISO-8859-1.
	 */
	private static String charsetOf(String contentType) {
		if (contentType != null)
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8))
					return part.substring(8).replace("\"", "").trim();
			}
		return "ISO-8859-1";
	}
}
