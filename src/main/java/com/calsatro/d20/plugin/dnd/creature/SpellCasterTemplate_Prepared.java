/*
 * Reads a creature class's Properties into spell settings for prepared casters and keeps one level
 * list of domain spells per domain. decode picks the upper-cased class key, lets the superclass
 * decode the general spell data, then fills the domain map and adds domain settings to the
 * Properties it returns. Domains come either from a DomainLists entry with one spell list per
 * level, or from every key starting with Domain, whose spells are listed in level order.
 */
package com.calsatro.d20.plugin.dnd.creature;

import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class SpellCasterTemplate_Prepared extends CreatureCapabilityTemplate_SpellCaster {
	
	/**
	 * Domain name to the list from SpellUniverse.spawnLevelList; rebuilt on each decode, and kept
	 * in the order the domains were read.
	 */
	private Map _domains;
	private String _className;
	/**
	 * StringTokenizer treats this as a delimiter set and drops empty tokens, so "a||b" yields a
	 * and b.
	 */
	private static final String DELIMITER = "|";
	
	private static class Keys {
		private static final String DOMAIN = "Domain";
	}
	
	@Override
	public CreatureCapability_SpellCaster spawn() {
		return new SpellCaster_Prepared();
	}

	@Override
	public Properties decode(CreatureClassTemplate template, Properties props) {
		//PREP THE CLASSNAME KEY
		if (template.accessVariantOfClass() != null)
			_className = template.accessVariantOfClass().toUpperCase();
		else _className = template.getName().toUpperCase();
		
		//DECODE THE SPELL DATA
		Properties spellProps = super.decode(template, props);
		decodeDomains(props, spellProps);
		return spellProps;
	}
	
	private void decodeDomains(Properties props, Properties spellProps) {
		_domains = new LinkedHashMap();
		String currentCreClass = props.getProperty("CreatureClass", "");
		
		//IF THE CLASS HAS DOMAINLISTS, THEN USE THE NEW DOMAIN / SPELL SYSTEM
		if ( props.keySet().contains("DomainLists") ) {
			ArrayList<String> domains = new ArrayList<String>(); 
			StringTokenizer sToke = new StringTokenizer(props.getProperty("DomainLists",""), DELIMITER);
			while (sToke.hasMoreTokens()) {
				String domainName = sToke.nextToken();
				if ( !domainName.isEmpty() ) {
					domains.add(domainName);
				}
			}
			
			//STORE THE NUMBER OF DOMAINS FOR THIS CLASS.
			spellProps.put("DomainNumOfDomains", domains.size());
			
			// These values go in as boxed objects, not strings, so getProperty returns null for
			// them and they must be read with get.
			float spellRate = DOMAIN_SPELL_RATE;
			byte minLevel = DOMAIN_MIN_LEVEL;
			byte maxLevel = DOMAIN_MAX_LEVEL;
			byte spellSlotsPerLevel = DOMAIN_SPELL_SLOTS_PER_LEVEL;
			
			String key = "";
			String encoded = "";
			
			//ITERATE EACH DOMAIN
			for (int d = 0; d < domains.size(); d++) {
				String domainName = domains.get(d);
				ArrayList<GenericSpell> spells = new ArrayList<GenericSpell>();
				//decode the spells into a list of gs
				
				for (byte lvl = 0; lvl <= maxLevel; lvl++) {
					// A level's list is looked up as name plus level, e.g. Fire2, then as
					// DomainFire2; with neither the level is empty.
					key = domainName + lvl;
					encoded = props.getProperty(key);
                    if (encoded == null) {
                    	encoded = props.getProperty(Keys.DOMAIN + key, "");
                    }
					int count = 0;
					sToke = new StringTokenizer(encoded, DELIMITER);
					while (sToke.hasMoreTokens()) {
						String spellName = sToke.nextToken();
						try {
							// The level is floor(lvl * rate): at a rate of 0.5, lvl 3 gives
							// floor(1.5) = 1. Malformed spells are dropped without a log.
							GenericSpell spell = new GenericSpell(spellName, (byte)Math.floor(lvl * DOMAIN_SPELL_RATE));
							spells.add(spell);
							count += 1;
						} catch (SpellMalformedException e) { /*DO NOT ADD THIS SPELL*/ }
					}
				}
				
				//GENERATE THE LEVEL MAP
				SpellUniverse du = new SpellUniverse(spells);
				_domains.put(domainName, du.spawnLevelList());
				// Written once per domain, so with an empty DomainLists only DomainNumOfDomains
				// (0) is set.
				spellProps.put("DomainUseSpellsByLevel", true);
				spellProps.put("DomainMaxSpellLevel", maxLevel);
				spellProps.put("DomainMinSpellLevel", minLevel);
				spellProps.put("DomainSpellRate", spellRate);
				spellProps.put("DomainSpellSlotsPerLevel", spellSlotsPerLevel);
			}
		} else {
			//RECORD THE DOMAIN NAMES
			final int offset = Keys.DOMAIN.length();
			// Every key beginning with Domain is a domain, e.g. DomainFire gives Fire, and is also
			// copied unchanged into spellProps.
			Iterator k = props.keySet().iterator();
			while (k.hasNext()) {					
				String key = (String)k.next();
				if (key.startsWith(Keys.DOMAIN)) {
					spellProps.setProperty(key, props.getProperty(key));
					
					String domain = key.substring(offset);						
					//RECORD THIS DOMAIN'S SPELLS
					GenericSpell[] domainSpells = new GenericSpell[DOMAIN_MAX_LEVEL];	
					StringTokenizer sToke = new StringTokenizer(props.getProperty(key, ""), DELIMITER);
					for (byte i = 0; i < domainSpells.length; i++) {
						if (sToke.hasMoreTokens()) {
							String spellName = sToke.nextToken().toLowerCase();
							if (_binder.hasSpell( spellName )){
								try {
									// With a nonzero minimum this is i * rate + 1, truncated to a
									// byte: at rate 1, token 2 is level 3.
									byte level = (byte)(i * DOMAIN_SPELL_RATE + (DOMAIN_MIN_LEVEL == 0 ? 0:1));
									if (i == 0 && DOMAIN_MIN_LEVEL == 0) { level = 0;}
									domainSpells[i] = new GenericSpell(spellName, level);
								} catch (SpellMalformedException sme) {
									LoggingManager.warn(SpellCasterTemplate_Prepared.class, sme.getMessage());
								}
							} else {
								LoggingManager.warn(SpellCasterTemplate_Prepared.class, "Ignoring domain spell: " + spellName + " not in Spell Binder");
							}
						}
					}
					
					//GENERATE THE LEVEL MAP
					SpellUniverse du = new SpellUniverse(Arrays.asList(domainSpells));
					_domains.put(domain, du.spawnLevelList());
				}
			}
			spellProps.put("DomainMaxSpellLevel", DOMAIN_MAX_LEVEL);
			spellProps.put("DomainMinSpellLevel", DOMAIN_MIN_LEVEL);
			spellProps.put("DomainSpellRate", DOMAIN_SPELL_RATE);
			spellProps.put("DomainUseSpellsByLevel", false);
		}
		
	}

	/**
	 * Sorted copy of the domain names; _domains is null until decode has run.
	 */
	public String[] accessDomainsNames() {
		ArrayList keys = new ArrayList(_domains.keySet());
		Collections.sort(keys);
		return (String[]) keys.toArray(new String[0]);
	}

	/**
	 * Returns the stored map itself when it is a HashMap whose values are all ArrayLists or null,
	 * otherwise a new empty HashMap, as for an unknown domain.
	 */
	public Map accessDomainSpells(String domainName) {
		// VERIFY DATA
		boolean keyAsInt = true;
		// The nested test only sets true again, so keyAsInt is false only when the value is not a
		// HashMap.
		if ( _domains.get(domainName) instanceof HashMap ) {
			if ( ((HashMap) _domains.get(domainName)).get(0) != null &&
					((HashMap) _domains.get(domainName)).get(0) instanceof Integer ) { 
				keyAsInt = true;
			}
		} else { keyAsInt = false; }

		boolean spellsAsGS = true;
		if ( keyAsInt )	{
			for( Object o : ((HashMap) _domains.get(domainName)).values() ){
				if ( !(o instanceof ArrayList) ){
					try {
						// A value that is neither an ArrayList nor null makes this cast throw.
						ArrayList list = (ArrayList) o;
					} catch ( ClassCastException cce ){
						spellsAsGS = false;
					}
				}
			}
		}

		if ( keyAsInt && spellsAsGS )	{
			return (Map) _domains.get(domainName);
		}
		return new HashMap();
	}
}
