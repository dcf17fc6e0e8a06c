/*
 * Keeps one category's entities in sync with a remote store and caches each entity as a file under
 * the category's root directory. refreshCategoryManifest asks the transport for a manifest of
 * ID-to-MD5 lines, retrying up to five times, then writes and verifies it and parses it into
 * _checksums; the same call also takes ownership and credential updates. getEntityFile and
 * isEntityLocal look up an ID's checksum, refreshing the manifest when needed, then hash the local
 * file and download it again on mismatch. Successful hashes are remembered in _idValidated until
 * the next manifest parse clears them.
 */
package com.calsatro.res.client;

import com.calsatro.d20.pc.transport.DMStubOnPC;
import com.calsatro.res.CredentialContainer;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESRemote;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClientCategory {
	/**
	 * Shared limit for both manifest fetches and per-entity download attempts.
	 */
	private static final int NUM_RETRIEVAL_ATTEMPTS = 5;

	private static final String LOCAL_ENTITIY_EXT = ".dat";
	/**
	 * Sentinel stored in _idValidated; only its presence as a value matters.
	 */
	private static final Object VALIDATED = new Object();

	private final String _name;
	private final File _catRootDir;
	private final File _manifestFile;

	private final RESRemote _transport;
	private final CredentialContainer _creds;

	// File version info.
	private long _manifestLastChecked;
	/**
	 * Null means no manifest hash is known locally, and that null is what gets sent to the server
	 * on the next fetch.
	 */
	private String _localManifestMD5;
	private String _localOwnershipMD5;

	// Maps of entity IDs to encrypted owners and to checksums.
	private HashMap<Short, String> _encryptedOwnership;
	/**
	 * Filled only by analyzeManifest from the manifest file; an empty map forces a reparse at the
	 * end of the next refresh.
	 */
	private final HashMap<Short, String> _checksums;

	/**
	 * Wrapped in a synchronized map; needToFetchEntity reaches it from isEntityLocal, which does
	 * not hold this object's lock.
	 */
	private final Map<Short, Object> _idValidated;

	public ClientCategory(RESRemote transport, String categoryName, File catRootDir, CredentialContainer creds) throws IOException {

		_transport = transport;
		_name = categoryName;
		_catRootDir = catRootDir;
		_creds = creds;
		_localManifestMD5 = null;
		_localOwnershipMD5 = null;
		_manifestFile = new File(_catRootDir, "manifest.dat");

		_manifestLastChecked = 0L;

		_checksums = new HashMap<Short, String>();
		_encryptedOwnership = new HashMap<Short, String>();
		_idValidated = Collections.synchronizedMap(new HashMap<Short, Object>());
	}

	/**
	 * Refreshes the manifest once, then fetches or validates each ID in order; the first failing
	 * ID throws and leaves later IDs unchecked.
	 */
	public synchronized void verifyEntities(short[] IDs) throws IOException, UnknownEntityException, TransportException {
		refreshCategoryManifest();
		for (int i = 0; i < IDs.length; i++) {
			getEntityFile(IDs[i]);
		} // End for.
	}

	private void analyzeManifest() throws IOException {
		// Flush the structures.
		_checksums.clear();
		// Clearing the validation marks forces every local file to be re-hashed against the new
		// checksums.
		_idValidated.clear();

		BufferedReader manifestReader = null;
		try {
			manifestReader = new BufferedReader(new FileReader(_manifestFile));
			String line = null;
			while ((line = manifestReader.readLine()) != null) {
				// Each line is "id:md5", e.g. "12:ab34" maps ID 12 to "ab34"; a line without ':'
				// gives index -1 and substring throws, and a non-numeric ID throws
				// NumberFormatException.
				int index = line.indexOf(':');
				String idStr = line.substring(0, index);
				String md5 = new String(line.substring(index + 1));
				Short id = new Short(idStr);
				_checksums.put(id, md5);
			}
		} finally {
			if (manifestReader != null) {
				try {
					manifestReader.close();
				} catch (Exception e) {
				} // End try/catch.
			} // End if.
		} // End try/finally.
	}

	public synchronized void refreshCategoryManifest() throws IOException, TransportException {
		/*
		 * Determine whether or not we have a local manifest.
		 */
		boolean haveManifestFile = _manifestFile.isFile();
		// The local hash is computed from disk only once and then kept; a vanished manifest file
		// resets it to null so a fresh copy is requested.
		if (_localManifestMD5 == null && haveManifestFile) {
			try {
				_localManifestMD5 = FileLibrary.md5File(_manifestFile);
			} catch (Exception e) {
				// No actions, we'll just try and re-download the manifest.
			} // End try/catch.
		} // End if.
		else if (!haveManifestFile) {
			_localManifestMD5 = null;
		} // End else.

		String credsMD5 = _creds.getCredentialsMD5();
		boolean updatedManifest = false;
		// Any exception, including a checksum mismatch, uses up one attempt; the fifth failure
		// rethrows an IOException as is and wraps anything else in a new IOException with the
		// original as cause.
		for (int numAttempts = 0;;) {
			try {
				ManifestData mData = _transport.fetchManifest(_name, _localManifestMD5, credsMD5, _localOwnershipMD5);

				updatedManifest = mData.hasManifest();
				if (updatedManifest) {
					// The manifest is written first and then hashed from disk, so on a mismatch
					// the file stays written while _localManifestMD5 keeps its old value for the
					// next attempt's request.
					FileLibrary.writeDataToFile(mData.getManifest().getBytes(), _manifestFile);
					String downloadedMD5 = FileLibrary.md5File(_manifestFile);
					if (!mData.getManifestMD5().equals(downloadedMD5))
						throw new Exception("Unable to verify manifest's checksum.");

					_localManifestMD5 = mData.getManifestMD5();
					LoggingManager.info(ClientCategory.class, _name + "] Updated manifest, md5: " + _localManifestMD5);
				} // End if.

				if (mData.hasOwnership()) {
					_encryptedOwnership.clear();
					_encryptedOwnership.putAll(mData.getOwnership());
					_localOwnershipMD5 = mData.getOwnershipMD5();
					LoggingManager.info(ClientCategory.class, _name + "] Updated ownership, md5: " + _localOwnershipMD5);
				} // End if.

				if (mData.hasCredentials()) {
					_creds.updateCredentials(mData.getCredentials(), mData.getCredentialsMD5());
				} // End if.
			} catch (final Exception ex) {
				if (++numAttempts >= NUM_RETRIEVAL_ATTEMPTS) {
					if (ex instanceof IOException)
						throw (IOException) ex;
					final IOException ioe = new IOException("Error retrieving manifest for category " + _name);
					ioe.initCause(ex);
					throw ioe;
				} // End if.
				continue;
			} // End try/catch.
			break;
		} // End for.

		// Also parses when _checksums is empty, which covers the first refresh after construction
		// when the server sends no newer manifest but a file is already on disk.
		if (updatedManifest || _checksums.isEmpty()) {
			analyzeManifest();
		} // End if.
	}

	public Collection<RESEntity> listing() {
		try {
			// Assumes the transport is a DMStubOnPC; a failed fetch is logged and null is returned
			// instead of throwing.
			return ((DMStubOnPC) _transport).fetchAllEntitiesForCategory(_name);
		} catch (IOException | UnknownEntityException | TransportException e) {
			LoggingManager.info(ClientCategory.class, e.getMessage());
			return null;
		}
	}

	private File getFileByID(short ID) {
		// Files are binned in directories of 1000 by integer division, e.g. ID 2345 becomes
		// "2/2345.dat" under the category root.
		int bin = ID / 1000;
		File binDir = new File(_catRootDir, String.valueOf(bin));
		File file = new File(binDir, ID + LOCAL_ENTITIY_EXT);
		return file;
	}

	public boolean isEntityLocal(short ID) throws IOException, UnknownEntityException, TransportException {
		final Object[] keyAndChecksum = determineKeyAndChecksum(ID);
		final Short idKey = (Short) keyAndChecksum[0];
		final String md5 = (String) keyAndChecksum[1];
		final File localFile = getFileByID(ID);
		// May trigger a manifest refresh through determineKeyAndChecksum, and hashes the file if
		// it has not been validated yet.
		return !needToFetchEntity(localFile, md5, idKey);
	}

	private boolean needToFetchEntity(final File localFile, final String md5, final Short ID) throws IOException {
		boolean needToFetch = true;
		// A missing file always needs fetching; an existing one is hashed until it matches once,
		// after which the VALIDATED mark skips hashing. A mismatch is not remembered, so it is
		// re-hashed on every call.
		if (localFile.isFile()) {
			final Object validated = _idValidated.get(ID);
			if (validated == null) {
				try {
					final String localMD5 = FileLibrary.md5File(localFile);
					if (localMD5.equals(md5)) {
						needToFetch = false;
						_idValidated.put(ID, VALIDATED);
					}
				} catch (IOException ioe) {
					throw ioe;
				} catch (Exception ex) {
					final IOException ioe = new IOException("Error calculating local md5 for Entity: " + ID);
					ioe.initCause(ex);
					throw ioe;
				}
			} else {
				needToFetch = false;
			}
		}
		return needToFetch;
	}

	public File getEntityFile(short ID) throws IOException, UnknownEntityException, TransportException {
		return getEntityFile(ID, 0, null);
	}

	public String locateEncryptedOwner(short ID) {
		return _encryptedOwnership.get(ID);
	}

	private synchronized Object[] determineKeyAndChecksum(short ID) throws IOException, UnknownEntityException, TransportException {
		final Short idKey = ID;
		String md5 = _checksums.get(idKey);
		// Refreshes when the ID is unknown or more than 3000 ms have passed since
		// _manifestLastChecked.
		if (md5 == null || System.currentTimeMillis() - _manifestLastChecked > 3000L) {
			refreshCategoryManifest();
			md5 = _checksums.get(idKey);
		} // End if.

		if (md5 == null)
			throw new UnknownEntityException("Unknown ID " + ID + " for category " + _name + ". Either it doesn't exist or the server manifest is out of date.");
		// Returned as a pair: index 0 is the boxed ID used as map key, index 1 its expected MD5.
		return new Object[] { idKey, md5 };
	}

	/**
	 * Each fetch recurses with attempt + 1, so the freshly written file is checked again. That
	 * allows at most five downloads; the call at attempt 5 checks the last one and throws if it
	 * does not match.
	 */
	private synchronized File getEntityFile(short ID, int attempt, Exception error)
			throws IOException, UnknownEntityException, TransportException {
		// Past the attempt limit the file is checked once more; if it now matches, execution falls
		// through and returns it.
		if (attempt >= NUM_RETRIEVAL_ATTEMPTS
				&& needToFetchEntity(getFileByID(ID), (String) determineKeyAndChecksum(ID)[1], ID)) {
			if (error == null)
				throw new IOException("Unable to retrieve entity's file after " + NUM_RETRIEVAL_ATTEMPTS + " attempts.");
			else {
				IOException ioe = new IOException("Unable to retrieve entity's file after " + NUM_RETRIEVAL_ATTEMPTS + " attempts.");
				ioe.initCause(error);
				throw ioe;
			}
		} // End if.

		final Object[] keyAndChecksum = determineKeyAndChecksum(ID);
		final Short idKey = (Short) keyAndChecksum[0];
		final String md5 = (String) keyAndChecksum[1];
		final File localFile = getFileByID(ID);
		final File parent = localFile.getParentFile();
		if (!parent.exists()) {
			if (!parent.mkdirs())
				throw new IllegalStateException("Couldn't create dir: " + parent);
		}
		// Creates an empty placeholder when absent; the comparison against the manifest MD5 then
		// decides whether a download follows.
		localFile.createNewFile();

		boolean needToFetch = needToFetchEntity(localFile, md5, idKey);
		if (needToFetch) {
			// Retrieve the entity data from the server, then verify it on the next attempt.
			try {
				LoggingManager.info(ClientCategory.class, "Fetching file from server for: " + _name + ID);
				byte[] rawData = _transport.fetchEntityData(_name, ID);
				FileLibrary.writeDataToFile(rawData, localFile);
			} catch (IOException ex) {
				error = ex;
			} catch (UnknownEntityException uee) {
				throw uee;
			} // End try/catch.

			// The recursive call re-checks the written file, so a good download is returned at the
			// next level without fetching again.
			return getEntityFile(ID, attempt + 1, error);
		} // End if.

		return localFile;
	}
}
