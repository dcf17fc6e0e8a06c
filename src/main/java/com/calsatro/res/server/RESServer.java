package com.calsatro.res.server;

import com.calsatro.common.util.GlavBall;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESCommon;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Entities are addressed by category name plus a short ID. The ID bounds in the method docs refer
 * to the value returned by getReserveCount().
 */
public interface RESServer extends RESCommon {
	/**
	 * @return The number of entities are devoted to referencing specific data items
	 *         distributed base on the Entity ID.
	 */
	public short getReserveCount();
	/**
	 * The category of the given name, created (with its folder) if it does not exist yet.
	 */
	public ServerCategory getCategory(String category) throws IOException;
	/**
	 * Returns the reserved IDs as an inclusive pair {first, last}, not as a length. In
	 * RESServerImpl this is {0, reserveCount - 1}, so a reserve count of 10 gives {0, 9}.
	 */
	public short[] getReservedRange();
	/**
	 * @return The \manifest file. A listing of all entities in the provided category, and
	 *         their MD5 Hash values.
	 * @throws IOException
	 */
	public ManifestData fetchManifest(String category, String clientManifestChkSum, String clientCredChkSum, String targetOwner) throws IOException;

	/**
	 * @return The server owner that created the encrypted content on this server
	 * @see #putClientKey(String, CryptPacket)
	 * @see #findClientKey(String)
	 */
	public String getServerOwner();
	/**
	 * Share the key used on the client (for decryption) used by client in Base64 encoded AES key
	 * @param owner Owner of the key (never private because RES is Server of read-only assets)
	 */
	public void putClientKey(String owner, CryptPacket clientPacket);

	/**
	 * Share the key used on the client (for decryption) used by client in Base64 encoded AES key
	 * @param owner Owner of the key (never private because RES is Server of read-only assets)
	 */
	public String findClientKey(String owner);

	/**
	 * Retrieve the CryptPacket associated with the provided owner (never private because RES is Server of read-only assets)
	 */
	public CryptPacket findCryptPacket(String owner);

	/**
	 * Fetch the "raw data" of the actual entity. The internal file is guaranteed to be the
	 * raw (un-modified) content of the entity.
	 *
	 * @param category The category in which the entity exists.
	 * @param ID The ID of the entity. This value must be between 0 and, but not
	 *           including, the "reserveCount" field set in the static final int
	 * @return A byte[] of the file's content.
	 * @throws IOException Failure to access the file on the local file system behind the entity.
	 * @throws UnknownEntityException The entity does not exist.
	 */
	public byte[] fetchEntityData(String category, short ID) throws IOException, UnknownEntityException;

	/**
	 * Returns the bytes of the file behind the entity exactly as stored, with no decoding.
	 * RESServerImpl's fetchEntityData delegates here, so the two return the same data. An ID with
	 * no entity in the category throws UnknownEntityException.
	 */
	public byte[] getRawEntityData(String category, short ID) throws IOException, UnknownEntityException;

	/**
	 * @param category The category in which the entity exists.
	 * @param id The ID of the entity. This value must be between 0 and, but not
	 *           including, the "reserveCount" field set in the static final int
	 * @return The File on the server that represents this asset. Changes to the
	 *         file are not detected by the server.
	 * @throws IOException Failure to access the file on the local file system behind the entity.
	 * @throws UnknownEntityException The entity does not exist.
	 */
	public File getEntityFile(String category, short id) throws IOException, UnknownEntityException;

	/*
	 * @param category The category in which the entity exists.
	 * @param ID The ID of the entity. This value must be between 0 and, but not
	 *           including, the "reserveCount" field set in the static final int
	 * @return An Image for the contents of file.
	 * @throws IOException       Failure to access the file on the local file system behind the entity.
	 * @throws UnknownEntityException The entity does not exist.
	 */
	Image getEntityAsImage(String category, short ID) throws IOException,
			UnknownEntityException;

	/**
	 * Instructs the Server to scan the internal structures for any changes on the
	 * local file system. If any entities change, the server issues a "Metadata"
	 * update by re-synching the internal metadata.
	 *
	 * @param category The name of the category that should be rescanned for changes
	 * @return True if the category has changed, else false.
	 * @throws IOException Failure to access the file system.
	 */
	public boolean scanForChanges(String category) throws IOException;


	/**
	 * Instructs the Server to scan the internal structures for any changes on the
	 * local file system. If any entities change, the server issues a "Metadata"
	 * update by re-synching the internal metadata.
	 *
	 * @param categories The categories that should be rescanned for changes
	 * @return True if any of the categories have changed
	 * @throws IOException Failure to access the file system.
	 */
	public boolean scanForChanges(List<String> categories) throws IOException;

	/**
	 * Instructs the Server to scan the internal structures for any changes on the
	 * local file system. If any entities change, the server issues a "Metadata"
	 * update by re-synching the internal metadata.
	 * @return True if either of the categories have changed
	 * @throws IOException Failure to access the file system.
	 */
	public boolean scanAllForChanges() throws IOException;

	/**
	 * @return The listing of all categories available on the server.
	 * A caller should note that the category names are case-sensitive
	 * and should be rendered to a <i>standard</i> case if used in
	 * Collections (Java).
	 */
	public List<String> getAllAvailableCategories();

	/**
	 * @param category The identifier of the category for entities.
	 * @return The listing of Resource Entities in the category.
	 * @throws IOException Failure to edit categories.
	 */
	public Collection<RESEntity> getListing(String category) throws IOException;

	/**
	 * Updates the category listing of the supplied category name with the provided collection of data.
	 * 
	 * @param category The name of the category that is edited. If the category does not yet exist,
	 * then it will be added to the set of available categories.
	 * @param entities The collection of {@link RESEntity} elements that define the new listing.
	 * @throws IOException Failure to update category listing.
	 */
	public void updateListing(String category, Collection<RESEntity> entities) throws IOException;

	/**
	 * Get the id for the filenameKey.
	 *
	 * @param category The category in which the entity exists.
	 * @param filenameKey The filename relative to the category in
	 * @return The ID of the entity with the filenameKey being unique to the entirety of the category.
	 * @throws IOException Failure to access the file on the local file system behind the entity.
	 * @throws UnknownEntityException The entity does not exist.
	 */
	public short getID(String category, String filenameKey) throws IOException,
			UnknownEntityException;

	/**
	 * @param category The category in which the entity exists.
	 * @param ID The ID of the entity. This value must be between 0 and, but not including, the "reserveCount" field set in the static final int
	 * @return The filenameKey of the entity with the ID being unique to the entirety of the category.
	 * @throws IOException Failure to access the file on the local file system behind the entity.
	 * @throws UnknownEntityException The entity does not exist.
	 */
	public String getFilenameKey(String category, short ID) throws IOException,
			UnknownEntityException;

	/**
	 * Exports the supplied Entities to the target directory.
	 * @param entityMap The categories and the associated IDs for those categories
	 * @param targetFolder The target folder on the specific machine
	 * @throws UnknownEntityException The target entity does not exist.
	 * @throws IOException Failure to access the RES or target folder on the local file system.
	 * @throws UserVisibleException Encrypted Assets were requested for export
	 */
	public void exportCategoryEntitiesToDirectory(ResExportables entityMap, File targetFolder)
			throws IOException, UnknownEntityException, UserVisibleException;

	/**
	 * Imports every category that has a manifest and archive pair in the GlavBall. The result maps
	 * each category name to its old-to-new ID mapping, and callers translate stored IDs through
	 * it. The packet and encrypt flag are passed unchanged to each category's import. A category
	 * name that fails validation raises IOException.
	 */
	public ResWiring importCategoryEntities(GlavBall glavball, CryptPacket cryptPacket, boolean encrypt) throws IOException;

	/**
	 * Used as a weak mechanism for importing RES into a client running on the server. This is expressly
	 * not for importing assets into the server running on a network.
	 * 
	 * @param filenameKeyToID the Filename Keys of the assets mapped to their 2-byte IDs
	 */
	public void initializeManuallySpecifiedCategory(Map filenameKeyToID) throws IOException, UnknownEntityException;

	/**
	 * @param category The category in which the entity exists.
	 * @param ID The ID of the entity. This value must be between 0 and, but not
	 *           including, the "reserveCount" field set in the static final int
	 * @see #getRawEntityData(String, short)
	 */
	public Image getCachedImageOrNull(String category, short ID) throws IOException,
			UnknownEntityException;
}
