package com.calsatro.d20.common.util;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Moves publishing files to and from the content store the marketplace is served from. The store
 * is a directory, named by the system property {@value #PROP_STORE} (by default
 * ~/.d20/content-store); remote paths are relative to it. Files are copied one at a time and a
 * stopped task ends between files.
 */
public final class Pusher {
	private static final Logger lg = Logger.getLogger(Pusher.class);

	public static final String PROP_STORE = "d20.content.store";

	private Pusher() {
	}

	static File peekStore() {
		String path = System.getProperty(PROP_STORE);
		if (null == path || path.trim().isEmpty())
			return new File(new File(System.getProperty("user.home"), ".d20"), "content-store");
		return new File(path.trim());
	}

	private static File resolve(String remoteDir, String remoteName) {
		return new File(new File(peekStore(), remoteDir), remoteName);
	}

	private static void checkAlive(Stoppable stopper) throws UserCancelledException {
		if (null != stopper && !stopper.stillAlive())
			throw new UserCancelledException("Transfer stopped");
	}

	public static void push(String remoteDir, File file, String remoteName, ProgressListener progress, Stoppable stopper) throws UserVisibleException, UserCancelledException {
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put(remoteName, file);
		push(remoteDir, files, progress, stopper);
	}

	/**
	 * @param files local files by the name they get in the remote directory, sent in map order
	 */
	public static void push(String remoteDir, Map<String, File> files, ProgressListener progress, Stoppable stopper) throws UserVisibleException, UserCancelledException {
		int done = 0;
		for (Map.Entry<String, File> entry : files.entrySet()) {
			checkAlive(stopper);

			File source = entry.getValue();
			File target = resolve(remoteDir, entry.getKey());
			if (null != progress)
				progress.updateProgress(100f * done / files.size(), "Uploading " + entry.getKey() + "...");
			try {
				Files.createDirectories(target.getParentFile().toPath());
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException ioe) {
				throw new UserVisibleException("Failed to upload " + source.getName(), ioe);
			}
			lg.debug("Pushed " + source + " to " + target);
			done++;
		}
		if (null != progress)
			progress.updateProgress(100f, "Upload complete");
	}

	/**
	 * Copies each named file from the remote directory to a local temporary file.
	 *
	 * @return the local copies by remote name, in the order asked for
	 */
	public static Map<String, File> pull(String remoteDir, List<String> filenames, ProgressListener progress, Stoppable stopper) throws UserVisibleException, UserCancelledException {
		Map<String, File> files = new LinkedHashMap<String, File>();
		int done = 0;
		for (String name : filenames) {
			checkAlive(stopper);

			File source = resolve(remoteDir, name);
			if (null != progress)
				progress.updateProgress(100f * done / filenames.size(), "Downloading " + name + "...");
			try {
				File local = File.createTempFile("pull_", "_" + new File(name).getName());
				local.deleteOnExit();
				Files.copy(source.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
				files.put(name, local);
			}
			catch (IOException ioe) {
				throw new UserVisibleException("Failed to download " + name, ioe);
			}
			done++;
		}
		return files;
	}
}
