package com.calsatro.d20.common.options;

import com.lorbenix.common.logging.LoggingManager;

public class D20PreferenceModel_FastSkills {
	
	/**
	 * Starts as three "N/A" placeholders, and its length is what size reports.
	 */
	private String[] _skills;

	/**
	 * Returns a new array on each call, so instances don't share their defaults.
	 */
	private static String[] defineDefaults() {
		return new String[]{"N/A", "N/A", "N/A"};
	}

	public D20PreferenceModel_FastSkills() {
		_skills = defineDefaults();
	}

	public int size() {
		return _skills.length;
	}
	
	/**
	 * An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public String accessSkill(int index) {
		return _skills[index];
	}

	public void assignSkill(int index, String skill) {
		_skills[index] = skill;
	}

	@Deprecated
	public String[] getSkills() {
		return _skills;
	}

	@Deprecated
	public void setSkills(String[] skills) {
		// A null argument falls back to fresh defaults and is logged, rather than failing.
		if (null != skills)
			_skills = skills;
		else {
			_skills = defineDefaults();
			LoggingManager.severe(D20PreferenceModel_FastSkills.class, "Corrected unexpected null skills");
		}
	}

}
