/*
 * Keeps a creature template's special abilities in one list, re-sorted after each add or rename,
 * and rejects a duplicate on add or a name clash on modify with a NameCollisionException. Delete,
 * modify and use look abilities up by exact name, while filtering and per-mode reset go by use
 * mode. All list methods are synchronized except the deprecated serialization accessors.
 */
package com.calsatro.d20.common.creature;

import com.lorbenix.common.control.exception.NameCollisionException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public final class CreatureTemplate_Abilities implements Serializable{
	
	private ArrayList<SpecialAbility> _abilities;
	
	/**
	 * A collision on the default ability is only logged, so construction never fails on it.
	 */
	public CreatureTemplate_Abilities(){
		_abilities = new ArrayList<SpecialAbility>(2);
		try {
			addAbility(new SpecialAbility("spontaneous ability"));
		} catch (NameCollisionException nce){
			LoggingManager.severe(CreatureTemplate_Abilities.class, "Failed to add default ability");
		}
	}
	
	public synchronized int countAbilities(){
		return _abilities.size();
	}
	
	/**
	 * Duplicates are judged by SpecialAbility.equals through contains.
	 */
	public synchronized void addAbility(SpecialAbility ability) throws NameCollisionException{
		if(_abilities.contains(ability))
			throw new NameCollisionException(ability.getName());
		_abilities.add(ability);
		Collections.sort(_abilities);
	}
	
	public synchronized boolean hasAbility(SpecialAbility ability){
		return _abilities.contains(ability);
	}



	public synchronized void deleteAbility(String name){
		int num = _abilities.size();
		// Only the first exact-name match is removed; with none, a warning is logged and the list
		// is unchanged.
		for(int i=0; i<num; i++){
			SpecialAbility match = _abilities.get(i);
			if(match.getName().equals(name)){
				_abilities.remove(i);
				return;
			}//end if
		}//next i
		LoggingManager.warn(CreatureTemplate_Abilities.class, "Ignored attempt to delete nonexistent ability: "+name);
	}
	
	public synchronized void modifyAbility(String originalName, SpecialAbility ability) throws NameCollisionException{
		int num = _abilities.size();
		for(int i=0; i<num; i++){
			SpecialAbility match = _abilities.get(i);
			String matchName = match.getName();
			if(matchName.equals(originalName)){
				String desiredName = ability.getName();
					
				//Check if this new name will collide
				for(int j=0; j<num; j++)
					if(j!=i){
						SpecialAbility squatter = _abilities.get(j);
						if(desiredName.equals(squatter.getName()))
							throw new NameCollisionException(desiredName);
					}//end if and next j
					
				// The replacement keeps the original slot; an unchanged name skips re-sorting.
				_abilities.set(i, ability);
				if(!originalName.equals(ability.getName()))//If name is being changed, reposition automatically
					Collections.sort(_abilities);
				return;
			}//end if
		}//next i

		// No ability had originalName, so the replacement is added instead, and addAbility may
		// still throw if an equal ability is present.
		LoggingManager.warn(CreatureTemplate_Abilities.class, "Failed to modify so add ability: "+ability.getName());
		addAbility(ability);
	}
	
	public synchronized SpecialAbility useAbility(String name){
		int num = _abilities.size();
		for(int i=0; i<num; i++){
			SpecialAbility match = _abilities.get(i);
			if(match.getName().equals(name)){
				// Mode 0 leaves the count alone; any other mode lowers uses remaining by one, e.g.
				// 3 to 2. Null is returned when no name matches.
				if(match.getUseMode()!=0)
					match.setUsesRemain((short)(match.getUsesRemain()-1));
				return match;
			}//end if
		}//next i
		
		return null;
	}
	
	/**
	 * Returns a new list, though the abilities in it are the stored ones, so resetting them
	 * changes this template.
	 */
	public synchronized ArrayList<SpecialAbility> accessAbilities(short type){
		ArrayList<SpecialAbility> matches = new ArrayList<SpecialAbility>();
		for(SpecialAbility ability : _abilities){
			if(ability.getUseMode()==type)
				matches.add(ability);
		}
		return matches;
	}
	
	public synchronized void resetAll(){
		for(SpecialAbility ability : _abilities)
			ability.reset();
	}
	
	public synchronized void reset(short type){
		ArrayList<SpecialAbility> matches = accessAbilities(type);
		for(SpecialAbility ability : matches)
			ability.reset();
	}


	
	/** @deprecated Method must be called for deserialization only */
	@Deprecated
	public void setAbilities(ArrayList<SpecialAbility> abilities){
		// Stores the given list itself, with no duplicate check or sort.
		_abilities = abilities;
	}
	
	/** @deprecated Method must be called for serialization only */
	@Deprecated
	public ArrayList<SpecialAbility> getAbilities(){
		return _abilities;
	}
}
