package com.ralvavia.plugin.api;

import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBinder;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;

/**
 * What the host offers a creature import plug-in.
 */
public interface CreatureImportServices {

	/** Lets the user pick files for the plug-in; an empty list when cancelled. */
	List<File> chooseFiles(ImportCreaturePlugin plugin);

	CreatureClassBinder accessClasses();

	SkillBinder accessSkills();

	SpellBinder accessSpells();

	/** The component dialogs of the import are shown over. */
	JComponent accessAnchor();

	ImageImportService accessImageService();
}
