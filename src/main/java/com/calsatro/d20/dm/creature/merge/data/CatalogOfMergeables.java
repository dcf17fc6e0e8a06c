/*
 * Builds the ordered layout of mergeable creature fields as a new Object array on each call. Each
 * slot holds one of three kinds: a Class naming a mergeable field type, null for a blank
 * separator, or a String heading such as "Abilities" or "Saving Throws" placed before its group.
 */
package com.calsatro.d20.dm.creature.merge.data;

public final class CatalogOfMergeables {
	public static Object[] build() {
		// Slot order is the only ordering carried here, and the three kinds are mixed in one
		// array. A reader must test each slot for null or String before treating it as a Class.
		Object[] retv = new Object[]{
			null, //blank
			MergeableImageID.class,
			MergeableName.class,
			MergeableModuleName.class,
			MergeableAlignment.class,
			MergeableTeam.class,
			MergeableStatus.class,
			null, //blank
			MergeableHP.class,
			MergeableHitDice.class,
			MergeableSpeed.class,
			MergeableSize.class,
			MergeableSpaceAndReach.class,
			MergeableType.class,
			MergeableXP.class,
			null, //blank
			"Abilities",
			MergeableAbility.Str.class,
			MergeableAbility.Dex.class,
			MergeableAbility.Con.class,
			MergeableAbility.Int.class,
			MergeableAbility.Wis.class,
			MergeableAbility.Cha.class,
			null, //blank
			MergeableArmorClass.Summary.class,
			MergeableArmorClass.Armor.class,
			MergeableArmorClass.Shield.class,
			MergeableArmorClass.Dex.class,
			MergeableArmorClass.Size.class,
			MergeableArmorClass.Natural.class,
			MergeableArmorClass.Deflect.class,
			MergeableArmorClass.Dodge.class,
			MergeableArmorClass.Unnamed.class,
			MergeableMaxDex.class,
			MergeableCustomDefense.Custom1.class,
			MergeableCustomDefense.Custom2.class,
			MergeableCustomDefense.Custom3.class,
			MergeableDR.class,
			MergeableER.class,
			MergeableBABOverride.class,
			MergeableInitOverride.class,
			MergeableFastHealOrRegen.class,
			null, //blank
			"Saving Throws",
			MergeableSave.Fort.class,
			MergeableSave.Ref.class,
			MergeableSave.Will.class, 
			MergeableClasses.class, 
			MergeableAttacks.class, 
			MergeableItems.class,
			MergeableSkills.class,
			MergeableSkillPenalty.class,
			MergeableFeats.class,
			MergeableSpecial.class,
			MergeableFreeformCaster.class,
			MergeableItemCaster.class,
			null, //blank
			MergeableDescription.class,
			MergeableCreatureLabel.TopLabel.class,
			MergeableCreatureLabel.BottomLabel.class,
			MergeableNotes.class,
			MergeableQuickNotes.class
		};
		
		// A fresh array is built on every call, so a caller may change its copy without affecting
		// later results.
		return retv;
	}
}
