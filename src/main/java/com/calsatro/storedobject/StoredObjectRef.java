/*
 * A handle for one stored object: it carries the category and short ID that identify the object to
 * StoredObjectManager, plus a soft reference to the loaded object, which memory pressure may drop
 * and accessObject then reloads. A ref starts with INVALID_ID and no category. It becomes usable
 * once linked with a manager, category and ID, and delete or a batch delete unlinks it again. The
 * manager and soft reference are transient, so a deserialized ref keeps its category, ID, date and
 * encryption flag but has no manager until it is linked again.
 */
package com.calsatro.storedobject;

import com.calsatro.common.exception.InvalidStateException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;

public class StoredObjectRef<R extends Serializable> implements Serializable, Comparable
{
	/**
	 * Sentinel for "no ID assigned"; addStoredObject accepts only refs that still carry it.
	 */
	static final short INVALID_ID = -1;
	private transient StoredObjectManager _manager;
	private transient SoftReference<R> _softRef;
	private String _category;
	private short _id;
	private long _bornOnDate;
	private boolean _encrypted;

	/**
	 * The born-on date starts as the creation time in milliseconds, and compareTo orders by it.
	 */
	public StoredObjectRef()
	{
		_id = INVALID_ID;
		_category = null;
		_bornOnDate = System.currentTimeMillis();
		_encrypted = false;
	}

	/**
	 * Comparisons are based on the 
	 * category of the object, then on the "born on" date (or the ID when
	 * no date is set). Newer refs sort first, giving reverse chronological order.
	 */
	public int compareTo( Object o )
	{
		StoredObjectRef other = (StoredObjectRef) o;

		if( this.isLinkedToManager() && other.isLinkedToManager() )
		{
			final int catCompare = _category.compareTo( other._category );
			if( catCompare != 0 )
			{
				return catCompare;
			}

			// A date of 0 falls back to the ID. For example, ref A with date 0 and ID 7 against
			// ref B with date 0 and ID 3 gives 7 > 3, so A sorts first and the result is -1.
			final long thisCompare = ( _bornOnDate == 0 ) ? this._id : _bornOnDate;
			final long thatCompare = ( other._bornOnDate == 0 ) ? other._id : other._bornOnDate;

			if( thisCompare > thatCompare )
			{
				return -1;
			}
			else if( thisCompare < thatCompare )
			{
				return 1;
			}
			else
			{
				return 0;
			}

		}
		else
		{
			throw new InvalidStateException( "Cannot compare StoredObjectRefs that are not linked to the Stored Object Manager." );
		}
	}

	/**
	 * Sets only the manager, leaving the category and ID as they are.
	 */
	protected final void linkToManager( final StoredObjectManager manager )
	{
		_manager = manager;
	}

	protected final void linkToManager( final StoredObjectManager manager, final String category, final short id )
	{
		_manager = manager;
		_category = category;
		_id = id;
	}

	private boolean isLinkedToManager()
	{
		// A ref counts as linked only when all three are set: a manager, a category and a real ID.
		return _manager != null && _category != null && _id != INVALID_ID;
	}

	private void unLinkFromManager()
	{
		_manager = null;
		_category = null;
		_id = INVALID_ID;
	}

	private void verifyLinkedToManager()
	{
		if( !isLinkedToManager() )
		{
			throw new InvalidStateException( "This StoredObjectRef has not been linked into the Stored Object Manager." );
		}
	}

	/**
	 * Unlike accessID and accessCategory, these getters and setters skip the linked check.
	 */
	@Deprecated
	public final void setID( short id )
	{
		_id = id;
	}

	@Deprecated
	public final short getID()
	{
		return _id;
	}

	@Deprecated
	public final void setCategory( String category )
	{
		_category = category;
	}

	@Deprecated
	public final String getCategory()
	{
		return _category;
	}

	@Deprecated
	public final void setBornOnDate( final long date )
	{
		_bornOnDate = date;
	}

	@Deprecated
	public final long getBornOnDate()
	{
		return _bornOnDate;
	}

	public final boolean isEncrypted()
	{
		return _encrypted;
	}

	public final void setEncrypted( final boolean encrypted )
	{
		_encrypted = encrypted;
	}

	/**
	 * Returns the raw ID without the linked check, so a ref that has not been added reports
	 * INVALID_ID.
	 */
	protected final short verifyIDForAdd()
	{
		return _id;
	}

	public final short accessID()
	{
		verifyLinkedToManager();
		return _id;
	}

	public final Short accessIDAsShort()
	{
		return new Short( accessID() );
	}

	public final String accessCategory()
	{
		verifyLinkedToManager();
		return _category;
	}

	/**
	 * Uses the cached object if the soft reference still holds it. Otherwise it loads the object
	 * through the manager, which requires a linked ref, and caches the result.
	 */
	public final synchronized R accessObject() throws IOException, XMLException
	{
		R obj = getReferencedObject();
		if( obj == null )
		{
			obj = load();
		}

		return obj;
	}

	protected final Serializable getObjectForAdd()
	{
		return getReferencedObject();
	}

	public final synchronized R accessObject( boolean forceReload ) throws IOException, XMLException
	{
		if( forceReload )
		{
			return load();
		}
		else
		{
			return accessObject();
		}
	}

	private R load() throws IOException, XMLException
	{
		verifyLinkedToManager();

		R obj = (R) _manager.loadObject( _category, this );
		assignObject( obj );
		return obj;
	}

	private synchronized R getReferencedObject()
	{
		if( _softRef != null )
		{
			return _softRef.get();
		}
		else
		{
			return null;
		}
	}

	public final synchronized void clearObject()
	{
		_softRef = null;
	}

	/**
	 * Replaces any earlier soft reference. Because the object is only softly held, a caller that
	 * later calls commit(boolean) must keep its own strong reference to it.
	 */
	public final synchronized void assignObject( final R object )
	{
		_softRef = new SoftReference<R>( object );
	}

	/**
	 * Commits the object that was passed in rather than rereading the soft reference, so it cannot
	 * be collected before the commit.
	 */
	public final synchronized void assignObject( final R object, final boolean commitToDisk, final boolean clearObjRefOnCommit ) throws IOException, XMLException
	{
		assignObject( object );
		if( commitToDisk )
		{
			commit( object, clearObjRefOnCommit );
		}
	}

	/**
	 * Throws InvalidStateException if the soft reference is empty or has been cleared by the
	 * garbage collector.
	 */
	public final synchronized void commit( final boolean clearObjRef ) throws IOException, XMLException
	{
		Serializable obj = getReferencedObject();
		commit( obj, clearObjRef );
	}

	/**
	 * The null check runs before the linked check. The write goes through the category-name path,
	 * which commits the ref entry as well. clearObjRef drops the cached copy, so the next
	 * accessObject reloads it from disk.
	 */
	private void commit( final Serializable object, final boolean clearObjRef ) throws IOException, XMLException
	{
		if( object == null )
		{
			throw new InvalidStateException( "Unable to commit. No object referenced." );
		}
		verifyLinkedToManager();

		_manager.commitObject( _category, this, object );

		if( clearObjRef )
		{
			clearObject();
		}
	}

	/**
	 * The on-disk delete runs first; only if it succeeds is the cache cleared and the ref reset to
	 * INVALID_ID.
	 */
	public final synchronized void delete() throws IOException, XMLException
	{
		verifyLinkedToManager();
		_manager.deleteAndRemove( _category, _id );
		clearObject();
		unLinkFromManager();
	}

	protected final synchronized void clearObjectAndUnlink()
	{
		clearObject();
		unLinkFromManager();
	}

	/**
	 * Hash and equality both use only the ID and category and ignore the date and encryption flag.
	 * Two unlinked refs (ID -1, no category) are therefore equal.
	 */
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + _id;
		result = prime * result + ( ( _category == null ) ? 0 : _category.hashCode() );
		return result;
	}

	public final boolean equals( final Object o )
	{
		if( o instanceof StoredObjectRef )
		{
			StoredObjectRef other = (StoredObjectRef) o;
			return ( _id == other._id ) && ( _category == null ? other._category == null : _category.equals( other._category ) );
		}
		else
		{
			return false;
		}
	}
}
