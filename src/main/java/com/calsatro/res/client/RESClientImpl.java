/*
 * Client-side entity store that hands each request to a lazily created ClientCategory for the
 * named category and decrypts entity files with keys from the credentials it holds. It passes
 * itself as the CredentialContainer, so a manifest refresh can replace the credentials and their
 * MD5, and that MD5 goes out with later manifest requests. Images come from an inner cache whose
 * loader reads decrypted bytes through getRawEntityData. The manifest refresh methods flush the
 * image cache before refreshing.
 */
package com.calsatro.res.client;

import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.res.CredentialContainer;
import com.calsatro.res.EncryptedEntityKeyCredentials;
import com.calsatro.res.RESAbstractImpl;
import com.calsatro.res.RESCommon;
import com.calsatro.res.RESImageCache;
import com.calsatro.res.RESRemote;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.imageio.ImageIO;

public final class RESClientImpl extends RESAbstractImpl implements RESClient, CredentialContainer {

	private final File _rootDir;
	private final RESRemote _transport;

	/**
	 * Keyed by category name and guarded by synchronizing on the map itself.
	 */
	private final HashMap<String, ClientCategory> _categories;

	private String _localCredentialsMD5;
	private EncryptedEntityKeyCredentials _credentials;

	private final RESImageCache<RESImageCache.CatId> _imageCache;

	public RESClientImpl(File rootPath, RESRemote transport) {
		_rootDir = rootPath;
		_transport = transport;

		_categories = new HashMap<String, ClientCategory>();

		_localCredentialsMD5 = null;
		_credentials = null;

		_imageCache = new ClientImageCache();
	}

	@Override
	public Collection<RESEntity> getListing(String category) throws IOException {
		ClientCategory cat = getCategory(category);
		return cat.listing();
	}

	/**
	 * Loads an entity's decrypted bytes and decodes them; a failure while fetching, decrypting or
	 * decoding is logged and yields CryptUtil's missing image instead of an exception. Decode
	 * failures also log the MD5 of the bytes that failed.
	 */
	private class ClientImageCache extends RESImageCache<RESImageCache.CatId> {
		@Override
		public Image provideImage(RESImageCache.CatId args) {
			try {
				byte[] data = getRawEntityData(args.category, args.id);
				try {
					return shapeImage(D20ImageUtil.loadImage(data));
				} catch (Exception e) {
					String md5 = ObjectLibrary.md5Data(data);
					LoggingManager.severe(ClientImageCache.class, "Failed to load image: " + args.toString() + ", md5: " + md5, e);
					return CryptUtil.getMissingImage();
				}
			} catch (Exception e) {
				LoggingManager.info(ClientImageCache.class, "Failed to decrypt image for id: " + args.toString(), e);
				return CryptUtil.getMissingImage();
			}
		}
	}

	/**
	 * Copies the keys under the lock so callers iterate without holding it; only categories
	 * already requested since construction appear.
	 */
	private ArrayList<String> getAllAvailableCategories() {
		ArrayList<String> cats = null;
		synchronized (_categories) {
			cats = new ArrayList<String>(_categories.keySet());
		} // End synchronized.
		return cats;
	}

	/**
	 * Creates and registers the category on first use inside the lock, so concurrent callers share
	 * one instance per name.
	 */
	private ClientCategory getCategory(String category) throws IOException {
		ClientCategory cat = null;
		synchronized (_categories) {
			cat = _categories.get(category);
			if (cat == null) {
				File catRoot = new File(_rootDir, category);
				FileLibrary.validateDirectory(_rootDir);
				cat = new ClientCategory(_transport, category, catRoot, this);
				_categories.put(category, cat);
			} // End if.
		} // End synchronized.
		return cat;
	}

	@Override
	public void verifyEntities(String category, short[] IDs) throws IOException, UnknownEntityException, TransportException {
		ClientCategory cat = getCategory(category);
		cat.verifyEntities(IDs);
	}

	@Override
	public void refreshCategoryManifest(String category) throws IOException, TransportException {
		// Flushes the images of every category, not just the one being refreshed.
		_imageCache.flushCache();

		ClientCategory cat = getCategory(category);
		cat.refreshCategoryManifest();
	}

	@Override
	public void refreshAllCategoryManifests() throws IOException, TransportException {
		_imageCache.flushCache();
		
		ArrayList<String> cats = getAllAvailableCategories();
		for (String catKey : cats) {
			ClientCategory cat = getCategory(catKey);
			cat.refreshCategoryManifest();
		} // End for.
	}

	/**
	 * Fetches each known category's listing and discards the result; listing failures are logged
	 * inside ClientCategory rather than thrown.
	 */
	public void refreshAllCategories() throws IOException, TransportException {
		_imageCache.flushCache();

		ArrayList<String> cats = getAllAvailableCategories();
		for (String catKey : cats) {
			getListing(catKey);
		}
	}

	@Override
	public File getEntityFile(String category, short ID) throws IOException, UnknownEntityException, TransportException {
		ClientCategory cat = getCategory(category);
		return cat.getEntityFile(ID);
	}

	@Override
	public boolean isEntityLocal(String category, short ID) throws IOException, UnknownEntityException, TransportException {
		ClientCategory cat = getCategory(category);
		return cat.isEntityLocal(ID);
	}

	public String locateDecryptKey(String owner) {
		// Null when no credentials have arrived yet.
		return _credentials == null ? null : _credentials.findOwnerKey(owner);
	}

	@Override
	public synchronized void updateCredentials(EncryptedEntityKeyCredentials creds, String md5) {
		_credentials = creds;
		_localCredentialsMD5 = md5;
		LoggingManager.info(RESClientImpl.class, "Updated credentials, md5: " + md5);
	}

	@Override
	public synchronized String getCredentialsMD5() {
		return _localCredentialsMD5;
	}

	@Override
	public byte[] getRawEntityData(final String category, final short ID) throws IOException, UnknownEntityException, TransportException {
		// When an image is already cached, callers get PNG bytes re-encoded from it rather than
		// the stored file's contents.
		final Image image = getCachedImageOrNull(category, ID);
		if (image == null) {
			final ClientCategory cat = getCategory(category);
			final File entityFile = cat.getEntityFile(ID);
			// May be null when the category's latest ownership data has no entry for this ID.
			final String owner = cat.locateEncryptedOwner(ID);
			final String decryptKey = locateDecryptKey(owner);
			return RESImageCache.loadFile(entityFile, decryptKey);
		} else {
			// Re-encode the cached image as PNG bytes.
			final BufferedImage buf = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = buf.createGraphics();
			g2d.drawImage(image, 0, 0, null);
			g2d.dispose();
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(buf, "png", bos);
			return bos.toByteArray();
		}
	}

	@Override
	public Image getEntityAsImage(final String category, final short ID) throws IOException, UnknownEntityException, TransportException {
		// The CatId carries category and ID to ClientImageCache.provideImage, whose failures come
		// back as the missing image.
		return _imageCache.getCachedImageForceLoad(category, ID, new RESImageCache.CatId(category, ID));
	}

	@Override
	public Image getCachedImageOrNull(final String category, final short ID) {
		return _imageCache.getCachedImageOrNull(category, ID, new RESImageCache.CatId(category, ID));
	}

	@Override
	public void clearImageCache(RESCommon.Retainers retainers) {
		_imageCache.flushCache();
	}
}
