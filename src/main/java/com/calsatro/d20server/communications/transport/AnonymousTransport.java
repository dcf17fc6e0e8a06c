package com.calsatro.d20server.communications.transport;

/**
 * Client stub for the calls that need no logon.
 */
public interface AnonymousTransport extends com.calsatro.userdb.communications.transport.AnonymousTransport {
}
