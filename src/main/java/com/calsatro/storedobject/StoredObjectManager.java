/*
 * Manages persisted objects grouped by category under one base directory, and guards that data
 * with a version file. init must run first: it checks the stored version against the application
 * version or, when there is none, checks that no .meta or .obj files exist, and then builds the
 * shared instance that getInstance returns. Each operation looks up or lazily creates a
 * StoredCategory for the category name and hands ID assignment, loading, committing and deleting
 * to it. StoredObjectRef calls back into the protected load, commit and delete methods here.
 */
package com.calsatro.storedobject;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.exception.InvalidStateException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class StoredObjectManager
{
	/**
	 * Name of the file directly under the base directory that holds the trimmed version string.
	 */
	private static final String VERSION_FILE = "version.dat";
	protected static final String META_DATA_EXT = ".meta";
	protected static final String OBJECT_FILE_EXT = ".obj";
	private final File _baseDir;
	/**
	 * Cache of StoredCategory objects keyed by category name, filled lazily by getCategory and
	 * kept for the life of the instance.
	 */
	private final HashMap<String, StoredCategory> _categoryMap;
	private final String _cryptKey;

	/**
	 * Returns the instance from the last successful init, or throws InvalidStateException if init
	 * has not yet succeeded.
	 */
	public static StoredObjectManager getInstance()
	{
		final StoredObjectManager manager = _instance;
		if( manager == null )
		{
			throw new InvalidStateException( "The " + StoredObjectManager.class.getSimpleName() + " was not properly initialized." );
		}
		return manager;
	}

	/**
	 * A stored version must equal applicationVersion exactly, or MismatchedVersionException is
	 * thrown. With no version file, any matching .meta or .obj file causes InvalidStateException,
	 * because that data's compatibility cannot be judged. A directory with neither counts as fresh
	 * and gets applicationVersion written. Each successful call replaces the previous instance.
	 */
	public synchronized static StoredObjectManager init( final File baseDir, final String applicationVersion, final String cryptKey ) throws IOException, MismatchedVersionException
	{
		FileLibrary.validateDirectory( baseDir );

		// Extract the version on the file system.
		final String fsVersion = detectVersionOnFileSystem( baseDir );

		if( fsVersion != null )
		{
			// Proceed because there is a version number saved on the file system.
			if( !fsVersion.equals( applicationVersion ) )
			{
				throw new MismatchedVersionException( "The persisted version on the File System (" + fsVersion + ") does not match the version of the running application (" + applicationVersion + ")." );
			}
		}
		else
		{
			// Scan the file system to ensure there is not already data there.
			final List files = FileLibrary.getDirectoryContent( baseDir, true, new FilenameFilter()
			{
				public final boolean accept( final File dir, final String name )
				{
					final String lowerName = name.toLowerCase();
					// The suffix match ignores case, so "Item.OBJ" also counts as existing data.
					return lowerName.endsWith( META_DATA_EXT ) || lowerName.endsWith( OBJECT_FILE_EXT );
				}
			} );

			// If no files exist on the file system, then we can surmise this will be a new version.
			if( files.size() > 0 )
			{
				throw new InvalidStateException( "There is no version file on the File System, yet there are previously saved stored objects. Compatibility cannot be determined." );
			}
		}

		// A version file is written only for a fresh directory; an existing matching one is left
		// untouched.
		final boolean writeVersion = ( fsVersion == null ) ? true : false;

		_instance = new StoredObjectManager( baseDir, applicationVersion, writeVersion, cryptKey );
		return _instance;
	}

	/**
	 * Returns null when the version file is absent. Otherwise it returns the bytes decoded with
	 * the platform default charset and trimmed, so "1.2\n" becomes "1.2".
	 */
	public synchronized static String detectVersionOnFileSystem( final File baseDir ) throws IOException
	{
		final File versionFile = new File( baseDir, VERSION_FILE );

		if( !versionFile.isFile() )
		{
			return null;
		}

		final byte[] versionBytes = FileLibrary.getBytesFromSmallFile( versionFile );
		return new String( new String( versionBytes ).trim() );
	}

	/**
	 * Throws InvalidStateException once init has created an instance, so an upgraded version has
	 * to be committed before init, which then compares against it.
	 */
	public synchronized static void commitUpgradedVersion( final File baseDir, final String newVersion ) throws IOException
	{
		if( _instance != null )
		{
			throw new InvalidStateException( "Unable to commit a new version because the Stored Object Manager has already been initialized." );
		}
		doCommitVersion( baseDir, newVersion );
	}

	private synchronized static void doCommitVersion( final File baseDir, final String version ) throws IOException
	{
		// Ensure the directory is valid
		FileLibrary.validateDirectory( baseDir );

		// Write the version provided to the version file on disk. This may cause a previous version to be overwritten!
		final File versionFile = new File( baseDir, VERSION_FILE );
		// Trimming here mirrors the trim applied when the file is read back.
		FileLibrary.writeDataToFile( version.trim().getBytes(), versionFile );
	}

	/**
	 * Only init calls this, after the version checks have passed.
	 */
	private StoredObjectManager( final File baseDir, final String version, final boolean writeVersion, final String cryptKey ) throws IOException
	{
		_baseDir = baseDir;
		_categoryMap = new HashMap();
		_cryptKey = cryptKey;
		if( writeVersion )
		{
			doCommitVersion( baseDir, version );
		}
	}

	String getCryptKey()
	{
		return _cryptKey;
	}

	public final synchronized void addStoredObject( String category, final StoredObjectRef ref ) throws IOException, XMLException
	{
		addStoredObject( category, ref, true );
	}

	public final synchronized void addStoredObject( String category, final StoredObjectRef ref, final boolean commitToDisk ) throws IOException, XMLException
	{
		// Ensure this is a new StoredObjectRef
		if( ref.verifyIDForAdd() != StoredObjectRef.INVALID_ID )
		{
			throw new InvalidStateException( "Unable to add a Stored Object Reference that is already defined." );
		}

		// Get the object reference
		final Serializable object = ref.getObjectForAdd();
		if( commitToDisk && object == null )
		{
			throw new InvalidStateException( "Unable to add and commit a Stored Object Reference because the referred to object is null." );
		}

		// The category must exist before addRef can assign an ID, so a failed commitToDisk check
		// above leaves the ref unassigned.
		final StoredCategory cat = getCategory( category );

		// Get the new ID
		final short id = cat.addRef( ref );
		LoggingManager.debug( StoredObjectManager.class, "Added new id: " + id );
		// Add the object
		if( commitToDisk )
		{
			// The category already contains the new ref and will commit it.
			final boolean commitRef = false;
			commitObject( cat, ref, object, commitRef );
		}

	}

	/**
	 * The category is cached only after its constructor returns. If construction throws, nothing
	 * is stored and the next call tries again.
	 */
	private synchronized StoredCategory getCategory( final String category ) throws IOException, XMLException
	{
		StoredCategory cat = _categoryMap.get( category );

		if( cat == null )
		{
			cat = new StoredCategory( this, _baseDir, category );
			_categoryMap.put( category, cat );
		}

		return cat;
	}

	/**
	 * Scans the base directory for .meta files and reports the name of each file's parent
	 * directory as a category. Duplicates are not removed.
	 */
	public final synchronized ArrayList getKnownCategories()
	{
		final List metaFiles = FileLibrary.getDirectoryContent( _baseDir, true, new FilenameFilter()
		{
			public final boolean accept( final File dir, final String name )
			{
				final String lowerName = name.toLowerCase();
				return lowerName.endsWith( META_DATA_EXT );
			}
		} );

		final ArrayList<String> categories = new ArrayList( metaFiles.size() );
		final Iterator iter = metaFiles.iterator();
		while( iter.hasNext() )
		{
			final File metaFile = (File) iter.next();
			String category = metaFile.getParentFile().getName();
			categories.add( category );
		}

		return categories;
	}

	public final synchronized ArrayList getReferencesForCategory( String category ) throws IOException, XMLException
	{
		StoredCategory cat = getCategory( category );
		return cat.getAllRefs();
	}

	public final synchronized StoredObjectRef getReference( String category, final short id ) throws IOException, XMLException, UnknownReferenceException
	{
		final StoredCategory cat = getCategory( category );
		return cat.getRefByID( id );
	}

	/**
	 * Called by StoredObjectRef.load to read the object for that ref's ID from its category.
	 */
	protected final Serializable loadObject( String category, final StoredObjectRef ref ) throws IOException, XMLException
	{
		StoredCategory cat = getCategory( category );
		return cat.loadObjectByID( ref );
	}

	/**
	 * commitRef is passed through to the category. addStoredObject passes false, and the
	 * category-name overload below passes true.
	 */
	protected final void commitObject( final StoredCategory cat, final StoredObjectRef ref, final Serializable object, final boolean commitRef ) throws IOException, XMLException
	{
		cat.commitObjectForID( ref, object, commitRef );
	}

	protected final void commitObject( final String category, final StoredObjectRef ref, final Serializable object ) throws IOException, XMLException
	{
		StoredCategory cat = getCategory( category );
		commitObject( cat, ref, object, true );
	}

	/**
	 * Called by StoredObjectRef.delete, which clears and unlinks the ref itself afterwards.
	 */
	protected final void deleteAndRemove( final String category, final short id ) throws IOException, XMLException
	{
		StoredCategory cat = getCategory( category );
		cat.deleteAndRemoveByID( id );
	}

	/**
	 * IDs are gathered first through accessID, so an unlinked ref throws InvalidStateException
	 * before the category is touched. All IDs are then deleted in one category call. Only after
	 * that succeeds is every ref cleared and unlinked; if it fails, the refs stay linked.
	 */
	public final synchronized void batchDeleteAndRemove( String category, Collection objectRefs ) throws IOException, XMLException
	{
		int num = objectRefs.size();
		ArrayList shortIDs = new ArrayList( num );
		Iterator iter = objectRefs.iterator();
		while( iter.hasNext() )
		{
			StoredObjectRef objRef = (StoredObjectRef) iter.next();
			shortIDs.add( new Short( objRef.accessID() ) );
		}

		StoredCategory cat = getCategory( category );
		cat.batchDeleteAndRemoveByIDs( shortIDs );

		Iterator iter1 = objectRefs.iterator();
		while( iter1.hasNext() )
		{
			StoredObjectRef objRef = (StoredObjectRef) iter1.next();
			objRef.clearObjectAndUnlink();
		}
	}

	/**
	 * Set by init and read by getInstance and commitUpgradedVersion.
	 */
	private static StoredObjectManager _instance;
}
