package com.calsatro.common.util.net;

import com.calsatro.common.util.Stoppable;

/**
 * Blocking waits on a request; each may end with CommunicationException or DeathSignaledException
 * instead of a response.
 */
public interface RequestHelper
{
	/**
	 * Waits for the request to be completely serialized.
	 */
	HTTPResponse waitForRequestComplete()
	throws CommunicationException, Stoppable.DeathSignaledException;

	/**
	 * Waits for the response to the request.
	 */
	HTTPResponse waitForResponse()
	throws CommunicationException, Stoppable.DeathSignaledException;
	
}
