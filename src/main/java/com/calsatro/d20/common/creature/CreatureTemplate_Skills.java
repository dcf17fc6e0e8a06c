/*
 * Stores a creature template's skills as a plain array, null until a skill is set or added,
 * alongside one flat modifier for all skills. Lookups scan the array linearly by name.
 * accessSkillByName falls back to spawning a skill from the app's skill binder, or to a "Missing
 * skill" placeholder when no template exists. Equality ignores array order.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class CreatureTemplate_Skills implements Serializable {
    private static final long serialVersionUID = -1182098307212381554L;

    /**
     * Null means no skills. Every entry is expected to be non-null, since the name lookups call
     * getName on each entry.
     */
    private GenericSkill[] _skills;
    private int _allSkillsModifier;

    public CreatureTemplate_Skills( ) {
        _allSkillsModifier = 0;
        _skills = null;
    }

    public GenericSkill[ ] getSkills( ){
        return _skills;
    }

    public void setSkills( GenericSkill[] skills ){
        _skills = skills;
    }

    /**
     * Returns the first entry in array order whose name matches. Returns null when no skills are
     * held, and throws if name is null while skills exist.
     */
    public GenericSkill getSkill( String name ) {
        if( null != _skills ) {
            for( int i = 0; i < _skills.length; i++ ) {
                if( name.equals( _skills[ i ].getName( ) ) ){
                    return _skills[ i ];
                }
            }
        }

        return null;
    }

    //Adjust the modifier for ALL skills
    public int getAllSkillsModifier( ) {
        return _allSkillsModifier;
    }

    public void setAllSkillsModifier( int allSkillsModifier ) {
        _allSkillsModifier = allSkillsModifier;
    }

    public void addSkill( GenericSkill skill ) {
        // ArrayUtils.add returns a new array one longer than the old one, so a null field becomes
        // a one-element array.
        _skills = (GenericSkill[]) ArrayUtils.add( _skills, skill );
    }

    public void removeSkill( GenericSkill skill ) {
        // Removes only the first element equal to the argument. A missing skill or a null array
        // leaves the field unchanged.
        _skills = (GenericSkill[]) ArrayUtils.removeElement( _skills, skill );
    }

    /**
     * Access the skill information relative to a single skill of this creature.
     * If the creature does not have a skill of this type, a spawn of the skill
     * template is returned.
     *
     * @param skillName
     *            The name of the GenericSkillTemplate.
     * @return A placeholder "Missing skill" if the skill template cannot be found.
     */
    public GenericSkill accessSkillByName(String skillName,AbstractApp app) {
        GenericSkill skill = null;
        if( null != _skills ) {
            for( int i = 0; i < _skills.length; i++ ) {
                if( skillName.equals( _skills[ i ].getName( ) ) ){
                    skill = _skills[ i ];
                    break;
                }
            }
        }

        // A spawned skill is returned without being stored in _skills, so each call for a skill
        // the creature lacks yields a separate object.
        if (skill == null) {
            Map<String, GenericSkillTemplate> allSkills = SkillBinder
                    .mapSkillTemplates( app.accessBinder_Skill( ).accessSkills( ) );
            GenericSkillTemplate template = allSkills.get(skillName);

            if (template == null) {
                LoggingManager.info(CreatureTemplate_Skills.class, "Skill " + skillName + " is not installed");
                // This value is kept only when the Rules field cannot be read or is not a Byte.
                byte INT = 3;
                try {
                    INT = (Byte)Rules.getInstance( ).getFieldValue( "Rules.Ability.INT");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new GenericSkill("Missing skill: " + skillName,INT,null);
            }

            skill = template.spawn( );
        }

        return skill;
    }

    /**
     * Returns the sum of every skill's ranks, or 0 when no skills are held.
     */
    public int countRanks( ) {
        int ranks = 0;

        if( null != _skills ) {
            for( GenericSkill skill : _skills ) {
                ranks += skill.getRanks( );
            }
        }

        return ranks;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CreatureTemplate_Skills) {
            CreatureTemplate_Skills other = (CreatureTemplate_Skills) o;

            // Both null counts as equal, one null as unequal; an empty array is therefore never
            // equal to null.
            if (null == this._skills || null == other._skills) {
                return this._skills == other._skills;
            }

            if (this._skills.length != other._skills.length) {
                return false;
            }

            // Copies are sorted so the stored order is left untouched; for example, [A, B] equals
            // [B, A]. Arrays.sort requires the elements to be Comparable.
            GenericSkill[] a = new GenericSkill[this._skills.length];
            System.arraycopy(this._skills, 0, a, 0, this._skills.length);
            Arrays.sort(a);

            GenericSkill[] b = new GenericSkill[other._skills.length];
            System.arraycopy(other._skills, 0, b, 0, other._skills.length);
            Arrays.sort(b);

            return Arrays.equals(a, b);
        }

        return false;
    }
}
