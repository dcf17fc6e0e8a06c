package com.calsatro.common.util.net;

/**
 * Work handed to the HTTPHandler request pool besides plain requests.
 */
final class HTTPInvoker
{
	private HTTPInvoker()
	{
	}

	/** One unit of work, run on a request pool thread. */
	static abstract class InvokerState
	{
		protected abstract void dispatch();
	}
}
