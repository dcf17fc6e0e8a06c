/*
 * Keeps one resource category's table of entities in step with its folder, and serves that table
 * to clients, to export and to import. The constructor loads the ID table and owner list from the
 * folder's state files, then writes the manifest. scanForChanges, updateListing and
 * importFromGlavBall change the table in memory and end in persistState, which rewrites those
 * files and the manifest with its checksums. fetchManifest hands a client only the parts whose
 * checksums it has wrong. Entities are added and removed through addEntity and removeEntity, which
 * keep the IDManager and both lookup maps in step.
 */
package com.calsatro.res.server;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.res.EncryptedEntityKeyCredentials;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESCommon;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One category of the resource server: a folder whose files are the entities, each known by a
 * short ID and its filename key (path below the folder, with '/'). The ID table, the owners of
 * encrypted entities and the manifest handed to clients are kept in files of the folder that
 * start with ".res".
 */
public final class ServerCategory {
	/**
	 * Top-level files of the folder whose names start with this are state rather than entities;
	 * isStateFile keeps them out of scans.
	 */
	private static final String STATE_PREFIX = ".res";
	private static final String METADATA_FILENAME = ".res_metadata";
	private static final String OWNERS_FILENAME = ".res_owners";
	private static final String MANIFEST_FILENAME = ".res_" + RESCommon.MANIFEST_FILENAME;
	/** Name of a category's manifest in an export folder or GlavBall; the entities sit in a folder of the category's name. */
	private static final String EXPORT_MANIFEST_EXT = ".resmanifest";

	private final String _name;
	private final File _rootDir;
	/**
	 * Consulted only when the category is not manually specified; null lets every file through.
	 */
	private final FilenameFilter _userFilter;
	private final boolean _manuallySpecified;
	private final EncryptedEntityKeyCredentials _credentials;
	/**
	 * A shared holder, read on each fetchManifest; while it holds null, no credentials are sent.
	 */
	private final AtomicReference<String> _credentialsMD5Holder;
	private final IDManager _idManager;

	/**
	 * Sorted by ID, so the metadata and the manifest are written in ascending ID order.
	 */
	private final TreeMap<Short, RESEntity> _byID = new TreeMap<Short, RESEntity>();
	/**
	 * Filename key to entity; it must hold the same entities as _byID.
	 */
	private final HashMap<String, RESEntity> _byKey = new HashMap<String, RESEntity>();
	/**
	 * ID to owner name, only for entities whose file was encrypted for an owner.
	 */
	private final HashMap<Short, String> _owners = new HashMap<Short, String>();
	/**
	 * Filename key to the ID a manually specified file should get; scanForChanges reads it only
	 * for keys that have no entity yet.
	 */
	private final HashMap<String, Short> _manualIDs = new HashMap<String, Short>();
	private final boolean _hadPreviousState;
	private String _manifest;
	/**
	 * Checksums that clients are compared against in fetchManifest; both are renewed by
	 * rebuildManifest, which the constructor calls.
	 */
	private String _manifestMD5;
	private String _ownershipMD5;

	public ServerCategory(String name, File rootDir, short reserveCount, FilenameFilter userFilter, boolean manuallySpecified,
			EncryptedEntityKeyCredentials credentials, AtomicReference<String> credentialsMD5Holder) throws IOException {
		_name = name;
		_rootDir = rootDir;
		_userFilter = userFilter;
		_manuallySpecified = manuallySpecified;
		_credentials = credentials;
		_credentialsMD5Holder = credentialsMD5Holder;
		// The free-ID search starts at reserveCount, so IDs below it are handed out only after the
		// search wraps past ID_MAX to ID_MIN.
		_idManager = new IDManager(reserveCount, RESCommon.ID_MIN, RESCommon.ID_MAX);
		// Loading must come first, because the manifest is built from the table it fills;
		// constructing therefore also writes the manifest file into the folder.
		_hadPreviousState = loadState();
		rebuildManifest();
	}

	public boolean hasPreviousState() {
		return _hadPreviousState;
	}

	private File stateFile(String filename) {
		return new File(_rootDir, filename);
	}

	public File getRootDir() {
		return _rootDir;
	}

	public File entityFileForFilenameKey(String filenameKey) {
		// Swaps the key separator for the platform's, so a key one folder deep names a file one
		// folder below _rootDir.
		return new File(_rootDir, filenameKey.replace(RESCommon.FILENAME_KEY_SEPERATOR, File.separatorChar));
	}

	private boolean loadState() throws IOException {
		File metaFile = stateFile(METADATA_FILENAME);
		// No metadata file means a fresh category: the owners file is then not read either, and
		// the constructor's manifest is empty.
		if (!metaFile.isFile())
			return false;
		String meta = new String(FileLibrary.getBytesFromSmallFile(metaFile), StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(new StringReader(meta));
		// Each non-empty line is one entity, in the format writeMetaData produces.
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			if (!line.isEmpty())
				addEntity(RESEntity.parseFromMetaData(_name, line, false));

		File ownersFile = stateFile(OWNERS_FILENAME);
		if (ownersFile.isFile()) {
			String owners = new String(FileLibrary.getBytesFromSmallFile(ownersFile), StandardCharsets.UTF_8);
			reader = new BufferedReader(new StringReader(owners));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				int sep = line.indexOf(RESCommon.MANIFEST_SEPERATOR);
				// A line without a separator, or with nothing before it, is skipped, while a
				// non-numeric ID throws NumberFormatException.
				if (sep > 0)
					_owners.put(Short.valueOf(line.substring(0, sep)), line.substring(sep + 1));
			}
		}
		// True even without an owners file, since the metadata file alone marks earlier state.
		return true;
	}

	private void addEntity(RESEntity entity) {
		_byID.put(entity.getID(), entity);
		_byKey.put(entity.getFilenameKey(), entity);
		// Marking the ID as taken keeps getNextIDToAssign from handing it to another entity.
		_idManager.assignID(entity.getID());
	}

	private void removeEntity(RESEntity entity) {
		_byID.remove(entity.getID());
		_byKey.remove(entity.getFilenameKey());
		// The owner goes with the entity, so a caller that carries owners over must read them
		// first, as updateListing does.
		_owners.remove(entity.getID());
		_idManager.unassignID(entity.getID());
	}

	/**
	 * Writes the ID table and owners, and renews the manifest clients check against.
	 */
	private void persistState() throws IOException {
		StringWriter meta = new StringWriter();
		for (RESEntity entity : _byID.values())
			entity.writeMetaData(meta);
		FileLibrary.writeDataToFile(meta.toString().getBytes(StandardCharsets.UTF_8), stateFile(METADATA_FILENAME));

		StringBuilder owners = new StringBuilder();
		// Copied into a TreeMap so the owners file lists IDs in ascending order.
		for (Map.Entry<Short, String> owner : new TreeMap<Short, String>(_owners).entrySet())
			owners.append(owner.getKey()).append(RESCommon.MANIFEST_SEPERATOR).append(owner.getValue()).append(RESCommon.NL);
		FileLibrary.writeDataToFile(owners.toString().getBytes(StandardCharsets.UTF_8), stateFile(OWNERS_FILENAME));

		rebuildManifest();
	}

	private void rebuildManifest() throws IOException {
		StringWriter manifest = new StringWriter();
		for (RESEntity entity : _byID.values())
			entity.writeManifest(manifest);
		_manifest = manifest.toString();
		File manifestFile = stateFile(MANIFEST_FILENAME);
		// The checksum is taken from the file just written, so it matches what is on disk.
		FileLibrary.writeDataToFile(_manifest.getBytes(), manifestFile);
		_manifestMD5 = FileLibrary.md5File(manifestFile);
		// Serializing a sorted copy makes the checksum depend only on the owner entries and not on
		// HashMap iteration order, so equal owners give equal checksums.
		_ownershipMD5 = ObjectLibrary.md5Data(ObjectLibrary.convertToByteArrayUsingSerialization(new TreeMap<Short, String>(_owners)));
	}

	private boolean isStateFile(File file) {
		// Only names directly in _rootDir count, so a file starting with .res in a subfolder is an
		// entity.
		return file.getParentFile().equals(_rootDir) && file.getName().startsWith(STATE_PREFIX);
	}

	private void collectFiles(File dir, String prefix, Map<String, File> found) {
		File[] files = dir.listFiles();
		// Null when the directory cannot be listed; this branch then adds nothing.
		if (files == null)
			return;
		for (File file : files) {
			String key = prefix + file.getName();
			// Directories are always descended, whatever the filter; a folder "maps" in the root
			// gives keys that start with "maps" and the separator.
			if (file.isDirectory())
				collectFiles(file, key + RESCommon.FILENAME_KEY_SEPERATOR, found);
			else if (!isStateFile(file) && (_manuallySpecified || _userFilter == null || _userFilter.accept(dir, file.getName())))
				found.put(key, file);
		}
	}

	/**
	 * Compares the table with the folder: new files get an ID, changed files a new MD5, and
	 * entities whose file is gone are dropped. Returns true when anything changed.
	 */
	public synchronized boolean scanForChanges() throws IOException {
		FileLibrary.validateDirectory(_rootDir);
		LinkedHashMap<String, File> found = new LinkedHashMap<String, File>();
		collectFiles(_rootDir, "", found);

		boolean changed = false;
		// Removals run first, over a copy because removeEntity changes _byID, so the IDs they free
		// are free again before new files ask for one. A renamed file counts as one removal plus
		// one new entity.
		for (RESEntity entity : new ArrayList<RESEntity>(_byID.values())) {
			if (!found.containsKey(entity.getFilenameKey())) {
				removeEntity(entity);
				changed = true;
			}
		}
		for (Map.Entry<String, File> entry : found.entrySet()) {
			String key = entry.getKey();
			// Every found file is hashed on every scan; that is how changed content is noticed.
			String md5 = FileLibrary.md5File(entry.getValue());
			RESEntity entity = _byKey.get(key);
			if (entity == null) {
				Short id = _manualIDs.get(key);
				// A manual ID already held by another entity falls back to the next free ID.
				if (id == null || _byID.containsKey(id))
					id = _idManager.getNextIDToAssign();
				addEntity(new RESEntity(_name, key, id, md5));
				changed = true;
			} else if (!md5.equals(entity.getMD5())) {
				entity.setMD5(md5);
				changed = true;
			}
		}
		// Also writes when no metadata file exists yet, so the first scan of an unchanged or even
		// empty folder still creates the state files; the return value stays false in that case.
		if (changed || !stateFile(METADATA_FILENAME).isFile()) {
			persistState();
			LoggingManager.info(ServerCategory.class, _name + "] Scanned, " + _byID.size() + " entities.");
		}
		return changed;
	}

	public synchronized Collection<RESEntity> getListing() {
		// A new list, but the entities in it are the table's own objects, which updateListing may
		// get back changed.
		return new ArrayList<RESEntity>(_byID.values());
	}

	/**
	 * Takes a listing back after its entities were moved or given other IDs: moved entities' files
	 * are renamed, and the listing becomes the category's table.
	 */
	public synchronized void updateListing(Collection<RESEntity> entities) throws IOException {
		HashMap<Short, String> owners = new HashMap<Short, String>();
		// Owners are carried over before the old table is cleared, because removeEntity drops
		// them. A moved entity is found under its prior location because _byKey still holds the
		// old keys.
		for (RESEntity entity : entities) {
			RESEntity old = _byKey.get(entity.isMoved() ? entity.peekPriorLocation() : entity.getFilenameKey());
			if (old != null && _owners.containsKey(old.getID()))
				owners.put(entity.getID(), _owners.get(old.getID()));
			if (entity.isMoved()) {
				File from = entityFileForFilenameKey(entity.peekPriorLocation());
				// The file goes where stepFilenameToAvoidCollision says, and completeMove runs
				// only after the rename has succeeded.
				File to = entity.stepFilenameToAvoidCollision(this);
				FileLibrary.renameOrThrow(from, to);
				entity.completeMove();
			}
		}
		// The whole table is replaced, so entities missing from the listing are dropped; this runs
		// only once every rename has gone through.
		for (RESEntity entity : new ArrayList<RESEntity>(_byID.values()))
			removeEntity(entity);
		for (RESEntity entity : entities)
			addEntity(entity);
		// Owner entries tied to no old entity stay, and the carried ones are put under their new
		// IDs.
		_owners.putAll(owners);
		persistState();
	}

	private RESEntity entityOrThrow(short id) throws UnknownEntityException {
		RESEntity entity;
		// Only the map read is locked; the unsynchronized callers below rely on this, and the
		// throw happens outside the lock.
		synchronized (this) {
			entity = _byID.get(id);
		}
		if (entity == null)
			throw new UnknownEntityException("Unknown ID " + id + " for category " + _name);
		return entity;
	}

	public synchronized short getID(String filenameKey) throws UnknownEntityException {
		// Backslashes become the key separator, so a Windows-style path finds the same entity.
		RESEntity entity = _byKey.get(filenameKey.replace('\\', RESCommon.FILENAME_KEY_SEPERATOR));
		if (entity == null)
			throw new UnknownEntityException("Unknown filename key " + filenameKey + " for category " + _name);
		return entity.getID();
	}

	public String getFilenameKey(short id) throws UnknownEntityException {
		return entityOrThrow(id).getFilenameKey();
	}

	public File getEntityFile(short id) throws UnknownEntityException {
		return entityFileForFilenameKey(entityOrThrow(id).getFilenameKey());
	}

	/**
	 * The owner whose key decrypts the entity, or null when it is not encrypted.
	 */
	public synchronized String lookupOwner(short id) {
		return _owners.get(id);
	}

	public boolean isEncrypted(short id) throws UnknownEntityException {
		// Decided from the filename key alone, not from the owners table.
		return CryptUtil.isEncoded(entityOrThrow(id).getFilenameKey());
	}

	/**
	 * Fills in only the parts whose checksum the client has wrong.
	 */
	public synchronized ManifestData fetchManifest(String clientManifestChkSum, String clientCredChkSum, String clientOwnershipChkSum) {
		ManifestData data = new ManifestData();
		// A client that sends null for a checksum gets that part, since equals(null) is false.
		if (!_manifestMD5.equals(clientManifestChkSum))
			data.setManifest(_manifest, _manifestMD5);
		if (!_ownershipMD5.equals(clientOwnershipChkSum))
			data.setOwnership(new HashMap<Short, String>(_owners), _ownershipMD5);
		String credMD5 = _credentialsMD5Holder.get();
		// Credentials go out only while the shared holder has a checksum.
		if (credMD5 != null && !credMD5.equals(clientCredChkSum))
			data.setCredentials(_credentials, credMD5);
		return data;
	}

	/**
	 * Writes the entities with their IDs and MD5s to "name.resmanifest" in the target folder, and
	 * copies their files below the folder "name".
	 */
	public synchronized void exportToDirectory(File targetDir, Set<Short> ids) throws IOException, UnknownEntityException {
		StringWriter manifest = new StringWriter();
		File exportDir = new File(targetDir, _name);
		for (Short id : ids) {
			// An unknown ID throws after the earlier files were already copied; the manifest file
			// is written only after every copy.
			RESEntity entity = entityOrThrow(id);
			// The same line format that loadState and importFromGlavBall parse.
			entity.writeMetaData(manifest);
			FileLibrary.copyFile(entityFileForFilenameKey(entity.getFilenameKey()),
					new File(exportDir, entity.getFilenameKey().replace(RESCommon.FILENAME_KEY_SEPERATOR, File.separatorChar)));
		}
		FileLibrary.writeDataToFile(manifest.toString().getBytes(StandardCharsets.UTF_8), new File(targetDir, _name + EXPORT_MANIFEST_EXT));
	}

	/**
	 * Pairs of {category name, manifest key} for each category exported into the GlavBall.
	 */
	public static List<String[]> locateManifestArchiveKeys(GlavBall glavBall) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (String key : glavBall.getFileKeys()) {
			String normal = key.replace('\\', '/');
			// Only top-level keys count: "tiles.resmanifest" gives {"tiles", "tiles.resmanifest"},
			// while "x/tiles.resmanifest" is skipped. The key is kept as stored so that it can be
			// unpacked.
			if (normal.endsWith(EXPORT_MANIFEST_EXT) && normal.indexOf('/') < 0)
				pairs.add(new String[] { normal.substring(0, normal.length() - EXPORT_MANIFEST_EXT.length()), key });
		}
		return pairs;
	}

	private static String findKey(GlavBall glavBall, String wanted) {
		// A linear scan that compares with backslashes normalized; the first match wins.
		for (String key : glavBall.getFileKeys())
			if (key.replace('\\', '/').equals(wanted))
				return key;
		return null;
	}

	/**
	 * Brings in the exported entities: one already here with the same content keeps its ID,
	 * others get a new ID and their file (encrypted with the packet's key when asked).
	 */
	public synchronized CategoryImportEntities importFromGlavBall(GlavBall glavBall, String manifestKey, CryptPacket packet, boolean encrypt) throws IOException {
		CategoryImportEntities imported = new CategoryImportEntities(_name);
		String manifest = new String(glavBall.unpackToMemory(manifestKey), StandardCharsets.UTF_8);
		HashMap<String, RESEntity> byMD5 = new HashMap<String, RESEntity>();
		// Indexes the existing entities by content MD5; when two share an MD5, the one with the
		// higher ID wins, since _byID iterates in ascending order.
		for (RESEntity entity : _byID.values())
			byMD5.put(entity.getMD5(), entity);

		BufferedReader reader = new BufferedReader(new StringReader(manifest));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			if (line.isEmpty())
				continue;
			RESEntity exported = RESEntity.parseFromMetaData(_name, line, false);
			RESEntity existing = byMD5.get(exported.getMD5());
			if (existing != null) {
				// The same content is already here, so the old ID maps to the existing one and
				// nothing is written.
				imported.addMapping(exported.getID(), existing.getID());
				continue;
			}
			// The data lies below a folder of the category's name, as exportToDirectory copies it.
			String dataKey = findKey(glavBall, _name + '/' + exported.getFilenameKey());
			if (dataKey == null)
				throw new IOException("Missing data for " + exported + " in the imported file");
			byte[] data = glavBall.unpackToMemory(dataKey);

			// Files already encoded are not encrypted again; without a packet or key, the data is
			// written as it came.
			boolean doEncrypt = encrypt && packet != null && packet.hasKey() && !CryptUtil.isEncoded(exported.getFilenameKey());
			String filenameKey = doEncrypt ? exported.getFilenameKey() + CryptUtil.addExtension() : exported.getFilenameKey();
			// The MD5 stays empty until the file is written, then is taken from the file on disk,
			// which differs from the exported MD5 when the data was encrypted.
			RESEntity entity = new RESEntity(_name, filenameKey, _idManager.getNextIDToAssign(), "");
			File file = entity.stepFilenameToAvoidCollision(this);
			if (doEncrypt)
				CryptUtil.encrypt(data, file, packet.getKey());
			else
				FileLibrary.writeDataToFile(data, file);
			entity.setMD5(FileLibrary.md5File(file));
			addEntity(entity);
			// An owner is recorded only for data encrypted here.
			if (doEncrypt && packet.hasOwner())
				_owners.put(entity.getID(), packet.getOwner());
			// Keyed by the exported MD5, so a later manifest line with the same content maps to
			// this new entity instead of being imported twice.
			byMD5.put(exported.getMD5(), entity);
			imported.addMapping(exported.getID(), entity.getID());
		}
		// State is written once, after all lines; an IOException thrown earlier leaves it
		// unwritten.
		persistState();
		return imported;
	}

	/**
	 * The IDs that files of the manually specified category get when the next scan finds them.
	 */
	public synchronized void initializeManuallySpecifiedCategory(Map<String, Short> filenameKeyToID) {
		if (!_manuallySpecified)
			throw new IllegalStateException("Category " + _name + " is not manually specified");
		// Neither persists nor scans; the next scanForChanges adds the keys that are left without
		// an entity.
		_manualIDs.putAll(filenameKeyToID);
		for (Map.Entry<String, Short> entry : filenameKeyToID.entrySet()) {
			RESEntity entity = _byKey.get(entry.getKey());
			// Compares after unboxing the Short. An entity holding a different ID is removed, so
			// the next scan re-adds it under the wanted ID unless that ID is taken.
			if (entity != null && entity.getID() != entry.getValue())
				removeEntity(entity);
		}
	}

	@Override
	public String toString() {
		return _name;
	}
}
