package com.lorbenix.common.control.exception;

/**
 * A failure whose message is meant for the user. seeLog marks a message whose details only the
 * log holds; the user is then told to look there.
 */
public class UserVisibleException extends Exception
{
	private static final String SEE_LOG = " (See the log for details.)";

	private boolean _seeLog;

	public UserVisibleException(String msg)
	{
		super(msg);
	}

	public UserVisibleException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public UserVisibleException seeLog()
	{
		_seeLog = true;
		return this;
	}

	@Override
	public String getMessage()
	{
		final String msg = super.getMessage();
		return _seeLog ? msg + SEE_LOG : msg;
	}
}
