/*
 * Manages scratch directories under the relative path judge/temp, which resolves against the
 * process working directory. cleanTempDirs deletes the whole tree and logs a failure instead of
 * throwing. createTempDir2 and createTempDir each create a new subdirectory, with different naming
 * and failure exceptions.
 */
package com.calsatro.d20.dm;

import com.calsatro.lf.SwingSafe;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class JudgeTempDir {
	private JudgeTempDir() {
	}

	private static File defineTempDir() {
		return new File("judge", "temp");
	}

	public static void cleanTempDirs() {

		File tempDir = defineTempDir();
		if (tempDir.exists()) {
			LoggingManager.info(JudgeTempDir.class, "Deleting temp parent dir");
			try {
				FileLibrary.deleteEntireTreeOrThrow(tempDir);
			} catch (IOException ioe) {
				LoggingManager.warn(JudgeTempDir.class, "Failed to delete temp parent dir", ioe);
			}
		}
	}

	/**
	 * Shared across calls; each createTempDir2 call advances it by one, so successive calls start
	 * scanning at different names.
	 */
	private static AtomicInteger _tempFileCounter = new AtomicInteger(0);

	/**
	 * Must not be called from the Swing event thread.
	 * 
	 * @return new directory that can be used.
	 * 
	 * @throws UserVisibleException if no directory could be created
	 */
	public static File createTempDir2() throws UserVisibleException {
		SwingSafe.throwIfEventThread();

		try {
			File baseDir = defineTempDir();
			// Makes sure baseDir exists before the mkdir calls below, because File.mkdir does not
			// create parent directories.
			FileLibrary.ensurePathExists(new File(baseDir, "touch"));

			synchronized (_tempFileCounter) {
				// For example, the first call gets 1, so start is 1000 and max 1100, and it tries
				// tizz2270 through tizz2369; the second call starts at tizz2271. mkdir returns
				// false for an existing name, so the first name it can create wins.
				int start = 999 + _tempFileCounter.incrementAndGet();
				final int max = start + 100;
				for (int counter = start; counter < max; counter++) {
					File tempDir = new File(baseDir, "tizz" + (1270 + counter));
					if (tempDir.mkdir()) {
						return tempDir;
					}
				}
			}
		} catch (Exception e) {
			throw new UserVisibleException("Failed to create temp dir", e);
		}

		// Reached when none of the 100 names could be created.
		throw new UserVisibleException("Gave up creating temp dir");
	}

	/**
	 * @return new directory that can be used.
	 * 
	 * @throws IOException if no directory could be created
	 */
	public static File createTempDir() throws IOException {
		// Tries tiz0 through tiz99 and takes the first name that does not exist. It relies on
		// ensurePathExists for the touch path to create the directory itself. A creation failure
		// is logged and the next name is tried.
		String key = "tiz";
		for (int attempt = 0; attempt < 100; attempt++) {
			File tempDir = new File(defineTempDir(), key + attempt);
			if (!tempDir.exists()) {
				File touchFile = new File(tempDir, "touch");
				try {
					FileLibrary.ensurePathExists(touchFile);
					return tempDir;
				} catch (Exception e) {
					LoggingManager.warn(JudgeTempDir.class, "Failed to create temp dir: " + tempDir, e);
				}
			}
		}
		throw new IOException("Failed to create temp dir");
	}
}
