/*
 * Builds the spell-casting setup for a creature class from a Properties definition. One of two
 * static factories creates a concrete subclass by reflection and attaches a spell binder and a
 * casting ability. decode then reads the settings in a fixed order: capability flags and limits
 * (field defaults, then rules-engine values, then property overrides), then a SpellUniverse from
 * the per-level spell list keys, then a SpellsPerDay table from the PerDay, Prepared and Known
 * keys. Each key it reads is copied into a fresh Properties object, and rebuildUniverse later
 * replays that copy through the binder.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellNotInstalledException;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.SpellsPerDay;
import com.calsatro.d20.plugin.dnd.creature.SpellCasterTemplate_Prepared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Subclasses only supply spawn. The upper-case public fields are mutable per-instance settings
 * rather than constants, and decode overwrites them on every call.
 */
public abstract class CreatureCapabilityTemplate_SpellCaster extends CreatureCapabilityTemplate implements Serializable {
    private static final Logger lg = Logger.getLogger(CreatureCapabilityTemplate_SpellCaster.class);
    private static final long serialVersionUID = 6630058935616663555L;
    /**
     * Each instance reports the limits left by its own most recent decode.
     */
    private byte _maxSpellLevel;
    /**
     * Set only by decodeSpellsPerDay, from the rules value or the MaxClassLevel property.
     */
    private byte _maxClassLevel;
    
    /**
     * StringTokenizer treats this as a set of delimiter characters and never returns empty tokens,
     * so "a||b" yields just "a" and "b".
     */
    private static final String DELIMITER = "|";
    
    /**
     * decodeSpellsForLevels uses this to look up spells and to register any that are not installed
     * yet.
     */
    protected SpellBinder _binder;
    /**
     * Set by decode, by rebuildUniverse, or directly by the four-argument instantiate; it stays
     * null until one of these runs.
     */
    private SpellUniverse _universe;
    /**
     * Holds the id returned by the rules call Rules.Ability.getID.
     */
    private byte _ability;
    private SpellsPerDay _spellsPerDay;
    /**
     * Replaced on each decode. It records every spell-list, PerDay, Prepared and Known key that
     * was read, so rebuildUniverse can replay them without the original properties.
     */
    private Properties _spellProps;
    
    /**
     * Names of the optional override keys in a class definition; decodeCapabilities reads each one
     * only when it is present.
     */
    public static class Props {
        public static final String MAX_SPELL_LEVEL = "MaxSpellLevel";
    	public static final String MAX_CLASS_LEVEL = "MaxClassLevel";
    	
    	public static final String NUM_OF_DOMAINS = "DomainNumOfDomains";
    	public static final String DOMAIN_LISTS = "DomainLists";
    	public static final String DOMAIN_MIN_SPELL_LEVEL = "DomainMinSpellLevel";
    	public static final String DOMAIN_MAX_SPELL_LEVEL = "DomainMaxSpellLevel";
    	public static final String DOMAIN_SPELL_SLOTS_PER_LEVEL = "DomainSpellSlotsPerLevel";
        public static final String DOMAIN_SPELL_RATE = "DomainSpellRate";
    	public static final String DOMAIN_DEF_SPELLS_BY_LEVEL = "DomainUseSpellsByLevel";
    	public static final String DOMAIN_CASTER_LEVEL_OFFSET = "DomainCasterLevelOffset";
    	public static final String DOMAIN_USE_CALCULATED_SPELL_LEVEL = "DomainUseCalculatedSpellLevel";
    	
    	public static final String USE_ALL_SPELLS_IN_LINE = "SpellUseAllSpellsInLine";
    	public static final String USE_LIST_MEMORIZATION = "SpellUseListMemorization";
    	public static final String USE_ALL_SPELLS_PREPARED = "SpellCasterUseAllSpellsPrepared";
    	/**
    	 * This holds the same string as Keys.SPELLS_PREPARED, so the key "Prepared" and the
    	 * per-level "Prepared<n>" keys share a prefix.
    	 */
    	public static final String USE_PREPARED_PER_DAY = "Prepared";
    	
    	public static final String USE_PREPARED = "SpellCasterUsePrepared";
    	public static final String USE_KNOWN = "SpellCasterUseKnown";
    	public static final String USE_SPECIAL = "SpellCasterUseSpecial";
    	public static final String USE_SLOTS = "SpellCasterUseSlots";
    	public static final String USE_POOL = "SpellCasterUsePool";
    	
    	public static final String TAB_NAMES = "SpellCasterLabels";
    	public static final String SPELL_LISTS = "SpellLists";
    	
    	public static final String KEEP_SPELLS_IN_MEMORY = "KeepSpellsInMemory";
    	
    	public static final String OVERRIDE_SPELL_COSTS_BY_LEVEL = "OverrideSpellCostsByLevel";
    	public static final String OVERRIDE_CASTER_LEVEL = "OverrideCasterLevel";

        public int hashCode() {
            return hashCode();
        }
    }
    
    /**
     * Prefixes for the per-level keys; a level number is appended, for example "PerDay3" or
     * "Known2".
     */
    private static class Keys {
    	private static final String SPELL_CASTER = "SpellCaster";
    	private static final String SPELL_OF_LEVEL = "Spells";
    	private static final String SPELL_PER_DAY = "PerDay";
    	private static final String SPELLS_PREPARED = "Prepared";
    	private static final String SPELLS_KNOWN = "Known";

        public int hashCode() {
            return hashCode();
        }
    }
    
    /**
     * These defaults apply only until decode runs; decodeCapabilities replaces both limits with
     * rules values when the rules define them.
     */
    public byte MAX_SPELL_LEVEL = 9;
    public byte MAX_CLASS_LEVEL = 20;
    /**
     * Only the SpellCasterUseAllSpellsPrepared property changes this value.
     */
    public boolean USE_ALL_SPELLS_AS_PREPARED = false;
    public boolean USE_ALL_SPELLS_IN_LINE = true;
    public boolean USE_LIST_MEMORIZATION = true;
    public boolean USE_PREPARED_PER_DAY = false;

    /**
     * When the rules lookup succeeds, decodeCapabilities first clears every one of these flags and
     * then sets back only the modes listed in the class's spell UI table.
     */
    public boolean USE_PREPARED = true;
    public boolean USE_KNOWN = true;
    public boolean USE_SPECIAL = false;
    public boolean USE_SLOTS = true;
    public boolean USE_POOL = false;
    
    /**
     * These stay empty unless the rules or properties fill them. If the rules lookup fails before
     * SPELL_LISTS_ARRAY is set and no SpellLists property is given, no spell lists are read.
     */
    public String[] DOMAIN_LISTS_ARRAY = new String[0];
    public String[] SPELL_LISTS_ARRAY = new String[0];
    
    public String[] SPELL_EDITOR_TABS = new String[0];
    
    /**
     * These initial domain values differ from the fallback in decodeCapabilities, which uses a max
     * level of 9 and 1 slot per level.
     */
    public byte DOMAIN_NUM_OF_DOMAINS = 1;
    public byte DOMAIN_SPELL_SLOTS_PER_LEVEL = 2;
    public byte DOMAIN_MIN_LEVEL = 0;
    public byte DOMAIN_MAX_LEVEL = 20;
    public float DOMAIN_SPELL_RATE = 0.5f;
    public byte DOMAIN_CASTER_LEVEL_OFFSET = 0;
    public boolean DOMAIN_USE_CALCULATED_SPELL_LEVEL = true;
    public boolean USE_KEEP_SPELLS_IN_MEMORY = false;
    
    /**
     * When an override property is given, its parsed array replaces whatever the rules supplied.
     */
    public int[] OVERRIDE_SPELL_COSTS_BY_LEVEL_ARRAY = new int[0];
    public int[] OVERRIDE_CASTER_LEVEL_ARRAY = new int[0];
    
    /**
     * Returns null until decode has run.
     */
    public Properties getSpellProps() {
		return _spellProps;
	}

	public byte accessDomainSpellSlotsPerLevel() {
		return DOMAIN_SPELL_SLOTS_PER_LEVEL;
	}

	public byte accessDomainMinLevel() {
		return DOMAIN_MIN_LEVEL;
	}

	public byte accessDomainMaxLevel() {
		return DOMAIN_MAX_LEVEL;
	}

	public float accessDomainSpellRate() {
		return DOMAIN_SPELL_RATE;
	}

	public boolean accessDomainUseCalculatedSpellLevel() {
		return DOMAIN_USE_CALCULATED_SPELL_LEVEL;
	}

	public byte accessDomainCasterLevelOffset() {
		return DOMAIN_CASTER_LEVEL_OFFSET;
	}

	/**
	 * Each concrete caster type supplies its own per-creature capability object here.
	 */
	public abstract CreatureCapability_SpellCaster spawn();
    
    /**
     * The SpellCaster property has the form "classname|ability", for example
     * "some.pkg.Caster|Int". If the key is missing, getProperty returns null and the
     * StringTokenizer constructor throws NullPointerException, which leads to the prepared-caster
     * fallback. A missing ability token or an unknown class name is not caught and propagates to
     * the caller.
     */
    public static CreatureCapabilityTemplate_SpellCaster instantiate(SpellBinder binderSpells, Properties props) throws Exception {
        CreatureCapabilityTemplate_SpellCaster spellCasting = null;
        try {
            StringTokenizer sToke = new StringTokenizer(props.getProperty(Keys.SPELL_CASTER), DELIMITER);
            String classname = sToke.nextToken();
            spellCasting = (CreatureCapabilityTemplate_SpellCaster) Class.forName(classname).newInstance();
            spellCasting._binder = binderSpells;
            
            spellCasting._ability = (Byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", sToke.nextToken());
        } catch (NullPointerException e) {
            // no spell caster definition: fall back to a prepared caster using the primary ability definition
            spellCasting = new SpellCasterTemplate_Prepared();
            spellCasting._binder = binderSpells;
            // Only the first decoded PrimaryAbility value is used. An empty list keeps "Int".
            if (props.containsKey("PrimaryAbility")) {
                String[] pas = CreatureClassTemplate.decodeString("PrimaryAbility", props);
                String ability = "Int";
                if (pas.length > 0)
                    ability = pas[0];
                spellCasting._ability = (Byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", ability);
            } else {
                spellCasting._ability = (Byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", "Int");
            }
        }
        return spellCasting;
    }
    
    /**
     * Unlike the props-based factory, this one also sets the universe, so accessUniverse gives a
     * result before any decode.
     */
    public static CreatureCapabilityTemplate_SpellCaster instantiate(SpellBinder binderSpells, SpellUniverse universe, String classname, byte ability) throws Exception {
        CreatureCapabilityTemplate_SpellCaster spellCasting = (CreatureCapabilityTemplate_SpellCaster) Class.forName(classname).newInstance();
        spellCasting._binder = binderSpells;
        spellCasting._ability = ability;
        spellCasting._universe = universe;
        return spellCasting;
    }
    
    /**
     * Unboxing a null Byte here throws NullPointerException.
     */
    public void setBinderAndAbility(SpellBinder binderSpells, Byte ability) {
        _binder = binderSpells;
        _ability = ability;
    }
    
    /**
     * The order matters. decodeCapabilities sets SPELL_LISTS_ARRAY and MAX_SPELL_LEVEL, which
     * decodeSpellsForLevels then reads. decodeSpellsPerDay runs last and overwrites
     * _maxSpellLevel.
     */
    public Properties decode(CreatureClassTemplate template, Properties props) {
        _spellProps = new Properties();
        decodeCapabilities(props);
        _universe = decodeSpellsForLevels(_binder, props);
        _spellsPerDay = decodeSpellsPerDay(props);
        
        // These values are stored as Byte objects, not Strings, so callers must read them with
        // get; Properties.getProperty returns null for values that are not Strings.
        _spellProps.put(Props.MAX_SPELL_LEVEL, _maxSpellLevel);
        _spellProps.put(Props.MAX_CLASS_LEVEL, _maxClassLevel);
        
        return _spellProps;
    }
    
    /**
     * Static, so it is shared by every instance. It remembers spell names whose construction has
     * already failed, so each name gets a short log message once and a stack trace afterwards.
     */
    private static Set<String> _notInstalled = new HashSet<String>();
    
    
    /**
     * Always returns a String: either the stored value or passthru converted to text. This is why
     * the (String) casts in decodeCapabilities hold.
     */
    public Object getProperty(Properties props, String key, Object passthru) {
        if (props.get(key) == null)
            return String.valueOf(passthru);
        else
            return String.valueOf(props.get(key));
    }
    
    /**
     * Applies three layers in turn: the field defaults, then rules-engine fields named after the
     * class, then explicit property overrides.
     */
    private void decodeCapabilities(Properties props) {
        String creatureClass = props.getProperty("CreatureClass", "");
        String debug = "Decoding capabilities for " + creatureClass;
        String variantOf = props.getProperty("VariantOfClass", "");
        // A variant reads the rules fields of the class it is a variant of. variantOf is never
        // null here, because the lookup above defaults to "".
        if(variantOf != null && !variantOf.isEmpty()){
        	creatureClass = variantOf;
        	debug += " a varaint of " + creatureClass;
        }
        lg.debug(debug);
		try {
			// Rule field names are built from the upper-cased class name, so "Wizard" reads
			// "Rules.Spell.WIZARD_SPELL_UI". Any failure in this block jumps to the catch, which
			// keeps the fields assigned so far and skips the rest.
			byte[] usage = (byte[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.toUpperCase() + "_SPELL_UI");
			
			MAX_CLASS_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
			
			MAX_SPELL_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
			
			SPELL_LISTS_ARRAY = new String[] { "Spells" };
			// All modes are cleared first so that only the entries in usage turn modes back on.
			USE_PREPARED = false;
	    	USE_KNOWN = false;
	    	USE_SPECIAL = false;
	    	USE_SLOTS = false;
	    	USE_POOL = false;
			
			// the class's spell UI entries switch on the matching spell modes
			for (int i = 0; i < usage.length; i++) {
				// Values outside 0 to 4 are ignored, and repeated values have no extra effect.
				switch (usage[i]) {
					case (byte)0:
						USE_PREPARED = true;
						break;
					case (byte)1:
						USE_KNOWN = true;
						break;
					case (byte)2:
						USE_SPECIAL = true;
						break;
					case (byte)3:
						USE_SLOTS = true;
						break;
					case (byte)4:
						USE_POOL = true;
						break;
				}
			}
			
			// This runs only when the rules lookup succeeds this far; otherwise the field keeps
			// its initial true. Either way the property override below has the final say.
			USE_LIST_MEMORIZATION = false;
			
			USE_ALL_SPELLS_IN_LINE = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.USE_ALL_SPELLS_IN_LINE");
    		
			USE_KEEP_SPELLS_IN_MEMORY = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.OVERRIDE_SPELL_REMOVE_FROM_MEMORY");
			
			SPELL_EDITOR_TABS = (String[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.toUpperCase() + "_SPELL_TABS");
		
			OVERRIDE_SPELL_COSTS_BY_LEVEL_ARRAY = (int[]) Rules.getInstance().getFieldValue("Rules.Spell.OVERRIDE_DEBIT_SPELLS");
			
			OVERRIDE_CASTER_LEVEL_ARRAY = (int[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.toUpperCase() + "_OVERRIDE_CASTER_LEVEL");
			
			// Two domains are used when this rules flag is true, otherwise one.
			if ((Boolean) Rules.getInstance().getFieldValue("Rules.Spells.USE_SECONDARY_DOMAIN")) {
				DOMAIN_NUM_OF_DOMAINS = 2;
			} else {
				DOMAIN_NUM_OF_DOMAINS = 1;
			}
			
			DOMAIN_SPELL_SLOTS_PER_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.toUpperCase() + "_DOMAIN_SPELLS_PER_LEVEL");
			
			DOMAIN_MIN_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.toUpperCase() + "_DOMAIN_MIN_LEVEL");
			DOMAIN_MAX_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.toUpperCase() + "_DOMAIN_MAX_LEVEL");
			
			DOMAIN_SPELL_RATE = (Float) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.toUpperCase() + "_DOMAIN_SPELL_RATE");
		
		} catch (Exception e) {
			
			// rules don't define the values: fall back to default domain settings
			DOMAIN_NUM_OF_DOMAINS = 1;
			// The catch resets only the domain settings. The mode flags, limits and arrays keep
			// whatever the try block had set before it failed.
			DOMAIN_MIN_LEVEL = 0;
			DOMAIN_MAX_LEVEL = 9;
			DOMAIN_SPELL_SLOTS_PER_LEVEL = 1;
			DOMAIN_SPELL_RATE = 0.5f;
			
		}
		
		// overrides, if present
		if (props.get(Props.NUM_OF_DOMAINS) != null)
			DOMAIN_NUM_OF_DOMAINS = Byte.parseByte(props.getProperty(Props.NUM_OF_DOMAINS));
		
		// Byte.parseByte throws NumberFormatException for text that is not a number or is above
		// 127, and that exception leaves decode uncaught.
		if (props.get(Props.MAX_CLASS_LEVEL) != null)
			MAX_CLASS_LEVEL = Byte.parseByte(props.getProperty(Props.MAX_CLASS_LEVEL));
		
		if (props.get(Props.MAX_SPELL_LEVEL) != null)
			MAX_SPELL_LEVEL = Byte.parseByte(props.getProperty(Props.MAX_SPELL_LEVEL));
		
		// Boolean.parseBoolean gives true only for "true" in any letter case; every other value
		// gives false.
		if (props.get(Props.USE_ALL_SPELLS_PREPARED) != null)
			USE_ALL_SPELLS_AS_PREPARED = Boolean.parseBoolean(props.getProperty(Props.USE_ALL_SPELLS_PREPARED));
		
		if (props.get(Props.USE_ALL_SPELLS_IN_LINE) != null)
			USE_ALL_SPELLS_IN_LINE = Boolean.parseBoolean(props.getProperty(Props.USE_ALL_SPELLS_IN_LINE));
		
		if (props.get(Props.USE_LIST_MEMORIZATION) != null)
			USE_LIST_MEMORIZATION = Boolean.parseBoolean(props.getProperty(Props.USE_LIST_MEMORIZATION));
		
		if (props.get(Props.USE_KNOWN) != null)
			USE_KNOWN = Boolean.parseBoolean(props.getProperty(Props.USE_KNOWN));
		
		if (props.get(Props.USE_PREPARED) != null)
			USE_PREPARED = Boolean.parseBoolean(props.getProperty(Props.USE_PREPARED));
		
		if (props.get(Props.USE_SPECIAL) != null)
			USE_SPECIAL = Boolean.parseBoolean(props.getProperty(Props.USE_SPECIAL));
		
		if (props.get(Props.USE_POOL) != null)
			USE_POOL = Boolean.parseBoolean(props.getProperty(Props.USE_POOL));
		
		if (props.get(Props.USE_SLOTS) != null)
			USE_SLOTS = Boolean.parseBoolean(props.getProperty(Props.USE_SLOTS));
		
		if (props.get(Props.KEEP_SPELLS_IN_MEMORY) != null)
			USE_KEEP_SPELLS_IN_MEMORY = Boolean.parseBoolean(props.getProperty(Props.KEEP_SPELLS_IN_MEMORY));
		
		// Splits on the pipe and keeps the order, so "1|2|4" becomes {1, 2, 4}. Integer.valueOf
		// throws on a token that is not a number.
		String encoded = props.getProperty(Props.OVERRIDE_SPELL_COSTS_BY_LEVEL);
		if (encoded != null && !encoded.isEmpty()) {
			StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
			ArrayList<Integer> costs = new ArrayList<Integer>();
		
			while (sToke.hasMoreTokens()) {
				costs.add(Integer.valueOf(sToke.nextToken()));
			}
		
          	OVERRIDE_SPELL_COSTS_BY_LEVEL_ARRAY = new int[costs.size()];
          	
          	for (int i = 0; i < costs.size(); i++) {
          		OVERRIDE_SPELL_COSTS_BY_LEVEL_ARRAY[i] = costs.get(i).intValue();
          	}
		}
		
		// Parsed the same way as the cost overrides; the result replaces the rules array entirely.
		encoded = props.getProperty(Props.OVERRIDE_CASTER_LEVEL);
		if (encoded != null && !encoded.isEmpty()) {
			StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
			ArrayList<Integer> cl = new ArrayList<Integer>();
		
			while (sToke.hasMoreTokens()) {
				cl.add(Integer.valueOf(sToke.nextToken()));
			}
		
			OVERRIDE_CASTER_LEVEL_ARRAY = new int[cl.size()];
          	
          	for (int i = 0; i < cl.size(); i++) {
          		OVERRIDE_CASTER_LEVEL_ARRAY[i] = cl.get(i).intValue();
          	}
		}
		
		// Pipe-separated tab labels; they replace the rules-provided tabs.
		encoded = props.getProperty(Props.TAB_NAMES);
    	if (encoded != null && !encoded.isEmpty()) {
          StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
          ArrayList<String> tabs = new ArrayList<String>();
          
          while (sToke.hasMoreTokens()) {
          	tabs.add(sToke.nextToken());
          }
          
          SPELL_EDITOR_TABS = tabs.toArray(new String[tabs.size()]);
    	}
		
		// Each list name becomes a key prefix for decodeSpellsForLevels, so "A|B" makes it read
		// "A0", "B0", "A1" and so on.
		encoded = props.getProperty(Props.SPELL_LISTS);
		if (encoded != null && !encoded.isEmpty()) {
			StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
			ArrayList<String> tabs = new ArrayList<String>();
		
			while (sToke.hasMoreTokens()) {
				tabs.add(sToke.nextToken());
			}
		
			SPELL_LISTS_ARRAY = tabs.toArray(new String[tabs.size()]);
		}
		
		encoded = props.getProperty(Props.DOMAIN_LISTS);
		if (encoded != null && !encoded.isEmpty()) {
			StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
			ArrayList<String> tabs = new ArrayList<String>();
		
			while (sToke.hasMoreTokens()) {
				tabs.add(sToke.nextToken());
			}
		
			DOMAIN_LISTS_ARRAY = tabs.toArray(new String[tabs.size()]);
		}
		
		// These reads happen only after a null check, so the value from getProperty is always the
		// property text and never the current field.
		if (props.get(Props.DOMAIN_CASTER_LEVEL_OFFSET) != null)
			DOMAIN_CASTER_LEVEL_OFFSET = Byte.parseByte((String) getProperty(props, Props.DOMAIN_CASTER_LEVEL_OFFSET, DOMAIN_CASTER_LEVEL_OFFSET));
		
		if (props.get(Props.DOMAIN_USE_CALCULATED_SPELL_LEVEL) != null)
			DOMAIN_USE_CALCULATED_SPELL_LEVEL = Boolean.parseBoolean(props.getProperty(Props.DOMAIN_USE_CALCULATED_SPELL_LEVEL));
		
		if (props.get(Props.DOMAIN_SPELL_SLOTS_PER_LEVEL) != null)
			DOMAIN_SPELL_SLOTS_PER_LEVEL = Byte.parseByte((String) getProperty(props, Props.DOMAIN_SPELL_SLOTS_PER_LEVEL, DOMAIN_SPELL_SLOTS_PER_LEVEL));
		
		if (props.get(Props.DOMAIN_MAX_SPELL_LEVEL) != null)
			DOMAIN_MAX_LEVEL = Byte.parseByte((String) getProperty(props, Props.DOMAIN_MAX_SPELL_LEVEL, DOMAIN_MAX_LEVEL));
		
		if (props.get(Props.DOMAIN_MIN_SPELL_LEVEL) != null)
			DOMAIN_MIN_LEVEL = Byte.parseByte((String) getProperty(props, Props.DOMAIN_MIN_SPELL_LEVEL, DOMAIN_MIN_LEVEL));

        if (props.get(Props.DOMAIN_SPELL_RATE) != null)
			DOMAIN_SPELL_RATE = Float.parseFloat((String) getProperty(props, Props.DOMAIN_SPELL_RATE, DOMAIN_SPELL_RATE));
         
    }
    
	/**
	 * First finds the highest level among keys starting with "Spells" ("Spells12" gives 12). It
	 * then reads every configured list at each level from 0 up to that bound.
	 */
	private SpellUniverse decodeSpellsForLevels(SpellBinder binderSpells, Properties props) {
        ArrayList<GenericSpell> spells = new ArrayList<GenericSpell>();
        byte maxLevel = 0;
        
        for(Map.Entry e : props.entrySet()){
      	  if(e.getKey() instanceof String){
      		 String p = (String) e.getKey();
      		 if(p.startsWith(Keys.SPELL_OF_LEVEL)){
      			 byte lvl = Byte.parseByte(p.split(Keys.SPELL_OF_LEVEL)[1]);
      			if(lvl > maxLevel){
        			maxLevel = lvl;
        		}
      		 }
      	  }
        }
        
        // With MAX_SPELL_LEVEL 9 and a highest key of Spells12, levels 0 through 12 are read; with
        // no Spells keys, levels 0 through 9.
        _maxSpellLevel = (byte) Math.max(MAX_SPELL_LEVEL, maxLevel);
        
        for (byte lvl = 0; lvl <= _maxSpellLevel; lvl++) {
            for (String name : SPELL_LISTS_ARRAY) {
                String key = name + Byte.toString(lvl);
                
                // This copy is what rebuildUniverse later replays.
                if (props.getProperty(key) != null)
                	_spellProps.setProperty(key, props.getProperty(key));
                	
            	String encoded = props.getProperty(key, "");
                StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
                
                while (sToke.hasMoreTokens()) {
                    String spellName = sToke.nextToken();
                    boolean retry = false;
                    
                    // accessSpell signals a spell missing from the binder with
                    // SpellNotInstalledException. That spell is registered at this level and then
                    // built again below. A malformed spell is logged and left out.
                    try {
                        binderSpells.accessSpell(spellName);
                        GenericSpell spell = new GenericSpell(spellName, lvl);
                        spells.add(spell);
                    } catch (SpellNotInstalledException snie) {
                        binderSpells.addSpell(spellName, lvl);
                        retry = true;
                    } catch (SpellMalformedException sme) {
                    	lg.debug("Malformed spell: " + spellName, sme);
                    }
                    
                    if (retry) {
                        try {
                            GenericSpell spell = new GenericSpell(spellName, lvl);
                            spells.add(spell);
                        } catch (SpellMalformedException e) {
                            // Set.add returns true only for a name not seen before. The first
                            // failure logs the message alone; later ones log with the stack trace,
                            // and only when debug is on.
                            if (_notInstalled.add(spellName)) {
                                lg.debug(e.getMessage());
                            } else if (lg.isDebugEnabled()) {
                                lg.debug(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        }
        
        // Spells go in ascending level order, and within a level in list order and then token
        // order.
        return new SpellUniverse(spells);
    }
    
    private SpellsPerDay decodeSpellsPerDay(Properties props) {
    	// These locals share their names with the fields but hide them. The value 126 is used only
    	// when the rules lookup fails before assigning, and the empty catch keeps any values
    	// already read.
    	byte MAX_SPELL_LEVEL = 126;
        byte MAX_CLASS_LEVEL = 126;
        byte KNOWN_SPELL_CATEGORIES = 2;
        
        try {
        	MAX_SPELL_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
        	MAX_CLASS_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
        	KNOWN_SPELL_CATEGORIES = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.KNOWN_SPELL_CATEGORIES");
        } catch(Exception e) {}
        
        // Properties take precedence over the rules values. A property like MaxClassLevel must
        // parse as a byte, or NumberFormatException escapes.
        MAX_SPELL_LEVEL = Byte.parseByte(props.getProperty(Props.MAX_SPELL_LEVEL, String.valueOf(MAX_SPELL_LEVEL)));
        MAX_CLASS_LEVEL = Byte.parseByte(props.getProperty(Props.MAX_CLASS_LEVEL, String.valueOf(MAX_CLASS_LEVEL)));
        
        SpellsPerDay spellsPerDay = new SpellsPerDay(MAX_SPELL_LEVEL, MAX_CLASS_LEVEL, KNOWN_SPELL_CATEGORIES);
        byte maxLevel = 0;
        // load in spells known first as the existence of it determines if we're allowed to use it
        for(Map.Entry e : props.entrySet()){
        	if(e.getKey() instanceof String){
           		 String p = (String) e.getKey();
           		 if(p.startsWith(Keys.SPELLS_KNOWN)){
           			// Any Known key turns this mode on, even when the rules or an override turned
           			// it off.
           			USE_KNOWN = true;
           			// Takes the text after the prefix as the level, so "Known3" gives 3.
           			byte lvl = Byte.parseByte(p.split(Keys.SPELLS_KNOWN)[1]);
           			if(lvl > maxLevel){
             			maxLevel = lvl;
             		}
           		 }
           	}
        }
        
        _maxClassLevel = MAX_CLASS_LEVEL;
        // This replaces the value from decodeSpellsForLevels with the larger of the highest Known
        // level and the spell-level limit.
        _maxSpellLevel = (byte) Math.max(maxLevel, MAX_SPELL_LEVEL);
        
        String perDayProps = "";
        // The loop counter is a byte, so _maxClassLevel must stay below 127 for the loop to end. A
        // missing level repeats the last given one: PerDay1="3|1" with no PerDay2 gives level 2
        // "3|1" too.
        for (byte lvl = 1; lvl <= _maxClassLevel; lvl++) {
        	String key = Keys.SPELL_PER_DAY + Byte.toString(lvl);
    		String encoded = props.getProperty(key);
        	if(encoded == null || encoded.isEmpty()){
        		encoded = "";
        	}
        	// Every level, including carried ones, is written into _spellProps, so the saved copy
        	// has an explicit entry for each class level.
        	if (props.getProperty(key) != null){
            	_spellProps.setProperty(key, encoded);
            	perDayProps = encoded;
        	} else {
        		encoded = perDayProps; // carry-over previous slot count
        		_spellProps.setProperty(key, perDayProps);
        	}
    		StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
            spellsPerDay.assignSpellsForLevel(lvl, sToke);
        }
        
        String spellsPreparedProp = "";
        // Prepared counts follow the same carry-over rule as per-day counts, also by class level.
        for (byte lvl = 1; lvl <= _maxClassLevel; lvl++) {
        	String key = Keys.SPELLS_PREPARED + Byte.toString(lvl);
    		String encoded = props.getProperty(key);
        	if(encoded == null || encoded.isEmpty()){
        		encoded = "";
        	}
    		if (props.getProperty(key) != null){
            	_spellProps.setProperty(key, encoded);
            	spellsPreparedProp = encoded;
    		} else {
    			encoded = spellsPreparedProp;
    			_spellProps.setProperty(key, spellsPreparedProp);
    		}
    		StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
            spellsPerDay.assignSpellsPreparedForLevel(lvl, sToke);
        }
        
        String spellsKnownProp = "";
        // Spells known are indexed by spell level rather than class level, up to the
        // _maxSpellLevel found above.
        for (byte lvl = 1; lvl <= _maxSpellLevel; lvl++) {
        	String key = Keys.SPELLS_KNOWN + Byte.toString(lvl);
    		String encoded = props.getProperty(key);
        	if(encoded == null || encoded.isEmpty()){
        		encoded = "";
        	}
    		if (props.getProperty(key) != null){
            	_spellProps.setProperty(key, encoded);
            	spellsKnownProp = encoded; // carry-over previous spells known
        	} else {
        		encoded = spellsKnownProp;
        		_spellProps.setProperty(key, spellsKnownProp);
        	}
    		// When the key is missing, encoded already holds the carried value, so the tokenizer
    		// always gets the current carried string.
    		if(!encoded.isEmpty()){
    			StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
                spellsPerDay.assignSpellsKnownForLevel(lvl, sToke);
                spellsKnownProp = encoded;
    		} else {
    			StringTokenizer sToke = new StringTokenizer(spellsKnownProp, DELIMITER);
                spellsPerDay.assignSpellsKnownForLevel(lvl, sToke);
    		}
        }
        
        return spellsPerDay;
    }
    
    public SpellBinder accessSpellBinder() {
        return _binder;
    }
    
    public SpellUniverse accessUniverse() {
        return _universe;
    }
    
    /**
     * This needs decode to have run first, because _spellProps is null before that. It uses the
     * current SPELL_LISTS_ARRAY and MAX_SPELL_LEVEL and resets _maxSpellLevel without taking the
     * Known levels into account.
     */
    public SpellUniverse rebuildUniverse() {
        _universe = decodeSpellsForLevels(_binder, _spellProps);
        return _universe;
    }
    
    public byte accessAbility() {
        return _ability;
    }
    
    public void setAbility(byte ability) {
        _ability = ability;
    }
    
    /**
     * Null until decode runs.
     */
    public SpellsPerDay accessSpellsPerDay() {
        return _spellsPerDay;
    }
    
    /**
     * Gives the larger of the spell-level limit and the highest Known level after decode, but
     * after rebuildUniverse it gives the larger of the limit and the highest Spells key.
     */
    public byte accessMaxSpellLevel() {
        return _maxSpellLevel;
    }
    
    /**
     * Zero until decode runs.
     */
    public byte accessMaxClassLevel() {
        return _maxClassLevel;
    }
}
