package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.lf.BodyReplacer;

/**
 * Holds the effect an effect editor works on. The editor reads a copy of the modifiers and hands
 * them back through assignEffectModifiers when committed.
 */
public interface EditEffectProvider extends BodyReplacer {
	AbstractApp accessApp();

	EffectModifiers copyEffectModifiers();

	EffectModifiers accessEffectModifiers();

	void assignEffectModifiers(EffectModifiers modifiers);

	SpellEffectTemplate accessEffect();

	/**
	 * Replaces the effect by a default one.
	 */
	void resetEffect();

	/**
	 * The decision the editor belongs to: the provider itself when it is a decision, else none.
	 */
	default DecisionVC provideDecision() {
		return this instanceof DecisionVC ? (DecisionVC) this : null;
	}
}
