package com.evrenix.common.gamesave_converter;

import com.evrenix.common.FileCommon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Brings a preferences file written by an older version up to date: the XML names classes by
 * their package, and the packages com.lorbenix.common and com.lorbenix.jadvanced now live under
 * com.calsatro.common and com.calsatro.lf. The file is rewritten only when something changed.
 */
public final class PreferencesConverter
{
	private static final Logger lg = Logger.getLogger(PreferencesConverter.class);

	private static final String[][] RENAMED_PACKAGES = {
		{ "com.lorbenix.common.", "com.calsatro.common." },
		{ "com.lorbenix.jadvanced.", "com.calsatro.lf." },
	};

	private PreferencesConverter()
	{
	}

	public static void convert(File file) throws IOException
	{
		// A zipped file is binary; its names cannot be rewritten as text.
		if (FileCommon.isFileZipped(file))
			return;

		final String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		String converted = original;
		for (String[] rename : RENAMED_PACKAGES)
			converted = converted.replace(rename[0], rename[1]);

		if (!converted.equals(original))
		{
			Files.write(file.toPath(), converted.getBytes(StandardCharsets.UTF_8));
			lg.info("Converted old package names in preferences: " + file.getAbsolutePath());
		}
	}
}
