package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.Dice;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * How much extra damage a confirmed critical hit deals, chosen by the GM. getName serves as its
 * identity. The base rule rolls the damage dice once more per step of the multiplier beyond 1,
 * modifier included, and adds the maximum result once for a multiplier of 1.
 */
@SuppressWarnings("serial")
public abstract class CriticalDamageRule
implements Serializable
{
	/**
	 * Transient, so it is null after deserialization or cloning until setListener is called again.
	 */
	private transient ChangeListener _listener;
	private transient JComponent _content;

	public enum DeathCondition { Alive, Disabled, Dying, Dead }

	public final void setListener(ChangeListener listener)
	{
		_listener = listener;
	}

	protected final void notifyListener()
	{
		if(null != _listener)
			_listener.stateChanged(new ChangeEvent(this));
	}

	public abstract String getName();

	/**
	 * The condition of a creature at the given hit points, as the game's death rule sees it.
	 */
	public DeathCondition resolve(AbstractApp<?> app, int hp, CreatureTemplate ctr)
	{
		DeathConditionRule rule = app.getAdditionalRules().getDeathCondition();
		return DeathCondition.valueOf(rule.resolve(app, hp, ctr).name());
	}

	/**
	 * Extra damage of a critical hit on top of the normal damage already rolled. Each extra amount
	 * is appended to msg as " + n".
	 */
	public int resolveCriticalDamage(Dice dice, int critMultiplier, int naturalDamage, StringBuffer msg)
	{
		if(critMultiplier <= 1)
			return append(msg, maxDamage(dice));

		int extra = 0;
		for(int i = 1; i < critMultiplier; i++)
			extra += append(msg, rollDice(dice, true));
		return extra;
	}

	protected static int append(StringBuffer msg, int amount)
	{
		if(null != msg)
			msg.append(" + ").append(amount);
		return amount;
	}

	/**
	 * Zero dice or zero sides roll nothing; the modifier still counts when asked for.
	 */
	protected static int rollDice(Dice dice, boolean withMod)
	{
		int mod = withMod ? dice.getMod() : 0;
		if(dice.getNum() == 0 || dice.getSides() == 0)
			return mod;
		return new Dice(dice.getNum(), dice.getSides(), mod).simpleRoll();
	}

	/**
	 * For example 2d6+3 gives 15.
	 */
	protected static int maxDamage(Dice dice)
	{
		return dice.getNum() * dice.getSides() + dice.getMod();
	}

	/**
	 * Built on first use and cached.
	 */
	public final JComponent peekContent()
	{
		if(null==_content)
			_content = buildContent();

		return _content;
	}
	protected abstract JComponent buildContent();

	@Override
	public final String toString()
	{
		return getName();
	}

	/**
	 * This overloads equals rather than overriding equals(Object), so collections do not use it.
	 */
	public final boolean equals(CriticalDamageRule other)
	{
		return getName().equals(other.getName());
	}
}
