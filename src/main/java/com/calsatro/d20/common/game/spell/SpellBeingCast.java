/*
 * Holds one spell chosen for casting, together with the name of the creature class whose
 * spellcasting it draws on, optional metadata, the caster's UIN and a decision id. The caster is
 * reached through a provider built from the stored UIN. Callers therefore set the UIN with
 * assignCaster, then call assignCreatureProvider_Caster, and only then use accessCaster or
 * accessSpellcasting. The provider is transient, so after deserialization it is null until
 * assignCreatureProvider_Caster is called again. A decision id of 0 means no decision is attached.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.Provider_AbstractCreatureInPlay;
import com.calsatro.d20.common.game.Provider_CreatureByUIN;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.init.GenericInitModel;
import com.lorbenix.common.exception.ObjectNotFoundException;

import java.io.Serializable;

public final class SpellBeingCast implements Serializable {

    private final String _creatureClassName;
    private final GenericSpell _spell;

    /**
     * Opaque extra data supplied at construction; accessMetadata returns it as given, and it is
     * null when the two-argument constructor is used.
     */
    private final Object _metadata;

    /**
     * Stays 0 until assignCaster is called.
     */
    private long _casterUIN;
    /**
     * Not serialized, so it is null both after construction and after deserialization until
     * assignCreatureProvider_Caster builds it.
     */
    private transient Provider_AbstractCreatureInPlay _providerCasterCreature;

    /**
     * 0 is the "no decision" value tested by hasDecisionID and restored by removeDecisionID.
     */
    private long _decisionID;

    public SpellBeingCast(String creatureClassName, GenericSpell spell) {
        this(creatureClassName, spell, null);
    }

    public SpellBeingCast(String creatureClassName, GenericSpell spell, Object metadata) {
        this._creatureClassName = creatureClassName;
        this._spell = spell;

        this._metadata = metadata;
    }

    public void assignDecisionID(long id) {
        this._decisionID = id;
    }

    public long accessDecisionID() {
        return this._decisionID;
    }

    public boolean hasDecisionID() {
        return this._decisionID != 0l;
    }

    public void removeDecisionID() {
        this._decisionID = 0l;
    }

    public void assignCaster(long casterUIN) {
        this._casterUIN = casterUIN;
    }

    public long accessCasterUIN() {
        return this._casterUIN;
    }

    /**
     * Captures the UIN held at this moment. A later assignCaster does not change the provider, so
     * this must be called again after the caster changes.
     */
    public void assignCreatureProvider_Caster() {
        this._providerCasterCreature = new Provider_CreatureByUIN(this._casterUIN);
    }

    /**
     * Needs the provider from assignCreatureProvider_Caster; the game is passed through so the
     * provider can find the creature there.
     */
    public AbstractCreatureInPlay accessCaster(GenericInitModel game) {
        return this._providerCasterCreature.provideCreature(game);
    }

    public String accessCreatureClass() {
        return this._creatureClassName;
    }

    public GenericSpell accessSpell() {
        return this._spell;
    }

    public Object accessMetadata() {
        return this._metadata;
    }

    /**
     * Builds " casts " followed by the spell name, for example " casts Sleep" for a spell named
     * Sleep.
     */
    public String resolveCastingMessage() {
        StringBuffer buf = new StringBuffer(" casts ");
        buf.append(this._spell.accessName());
        return buf.toString();
    }

    public CreatureCapability_SpellCaster accessSpellcasting(GenericInitModel game) throws ObjectNotFoundException {
        AbstractCreatureInPlay cre = accessCaster(game);
        CreatureTemplate crt = cre.getTemplate();
        CreatureCapability_SpellCaster spellcasting;
        // A null class name or "Freeform" selects the template's freeform casting. Any other name
        // is looked up among the caster template's classes, and that class's spellcasting is used.
        if (null == this._creatureClassName || "Freeform".equals(this._creatureClassName)) {
            spellcasting = crt.getFreeformCasting();
        } else {
            GenericCreatureClass creatureClass = crt.getClasses().accessClass(this._creatureClassName);
            spellcasting = creatureClass.getSpellcasting();
        }
        return spellcasting;
    }

    public String toString() {
        return "Casting " + this._spell.toString();
    }

}
