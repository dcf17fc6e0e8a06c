package com.calsatro.d20.pc.srd;

import com.calsatro.d20.common.RulesCategory;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.d20.pc.PC;
import com.ralvavia.plugin.api.srd.SRDRulesEntry;
import com.ralvavia.plugin.api.srd.SRDServices;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the rules of the GM's campaign, as the player's binders loaded them from the GM's RES
 * files, to the SRD reference gump.
 */
public class SRDServices_PC implements SRDServices {
	private final PC _pc;

	public SRDServices_PC(PC pc) {
		_pc = pc;
	}

	/**
	 * Names come back sorted without duplicates; classes are those installed.
	 */
	@Override
	public List<SRDRulesEntry> peekRulesEntries(RulesCategory category) {
		TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		switch (category) {
		case Skills:
			for (GenericSkillTemplate skill : _pc.accessBinder_Skill().accessSkills())
				add(names, skill.getName());
			break;
		case Spells:
			for (SpellTemplate spell : _pc.accessBinder_Spell().accessSpells())
				add(names, spell.accessName());
			break;
		case Feats:
			for (GenericFeat feat : _pc.accessBinder_Feat().accessFeats())
				add(names, feat.getName());
			break;
		case Classes:
			for (CreatureClassTemplate clazz : _pc.accessBinder_CreatureClass().getInstalledClasses())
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
