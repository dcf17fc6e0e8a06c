/*
 * Serves resource entities kept as files beneath a root directory, one subdirectory per category,
 * each managed by a ServerCategory that is created lazily and cached by name. Most public methods
 * resolve the category through getCategory and delegate to it. The server owns the encryption
 * credentials and keeps the MD5 of their serialized form in an AtomicReference handed to every
 * category, refreshing it when a client key is added. Images are decoded by an inner cache that
 * fetches each entity's owner key and falls back to a placeholder. Construction builds a category
 * for every existing subdirectory, then scans either all of them or only those without saved
 * state.
 */
package com.calsatro.res.server;

import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.res.EncryptedEntityKeyCredentials;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESAbstractImpl;
import com.calsatro.res.RESCommon;
import com.calsatro.res.RESImageCache;
import com.calsatro.res.RESRemote;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;

public final class RESServerImpl extends RESAbstractImpl implements RESServer,
		RESRemote {

	private final File _rootDir;
	private final short _reserveCount;
	/**
	 * Keyed by the exact category name and guarded by synchronizing on the map itself in
	 * getCategory.
	 */
	private HashMap<String, ServerCategory> _categories;
	private final FilenameFilter _userFilter;
    private final EncryptedEntityKeyCredentials _credentials;
    /**
     * Shared by reference with every ServerCategory, so a new value set here is seen by all
     * categories without rebuilding them.
     */
    private final AtomicReference<String> _credentialsMD5Holder;
    private final RESImageCache<LoaderArgs> _imageCache;

	public RESServerImpl(File rootPath, short reserveCount, boolean scanAllForChanges) throws Exception {
		this(rootPath, reserveCount, scanAllForChanges, null, null, null);
	}

    /**
     * Create instance of RESServerImpl which provided server Credentials
     *
     * @param rootPath
     * @param reserveCount
     * @param scanAllForChanges
     * @param fileFilter
     * @param serverOwner
     * @param serverPacket  the server packet to create credential or null
     * @throws Exception
     */
	public RESServerImpl(File rootPath, short reserveCount,
			boolean scanAllForChanges, FilenameFilter fileFilter, String serverOwner, CryptPacket serverPacket) throws Exception {

		_rootDir = rootPath;
		_reserveCount = reserveCount;
		_userFilter = fileFilter;
        _credentials = new EncryptedEntityKeyCredentials(serverOwner, serverPacket);
        // Starts as the MD5 of the serialized credentials; putClientKey recomputes it after each
        // change.
        _credentialsMD5Holder = new AtomicReference<String>(
                ObjectLibrary.md5Data(ObjectLibrary.convertToByteArrayUsingSerialization(_credentials)));

        _imageCache = new JudgeImageCache();

		// Counts above Short.MAX_VALUE - 1 (32766) are refused. The credentials and the image
		// cache are already built when this throws.
		if (_reserveCount > Short.MAX_VALUE - 1) {
			throw new IllegalArgumentException(
					"The specified reserve count "
							+ reserveCount
							+ " is too large!");
		}
		FileLibrary.validateDirectory(_rootDir);

		// Runs after the root directory check because it lists the root's subdirectories and
		// creates a ServerCategory, with a validated folder, for each one.
		List<ServerCategory> categories = loadPreviousState();

		if (scanAllForChanges) {
			scanAllForChanges();
		} else {
			// Only categories without saved state are scanned here. A failed scan is logged and
			// stops neither construction nor the remaining categories.
			for( ServerCategory category: categories )
				scanCategoryIfNoState(category);
		}
	}

	private void scanCategoryIfNoState(ServerCategory category) {
		if (!category.hasPreviousState()) {
			LoggingManager.info(RESServerImpl.class, "Scanning: " + category);
			try {
				category.scanForChanges();
			} catch (Exception e) {
				LoggingManager.severe(RESServerImpl.class, "Failed to scan: " + category, e);
			}
		}
	}

	/**
	 * Carries what the image loader needs: the category and ID used to look up the decryption key,
	 * and the file to read.
	 */
	private static class LoaderArgs{
		private final File _entityFile;
		private final RESImageCache.CatId _args;
		private LoaderArgs( RESImageCache.CatId args, File entityFile){
			_args = args;
			_entityFile = entityFile;
		}
	}

	@Override
    public String getServerOwner() {
        return _credentials.getServerOwner();
    }

    @Override
    public synchronized void putClientKey(String owner, CryptPacket cryptPacket) {
        _credentials.putClientKey(owner, cryptPacket);
        // Refresh the MD5 hash of the serialized credentials so the change is detectable.
        _credentialsMD5Holder.set(ObjectLibrary.md5Data(ObjectLibrary.convertToByteArrayUsingSerialization(_credentials)));
    }

    @Override
    public String findClientKey(String owner) {
        return _credentials.findClientKey(owner);
    }

    @Override
    public CryptPacket findCryptPacket(String owner) {
        return _credentials.findCryptPacket(owner);
    }

	/**
	 * Decryption keys whose images have already failed to decode, so that outside DEBUG logging
	 * each key is reported at SEVERE only once.
	 */
	private final Set<String> _failedKeys = new HashSet<>();
	/**
	 * Internalized ImageCache.
	 */
	private class JudgeImageCache extends RESImageCache<LoaderArgs> {

		@Override
		public Image provideImage(LoaderArgs args) {
            Image img;

			try {
			    // The key comes from the owner that the entity's category records for this ID,
			    // looked up in the shared credentials.
			    String key = getDecryptKey(args._args.category, args._args.id);

                byte[] data = RESImageCache.loadFile(args._entityFile, key);
                try{
                    img = D20ImageUtil.loadImage(data);

                }catch(Exception e){
                    // At DEBUG every failure is logged; otherwise only the first failure per
                    // decryption key is, so many bad images sharing one key produce a single
                    // SEVERE line.
                    if( LoggingManager.isLoggingEnabled( JudgeImageCache.class, Level.DEBUG_INT )){
                        LoggingManager.debug( JudgeImageCache.class, "Failed to load image for id: " + args._args.toString());
                    }else if ( ! _failedKeys.contains(key)){
                        LoggingManager.severe( JudgeImageCache.class, "Failed to load image for id: " + args._args.toString());
                        _failedKeys.add(key);
                    }
                    img = CryptUtil.getMissingImage();
                }
			} catch (Exception e) {
                // Failures in finding the key or in reading and decrypting the file end here.
                // provideImage does not propagate exceptions and returns the missing-image
                // placeholder instead.
                LoggingManager.warn( JudgeImageCache.class, "Failed to decrypt image for id: " + args._args.toString(), e );
                img = CryptUtil.getMissingImage();
			}
            return img;
		}
	}


	private List<ServerCategory> loadPreviousState() throws IOException {
		_categories = new HashMap<>();

		List<String> catNames = getAllAvailableCategories();
		List<ServerCategory> categories = new ArrayList<>(catNames.size());
		for( String catName: catNames ){
			ServerCategory category = getCategory(catName);
			categories.add(category);
		}

		return categories;
	}

	@Override
	public short getReserveCount() {
		return _reserveCount;
	}

	@Override
	public short[] getReservedRange() {
		// Both bounds are inclusive: a reserve count of 100 gives {0, 99}.
		return new short[] { 0, (short) (_reserveCount - 1) };
	}

	public ServerCategory getCategory(String category) throws IOException {
        // The flag ignores case but the map key does not, so differently cased spellings create
        // separate categories that are all flagged as manually specified.
        boolean isManuallySpecifiedCategory = category.equalsIgnoreCase( "ManuallySpecified" );
		ServerCategory cat = null;
		synchronized (_categories) {
			cat = _categories.get(category);
			if (null == cat) {
				// Validation and directory checks run only the first time a name is requested;
				// later calls return the cached instance.
				validateCategoryName(category);
				File catRoot = new File(_rootDir, category);
				FileLibrary.validateDirectory(catRoot);
				cat = new ServerCategory(category, catRoot, _reserveCount,
						_userFilter, isManuallySpecifiedCategory, _credentials, _credentialsMD5Holder);
				_categories.put(category, cat);
			}
		}
		return cat;
	}

	private static void validateCategoryName(String category) throws IOException {
		// Rejects null, empty, "." and "..", any name containing a slash or backslash, and any
		// name that File would reduce to a different last component, so a category always maps to
		// a single child of the root.
		if (category == null || category.isEmpty() || category.equals(".") || category.equals("..")
				|| category.indexOf('/') >= 0 || category.indexOf('\\') >= 0
				|| !new File(category).getName().equals(category)) {
			throw new IOException("Invalid category name: " + category);
		}
	}

	@Override
	public boolean scanForChanges(String category) throws IOException {
		ServerCategory cat = getCategory(category);
		return cat.scanForChanges();
	}

	@Override
	public boolean scanForChanges(List<String> categories) throws IOException {
		boolean changes = false;
		// Every category is scanned even after one reports a change, and the result is true if any
		// of them changed.
		for (String category : categories)
			if (scanForChanges( category))
				changes = true;

		return changes;
	}

	@Override
	public boolean scanAllForChanges() throws IOException {
		LoggingManager.info(RESServerImpl.class, "Scanning all categories.");
		List<String> allCats = getAllAvailableCategories();
		return scanForChanges(allCats);
	}

	@Override
	public List<String> getAllAvailableCategories() {
		File[] catDirs = _rootDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		// listFiles returns null when the root cannot be listed, and in that case an empty list is
		// returned instead of an exception.
		if( catDirs != null ){
			int num = catDirs.length;
			ArrayList<String> catKeys = new ArrayList<>(num);
			for (int i = 0; i < num; i++) {
				File dir = catDirs[i];
				String name = dir.getName();
				catKeys.add(name);
			}
			return catKeys;
		}
		return new ArrayList<>(0);
	}

	@Override
	public Collection<RESEntity> getListing(String category)
			throws IOException {
		ServerCategory cat = getCategory(category);
		return cat.getListing();
	}

	@Override
	public void updateListing(String category, Collection<RESEntity> listing)
			throws IOException {
		getCategory(category).updateListing(listing);
	}

	@Override
	public short getID(String category, String filenameKey) throws IOException,
			UnknownEntityException {
		ServerCategory cat = getCategory(category);
		return cat.getID(filenameKey);
	}

	@Override
	public String getFilenameKey(String category, short ID) throws IOException,
			UnknownEntityException {
		ServerCategory cat = getCategory(category);
		return cat.getFilenameKey(ID);
	}

	@Override
	public byte[] getRawEntityData( String category, short ID)
			throws IOException, UnknownEntityException {
		File entityFile = getEntityFile( category, ID );
		// Returns the file's bytes as stored, with no decryption, and fetchEntityData answers with
		// these same bytes.
		return FileLibrary.getBytesFromSmallFile(entityFile);
	}

    @Override
	public File getEntityFile( String category, short ID) throws IOException,
    UnknownEntityException {
        ServerCategory cat = getCategory( category );
        return cat.getEntityFile(ID);
    }

    /**
     * Get the decryption key for the provided entity.
     *
     * @param category The name of the category
     * @param ID The unique entity ID
     * @return The decryption key in Base64 format
     * @throws IOException
     */
    private String getDecryptKey(String category, short ID) throws IOException{
        ServerCategory cat = getCategory( category );
        String owner = cat.lookupOwner(ID);

        return _credentials.findOwnerKey(owner);
    }

	@Override
	public Image getEntityAsImage( String category, short ID)
			throws IOException, UnknownEntityException {

		File entityFile = getEntityFile(category, ID);
		String absolutePath = entityFile.getAbsolutePath();
		// The cache is keyed by the file's absolute path, while the LoaderArgs tell the loader
		// which category and ID to use for the key lookup.
		return _imageCache.getCachedImageForceLoad(absolutePath, new LoaderArgs(new RESImageCache.CatId( category, ID ), entityFile));
	}

	@Override
	public void clearImageCache(RESCommon.Retainers retainers) {
		// The retainers argument is not consulted, and the whole cache is flushed.
		_imageCache.flushCache();
	}

	@Override
	public ManifestData fetchManifest(String category, String clientManifestChkSum, String clientCredChkSum, String clientEncreyptTgtOwner )
            throws IOException {
		ServerCategory cat = getCategory(category);
		return cat.fetchManifest(clientManifestChkSum, clientCredChkSum, clientEncreyptTgtOwner);
	}

	@Override
	public byte[] fetchEntityData( String category, short ID)
			throws IOException, UnknownEntityException {
		return getRawEntityData( category, ID);
	}

	@Override
	public synchronized void exportCategoryEntitiesToDirectory(
                ResExportables categoryExportEntitiesMap, File targetDirectory)
			throws IOException, UnknownEntityException, UserVisibleException {

		// Categories are exported one at a time, so when a later category holds an encrypted ID,
		// the earlier categories have already been written to the target.
		Iterator<Map.Entry<String, CategoryExportEntities>> iter = categoryExportEntitiesMap.entrySet().iterator();

		while ( iter.hasNext()){
			Map.Entry<String, CategoryExportEntities> entry = iter.next();

			String category = entry.getKey();

            // The manually specified category is never exported.
            if ( ! category.equalsIgnoreCase( "ManuallySpecified" )) {

                CategoryExportEntities exportEntities = entry.getValue();

                ServerCategory serverCat = getCategory(category);

                Set<Short> idsToExport = exportEntities.getIDs();
                for ( Short id: idsToExport ){
                    // Every requested ID in this category is checked before any of its files are
                    // exported.
                    if ( serverCat.isEncrypted(id)){
                        throw new UserVisibleException("Prevented export of encrypted Asset in category: " + category);
                    }
                }

                serverCat.exportToDirectory(targetDirectory, idsToExport );

            }
		}
	}

	@Override
	public synchronized ResWiring importCategoryEntities(GlavBall glavBall,CryptPacket privatePacket, boolean encrypt)
			throws IOException {
		
		// Each pair holds the category name at index 0 and its manifest key at index 1, and the
		// category is created if it is absent before importing into it.
		List<String[]> manifestArchivePairs = ServerCategory.locateManifestArchiveKeys(glavBall);
		
		ResWiring map = new ResWiring();

		for ( String[] catPair: manifestArchivePairs ){
			String categoryName = catPair[0];
			String manifestKey = catPair[1];

			ServerCategory cat = getCategory(categoryName);

			CategoryImportEntities importEntities = cat.importFromGlavBall(glavBall, manifestKey, privatePacket, encrypt);

			map.put(categoryName, importEntities);
		}

		return map;
	}

	@Override
	public synchronized void initializeManuallySpecifiedCategory(Map filenameKeyToID) throws IOException, UnknownEntityException {
		ServerCategory cat = getCategory("ManuallySpecified");
		
		// Sized so the table never rehashes: 10 entries give a capacity of 16, and 16 x 0.75 = 12
		// holds all 10.
		HashMap<String, Short> copy = new HashMap<String, Short>( filenameKeyToID.size() * 3 / 2 + 1 );
		
		HashSet<Short> idCheck = new HashSet<Short>();
		Iterator iter = filenameKeyToID.entrySet().iterator();
		while ( iter.hasNext() ){
			Map.Entry entry = (Map.Entry) iter.next();
			// Backslashes become forward slashes, so keys match whichever separator the caller
			// used.
			String filenameKey = ((String) entry.getKey()).replace('\\', '/');
			Short id = (Short) entry.getValue();
			
			// A repeated ID throws, but placeholder files already created for earlier entries
			// remain on disk.
			if ( ! idCheck.add(id) )
				throw new IllegalArgumentException("Duplicate RES ID specified: " + id);
			
			File file = cat.entityFileForFilenameKey(filenameKey);
			// An empty file is created where none exists, so that each key has a file on disk
			// before the scan.
			if ( ! file.isFile() )
				file.createNewFile();
			
			copy.put(filenameKey, id);
		}
		
		// The ID table is handed to the category before the scan that follows.
		cat.initializeManuallySpecifiedCategory(copy);
		cat.scanForChanges();
	}

	@Override
	public Image getCachedImageOrNull(String category, short ID)
			throws IOException, UnknownEntityException {
		File entityFile = getEntityFile(category, ID);
		String absolutePath = entityFile.getAbsolutePath();
		// Same lookup as getEntityAsImage, going through the cache's loading path.
		return _imageCache.getCachedImageForceLoad(absolutePath, new LoaderArgs(new RESImageCache.CatId( category, ID ), entityFile));
	}
}
