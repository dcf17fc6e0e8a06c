/*
 * Shows a template's face size and reach as one merge row. Both are read into a SpaceAndReach
 * value and written back together, and Dimension copies keep the value apart from the template's
 * own objects.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.Dimension;

/**
 * Space (the creature's face in squares) and reach, shown as "2x2 / 10".
 */
final class MergeableSpaceAndReach extends MergeableLabeledValue<MergeableSpaceAndReach.SpaceAndReach> {

	static final class SpaceAndReach {
		final Dimension _face;
		final byte _reach;

		SpaceAndReach(Dimension face, byte reach) {
			// A null face becomes 1x1. Otherwise the Dimension is copied, because
			// java.awt.Dimension is mutable and later changes to the template's object must not
			// change this value.
			_face = null == face ? new Dimension(1, 1) : new Dimension(face);
			_reach = reach;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SpaceAndReach))
				return false;
			SpaceAndReach other = (SpaceAndReach) o;
			return _face.equals(other._face) && _reach == other._reach;
		}

		@Override
		public int hashCode() {
			// Combines the Dimension's hash with the reach, so equal face and reach give equal
			// hashes.
			return _face.hashCode() * 31 + _reach;
		}
	}

	@Override
	protected String peekLabelText() {
		return "Space / Reach";
	}

	@Override
	protected String formatData(SpaceAndReach data) {
		return data._face.width + "x" + data._face.height + " / " + data._reach;
	}

	@Override
	SpaceAndReach peekData(CreatureTemplate template) {
		return new SpaceAndReach(template.getFace(), template.getReach());
	}

	@Override
	void pokeData(CreatureTemplate template, SpaceAndReach data) {
		// A fresh Dimension goes to the template, so the template and this value never share one
		// mutable object.
		template.setFace(new Dimension(data._face));
		template.setReach(data._reach);
	}
}
