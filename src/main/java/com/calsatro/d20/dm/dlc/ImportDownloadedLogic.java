/*
 * Imports only the CTR, ITEM and FLR entries of a GlavBall package into the campaign's RES folder
 * on a background blocker task, always re-encrypting them with the DM's DLC key. The constructor
 * starts the thread, work() runs the three categories in order, and any failure is logged and
 * shown as an error dialog.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class ImportDownloadedLogic extends BlockerControl {
	private final DM _dm;
	private final GlavBall _glavball;
	private final Set<String> _selectedFileKeys;

	ImportDownloadedLogic(DM dm, GlavBall glavball, Set<String> selectedFileKeys, final BlockerView blocker) {
		super(ImportDownloadedLogic.class.getName(), "Importing...", blocker, false);
		_dm = dm;
		_glavball = glavball;
		_selectedFileKeys = selectedFileKeys;
		setBlockDelay(0);
		startThread();
	}

	@Override
	protected void work() {
		long referenceTime = System.currentTimeMillis();

		try {
			importRES("CTR");
			importRES("ITEM");
			importRES("FLR");

			// Measured from referenceTime taken at the start of work(), so the import time counts
			// toward the 2000 ms.
			SwingSafe.provideMinimumPause(referenceTime, 2000);
		} catch (final OutOfMemoryError oome) {
			D20LF.Dlg.showError(_dm.accessFrame(), new D20LF.OOM(oome));
		} catch (final Exception e) {
			final String msg = "Failed to import";
			LoggingManager.severe(ImportDownloadedLogic.class, msg, e);
			D20LF.Dlg.showError(_dm.accessFrame(), msg);
		}
	}

	private List<String> getRelevantKeys(String category) {
		ArrayList<String> keys = new ArrayList<>();

		for (String key : _selectedFileKeys) {
			if (key.startsWith(category))
				keys.add(key);
		}
		return keys;
	}

	/**
	 * There is no empty check or progress message here; an empty category just loops zero times.
	 */
	private void importRES(String category) throws Exception {
		List<String> keys = getRelevantKeys(category);

		final File dir = _dm.accessCampaignConcrete().getRES();
		String dlcKey = _dm.getDLCKey();
		for (String fileKey : keys) {
			final File dest = resolveInside(dir, fileKey + CryptUtil.addExtension());
			final byte[] data = _glavball.unpackToMemory(fileKey);
			FileLibrary.ensurePathExists(dest);
			CryptUtil.encrypt(data, dest, dlcKey);
		}
	}

	/**
	 * A name that resolves outside dir throws IOException, which ends work() through its error
	 * dialog.
	 */
	private static File resolveInside(File dir, String name) throws IOException {
		final File dest = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		if (!dest.getCanonicalPath().startsWith(base))
			throw new IOException("Entry resolves outside of RES: " + name);
		return dest;
	}
}
