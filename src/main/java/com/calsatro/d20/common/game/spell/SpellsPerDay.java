package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A data structure to manage spells per day for a spell casting creature class
 * 
 */
public class SpellsPerDay implements Serializable
{
	/**
	 * These are static, so every construction overwrites them for all instances; the array sizes
	 * below come from the most recent constructor call.
	 */
	private static byte MAX_SPELL_LEVEL, MAX_CLASS_LEVEL, KNOWN_SPELL_CATEGORIES;
	/**
	 * Constant to assign array slots so the engine knows this is not a number
	 */
	public static final byte CANNOT_CAST = -1;
	
	/**
	 * Maps mirror the arrays, keyed by zero-based class level and then slot index. The assign
	 * methods copy the array into the map, edit one row and rebuild the array from it.
	 */
	HashMap<Integer,HashMap<Integer,Byte>> _spellsMap;
	HashMap<Integer,HashMap<Integer,Byte>> _spellsModifiersMap;
	HashMap<Integer,HashMap<Integer,Byte>> _spellsKnownMap;
	HashMap<Integer,HashMap<Integer,Byte>> _spellsKnownModifiersMap;
	HashMap<Integer,HashMap<Integer,Byte>> _spellsPreparedMap;
	HashMap<Integer,HashMap<Integer,Byte>> _spellsPreparedModifiersMap;
	private byte[][] _spells;
	private byte[][] _spellsModifiers;
	private byte[][] _spellsKnown;
	private byte[][] _spellsKnownModifiers;
	private byte[][] _spellsPrepared;
	private byte[][] _spellsPreparedModifiers;
	
	/**
	 * Constructs an object which knows how many spells can be cast
	 * based on an ability score/modifier and class level
	 * 
	 * @param maxSpellLevel Highest accessible spell level
	 * @param maxClassLevel The highest level of the class that can cast spells
	 * @param knownSpellCategories The number of spells known categories per class level
	 */
	public SpellsPerDay(byte maxSpellLevel, byte maxClassLevel, byte knownSpellCategories)
	{
		MAX_SPELL_LEVEL = maxSpellLevel;
		MAX_CLASS_LEVEL = maxClassLevel;
		KNOWN_SPELL_CATEGORIES = knownSpellCategories;
		// Rows are class level minus one and columns are spell levels 0 through maxSpellLevel
		// inclusive, hence the +1.
		_spells = new byte[MAX_CLASS_LEVEL][MAX_SPELL_LEVEL+1];
		_spellsModifiers = new byte[MAX_CLASS_LEVEL][MAX_SPELL_LEVEL+1];
		_spellsPrepared = new byte[MAX_CLASS_LEVEL][MAX_SPELL_LEVEL+1];
		_spellsPreparedModifiers = new byte[MAX_CLASS_LEVEL][MAX_SPELL_LEVEL+1];
		_spellsKnown = new byte[MAX_CLASS_LEVEL][KNOWN_SPELL_CATEGORIES];
		_spellsKnownModifiers = new byte[MAX_CLASS_LEVEL][KNOWN_SPELL_CATEGORIES];

		_spellsMap = new HashMap<Integer, HashMap<Integer,Byte>>();
		_spellsModifiersMap = new HashMap<Integer, HashMap<Integer,Byte>>();
		_spellsPreparedMap = new HashMap<Integer, HashMap<Integer,Byte>>();
		_spellsPreparedModifiersMap = new HashMap<Integer, HashMap<Integer,Byte>>();
		_spellsKnownMap = new HashMap<Integer, HashMap<Integer,Byte>>();
		_spellsKnownModifiersMap = new HashMap<Integer, HashMap<Integer,Byte>>();

		// Key 0 must exist because accessMaxSpellLevel reads _spellsMap.get(0). Before any
		// assignment it reports 1.
		_spellsMap.put(0,new HashMap<Integer, Byte>());
		_spellsMap.get(0).put(0,CANNOT_CAST);
		_spellsModifiersMap.put(0,new HashMap<Integer, Byte>());
		_spellsModifiersMap.get(0).put(0,CANNOT_CAST);
		_spellsKnownMap.put(0,new HashMap<Integer, Byte>());
		_spellsKnownMap.get(0).put(0,CANNOT_CAST);
		_spellsKnownModifiersMap.put(0,new HashMap<Integer, Byte>());
		_spellsKnownModifiersMap.get(0).put(0,CANNOT_CAST);
		_spellsPreparedMap.put(0,new HashMap<Integer, Byte>());
		_spellsPreparedMap.get(0).put(0,CANNOT_CAST);
		_spellsPreparedModifiersMap.put(0,new HashMap<Integer, Byte>());
		_spellsPreparedModifiersMap.get(0).put(0,CANNOT_CAST);

	    // Each table gets its own row 0 array. _spellsKnown[0] is KNOWN_SPELL_CATEGORIES wide.
	    byte[] level = new byte[MAX_SPELL_LEVEL+1];
	    for(int i=0; i < level.length; i++) level[i] = CANNOT_CAST;
	    _spells[0] = level;
	    _spellsPrepared[0] = level.clone();
	    _spellsKnown[0] = new byte[KNOWN_SPELL_CATEGORIES];
	    
	    // Rows start at 1 because row 0 is already filled.
	    for( int i=1; i < _spells.length; i++ )
	    	System.arraycopy(level, 0, _spells[i], 0, level.length);
	    for( int i=1; i < _spellsPrepared.length; i++ )
	    	System.arraycopy(level, 0, _spellsPrepared[i], 0, level.length);

	    byte[] known = new byte[KNOWN_SPELL_CATEGORIES];
	    for(int i=0; i < known.length; i++) known[i] = CANNOT_CAST;
	    
	    for( int i=0; i < _spellsKnown.length; i++ )
	    	System.arraycopy(known, 0, _spellsKnown[i], 0, known.length);
	    
	}
	
	/**
	 * Tokens overwrite the row for classLevel starting at slot 0. Slots past the last token keep
	 * their earlier value, CANNOT_CAST after construction, and extra tokens widen the row.
	 */
	public void assignSpellsForLevel(int classLevel, StringTokenizer spellsPerDay)
	{
		int i = 0;
		for(int x=0;x <_spells.length;x++)
		{
			if(_spellsMap.get(x)==null)
				_spellsMap.put(x, new HashMap<Integer, Byte>());
			for(int y=0;y < _spells[x].length;y++)
			{
				_spellsMap.get(x).put(y,_spells[x][y]);
			}
		}
		while(spellsPerDay.hasMoreTokens())
		{
			String token = null;
			try {
				token = spellsPerDay.nextToken();
				if( token.equals("-")) { _spellsMap.get(classLevel-1).put(i++,CANNOT_CAST);
				} else {
					// With no row for classLevel the number is silently dropped. A "-" on such a
					// row hits a null map and goes to the error dialog below.
					if(_spellsMap.containsKey(classLevel-1))
						_spellsMap.get(classLevel-1).put(i++,Byte.parseByte(token));}
				/*This means that users don't have to manually specify -1 for 
				 * non-existent spell levels in their cfg file
				 */

			} catch (NumberFormatException nfe) {
				LoggingManager.warn(SpellsPerDay.class, "Invalid spells per day token: "+token);
				continue;
			} catch (Exception e) {
				LoggingManager.severe(SpellsPerDay.class, "Failed to parse spells per day", e);
				D20LF.Dlg.showError(Rules.getInstance().getAbstractApp().accessTabletop(),
						"Error loading creature class definitions. Please restart to correct this issue." );
				continue;
			} 
		}
		// Keys run from 0 to size-1 with no gaps, so the get(y) unboxing below finds every entry.
		_spells = new byte[_spellsMap.size()][];
		
		for(int x=0;x < _spellsMap.size();x++)
		{
			if(_spellsMap.get(x) != null)
			{
				_spells[x] = new byte[_spellsMap.get(x).size()];
				for(int y=0;y < _spellsMap.get(x).size();y++)
					_spells[x][y] = _spellsMap.get(x).get(y);
			}
		}
	}
	
	/**
	 * get an array of number of spells per day at each spell caster class level
	 * 
	 * @param abilityScore the ability score value corresponding to the current spell slot
	 * @param classLevel the class level of the creature casting the spell
	 */
	public byte[] accessSpellsPerDay(int classLevel, int abilityScore)
	{
		// classLevel is 1-based. Unlike the single-slot overload, an out-of-range level throws
		// here.
		byte[] spellsPerDay = new byte[_spells[classLevel-1].length];
		for(int i=0;i < _spells[classLevel-1].length; i++)
			spellsPerDay[i] = accessSpellsPerDay(classLevel,i,abilityScore); 
				// factors in ability modifier per level
		return spellsPerDay;	
	}
	
	/**
	 * Find how many times a spell can be cast on a daily basis
	 * @param classLevel the class level of the creature casting the spell
	 * @param spellLevel spell level to check 
	 * @param abilityScore the ability score value corresponding to the current spell slot 
	 */
	public byte accessSpellsPerDay(int classLevel, int spellLevel, int abilityScore )
	{
		byte perDay;
		try {
			// A class or spell level outside the table counts as zero spells.
			perDay = _spells[classLevel-1][spellLevel];
		} catch (IndexOutOfBoundsException e) {
			return 0; // no spells per day at this class level
		}
		int bonus;
		if( perDay != CANNOT_CAST)
		{
			bonus = 0;
			try {
				// A failed rules call leaves the bonus at 0. The cast to byte wraps sums above
				// 127. For example, 3 base plus 1 bonus returns 4.
				bonus = (Integer) Rules.getInstance().invokeMethod("Rules.Spell.getBonusSpells", spellLevel, abilityScore);
			} catch (Exception e) { e.printStackTrace();}
			return (byte)(perDay +bonus);
		} else {
			// CANNOT_CAST slots return 0 and get no bonus, so callers never see -1 from here.
			return 0;
		}
	}
	
	/**
	 * Assigns spells prepared per day for each spell level that a creature can cast.
	 */
	
	public void assignSpellsPreparedForLevel(int classLevel, StringTokenizer spellsPrepared)
	{
		int i = 0;
		for(int x=0;x <_spellsPrepared.length;x++)
		{
			if(_spellsPreparedMap.get(x)==null)
				_spellsPreparedMap.put(x, new HashMap<Integer, Byte>());
			for(int y=0;y < _spellsPrepared[x].length;y++)
			{
				_spellsPreparedMap.get(x).put(y,_spellsPrepared[x][y]);
			}
		}
		while(spellsPrepared.hasMoreTokens())
		{
			String token = null;
			try {
				token = spellsPrepared.nextToken();
				if(token.equals("-")) {
					_spellsPreparedMap.get(classLevel-1).put(i++,CANNOT_CAST);
				} else {
					if(_spellsPreparedMap.containsKey(classLevel-1)) _spellsPreparedMap.get(classLevel-1).put(i++,Byte.parseByte(token));}
				/*This means that users don't have to manually specify -1 for 
				 * non-existent spell levels in their cfg file
				 */
			} catch (NumberFormatException nfe) {
				LoggingManager.warn(SpellsPerDay.class, "Invalid spells per day token: "+token);
				continue;
			} catch (Exception e) {
				LoggingManager.severe(SpellsPerDay.class, "Failed to parse spells per day", e);
				D20LF.Dlg.showError(Rules.getInstance().getAbstractApp().accessTabletop(),
						"Error loading creature class definitions. Please restart to correct this issue.");
				continue;
			} 
		}
		_spellsPrepared = new byte[_spellsPreparedMap.size()][];

		for(int x=0;x < (_spellsPreparedMap.size());x++)
		{
			if(_spellsPreparedMap.get(x) != null)
			{
				_spellsPrepared[x] = new byte[_spellsPreparedMap.get(x).size()];
				for(int y=0;y < _spellsPreparedMap.get(x).size();y++)
					_spellsPrepared[x][y] = _spellsPreparedMap.get(x).get(y);
			}
		}
	}
	
	/**
	 * get an array of number of spells prepared per day at each spell caster class level
	 * 
	 * @param abilityScore the ability score value corresponding to the current spell slot
	 * @param classLevel the class level of the creature casting the spell
	 */
	public byte[] accessSpellsPreparedPerDay(int classLevel, int abilityScore)
	{
		byte[] spellsPerDay = new byte[_spellsPrepared[classLevel-1].length];
		for(int i=0;i < _spellsPrepared[classLevel-1].length; i++)
			spellsPerDay[i] = accessSpellsPreparedPerDay(classLevel,i,abilityScore); // factors in ability modifier per level
		return spellsPerDay;
	}
	
	/**
	 * Returns how many times a spell can be prepared on a daily basis
	 * @param classLevel the class level of the creature casting the spell
	 * @param spellLevel spell level to check 
	 * @param abilityScore the ability score value corresponding to the current spell slot 
	 */
	public byte accessSpellsPreparedPerDay(int classLevel, int spellLevel, int abilityScore )
	{
		byte perDay;
		try {
			perDay = _spellsPrepared[classLevel-1][spellLevel];
		} catch (IndexOutOfBoundsException e) {
			return 0; // no spells per day at this class level
		}
		int bonus;
		if( perDay != CANNOT_CAST)
		{
			bonus = 0;
			try {
				bonus = (Integer) Rules.getInstance().invokeMethod("Rules.Spell.getBonusSpells", spellLevel, abilityScore);
			} catch (Exception e) { e.printStackTrace(); }
			return (byte)(perDay+bonus);
		} else {
			return 0;
		}
	}
	
	/**
	 * Assigns spells known for each spell level that a creature can cast.
	 */	
	public void assignSpellsKnownForLevel(int classLevel, StringTokenizer spellsKnown)
	{
		int i = 0;
		for(int x=0;x <_spellsKnown.length;x++)
		{
			if(_spellsKnownMap.get(x)==null)
				_spellsKnownMap.put(x, new HashMap<Integer, Byte>());
			for(int y=0;y < _spellsKnown[x].length;y++)
			{
				_spellsKnownMap.get(x).put(y,_spellsKnown[x][y]);
			}
		}
		while(spellsKnown.hasMoreTokens())
		{
			String token = null;
			try {
				token = spellsKnown.nextToken();
				if(token != null)
				{
					if(token.equals("-")) {
						_spellsKnownMap.get(classLevel-1).put(i++,CANNOT_CAST);
					} else 
						_spellsKnownMap.get(classLevel-1).put(i++,Byte.parseByte(token));
					/*This means that users don't have to manually specify -1 for 
					 * non-existent spell levels in their cfg file
					 */
				}
			} catch (NumberFormatException nfe) {
				LoggingManager.warn(SpellsPerDay.class, "Invalid spells per day token: "+token);
				continue;
			} catch (Exception e) {
				// Other failures are only logged, and only when verbose dispatch logging is
				// enabled; no dialog is shown.
				if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) LoggingManager.warn(SpellsPerDay.class, "Failed to parse spells per day due to "+token);
				continue;
			} 
		}
		_spellsKnown = new byte[_spellsKnownMap.size()][];
		
		for(int x=0;x < _spellsKnownMap.size();x++)
		{
			if(_spellsKnownMap.get(x) != null)
			{
				_spellsKnown[x] = new byte[_spellsKnownMap.get(x).size()];
				for(int y=0;y < _spellsKnownMap.get(x).size();y++)
					_spellsKnown[x][y] = _spellsKnownMap.get(x).get(y);
			}
		}
	}
	
	/**
	 * returns the number of spells known by level
	 * @param classLevel class level to check
 	 * @return byte[] array of spells known by level
	 */
	public byte[] accessSpellsKnown(int classLevel)
	{
		// The width comes from row 0 of the spells-per-day map, not the known table. For example,
		// a known row {4,2,0} with width 5 becomes {4,2,-1,-1,-1}.
		byte[] result = new byte[accessMaxSpellLevel()];
		byte[] spellsKnown = _spellsKnown[classLevel - 1];
		for(int i=0; i<result.length; i++)
		{
			// Both missing entries and zero are reported as -1.
			if( spellsKnown.length <= i ) result[i] = -1;
			else if (spellsKnown[i] == 0 ) result[i] = -1;
			else result[i] = spellsKnown[i];
		}
		return result;
	}
	
	/**
	 * Gets an array of number of spells known by level
	 * @return byte[] where each entry is the length of the spells known row for that class level
	 */
	public byte[] accessNumberOfSpellsKnownByLevel()
	{
		// Sized from _spells but filled from _spellsKnown. The constructor and assign methods keep
		// both tables at the same row count.
		byte[] knownByLevel = new byte[_spells.length];
		for(int i=0; i<_spellsKnown.length; i++)
		{
			knownByLevel[i] = (byte)_spellsKnown[i].length;
		}
		return knownByLevel;
	}
	
	/**
	 * Returns the number of spell levels defined for the first class level
	 * @return count of spell level entries
	 */
	public int accessMaxSpellLevel()
	{
		// This counts every slot key in the first row, including spell level 0.
		return _spellsMap.get(0).keySet().size();
	}
	
	/**
	 * Returns the spells map
	 * @return a HashMap variable of spells.
	 */
	public HashMap accessSpellsMap()
	{
		// This returns the live map, so changes show up in the next rebuild by
		// assignSpellsForLevel.
		return _spellsMap;
	}
}
