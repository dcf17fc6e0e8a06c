package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.calsatro.d20.dm.DM;

import java.io.File;
import java.util.List;

/**
 * Reads and writes one kind of legacy rules content file, one entry a line.
 */
public interface FileDecoder<T> {

	/**
	 * The content file this decoder reads from the campaign; null when it cannot be resolved.
	 */
	File getFile(DM dm);

	List<T> decode(List<String> fileContent);

	List<String> encode(List<T> objects);

	/**
	 * Removes the lines of the selected entries from the original lines and returns what is left.
	 */
	List<String> archive(List<String> original, List<T> selected);
}
