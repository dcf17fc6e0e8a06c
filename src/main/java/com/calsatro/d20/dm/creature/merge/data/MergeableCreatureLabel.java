package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * The label shown above (TopLabel) or below (BottomLabel) the creature on the map.
 */
abstract class MergeableCreatureLabel extends MergeableLabeledValue<CreatureLabel> {

	static final class TopLabel extends MergeableCreatureLabel {
		@Override
		protected String peekLabelText() {
			return "Top Label";
		}

		@Override
		CreatureLabel peekData(CreatureTemplate template) {
			return template.getTopLabel();
		}

		@Override
		void pokeData(CreatureTemplate template, CreatureLabel data) {
			template.setTopLabel(null == data ? null : new CreatureLabel(data));
		}
	}

	static final class BottomLabel extends MergeableCreatureLabel {
		@Override
		protected String peekLabelText() {
			return "Bottom Label";
		}

		@Override
		CreatureLabel peekData(CreatureTemplate template) {
			return template.getBottomLabel();
		}

		@Override
		void pokeData(CreatureTemplate template, CreatureLabel data) {
			template.setBottomLabel(null == data ? null : new CreatureLabel(data));
		}
	}

	/**
	 * "Custom: text" for modes with text, the mode name otherwise. An absent or Off label shows
	 * nothing.
	 */
	@Override
	protected String formatData(CreatureLabel data) {
		if (null == data || data.getMode() == CreatureLabel.Mode.Off)
			return "";
		if (data.getMode().hasText)
			return data.getMode() + ": " + data.getCustom();
		return data.getMode().toString();
	}

	/**
	 * Labels are compared by what they show.
	 */
	@Override
	protected Object peekComparison(CreatureTemplate template) {
		return formatData(peekData(template));
	}
}
