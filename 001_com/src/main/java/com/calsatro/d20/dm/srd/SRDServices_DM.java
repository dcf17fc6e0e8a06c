package com.calsatro.d20.dm.srd;

import com.calsatro.d20.common.RulesCategory;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.d20.dm.DM;
import com.ralvavia.plugin.api.srd.SRDRulesEntry;
import com.ralvavia.plugin.api.srd.SRDServices;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the rules the judge's campaign knows (from its binders) to the SRD reference gump.
 */
public class SRDServices_DM implements SRDServices {
	private final DM _dm;

	public SRDServices_DM(DM dm) {
		_dm = dm;
	}

	/**
	 * Names come back sorted without duplicates; classes are those installed.
	 */
	@Override
	public List<SRDRulesEntry> peekRulesEntries(RulesCategory category) {
		TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		switch (category) {
		case Skills:
			for (GenericSkillTemplate skill : _dm.accessBinder_Skill().accessSkills())
				add(names, skill.getName());
			break;
		case Spells:
			for (SpellTemplate spell : _dm.accessBinder_Spell().accessSpells())
				add(names, spell.accessName());
			break;
		case Feats:
			for (GenericFeat feat : _dm.accessBinder_Feat().accessFeats())
				add(names, feat.getName());
			break;
		case Classes:
			for (CreatureClassTemplate clazz : _dm.accessBinder_CreatureClass().getInstalledClasses())
				add(names, clazz.getName());
			break;
		default:
			break;
		}

		List<SRDRulesEntry> entries = new ArrayList<>(names.size());
		for (String name : names)
			entries.add(new SRDRulesEntry(name));
		return entries;
	}

	private static void add(TreeSet<String> names, String name) {
		if (null != name)
			names.add(name);
	}
}
