package com.calsatro.d20server.communications.transport;

import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;

/**
 * Client stub for users with the DLC creator role.
 */
public interface DLCCreatorTransport extends DLCCreatorServices {
}
