package com.calsatro.d20.dm;

import com.calsatro.common.FileLibrary;
import com.calsatro.util.CryptUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.List;

/**
 * Where the GM's files live below the working directory: the judge root, its add-on folder and
 * the add-on folder of each category (rules plug-ins, SRD plug-ins...).
 */
public class JudgeFolderManager {
	public static final String JUDGE_ROOT = "judge";
	public static final String ADDON_FOLDER = JUDGE_ROOT + "/addon";
	public static final String RULES_PLUGIN_FOLDER = ADDON_FOLDER + "/rules";

	public JudgeFolderManager() {
	}

	/**
	 * The encrypted files (crypt extension) anywhere below the category's add-on folder; empty when
	 * the folder does not exist.
	 */
	@SuppressWarnings("unchecked")
	public static List<File> locateEncryptedFilesByCategory(String category) {
		File folder = new File(ADDON_FOLDER, category);
		if (!folder.isDirectory())
			return Collections.emptyList();

		return FileLibrary.getDirectoryContent(folder, true, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return CryptUtil.isEncoded(name);
			}
		});
	}
}
