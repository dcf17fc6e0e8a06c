/*
 * Holds the current array of skill templates, loaded from a text file with one encoded skill per
 * line. load(File) first reads as UTF-8 and retries with standard decoding on a
 * CharacterCodingException. A missing file installs a single "Generic Skill" placeholder. Other
 * read failures are logged and leave the previous array in place. Lookups scan the array by
 * case-insensitive name. Static helpers key skills or templates by name in array order, and copy
 * template groups onto skill instances.
 */
package com.calsatro.d20.common.game.skill;

import com.evrenix.common.FileCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SkillBinder {

	private static final Logger lg = Logger.getLogger(SkillBinder.class);

	/**
	 * Starts empty and is replaced whole by load(File). accessSkills hands out this same array,
	 * not a copy.
	 */
	private GenericSkillTemplate[] _skills;

	public SkillBinder() {
		_skills = new GenericSkillTemplate[0];
	}

	public GenericSkillTemplate[] accessSkills() {
		return _skills;
	}

	public boolean hasSkill(String skillName) {
		return null != accessSkill(skillName);
	}

	/**
	 * The first match wins. The duplicate check in load is case-sensitive, so "Climb" and "climb"
	 * can both be loaded, and this returns whichever comes first.
	 */
	public GenericSkillTemplate accessSkill(String skillName) {
		for (int i = 0; i < _skills.length; i++)
			if (_skills[i].getName().equalsIgnoreCase(skillName))
				return _skills[i];
		return null;
	}

	/**
	 * Lines are trimmed before parsing. Blank and "#" lines are skipped, malformed lines are
	 * logged and skipped, and a repeated exact name keeps only its first occurrence. A failure to
	 * close the reader is logged rather than thrown.
	 */
	private static GenericSkillTemplate[] load(File file, FileCommon.BufferedReaderProvider readerProvider) throws IOException {
		ArrayList<GenericSkillTemplate> skills = new ArrayList<>();

		BufferedReader reader = null;
		try {

			reader = readerProvider.provide(file);

			String line;
			Set<String> duplicateNamePreventer = new HashSet<>();
			while ((line = reader.readLine()) != null) {
				// Trim whitespace
				line = line.trim();

				// Ignore blank or commented lines
				if (line.isEmpty() || line.startsWith("#"))
					continue;

				try {
					GenericSkillTemplate template = new GenericSkillTemplate(line);
					String skillName = template.getName();

					if (!duplicateNamePreventer.contains(skillName)) {
						skills.add(template);
						duplicateNamePreventer.add(skillName);
					} else
						lg.warn("Ignored duplicate skill by name: " + skillName);
				} catch (MalformedSkillException mse) {
					lg.warn(mse.getMessage());
				}
			}

			// Keeps the result non-empty: a file holding only comments yields just the "Generic
			// Skill" placeholder.
			if( ! skills.isEmpty() ) {
				return skills.toArray(new GenericSkillTemplate[skills.size()]);
			} else {
				return new GenericSkillTemplate[]{ buildGenericSkill() };
			}

		} finally {

			if (null != reader)
				try {
					reader.close();
				} catch (Exception e) {
					lg.warn("Failed to close reader", e);
				}
		}

	}

	public void load(File file) {
		if (file.exists())
			try {
				_skills = load(file, FileCommon.BuffereReaderProvider_UTF_8());
			} catch (CharacterCodingException cce) {

				lg.info("Unable to decode Skills with UTF-8, falling back to standard decoding");
				try {
					_skills = load(file, FileCommon.BuffereReaderProvider_Standard());
				} catch (Exception e) {
					lg.warn("Failed reading Skills", e);
				}

			} catch (Exception e) {
				lg.warn("Failed reading Skills (UTF-8)", e);
			}
		else {
			lg.warn("Skills file not found: " + file.getAbsolutePath());
			_skills = new GenericSkillTemplate[]{
					buildGenericSkill()
			};
		}

	}

	private static GenericSkillTemplate buildGenericSkill() {
		// Ability index 0 and a null group.
		return new GenericSkillTemplate("Generic Skill", (byte) 0, null);
	}

	public static Map<String, GenericSkill> mapSkills(GenericSkill[] skills) {
		Map<String, GenericSkill> mapSkills = new LinkedHashMap<>();

		if (skills == null)
			return mapSkills;

		// A repeated name overwrites the earlier value but keeps the earlier position in iteration
		// order. The same holds in mapSkillTemplates.
		for (int i = 0; i < skills.length; i++)
			mapSkills.put(skills[i].getName(), skills[i]);

		return mapSkills;
	}

	public static Map<String, GenericSkillTemplate> mapSkillTemplates(GenericSkillTemplate[] templates) {
		Map<String, GenericSkillTemplate> mapSkills = new LinkedHashMap<>();

		if (templates == null)
			return mapSkills;

		for (int i = 0; i < templates.length; i++)
			mapSkills.put(templates[i].getName(), templates[i]);

		return mapSkills;
	}

	public static void updateGroups( Collection<GenericSkill> skills, Map<String, GenericSkillTemplate> allSkills ) {

		for(GenericSkill skill : skills) {
			// The lookup is exact-case. Skills with no template keep their current group, and a
			// template with a null group sets the skill's group to null.
			GenericSkillTemplate template = allSkills.get( skill.getName() );

			if( null != template ) {
				skill.setGroup( template.getGroup() );
			} else {
				lg.error("Failed to find template for skill: " + skill.getName() );
			}

		}

	}
}
