package com.calsatro.d20.common.game.spell;

import com.evrenix.common.FileCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SpellBinder implements Serializable {
	private static final Logger lg = Logger.getLogger(SpellBinder.class);

	/**
	 * <p><span class="en-US">Builds a light-weight map out of a future-compatible list of spells for fast lookup.</span></p>
	 */
	private final Map<String, SpellTemplate> _mapSpells;

	/**
	 * Installs a brand new SpellBinder.
	 */
	public SpellBinder() {
		// Keys are always lower-cased names, so every lookup lower-cases its argument.
		_mapSpells = new ConcurrentHashMap<String, SpellTemplate>();
	}

	/**
	 * <p>Add a new Spell to the list of spells available.</p>
	 *
	 * @param name  name of spell
	 * @param level level of the spell; not stored
	 * @return <code>true</code> upon success.
	 */
	public boolean addSpell(String name, int level) {

		try {
			SpellTemplate spell = new SpellTemplate(name.toLowerCase());
			// The level argument is ignored. A malformed name is logged and yields false.
			this._mapSpells.put(name.toLowerCase(), spell);
			return true;
		} catch (SpellMalformedException e) {
			lg.warn(e.getMessage());
			return false;
		}

	}

	/**
	 * Builds a separate map, so a read that fails partway merges nothing into the binder. Blank
	 * lines are skipped, malformed lines are logged and skipped, and a later duplicate replaces an
	 * earlier one.
	 */
	private static Map<String, SpellTemplate> load(File file, FileCommon.BufferedReaderProvider readerProvider)
			throws IOException {

		final Map<String, SpellTemplate> mapSpells = new ConcurrentHashMap<String, SpellTemplate>();

		BufferedReader reader = null;
		try {
			reader = readerProvider.provide(file);

			int spellCount = 0;

			String line;
			while ((line = reader.readLine()) != null) {

				line = line.trim();
				if (line.length() > 0) {
					try {
						SpellTemplate spell = new SpellTemplate(line.toLowerCase());
						mapSpells.put(line.toLowerCase(), spell);
						spellCount++;
					} catch (SpellMalformedException sme) {
						lg.warn(sme.getMessage());
					}
				}
			}

			lg.info("Installed " + Integer.toString(spellCount) + " spells.");

			return mapSpells;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					lg.warn("Failed to close reader", e);
				}
		}
	}

	public void load(File file) {

		if (file.exists()) {

			try {
				// UTF-8 is tried first. A decoding failure retries with standard decoding, and
				// nothing from the failed attempt is kept. Existing entries stay; same-named ones
				// are replaced.
				this._mapSpells.putAll(load(file, FileCommon.BuffereReaderProvider_UTF_8()));
			} catch (CharacterCodingException cce) {
				lg.info("Unable to decode Spells with UTF-8, falling back to standard decoding");
				try {
					this._mapSpells.putAll(load(file, FileCommon.BuffereReaderProvider_Standard()));
				} catch (Exception e) {
					lg.warn("Failed reading Spells", e);
				}
			} catch (Exception e) {
				lg.warn("Failed reading Spells (UTF-8)", e);
			}
		} else {
			lg.warn("Spell file not found: " + file.getAbsolutePath());
		}
	}

	/**
	 * <p><span class="en-US">Returns the requested SpellTemplate</span></p>
	 *
	 * @param name <code>String</code>
	 */
	public SpellTemplate accessSpell(String name) throws SpellNotInstalledException {
		final SpellTemplate template = this._mapSpells.get(name.toLowerCase());
		if(template==null) {
			// The exception carries the lower-cased name.
			throw new SpellNotInstalledException(name.toLowerCase());
		}
		return template;
	}

	/**
	 * Adds the requested spell to the collection.
	 *
	 * @param spellName
	 * @return <code>boolean</code> indicating success
	 */
	public boolean addSpell(String spellName) {
		try {
			this._mapSpells.put(spellName.toLowerCase(), new SpellTemplate(spellName.toLowerCase()));
			return true;
		} catch (SpellMalformedException e) {
			return false;
		}
	}

	/**
	 * Removes the requested spell from the collection.
	 *
	 * @param spellName
	 * @return <code>boolean</code> indicating success
	 */
	public boolean removeSpell(String spellName) {
		// Returns true even when the name was absent.
		try {
			this._mapSpells.remove(spellName.toLowerCase());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * An absent name is added as a side effect, so this returns true for any name that forms a
	 * valid template.
	 */
	public boolean hasSpell(String name) {
		if(this._mapSpells.containsKey(name.toLowerCase()))
			return true;

		return addSpell(name);
	}

	/**
	 * Return serializable ArrayList style collection of Spells, consisting of references to the values of this mapping.
	 * @return <code>ArrayList(&lt;Spell&gt;</code>
	 */
	public ArrayList<SpellTemplate> accessSpells() {
		// The list is new, but its entries are the same template objects held by the map.
		return new ArrayList<SpellTemplate>(this._mapSpells.values());
	}
}
