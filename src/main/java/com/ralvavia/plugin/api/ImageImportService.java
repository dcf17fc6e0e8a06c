package com.ralvavia.plugin.api;

import com.calsatro.res.RESCommon;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.Optional;

/**
 * Access to the resource store that imported images go into.
 */
public interface ImageImportService {

	RESCommon accessRES();

	/** Root directory of the resource store. */
	File getRESLocation();

	/** Called after resources were added, so views can pick them up. */
	void recognizeResourceRefresh();

	/** Puts the image file into the store's category; gives the ID it got there. */
	Optional<Short> assimilateImage(String name, File file, String category, String path, boolean requireSquare) throws UserVisibleException;
}
