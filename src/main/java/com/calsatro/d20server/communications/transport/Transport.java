package com.calsatro.d20server.communications.transport;

import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;

/**
 * Client stub for a logged-on user: account, marketplace and gold.
 */
public interface Transport extends com.calsatro.userdb.communications.transport.Transport, UserHomeServices, CatalogServices, GoldServices {
}
