package com.ralvavia.plugin.api;

import com.calsatro.res.RESCommon;

import java.io.File;

/**
 * Access to the resource store that imported images go into.
 */
public interface ImageImportService {

	RESCommon accessRES();

	/** Root directory of the resource store. */
	File getRESLocation();

	/** Called after resources were added, so views can pick them up. */
	void recognizeResourceRefresh();
}
