package com.ralvavia.temp_extraction.plugin.feature.model.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * How a pool hands out its features: counted charges, at will, ammunition, or applied silently
 * when its item is equipped or unequipped.
 */
public enum PoolUsageTypes {
	CHARGES("Charges"),
	PER_DAY("Per Day"),
	SPELL_POOL("Spell Pool"),
	RECHARGE("Recharge"),
	AMMO("Ammunition"),
	AT_WILL("At Will"),
	ON_EQUIP("On Equip"),
	ON_UNEQUIP("On Unequip");

	private String name;

	PoolUsageTypes(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches the display name; null when nothing matches.
	 */
	public static PoolUsageTypes getEnum(String name) {
		for (PoolUsageTypes type : PoolUsageTypes.values()) {
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	public static List<String> listValues() {
		List<String> vals = new ArrayList<>();
		for (PoolUsageTypes type : PoolUsageTypes.values()) {
			vals.add(type.getName());
		}
		return vals;
	}
}
