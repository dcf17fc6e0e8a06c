/*
 * Maps one DM campaign onto its folder on disk. The campaign name is the root folder's name, and
 * each getter returns a fixed File under the root, the stored folder, the game folder or the
 * preference folder without creating it. It also builds a per-user identifier from the DM's
 * username and the campaign name, and hands out fresh maps from resource file names to reserved
 * short IDs. A static helper makes a button that asks the operating system to open the campaign
 * folder. Two instances are equal when their root folders are equal.
 */
package com.calsatro.d20.dm;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.CampaignBootstrap_Abstract;
import com.calsatro.d20.common.D20LF;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public final class CampaignBootstrap_DM extends CampaignBootstrap_Abstract {

	public static final String JUDGE = "judge";

	/**
	 * Resource file names that serve as keys in defineResRulesCategory; STATS is also the only
	 * optional rules file.
	 */
	public static final String SKILLS = "skills.txt";
	public static final String SPELLS = "spells.txt";
	public static final String FEATS = "feats.txt";
	public static final String CLASSES = "classes.txt";
	public static final String STATS = "stats.zip";
	public static final String STATUS = "status.zip";
	public static final String MARKERS = "markers.zip";
	public static final String LIGHTS = "lights.txt";
	public static final String FEATURES = "features.txt";
	public static final String SYSTEM = "system.txt";

	public CampaignBootstrap_DM(File file) {
		super(file);
	}

	/**
	 * The name is the root folder's name passed through FileLibrary.decodeIllegalCharacters, so
	 * renaming the folder renames the campaign.
	 */
	public String accessCampaignName() {
		return FileLibrary.decodeIllegalCharacters(peekRootName());
	}

	public String peekRootName() {
		return _root.getName();
	}

	public File getStored() {
		return new File(_root, "stored");
	}

	public File getUserUpload() {
		return new File(_root, "userUpload");
	}

	/**
	 * These getters build paths under the superclass's game folder and nothing more, so callers
	 * must handle files that do not exist yet.
	 */
	public File getGameState() {
		return new File(getGameFolder(), "gamestate.dat");
	}

	public File getGameStateForAutoSave() {
		return new File(getGameFolder(), "gamestate.auto");
	}

	public File getAutoSaveLifecycleMarker() {
		return new File(getGameFolder(), "lifecycle");
	}

	public File getGameStateBackupFolder() {
		return new File(getGameFolder(), "bak");
	}

	public File getGameTime() {
		return new File(getGameFolder(), "gametime.dat");
	}

	public File getItemCatalogFile() {
		return new File(getStored(), "items.dat");
	}

	public File getHandoutMemoryFile() {
		// The preference folder sits under _root, because getPrefFolderParent returns it.
		return new File(getPrefFolder(), "handout.dat");
	}

	public File getProductDefinitionsFile() {
		return new File(getPrefFolder(), "products.dat");
	}

	@Override
	protected File getPrefFolderParent() {
		return this._root;
	}

	/**
	 * Joins the username and the campaign name with an underscore; for example, user "dm1" and
	 * campaign "Keep" give "dm1_Keep".
	 */
	public String defineIdentifier(DM dm) {
		StringBuilder id = new StringBuilder();
		id.append(dm.accessUsername());
		id.append('_').append(accessCampaignName());
		return id.toString();
	}

	/**
	 * getBytes uses the platform default charset, and decodeIdentifier builds its String in the
	 * default charset too, so a round trip matches only when both run under the same charset.
	 */
	public String encodeIdentifier(DM dm) {
		String id = defineIdentifier(dm);
		return ObjectLibrary.hexEncodeBytes(id.getBytes());
	}

	public static String decodeIdentifier(String id) {
		return new String(ObjectLibrary.hexDecodeString(id));
	}

	@Override
	public String toString() {
		return accessCampaignName();
	}

	/**
	 * Returns a new mutable set on each call, holding only STATS.
	 */
	public static Set<String> defineResRulesOptional() {
		return new HashSet<>(Collections.singletonList(STATS));
	}

	/**
	 * The names of the ManuallySpecified RES files and the IDs reserved for them.
	 */
	public static HashMap<String, Short> defineResReservedNamesCategory() {
		// Starts from a fresh rules map and adds three more entries, so the rules category itself
		// is not changed; the result holds thirteen names.
		HashMap<String, Short> specifiedIDs = defineResRulesCategory();
		// The feature library's lists, read by ID (AbstractApp.ManualGameCategory).
		specifiedIDs.put("actions.txt", Short.valueOf((short) 1300));
		specifiedIDs.put("modify_types.txt", Short.valueOf((short) 1400));
		specifiedIDs.put("modify_groups_to_targets.txt", Short.valueOf((short) 1500));
		return specifiedIDs;
	}

	/**
	 * Returns a new map on each call, so callers may change it freely.
	 */
	public static HashMap<String, Short> defineResRulesCategory() {
		HashMap<String, Short> specifiedIDs = new HashMap<>();
		specifiedIDs.put(SKILLS, Short.valueOf((short) 100));
		specifiedIDs.put(FEATS, Short.valueOf((short) 200));
		specifiedIDs.put(SPELLS, Short.valueOf((short) 300));
		specifiedIDs.put(CLASSES, Short.valueOf((short) 400));
		specifiedIDs.put(STATS, Short.valueOf((short) 600));
		specifiedIDs.put(STATUS, Short.valueOf((short) 700));
		specifiedIDs.put(MARKERS, Short.valueOf((short) 800));
		specifiedIDs.put(LIGHTS, Short.valueOf((short) 900));
		specifiedIDs.put(FEATURES, Short.valueOf((short) 1000));
		specifiedIDs.put(SYSTEM, Short.valueOf((short) 1100));
		return specifiedIDs;
	}

	/**
	 * The supplier is read on every click, so the folder is resolved when the button is pressed.
	 * Any failure, for example Desktop being unsupported on the platform, is shown in an error
	 * dialog anchored to ae.getSource(), which the cast assumes is a Component.
	 */
	public static JButton buildOpenRootButton(final Supplier<File> fileSupplier) {
		class ShowInFolderAction extends AbstractAction {

			ShowInFolderAction() {
				putValue(SHORT_DESCRIPTION, "ADVANCED: Ask the operating system to show the folder containing this Campaign");
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				File root = fileSupplier.get();
				try {
					Desktop.getDesktop().open(root);
				} catch (Exception e) {
					D20LF.Dlg.showError((Component) ae.getSource(), "Failed to show Campaign folder: " + root.getAbsolutePath(), e);
				}
			}
		}

		return LAF.Button.icon(LAF.Icons.loadFolder(), new ShowInFolderAction());
	}

	public JButton buildOpenRootButton() {
		return buildOpenRootButton(() -> getRoot());
	}

	@Override
	public boolean equals(Object o) {
		// Only the root folders are compared.
		if (o instanceof CampaignBootstrap_DM) {
			return this._root.equals(((CampaignBootstrap_DM) o)._root);
		}

		return false;
	}
}
