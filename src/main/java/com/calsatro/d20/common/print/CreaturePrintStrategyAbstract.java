package com.calsatro.d20.common.print;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.lf.HTMLBuilder;

/**
 * A print strategy named by a bare key (the placeholder is "${key}") that writes its value into an
 * HTML builder.
 */
public abstract class CreaturePrintStrategyAbstract implements CreaturePrintStrategy {

	protected abstract String key();

	protected abstract void parse(HTMLBuilder val, CreatureTemplate template);

	@Override
	public final String defineKey() {
		return "${" + key() + "}";
	}

	@Override
	public final String parseValue(CreatureTemplate template) {
		HTMLBuilder val = new HTMLBuilder();
		parse(val, template);
		return val.conclude();
	}
}
