package com.calsatro.res;

import com.calsatro.transport.exceptions.TransportException;

import java.io.IOException;

/**
 * What a RES client asks the server for over the transport: a category's manifest, and an
 * entity's data.
 */
public interface RESRemote {
	/**
	 * Each part of the answer is filled only when the client's checksum for it is out of date.
	 */
	ManifestData fetchManifest(String category, String manifestChkSum, String credentialChkSum, String ownershipChkSum) throws IOException, TransportException;

	byte[] fetchEntityData(String category, short ID) throws IOException, UnknownEntityException, TransportException;
}
