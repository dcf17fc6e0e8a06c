/*
 * Holds one class entry of a creature: a name, a byte level that starts at 1, a hit die, variants
 * and an optional spellcasting capability taken from a CreatureClassTemplate. The template field
 * is transient, so any deserialized instance, including a makeCopy result, has no template until
 * restoreTransientReferences is called again. That call also relinks the capability to this class.
 * Equality and hashing use name, level and hit die, while ordering uses only the name. The ability
 * score lookups read the creature set through setCreature, so that must be assigned before they
 * are used.
 */
package com.calsatro.d20.common.game.creatureclass;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.common.ObjectLibrary;

import java.io.Serializable;
import java.util.Objects;

public final class GenericCreatureClass implements Comparable, Serializable {

    private static final long serialVersionUID = -632559216406706209L;

    /**
     * Read by both ability resolvers, which dereference it without a null check.
     */
    private CreatureTemplate _creature;

    /**
     * Not serialized; it is null after deserialization until restoreTransientReferences sets it.
     */
    private transient CreatureClassTemplate _template;

    private String name;
    private byte _level;
    private String _hd;
    private String _variant;
    private String[] _variants;

    private CreatureCapability_SpellCaster _spellCastingCapability;

    @Override
    public int hashCode() {

        // Uses the same three fields as equals, so equal objects hash alike. The name must be
        // non-null, which the deprecated no-arg constructor does not ensure.
        int result = name.hashCode();
        result = 31 * result + _level;
        result = 31 * result + Objects.hashCode(_hd);

        return result;
    }

    /**
     * Constructing a Creature Class off a Template, which is indispensable
     */
    public GenericCreatureClass(final CreatureClassTemplate template) {
        this.name = template.accessName();

        // Every class built from a template starts at level 1.
        this._level = (byte) 1;
        this._hd = template.accessHitDie();

        this._variants = template.accessVariants();

        CreatureCapabilityTemplate_SpellCaster spellcastingTemplate = template.accessSpellcasting();
        if(spellcastingTemplate != null) {
            this._spellCastingCapability = spellcastingTemplate.spawn();
            this._spellCastingCapability.assignTemplate(spellcastingTemplate);
        }

        // This assigns the spellcasting template a second time and links the capability back to
        // this class through setCreatureClass.
        restoreTransientReferences(template);
    }

    public void restoreTransientReferences(final CreatureClassTemplate template) {
        // A null template is only logged, and the instance keeps whatever template and capability
        // it already had.
        if(template == null) {
            System.out.println("[GenericCreatureClass] Failed with null template");
            return;
        }

        this._template = template;

        if(template.isSpellcaster()) {


            // Only spellcasting templates get a capability spawned here, and only when none was
            // carried over, for example by deserialization.
            if(this._spellCastingCapability == null && template.accessSpellcasting() != null) {
                this._spellCastingCapability = template.accessSpellcasting().spawn();
            }

            try {
                if(template.accessSpellcasting() != null) {
                    if(this._spellCastingCapability != null) {
                        this._spellCastingCapability.assignTemplate(template.accessSpellcasting());
                    }

                }
            }
            catch(Exception e) {
                System.out.println("[GenericCreatureClass] Failed in Step One " + this.getName() + " " + e.getMessage());
                e.printStackTrace();
            }

            // Each step has its own try block, so the back-link is still attempted when assigning
            // the template throws.
            try {
                if(this._spellCastingCapability != null) {
                    this._spellCastingCapability.setCreatureClass(this);
                }
            }
            catch(Exception e) {
                System.out.println("[GenericCreatureClass] Failed in Step Two " + this.getName() + " " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public CreatureClassTemplate accessClassTemplate() {
        return _template;
    }

    public void setCreature(final CreatureTemplate creature) {
        _creature = creature;
    }

    public CreatureTemplate getCreature() {
        return _creature;
    }

    public String getName() {
        return name;
    }

    public byte getLevel() {
        return _level;
    }

    public void setLevel(byte level) {
        this._level = level;
    }

    public String getHD() {

        if(_hd == null) {
            try {
                // The default is read lazily from Rules and cached in _hd. Any exception falls
                // back to "d8". If Rules returns null, _hd stays null and is read again on the
                // next call.
                _hd = (String) Rules.getInstance().getFieldValue("Rules.CreatureClass.HD");
            }
            catch(Exception e) {
                _hd = "d8";
            }
        }

        return _hd;
    }

    public void setHD(String hd) {
        this._hd = hd;
    }

    public void setVariant(String variant) {
        this._variant = variant;
    }

    public String getVariant() {
        // A null variant becomes "" and is stored, so callers never get null back.
        if(null == _variant) {
            setVariant("");
        }
        return _variant;
    }

    public void setVariants(String[] variants) {
        this._variants = variants;
    }

    public String[] getVariants() {
        return _variants;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean isSpellcaster() {
        if(_spellCastingCapability == null) {
            return false;
        }

        // Reached only when a capability exists, and it then needs _template to be set, which
        // restoreTransientReferences ensures.
        if(!_template.isSpellcaster()) {
            return false;
        }

        return true;
    }

    public CreatureCapability_SpellCaster getSpellcasting() {
        return this._spellCastingCapability;
    }

    public CreatureCapability_SpellCaster accessSpellcasting() {
        return this._spellCastingCapability;
    }

    public int getSpellCastingCasterLevelMod() {
        return this._spellCastingCapability.getCasterLevelMod();
    }

    public void restoreSpellcastingTemplate(final GenericCreatureClass original) {
        if(this._spellCastingCapability != null) {
            // Requires the original to have a spellcasting capability whenever this instance has
            // one; the original's template is shared, not copied.
            this._spellCastingCapability.assignTemplate(original._spellCastingCapability.accessTemplate());
        }
    }

    public int resolveBonusSpellAbilityScore() {
        byte ability = _creature.getAbilityScore(_spellCastingCapability.accessTemplate().accessAbility());
        // The two extreme byte values, -127 and 127, give 0; any other score is returned as is, so
        // 14 yields 14.
        if(ability == -127 || ability == 127)
            return 0;

        return ability;
    }

    public int resolveCastingAbilityScoreMod() {
        // Same ±127-to-zero mapping as above, applied to the ability modifier instead of the raw
        // score.
        int mod = _creature.accessAbilityScoreMod(_spellCastingCapability.accessTemplate().accessAbility());
        if(mod == -127 || mod == 127)
            return 0;

        return mod;
    }

    @Override
    public int compareTo(final Object o) {
        if(o instanceof GenericCreatureClass) {
            // Orders by name only, so "Cleric" comes before "Wizard". Two classes with the same
            // name but different levels compare as 0 even though equals is false. Non-class
            // arguments also give 0.
            return (name.compareTo(((GenericCreatureClass) o).name));
        }

        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object o) {

        if(o instanceof GenericCreatureClass) {

            GenericCreatureClass other = (GenericCreatureClass) o;

            if(!name.equals(other.name)) {
                return false;
            }

            if(_level != other._level) {
                return false;
            }

            if(!Objects.equals(_hd, other._hd)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public GenericCreatureClass makeCopy() {
        // The clone goes through serialization, so its _template is null until
        // restoreTransientReferences is called on it.
        return (GenericCreatureClass) ObjectLibrary.deepCloneUsingSerialization(this);
    }

    @Deprecated
    public GenericCreatureClass() {

    }

    @Deprecated
    public void setSpellcasting(final CreatureCapability_SpellCaster capability) {
        this._spellCastingCapability = capability;
    }

}
