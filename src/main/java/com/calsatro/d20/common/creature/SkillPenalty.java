/*
 * Holds a skill penalty amount and a flag per ability ID saying whether that ability's modifier
 * applies. The constructor reads the STR, DEX and CON IDs and the ID list from Rules, falling back
 * to 0, 1, 2 and an empty ID list where the lookups fail. toString renders the amount with the
 * names of flagged abilities, also fetched from Rules.
 */
package com.calsatro.d20.common.creature;

import com.evrenix.common.ObjectCommon;
import com.calsatro.d20.common.Rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkillPenalty
implements Serializable {
	
	public static final String
		NO_SKILL_PENALTY = "No Skill penalty";
	
	private int _penalty;
	private boolean[] _abils;
	private byte STR = 0;
	private byte DEX = 1;
	private byte CON = 2;
	
	public SkillPenalty() {
		byte[] ids = new byte[0];
		try {
			STR = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.STR");
			DEX = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.DEX");
			CON = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.CON");
			ids = (byte[])Rules.getInstance().getFieldValue("Rules.Ability.IDS");
		} catch(Exception e) { e.printStackTrace(); }
		_penalty = 0;
		// One flag per ID in Rules, and at least enough for STR, DEX and CON, which start applicable.
		_abils = new boolean[Math.max(ids.length, Math.max(STR, Math.max(DEX, CON)) + 1)];
		_abils[STR] = true;
		_abils[DEX] = true;
		_abils[CON] = true;
	}
	
	public int getPenalty() {
		return _penalty;
	}
	
	public void setPenalty(int penalty) {
		_penalty = penalty;
	}
	
	/** @return {@code true} if a penalty is configured */
	public boolean hasPenalty(){
		return _penalty != 0;
	}
	
	public boolean[] getAbils() {
		return _abils;
	}
	
	public void setAbils(boolean[] abils) {
		_abils = abils;
	}
	
	/** Determine if a given ability modifier applies to this condition */
	public boolean applicable(byte abilityID){
		// Out-of-range IDs, possible after setAbils with a shorter array, give false instead of
		// throwing.
		if( abilityID < 0 || abilityID >= _abils.length ) {
			return false;
		}
		return _abils[abilityID];
	}
	
	@Override
	public String toString(){
		if( !hasPenalty() ) { return NO_SKILL_PENALTY; }
		
		StringBuilder msg = new StringBuilder();
		// Only positive amounts need a sign added; Integer.toString already gives a negative its
		// minus.
		if( _penalty > 0 ) {
			msg.append('+');
		}
		msg.append(Integer.toString(_penalty));
		List<String> abils = new ArrayList<String>();
		for( byte i = 0; i < _abils.length; i++ ) {
			if( _abils[i] ) {
				try {
					// A failing name lookup prints its trace and that ability is left out of the
					// list.
					abils.add((String)Rules.getInstance().invokeMethod("Rules.Ability.getName", new Object[]{Byte.valueOf(i)}));
				} catch(Exception e) { e.printStackTrace(); }
			}
		}
		if( !abils.isEmpty() ) {
			msg.append(' ').append(ObjectCommon.formatList(abils));
		}
		return msg.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if( o instanceof SkillPenalty ) {
			SkillPenalty other = (SkillPenalty)o;
			return _penalty == other._penalty && Arrays.equals(_abils, other._abils);
		}
		return false;
	}
	
}
