/*
 * Runs a content import on a background blocker task: it copies the selected entries of a GlavBall
 * package into the campaign's RES folder and libraries, then reports what was imported. The
 * constructor starts the thread at once, and work() drives a fixed order: the optional rules
 * disclaimer and backup, RES files for CTR, ITEM and FLR, rule files, then nested creature, map
 * and handout packages, a RES rescan, deletion of the container file, and last the report
 * callback. Each import step picks its entries by prefix from the same key set and records its
 * results into one shared ContentImportReport.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.MessageWithCheckboxWRPFactory;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.product.ProductBlueprintModel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.calsatro.res.server.ResWiring;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class ImportDownloadedContentLogic extends BlockerControl {
	private static final Logger lg = Logger.getLogger(ImportDownloadedContentLogic.class);

	/**
	 * Supplies the text of the rules disclaimer dialog and captures the checkbox choice; work()
	 * reads _backup after the dialog closes to decide whether to zip the current rules.
	 */
	private static class BackupControl implements MessageWithCheckboxWRPFactory.Control {
		/**
		 * Stays false unless recognizeSelected is called, so no backup is made if the dialog never
		 * reports the checkbox.
		 */
		private boolean _backup = false;

		@Override
		public String getTitle() {
			return "Import Rules Disclaimer";
		}

		@Override
		public String getMessage() {
			String msg = "You are about to import new Rules in to your Campaign. You must restart d20Pro for the changes to be applied. " +
					"Any Players must disconnect and then wait to reconnect once you have restarted the Campaign. " +
					"It is recommended that you back up your Campaign first before importing new Rules.\n" +
					"\n" +
					"Click OK to replace the selected Rules for this Campaign.\n" +
					"\n" +
					"Then restart d20Pro once the import is complete.";
			return msg;
		}

		@Override
		public Dimension getMessageSize() {
			return new Dimension(400, 180);
		}

		@Override
		public String getCheckboxText() {
			return "Backup Campaign Rules";
		}

		@Override
		public boolean isCheckboxSelected() {
			// The backup checkbox starts ticked.
			return true;
		}

		@Override
		public void recognizeSelected(boolean checkboxSelected) {
			LoggingManager.debug(ImportDownloadedContentLogic.class, "Recognizing decision: " + checkboxSelected);
			_backup = checkboxSelected;
		}

		@Override
		public boolean isModal() {
			return true;
		}
	}

	private final DM _dm;
	private final GlavBall _glavball;
	/**
	 * Entry keys chosen by the user; every import step filters them by a category prefix.
	 */
	private final Set<String> _selectedFileKeys;
	/**
	 * Null means there is no container file to delete after the import.
	 */
	private final File _fileToDelete;
	private final DownloadedContentGump _parent;
	/**
	 * When true, RES files are re-encrypted with the DM's DLC key and nested packages are imported
	 * in encrypted mode.
	 */
	private final boolean _encrypted;
	/**
	 * Filled in by every import step and handed to _reportCallback on success; on failure the
	 * callback gets null instead.
	 */
	private final ContentImportReport _report;
	private final Consumer<ContentImportReport> _reportCallback;

	/**
	 * All fields are assigned before startThread, since work() can run from that call on and reads
	 * them.
	 */
	public ImportDownloadedContentLogic(DM dm, GlavBall glavball, Set<String> selectedFileKeys, File fileToDelete, DownloadedContentGump parent, boolean encrypted, final Consumer<ContentImportReport> reportCallback) {
		super(ImportDownloadedContentLogic.class.getName(), "Importing...", dm.accessAppBlockerView(), false);
		_dm = dm;
		_glavball = glavball;
		_selectedFileKeys = selectedFileKeys;
		_fileToDelete = fileToDelete;
		_parent = parent;
		_encrypted = encrypted;
		_report = new ContentImportReport();
		_reportCallback = reportCallback;
		setBlockDelay(0);
		startThread();
	}

	@Override
	protected void work() {
		final BlockerView blocker = getBlockerView();
		try {
			// The disclaimer is shown only when rules are selected; cancelling returns before
			// anything is written, and the report callback is not called on that path.
			if (hasRules()) {
				final BackupControl control = new BackupControl();
				final MGOKCancelReadyPanel wrp = MessageWithCheckboxWRPFactory.buildOKCancel(control);
				final JDialog dlg = wrp.buildDialog(_parent.blocker());
				// The answer is read right after setVisible returns, which relies on the dialog
				// being modal as BackupControl.isModal requests.
				dlg.setVisible(true);
				LoggingManager.debug(ImportDownloadedContentLogic.class, "Done with rules backup dlg");
				if (wrp.isCancelled())
					return;
				// The backup is taken before importRules overwrites files in the ManuallySpecified
				// folder.
				if (control._backup)
					backupRules();
			}

			boolean addedToRES = false;
			// The |= operator evaluates its right side every time, so all three categories are
			// imported even after one returns true.
			addedToRES |= importRES("CTR", blocker);
			addedToRES |= importRES("ITEM", blocker);
			addedToRES |= importRES("FLR", blocker);
			importRules();

			boolean addedToLibrary = false;
			// addedToLibrary becomes true if any library category had entries, which later brings
			// the library frame forward.
			addedToLibrary |= importCreatureBalls();
			addedToLibrary |= importMapBalls();
			addedToLibrary |= importHandoutBalls();
			
			blocker.updateMessage("Refreshing...");
			try {
				// A failed rescan is only logged; the run still goes on to
				// recognizeResourceRefresh and the report.
				_dm.accessRES().scanAllForChanges();
			} catch (IOException ioe) {
				LoggingManager.severe(Console_MapLibrary.class, "Failed to refresh res", ioe);
			}
			_dm.recognizeResourceRefresh();

			if (null != _fileToDelete) {
				// The container is deleted only after every entry has been unpacked from it.
				MinPause pause = new MinPause(1000);
				blocker.updateMessage("Deleting container file...");
				deleteFile();
				pause.conclude();
			}

			blocker.updateMessage("Import complete.");
			MinPause paws = MinPause.quick();
			// The callback receives the filled report only on this success path.
			_reportCallback.accept(_report);
			paws.conclude();

			_dm.triggerHint("marketplace_successful_import", _dm.accessFrame());

			if (addedToLibrary) {
				demandLibrary();
			}
			
		} catch (final OutOfMemoryError oome) {
			D20LF.Dlg.showError(_dm.accessFrame(), new D20LF.OOM(oome));
			_reportCallback.accept(null);
		} catch (final Exception e) {
			String msg = "Failure during import.";
			D20LF.Dlg.showError(_dm.accessFrame(), msg, e);
			_reportCallback.accept(null);
		}
	}

	/**
	 * Posted to the Swing event thread, where the library frame is fetched and, if one is present,
	 * brought forward.
	 */
	private void demandLibrary() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				FixedTabGump library = _dm.accessMenu().accessLibrary();
				library.peekFrame().ifPresent(frame -> frame.demandSelf());
			}
		});
	}

	/**
	 * A failed delete shows an error but does not stop the import; the parent list is refreshed
	 * only when the delete succeeded.
	 */
	private void deleteFile() {
		MinPause pause = new MinPause(750);
		_dm.accessAppBlockerView().updateMessage("Deleting packaging file...");
		try {
			FileLibrary.deleteOrThrow(_fileToDelete);
			_parent.refresh();
		} catch (Exception e) {
			D20LF.Dlg.showError(_dm.accessFrame(), "Failed to delete: " + _fileToDelete.getAbsolutePath(), e);
		}
		pause.conclude();
	}

	/**
	 * Builds the progress line from a 1-based index: with 3 keys, index 2 gives Importing 2/3, the
	 * type and s..., and the after-loop call with index 4 gives Imported 3, the type and s. A
	 * single key drops the s.
	 */
	private void updateMessage(Collection<?> keys, int index, String type) {
		StringBuilder msg = new StringBuilder("Import");
		int numKeys = keys.size();
		boolean inProgress = index <= numKeys;
		if (inProgress) {
			msg.append("ing ");
			msg.append(index).append('/');
		} else {
			msg.append("ed ");
		}
		msg.append(numKeys);
		msg.append(' ').append(type);
		if (numKeys != 1)
			msg.append('s');

		msg.append(inProgress ? "..." : ".");
		getBlockerView().updateMessage(msg.toString());
	}

	/**
	 * Copies every key of the category into RES under its own key path, either re-encrypted with
	 * the DLC key and an added extension or unpacked as is; returns false without touching RES
	 * when nothing matches.
	 */
	private boolean importRES(String category, BlockerView blocker) throws Exception {
		lg.debug("Importing for " + category);
		List<String> keys = getRelevantKeys(category);
		if (keys.isEmpty()) {
			return false;
		}

		long referenceTime = System.currentTimeMillis();

		final File dir = _dm.accessCampaignConcrete().getRES();
		// The DLC key is only looked up when encrypting.
		String dlcKey = _encrypted ? _dm.getDLCKey() : null;
		String type = ImportableContent.formatRES(category);
		int index = 1;
		for (String fileKey : keys) {
			lg.debug("Importing " + fileKey);
			updateMessage(keys, index++, type);

			if (_encrypted) {
				// Unpacked to memory first so the bytes can be encrypted straight into the
				// destination file.
				final File dest = resolveInside(dir, fileKey + CryptUtil.addExtension());
				final byte[] data = _glavball.unpackToMemory(fileKey);
				FileLibrary.ensurePathExists(dest);
				CryptUtil.encrypt(data, dest, dlcKey);
			} else {
				_glavball.unpackToFile(fileKey, resolveInside(dir, fileKey));
			}

			// Records the key, not the file path, so encrypted entries are reported by their
			// package name.
			_report.getImportedToRES().add(fileKey);
		}

		// index is now keys.size() + 1, which switches updateMessage to its finished wording.
		updateMessage(keys, index, type);

		pauseForUserToReadMsg(referenceTime);

		return true;
	}

	/**
	 * Rejects entry names whose canonical path leaves dir: with dir /c/RES, the name ../x resolves
	 * to /c/x and throws IOException, which aborts the current import.
	 */
	private static File resolveInside(File dir, String name) throws IOException {
		final File dest = new File(dir, name);
		String base = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as /c/RES2 from passing the prefix test.
		if (!base.endsWith(File.separator))
			base += File.separator;
		if (!dest.getCanonicalPath().startsWith(base))
			throw new IOException("Entry resolves outside of RES: " + name);
		return dest;
	}

	/**
	 * Each caller takes referenceTime before its loop, so the time already spent importing counts
	 * toward the 1500 ms.
	 */
	private static void pauseForUserToReadMsg(long referenceTime) {
		SwingLibrary.provideMinimumPause(referenceTime, 1500);
	}

	private boolean hasRules() {
		return !getRelevantKeys("ManuallySpecified").isEmpty();
	}

	/**
	 * Writes each rule file unencrypted into RES at its key path, which starts with
	 * ManuallySpecified, and records the matching rule key in the report.
	 */
	private void importRules() throws Exception {
		List<String> keys = getRelevantKeys("ManuallySpecified");
		if (keys.isEmpty()) {
			return;
		}

		long referenceTime = System.currentTimeMillis();

		String formatRules = ImportableContent.formatRules("ManuallySpecified");
		final File dir = _dm.accessCampaignConcrete().getRES();
		int index = 1;
		final Set<String> rules = _report.getRules();
		final Map<String, String> rulesMapping = ProductBlueprintModel.generateRulesMapping();
		// Inverts the blueprint mapping so a rule file name can be looked up back to its rule key;
		// if two keys share a file name, the last one iterated wins.
		final Map<String, String> rulesMappingReverse = new HashMap<>();
		for (Map.Entry<String, String> entry : rulesMapping.entrySet()) {
			rulesMappingReverse.put(entry.getValue(), entry.getKey());
		}
		for (String fileKey : keys) {
			updateMessage(keys, index++, formatRules);

			final File dest = resolveInside(dir, fileKey);
			final byte[] data = _glavball.unpackToMemory(fileKey);
			FileLibrary.ensurePathExists(dest);
			FileLibrary.writeDataToFile(data, dest);

			// Keep track of which rules were imported
			try {
				// Strips the category and one separator character: ManuallySpecified/x gives x.
				String ruleFilename = fileKey.substring("ManuallySpecified".length() + 1);
				String ruleKey = rulesMappingReverse.get(ruleFilename);
				if (null != ruleKey) {
					rules.add(ruleKey);
				} else {
					// An unknown file name is only logged by the catch below; the rule file itself
					// has already been written.
					throw new UnsupportedOperationException("No key found for: " + ruleFilename);
				}
			} catch (Exception e) {
				lg.error("Failed to capture rule: " + fileKey);
			}
		}

		updateMessage(keys, index, formatRules);

		pauseForUserToReadMsg(referenceTime);
	}

	/**
	 * Zips the whole ManuallySpecified folder into a timestamped archive in RES, named
	 * RulesBackup_ followed by the yyMMddHHmmss time and .zip.
	 */
	private void backupRules() throws Exception {
		MinPause pause = new MinPause(1500);
		LoggingManager.debug(ImportDownloadedContentLogic.class, "Backing up Rules...");
		getBlockerView().updateMessage("Backing up Rules...");
		final CampaignBootstrap_DM campaign = _dm.accessCampaignConcrete();
		final File res = campaign.getRES();
		final SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		final File fileBackup = new File(res, "RulesBackup_" + format.format(new Date(System.currentTimeMillis())) + ".zip");
		final File dirRules = new File(res, "ManuallySpecified");
		FileLibrary.ZipUtil.addDirectoryToArchive(fileBackup, dirRules, true);
		pause.conclude();
	}

	/**
	 * Each matching entry is itself a package: it is read into memory, opened as a new GlavBall,
	 * its RES entities are imported to get a wiring, and the creatures built from it have their
	 * IDs added to the report.
	 */
	private boolean importCreatureBalls() throws Exception {
		List<String> keys = getRelevantKeys("creature");
		if (keys.isEmpty()) {
			return false;
		}

		long referenceTime = System.currentTimeMillis();

		CryptPacket packet = _dm.getCryptPacket();

		String type = ImportableContent.formatLibrary("creature");
		int index = 1;
		for (String entry : keys) {
			updateMessage(keys, index++, type);

			// Entries without the .d20_ctr extension are warned about and skipped.
			if (entry.endsWith(".d20_ctr")) {
				try {
					byte[] data = _glavball.unpackToMemory(entry);
					GlavBall glavball = new GlavBall(data);
					ResWiring wiring = _dm.accessRES().importCategoryEntities(glavball, packet, _encrypted);
					ArrayList<StoredCreatureTemplateReference> creatures = Console_CreatureLibrary.extractCreaturesFromBall(_dm, _dm.accessAppBlockerView(), glavball, wiring, _encrypted);
					ContentImportReport.extractIDs(creatures, _report.getCreatures());
				} catch (Exception e) {
					// Wraps the failure with the entry key and rethrows, so one bad package stops
					// the rest of the run.
					throw new Exception("Failed to import: " + entry, e);
				}
			} else {
				LoggingManager.warn(ImportDownloadedContentLogic.class, "Unexpected entry: " + entry);
			}
		}

		updateMessage(keys, index, type);

		pauseForUserToReadMsg(referenceTime);

		// The creature console is refreshed later on the event thread, and only if its view is
		// valid.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Console_CreatureLibrary console = _dm.accessMenu().accessLibrary().accessConsole(Console_CreatureLibrary.class);
				if (console.isViewValid()) {
					console.refresh();
				}
			}
		});

		return true;
	}

	private boolean importMapBalls() throws Exception {
		List<String> keys = getRelevantKeys("maps");
		if (keys.isEmpty()) {
			return false;
		}

		long referenceTime = System.currentTimeMillis();

		String type = ImportableContent.formatLibrary("maps");
		int index = 1;
		CryptPacket packet = _dm.getCryptPacket();

		for (String entry : keys) {
			updateMessage(keys, index++, type);

			if (entry.endsWith(".d20_map")) {
				try {
					byte[] data = _glavball.unpackToMemory(entry);
					GlavBall glavball = new GlavBall(data);
					ResWiring wiring = _dm.accessRES().importCategoryEntities(glavball, packet, _encrypted);
					ArrayList<StoredMapReference> maps = Console_MapLibrary.extractMapsFromBall(_dm, _dm.accessAppBlockerView(), glavball, wiring, _encrypted);
					ContentImportReport.extractIDs(maps, _report.getMaps());
				} catch (Exception e) {
					throw new Exception("Failed to import: " + entry, e);
				}
			} else {
				LoggingManager.warn(ImportDownloadedContentLogic.class, "Unexpected entry: " + entry);
			}
		}

		updateMessage(keys, index, type);

		pauseForUserToReadMsg(referenceTime);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Console_MapLibrary.peek(_dm).refresh();
			}
		});

		return true;
	}

	private boolean importHandoutBalls() throws Exception {
		List<String> keys = getRelevantKeys("handout");
		if (keys.isEmpty()) {
			return false;
		}

		long referenceTime = System.currentTimeMillis();

		String type = ImportableContent.formatLibrary("handout");
		int index = 1;
		for (String entry : keys) {
			updateMessage(keys, index++, type);

			if (entry.endsWith(".d20_handout")) {
				try {
					byte[] data = _glavball.unpackToMemory(entry);
					GlavBall glavball = new GlavBall(data);
					// Handouts are extracted without a ResWiring, unlike creatures and maps.
					ArrayList<StoredHandoutReference> handouts = Console_HandoutLibrary.extractHandoutsFromBall(_dm, _dm.accessAppBlockerView(), glavball, _encrypted);
					ContentImportReport.extractIDs(handouts, _report.getHandouts());
				} catch (Exception e) {
					throw new Exception("Failed to import: " + entry, e);
				}
			} else {
				LoggingManager.warn(ImportDownloadedContentLogic.class, "Unexpected entry: " + entry);
			}
		}

		updateMessage(keys, index, type);

		pauseForUserToReadMsg(referenceTime);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Console_HandoutLibrary console = _dm.accessMenu().accessLibrary().accessConsole(Console_HandoutLibrary.class);
				if (console.isViewValid()) {
					console.refresh();
				}
			}
		});

		return true;
	}

	/**
	 * Prefix match, so a category string also selects any key that merely starts with it; the list
	 * follows the set's iteration order.
	 */
	private List<String> getRelevantKeys(String category) {
		ArrayList<String> keys = new ArrayList<>();

		for (String key : _selectedFileKeys) {
			if (key.startsWith(category))
				keys.add(key);
		}
		return keys;
	}
}
