package com.ralvavia.plugin.api.srd;

/**
 * One named rule (a skill, spell, feat or class) listed in the SRD rules tab.
 */
public class SRDRulesEntry {

	private final String _name;

	public SRDRulesEntry(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
