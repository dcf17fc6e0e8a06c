package com.calsatro.d20server.communications.transport;

import com.calsatro.d20server.communications.interfaces.DLCAdminServices;

/**
 * Client stub for users with the DLC admin role.
 */
public interface DLCAdminTransport extends DLCAdminServices {
}
