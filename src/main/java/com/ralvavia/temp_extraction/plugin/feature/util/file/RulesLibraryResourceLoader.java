package com.ralvavia.temp_extraction.plugin.feature.util.file;

import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.CreatureClassTemplateDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.FeatsDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.FileDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.ItemsDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.SpellsDecoder;
import com.evrenix.common.FileCommon;
import com.calsatro.d20.dm.DM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * this should handle loading resource of specified trait
 * this has all the loading, decoding logic to read one trait, from one source
 * from a folder
 *
 */
public class RulesLibraryResourceLoader {

	/**
	 * Appended to the resource file's parent directory; timestamped copies are written there.
	 */
	public static final String ARCHIVE = File.separator + "archive";
	public static final String DELIMITER = "\u007c";
	/**
	 * Keys here are the same strings used in the maps passed to archive and returned by
	 * loadResources.
	 */
	private final Map<String, FileDecoder> decoders = new HashMap<String, FileDecoder>();
	
	private static final Logger lg = Logger.getLogger(RulesLibraryResourceLoader.class);
	private DM dm;

	public RulesLibraryResourceLoader(DM app) {
		// get reference to app, so we can read files
		// and our library that we can add to
		this.dm = app;

		// Any failure here is swallowed, leaving only the decoders added before it.
		try {
			decoders.put(FeatsDecoder.KEY, new FeatsDecoder());
			// Items use the literal "Item" rather than a decoder constant.
			decoders.put("Item", new ItemsDecoder());
			decoders.put(SpellsDecoder.KEY, new SpellsDecoder());
			decoders.put(CreatureClassTemplateDecoder.KEY, new CreatureClassTemplateDecoder());
		} catch (Exception e) {
		}
	}

	/**
	 * Create/update archive folder. Function should match file context to get
	 * archived contents then encode, then write (overwrite?) to appropriate
	 * file in archive/ Also write non selected data to the original file
	 * overwrite whole file
	 * 
	 * @param selected
	 *            selected library entries, keyed by decoder
	 */
	public void archive(Map<String, List> selected) {
		// For each key with a non-empty selection, rewrite the resource file without the selected
		// entries, deleting it if nothing remains. Then save the full earlier content as a
		// timestamped copy under archive. A failure for one key is logged and the other keys still
		// run.
		for (Map.Entry<String, List> entry : selected.entrySet()) {
			try {
				if (!entry.getValue().isEmpty()) {
					//read whole
					File original = decoders.get(entry.getKey()).getFile(dm);
					// load returns null when the file is missing or unreadable. A decoder that
					// reads this list then throws, and the catch below skips only this key.
					List<String> contentOriginal = load(original);
					//archive then encode
					List<String> archive = decoders.get(entry.getKey()).archive(contentOriginal, entry.getValue());
					//overwrite original
					if (archive.isEmpty())
						//delete original
						original.delete();
					else
						write(original,archive, false);
					//write to archive folder
					File archiveFile = makeArchiveFile(original, decoders.get(entry.getKey()).getFile(dm).getParentFile().getAbsolutePath());
					// The copy holds the content read before rewriting, so it has both the
					// selected and the unselected lines.
					write(archiveFile, contentOriginal, false);
				}
			} catch (Exception e) {
				lg.error(e.getMessage());
			}
		}

	}

	/**
	 * Returns null, not an empty list, when the file is absent or reading fails.
	 */
	private List<String> load(File file) {
		if (file.exists()) {
			try {

				return load(file, FileCommon.BuffereReaderProvider_UTF_8());

			} catch (Exception e) {
				lg.warn("Failed reading (UTF-8) " + file.getName(), e);
				return null;
			}

		} else {

			lg.warn("Resource file not found: " + file.getAbsolutePath());

		}

		return null;
	}

	/**
	 * override existing, fresh file
	 * @param  content
	 * @param  file to write to
	 */
	private void write(File file, List<String> content, boolean appedn) {
		// Failures are logged, not thrown, so archive carries on as if the write succeeded.
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, appedn), StandardCharsets.UTF_8)) {
				for(String str: content) {
				  writer.write(str + System.lineSeparator());
				}
			}
			
		} catch (IOException e) {
			lg.error(e.getMessage());
		}

	}

	/**
	 * @param file
	 * @param archiveParent
	 * @return
	 * @throws IOException
	 */
	private File makeArchiveFile(File file, String archiveParent) throws IOException {
		
		// Expects a name with a dot: "name.ext" becomes "name HH-mm-ss MM.dd.yyyy.ext". A name
		// with no dot throws ArrayIndexOutOfBoundsException. With more dots, only the first two
		// parts are kept, so "a.b.txt" becomes "a <date>.b".
		String[] name = file.getName().split("\\."); 
		String newName = name[0] + " " + getDate() + "." + name[1];
		File newFile = new File(makeArchiveFolder(archiveParent).getAbsoluteFile() + File.separator + newName);
		return newFile;
	}

	private List<String> load(File file, FileCommon.BufferedReaderProvider bufferedReaderProvider) throws IOException {
		BufferedReader reader = null;
		List<String> lines = new ArrayList<>();
		try {
			reader = bufferedReaderProvider.provide(file);
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed as they are read, so rewritten files lose leading and trailing
				// whitespace.
				lines.add(line.trim());
			}
		} catch (MalformedInputException e) {
			// A decoding failure stops reading and is passed on to the caller.
			lg.error("Failed to load resource from manually specified " + file.getName());
			throw e;
		} finally {
			if (null != reader)
				try {
					reader.close();
				} catch (Exception e1) {
					lg.warn("Failed to close reader", e1);
				}
		}
		return lines;
	}

	private static String getDate() {
		// The stamp has one-second resolution. A second archive of the same file within that
		// second overwrites the first.
		DateFormat dateFormat = new SimpleDateFormat("HH-mm-ss MM.dd.yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}

	private File makeArchiveFolder(String parent) {
		File archive = new File(parent + ARCHIVE);
		if (!archive.exists()) {
			archive.mkdir();
		}
		return archive;
	}

	/**
	 * return map of list of libraries the app has
	 * 
	 */
	public Map<String, List> loadResources() {

		// Keys whose file is missing, or whose content decodes to nothing, are left out of the
		// map.
		Map<String, List> result = new HashMap<>();
		for (Map.Entry<String, FileDecoder> entry : decoders.entrySet()) {
			try {
				File file = entry.getValue().getFile(dm);
				if (file.exists()) {
					List res = new ArrayList<>();
					lg.info("[loadResources]: loading for entry key: " + entry.getKey());
					if(entry.getKey().equalsIgnoreCase("Spell"))
						res = decoders.get(entry.getKey()).decode(load(file));
					else
						res = decoders.get(entry.getKey()).decode(load(file));
					
					if (!res.isEmpty()) 
						result.put(entry.getKey(), res);	
				}
			} catch (Exception e) {
				// An exception skips only this decoder; the others are still loaded.
				lg.error("[loadResources] " + e.getMessage());
			}
		}

		return result;
	}
	
	
}
