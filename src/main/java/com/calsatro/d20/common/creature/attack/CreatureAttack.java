/*
 * Models one creature attack as a serializable feature: to-hit modifier, damage list, abilities
 * used for hit and damage, critical range and multiplier, range, ammunition and style. The
 * constructor builds a one-damage bash "slam" with melee abilities, and it first refreshes the
 * shared static ability codes from Rules. A type object is not stored; assumeType and the setTo
 * methods turn it into the two ability indexes. resolveAttackModifier and resolveDamageModifier
 * read those indexes into a creature's ability modifier. The to-hit short and its
 * ValueOrExpression are kept in step, and range, range text and ammo take no part in equals or
 * hashCode.
 */
package com.calsatro.d20.common.creature.attack;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.evrenix.common.ObjectCommon;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class CreatureAttack	extends Feature implements Named, Serializable
{
	/**
	 * Numeric form of the to-hit modifier; setToHit(ValueOrExpression) refills it by narrowing
	 * getValue to a short.
	 */
	private short _toHit;
	private ArrayList<CreatureAttackDamage> _damages;
	private CreatureAttackType _type;
	/**
	 * Ability codes as Rules defines them; the value NONE means no ability modifier applies.
	 */
	private byte _abilityToHit, _abilityToDamage;
	/**
	 * Default to 20 and 2; setCritMinThreat keeps the threat within 1..20, while any multiplier is
	 * accepted.
	 */
	private byte _critMinThreat, _critMultiplier;
	private boolean _isAttackCascading;
	private CreatureAttackStyle _style;
	/**
	 * Five flags by default, indexed directly by id, so with that array an id outside 0..4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean[] _groups;
	private byte _defense;
	/**
	 * The to-hit modifier as a number or formula. Attacks saved before it existed keep their
	 * number in _toHit, read into this on first use.
	 */
	private ValueOrExpression _toHitValue;
	/**
	 * Range step picked from a list: 0 for the first step (5 feet, the reach of a melee attack).
	 */
	private int _range;
	/**
	 * Range typed by the user; wins over the picked step when not blank.
	 */
	private String _rangeText;
	/**
	 * Index of the ammunition chosen for the attack, 0 for none.
	 */
	private byte _ammo;
	
	// Defaults, replaced by the values from Rules when an attack is created
	private static byte NONE = 127;
	/**
	 * These are static, so every constructor call overwrites them for all attacks, and the setTo
	 * methods read them at call time.
	 */
	private static byte STR = 0;
	private static byte DEX = 1;//TODO Refactor values
	
	public CreatureAttack() {
		
		name = "slam";
		this.featureType = "Attack";
		
		_toHit = 0;
		
		// The default damage is a single entry with the bash quality.
		CreatureAttackDamage damage = new CreatureAttackDamage();
		damage.addQuality(new CreatureAttackQuality_Bash());
		_damages = new ArrayList<>();
		_damages.add(damage);
		
		// Stays null here; setType also leaves it null, because the ability indexes carry the type
		// instead.
		_type = null;
		
		_critMinThreat = 20;
		_critMultiplier = 2;
		
		_isAttackCascading = false;
		
		_style = new CreatureAttackStyle_1Hand();
		_groups = new boolean[5];
		_defense = 0;
		// This must run before setToMelee so that the melee indexes get the Rules codes. On any
		// failure, including a value that is not a Byte, the trace is printed and the unassigned
		// codes keep their earlier values, for example STR stays 0 on first use.
		try {
			NONE = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.NONE");
			STR = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.STR");
			DEX = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX");
		}catch(Exception e){
			e.printStackTrace();
		}
		setToMelee();
	}
	
	public CreatureAttack makeCopy() {
		// The copy goes through serialization, so every object reachable from this attack must be
		// serializable for it to succeed.
		return (CreatureAttack)ObjectLibrary.deepCloneUsingSerialization(this);
	}
	
	public void setName( String name ) { this.name = name; }
	
	@Override
	public String getName() { return name; }
	
	/**
	 * Sets both forms at once, so getToHit returns the new number without waiting for the lazy
	 * fill.
	 */
	public void setToHit( short toHit ) {
		_toHit = toHit;
		_toHitValue = new ValueOrExpression( Short.valueOf( toHit ) );
	}

	/**
	 * Takes a copy, so later changes to the given value do not reach this attack.
	 */
	public void setToHit( ValueOrExpression toHit ) {
		// A null argument still yields a ValueOrExpression, built from null, so the field is never
		// left null by this setter.
		_toHitValue = new ValueOrExpression( null == toHit ? null : toHit.getValueOrExpression() );
		// The value is narrowed to short, so for example 40000 is stored as -25536.
		_toHit = (short) _toHitValue.getValue();
	}
	
	/**
	 * The live to-hit modifier; changing it changes the attack.
	 */
	public ValueOrExpression getToHit() {
		// This lazy fill covers attacks that hold only the short. The object it creates is then
		// returned live, and edits made through it are not copied back into _toHit.
		if ( null == _toHitValue )
			_toHitValue = new ValueOrExpression( Short.valueOf( _toHit ) );
		return _toHitValue;
	}

	/**
	 * The sum of the attack's own to-hit modifiers (ability, size and BAB come on top). A formula
	 * counts as 0 until it is evaluated.
	 */
	public int getTotalToHitModifiers() {
		return getToHit().getValue();
	}

	/**
	 * The picked range step: 0 is the first step (5 feet, 2 meters or 1 unit).
	 */
	public int getRange() { return _range; }

	public void setRange( int range ) {
		// Clearing the typed text makes the picked step show in getFormattedRange.
		_range = range;
		_rangeText = null;
	}

	public String getRangeText() { return null == _rangeText ? "" : _rangeText; }

	public void setRangeText( String rangeText ) {
		_rangeText = rangeText;
	}

	/**
	 * The typed range, else the picked step in the app's units ("30'", "12m"), else "".
	 */
	public String getFormattedRange() {
		// Text made only of whitespace counts as blank, so the picked step is used instead.
		if ( null != _rangeText && !_rangeText.trim().isEmpty() )
			return _rangeText.trim();
		String units = "feet";
		try {
			units = Rules.getInstance().getAbstractApp().accessUnits();
		} catch ( Exception e ) {
			// no app: feet
		}
		// The index is zero-based, so for example _range 3 gives step 4, which prints "20'" in
		// feet, "8m" in meters, or "4" under any other unit name.
		int step = _range + 1;
		if ( "meters".equalsIgnoreCase( units ) )
			return ( step * 2 ) + "m";
		if ( "feet".equalsIgnoreCase( units ) )
			return ( step * 5 ) + "'";
		return Integer.toString( step );
	}

	public byte getAmmo() { return _ammo; }

	public void setAmmo( byte ammo ) { _ammo = ammo; }
	
	/**
	 * Stores the given list itself, and getDamages returns the same live list.
	 */
	public void setDamages( ArrayList<CreatureAttackDamage> damages ) { _damages = damages; }
	
	public ArrayList<CreatureAttackDamage> getDamages() { return _damages; }
	
	public String formatDamageDescription()
	{
		return CreatureAttackDamage.formatDamageDescription( _damages );
	}
	
	/**
	 * When the hit ability is NONE the result is 0 and the creature is not consulted.
	 */
	public int resolveAttackModifier( CreatureTemplate creature ) {
	
		if (_abilityToHit == NONE)
			return 0;
		
		return creature.accessAbilityScoreMod( _abilityToHit );
	}

	public int resolveDamageModifier( CreatureTemplate creature ) {
		
		if ( _abilityToDamage == NONE)
			return 0;
		
		return creature.accessAbilityScoreMod( _abilityToDamage );
	}
	
	/**
	 * A null or unrecognised type matches no branch and leaves both ability indexes unchanged.
	 */
	public void assumeType(CreatureAttackType type) {
		if( type instanceof CreatureAttackType_Melee )
			setToMelee();
		else if( type instanceof CreatureAttackType_Range )
			setToRange();
		else if( type instanceof CreatureAttackType_Thrown)
			setToThrown();
		else if( type instanceof CreatureAttackType_Finesse)
			setToFinesse();
		// TODO: needs to support premade classes
	}
	
	@Deprecated
	public void setType( CreatureAttackType type ) { assumeType( type ); _type = null; }
	
	@Deprecated
	public CreatureAttackType getType() { return _type; }
	
	/**
	 * Rejects thresholds outside 1..20; for example 19 means a roll of 19 or 20 threatens a
	 * critical.
	 */
	public void setCritMinThreat( byte threat ) {
		if (threat > 20)
			throw new IllegalArgumentException("Threat must be <= 20");
		if (threat < 1)
			throw new IllegalArgumentException("Threat must be >= 1");
		_critMinThreat = threat;
	}
	
	public byte getCritMinThreat() { return _critMinThreat; }
	
	public void setCritMultiplier( byte multiplier ) { _critMultiplier = multiplier; }

	public byte getCritMultiplier() { return _critMultiplier; }
	
	public void setAttackCascading( boolean cascading )
	{ _isAttackCascading = cascading; }
	
	public boolean isAttackCascading() { return _isAttackCascading; }
	
	public void setStyle( CreatureAttackStyle style )
	{ _style = style; }

	public CreatureAttackStyle getStyle()
	{ return _style; }
	
	@Deprecated
	public boolean isInGroup( int id )
	{ return _groups[id]; }
	
	@Deprecated
	public void setInGroup( int id, boolean inGroup )
	{ _groups[id] = inGroup; }
	
	@Deprecated
	public void setGroups( boolean[] groups )
	{ _groups = groups; }
	
	@Deprecated
	public boolean[] getGroups()
	{ return _groups; }

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(name);
		buffer.append("; ").append( formatDamageDescription() );
		return new String(buffer);
	}
	
	public String formatCritDescription()
	{
		boolean showThreat = _critMinThreat != 20;
		boolean showMultiplier = _critMultiplier != 2;

		String txtThreat = Byte.toString( _critMinThreat ) + "-20";
		String txtMultiplier = "x" + Byte.toString( _critMultiplier );
		// A multiplier of 1 is shown as "Max" rather than "x1".
		if( txtMultiplier.equalsIgnoreCase( "x1" ) ) txtMultiplier = "Max";
		
		// Examples: 18 and 3 give "18-20x3", 19 and 2 give "19-20", 20 and 3 give "x3", and the
		// defaults 20 and 2 give "x2".
		if( showThreat && showMultiplier )
			return txtThreat + txtMultiplier;
		else if( showThreat )
			return txtThreat;
		else if( showMultiplier )
			return txtMultiplier;
		else if( !showThreat )
			return txtMultiplier;

		return "";
	}
	
	public void setToMelee() {
		_abilityToHit = STR;
		_abilityToDamage = STR;
	}
	
	
	/**
	 * Ranged attacks add no ability to damage.
	 */
	public void setToRange() {
		_abilityToHit = DEX;
		_abilityToDamage = NONE;
	}
	
	/**
	 * Thrown and finesse attacks set the same pair: DEX to hit and STR to damage.
	 */
	public void setToThrown() {
		_abilityToHit = DEX;
		_abilityToDamage = STR;
	}
	
	public void setToFinesse() {
		_abilityToHit = DEX;
		_abilityToDamage = STR;
	}

	/**
	 * Builds "hit/damage" from the ability names that Rules provides, with "-" on either side that
	 * is NONE.
	 */
	public String formatAbilityMod() {
		
		String abilityToHit = "STR";
		String abilityToDMG = "STR";
		try {
			// The names are looked up even for NONE and then ignored. If the first call fails,
			// both names stay "STR"; if only the second fails, only the damage name stays "STR".
			abilityToHit = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", new Object[]{_abilityToHit});
			abilityToDMG = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", new Object[]{_abilityToDamage}); 
		}catch(Exception e){
			e.printStackTrace();
		}
		StringBuilder msg = new StringBuilder();
		if (_abilityToHit != NONE)
			msg.append(abilityToHit);
		else
			msg.append('-');
		msg.append('/');
		
		if (_abilityToDamage != NONE)
			msg.append(abilityToDMG);
		else
			msg.append('-');
		
		return msg.toString();
	}
	
	//TODO Use an enum to ability and toHit/Damage
	public byte getAbilityToDamage() {
		return _abilityToDamage;
	}

	public byte getAbilityToHit() {
		return _abilityToHit;
	}

	public void setAbilityToDamage(byte abilityToDamage) {
		this._abilityToDamage = abilityToDamage;
	}

	public void setAbilityToHit(byte abilityToHit) {
		this._abilityToHit = abilityToHit;
	}

	public byte getDefense() {
		return _defense;
	}

	public void setDefense(byte defense) {
		this._defense = defense;
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares the same fields that hashCode mixes, reading the to-hit through getToHit so
		// that an attack holding only the short still compares its modifier.
		if( o instanceof CreatureAttack )
		{
			CreatureAttack other = (CreatureAttack)o;
			return
			(
				_abilityToDamage == other._abilityToDamage &&           // byte
				_abilityToHit == other._abilityToHit &&                 // byte
				_critMinThreat == other._critMinThreat &&               // byte
				_critMultiplier == other._critMultiplier &&             // byte
				_damages.equals( other._damages ) &&                    // ArrayList<CreatureAttackDamage>
				_defense == other._defense &&                           // byte
				Arrays.equals( _groups, other._groups ) &&              // boolean[]
				_isAttackCascading == other.isAttackCascading() &&      // boolean
				name.equals( other.name ) &&                            // String
				_style.equals( other._style ) &&                        // CreatureAttackStyle
				getToHit().equals( other.getToHit() ) &&                // ValueOrExpression
				ObjectCommon.safeEquals( _type, other._type )           // CreatureAttackType
			);
		}

		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the usual multiply-by-31 chain over the fields that equals checks, so attacks that
		// are equal also get equal hashes.
		int result = name.hashCode();
		result = 31 * result + getToHit().hashCode();
		result = 31 * result + _damages.hashCode();
		result = 31 * result + (_type != null ? _type.hashCode() : 0);
		result = 31 * result + _abilityToHit;
		result = 31 * result + _abilityToDamage;
		result = 31 * result + _critMinThreat;
		result = 31 * result + _critMultiplier;
		result = 31 * result + (_isAttackCascading ? 1 : 0);
		result = 31 * result + _style.hashCode();
		result = 31 * result + Arrays.hashCode(_groups);
		result = 31 * result + _defense;

		return result;
	}
}
