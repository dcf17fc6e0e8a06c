package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.CampaignBootstrap_DM;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import org.apache.log4j.Logger;

/**
 * The folders and files of one campaign. Under the root: res (the RES content), game (game state,
 * game log, autosave and its lifecycle marker) and temp (deleted when the app exits). The pref
 * folder sits under the parent each side names.
 */
public abstract class CampaignBootstrap_Abstract {

	private static final Logger lg = Logger.getLogger(CampaignBootstrap_Abstract.class);

	protected final File _root;

	protected CampaignBootstrap_Abstract(File root) {
		_root = root;
	}

	protected abstract File getPrefFolderParent();

	public File getRoot() {
		return _root;
	}

	public File getRES() {
		return new File(_root, "res");
	}

	public File getGameFolder() {
		return ensureFolder(new File(_root, "game"));
	}

	public File getPrefFolder() {
		return ensureFolder(new File(getPrefFolderParent(), "pref"));
	}

	public File getTempRootFolder() {
		return new File(_root, "temp");
	}

	public File getTempSubFolder(String name) {
		return ensureFolder(new File(getTempRootFolder(), name));
	}

	public File getGameLog() {
		return new File(getGameFolder(), "gamelog.dat");
	}

	/**
	 * The game log's HTML history (Game.html) is written here.
	 */
	public File getGameLogOutputFolder() {
		return getGameFolder();
	}

	public File getAddOnsFile() {
		return new File(getPrefFolder(), "addons.dat");
	}

	/**
	 * The periodic autosave, a serialized game model.
	 */
	public File getGameStateForAutoSaveBin() {
		return new File(getGameFolder(), "autosave.dat");
	}

	/**
	 * The autosave of earlier versions, the game model as XML; read only when no binary autosave
	 * exists.
	 */
	public File getGameStateForAutoSaveXML() {
		return new File(getGameFolder(), "gamestate.auto");
	}

	public JButton buildOpenRootButton() {
		return CampaignBootstrap_DM.buildOpenRootButton(() -> getRoot());
	}

	/**
	 * Deletes the RES content held for this campaign, after a confirmation; the RES client fetches
	 * each entity again when it is next needed.
	 */
	public JButton buildClearDownloadedContentButton() {
		class ClearDownloadedContentAction extends AbstractAction {

			ClearDownloadedContentAction() {
				putValue(SHORT_DESCRIPTION, "ADVANCED: Delete the content downloaded for this Campaign; it is downloaded again when needed");
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				Component anchor = (Component) ae.getSource();
				File res = getRES();
				if (!D20LF.Dlg.showConfirmation(anchor, "Delete all content downloaded for this Campaign?\n" + res.getAbsolutePath()))
					return;
				try {
					if (res.isDirectory())
						FileLibrary.deleteTreeContentsOrThrow(res);
					D20LF.Dlg.showInfo(anchor, "The downloaded content was deleted.");
				} catch (Exception e) {
					D20LF.Dlg.showError(anchor, "Failed to delete the downloaded content: " + res.getAbsolutePath(), e);
				}
			}
		}

		return LAF.Button.png("roundDelete", new ClearDownloadedContentAction());
	}

	private static File ensureFolder(File folder) {
		if (!folder.isDirectory() && !folder.mkdirs())
			lg.warn("Failed to create folder: " + folder.getAbsolutePath());
		return folder;
	}
}
