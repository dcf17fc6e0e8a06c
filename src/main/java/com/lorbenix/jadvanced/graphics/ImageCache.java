package com.lorbenix.jadvanced.graphics;

/**
 * Holds the folder that skin images are read from.
 */
public class ImageCache {

	private static volatile String _path;

	private ImageCache() {}

	public static void setPath(String path) {
		_path = path;
	}
}
