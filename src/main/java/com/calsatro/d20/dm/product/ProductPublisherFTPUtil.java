package com.calsatro.d20.dm.product;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;

/**
 * Files staged for publishing to the marketplace content store.
 */
public final class ProductPublisherFTPUtil {
	private ProductPublisherFTPUtil() {
	}

	/**
	 * A new temporary file named after the given name ("MarketplaceTags.xml" gives
	 * "MarketplaceTags....xml"), deleted when the program ends.
	 */
	public static File createTempFile(String name) throws UserVisibleException {
		int dot = name.lastIndexOf('.');
		String prefix = dot > 0 ? name.substring(0, dot) : name;
		String suffix = dot > 0 ? name.substring(dot) : ".tmp";
		try {
			File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix);
			file.deleteOnExit();
			return file;
		} catch (IOException ioe) {
			throw new UserVisibleException("Failed to create temporary file for " + name, ioe);
		}
	}
}
