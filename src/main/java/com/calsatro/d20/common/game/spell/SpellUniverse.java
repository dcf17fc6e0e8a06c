package com.calsatro.d20.common.game.spell;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Holds two views of the same spells: _spells maps a key of the form name_level to a GenericSpell,
 * SpellTemplate or String, and _spellsByName maps each GenericSpell to its lowercased name.
 */
public class SpellUniverse implements Serializable {
	private static final long serialVersionUID = 6739350070525091722L;
	private HashMap<String, Object> _spells;
	private HashMap<GenericSpell, String> _spellsByName;
	private boolean _addToStorage = true;
	
	/**
	 * Generates a SpellUniverse object containing Spells and SpellTemplates in the given List.
	 * The list must only contain String, SpellTemplate and/or GenericSpell objects.
	 * Any object with key that cannot be derived from the list will be excluded from the internal spell list 
	 * of this SpellUniverse.
	 * 
	 * @param spells
	 */
	public SpellUniverse(List spells) {
		this(new HashMap(), new HashMap());
		
		Iterator i = spells.iterator();
		while (i.hasNext()) {
			Object spell = i.next();
			if (spell != null) {
				if (spell instanceof GenericSpell) {
					_spells.put(((GenericSpell) spell).accessKey(), spell);
					_spellsByName.put((GenericSpell)spell, ((GenericSpell) spell).accessName().toLowerCase());
				} else if (spell instanceof SpellTemplate) {
					try {
						// Templates and plain names are indexed through a level 1 GenericSpell
						// built from the name, but the original object stays the value in _spells.
						GenericSpell gs = new GenericSpell(((SpellTemplate) spell).accessName(), (byte)1);
						_spells.put(gs.accessKey(), spell);
						_spellsByName.put(gs, gs.accessName().toLowerCase());
					} catch (SpellMalformedException e) {
						// malformed entries are skipped
					}
				} else if (spell instanceof String) {
					try {
						GenericSpell gs = new GenericSpell((String) spell, (byte)1);
						_spells.put(gs.accessKey(), spell);
						_spellsByName.put(gs, gs.accessName().toLowerCase());
					} catch (SpellMalformedException e) {
						// malformed entries are skipped
					}
				}
			}
		}
	}

	/**
	 * Generates a SpellUniverse object containing the given Spells or SpellTemplates.
	 * @param spells
	 */
	public SpellUniverse(GenericSpell[] spells) {
		this(new HashMap(), new HashMap());
		for(int i=0;i<spells.length;i++){
			_spells.put(spells[i].accessKey(), spells[i]);
			_spellsByName.put(spells[i], spells[i].accessName().toLowerCase());
		}
	}

	/**
	 * @param spells spells keyed by spell key
	 * @param spellsByName spell names keyed by spell
	 */
	public SpellUniverse(HashMap spells, HashMap spellsByName) {
		_spells = spells;
		_spellsByName = spellsByName;
	}

	/**
	 * Returns a copy of the complete list of spells contained in this SpellUniverse.
	 * @return the complete list of GenericSpells contained in this universe.
	 */
	public GenericSpell[] accessFlattenedSpells() {
		try{
			return _spellsByName.keySet().toArray(new GenericSpell[_spellsByName.values().size()]);
		}catch(Exception e){
			return new GenericSpell[0];
		}
	}

	/**
	 * Returns a copy of the complete list of spell names contained in this SpellUniverse.
	 * @return the complete list of GenericSpell names contained in this universe.
	 */
	public String[] accessFlattenedSpellNames() {
		try{
			int size = _spellsByName.values().size();
			return _spellsByName.values().toArray(new String[size]);
		}catch(Exception e){
			return new String[0];
		}
		
	}

	/**
	 * Returns a copy of the complete list of spells contained in this SpellUniverse,
	 * encapsulated in an ArrayList
	 * @return the complete list of GenericSpells contained in this universe.
	 */
	public ArrayList<GenericSpell> accessFlattenedSpellNamesAsList() {
	    try{
            return new ArrayList<>(_spellsByName.keySet());
        }catch(Exception e){
            return new ArrayList<>(0);
        }
	}
	
	/**
	 * Returns a GenericSpell object represented by the given spell name.  
	 * If no Spell is contained by the provided spell name, one is generated.
	 * An enabled feature behavior with the same name takes precedence.
	 * @param spellName
	 * @return the found GenericSpell object or a generated one
	 * @throws SpellNotFoundException 
	 */
	public GenericSpell accessSpell(String spellName) throws SpellNotFoundException{
		GenericSpell spell = new GenericSpell();

		// Stored names are lowercased, so the name is looked up in lowercase; a name not stored
		// gets a fresh spell carrying that name.
		if(_spellsByName.values().contains(spellName.toLowerCase())){
			// Every key is scanned, so when several spells share a name at different levels, the
			// last one in iteration order wins.
			Iterator keys = _spellsByName.keySet().iterator();
			while (keys.hasNext()) {
				GenericSpell gs = (GenericSpell) keys.next();
				if (gs.accessName().equalsIgnoreCase(spellName)) {
					spell = gs;
				}
			}
		}else {
			spell.setFeatureName(spellName);
		}
		
		Iterator<FeatureBehavior> i = Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().getFeatureBehaviorList().iterator();
		while (i.hasNext()) {
			FeatureBehavior fb = i.next();
			
			// The first enabled behavior whose feature has the same name replaces the spell. If
			// its feature is not a GenericSpell, the earlier spell is kept and the search still
			// stops.
			if(fb.isEnabled() && fb.getFeature().getFeatureName().equalsIgnoreCase(spell.accessName())){
				try {
					spell = (GenericSpell) fb.getFeature();
				} catch (Exception e) {
				}
				break;
			}
			
			
		}

		if(spell == null){
			throw new SpellNotFoundException(spellName.toLowerCase());
		}
		
		return spell;
	}

	/**
	 * Returns the GenericSpell found by the given spell name.
	 * If no Spell is found, a level 0 GenericSpell with the given name is returned.
	 * @param spellName
	 * @return the GenericSpell with the provided name or a generated one
	 */
	public GenericSpell getSpellByName(String spellName) {
		GenericSpell spell = new GenericSpell();
		spell.setFeatureName(spellName);
		if(_spellsByName.values().contains(spellName.toLowerCase())){
			Iterator keys = _spellsByName.keySet().iterator();
			while (keys.hasNext()) {
				GenericSpell gs = (GenericSpell) keys.next();
				// Unlike accessSpell, a name match here skips the behavior lookup for that key,
				// and the lookup runs against whichever spell was chosen so far.
				if (gs.getFeatureName().equalsIgnoreCase(spellName)) {
					spell = gs;
					continue;
				}
				Iterator<FeatureBehavior> i = Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().getFeatureBehaviorList().iterator();
				while (i.hasNext()) {
					FeatureBehavior fb = i.next();

					if(fb.isEnabled() && fb.getFeature().getFeatureName().equalsIgnoreCase(spell.accessName())){
						try {
							spell = (GenericSpell) fb.getFeature();
						} catch (Exception e) {
						}
						break;
					}
				}
			}
		}else{
			spell.setFeatureName(spellName);
			spell.setLevel((byte)0);
		}
		
		// Levels below zero are treated as unresolved, so callers always get a level of 0 or more.
		if(spell.getLevel() < 0){
			spell.setLevel((byte)0);
		}
		
		return spell;
	}

	/**
	 * Removes the GenericSpell with the given spell name key.
	 * Returns true if the deletion was successful.  False otherwise
	 * @param spellKey
	 * @return true if the deletion was successful.
	 */
	public boolean removeSpell(String spellKey) {
		try {
			// The key is lowercased for both maps. An absent key makes the lookup null and the
			// call throw, which is reported as false.
			this._spellsByName.remove(Objects.requireNonNull((GenericSpell)this._spells.get(spellKey.toLowerCase())));
			this._spells.remove(spellKey.toLowerCase());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds a GenericSpell with the formed key: accessName()_accessLevel().
	 * Returns true if the addition was successful.  False otherwise. 
	 * @param spellKey
	 * @return true if the addition was successful
	 */
	public boolean addSpell(String spellKey){
		try {
			GenericSpell spell = new GenericSpell();
			// The key must be name_level, e.g. "fireball_3" gives name "fireball" and level 3. A
			// key without "_" or with a level outside -128..127 throws, and the method returns
			// false.
			String[] parts = spellKey.split("_");
			spell.setFeatureName(parts[0]);
			spell.setLevel(Byte.parseByte(parts[1]));
			
			this._spells.put(spell.accessKey(), spell);
			this._spellsByName.put(spell, spell.accessName().toLowerCase());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the universe contains the given GenericSpell.  
	 * If it is not contained, an attempt is made to add it from the given key.
	 * @param spellKey
	 * @return true if the universe contains the GenericSpell or it could be added
	 */
	public boolean hasSpell(String spellKey) {
		// A true result can also mean the spell was just created from the key by addSpell.
		if(_spells.get(spellKey.toLowerCase()) == null && this._spellsByName.get(spellKey.toLowerCase()) == null){
			return addSpell(spellKey);
		}
		return true;
	}

	/**
	 * Generates a SpellUniverse from the given known spells, resolving those without a level by name.
	 * @param known
	 * @return a SpellUniverse containing the given GenericSpells
	 */
	public SpellUniverse spawnIntersection(ArrayList<GenericSpell> known) {
		// The clone is only read for membership, so this universe's maps are never touched.
		HashMap spellNames = (HashMap) (HashMap<GenericSpell, String>)
				ObjectLibrary.deepCloneUsingSerialization(_spellsByName);
		ArrayList<GenericSpell> spells = new ArrayList<>();

		for (GenericSpell gs : known) {
			if (spellNames.containsKey(gs)) {
				// A level of -1 or lower marks a spell whose level is unknown, so it is looked up
				// by name instead.
				if (gs.getLevel() > -1) {
					spells.add(gs);
				} else {
					spells.add(getSpellByName(gs.getFeatureName()));
				}
			} else {
				spells.add(getSpellByName(gs.getFeatureName()));
			}
		}

		return new SpellUniverse(spells);
	}

	/**
	 * Generates a SpellUniverse containing the spells with the given names.
	 * @param spellNames
	 * @return a SpellUniverse containing the GenericSpells for the given names
	 */
	public SpellUniverse spawnIntersection(String[] spellNames) {
		ArrayList spells = new ArrayList(spellNames.length);
		for(int i=0;i<spellNames.length;i++){

			GenericSpell spell = new GenericSpell();
			if(_spellsByName.values().contains(spellNames[i].toLowerCase())){
				Iterator keys = _spellsByName.keySet().iterator();
				while (keys.hasNext()) {
					GenericSpell gs = (GenericSpell) keys.next();
					if (gs.accessName().equalsIgnoreCase(spellNames[i])) {
						spell = gs;
					}
				}
			}else{
				// A name not present becomes a new spell with that lowercased name, so every input
				// name produces an entry.
				spell.setFeatureName(spellNames[i].toLowerCase());
			}
			
			if(spell != null){
				spells.add(spell);
			}else{
				LoggingManager.warn(SpellUniverse.class, "Spell " + spellNames[i] + " not found in universe; attempting to add it");
				try{
					String[] parts = spellNames[i].split("_");
					String name = parts[0];
					new GenericSpell(name.toLowerCase(), (byte) 1);
					LoggingManager.info(SpellUniverse.class, "Spell " + spellNames[i] + " add to spell universe.");
				}catch(SpellMalformedException e){
					LoggingManager.warn(SpellUniverse.class, "Spell " + spellNames[i] + " could not be added to spell universe");
				}
			}
		}
		
		return new SpellUniverse(spells);
	}

	/**
	 * Generates a SpellUniverse that is this SpellUniverse without the spells with the given names.
	 * @param names
	 * @return a SpellUniverse containing the remaining GenericSpells
	 */
	public SpellUniverse spawnComplement(String[] names) {
		// Both maps are deep copies, so removals below do not change this universe.
		HashMap spellNames = (HashMap) ((HashMap<GenericSpell, String>)ObjectLibrary.deepCloneUsingSerialization(_spellsByName));
		HashMap spells = (HashMap) ((HashMap<String, Object>)ObjectLibrary.deepCloneUsingSerialization(_spells));
		
		for(int i=0;i<names.length;i++){
			String name = names[i].toLowerCase();
			spellNames.values().removeIf(v -> name.equals(v));
		}

		ArrayList<String> keys = new ArrayList<String>();
		Object o;
		Iterator i = spells.entrySet().iterator();
		while(i.hasNext()){
			o = i.next();
			if(o instanceof Map.Entry){
				Map.Entry entry = (Map.Entry) o;
				if(entry.getKey() != null){
					String key = ((String) entry.getKey());
					// The name part before the first "_" is compared case-insensitively. This
					// drops every level of a removed spell, e.g. "fireball_2" and "fireball_3" for
					// "fireball".
					String[] parts = key.split("_");
					
					//Find and remove all spell keys associated with removed spell name
					for(int j=0;j<names.length;j++){
						if(parts[0].toLowerCase().equalsIgnoreCase(names[j])){
							keys.add(key);
						}
					}
				}
			}
		}
		
		// Keys are collected first and removed after the loop, because removing from spells while
		// iterating its entry set would throw ConcurrentModificationException.
		if(!keys.isEmpty()){
			for(String key : keys){
				spells.remove(key);
			}
		}
		
		return new SpellUniverse(spells,spellNames);
	}

	/**
	 * Generates a SpellUniverse that is this SpellUniverse without the given known spells.
	 * @param known
	 * @return a SpellUniverse containing the remaining GenericSpells
	 */
	public SpellUniverse spawnComplement(ArrayList<GenericSpell> known) {
		// Works on deep copies, so this universe keeps all of its spells.
		HashMap spellNames = (HashMap) ((HashMap<GenericSpell, String>)ObjectLibrary.deepCloneUsingSerialization(_spellsByName));
		HashMap<String, GenericSpell> spells = (HashMap) ((HashMap<String, Object>)ObjectLibrary.deepCloneUsingSerialization(_spells));
		
		for (GenericSpell gs : known) {
			if(spellNames.containsKey(gs)){
				spellNames.remove(gs);
			}
			if(spells.containsKey(gs.accessKey())){
				spells.remove(gs.accessKey());
			}				
		}
		
		return new SpellUniverse(spells,spellNames);
	}

	/**
	 * Returns an array of the given GenericSpells, resolving those without a level by name.
	 * @param spells
	 * @return an array of GenericSpells
	 */
	public GenericSpell[] spawn(ArrayList<GenericSpell> spells) {
		GenericSpell[] list = new GenericSpell[spells.size()];
		
		for(int i=0;i<spells.size();i++){
			// A null entry fails instanceof, so its slot in the result stays null.
			if(spells.get(i) instanceof GenericSpell){
				if(spells.get(i).getLevel() > -1){
					list[i] = spells.get(i);
				}else{
					list[i] = getSpellByName(spells.get(i).accessName());
				}
			}
		}
		
		return list;
	}

	/**
	 * Returns an array of GenericSpells that correspond to the given names.
	 * @param names
	 * @return an array of GenericSpells for the given names
	 */
	public GenericSpell[] spawn(String[] names) {
		ArrayList spells = new ArrayList(names.length);
		for(int i=0;i<names.length;i++){
			spells.add(getSpellByName(names[i].toLowerCase()));
		}
		return (GenericSpell[]) spells.toArray(new GenericSpell[0]);
	}

	public GenericSpell[] spawn(ArrayList<GenericSpell> spells, byte spellsPerLevel) {
		return spells.toArray(new GenericSpell[spells.size()]);
	}

	/**
	 * Returns the given GenericSpells as an array.
	 * @param names
	 */
	public GenericSpell[] spawn(ArrayList<GenericSpell> names, byte spellsPerLevel, int startLevel) {
		GenericSpell[] spells = new GenericSpell[names.size()];
		for(int i=0;i<names.size();i++){
			spells[i] = (names.get(i));
		}
		return spells;
	}

	/**
	 * Generates a SpellUniverse containing only spells within the range of specified levels,
	 * inclusive.
	 * @param start
	 * @param stop
	 */
	public SpellUniverse spawnForLevels(int start, int stop) {
		HashMap spellNames = new HashMap<GenericSpell, String>();
		HashMap spells = new HashMap<String, Object>();

		Object o;
		Iterator i = _spells.entrySet().iterator();
		while(i.hasNext()){
			o = i.next();
			if(o instanceof Map.Entry){
				Map.Entry entry = (Map.Entry) o;
				if(entry.getKey() != null){
					String key = ((String) entry.getKey());
					String[] parts = key.split("_");
					// The level is read from the key suffix, e.g. start 1 and stop 3 keep
					// "fireball_3" but not "fireball_4". A key without "_" throws. The new maps
					// hold the same spell instances as this universe.
					if(Integer.parseInt(parts[1]) >= start && Integer.parseInt(parts[1]) <= stop){
						if (entry.getValue() instanceof GenericSpell) {
							GenericSpell spell = ((GenericSpell) entry.getValue());
							spellNames.put(spell, spell.accessName().toLowerCase());
							spells.put(spell.accessKey(), spell);
						} else {
							spells.put(key, entry.getValue());
							for (GenericSpell spell : _spellsByName.keySet()) {
								if (key.equals(spell.accessKey())) {
									spellNames.put(spell, _spellsByName.get(spell));
								}
							}
						}
					}
				}
			}
		}

		return new SpellUniverse(spells,spellNames);
	}

	/**
	 * Generates a map from level to the list of spells of that level, 
	 * inclusive of all levels.
	 */
	public Map spawnLevelList() {
		Map mapLevels = new HashMap();
		
		Object o;
		int level;
		String name;
		// Returned lists hold copies of the spells, so callers may change them without affecting
		// this universe.
		HashMap spells = (HashMap)ObjectLibrary.deepCloneUsingSerialization(this._spells);
		
		Iterator i = spells.entrySet().iterator();
		while(i.hasNext()){
			o = i.next();
			if(o instanceof Map.Entry){
				Map.Entry entry = (Map.Entry) o;
				if(entry.getKey() != null){
					String key = ((String) entry.getKey());
					String[] parts = key.split("_");
					level = Integer.parseInt(parts[1]);
					name = parts[0];
					// Levels are boxed to Integer keys. Each list holds a value only once, as
					// judged by equals.
					ArrayList spellsForLevel = (ArrayList) mapLevels.get(level);
					if (spellsForLevel == null){
						spellsForLevel = new ArrayList();
						mapLevels.put(level, spellsForLevel);
					}
					if(!spellsForLevel.contains(entry.getValue())){
						spellsForLevel.add(entry.getValue());
					}
				}
			}
		}
		
		return mapLevels;
	}

	/**
	 * Registers spells that have no matching library behavior as enabled "Imported" spell
	 * behaviors. It only acts in the DM application and when a feature behavior library exists.
	 */
	public void addToStorage(List<GenericSpell> spells) {
		boolean DEBUG = false;

		if (spells == null) {
			return;
		}

		if (Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary() == null) {
			return;
		}

		if(!(Rules.getInstance().getAbstractApp() instanceof DM)) {
			return;
		}

		// The work runs through JFXThread.runSafe, so the library may be changed after this method
		// returns.
		JFXThread.runSafe(() -> {
			List<FeatureBehavior> library = Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().getFeatureBehaviorList("Spell");
			Map<String, GenericSpell> spellMap = new HashMap<>();
			library.forEach(b -> spellMap.put(b.getName(), (GenericSpell) b.getFeature()));

			Map<String, FeatureBehavior> queue = new HashMap<>();
			for (GenericSpell spell : spells) {
				//continue if spell name is null
				if(spell.accessName() == null) {
					continue;
				}

				// The lookup is by exact, case-sensitive behavior name.
				if(spellMap.get(spell.accessName()) == null){
					FeatureBehavior newSpell;
					try {
						newSpell = ((DM)Rules.getInstance().getAbstractApp()).accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
						newSpell.setFeature(spell);
						newSpell.setName(spell.accessName());
						newSpell.setSource("Imported");
						newSpell.getFeatureUsage().setActionWord("casts");
						newSpell.setGroup("Imported");
						newSpell.setEncrypted(false);
						newSpell.setEnabled(true);

						// The queue is keyed by name, so duplicate spells in the input yield one
						// behavior.
						if (!queue.containsKey(newSpell.getName())) {
							queue.put(newSpell.getName(), newSpell);
						}
					} catch (Exception e) {
						// A spell whose behavior cannot be built is skipped and the rest still
						// proceed.
						e.printStackTrace();
					}
				}else {
					if (DEBUG) {
						System.out.println("found: " + spell.accessName() + ". continuing...");
					}
				}
			}

			for (Map.Entry<String, FeatureBehavior> item : queue.entrySet()) {
				// Behaviors the library already considers the same are not stored again.
				if(!((DM)Rules.getInstance().getAbstractApp()).accessFeatureBehaviorLibrary().containsSame(item.getValue())) {
					try {
						((DM)Rules.getInstance().getAbstractApp()).accessFeatureBehaviorLibrary().addToStorage(item.getValue());
						spellMap.put(item.getKey(), (GenericSpell) item.getValue().getFeature());
					} catch (UserVisibleException e) {
						e.printStackTrace();
					}
				}
			}

			spellMap.clear();
			// Set only once the whole batch has been processed on the JavaFX thread.
			_addToStorage = false;
		});
	}

	/**
	 * An int argument selects this method over Object.wait(long). It sleeps without releasing any
	 * monitor, and an interrupt ends the sleep early with the interrupt status set again.
	 */
	public void wait(int time) {
		try {
			TimeUnit.MILLISECONDS.sleep(time);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
	}
}
