/*
 * Declares how a client reads a resource category: its listing, refreshing the manifests it checks
 * against, and each entity as a local file, raw bytes or an image, named by category and short ID.
 * The entity calls declare IOException, TransportException and UnknownEntityException.
 */
package com.calsatro.res.client;

import com.calsatro.res.RESCommon;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.calsatro.transport.exceptions.TransportException;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * A player's copy of the GM's resource server: entities are fetched on demand and kept in a local
 * folder, checked against the server's manifest.
 */
public interface RESClient extends RESCommon {
	Collection<RESEntity> getListing(String category) throws IOException;

	void verifyEntities(String category, short[] IDs) throws IOException, UnknownEntityException, TransportException;

	void refreshCategoryManifest(String category) throws IOException, TransportException;

	void refreshAllCategoryManifests() throws IOException, TransportException;

	File getEntityFile(String category, short ID) throws IOException, UnknownEntityException, TransportException;

	boolean isEntityLocal(String category, short ID) throws IOException, UnknownEntityException, TransportException;

	byte[] getRawEntityData(String category, short ID) throws IOException, UnknownEntityException, TransportException;

	Image getEntityAsImage(String category, short ID) throws IOException, UnknownEntityException, TransportException;

	/**
	 * Declares no exceptions, unlike the entity calls above.
	 */
	Image getCachedImageOrNull(String category, short ID);
}
