package com.evrenix.common.util;

/**
 * A slot that one thread fills and another reads, e.g. a result or error handed out of a task.
 */
public final class HandleOptional<T>
{
	private volatile T _value;

	public HandleOptional()
	{
	}

	public void pokeOpt(T value)
	{
		_value = value;
	}

	public boolean isPresent()
	{
		return _value != null;
	}

	public T peekOpt()
	{
		return _value;
	}
}
