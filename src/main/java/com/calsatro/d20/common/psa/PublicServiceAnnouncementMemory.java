/*
 * Keeps a set of suppressed announcement hashes and persists it as XML in a file under the user
 * directory. `load` returns an empty memory when the file is missing or cannot be read, and `save`
 * logs failures instead of throwing, so callers never see an exception from either.
 */
package com.calsatro.d20.common.psa;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class PublicServiceAnnouncementMemory {

	/**
	 * The instance initializer gives every instance an empty set, including one built through the
	 * bean constructor during XML decoding, before `setSuppressed` may replace it.
	 */
	private Set<String> _suppressed;{
		_suppressed = new HashSet<String>();
	}

	/**
	 * Exists only for Java Bean/XML Encoding
	 */
	@Deprecated
	public PublicServiceAnnouncementMemory() {}

	@Deprecated
	public void setSuppressed(Set<String> suppressed) {
		_suppressed = suppressed;
	}

	@Deprecated
	public Set<String> getSuppressed() {
		return _suppressed;
	}

	/**
	 * Membership is an exact string match, and suppressing the same hash twice leaves one entry.
	 */
	boolean isSuppressed(String md5) {
		return _suppressed.contains(md5);
	}

	void suppress(String md5) {
		_suppressed.add(md5);
	}



	private static File defineFile(){
		return new File(D20.getUserDir(), "NewsMemory.dat");
	}

	public static PublicServiceAnnouncementMemory load() {
		File file = defineFile();

		if( !file.exists() )
			return new PublicServiceAnnouncementMemory();

		try {
			// The cast assumes the decoded root object is this type; a ClassCastException is
			// caught and logged below like any other read failure.
			PublicServiceAnnouncementMemory memory = (PublicServiceAnnouncementMemory) XML.fromXML(file);

			return memory;
		} catch (Exception e) {
			LoggingManager.warn(PublicServiceAnnouncementMemory.class, "Failed to load", e);
		}

		return new PublicServiceAnnouncementMemory();
	}

	public void save() {
		File file = defineFile();
		try {
			XML.toXML(this, file);
		} catch (Exception e) {
			LoggingManager.warn(PublicServiceAnnouncementMemory.class, "Failed to save", e);
		}
	}
}
