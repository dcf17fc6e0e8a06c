package com.calsatro.d20.common.game.spell;

/**
 * A SAM interface told when a spell in a table is activated (double-clicked).
 */
public interface SpellActivationListener
{
	public void recognizeSpellActivated(GenericSpell spell);
}
