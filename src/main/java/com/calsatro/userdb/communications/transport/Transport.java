/*
 * Interface with no members beyond those it inherits from CalsatroUserHomeServices.
 */
package com.calsatro.userdb.communications.transport;

import com.calsatro.userdb.communications.interfaces.CalsatroUserHomeServices;

public interface Transport extends CalsatroUserHomeServices
	{
	}
