/*
 * Holds one damage component of a creature attack: a dice spec, a set of quality names, a set of
 * feature names and the damage numbers from the last roll. rollRawDamage takes a preset value or
 * rolls the dice, then adds critical damage by a branch chosen from the qualities, logs a trace
 * and appends it to the shared _rolls buffer. Rules decisions such as whether a quality is burst
 * or physical, and ct_rules critical damage, are delegated by method-name string to
 * Rules.invokeMethod. Quality lookups go through the case-tolerant hasQuality, and the formatting
 * methods turn dice, qualities and features into display text.
 */
package com.calsatro.d20.common.creature.attack;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CreatureAttackDamage implements Serializable {

	private static final long serialVersionUID = 2310301705527904181L;

	/**
	 * Quality names in insertion order. getAttackQualities and the getQualities view both work on
	 * this same set, so changes made through them land here.
	 */
	private LinkedHashSet<String> attackQualities = new LinkedHashSet<String>();
	
	private LinkedHashSet<String> attackFeatures = new LinkedHashSet<String>();

	private Dice _dice;
	/**
	 * Damage from the last rollRawDamage, before the at-least-1 rule is applied.
	 */
	private int _naturalDamage;
	/**
	 * This and _reducedByER are only used here by equals and hashCode.
	 */
	private int _reducedByDR;
	private int _reducedByER;
	/**
	 * Set to the raw damage at the end of rollRawDamage, and overwritten by assignFinalDamage.
	 */
	private int _finalDamage;
	
	private boolean _isEnabled;
	/**
	 * Trace of every roll. This class only appends to it, and getRolls hands out this same buffer.
	 */
	private StringBuffer _rolls;
	
	// expression value for the base roll material of the attack
	private ValueOrExpression equation;

	/**
	 * Default damage is one six-sided die, enabled, with an empty equation and an empty trace.
	 */
	public CreatureAttackDamage() {
		_dice = new Dice(1, 6);
		_naturalDamage = 0;
		_finalDamage = 0;
		_reducedByDR = 0;
		_reducedByER = 0;
		_isEnabled = true;
		_rolls = new StringBuffer("");
		equation = new ValueOrExpression();
	}

    
    public List<String> getQualitiesAsStrings() {
        // Copy of the qualities without the marker names ct_dice, sf_dice and ct_rules. It is used
        // for the bracketed part of the roll trace and as the list passed to the ct_rules critical
        // call.
        List<String> retv = new ArrayList<String>(attackQualities);
        while(retv.contains("ct_dice")) retv.remove("ct_dice");
        while(retv.contains("sf_dice")) retv.remove("sf_dice");
        while(retv.contains("ct_rules")) retv.remove("ct_rules");
        return retv;
    }

	public List<String> getFeaturesAsString() {
	    List<String> retv = new ArrayList<String>(attackFeatures);
        return retv;
    }
	
	public void assignFinalDamage(int finalDamage){
		_finalDamage = finalDamage;
	}
	
	public int accessFinalDamage(){
		return _finalDamage;
	}
	
	public void assignEnabled(boolean enabled){
		_isEnabled = enabled;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	public void setDice(Dice dice)
	{
		_dice = dice;
	}

	public Dice getDice()
	{
		return _dice;
	}
	
	public StringBuffer getRolls() {
		return _rolls;
	}
	
	/**
	 * True if the rules call returns true for any quality. A call that throws is logged, and the
	 * next quality is tried. An empty set gives false.
	 */
	public boolean isBurstQuality(){
		
		for(String q : attackQualities){
			try {	
					if ((Boolean) Rules.getInstance().invokeMethod("Rules.ATTACK_QUALITIES.isBurst", q)) return true;
			} catch (Exception e) {
				LoggingManager.getInstance().warn(CreatureAttackDamage.class, e.getMessage());
			}
		}
		
		return false;
	}
	
	public boolean isPhysical(){

		// Each quality is asked in turn, and the loop stops at the first true. A quality whose
		// call throws is logged and leaves physical false, because any earlier true has already
		// ended the loop. An empty set gives false.
		boolean physical=false;
		
        for(String q : attackQualities){

            try {	
            	physical=(Boolean) Rules.getInstance().invokeMethod("Rules.ATTACK_QUALITIES.isPhysical", q);
            } catch (Exception e) {
				LoggingManager.getInstance().warn(CreatureAttackDamage.class, e.getMessage());
			}
            
            //kick out if there's a vote
            if(physical) break;
		}
		
		return physical;
	}
	
	public int rollRawDamage(ResolvedCreatureAttack rcAttack) {
		// -127 is the sentinel that makes the overload roll the dice instead of using a preset
		// value.
		return rollRawDamage(rcAttack, -127);
	}
	
	/**
	 * Damage for one hit, traced with the base 1d8 getting a x3 critical and no qualities. The
	 * base roll is 5. The empty-quality branch adds two more rolls, 3 and 7, giving 15. The trace
	 * is the dice text followed by " x3 [Base] (5 + 3 + 7)". Any total below 1 becomes 1 unless
	 * the dice have zero count or sides. Both raw and final damage end as the result.
	 */
	public int rollRawDamage(ResolvedCreatureAttack rcAttack, int value) {
		boolean noDamage = false;
		
		DeclaredCreatureAttack dcAttack = rcAttack.getAttack();
		
		CreatureAttack cAttack = dcAttack.getAttack();

		// -127 means no preset value: roll the dice
		if(value==-127) {
			_naturalDamage = _dice.simpleRoll();
		} else {
			_naturalDamage = value;
		}
		
		boolean isCrit = rcAttack.isCrit();
		// The multiplier sets how many extra rolls a critical makes (multiplier minus one), except
		// in the max-damage and burst cases at multiplier 1.
		int critMultiplier = cAttack.getCritMultiplier();
		
		int additionalDamage = 0;
		StringBuffer msg = new StringBuffer(getDice().toString());

		//qualities
		if (isCrit) {
			
			// The " xN" marker is shown only for physical, unqualified or sf_dice damage.
			if (isPhysical() || attackQualities.isEmpty()||hasQuality("sf_dice"))
                msg.append(" x").append(critMultiplier);
								
		}
		
		if(getQualitiesAsStrings().size() == 0) {
			msg.append(" [Base]");
		} else {
			msg.append(" ").append(getQualitiesAsStrings());
		}
		
		msg.append(" (").append(_naturalDamage);

		// This returns 0 before the trace is appended and before _finalDamage is set, so
		// _finalDamage keeps its previous value.
		if(!isCrit && hasQuality("Critical")) {
			/**
			 * Critical-only qualities deal no damage on a normal hit.
			 */
			msg = new StringBuffer(" ");
			_naturalDamage = 0;
			noDamage = true;
			return _naturalDamage;
		}
		else {
			if(isCrit) {
				// ct_dice makes multiplier minus one extra rolls with the same count and sides and
				// no modifier. Dice with zero count or zero sides add 0 per step. For example, x3
				// on 2d6 makes two extra 2d6 rolls.
				if(hasQuality("ct_dice")) {
					msg.append(" + ");
					for (int i = 1; i < critMultiplier; i++) {
						
						if(i != 1) {
							msg.append(" + ");
						}
						Dice d;
						if(_dice.getNum() == 0 || _dice.getSides() == 0) {
							additionalDamage = 0;
						} else {
							// extra critical dice are rolled without the modifier
							d = new Dice(_dice.getNum(), _dice.getSides(), 0);
							additionalDamage = d.simpleRoll();
						}
						msg.append(additionalDamage);
						_naturalDamage += additionalDamage;
					}
				} else if(hasQuality("sf_dice")) {
					// The same as ct_dice, but the extra rolls keep the dice modifier.
					msg.append(" + ");
					for (int i = 1; i < critMultiplier; i++) {
						
						if(i != 1) {
							msg.append(" + ");
						}
						Dice d;
						if(_dice.getNum() == 0 || _dice.getSides() == 0) {
							additionalDamage = 0;
						} else {
							// extra critical dice are rolled with the modifier
							d = new Dice(_dice.getNum(), _dice.getSides(), _dice.getMod());
							additionalDamage = d.simpleRoll();
						}
						msg.append(additionalDamage);
						_naturalDamage += additionalDamage;
					}
				
				} else if(hasQuality("ct_rules")) {
				    
				    // If the rules call throws, the map stays empty and the damage and trace are
				    // left as they were. Otherwise its "msg" and "naturalDamage" entries replace
				    // both.
				    HashMap<String, Object> retv = new HashMap<String, Object>();
				    try {
				        ArrayList<String> qualitiesAsStrings = new ArrayList<String>( getQualitiesAsStrings() );
				        // isCrit is always true inside this branch, so the rules method always
				        // receives the "isCrit" marker in its quality list.
				        if(isCrit) qualitiesAsStrings.add("isCrit");
				        retv = (HashMap<String, Object>) Rules.getInstance().invokeMethod("Rules.Attack.resolveCriticalDamage",
												                                            msg,
												                                            critMultiplier,
												                                            _dice,
												                                            _naturalDamage,
												                                            qualitiesAsStrings);
				    }
				    catch(Exception e) {
						e.printStackTrace();
				    }
				    
				    if(!retv.isEmpty()) {
				        msg = (StringBuffer) retv.get("msg");
				        _naturalDamage = (Integer) retv.get("naturalDamage");
				    }
				}
				else if(attackQualities.isEmpty()) {
					//normal base weapon
					msg.append(" + ");
					// At multiplier 1 a critical adds the dice's maximum, num * sides + mod. For
					// example, 2d6+3 adds 15.
					if(critMultiplier == 1) {
						additionalDamage = _dice.getNum() * _dice.getSides() + _dice.getMod();
						msg.append(additionalDamage);
						_naturalDamage += additionalDamage;
					}else{	
						// Otherwise multiplier minus one full extra rolls of the same dice are
						// added.
						for (int i = 1; i < critMultiplier; i++) {
							
							if(i != 1) {
								msg.append(" + ");
							}
							additionalDamage = _dice.simpleRoll(); //This should take num, sides, and mod into effect.
							msg.append(additionalDamage);
							_naturalDamage += additionalDamage;
						}
					}
				} else {
					// Physical qualities follow the base-weapon scheme, unless the damage also
					// carries Sneak or Critical.
					if(isPhysical() && !hasQuality("Sneak") && !hasQuality("Critical")) {
						//weapon with base physical qualities
						msg.append(" + ");
						if(critMultiplier == 1) {
							additionalDamage = _dice.getNum() * _dice.getSides() + _dice.getMod();
							msg.append(additionalDamage);
							_naturalDamage += additionalDamage;
						}else{	
							for (int i = 1; i < critMultiplier; i++) {
								
								if(i != 1) {
									msg.append(" + ");
								}
								additionalDamage = _dice.simpleRoll(); //This should take num, sides, and mod into effect.
								msg.append(additionalDamage);
								_naturalDamage += additionalDamage;
							}
						}
					} else if(hasQuality("Burst") && isBurstQuality()) {
						//burst quality
						msg.append(" + ");
						Dice d = new Dice(1, 10, 0);
						if(critMultiplier == 1){
							additionalDamage = Dice.roll(d);
							msg.append(additionalDamage);
							_naturalDamage += additionalDamage;
						}else{
							for (int i = 1; i < critMultiplier; i++) {
								
								if(i != 1) {
									msg.append(" + ");
								}
								additionalDamage = Dice.roll(d);
								msg.append(additionalDamage);
								msg.append("(").append(d.toString()).append(")");
								_naturalDamage += additionalDamage;
							}
						}
					} else {
					    /**
					     * Other qualities add no critical damage.
					     */
					}
				}
			}
		}
		
		msg.append(")");

		LoggingManager.info(CreatureAttackDamage.class,  msg.toString());
		_rolls.append(msg);
		
		// guarantee at least 1 damage
		if(_naturalDamage < 1) {	
			if(_dice.getNum() == 0 || _dice.getSides() == 0 || noDamage) {
				_naturalDamage = 0;
			} else {
				_naturalDamage = 1;	
			}
		}
				
		dcAttack.getTarget();
		
		// we assign the straight damage here.
		_finalDamage = _naturalDamage;
		return _finalDamage;
	}

	public int getRawDamage() {
		return _naturalDamage;
	}

	public boolean hasQuality(String quality) {	
		// This matches the exact, all-lower and all-upper spellings. A stored "Burst" is found by
		// hasQuality("Burst") but not by hasQuality("burst"), which checks only "burst" and
		// "BURST".
		return attackQualities.contains(quality) || attackQualities.contains(quality.toLowerCase()) || attackQualities.contains(quality.toUpperCase());
	}

	public void addQuality(String quality) {
		attackQualities.add(quality);
	}

	public boolean hasQuality(CreatureAttackQuality quality) {
		// A null quality gives false rather than an exception.
		return null != quality && hasQuality(quality.declareName());
	}

	public void addQuality(CreatureAttackQuality quality) {
		if (null != quality)
			addQuality(quality.declareName());
	}

	/**
	 * The qualities as quality objects. The set is a live view: adding or removing through it
	 * changes this damage's quality names.
	 */
	public Set<CreatureAttackQuality> getQualities() {
		// Each call builds a new view object. The iterator wraps every name in a fresh
		// CreatureAttackQuality_Named, so the objects it returns are new each time.
		return new AbstractSet<CreatureAttackQuality>() {
			@Override
			public Iterator<CreatureAttackQuality> iterator() {
				final Iterator<String> names = attackQualities.iterator();
				return new Iterator<CreatureAttackQuality>() {
					public boolean hasNext() {
						return names.hasNext();
					}

					public CreatureAttackQuality next() {
						return new CreatureAttackQuality_Named(names.next());
					}

					public void remove() {
						names.remove();
					}
				};
			}

			@Override
			public int size() {
				return attackQualities.size();
			}

			@Override
			public boolean contains(Object o) {
				// Membership uses the case-tolerant hasQuality, not the set's exact-string lookup.
				return o instanceof CreatureAttackQuality && hasQuality((CreatureAttackQuality) o);
			}

			@Override
			public boolean add(CreatureAttackQuality quality) {
				// The declared name is stored as given, with no case normalisation.
				return attackQualities.add(quality.declareName());
			}

			@Override
			public boolean remove(Object o) {
				if (!(o instanceof CreatureAttackQuality))
					return false;
				String name = ((CreatureAttackQuality) o).declareName();
				// The exact, lower-case and upper-case spellings are all removed. The result is
				// true if any of them was present.
				boolean removed = attackQualities.remove(name);
				removed |= attackQualities.remove(name.toLowerCase());
				removed |= attackQualities.remove(name.toUpperCase());
				return removed;
			}
		};
	}
	
	/**
	 * Only the exact and lower-case spellings are removed here, unlike the view's remove, which
	 * also removes the upper-case one.
	 */
	public void removeQuality(String quality){
	    attackQualities.remove(quality);
	    attackQualities.remove(quality.toLowerCase());
	}

	public LinkedHashSet<String> getAttackQualities() {
		return attackQualities;
	}

	public LinkedHashSet<String> getAttackFeatures() {
		return attackFeatures;
	}

	public String formatDescription() {
		// Builds the dice text, a space, then formatQualities.
		StringBuffer desc = new StringBuffer(_dice.toString());
		desc.append(" ").append(formatQualities());

		return desc.toString();
	}

	/**
	 * Qualities are joined with " and ", skipping any name whose third character is "_", such as
	 * ct_dice. Features follow in parentheses, separated by commas. For qualities [Fire, ct_dice]
	 * and features [magic], the result is "Fire (magic)".
	 */
	public String formatQualities() {
        StringBuilder msg = new StringBuilder();
        
        int i = 0;
		for(String quality:attackQualities){
            if( quality.length()>=3 )
            {
                String runPrefix = quality.substring(2, 3);
                if( runPrefix.toLowerCase().equals("_")) continue;
            }
			// i counts only written qualities, so a skipped first name does not leave a leading "
			// and ".
			if(i!=0) msg.append(" and ");
			msg.append(quality);
			
			i++;
		}
		
		i=0;
		
		if(!attackFeatures.isEmpty()){
			msg.append(" (");
			for(String feature:attackFeatures){
				if(i!=0) msg.append(", ");
				msg.append(feature);				
				i++;
			}			
			msg.append(")");
		}
		
		return msg.toString();
	}

    /**
     * @return the equation
     */
    public ValueOrExpression getEquation() {
        return equation;
    }


    /**
     * @param equation the equation to set
     */
    public void setEquation(ValueOrExpression equation) {
        this.equation = equation;
    }


    @Override
	public String toString() {
		return formatDescription();
	}

	public static String formatDamageDescription(Collection<CreatureAttackDamage> damages) {
		// Descriptions are joined with " plus ". An empty collection gives "".
		StringBuffer desc = new StringBuffer();

		Iterator<CreatureAttackDamage> i = damages.iterator();
		while (i.hasNext()) {
			CreatureAttackDamage damage = i.next();

			desc.append(damage.formatDescription());

			if (i.hasNext()) {
				desc.append(" plus ");
			}
		}

		return desc.toString();
	}

	public CreatureAttackDamage makeCopy() {
		// The copy is made through the serialization-based deep clone.
		return (CreatureAttackDamage) ObjectLibrary.deepCloneUsingSerialization(this);
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof CreatureAttackDamage) {
			final CreatureAttackDamage other = (CreatureAttackDamage) o;
			// Features, the roll trace and the equation are not compared.
			return _dice.equals(other._dice) && (_finalDamage == other._finalDamage) && (_isEnabled == other._isEnabled)
					&& (_naturalDamage == other._naturalDamage) && (attackQualities.equals(other.attackQualities))
					&& (_reducedByDR == other._reducedByDR) && (_reducedByER == other._reducedByER);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// _dice is left out of the hash, which still agrees with equals because equal objects
		// share every field that is hashed.
		int result = attackQualities.hashCode();
		result = 31 * result + _finalDamage;
		result = 31 * result + (_isEnabled ? 1 : 0);
		result = 31 * result + _naturalDamage;
		result = 31 * result + _reducedByDR;
		result = 31 * result + _reducedByER;
		return result;
	}

	@Deprecated
	public void setAttackQualities(LinkedHashSet<String> qualities) {
		// This replaces the set itself. Views from getQualities read the field on each call, so
		// they follow the new set.
		this.attackQualities = qualities;
	}
	
	@Deprecated
	public void setAttackFeatures(LinkedHashSet<String> features) {
		this.attackFeatures = features;
	}
	

}
