/*
 * Builds a FeatureLibraryCommonData holding the name lists that feature effects can refer to:
 * modify targets, modify types, feature classes, usage names, action types, triggers and use-save
 * options. build fills these in a fixed order, and most steps read arrays or maps from Rules by
 * field name. Some steps merge those with lines from game files fetched through the DM, or with
 * skill names, status image names or elemental resistance names. A failed Rules lookup is caught,
 * so that part stays partly filled or unset while later steps still run.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library;

import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.evrenix.common.FileCommon;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.dm.DM;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LibraryCommonDataBuilder
{
	private static final Logger lg = Logger.getLogger(LibraryCommonDataBuilder.class);

	private DM dm;

	public LibraryCommonDataBuilder(DM dm)
	{
		this.dm = dm;
	}

	public FeatureLibraryCommonData build()
	{
		FeatureLibraryCommonData featureLibraryCommonData = new FeatureLibraryCommonData();
		setModifyTargets(featureLibraryCommonData);
		setModifyTypes(featureLibraryCommonData);
		setFeatureClasses(featureLibraryCommonData);
		setFeatureUsages(featureLibraryCommonData);
		setActionAndTypes(featureLibraryCommonData);

		featureLibraryCommonData.setFeatureEffectTrigger(FeatureEffectTrigger.listValues());
		featureLibraryCommonData.setFeatureEffectUseSave(FeatureEffectUseSave.listValues());
		return featureLibraryCommonData;
	}

	private void setModifyTypes(FeatureLibraryCommonData featureLibraryCommonData)
	{
		// The file list is deduplicated only within itself; the Rules, skill and resistance names
		// appended below are added without any duplicate check.
		featureLibraryCommonData.setFeatureEffectModifyTypes(readListFile(AbstractApp.ManualGameCategory.MODIFY_TYPES, false));
		try
		{
			// The empty catch keeps a missing or mistyped Rules field from stopping the skill and
			// resistance names that follow.
			featureLibraryCommonData.getFeatureEffectModifyTypes().addAll(Arrays.asList((String[])Rules.getInstance().getFieldValue("Rules.ModifyType.BASIC")));
		}
		catch (Exception e)
		{
		}
		for (GenericSkillTemplate skillTemplate : dm.accessBinder_Skill().accessSkills())
		{
			featureLibraryCommonData.getFeatureEffectModifyTypes().add(skillTemplate.getName());
		}

		featureLibraryCommonData.getFeatureEffectModifyTypes().addAll(Arrays.asList(CreatureElementalResistance.NAMES));
	}

	private void setFeatureUsages(FeatureLibraryCommonData featureLibraryCommonData)
	{
		try
		{
			featureLibraryCommonData.setUsageNames(Arrays.asList((String[])Rules.getInstance().getFieldValue("Rules.Usage.NAMES")));
		}
		catch (Exception e)
		{
		}
	}

	private void setFeatureClasses(FeatureLibraryCommonData featureLibraryCommonData)
	{
		try
		{
			// The value is cast to a raw Map, so its key and value types are not checked here.
			featureLibraryCommonData.setFeatureClasses((Map)Rules.getInstance().getFieldValue("Rules.Features.CLASSES_MAP"));
		}
		catch (Exception e)
		{
		}
	}

	private void setModifyTargets(FeatureLibraryCommonData featureLibraryCommonData)
	{
		// If the first Rules lookup below fails, the second one is skipped too, since both share
		// one try block.
		featureLibraryCommonData.setFeatureEffectModifyTargets(readListFile(AbstractApp.ManualGameCategory.MODIFY_GROUPS_TO_TARGETS, false));
		try
		{
			featureLibraryCommonData.getFeatureEffectModifyTargets().addAll(Arrays.asList((String[])Rules.getInstance().getFieldValue("Rules.ModifyTarget.BASIC")));
			featureLibraryCommonData.getFeatureEffectModifyTargets().addAll(Arrays.asList((String[])Rules.getInstance().getFieldValue("Rules.Ability.NAMES")));
		}
		catch (Exception e)
		{
		}

	}

	private void setActionAndTypes(FeatureLibraryCommonData featureLibraryCommonData)
	{
		try
		{
			Map<String, List<String>> basic = (Map<String, List<String>>)Rules.getInstance().getFieldValue("Rules.Actions.ACTIONS_MAP");
			// If the Rules map has no "Effect" key, get returns null and the resulting exception
			// is logged below, leaving the action types unset.
			basic.get("Effect").addAll(dm.accessBinder_Status().getImageNames());

			Map<String, List<String>> file = loadActionsMapFile(AbstractApp.ManualGameCategory.ACTIONS);

			for (Map.Entry<String, List<String>> entry : basic.entrySet())
			{
				// For a key found in both sources, the file's values come first and the Rules
				// values follow; keys found only in the file stay as read.
				if (file.containsKey(entry.getKey()))
				{
					// File keys declared on one line share a single list, so the values are
					// appended to a copy kept for this key alone.
					List<String> merged = new ArrayList<String>(file.get(entry.getKey()));
					merged.addAll(entry.getValue());
					file.put(entry.getKey(), merged);
				}
				else
				{
					file.put(entry.getKey(), entry.getValue());
				}
			}

			featureLibraryCommonData.setFeatureEffectActionTypes(file);
		}
		catch (Exception e)
		{
			lg.error(e.getMessage());
		}
	}

	private List<String> readListFile(	short id,
										boolean duplicates)
	{
		List<String> result = new ArrayList<String>();
		File file = getFile(id);
		FileCommon.BufferedReaderProvider readerProvider = FileCommon.BuffereReaderProvider_UTF_8();
		BufferedReader reader = null;
		try
		{
			reader = readerProvider.provide(file);
			String line;
			Set<String> duplicateNamePreventer = new HashSet<String>();

			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				// Lines are trimmed before the check, so "  # note" is treated as a comment and
				// skipped.
				if ((line.isEmpty()) || line.startsWith("#"))
				{
					continue;
				}

				if (duplicates)
				{
					result.add(line);
					continue;
				}

				// Only the first occurrence is kept: file lines A, B, A yield [A, B] and one
				// warning.
				if (!duplicateNamePreventer.contains(line))
				{
					result.add(line);
					duplicateNamePreventer.add(line);
					continue;
				}

				lg.warn("Ignored duplicate by name: " + line);
			}
		}
		catch (IOException e)
		{
			lg.warn("Failed to read file", e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					lg.warn("Failed to close reader", e);
				}
			}
		}
		// On a read failure, the lines gathered so far are returned, which may be an empty list.
		return result;
	}

	private Map<String, List<String>> loadActionsMapFile(short id)
	{
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// Duplicates are kept here because the same type may legitimately appear under several
		// actions.
		List<String> fileString = readListFile(id, true);
		int i = 0;
		while (i < fileString.size())
		{
			int start = i;
			String[] keys = new String[] {};
			ArrayList<String> values = new ArrayList<String>();
			// Expected layout is a line containing "action:", then a line of comma-separated keys,
			// then a "types:" line and its values up to the next "action:" line. For example,
			// "action:", "Move,Run", "types:", "Walk", "Fly" maps both Move and Run to [Walk,
			// Fly]. Keys are split but not trimmed, so "Move, Run" gives the key " Run".
			if (fileString.get(i).contains("action:"))
			{
				i++;
				keys = fileString.get(i).split(",");
				i++;
			}
			if (fileString.get(i).contains("types:"))
			{
				i++;
				while (i < fileString.size() && !fileString.get(i).contains("action:"))
				{
					values.add(fileString.get(i));
					i++;
				}
				// A types block with no preceding action line has no keys, so its values are read
				// and dropped.
				for (String key : keys)
				{
					result.put(key, values);
				}
			}
			// skip a line that starts neither an action nor a types block
			if (i == start)
			{
				i++;
			}
		}
		return result;
	}

	private File getFile(short id)
	{
		try
		{
			// On any exception the warning is logged and null is returned, leaving the caller to
			// deal with a null file.
			return dm.accessGameFile(id);
		}
		catch (Exception e)
		{
			lg.warn("RES could not find classes file", e);
			return null;
		}
	}
}
