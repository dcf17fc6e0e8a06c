/*
 * Holds a creature's traits in a TraitBinder, with a separate _traits map that getTraits and
 * equals use, while getTrait and hasTrait search the binder. decodeTraits builds a trait map from
 * Properties: the class name comes from the "Features" entry, then each name in Features1 to
 * Features20 becomes a GenericTrait at that level, keyed by GenericTrait.makeKey. The map
 * constructor copies such a map into a new binder.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.game.trait.TraitBinder;
import com.calsatro.d20.common.game.trait.TraitMalformedException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;

public class CreatureTemplate_Traits implements Serializable {
	/**
	 * Each instance holds its own binder and map; the binder is not serialized.
	 */
	private transient TraitBinder _binderTraits;
	private Map<String, GenericTrait> _traits;
	
	/**
	 * Creates a new binder but leaves _traits unset.
	 */
	public CreatureTemplate_Traits() {
		_binderTraits = new TraitBinder();		
	}
	
	public CreatureTemplate_Traits(TraitBinder binderTraits) {
		_binderTraits = binderTraits;
		// _traits is the map the binder hands back, so both views start from the same map.
		_traits = binderTraits.getTraits(); 
	}
	
	/**
	 * Sets _traits and creates a new binder holding the given traits.
	 */
	public CreatureTemplate_Traits(Map<String, GenericTrait> traits) {
		
		_traits = traits;
		_binderTraits = new TraitBinder();
		// The binder gets a copy while _traits keeps the caller's map; a null map leaves the
		// binder empty.
		if (traits != null) _binderTraits.putAll(new HashMap<String, GenericTrait>(traits));
		
	}

	/**
	 * Only the binder receives these; _traits stays as it was.
	 */
	public void setTraits(HashMap<String, GenericTrait> traits) {_binderTraits.putAll(traits);}

	public Map<String, GenericTrait> getTraits() {return _traits;}
	
	public GenericTrait getTrait(String name) {
		for (GenericTrait t : _binderTraits.getValues()) {
			// Objects.equals lets null names match; the first trait found wins, and null means no
			// trait has the name.
			if (Objects.equals(t.getName(), name)) return t;
		}
		return null;
	}
	
	public void addTraits(GenericTrait trait, byte level) {
		_binderTraits.addTrait(trait, level);

	}
	
	public boolean hasTrait(GenericTrait trait) {
		GenericTrait[] _traits = _binderTraits.getTraitsArray();
		if (_traits == null) return false;
		for (int i = 0; i < _traits.length; i++) {
			if (trait.equals(_traits[i]))return true;
		}
		return false;
	}

	public boolean hasGenericTrait(String traitName) {
		// The probe carries only the name, so a match depends on GenericTrait.equals.
		GenericTrait trait = new GenericTrait();
		trait.setName(traitName);
		return hasTrait(trait);
	}
	
	@Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CreatureTemplate_Traits)) {
            return false;
        }
        CreatureTemplate_Traits template = (CreatureTemplate_Traits) o;
		// Only the _traits maps are compared; binder contents play no part.
		if (!Objects.equals(getTraits(), template.getTraits())) return false;
        return true;
        }

    public static Map<String, GenericTrait> decodeTraits(CreatureClassTemplate template, Properties props) {
    	Map<String, GenericTrait> mapTraits = new HashMap<String, GenericTrait>();
    	
    	String ckey = "Features";
		String cencoded = props.getProperty(ckey, "");
		
		StringTokenizer cToke = new StringTokenizer(cencoded, "|");
		String classname = "Custom";
		// The last token wins: "Fighter|Rogue" gives Rogue, and an empty or missing entry keeps
		// "Custom".
		while (cToke.hasMoreTokens()) 
			classname = cToke.nextToken();
			
		byte maxLevel = 20;
    	// The byte loop stops when lvl reaches 21, well inside the byte range.
    	for (byte lvl = 1; lvl <= maxLevel; lvl++) {
    		String key = "Features" + Byte.toString(lvl);
    		// A missing level key yields "", which produces no tokens.
    		String encoded = props.getProperty(key, "");
    		
	        StringTokenizer sToke = new StringTokenizer(encoded, "|");
	        while (sToke.hasMoreTokens()) {
	        	String traitName = sToke.nextToken();
				try {
					GenericTrait t = new GenericTrait(
							null, 
							lvl, 
							classname, 
							traitName, 
							new byte[] {-1, -1}, 
							"none", 
							"", 
							""
							);
					// A trait whose key repeats replaces the one stored earlier.
					mapTraits.put(GenericTrait.makeKey(t), t);
				} catch (TraitMalformedException e) {
					// A malformed trait is logged and skipped, and decoding goes on with the next
					// name.
					LoggingManager.warn(TraitBinder.class, "Malformed Trait: "+traitName, e);
				}
	        }
    	}
    	return mapTraits;
    }
}
