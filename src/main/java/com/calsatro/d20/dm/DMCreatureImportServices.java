/*
 * Gives creature-import plugins access to one DM session. Through it they get binders for classes,
 * skills and spells, the DM's app-blocker view as a dialog anchor, the DM itself as image service,
 * and a multi-file chooser. Creature templates are added through CreateCreatureTask. Errors meant
 * for the user are caught here and shown as dialogs rather than reaching the plugin.
 */
package com.calsatro.d20.dm;

import com.ralvavia.plugin.api.CreatureImportServices;
import com.ralvavia.plugin.api.ImageImportService;
import com.ralvavia.plugin.api.ImportCreaturePlugin;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.dm.console.creature.CreateCreatureTask;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public final class DMCreatureImportServices implements CreatureImportServices {
	private final DM _dm;

	public DMCreatureImportServices(DM dm) {
		this._dm = dm;
	}

	/**
	 * Adds the whole batch in one CreateCreatureTask call. A UserVisibleException is logged with
	 * the list of templates, and its message is shown over the app-blocker view.
	 */
	public void addCreatures(List<CreatureTemplate> templates) {
		try {
			CreateCreatureTask.addCreatures(this._dm, templates, false, true);
		} catch (UserVisibleException uve) {
			LoggingManager.warn(DMCreatureImportServices.class, "Failed to addCreatures: " + ObjectLibrary.formatList(templates, ", "), uve);
			D20LF.Dlg.showError(_dm.accessAppBlockerView(), uve.getMessage());
		}
	}

	/**
	 * The plugin's class name and its filter's extension are passed to the open dialog. Cancelling
	 * returns an empty immutable list, while a selection comes back as a new mutable ArrayList.
	 */
	@Override
	public List<File> chooseFiles(ImportCreaturePlugin plugin) {
		ArrayList<File> files = new ArrayList<>();
		try {
			FileFilterForExtension filter = plugin.getPluginFileFilter();
			File[] selectedFiles = D20LF.Dlg.showFileMultiOpen(_dm, _dm.accessAppBlockerView(), plugin.getClass().getName(), filter.getExtension(), "Import", filter);
			for (File file : selectedFiles) {
				files.add(file);
			}

			return files;
		} catch (UserCancelledException uce) {
			return Collections.emptyList();
		}
	}

	@Override
	public CreatureClassBinder accessClasses() {
		return _dm.accessBinder_CreatureClass();
	}

	@Override
	public SkillBinder accessSkills() {
		return _dm.accessBinder_Skill();
	}

	@Override
	public SpellBinder accessSpells() {
		return _dm.accessBinder_Spell();
	}

	@Override
	public JComponent accessAnchor() {
		return _dm.accessAppBlockerView();
	}

	@Override
	public ImageImportService accessImageService() {
		return _dm;
	}

	/**
	 * Wraps the single template in a list and passes true as the third flag, unlike addCreatures.
	 * Errors are shown over the frame and are not logged.
	 */
	public void addCreature(CreatureTemplate ctr) {
		try {
			CreateCreatureTask.addCreatures(_dm, Collections.singletonList(ctr), true, true);
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(_dm.accessFrame(), uve);
		}
	}
}
