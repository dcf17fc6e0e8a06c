package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.common.ObjectLibrary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bundles one effect's modifiers by category. The static getFinal methods merge the modifiers of
 * every effect on a creature into one resolved total.
 */
public class EffectModifiers implements EffectConstants, Serializable
{
	/**
	 * Represents all modifiers to a character's attack bonus.
	 */
	private EffectModifierAttack _attackModifiers;

    /**
     * Represents all modifiers to a character's Saving Throws (fortitude, reflex and will modifiers).
     */
    private EffectModifierSaves _savingThrowModifiers;

    /**
     * Represents all modifiers to a character's ability scores (strength, dexterity, constitution,
     * intelligence, wisdom and charisma modifiers).
     */
    private EffectModifierAbilityScores _abilityScoreModifiers;

	/**
	 * Represents all modifiers to a character's armor class. Such modifiers are divided into specific
	 * types (armor, shield, natural, deflection, luck, dodge, unnamed and custom).
	 * Each type has its own matching EffectScoreModifier object.
	 */
	private EffectModifierAC _ACModifiers;

	/**
	 * Represents all modifiers to a character's hit points. Like AC, these may be divided into
	 * specific types (i.e. temporary hit points and fast healing).
	 */
	private EffectModifierHitPoints _HPModifiers;
	
	private EffectModifiersSkills _skillModifiers;

    private String _description;

    private String _notes;

	/**
	 * Null means the effect has no HP deltas. assignDeltaHP stores null for an empty list, and the
	 * readers check for it.
	 */
	private EffectDeltaHP[] _deltaHP;

	public EffectModifiers()
	{
        _attackModifiers = new EffectModifierAttack();
        _savingThrowModifiers = new EffectModifierSaves();
		_abilityScoreModifiers = new EffectModifierAbilityScores();
		_ACModifiers = new EffectModifierAC();
        _HPModifiers = new EffectModifierHitPoints();
		_skillModifiers = new EffectModifiersSkills();
        _description = "No description.";
        _notes = "No notes.";
		_deltaHP = null;
	}

    /**
     * Returns all attack-roll modifiers for this effect.
     * @return an EffectModifierAttack object.
     */
    public EffectModifierAttack getAttackModifiers()
    {
        return _attackModifiers;
    }

    /**
     * Sets the specified EffectModifierAttack to this effect for later retrieval.
     * @param attackModifiers an EffectModifierAttack object.
     */
    public void setAttackModifiers( EffectModifierAttack attackModifiers )
    {
        this._attackModifiers = attackModifiers;
    }

    /**
     * Returns all saving-throw modifiers for this effect.
     * @return an EffectModifierSaves object.
     */
    public EffectModifierSaves getSavingThrowModifiers()
    {
        return _savingThrowModifiers;
    }

    /**
     * Sets the specified EffectModifierSaves to this effect for later retrieval.
     * @param savingThrowModifiers an EffectModifierSaves object.
     */
    public void setSavingThrowModifiers( EffectModifierSaves savingThrowModifiers )
    {
        this._savingThrowModifiers = savingThrowModifiers;
    }

	/**
	 * Returns the ability score modifiers applied to this effect.
	 * @return an EffectModifierAbilityScores object.
	 */
	public EffectModifierAbilityScores getAbilityScoresModifiers()
	{
		return _abilityScoreModifiers;
	}

	/**
	 * Sets the specified EffectModifierAbilityScores to this effect for later retrieval.
	 * @param abilityScoreModifiers an EffectModifierAbilityScores object.
	 */
	public void setAbilityScoresModifiers( EffectModifierAbilityScores abilityScoreModifiers )
	{
		this._abilityScoreModifiers = abilityScoreModifiers;
	}

	/**
	 * Returns the AC modifiers applied to this effect.
	 * @return an EffectModifierAC object.
	 */
	public EffectModifierAC getACModifiers()
	{
		return _ACModifiers;
	}

	/**
	 * Sets the specified EffectModifierAC to this effect for later retrieval.
	 * @param ACModifiers an EffectModifierAC object.
	 */
	public void setACModifiers(EffectModifierAC ACModifiers)
	{
		this._ACModifiers = ACModifiers;
	}

    /**
     * Returns the HP modifiers applied to this effect.
     * @return an EffectModifierHitPoints object.
     */
    public EffectModifierHitPoints getHPModifiers()
    {
        return _HPModifiers;
    }

    /**
     * Sets the specified EffectModifierHitPoints to this effect for later retrieval.
     * @param HPModifiers an EffectModifierHitPoints object.
     */
    public void setHPModifiers( EffectModifierHitPoints HPModifiers )
    {
        this._HPModifiers = HPModifiers;
    }

	/**
	 * A helper method for adjusting the values of an <tt>int[]</tt> depending on the value of the modifying type.
	 * @param intArray the array of integers to be modified.
	 * @param modType the modifying type for the modifier given.
	 * @param modifier the increment to the integer array.
	 * @return the modified integer array.
     */ 
	private static int[] updateIntArrayByType( int[] intArray, int modType, int modifier )
	{
		// The type indexes the array directly, so it must lie within it. The callers' 19-slot
		// arrays take types 0 to 18, and a larger type throws ArrayIndexOutOfBoundsException.
		// Types 0, 3 and 6 are unnamed, circumstance and dodge, as named in
		// EffectModifiersFormatter.formatEffectType.
		switch ( modType )
		{
			/** Unnamed, circumstance and dodge modifiers stack. */
			case 0: case 3: case 6:
				intArray[modType] += modifier;
				break;
				
			/** Other types do not stack; the largest magnitude prevails. */	
			default:
				// Strict less-than keeps the earlier value on a tie in magnitude. Example: +2 then
				// -3 in a non-stacking slot leaves -3, so a larger penalty can displace a bonus.
				if ( Math.abs( intArray[modType] ) < Math.abs( modifier ) )
				{
					intArray[modType] = modifier;
				}
		}
			
		// The array is changed in place; returning it only lets callers reassign the same
		// reference.
		return intArray;
	}
	
	/**
	 * A helper method for adjusting the values of an <tt>int[][]</tt> depending on the value of the modifying type.
	 * @param intArray the array of integers to be modified.
	 * @param modType the modifying type for the given modifier.
	 * @param modifier the increment to the integer array.
	 * @return the modified integer array.
	*/
	private static int[][] updateIntArrayByTypeBonusAndPenalty( int[][] intArray, int modType, int modifier )
	{
		// Column 0 collects bonuses and column 1 penalties. A zero modifier counts as a bonus and,
		// for non-stacking types, never raises the column above its current value.
		int bonusOrPenalty = (modifier < 0) ? 1 : 0;
		
		switch ( modType )
		{
			/** Unnamed, circumstance and dodge modifiers stack. */
			case 0: case 3: case 6:
				intArray[modType][bonusOrPenalty] += modifier;
				break;
				
			/** Other types do not stack; highest bonus and lowest penalty prevail. */	
			default:
				// Bonuses and penalties of one type are kept apart, so a penalty does not replace
				// a bonus of its type. Example: armor-type +2, +4, -1 and -3 leave [4, -3], which
				// sum to 1.
				if ( bonusOrPenalty == 0 )
				{
					intArray[modType][0] = Math.max( intArray[modType][0], modifier );
				}
				else
				{
					intArray[modType][1] = Math.min( intArray[modType][1], modifier );
				}
		}
		
		return intArray;
	}

	/**
	 * A helper method for finding the final adjusted value of an <tt>int[]</tt>.
	 * @param intArray the array of integers to be finalized.
	 * @return the integer sum of the values in the given array.
	 */
	private static int calculateFinalBonus( int[] intArray )
	{
		int bonus = 0;
		
		// Summing across slots is where different types stack with each other. Example:
		// enhancement +2 and morale +1 give +3.
		for(int i=0; i < intArray.length; i++) bonus+= intArray[i];
		
		return bonus;
	}
	
	/**
	 * A helper method for finding the final adjusted value of an <tt>int[][]</tt>.
	 * @param intArray the array of integers to be finalized.
	 * @return the integer sum of the values in the given array.
	 */
	private static int calculateFinalBonus( int[][] intArray )
	{
		int bonus = 0;
		
		// Both columns are added, so each type's best bonus and worst penalty combine.
		for(int i=0; i < intArray.length; i++) bonus+= intArray[i][0] + intArray[i][1];
		
		return bonus;
	}

	/**
     * Parses all applied Effects for a creature in play and returns a total
     * EffectModifierAttack with all applicable modifiers resolved.
	 * @param creature - an AbstractCreatureInPlay object
     * @return an EffectModifierAttack object
     */
	public static EffectModifierAttack getFinalAttackModifiers( AbstractCreatureInPlay creature )
	{
		// One slot per modifier type, 19 covering types 0 to 18. Each effect contributes one
		// to-hit, one damage and one grapple modifier.
		int[] toHitBonusArray = new int[19];
		int[] damageBonusArray = new int[19];
		int[] grappleBonusArray = new int[19];

		int toHitTotal = 0, damageTotal = 0, grappleTotal = 0;

		// Without effects the totals stay 0, and the result carries zero modifiers.
		if (creature.hasEffects())
		{
			ArrayList effects = creature.getEffects();

			for (Iterator i = effects.iterator(); i.hasNext();)
			{
				GenericEffectModel effect = (GenericEffectModel) i.next();
				EffectModifiers mod = effect.getEffectModifiers();
				
				toHitBonusArray = updateIntArrayByType( toHitBonusArray, mod.getAttackModifiers().getToHitModifier().getType(), mod.getAttackModifiers().getToHitModifier().getModifier() );
				damageBonusArray = updateIntArrayByType( damageBonusArray, mod.getAttackModifiers().getDamageModifier().getType(), mod.getAttackModifiers().getDamageModifier().getModifier() );
				grappleBonusArray = updateIntArrayByType( grappleBonusArray, mod.getAttackModifiers().getGrappleModifier().getType(), mod.getAttackModifiers().getGrappleModifier().getModifier() );
			}
			
			toHitTotal = calculateFinalBonus( toHitBonusArray );
			damageTotal = calculateFinalBonus( damageBonusArray );
			grappleTotal = calculateFinalBonus( grappleBonusArray );
		}

		// Only modifier values are set on the result; its types stay at the new object's defaults.
		EffectModifierAttack TotalMods = new EffectModifierAttack();

		TotalMods.getToHitModifier().setModifier( toHitTotal );
		TotalMods.getDamageModifier().setModifier( damageTotal );
		TotalMods.getGrappleModifier().setModifier( grappleTotal );

		return TotalMods;
	}

	/**
     * Parses all applied Effects for a creature in play and returns a total
     * EffectModifierSaves with all applicable modifiers resolved.
	 * @param creature - an AbstractCreatureInPlay object
     * @return an EffectModifierSaves object
     */
	public static EffectModifierSaves getFinalSaveModifiers( AbstractCreatureInPlay creature )
	{
		// Same 19-slot scheme as attacks, one array per save.
		int[] fortSaveBonusArray = new int[19];
		int[] reflexSaveBonusArray = new int[19];
		int[] willSaveBonusArray = new int[19];

		int fortSaveTotal = 0, reflexSaveTotal = 0, willSaveTotal = 0;

		if (creature.hasEffects())
		{
			ArrayList effects = creature.getEffects();

			for (Iterator i = effects.iterator(); i.hasNext();)
			{
				GenericEffectModel effect = (GenericEffectModel) i.next();
				EffectModifiers mod = effect.getEffectModifiers();
				EffectModifierSaves saveMods = mod.getSavingThrowModifiers();

				fortSaveBonusArray = updateIntArrayByType( fortSaveBonusArray, saveMods.accessFortSave().getType(), saveMods.accessFortSave().getModifier() );
				reflexSaveBonusArray = updateIntArrayByType( reflexSaveBonusArray, saveMods.accessReflexSave().getType(), saveMods.accessReflexSave().getModifier());
				willSaveBonusArray = updateIntArrayByType( willSaveBonusArray, saveMods.accessWillSave().getType(), saveMods.accessWillSave().getModifier() );
			}
			
			fortSaveTotal = calculateFinalBonus( fortSaveBonusArray );
			reflexSaveTotal = calculateFinalBonus( reflexSaveBonusArray );
			willSaveTotal = calculateFinalBonus( willSaveBonusArray );
		}

		EffectModifierSaves TotalMods = new EffectModifierSaves();

		TotalMods.accessFortSave().setModifier( fortSaveTotal );
		TotalMods.accessReflexSave().setModifier( reflexSaveTotal );
		TotalMods.accessWillSave().setModifier( willSaveTotal );

		return TotalMods;
	}

	/**
     * Parses all applied Effects for a creature in play and returns a total
     * EffectModifierAbilityScores with all applicable modifiers resolved.
	 * @param creature - an AbstractCreatureInPlay object
     * @return an EffectModifierAbilityScores object
	 */
	public static EffectModifierAbilityScores getFinalAbilityScoreModifiers( AbstractCreatureInPlay creature )
	{
		// Same 19-slot scheme, one array per ability score.
		int[] strBonusArray = new int[19];
		int[] dexBonusArray = new int[19];
		int[] conBonusArray = new int[19];
		int[] intBonusArray = new int[19];
		int[] wisBonusArray = new int[19];
		int[] chrBonusArray = new int[19];
		
		int strTotal = 0, dexTotal = 0, conTotal = 0, intTotal = 0, wisTotal = 0, chrTotal = 0;
		
		if (creature.hasEffects())
		{
			ArrayList effects = creature.getEffects();
			
			for (Iterator i = effects.iterator(); i.hasNext();)
			{
				GenericEffectModel effect = (GenericEffectModel) i.next();
				EffectModifiers mod = effect.getEffectModifiers();
				EffectModifierAbilityScores abilMods = mod.getAbilityScoresModifiers();
				
				EffectScoreModifier str = abilMods.accessStr();				
				strBonusArray = updateIntArrayByType( strBonusArray, str.getType(), str.getModifier() );
				
				EffectScoreModifier dex = abilMods.accessDex();
				dexBonusArray = updateIntArrayByType( dexBonusArray, dex.getType(), dex.getModifier() );
				
				EffectScoreModifier con = abilMods.accessCon();
				conBonusArray = updateIntArrayByType( conBonusArray, con.getType(), con.getModifier() );
				
				EffectScoreModifier inti = abilMods.accessInt();
				intBonusArray = updateIntArrayByType( intBonusArray, inti.getType(), inti.getModifier() );
				
				EffectScoreModifier wis = abilMods.accessWis();
				wisBonusArray = updateIntArrayByType( wisBonusArray, wis.getType(), wis.getModifier() );
				
				EffectScoreModifier cha = abilMods.accessChr();
				chrBonusArray = updateIntArrayByType( chrBonusArray, cha.getType(), cha.getModifier() );
			}
			
			strTotal = calculateFinalBonus( strBonusArray );
			dexTotal = calculateFinalBonus( dexBonusArray );
			conTotal = calculateFinalBonus( conBonusArray );
			intTotal = calculateFinalBonus( intBonusArray );
			wisTotal = calculateFinalBonus( wisBonusArray );
			chrTotal = calculateFinalBonus( chrBonusArray );
		}
		
		EffectModifierAbilityScores TotalMods = new EffectModifierAbilityScores();
		
		TotalMods.accessStr().setModifier( strTotal );
		TotalMods.accessDex().setModifier( dexTotal );
		TotalMods.accessCon().setModifier( conTotal );
		TotalMods.accessInt().setModifier( intTotal );
		TotalMods.accessWis().setModifier( wisTotal );
		TotalMods.accessChr().setModifier( chrTotal );
		
		return TotalMods;
	}
	
	/**
     * Parses all applied Effects for a creature in play and returns a total
     * EffectModifierAC with all applicable modifiers resolved.
     * @param creature an AbstractCreatureInPlay object.
     * @return an EffectModifierAC object.
	 */
	public static EffectModifierAC getFinalACModifiers( AbstractCreatureInPlay creature )
	{
		// Returned as constructed when the creature has no effects, since the setters below run
		// only inside the hasEffects branch.
		EffectModifierAC totalMods = new EffectModifierAC();

		/** Retrieves baseline AC from CreatureTemplate. */
		CreatureTemplate template = creature.getTemplate();

		/** Each 2D array holds maximum & minimum values (for bonus & penalty stacking, respectively)
		 *  for a type of modifier. */
		int[][] armorBonusArray = new int[22][2];
		int[][] shieldBonusArray = new int[22][2];
		int[][] naturalBonusArray = new int[22][2];
		int[][] deflectionBonusArray = new int[22][2];
		int[][] luckBonusArray = new int[22][2];
		int[][] dodgeBonusArray = new int[22][2];
		int[][] unnamedBonusArray = new int[22][2];
        // One 22-slot type array per custom AC modifier. These use the single-column magnitude
        // rule instead of separate bonus and penalty columns.
        int[][] customBonusArray = new int[3][22];

		int armorTotal = 0, shieldTotal = 0, naturalTotal = 0, deflectionTotal = 0, luckTotal = 0, dodgeTotal = 0, unnamedTotal = 0;
        int[] customTotal = {0,0,0};

        if(creature.hasEffects())
        {
            ArrayList effects = creature.getEffects();

            for (Iterator i = effects.iterator(); i.hasNext();)
            {
                GenericEffectModel effect = (GenericEffectModel) i.next();
                EffectModifiers mod = effect.getEffectModifiers();

                EffectModifierAC modAC = mod.getACModifiers();

                armorBonusArray = updateIntArrayByTypeBonusAndPenalty(armorBonusArray, modAC.getArmorModifier().getType(), modAC.getArmorModifier().getModifier());
                shieldBonusArray = updateIntArrayByTypeBonusAndPenalty(shieldBonusArray, modAC.getShieldModifier().getType(), modAC.getShieldModifier().getModifier() );
                naturalBonusArray = updateIntArrayByTypeBonusAndPenalty( naturalBonusArray, modAC.getNaturalModifier().getType(), modAC.getNaturalModifier().getModifier() );
                deflectionBonusArray = updateIntArrayByTypeBonusAndPenalty( deflectionBonusArray, modAC.getDeflectionModifier().getType(), modAC.getDeflectionModifier().getModifier() );
                luckBonusArray = updateIntArrayByTypeBonusAndPenalty( luckBonusArray, modAC.getLuckModifier().getType(), modAC.getLuckModifier().getModifier() );
                dodgeBonusArray = updateIntArrayByTypeBonusAndPenalty( dodgeBonusArray, modAC.getDodgeModifier().getType(), modAC.getDodgeModifier().getModifier() );
                unnamedBonusArray = updateIntArrayByTypeBonusAndPenalty( unnamedBonusArray, modAC.getUnnamedModifier().getType(), modAC.getUnnamedModifier().getModifier() );
                // The loop is bounded by customTotal's length, so getCustomModifier() must return
                // at least three entries.
                for(int ii = 0; ii < customTotal.length; ii++)
                {
                    customBonusArray[ii] = updateIntArrayByType( customBonusArray[ii], modAC.getCustomModifier()[ii].getType(), mod.getACModifiers().getCustomModifier()[ii].getModifier() );
                }
            }

            /**
             * For armor, shield, natural and deflection, a bonus counts only by the amount it
             * exceeds the template's base value; the strongest penalty is always added. */
            if( template.accessAC((byte)1) < armorBonusArray[2][0] )
            {
                // Only row 2 (armor type) counts for the armor slot. Example: a template value of
                // 4 and a best armor bonus of 6 give 2; a best of 3 gives 0, because the template
                // already covers it.
                armorTotal = armorBonusArray[2][0] - template.accessAC((byte)1);
            }
            // The penalty is added whether or not the bonus beat the template. Example: 2 plus -1
            // gives 1.
            armorTotal += armorBonusArray[2][1];

            // Shield reads row 17 (shield type), by the same rule as armor.
            if( template.accessAC((byte)2) < shieldBonusArray[17][0] )
            {
                shieldTotal = shieldBonusArray[17][0] - template.accessAC((byte)2);
            }
            shieldTotal += shieldBonusArray[17][1];

            // Natural reads row 12 (natural armor type).
            if( template.accessAC((byte)0) < naturalBonusArray[12][0] )
            {
                naturalTotal = naturalBonusArray[12][0] - template.accessAC((byte)0);
            }
            naturalTotal += naturalBonusArray[12][1];

            // Deflection reads row 5 (deflection type).
            if( template.accessAC((byte)3) < deflectionBonusArray[5][0] )
            {
                deflectionTotal = deflectionBonusArray[5][0] - template.accessAC((byte)3);
            }
            deflectionTotal += deflectionBonusArray[5][1];

            /** Luck, dodge and unnamed modifiers are summed across all types. */
            luckTotal = calculateFinalBonus( luckBonusArray );
            dodgeTotal = calculateFinalBonus( dodgeBonusArray );
            unnamedTotal = calculateFinalBonus( unnamedBonusArray );

            for(int ii = 0; ii < customTotal.length; ii++)
            {
                customTotal[ii] = calculateFinalBonus(customBonusArray[ii]);
            }

            /** Resolved modifiers are applied to the EffectModifierAC. */
            totalMods.getArmorModifier().setModifier( armorTotal );
            totalMods.getShieldModifier().setModifier( shieldTotal );
            totalMods.getNaturalModifier().setModifier( naturalTotal );
            totalMods.getDeflectionModifier().setModifier( deflectionTotal );
            totalMods.getLuckModifier().setModifier( luckTotal );
            totalMods.getDodgeModifier().setModifier( dodgeTotal );
            totalMods.getUnnamedModifier().setModifier( unnamedTotal );
            for(int ii = 0; ii < customTotal.length; ii++)
            {
                totalMods.getCustomModifier()[ii].setModifier(customTotal[ii]);
            }
        }
		return totalMods;
	}

    /**
     * Returns a CreatureInPlay's highest applicable modifier to temporary hit points.
     * @return an <tt>int</tt>
	 */
	public static int getFinalTempHPModifiers( AbstractCreatureInPlay creature )
    {
        EffectModifierAC totalMods = new EffectModifierAC();

        // Starting at 0 means a negative temporary HP value is never returned, and a creature
        // without effects yields 0.
        int maxTemp = 0;

        if(creature.hasEffects())
        {
            ArrayList effects = creature.getEffects();

            for (Iterator i = effects.iterator(); i.hasNext();)
            {
                GenericEffectModel effect = (GenericEffectModel) i.next();
                EffectModifiers mod = effect.getEffectModifiers();

                if(mod.getHPModifiers().getTempHP().getModifier() > maxTemp)
                {
                    maxTemp = mod.getHPModifiers().getTempHP().getModifier();
                }
            }
        }
		return maxTemp;
	}

    /**
     * Returns a CreatureInPlay's second highest applicable modifier to temporary hit points.
     * NOTE! The default (if no other modifiers exist) is zero, NOT NULL!
     * @param creature the appropriate CreatureInPlay object.
     * @return an <tt>int</tt>.
     */
    public static int getSecondLargestTempHPModifiers( AbstractCreatureInPlay creature )
    {
        EffectModifierAC totalMods = new EffectModifierAC();

        int maxTemp = 0;
        int secondTemp = 0;

        if(creature.hasEffects())
        {
            ArrayList effects = creature.getEffects();

            for (Iterator i = effects.iterator(); i.hasNext();)
            {
                GenericEffectModel effect = (GenericEffectModel) i.next();
                EffectModifiers mod = effect.getEffectModifiers();

                // Ties with the maximum use >=, so the old maximum drops to second. Example: 3, 7,
                // 5 give a maximum of 7 and a second of 5; 5, 5 give a second of 5. Negative
                // values are never taken.
                if(mod.getHPModifiers().getTempHP().getModifier() >= maxTemp)
                {
                    secondTemp = maxTemp;

                    maxTemp = mod.getHPModifiers().getTempHP().getModifier();
                }
                else if(mod.getHPModifiers().getTempHP().getModifier() > secondTemp)
                {
                    secondTemp = mod.getHPModifiers().getTempHP().getModifier();
                }
            }
        }
		return secondTemp;
	}
    
    public String getDescription()
    {
        return _description;
    }

    public void setDescription( String description )
    {
        this._description = description;
    }

    public String getNotes()
    {
        return _notes;
    }

    public void setNotes( String notes )
    {
        this._notes = notes;
    }

    /**
     * Returns the stored array itself, or null when there are no deltas.
     */
    public EffectDeltaHP[] getDeltaHP()
    {
        return _deltaHP;
    }

	/**
	 * TODO remove this.
	 */
	@Deprecated
    public void setDeltaHP( EffectDeltaHP[] deltaHP )
    {
        this._deltaHP = deltaHP;
    }
    
    public ArrayList accessCopyOfDeltaHP()
    {
        // No deltas gives an empty list, never null.
        if( null == this._deltaHP )
        	return new ArrayList();
        
        ArrayList deltas = new ArrayList( this._deltaHP.length );
        for( int i = 0; i < this._deltaHP.length; i++ ) {
        	deltas.add( this._deltaHP[i] );
        }
        return (ArrayList)ObjectLibrary.deepCloneUsingSerialization( deltas );
    }
    
    public void assignDeltaHP( List deltas ) {
    	int size = deltas.size();
    	// An empty list is stored as null, matching the constructor's no-deltas state. A null list
    	// throws NullPointerException at size().
    	if( size > 0 ) {
	    	this._deltaHP = new EffectDeltaHP[size];
	    	// toArray fills the presized array, so every element must be an EffectDeltaHP or
	    	// ArrayStoreException is thrown.
	    	this._deltaHP = (EffectDeltaHP[])deltas.toArray( this._deltaHP );
    	} else {
    		this._deltaHP = null;
    	}
    }

	public EffectModifiersSkills getSkillModifiers() {
		return this._skillModifiers;
	}
	
	public void setSkillModifiers( EffectModifiersSkills skillModifiers ) {
		this._skillModifiers = skillModifiers;
	}
}
