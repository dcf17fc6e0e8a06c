/*
 * Caches images produced by a subclass's provideImage under string keys, holding each behind a
 * soft reference so the garbage collector may reclaim it, and caps the total estimated bytes. Each
 * key has a one-element SoftReference array in _keyLocks that is both the per-key mutex and the
 * slot holding the cached entry. The same array is stored in an access-ordered LinkedHashMap whose
 * eviction hook trims the oldest keys once the byte total passes a limit derived from the heap
 * size. Lookups either return only what is already cached or, when loading is forced, block on the
 * key's array and call the provider once.
 */
package com.calsatro.res;

import com.calsatro.common.format.MemoryFormatter;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type argument A is handed unchanged to provideImage when a key must be loaded.
 */
public abstract class RESImageCache<A> {

	private Logger logger = LoggerFactory.getLogger(RESImageCache.class);
	
	

	/**
	 * Keeps a cached image with its footprint estimated at four bytes per pixel, so a 100 by 50
	 * image counts as 100*50*4 = 20,000 bytes.
	 */
	private static class Immy {
		private final Image _img;
		private final long _size;
		private Immy(final Image img) {
			_img = img;
			_size = img.getWidth(_observer) * img.getHeight(_observer) * 4;
		}

		private Image access(){return _img;}
	}

	private static final ImageObserver _observer = new JLabel();

	/**
	 * Byte total from the latest recount in countBytesAllocated; it is static, so every cache
	 * instance shares it, and it is read only for logging.
	 */
	private static final AtomicLong _cacheSize = new AtomicLong(0);
	/**
	 * Set on each LRU construction to max heap minus THRESHOLD, floored at zero; it is static, so
	 * the most recently built cache sets the limit for all.
	 */
	private static long _maxBytes = 0;
	private static final long THRESHOLD = 200L * 1024 * 1024;
	private static final long MINIMUM = 100L * 1024 * 1024;


	/**
	 * The third constructor argument true makes iteration run from least to most recently used,
	 * and get moves a key to the newest end.
	 */
	private class LRU extends LinkedHashMap<String, SoftReference<Immy>[]> {
		private LRU() {
			super(2048, 0.75f, true);

			final long max = Runtime.getRuntime().maxMemory();
			_maxBytes = Math.max(0, max - THRESHOLD);

			final String memMsg = "Max avail for image cache: " + MemoryFormatter.parse(_maxBytes) +
					", Minimum needed: " + MemoryFormatter.parse(MINIMUM) +
					", Theshold: " + MemoryFormatter.parse(THRESHOLD) +
					", Max memory: " + MemoryFormatter.parse(max);
			// With a 1024 MB max heap the limit is 824 MB; with 256 MB it is 56 MB, below the 100
			// MB minimum, so construction throws.
			if (_maxBytes < MINIMUM)
				throw new RuntimeException("Not enough memory for loading images ("+memMsg+"). Please increase max heap and try again");

			LoggingManager.info(RESImageCache.class, memMsg);
		}

		/**
		 * Sums the sizes of entries whose soft reference still holds an Immy; entries that were
		 * reclaimed or never filled are dropped from both this map and _keyLocks, so the total
		 * counts only live images.
		 */
		private long countBytesAllocated(final Set<Map.Entry<String, SoftReference<Immy>[]>> immies){
			long bytes = 0;
			final Iterator<Map.Entry<String, SoftReference<Immy>[]>> i = immies.iterator();
			while (i.hasNext()){
				final Map.Entry<String, SoftReference<Immy>[]> entry = i.next();
				final SoftReference<Immy>[] keyLock = entry.getValue();
				boolean counted = false;
				if (keyLock[0] != null){
					final Immy immy = keyLock[0].get();
					if (null != immy){
						bytes += immy._size;
						counted = true;
					}
				}
				if (!counted){ // Cache miss
					i.remove();
					_keyLocks.remove(entry.getKey());
					LoggingManager.info(RESImageCache.class, "##SoftRef cache miss for Immy: "+entry.getKey());
				}
			}
			_cacheSize.set(bytes);
			return bytes;
		}

		/**
		 * LinkedHashMap calls this after inserting a new key; it evicts keys itself from a
		 * snapshot in least-recently-used order, recounting after each removal, until the total is
		 * within _maxBytes.
		 */
		@Override
		protected final boolean removeEldestEntry(final Map.Entry<String, SoftReference<Immy>[]> eldest){
			final ArrayList<String> keys = new ArrayList<String>(keySet());
			final Iterator<String> i = keys.iterator();
				boolean removed = false;
				long bytes = 0;
				while (i.hasNext()) {
					bytes = countBytesAllocated(entrySet());
					if (bytes > _maxBytes) {
						final String key = i.next();
						LoggingManager.info(RESImageCache.class, "cacheSize: " + MemoryFormatter.parse(bytes) + " over limit " + MemoryFormatter.parse(_maxBytes) + ". Removing eldest image: " + key);
						this.remove(key);
						_keyLocks.remove(key); // Since we're removing an entry in the cache remove its mutex to free memory
						removed = true;
					} else {
						break;
					}
				}

				if (removed){
					LoggingManager.info(RESImageCache.class, "cacheSize after removals: "+ MemoryFormatter.parse(bytes));
				}
			// Returning false stops the map from removing anything beyond what was evicted above.
			return false;
		}
	}

	/**
	 * Its monitor is also held by flushCache and by key-lock creation, so those steps do not
	 * interleave.
	 */
	private final Map<String, SoftReference<Immy>[]> _imageCache = Collections.synchronizedMap(new LRU());
	/**
	 * Maps each key to the one-element array that serves as its lock and slot; the same array
	 * object is the value in _imageCache.
	 */
	private final ConcurrentHashMap<String, SoftReference[]> _keyLocks = new ConcurrentHashMap<String, SoftReference[]>(2048);

	protected abstract Image provideImage(final A args);
	
	/**
	 * After a flush, each key is loaded again from the provider on its next forced lookup.
	 */
	public final void flushCache(){
		LoggingManager.info(RESImageCache.class, "Flushing image cache.  Flushing "+_imageCache.size()+" images.");
		synchronized (_imageCache) {
		    _imageCache.clear();
		    _keyLocks.clear();
		}
	}
	
	/**
	 * Category and decimal ID are joined with no separator, so "tile" and 12 give "tile12"; the
	 * extra 6 of capacity fits a short's longest form, "-32768".
	 */
	public static String buildKey(final String category, final short ID){
		final StringBuilder key = new StringBuilder(category.length() + 6);
		key.append(category);
		key.append(ID);
		return key.toString();
	}
	
	/**
	 * With fillHole false, only a live cached image or null is returned, with no lock created and
	 * no load. Otherwise a per-key array is created if absent, and the image is rechecked under
	 * that array's lock, so concurrent callers for one key call provideImage once while other keys
	 * load in parallel.
	 */
	private final Image getCachedImage(final String key, final A args, final boolean fillHole){
		

		final boolean showDebug = false;
		if(showDebug)
			logger.debug("Get cached image with key {}, args: {}, fillHole: {}", key, args, fillHole);

		SoftReference<Immy>[] keyLock = _keyLocks.get(key);

		if (keyLock == null) {
			if (!fillHole){
				logger.info("Fill hole false, can' block. Returning null");
				return null;
			}
			// key does not exist, add a null key-> result mapping
			synchronized (_imageCache) {
				// Read again under the lock because another thread may have added an array since
				// the unlocked get.
				keyLock = _keyLocks.get(key);
			    if (keyLock == null) {
			    	keyLock = new SoftReference[1];
			        _keyLocks.put(key, keyLock);
			    } // Else lock has been put already.
			}
		}

		// Keeps a reclaimed-reference miss from being logged twice, once here and again inside the
		// lock.
		boolean loggedCacheMiss = false;

		if (keyLock[0] != null){
			final Immy immy = keyLock[0].get();
			if(immy != null){
				
				if(showDebug)
					logger.debug("Found image from cache");
				// On the access-ordered map this moves the key to the newest end, away from the
				// next eviction.
				_imageCache.get(key); // Marks the key most recently used in the LRU.
				return immy.access();
			}else{
				loggedCacheMiss = true;
				if(showDebug)
					logger.info("##SoftRef cache miss for key: {}", key);
			}
		}
		
		if (!fillHole) {
			if(showDebug)
				logger.info("Fill hole false, can' block. Returning null");
			return null;
		}

		Image image = null;
		Immy immy = null;
		boolean log = false;
		// A thread that waited here finds the image stored by the thread ahead of it and skips the
		// provider call.
		synchronized (keyLock) {
			// At this point we have a lock for the key if we grabbed it
			// or possibly another mutex is supplied if another thread
			// created it in front of us.
			
			if (keyLock[0] != null){
				immy = keyLock[0].get();
				if(immy != null)
					image = immy.access();
				else if (!loggedCacheMiss){
					logger.info("##SoftRef cache miss for key: {}", key);
				}
			}

			if (image == null) { //New or garbage collected.
				if(showDebug)
					logger.debug("Image not found, get image from provider with args: {}", args);
				image = provideImage(args);
				if(showDebug)
					logger.debug("Image retrieved from provider with width {} and height {}", (image != null ? image.getWidth(null) : -1), (image != null ? image.getHeight(null) : -1));
				immy = new Immy(image);
				// The slot is filled before the put, so an eviction count triggered by inserting a
				// new key already includes this image's size.
				keyLock[0] = new SoftReference<Immy>(immy);

				_imageCache.put(key, keyLock); // Update LRU
				log = true;
			}
		}

		if (log){
			// This is the total from the last recount, so it may lag behind the image just added.
			final long cacheSize = _cacheSize.get();
			LoggingManager.info(Immy.class, "Cached Image for " + key + ", imgSize: " + MemoryFormatter.parse(immy._size) +
				", cacheSize: " + MemoryFormatter.parse(cacheSize) +
				", roomLeft: " + MemoryFormatter.parse(_maxBytes - cacheSize) +
				", maxCacheSize: " + MemoryFormatter.parse(_maxBytes));
		}
		return image;
	}
	
	/**
	 * Never calls the provider; null means the image is not cached or was reclaimed.
	 */
	public final Image getCachedImageOrNull(final String category, final short ID, final A args){
		return getCachedImage(RESImageCache.buildKey(category, ID), args, false);
	}

	/**
	 * Blocks and loads through provideImage on a miss, using the key exactly as given.
	 */
	public final Image getCachedImageForceLoad(final String key, final A args){
		return getCachedImage(key, args, true);
	}
	
	public final Image getCachedImageForceLoad(final String category, final short ID, final A args){
		return getCachedImageForceLoad(RESImageCache.buildKey(category, ID), args);
	}
	
	public static class CatId {
		public final String category;
		public final short id;
		
		public CatId(final String category, final short ID) {
			this.category = category;
			this.id = ID;
		}

		@Override
		public String toString() {
			// Gives the same key string buildKey produces, so a CatId can stand in for a key.
			return RESImageCache.buildKey(category, id);
		}
	}

	public static byte[] loadFile(final File file, final String decryptKey)
	throws IOException {
	    LoggingManager.debug(RESImageCache.class, "Loading file: " + file + " encrypted: " + (decryptKey != null));
		// A null key means the file is read as plain bytes; otherwise CryptUtil decrypts it with
		// that key.
		if (decryptKey != null) {
	        return CryptUtil.decrypt(file, decryptKey);
		} else {
			return FileLibrary.getBytesFromSmallFile(file);
		}
	}

}
