/*
 * Shows the fast healing amount and the regeneration flag as one merge row. The two template
 * fields travel together as a Heal value, so reading, comparing and writing always handle both at
 * once.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * Fast healing amount and whether it is regeneration, as "5" or "5 (Regeneration)". Zero shows
 * nothing, so the row is left out.
 */
final class MergeableFastHealOrRegen extends MergeableLabeledValue<MergeableFastHealOrRegen.Heal> {

	/**
	 * Immutable pair of amount and flag. equals and hashCode use both fields, so 5 with
	 * regeneration and 5 without are different values.
	 */
	static final class Heal {
		final int _amount;
		final boolean _regenerates;

		Heal(int amount, boolean regenerates) {
			_amount = amount;
			_regenerates = regenerates;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Heal))
				return false;
			Heal other = (Heal) o;
			return _amount == other._amount && _regenerates == other._regenerates;
		}

		@Override
		public int hashCode() {
			// For example, 5 with regeneration hashes to 11, and 5 without hashes to 10.
			return _amount * 2 + (_regenerates ? 1 : 0);
		}
	}

	@Override
	protected String peekLabelText() {
		return "Fast Heal";
	}

	@Override
	protected String formatData(Heal data) {
		if (0 == data._amount)
			return "";
		return data._regenerates ? data._amount + " (Regeneration)" : Integer.toString(data._amount);
	}

	@Override
	Heal peekData(CreatureTemplate template) {
		return new Heal(template.getFastHeal(), template.getRegenerates());
	}

	@Override
	void pokeData(CreatureTemplate template, Heal data) {
		// Both setters run, so a chosen value replaces the amount and the flag together.
		template.setFastHeal(data._amount);
		template.setRegenerates(data._regenerates);
	}
}
