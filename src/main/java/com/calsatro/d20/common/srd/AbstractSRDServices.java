/*
 * Builds the sorted list of rule names the SRD reference offers for one category, drawn from the
 * app's skill, spell, feat or creature-class binder. Names are gathered into a set first and only
 * then wrapped as SRDRulesEntry objects.
 */
package com.calsatro.d20.common.srd;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.RulesCategory;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.ralvavia.plugin.api.srd.SRDRulesEntry;
import com.ralvavia.plugin.api.srd.SRDServices;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the rules an app's binders hold to the SRD reference gump.
 */
public abstract class AbstractSRDServices implements SRDServices {
	private final AbstractApp _app;

	protected AbstractSRDServices(AbstractApp app) {
		_app = app;
	}

	/**
	 * Names come back sorted without duplicates; classes are those installed.
	 */
	@Override
	public List<SRDRulesEntry> peekRulesEntries(RulesCategory category) {
		// Case-insensitive ordering also merges names that differ only in case, keeping the first
		// one added: "Dodge" then "dodge" leaves "Dodge".
		TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		switch (category) {
		case Skills:
			for (GenericSkillTemplate skill : _app.accessBinder_Skill().accessSkills())
				add(names, skill.getName());
			break;
		case Spells:
			for (SpellTemplate spell : _app.accessBinder_Spell().accessSpells())
				add(names, spell.accessName());
			break;
		case Feats:
			for (GenericFeat feat : _app.accessBinder_Feat().accessFeats())
				add(names, feat.getName());
			break;
		case Classes:
			for (CreatureClassTemplate clazz : _app.accessBinder_CreatureClass().getInstalledClasses())
				add(names, clazz.getName());
			break;
		// Any other category yields an empty list.
		default:
			break;
		}

		List<SRDRulesEntry> entries = new ArrayList<>(names.size());
		for (String name : names)
			entries.add(new SRDRulesEntry(name));
		return entries;
	}

	private static void add(TreeSet<String> names, String name) {
		// Null names are dropped because this comparator cannot compare null, and adding one would
		// throw NullPointerException.
		if (null != name)
			names.add(name);
	}
}
