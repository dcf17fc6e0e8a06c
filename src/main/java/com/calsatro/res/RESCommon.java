/*
 * Shared constants and contract for resource access: the id range, the manifest filename and
 * separators, and cache clearing and category listing.
 */
package com.calsatro.res;

import com.calsatro.res.server.RESEntity;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public interface RESCommon {
	/**
	 * NL falls back to "\n" when the line.separator property is absent.
	 */
	String MANUALLY_SPECIFIED = "ManuallySpecified", NL = System.getProperty("line.separator", "\n");

	/**
	 * ID_MAX stops one below Short.MAX_VALUE, so that value stays reserved as ID_INVALID and is
	 * never a usable id.
	 */
	short ID_MIN = Short.MIN_VALUE, ID_MAX = (short)(Short.MAX_VALUE - 1), ID_INVALID = Short.MAX_VALUE;

	String MANIFEST_FILENAME = "manifest.dat";

	char MANIFEST_SEPERATOR =':', FILENAME_KEY_SEPERATOR = '/';

	/**
	 * Maps string keys to lists of short ids; clearImageCache takes one as its argument.
	 */
	public static class Retainers extends HashMap<String, List<Short>> {
	}

	public void clearImageCache(Retainers icons);
	
	public void pokeImageShaper(RESImageShaper shaper);

	public Collection<RESEntity> getListing(String category) throws IOException;
}
