/*
 * Uploads files to and downloads files from an FTP server in passive binary mode. push and pull
 * each open a fresh connection through connect, move into the remote folder with enter, transfer
 * the files in order and close the connection in a finally block. The Stoppable is checked before
 * connecting and before each file. Failures reach the caller as UserVisibleException carrying the
 * server's reply, and a stop reaches it as UserCancelledException.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.live.content.manage.UpdateMarketplaceArea;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.log4j.Logger;

// FTP client for the marketplace's upload server, whose folders are published as
// https://marketplace.example/<dir>/. OverrideFTPHost and OverrideFTPPort point it elsewhere; the
// login comes from the marketplace FTP user and password providers. Files go one at a time over
// one connection and a stopped task ends between files.
public final class Pusher {
	private static final Logger lg = Logger.getLogger(Pusher.class);

	static final String
			DEFAULT_HOST = "marketplace.example";

	/**
	 * TIMEOUT is in milliseconds: 30 seconds for connecting, for replies and for data transfers
	 * alike.
	 */
	static final int
			DEFAULT_PORT = 21,
			TIMEOUT = 30000;

	private Pusher() {
	}

	static String peekHost() {
		return System.getProperty("OverrideFTPHost", DEFAULT_HOST);
	}

	static int peekPort() {
		// Integer.getInteger falls back to 21 when the property is missing or is not a valid
		// integer.
		return Integer.getInteger("OverrideFTPPort", DEFAULT_PORT);
	}

	private static void checkAlive(Stoppable stopper) throws UserCancelledException {
		// A null stopper means the transfer cannot be stopped.
		if (null != stopper && !stopper.stillAlive())
			throw new UserCancelledException("Transfer stopped");
	}

	// Connects and logs in, in binary passive mode. A refused login forgets the prompted password,
	// so the next attempt asks again.
	private static FTPClient connect(ProgressListener progress) throws UserVisibleException, UserCancelledException {
		String host = peekHost();
		int port = peekPort();
		if (null != progress)
			progress.updateMessage("Connecting to " + host + "...");

		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(TIMEOUT);
		ftp.setDefaultTimeout(TIMEOUT);
		ftp.setDataTimeout(Duration.ofMillis(TIMEOUT));
		try {
			ftp.connect(host, port);
		}
		catch (IOException ioe) {
			throw new UserVisibleException("Unable to reach the marketplace server (" + host + ":" + port + "). Please check your connection and try again.", ioe);
		}

		// The ready flag makes the finally block close the connection on every failure, including
		// a thrown UserVisibleException, but leaves it open once it is returned; the caller then
		// owns closing it.
		boolean ready = false;
		try {
			// The connect call can succeed while the server greets with a refusal, so the reply
			// code is checked before logging in.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				throw new UserVisibleException("The marketplace server refused the connection: " + ftp.getReplyString().trim());

			String user = UpdateMarketplaceArea.provideFTPUser();
			// The progress listener serves as the parent of the password prompt only when it is a
			// JComponent; otherwise null is passed.
			String pass = UpdateMarketplaceArea.provideFTPPass(progress instanceof JComponent ? (JComponent) progress : null);
			if (!ftp.login(user, pass)) {
				UpdateMarketplaceArea.clearFTPPass();
				throw new UserVisibleException("The marketplace server refused the login for " + user + ": " + ftp.getReplyString().trim());
			}
			ftp.enterLocalPassiveMode();
			// Binary type keeps the file bytes unchanged, where ASCII type could rewrite line
			// endings.
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE))
				throw new UserVisibleException("The marketplace server refused binary transfers: " + ftp.getReplyString().trim());
			ready = true;
			return ftp;
		}
		catch (IOException ioe) {
			throw new UserVisibleException("Lost the connection to the marketplace server (" + host + ":" + port + ")", ioe);
		}
		finally {
			if (!ready)
				close(ftp);
		}
	}

	private static void close(FTPClient ftp) {
		try {
			if (ftp.isConnected()) {
				try {
					// Logout is tried first, and disconnect runs even if it throws; an IOException
					// from either is only logged.
					ftp.logout();
				}
				finally {
					ftp.disconnect();
				}
			}
		}
		catch (IOException ioe) {
			lg.debug("Failed to close FTP connection", ioe);
		}
	}

	// Goes into the remote directory from the login directory, making missing folders if asked.
	private static void enter(FTPClient ftp, String remoteDir, boolean make) throws IOException, UserVisibleException {
		// Folders are entered one at a time relative to the current directory, and empty segments
		// are skipped, so "a//b/" enters a and then b.
		for (String folder : remoteDir.split("/")) {
			if (folder.isEmpty() || ftp.changeWorkingDirectory(folder))
				continue;
			// Without make, a missing folder fails at once; with make, it is created and then
			// entered, and a failure of either step is reported with the server's last reply.
			if (!make || !ftp.makeDirectory(folder) || !ftp.changeWorkingDirectory(folder))
				throw new UserVisibleException("Unable to open folder " + remoteDir + " on the marketplace server: " + ftp.getReplyString().trim());
		}
	}

	public static void push(String remoteDir, File file, String remoteName, ProgressListener progress, Stoppable stopper) throws UserVisibleException, UserCancelledException {
		// A single file goes into a one-entry map, so both overloads share one upload path.
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put(remoteName, file);
		push(remoteDir, files, progress, stopper);
	}

	// files: local files by the name they get in the remote directory, sent in map order.
	public static void push(String remoteDir, Map<String, File> files, ProgressListener progress, Stoppable stopper) throws UserVisibleException, UserCancelledException {
		checkAlive(stopper);

		long total = 0;
		for (File file : files.values())
			total += file.length();
		// Clamping to at least 1 avoids dividing by zero in the progress arithmetic when the files
		// are all empty or there are none.
		final long totalBytes = Math.max(1, total);
		// An array, so the anonymous listener can read the count the loop updates; it holds the
		// bytes of files already finished.
		final long[] sent = { 0 };

		FTPClient ftp = connect(progress);
		try {
			enter(ftp, remoteDir, true);
			if (null != progress)
				ftp.setCopyStreamListener(new CopyStreamListener() {
					private int _percent = -1;

					public void bytesTransferred(CopyStreamEvent event) {
						bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
					}

					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
						// Combines finished files with the bytes sent of the current one: with
						// files of 300 and 700 bytes, after the first and 200 bytes of the second,
						// 100*(300+200)/1000 gives 50. Only changes are reported, capped at 100.
						int percent = (int) (100 * (sent[0] + totalBytesTransferred) / totalBytes);
						if (percent != _percent) {
							_percent = percent;
							progress.updateProgress(Math.min(100, percent));
						}
					}
				});

			for (Map.Entry<String, File> entry : files.entrySet()) {
				checkAlive(stopper);

				File source = entry.getValue();
				if (null != progress)
					progress.updateProgress(100f * sent[0] / totalBytes, "Uploading " + entry.getKey() + "...");
				try (InputStream in = new FileInputStream(source)) {
					if (!ftp.storeFile(entry.getKey(), in))
						throw new UserVisibleException("Failed to upload " + source.getName() + ": " + ftp.getReplyString().trim());
				}
				lg.debug("Pushed " + source + " to " + remoteDir + "/" + entry.getKey());
				sent[0] += source.length();
			}
		}
		catch (IOException ioe) {
			// Only IOException is rewrapped; a UserVisibleException thrown in the loop passes
			// through unchanged.
			throw new UserVisibleException("Failed to upload to " + remoteDir + " on the marketplace server", ioe);
		}
		finally {
			close(ftp);
		}
		// Completion is reported only after the connection is closed and nothing was thrown.
		if (null != progress)
			progress.updateProgress(100f, "Upload complete");
	}

	// Downloads each named file from the remote directory to a local temporary file and returns
	// the local copies by remote name, in the order asked for.
	public static Map<String, File> pull(String remoteDir, List<String> filenames, ProgressListener progress, Stoppable stopper) throws UserVisibleException, UserCancelledException {
		checkAlive(stopper);

		Map<String, File> files = new LinkedHashMap<String, File>();
		FTPClient ftp = connect(progress);
		try {
			// pull never creates folders, so a missing remote directory fails before any download.
			enter(ftp, remoteDir, false);
			int done = 0;
			for (String name : filenames) {
				checkAlive(stopper);

				if (null != progress)
					progress.updateProgress(100f * done / filenames.size(), "Downloading " + name + "...");
				// Only the last part of the remote name goes into the temporary file name, so
				// folders in the name do not reach the local path; deleteOnExit removes the file
				// when the JVM exits.
				File local = File.createTempFile("pull_", "_" + new File(name).getName());
				local.deleteOnExit();
				try (OutputStream out = new FileOutputStream(local)) {
					if (!ftp.retrieveFile(name, out))
						throw new UserVisibleException("Failed to download " + name + ": " + ftp.getReplyString().trim());
				}
				// When a later file fails, the copies made so far are not returned to the caller.
				files.put(name, local);
				done++;
			}
		}
		catch (IOException ioe) {
			throw new UserVisibleException("Failed to download from " + remoteDir + " on the marketplace server", ioe);
		}
		finally {
			close(ftp);
		}
		return files;
	}
}
