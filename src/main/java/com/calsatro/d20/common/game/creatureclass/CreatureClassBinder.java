/*
 * Keeps a registry of creature class templates keyed by class name, together with a spell binder
 * that is passed to every template decode. Class text, from a string or a file, is read line by
 * line as key=value pairs. Each CreatureClass key opens a new property block, and each finished
 * block is decoded into a template and stored under its name. The registry map and the spell
 * binder are both static, so every instance reads and writes the same state, and each constructor
 * call replaces both. The query methods work on a copied snapshot of the registry and filter or
 * sort it for callers.
 */
package com.calsatro.d20.common.game.creatureclass;

import com.evrenix.common.FileCommon;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.spell.SpellBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CreatureClassBinder {
	private static final Logger lg = Logger.getLogger(CreatureClassBinder.class);

	private static SpellBinder _binderSpells;

	/**
	 * Insertion-ordered, so unsorted queries list classes in the order they were added. Putting a
	 * name that is already held replaces the earlier template but keeps its original position.
	 */
	private static Map<String, CreatureClassTemplate> _mapClasses;

	/**
	 * Starts with an empty spell binder. Because the fields are static, this also discards classes
	 * registered through any earlier instance.
	 */
	public CreatureClassBinder() {
		_binderSpells = new SpellBinder();
		_mapClasses = new LinkedHashMap<String, CreatureClassTemplate>();
	}

	/**
	 * Uses the caller's spell binder for all later decodes and, like the other constructor,
	 * empties the shared registry.
	 */
	public CreatureClassBinder(SpellBinder binderSpells) {
		_binderSpells = binderSpells;
		_mapClasses = new LinkedHashMap<String, CreatureClassTemplate>();
	}

	/**
	 * Copies entries in by key, so templates already held under the same names are replaced.
	 */
	public void putAll(Map<String, CreatureClassTemplate> classes) {
		_mapClasses.putAll(classes);
	}

	/**
	 * The input maps level to spell name, so it can carry at most one name per level. Each pair is
	 * handed to the binder as name first, then level.
	 */
	public void putAllSpells(Map<Integer, String> spells) {
		spells.forEach((level, name) -> {
			_binderSpells.addSpell(name, level);
		});
	}

	public SpellBinder accessBinderSpells() {
		return _binderSpells;
	}

	/**
	 * Use {@link #getEnabledClassNames()} or
	 * {@link #getInstalledClassNames()} for getting class lists.
	 *
	 * @return the live Map of the {@link CreatureClassTemplate}s held by this
	 *         class.
	 */
	public Map<String, CreatureClassTemplate> getClasses() {
		return _mapClasses;
	}

	/**
	 * Copies the values before walking them so the loop never iterates the live map. The
	 * instanceof test prints any non-template value and skips it rather than casting it.
	 */
	public synchronized ArrayList<CreatureClassTemplate> getFullCreatureClassTemplateArrayList() {
		ArrayList<CreatureClassTemplate> map = new ArrayList<CreatureClassTemplate>();
		// Iterate over a copy rather than the live map
		Collection<CreatureClassTemplate> values = new ArrayList<CreatureClassTemplate>(_mapClasses.values());
		for (Iterator it = values.iterator(); it.hasNext(); ) {
			Object o = it.next();
			if (o instanceof CreatureClassTemplate) {
				map.add((CreatureClassTemplate) o);
			} else {
				System.out.println("found class in creature class template map: " + o.getClass().getName());
			}
		}
		return map;
	}

	public CreatureClassTemplate[] getClassesArray() {
		return getFullCreatureClassTemplateArrayList().toArray(new CreatureClassTemplate[0]);
	}

	/**
	 * A null name yields null rather than an exception. Only a name absent from the registry
	 * throws, and the lookup is an exact match on the key.
	 */
	public CreatureClassTemplate accessClass(String name) throws CreatureClassNotInstalledException {
		if (name == null)
			return null;
		CreatureClassTemplate template = _mapClasses.get(name);
		if (template != null)
			return template;
		throw new CreatureClassNotInstalledException(name);
	}

	/**
	 * Same lookup as accessClass, but an unknown name gives null instead of throwing.
	 */
	public CreatureClassTemplate accessClassByName(String name) {
		if (name == null)
			return null;
		CreatureClassTemplate template = _mapClasses.get(name);
		if (template != null)
			return template;
		return null;
	}

	/**
	 * Sorted in String natural order, which is case-sensitive, so uppercase initials sort before
	 * lowercase ones.
	 */
	public List<String> getEnabledClassNames() {
		List<String> names = new ArrayList<String>();
		for (CreatureClassTemplate c : getFullCreatureClassTemplateArrayList()) {
			if (c.isEnabled())
				names.add(c.getName());
		}
		Collections.sort(names);

		return names;
	}

	/**
	 * Lists every registered template, enabled or not, sorted the same way as
	 * getEnabledClassNames.
	 */
	public List<String> getInstalledClassNames() {
		List<String> names = new ArrayList<String>();
		for (CreatureClassTemplate c : getFullCreatureClassTemplateArrayList()) {
			names.add(c.getName());
		}
		Collections.sort(names);

		return names;
	}

	public boolean hasClass(String className) {
		return _mapClasses.containsKey(className);
	}

	/**
	 * Sorted by the templates' own natural order, then kept only where the variant-of value is
	 * non-null and empty. A template with a null variant value is therefore left out here and
	 * appears in getInstalledVariantClasses instead.
	 */
	public List<CreatureClassTemplate> getInstalledClasses() {
		ArrayList<CreatureClassTemplate> classes = getFullCreatureClassTemplateArrayList();
		Collections.sort(classes);
		ArrayList<CreatureClassTemplate> retv = new ArrayList<CreatureClassTemplate>();
		for (CreatureClassTemplate c : classes) {
			if (c.accessVariantOfClass() != null
					&& (c.accessVariantOfClass() == ""
					|| c.accessVariantOfClass().isEmpty()))
				retv.add(c);
		}
		// Only the temporary copy is cleared; the returned list and the registry are untouched.
		classes.clear();
		return retv;
	}

	/**
	 * Same filter and ordering as getInstalledClasses, built straight from a snapshot of the map
	 * and returned as an array.
	 */
	public CreatureClassTemplate[] accessInstalledClasses() {
		ArrayList<CreatureClassTemplate> classes = new ArrayList<CreatureClassTemplate>();
		// Iterate over a copy rather than the live map
		Collection<CreatureClassTemplate> values = new ArrayList<CreatureClassTemplate>(_mapClasses.values());
		for (Iterator it = values.iterator(); it.hasNext(); ) {
			Object o = it.next();
			if (o instanceof CreatureClassTemplate) {
				CreatureClassTemplate c = (CreatureClassTemplate) o;
				if (c.accessVariantOfClass() != null) {
					if (c.accessVariantOfClass() == ""
							|| c.accessVariantOfClass().isEmpty())
						classes.add(c);
				}
			}
		}
		Collections.sort(classes);

		CreatureClassTemplate[] array = classes
				.toArray(new CreatureClassTemplate[classes.size()]);
		return array;
	}

	/**
	 * Keeps exactly the templates getInstalledClasses drops, those with a null or non-empty
	 * variant value. The result is not sorted and follows registry order.
	 */
	public List<CreatureClassTemplate> getInstalledVariantClasses() {
		ArrayList<CreatureClassTemplate> retv = new ArrayList<CreatureClassTemplate>();
		for (CreatureClassTemplate c : getFullCreatureClassTemplateArrayList()) {
			if (c.accessVariantOfClass() != null
					&& c.accessVariantOfClass().isEmpty())
				continue;
			retv.add(c);
		}
		return retv;
	}

	/**
	 * Without raw source, the template is stored under its own name. With raw source, the source
	 * is re-parsed and every class it defines is stored under its CreatureClass value, which need
	 * not match the template's name. Any failure falls back to storing the template as given.
	 */
	public void addCreatureClassTemplate(CreatureClassTemplate template) {
		try {
			if (template.getRawSource() == null
					|| template.getRawSource().isEmpty()) {
				_mapClasses.put(template.accessName(), template);
			} else {
				_mapClasses.putAll(CreatureClassBinder.load(
						template.getRawSource(), _binderSpells));
			}
		} catch (Exception e) {
			_mapClasses.put(template.accessName(), template);
		}
	}

	/**
	 * Removes by the template's name only, so an entry that a raw-source parse stored under a
	 * different key stays.
	 */
	public void removeCreatureClassTemplate(CreatureClassTemplate template) {
		_mapClasses.remove(template.accessName());
	}

	/**
	 * Looks the class up in the application's template library and decodes that template's raw
	 * properties into a fresh map. A missing library, an uninstalled class or a null template
	 * gives an empty map.
	 */
	private static Map<String, CreatureClassTemplate> loadFromSource(
			String className, SpellBinder binderSpells) throws IOException {
		Map<String, CreatureClassTemplate> mapClasses = new ConcurrentHashMap<String, CreatureClassTemplate>();
		CreatureClassTemplate template = null;
		try {
			if (Rules.getInstance().getAbstractApp()
					.accessCreatureClassTemplateLibrary() != null) {
				template = Rules.getInstance().getAbstractApp()
						.accessCreatureClassTemplateLibrary()
						.getCreatureClassTemplate(className);
			}
		} catch (CreatureClassNotInstalledException ccnie) {
			return mapClasses;
		}
		if (template == null)
			return mapClasses;
		Properties props = template.getRawProperties();

		if ((props != null)) {
			lg.debug("Parsing final Class");
			parseClass(props, mapClasses, binderSpells);
		}

		return mapClasses;

	}

	/**
	 * Parses the source with the shared spell binder and merges every decoded class into the
	 * registry. It returns only the class named like the given template, or null if the source did
	 * not define it. An IOException is printed and nothing is merged.
	 */
	public CreatureClassTemplate parseClass(CreatureClassTemplate template,
			String source) {
		if (template == null)
			return null;
		SpellBinder binderSpells = accessBinderSpells();
		if ((_binderSpells != null)
				&& (!_binderSpells.accessSpells().isEmpty())) {
			lg.info("assign binder spells to default; found spells:  "
					+ _binderSpells.accessSpells().size());
			binderSpells = _binderSpells;
		}
		Map<String, CreatureClassTemplate> mapClasses = new ConcurrentHashMap<String, CreatureClassTemplate>();
		try {
			lg.info("loading from source...");
			mapClasses.putAll(load(source, binderSpells));
			lg.info("loaded!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		_mapClasses.putAll(mapClasses);
		return mapClasses.get(template.getName());
	}

	/**
	 * Each trimmed line that is non-empty, does not start with # and contains = is split on =.
	 * Only the first two tokens count, so text after a second = is dropped, and a line like =x is
	 * logged as key x without a value. For example, the lines CreatureClass=Fighter, HD=10,
	 * CreatureClass=Wizard, HD=4 decode Fighter when the Wizard line is read and Wizard after the
	 * loop, and 2 classes are logged.
	 */
	private static Map<String, CreatureClassTemplate> load(String source,
			SpellBinder binderSpells) throws IOException {
		Map<String, CreatureClassTemplate> mapClasses = new ConcurrentHashMap<String, CreatureClassTemplate>();

		// read the class source
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new StringReader(source));
			int classCount = 0;

			Properties props = null;

			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				StringTokenizer sToke = new StringTokenizer(line, "=");
				if ((line.length() > 0) && (line.charAt(0) != '#')
						&& (line.indexOf('=') != -1)) {
					String key = sToke.nextToken();
					if (sToke.hasMoreTokens()) {
						// A new name closes the block in progress, so the previous block is
						// decoded before a new Properties replaces it.
						if (key.equals("CreatureClass")) {
							if (null != props) {
								lg.info("Parsing class");
								classCount++;
								mapClasses = parseClass(props, mapClasses,
										binderSpells);
							}
							String name = sToke.nextToken();
							lg.info("Discovered class: " + name);
							props = new Properties();
							props.put(key, name);
						} else if (props != null) {
							String value = sToke.nextToken();
							props.setProperty(key, value);
						} else {
							lg.warn("Ignoring key found before name key: "
									+ key);
						}
					} else {
						lg.info("Ignoring key " + key + " without value");
					}
				}
			}

			// The last block has no following CreatureClass line to close it, so it is decoded
			// here; without this step the final class would be lost.
			if ((props != null)) {
				lg.info("Parsing final Class");
				classCount++;
				mapClasses = parseClass(props, mapClasses, binderSpells);
			}
			// The count includes blocks whose decode failed in parseClass.
			lg.info("Installed " + Integer.toString(classCount) + " Classes.");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					lg.warn("Failed to close reader", e);
				}
			}
		}

		return mapClasses;
	}

	/**
	 * Uses the same line rules as the string overload. The provider decides how the file bytes are
	 * decoded, and its exceptions, including decoding errors, propagate to the caller.
	 */
	private static Map<String, CreatureClassTemplate> load(File file,
			FileCommon.BufferedReaderProvider readerProvider, SpellBinder binderSpells)
			throws IOException {
		Map<String, CreatureClassTemplate> mapClasses = new ConcurrentHashMap<String, CreatureClassTemplate>();

		// read the class file
		BufferedReader reader = null;
		try {
			reader = readerProvider.provide(file);
			int classCount = 0;

			Properties props = null;

			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				StringTokenizer sToke = new StringTokenizer(line, "=");
				if ((line.length() > 0) && (line.charAt(0) != '#')
						&& (line.indexOf('=') != -1)) {
					String key = sToke.nextToken();
					if (sToke.hasMoreTokens()) {
						if (key.equals("CreatureClass")) {
							if (null != props) {
								lg.debug("Parsing class");
								classCount++;
								mapClasses = parseClass(props, mapClasses,
										binderSpells);
							}
							String name = sToke.nextToken();
							lg.info("Discovered class: " + name);
							props = new Properties();
							props.put(key, name);
						} else if (props != null) {
							String value = sToke.nextToken();
							props.setProperty(key, value);
						} else {
							lg.warn("Ignoring key found before name key: "
									+ key);
						}
					} else {
						lg.info("Ignoring key " + key + " without value");
					}
				}
			}

			if (props != null) {
				lg.debug("Parsing final Class");
				classCount++;
				mapClasses = parseClass(props, mapClasses, binderSpells);
			}
			lg.info("Installed " + Integer.toString(classCount) + " Classes.");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					lg.warn("Failed to close reader", e);
				}
			}
		}

		return mapClasses;
	}

	/**
	 * Tries UTF-8 first and rereads the whole file with the standard provider only on a
	 * CharacterCodingException. That catch must stay ahead of the general one, since it is an
	 * IOException. Classes are merged only after a read completes, and other failures are logged,
	 * not thrown.
	 */
	public void load(File file) {
		if (file.exists())
			try {
				_mapClasses.putAll(load(file,
						FileCommon.BuffereReaderProvider_UTF_8(), _binderSpells));
			} catch (CharacterCodingException cce) {
				lg.info("Unable to decode Classes with UTF-8, falling back to standard decoding");

				try {
					_mapClasses.putAll(load(file,
							FileCommon.BuffereReaderProvider_Standard(),
							_binderSpells));
				} catch (Exception e) {
					lg.warn("Failed reading Classes", e);
				}
			} catch (Exception e) {
				lg.warn("Failed reading Classes (UTF-8)", e);
			}
		else {
			lg.warn("Creature class file not found: " + file.getAbsolutePath());
		}
	}

	/**
	 * Decodes one block. A block without a CreatureClass key, or one that fails to decode, is
	 * logged and skipped, and a repeated name overwrites the earlier entry. The same map is
	 * returned so callers can reassign it.
	 */
	private static Map<String, CreatureClassTemplate> parseClass(
			Properties props, Map<String, CreatureClassTemplate> mapClasses,
			SpellBinder binderSpells) {
		String name = props.getProperty("CreatureClass");
		if (null == name) {
			lg.error("Class template properties missing name key: CreatureClass");
			return mapClasses;
		}

		try {
			CreatureClassTemplate template = CreatureClassTemplate.decode(
					binderSpells, name, props);
			mapClasses.put(name, template);
		} catch (Exception e) {
			lg.warn("Failed to decode class template: " + name, e);
		}

		return mapClasses;
	}
}
