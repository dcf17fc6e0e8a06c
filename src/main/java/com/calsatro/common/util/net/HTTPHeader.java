package com.calsatro.common.util.net;

/**
 * One HTTP header line. Names match without regard to case, as HTTP requires.
 */
public class HTTPHeader
{
	private final String _name;
	private String _value;

	public HTTPHeader(String name, String value)
	{
		_name = name;
		_value = value;
	}

	public String getName()
	{
		return _name;
	}

	public String getValue()
	{
		return _value;
	}

	/** Returns the previous value. */
	public String setValue(String value)
	{
		String old = _value;
		_value = value;
		return old;
	}

	public boolean matchesName(String name)
	{
		return _name != null && _name.equalsIgnoreCase(name);
	}

	@Override
	public String toString()
	{
		return _name + ": " + _value;
	}
}
