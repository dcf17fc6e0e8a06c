/*
 * Base for rules that map a creature's current hit points to Alive, Disabled, Dying or Dead, each
 * with a Swing editor built lazily by peekContent. Editors call notifyListener after a change,
 * which reaches the listener passed to setListener.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public abstract class DeathConditionRule
implements Serializable
{
	/**
	 * This field is not serialized, so setListener must be called again after deserialization
	 * before any edit notifies.
	 */
	private transient ChangeListener _listener;
	private JComponent _content;

	public enum DeathCondition { Alive, Disabled, Dying, Dead }

	public final void setListener(ChangeListener listener)
	{
		_listener = listener;
	}

	protected final void notifyListener()
	{
		_listener.stateChanged(new ChangeEvent(this));
	}

	public abstract String getName();

	public abstract DeathCondition resolve(AbstractApp<?> app, int hp, CreatureTemplate ctr);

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
	 * Rules with the same name count as equal. This overload takes a DeathConditionRule, so it
	 * does not replace Object.equals.
	 */
	public final boolean equals(DeathConditionRule other)
	{
		return getName().equals(other.getName());
	}

}
