/*
 * An active game effect with a name, a round countdown and a set of modifiers, which it applies to
 * creatures and later strips from them. assignToTargets attaches the effect to each creature, then
 * AdjustModifiersDueToStatChange pushes ability-derived changes into hit points, saves and skills
 * on the creature's template, and adjustStatModifiers writes the combined ability score modifiers
 * back. decay counts rounds down and calls cancel once the count reaches zero, which removes the
 * effect from every creature in the game and calls notifyChangeListeners. Equality rests on a
 * clock-based UIN plus the name.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.PublicEffectInPlay;
import com.calsatro.d20.common.game.effect.EffectModifierAbilityScores;
import com.calsatro.d20.common.game.effect.EffectModifierHitPoints;
import com.calsatro.d20.common.game.effect.EffectModifierSaves;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.Changeling;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EffectInPlay extends Changeling implements GenericEffectModel{
	
	/**
	 * Only the deprecated no-argument constructor uses this value.
	 */
	public static final long UNASSIGNED_UID = -1;
	/**
	 * Together with _name this decides equals.
	 */
	private long _UIN;
	private String _name;
	/**
	 * Integer.MAX_VALUE marks an unlimited effect; zero or below marks it expired.
	 */
	private int _roundsRemaining;
	private EffectModifiers _effectModifiers;
	private int _visibilityMask;
	
	/**
	 * Uses the current time in milliseconds, so two effects created in the same millisecond get
	 * the same UIN and are then told apart only by name.
	 */
	private static long createUIN(){
		return System.currentTimeMillis();
	}

    public EffectInPlay( SpellEffectTemplate template ){
        this(createUIN(), template.getName(), template.accessDurationInRounds(), template.getEffectModifiers() );
    }
	
	/**
	 * Starts with an empty EffectModifiers.
	 */
	public EffectInPlay( String name, int duration ){
		this(createUIN(), name,  duration, new EffectModifiers());
	}

    /**
     * Every constructor funnels here; visibility always starts at DM.MASK_NONE.
     */
    private EffectInPlay( long UIN, String name, int duration, EffectModifiers modifiers ){
      _UIN = UIN;
      _visibilityMask = DM.MASK_NONE;
      _name = name;
      _roundsRemaining = duration;
      _effectModifiers = modifiers;
    }

	/**
	 * Each element must be a CreatureInPlay or the cast throws ClassCastException. The effect is
	 * added before the adjustments so the creature's effect list already contains it when the
	 * calculate methods read that list.
	 */
	public void assignToTargets(final List targets) {
		Iterator i = targets.iterator();
		while(i.hasNext()){
			CreatureInPlay creature = (CreatureInPlay) i.next();
			creature.addEffect(this);
			creature = AdjustModifiersDueToStatChange(creature);
			adjustStatModifiers(creature);
		}
	}
	
	/**
	 * Turns this effect's ability changes into derived values on the creature's template: saves
	 * first, then max and current HP from the CON bonus times level, then temporary HP, then skill
	 * misc modifiers. The argument must be a CreatureInPlay for the final cast.
	 */
	public CreatureInPlay AdjustModifiersDueToStatChange(AbstractCreatureInPlay creature){
		EffectScoreModifier mod;
		mod = new EffectScoreModifier();
		CreatureTemplate template = creature.getTemplate();
		
		int conModBonus =0;
		int newHitPoints = 0;
		int dexModBonus =0;
		int wisModBonus =0;
			
		//work out the ability modifier changes caused by this effect
		if(_effectModifiers != null){
			conModBonus = calculateConModifier(creature);
			// Example: a CON bonus of 1 on a level-5 creature gives 5 extra hit points.
			newHitPoints = conModBonus*template.getClasses().resolveLevel();
			dexModBonus = calculateDexModifier(creature);
			wisModBonus = calculateWisModifier(creature);
		}		

		EffectModifierSaves saveMods = getEffectModifiers().getSavingThrowModifiers();
		AdjustSavingThrows(saveMods,creature);
	
		//then new hit points are set *NOTE* The ability score modifier should be set before hand
		EffectModifierHitPoints hpMod = _effectModifiers.getHPModifiers();
		// HP is touched only when the CON change yields a nonzero amount.
		if(newHitPoints !=0){
			mod.setModifier(conModBonus * creature.getTemplate().getClasses().resolveLevel());
			hpMod.setBonusHP(mod);
			
			//Makes sure if this spell decreases their con mod it won't put them lower than HD
			int maxHP = template.getHPMax() + mod.getModifier();
			// Example: HPMax 6, modifier -10, level 3 gives -4, which is raised to 3, one per
			// level.
			if(maxHP < template.getClasses().resolveLevel()){
				maxHP = creature.getTemplate().getClasses().resolveLevel();
			}
			
			template.setHPMax((short) maxHP);										
			// Current HP shifts by the same amount with no floor.
			template.setHP((short) (creature.getTemplate().getHP() + mod.getModifier()));	
			_effectModifiers.setHPModifiers(hpMod);
		}
		int tempHPModifier = _effectModifiers.getHPModifiers().getTempHP().getModifier();		
		
		// Temporary HP is applied only when nonzero.
		if(tempHPModifier != 0){
			template.applyNewHPTemp((short)tempHPModifier);
		} 
		
		_effectModifiers.setSavingThrowModifiers(saveMods);
		
		//TODO Does this skill need to factor in temporary modifiers (like if a ring in is place that grants a +1 Jump Skill)
		if(_effectModifiers.getSkillModifiers().peekModifiedSkills() != null && !_effectModifiers.getSkillModifiers().peekModifiedSkills().isEmpty()){
			for(String skill : _effectModifiers.getSkillModifiers().peekModifiedSkills()){
					if(template.getSkills().getSkill(skill) == null){
						//adds the skill to the creatures skill list if it is not already there
						if(skill.equals("All Skills")){
							int allSkillsMod = template.getSkills().getAllSkillsModifier();
							template.getSkills().setAllSkillsModifier(
									allSkillsMod + _effectModifiers.getSkillModifiers().peekModifier(skill).getModifier() );
						}else{
							// The new skill starts with two zero values so only the misc modifier
							// below carries the effect.
							GenericSkill newSkill = new GenericSkill(Rules.getInstance().getAbstractApp().accessBinder_Skill().accessSkill(skill),(short)0,(short)0);
							template.getSkills().addSkill(newSkill);							
						}

					} 
					//modify the skill
					try{
						int current = template.getSkills().getSkill(skill).getMiscMod();
						template.getSkills().getSkill(skill).setMiscMod(current + _effectModifiers.getSkillModifiers().peekModifier(skill).getModifier());
					}
					catch(Exception e){}
			}
		}
		return (CreatureInPlay) creature;
	}
	
	/**
	 * Only whether the creature has at least one effect is checked; getFinalAbilityScoreModifiers
	 * then works from the whole creature. With no effects every modifier comes from a fresh
	 * EffectModifierAbilityScores.
	 */
	public AbstractCreatureInPlay adjustStatModifiers(final AbstractCreatureInPlay creature){
		EffectModifierAbilityScores statModifiers = new EffectModifierAbilityScores();
		if(creature.hasEffects()){
			ArrayList effects = creature.getEffects();
			Iterator i = effects.iterator();
			if(i.hasNext()){
				final GenericEffectModel effect = (GenericEffectModel)i.next();
				effect.getEffectModifiers();
				statModifiers = EffectModifiers.getFinalAbilityScoreModifiers(creature);
			}
		}		
		/*Note this is not a creature safe way of itterating through the stats because of the potential for change*/
		String[] NAMES = new String[]{};
		try {
			// If this lookup fails NAMES stays empty and no ability modifier is written.
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The loop index doubles as the ability id passed to both calls.
		for(byte i=0;i<NAMES.length;i++){
			creature.getTemplate().setAbilityScoreMods(i, (byte) statModifiers.accessModifier(i).getModifier());			
		}
		return creature;
	}
	/**
	 * Adds each save modifier of saveMods onto the template's save modifiers.
	 */
	public void AdjustSavingThrows(EffectModifierSaves saveMods, AbstractCreatureInPlay creature){
		CreatureTemplate template = creature.getTemplate();
		
		byte[] IDS = new byte[]{};
		try {
			// If the lookup fails IDS stays empty and no save changes.
			IDS = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.IDS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The value read at IDS[i] plus save modifier i is written to slot i.
		for(byte i=0;i<IDS.length;i++){
			template.setSaveMod(i, 
					(byte) (template.getSaveMod(IDS[i]) + saveMods.accessSave(i).getModifier()),true);
		}
	}

	/**
	 * Halves the effect's score change for one ability, rounding by the parity of the score plus
	 * other effect changes. Example: +2 on score 13 stays 2 and gives 1; +1 on score 14 becomes 2
	 * and gives 1; -1 on score 12 stays -1 and truncates to 0.
	 */
	public int calculateStatModifier(final AbstractCreatureInPlay creature, final byte stat){
		int statMod = _effectModifiers.getAbilityScoresModifiers().accessModifier(stat).getModifier();
		int currentStat = creature.getTemplate().getAbilityScore(stat);
		// Scores of exactly -127 or 127 yield zero.
		if(currentStat == -127 || currentStat == 127) {
			return 0;
		}

		int effectStatMods = 0;
		
		if(creature.hasEffects()){
			ArrayList effects = creature.getEffects();
			Iterator i = effects.iterator();
			if(i.hasNext()){
				final GenericEffectModel effect = (GenericEffectModel)i.next();
				effect.getEffectModifiers();
				effectStatMods = EffectModifiers.getFinalAbilityScoreModifiers(creature).accessModifier(stat).getModifier();
			}
		}
		if(statMod < 0){
			// Java's % keeps the sign of the left operand, so a negative odd sum gives -1 here and
			// does not match 1.
			if((currentStat + effectStatMods) % 2 == 1)
				statMod--;			
		}
		else{
			if((currentStat + effectStatMods) % 2 == 0)
				statMod++;			
		}
		return statMod/=2;
	}

	public int calculateDexModifier(final AbstractCreatureInPlay creature){
		// Falls back to 1 if the Rules lookup fails.
		byte DEX = 1;
		try {
			DEX = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX");
		} catch (Exception e) {
			e.printStackTrace();
		}
		int dexMod = _effectModifiers.getAbilityScoresModifiers().accessDex().getModifier();
		int currentDex = creature.getTemplate().getAbilityScore(DEX);
		if(currentDex == -127 || currentDex == 127) {
			return 0;
		}

		int effectDexMods = 0;
		if(creature.hasEffects()){
			ArrayList effects = creature.getEffects();
			Iterator i = effects.iterator();
			if(i.hasNext()){
				final GenericEffectModel effect = (GenericEffectModel)i.next();

				effect.getEffectModifiers();
				effectDexMods = EffectModifiers.getFinalAbilityScoreModifiers(creature).accessDex().getModifier();
			}
		}
		// Unlike CON, DEX has no sign branch: an odd sum always increments. Example: +1 on DEX 13
		// becomes 2 and gives 1; on DEX 14 it gives 0.
		if((currentDex + effectDexMods) % 2 == 1)
			dexMod++;	
		return dexMod /= 2;
	}
	
	public int calculateConModifier(final AbstractCreatureInPlay creature){
		// Falls back to 2 if the Rules lookup fails.
		byte CON = 2;
		try {
			CON = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.CON");
		} catch (Exception e) {
			e.printStackTrace();
		}
		int conMod = _effectModifiers.getAbilityScoresModifiers().accessCon().getModifier();
		int currentCon = creature.getTemplate().getAbilityScore(CON);
		if(currentCon == -127 || currentCon == 127) {
			return 0;
		}

		int effectConMods = 0;
		if(creature.hasEffects()){
			ArrayList effects = creature.getEffects();
			Iterator i = effects.iterator();
			if(i.hasNext()){
				final GenericEffectModel effect = (GenericEffectModel)i.next();
				effect.getEffectModifiers();
				effectConMods = EffectModifiers.getFinalAbilityScoreModifiers(creature).accessCon().getModifier();
			}
		}
		// Same rounding as calculateStatModifier.
		if(conMod < 0){
			if((currentCon + effectConMods) % 2 == 1)
				conMod--;					
		}else{
			if((currentCon + effectConMods) % 2 == 0)
				conMod++;					
		}
		return conMod/=2;
	}

	public int calculateWisModifier(final AbstractCreatureInPlay creature){
		// Falls back to 4 if the Rules lookup fails.
		byte WIS = 4;
		try {
			WIS = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.WIS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		int wisMod = _effectModifiers.getAbilityScoresModifiers().accessWis().getModifier();
		int currentWis = creature.getTemplate().getAbilityScore(WIS);
		if(currentWis == -127 || currentWis == 127) {
			return 0;
		}

		int effectWisMods = 0;
		if(creature.hasEffects()){
			ArrayList effects = creature.getEffects();
			Iterator i = effects.iterator();
			if(i.hasNext()){
				final GenericEffectModel effect = (GenericEffectModel)i.next();
				effect.getEffectModifiers();
				effectWisMods = EffectModifiers.getFinalAbilityScoreModifiers(creature).accessWis().getModifier();
			}
		}
		// Rounds like DEX: an odd sum always increments, whatever the sign.
		if((currentWis + effectWisMods) % 2 == 1)
			wisMod ++;	
		return wisMod/=2;
	}

	//// GenericEffectModel
    public EffectModifiers getEffectModifiers(){
        return _effectModifiers;
    }

	public String getName() {
		return _name;
	}

	public int getRoundsRemaining() {
		return _roundsRemaining;
	}

	public boolean isUnlimited() {
		return ( _roundsRemaining == Integer.MAX_VALUE );
	}

    public boolean isExpired(){
        return ( _roundsRemaining <= 0 );
    }
	
	/**
	 * Unlimited effects never count down. cancel runs on every call made while the effect is
	 * expired.
	 */
	public void decay(final GameModel game, final int rounds) {
		if( ! isUnlimited() )
		  _roundsRemaining -= rounds;
        if( isExpired() )
            cancel( game );
	}
	
	/**
	 * Removes this effect from every creature in the game, logging each creature that held it,
	 * then notifies change listeners.
	 */
	public void cancel(final GameModel game) {
		final List c = game.getAllCreatures();
		for( Iterator i=c.iterator(); i.hasNext(); ){
			final CreatureInPlay mob = (CreatureInPlay) i.next();
			final EffectInPlay eff = mob.removeEffectIfPresent(this);
			if(eff != null)
			        LoggingManager.info(EffectInPlay.class,"Effect: " + eff.logString() + " loses target: " + mob);
		}
		notifyChangeListeners();
	}
	
	public int getVisibilityMask() {
		return _visibilityMask;
	}

	public void setVisibilityMask(int mask) {
		_visibilityMask = mask;
	}
	
	/**
	 * Builds a PublicEffectInPlay from the current name, rounds remaining and modifiers.
	 */
	public PublicEffectInPlay makePublic() {
		return new PublicEffectInPlay(getName(),getRoundsRemaining(),getEffectModifiers());
	}
	
	public String toString(){
		return _name + " (" + D20LF.formatRoundsRemaining(isUnlimited(),_roundsRemaining) + ")";
	}
	
	public String formatDetail(final AbstractApp app){
		return PublicEffectInPlay.formatEffectModifiers(app,this);
	}

    /**
     * Adds the UIN so log lines can tell same-named effects apart.
     */
    public String logString(){    
      return toString() + " #" + Long.toString(_UIN);
    }

    public boolean matches( final EffectInPlay effect ){
        return equals( effect );
    }

    public boolean equals( final Object o ){
        if( o instanceof EffectInPlay ){
            EffectInPlay that = (EffectInPlay) o;

            // Both the UIN and the name must match.
            return ( ( _UIN == that._UIN ) && ( _name.equals( that._name ) ) );
        }
        return false;
    }

    public int hashCode(){
        // Hashing only the name stays consistent with equals, since equal effects share a name.
        return _name.hashCode();
    }

    ////LEGACY LEVEL SUPPORT
    @Deprecated
    public EffectInPlay(){
      // Null name and unlimited duration until the deprecated setters fill them in.
      this( UNASSIGNED_UID, null, Integer.MAX_VALUE, new EffectModifiers() );
    }

    @Deprecated
    public void setName( String name ){
      _name = name;
    }

    @Deprecated
    public void setEffectModifiers( final EffectModifiers effectModifiers ){
      _effectModifiers = effectModifiers;
    }

    @Deprecated
    public void setRoundsRemaining( int rounds ){
       _roundsRemaining = rounds;
    }

    @Deprecated
	public void setTargets( final List targets ){
		// Targets are not stored; effects reach creatures through assignToTargets instead.
		LoggingManager.warn(EffectInPlay.class,"Ignoring legacy setTargetList( List )");
	}

    @Deprecated
    public void setUIN( long UIN ){
      _UIN = UIN;
    }   

    @Deprecated
    public long getUIN(){
      return _UIN;
    }
}
