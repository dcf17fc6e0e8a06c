/*
 * Operations aimed at one PC: discreteMessage by marker name and fetchCryptPacket, both of which
 * may throw TransportException.
 */
package com.calsatro.d20.common.transport;

import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.util.CryptPacket;

public interface PCRemote_DMToIndividualPC {

	public void discreteMessage(String markerName) throws TransportException;

	public CryptPacket fetchCryptPacket() throws TransportException;
}
