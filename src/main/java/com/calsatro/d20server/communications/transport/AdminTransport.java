/*
 * Adds admin-command calls to the base admin stub; a command's CmdResponse may carry a
 * continuation, which is passed to invokeAdminCommandCont to go on.
 */
package com.calsatro.d20server.communications.transport;

import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * Client stub for server administrators: server settings and admin commands.
 */
public interface AdminTransport extends com.calsatro.userdb.communications.transport.AdminTransport {
	String getAdminCommandDescriptions() throws TransportException;

	CmdResponse invokeAdminCommand(String command) throws TransportException;

	CmdResponse invokeAdminCommandCont(String command, CmdContinuation continu) throws TransportException;
}
