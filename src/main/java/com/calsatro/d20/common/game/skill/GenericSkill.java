/*
 * Holds one skill of a creature: ranks and a misc value, separate rank and misc adjustments, two
 * stored roll results, descriptions, a map of named bonus lists and a parent feature id. Instances
 * come from a name, ability and group, from a skill template with ranks and misc, or from a
 * pipe-separated encoded string. getCurrentBonus(CreatureTemplate) adds the rank bonus, ability
 * modifier, misc values, bonus lists and template skill penalty. The creature-in-play overload
 * then adds the effect modifiers resolved by resolveSkillModifiers.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SkillPenalty;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.effect.EffectModifiersSkills;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class GenericSkill extends GenericSkillTemplate implements Serializable {
    private static final long serialVersionUID = -5976868679719267089L;

    private short _ranks;

    private short _misc;

    private Integer rankMod = 0;

    private Integer miscMod = 0;

    /**
     * -127 marks a roll that has not been stored, and resetStoredRolls puts both rolls back to it.
     */
    private Integer _storedRoll = -127;

    private Integer _storedRoll2 = -127;

    public String _longDesc;
    public String _shortDesc;

    /**
     * Transient, so it is null after deserialization; every method here that touches it recreates
     * it first.
     */
    private transient HashMap<String, ArrayList<Integer>> _bonus = new HashMap<>();

    /**
     * Id of the feature this skill belongs to, if any.
     */
    private String parentFeatureId;

    /**
     * @return the parent feature id (if any)
     */
    public String getParentFeatureId() {
        return parentFeatureId;
    }

    /**
     * Sets the ID of the feature this skill belongs to.
     *
     * @param parentFeatureId the parent featureId of the skill
     */
    public void setParentFeatureId(String parentFeatureId) {
        this.parentFeatureId = parentFeatureId;
    }

    public GenericSkill( String name, byte ability, String group ) {
        super( name, ability, group );
        _ranks = 0;
        _misc = 0;
        _shortDesc = "";
        _longDesc = "";
    }

    /**
     * Expected form is name|ability|ranks|misc. The name is required, while the ability, and then
     * ranks with misc, may be left off: "Climb" sets only the name, "Climb|x|3" throws for the
     * missing misc, and an empty string throws because nextToken fails. StringTokenizer skips
     * empty fields, so in "Climb||3|1" the 3 is read as the ability and the missing misc then
     * throws.
     */
    public GenericSkill( String encoded ) throws MalformedSkillException {
        // The name is replaced below, and -127 stays as the ability when the encoded string has no
        // ability token.
        this( "?", (byte) -127, null );

        StringTokenizer sToke = new StringTokenizer( encoded, "|" );

        try {
            setName( sToke.nextToken() );
        } catch( Exception e ) {
            throw new MalformedSkillException( "Aborted because encoded missing first token (Name)" );
        }

        if( sToke.hasMoreTokens() ) {
            setAbility( decodeAbility( sToke.nextToken() ) );

            if( sToke.hasMoreTokens() ) {
                _ranks = decodeShort( "Ranks", sToke.nextToken() );
                if( !sToke.hasMoreTokens() )
                    throw new MalformedSkillException( "Aborted because encoded missing Misc token" );
                _misc = decodeShort( "Misc", sToke.nextToken() );
            }
        }

        _longDesc = "";
        _shortDesc = "";
    }

    public GenericSkill( GenericSkillTemplate mirror, short ranks,
                         short misc ) {
        super( mirror.getName(), mirror.getAbility(), mirror.getGroup() );

        _ranks = ranks;
        _misc = misc;
        _shortDesc = "";
        _longDesc = "";
    }

    /**
     * A non-numeric value, or one outside -32768..32767, becomes a MalformedSkillException naming
     * the field.
     */
    private short decodeShort( String type, String encoded ) throws MalformedSkillException {
        try {
            return Short.parseShort( encoded );
        } catch( NumberFormatException nfe ) {
            throw new MalformedSkillException( "Aborted because invalid of type: " + type + " with value: " + encoded );
        }
    }

    @Deprecated
    public GenericSkill() {
        _ranks = 0;
        _misc = 0;
    }

    private void resetStoredRolls() {
        _storedRoll = _storedRoll2 = -127;
    }

    public int getStoredRoll() {
        return _storedRoll;
    }

    public void setStoredRoll(int rolled) {
        _storedRoll = rolled;
    }

    public int getStoredRoll2() {
        return _storedRoll2;
    }

    public void setStoredRoll2(int rolled) {
        _storedRoll2 = rolled;
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller feed into
     * getCurrentBonus.
     */
    public HashMap getBonus() {
        if (_bonus == null)
            _bonus = new HashMap<>();
        return _bonus;
    }

    /**
     * The current map is emptied before the new one is swapped in, so a map obtained earlier from
     * getBonus ends up empty.
     */
    public void setBonus(HashMap bonus) {
        if (_bonus != null)
            _bonus.clear();
        _bonus = bonus;
    }

    /**
     * Bonuses of the same type accumulate in one list and all of them are summed later; two
     * bonuses of 1 and 2 under one type add 3.
     */
    public void addBonus(String type, Integer bonus) {
        if (_bonus == null)
            _bonus = new HashMap<>();
        if (!_bonus.containsKey(type))
            _bonus.put(type, new ArrayList<Integer>());
        _bonus.get(type).add(bonus);

    }

    public void clearBonus() {
        if (_bonus == null)
            _bonus = new HashMap<>();

        _bonus.clear();
    }

    /**
     * Sets the ranks of this skill.
     *
     * @param ranks the ranks
     */
    public void setRanks( short ranks ) {
        _ranks = ranks;
    }

    public short getRanks() {
        return _ranks;
    }

    public void setMisc( short misc ) {
        _misc = misc;
    }

    public short getMisc() {
        return _misc;
    }

    /**
     * Apply any CreatureTemplate {@link com.calsatro.d20.common.creature.SkillPenalty} to the skill bonus.
     *
     * @param template the template
     * @param bonus    the bonus
     * @return the int value
     */
    private int applySkillPenalty( CreatureTemplate template, int bonus ) {
        SkillPenalty skillPenalty = template.getSkillPenalty();

        if( skillPenalty.applicable( getAbility() ) )
            bonus += skillPenalty.getPenalty();

        return bonus;
    }

    /**
     * Worked example: the rules call fails and the total rank is 4, the ability modifier is +2,
     * misc is 1, the template adds 0 and the bonus lists hold 1 and 2. The result is 4+2+1+0+3 =
     * 10, before the skill penalty is added if it applies to the skill's ability.
     */
    public int getCurrentBonus( CreatureTemplate template ) {
        int bonus = 0;

        /* Apply Skill bonus */
        short rank = getTotalRank();
        try {
            // The rank bonus comes from the rules' skill bonus method for the template and total
            // rank; if that call fails for any reason, the total rank itself is used.
            bonus = (Integer) Rules.getInstance().invokeMethod(
                    "Rules.Skill.getSkillBonus", template, rank );
        } catch( Exception e ) {
            bonus = rank;
        }

        /* Apply Ability mod; -127 and 127 mark no usable ability */
        byte ability = getAbility();

        // Both the skill's ability and the creature's score must be usable before the ability
        // modifier, narrowed to a byte, is added.
        if( ability != -127 && ability != 127 ) {
            byte creaturesAbility = template
                    .getAbilityScore( ability, false );
            if( creaturesAbility != -127 && creaturesAbility != 127 ) {
                byte mod = (byte) template.accessAbilityScoreMod(ability);
                bonus += mod;
            }
        }

        // Only the base misc is added here; miscMod is not part of this sum.
        bonus += _misc;

        // Apply Misc Skills modifiers
        bonus += template.getCreatureTemplateModifiers().getSumForModTarget("Skill Misc", getName() ) ;

        if (_bonus == null)
            _bonus = new HashMap<>();

        // Every value in every bonus list is added, with no selection by type.
        if (!_bonus.isEmpty()) {
            for (Map.Entry<String, ArrayList<Integer>> integerArrayListEntry : _bonus.entrySet()) {
                if (!integerArrayListEntry.getValue().isEmpty()) {
                    ArrayList<Integer> b = integerArrayListEntry.getValue();
                    for (Integer integer : b) {
                        int i = integer;
                        bonus += i;

                    }
                }
            }
        }

        /* Apply Skill Penalties */
        bonus = applySkillPenalty( template, bonus );
        return bonus;
    }

    public int getCurrentBonus( AbstractCreatureInPlay ctr) {
        // Effect modifiers are added on top of the template-based bonus for the creature's
        // template.
        return getCurrentBonus( ctr.getTemplate()) + resolveSkillModifiers( ctr );
    }

    /**
     * Compute the bonus for this skill from the modifiers of the creature's effects.
     *
     * @param ctr the aicp instance
     * @return the bonus
     */
    public int resolveSkillModifiers( AbstractCreatureInPlay ctr  ) {
        // With assertions enabled, a creature without effects fails here; otherwise a null effect
        // list gives 0.
        assert ctr.hasEffects();

        if( ctr.getEffects() == null ) return 0; // Short circuit

        // Prepare type map for automatic selection of largest modifier
        HashMap<Integer, Integer> toApply = new HashMap< Integer, Integer>();

        // Iterate effects and locate all modifiers
        for (GenericEffectModel effect : ctr.getEffects()) {
            LoggingManager.debug(GenericSkill.class, "Considering modifiers for: " + effect);
            EffectModifiersSkills ems = effect.getEffectModifiers()
                    .getSkillModifiers();
            // An effect's "All Skills" modifier wins over its entry for this skill, so an effect
            // holding both contributes only the all-skills value.
            EffectScoreModifier mod = ems.peekModifier("All Skills");
            if (null == mod) {
                mod = ems.peekModifier(getName());
            }

            // If there is no modifier for the skill, skip
            if (null == mod)
                continue;

            // Modifiers are grouped by type, and each type contributes one total.
            Integer type = mod.getType();
            Integer existing = toApply.get(type);
            int newModVal = mod.getModifier();
            if (null == existing) {
                LoggingManager.debug(GenericSkill.class, "Introducing: "
                        + newModVal);
                // Introduce value
                toApply.put(type, newModVal);
            } else {
                int rawType = type;
                int rawExisting = existing;
                switch (rawType) {
                    // Types 0, 3 and 6 stack: +1 and then +2 of type 0 give 3.
                    case 0:
                    case 3:
                    case 6:
                        // Stack mods
                        LoggingManager.debug(GenericSkill.class, "Stacking: "
                                + newModVal + " with: " + rawExisting);
                        toApply.put(type, newModVal + rawExisting);
                        break;

                    default:
                        // Choose largest by absolute value
                        if (Math.abs(newModVal) > Math.abs(rawExisting)) {
                            LoggingManager.debug(GenericSkill.class,
                                    "Replacing: " + rawExisting + " with: " + newModVal);
                            toApply.put(type, newModVal);
                        } else {
                            LoggingManager.debug(GenericSkill.class,
                                    "Ignoring: " + newModVal
                                            + " because of pre-existing: " + rawExisting);
                        }
                        break;
                }
            }
        }

        // Iterate all modifiers to apply
        int bonus = 0;
        // The per-type results are summed; type 0 at 3 and type 1 at -3 give 0.
        for (Integer integer : toApply.values()) {
            bonus += integer;
        }
        LoggingManager.debug(GenericSkill.class, "Total skill bonus: " + bonus);

        return bonus;
    }

    /**
     * Equality adds ranks and misc to the template's equality, ignoring adjustments, rolls,
     * bonuses and descriptions; hashCode uses the same fields.
     */
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( !( o instanceof GenericSkill ) )
            return false;
        if( !super.equals( o ) )
            return false;

        final GenericSkill skill = ( GenericSkill ) o;

        if( _ranks != skill._ranks )
            return false;
        if( _misc != skill._misc )
            return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + _ranks;
        result = 31 * result + _misc;
        return result;
    }


    public Integer getRankMod() {
        return rankMod;
    }

    public void setRankMod(Integer rankMod) {
        this.rankMod = rankMod;
    }

    public Integer getMiscMod() {
        // A null misc adjustment is treated as 0 and replaced by it.
        if (miscMod == null)
            miscMod = 0;
        return miscMod;
    }

    public void setMiscMod(Integer miscMod) {
        this.miscMod = miscMod;
    }

    public short getTotalMisc() {
        return (short)(_misc + getMiscMod().shortValue());
    }
    /**
     * rankMod must not be null here. The int sum is cast to short, so 32767 ranks plus 1 wraps to
     * -32768.
     */
    public short getTotalRank(){
        return (short)(_ranks + rankMod.shortValue());
    }

    public String getShortDescription() {
        return _shortDesc;
    }

    public void setShortDescription(String s) {
        _shortDesc = s;
    }

    public String getLongDescription() {
        return _longDesc;
    }

    public void setLongDescription(String s) {
        _longDesc = s;
    }
}
