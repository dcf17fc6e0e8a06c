/*
 * Handles one of three custom defense slots of a template as a labeled Short, with each nested
 * subclass fixing the array index at 0, 1 or 2. Labels come from the app's custom defense names,
 * or a fixed fallback when none are set. The field counts as relevant only when those names exist.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

abstract class MergeableCustomDefense extends MergeableLabeledValue<Short> {
	
	final static class Custom1 extends MergeableCustomDefense {
		@Override
		protected int id() { return 0; }

		@Override
		protected String peekLabelText() {
			String[] customDefense = peekApp().accessCustomDefense();
			return null!=customDefense?customDefense[id()]:"Custom1";
		}
	}
	final static class Custom2 extends MergeableCustomDefense {
		@Override
		protected int id() { return 1; }

		@Override
		protected String peekLabelText() {
			String[] customDefense = peekApp().accessCustomDefense();
			return null!=customDefense?customDefense[id()]:"Custom2";
		}
	}
	final static class Custom3 extends MergeableCustomDefense {
		@Override
		protected int id() { return 2; }

		@Override
		protected String peekLabelText() {
			String[] customDefense = peekApp().accessCustomDefense();
			return null!=customDefense?customDefense[id()]:"Custom3";
		}
	}

	protected abstract int id();
	
	@Override
	public boolean isRevelant() {
		return null!=peekApp().accessCustomDefense();
	}
	
	@Override
	Short peekData(CreatureTemplate template) {
		return template.getCustomDefense()[id()];
	}

	@Override
	void pokeData(CreatureTemplate template, Short data) {
		// Writes into the template's array in place, so the index from id() must lie within that
		// array.
		template.getCustomDefense()[id()] = data;
	}
}
