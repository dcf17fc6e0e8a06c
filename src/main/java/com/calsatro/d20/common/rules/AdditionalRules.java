/*
 * Holds one game's optional rule choices as private fields, each with a getter and setter. Because
 * the class is Serializable, the two rule objects are saved along with the flags. Rule objects can
 * be replaced in two ways: set methods keep the caller's reference, and poke methods store an
 * independent copy. Which one a caller uses decides whether its own later edits still reach these
 * settings.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.Rules;

import java.io.Serializable;

/**
 * Per-game optional rule settings. Each field starts at the default shown and changes only through
 * its setter or poke method.
 */
public final class AdditionalRules implements Serializable {
    /**
     * Java serialization of this object also serializes the two rule-object fields, so any
     * DeathConditionRule or CriticalDamageRule stored here must itself be serializable.
     */
    private static final long serialVersionUID = -8159892776200326835L;

    private Rules.PowerAttack _powerAttack = Rules.PowerAttack.ThreeFive;
    /**
     * Field initializers run once per instance, so each new AdditionalRules gets its own default
     * rule objects, and two games never share one through the defaults.
     */
    private DeathConditionRule _deathCondition = new DeathCondition_Fixed();
    private CriticalDamageRule _criticalDamageRule = new CriticalDamage_Multiplier();
    private String _gameSystem = "Default";
    private boolean _useDeathSaves = false;
    private boolean _useInspiration = false;
    /**
     * The accessors for this field are named ForceBonusSpells, without the "use" that the field
     * and its neighbours carry.
     */
    private boolean _useForceBonusSpells = false;
    private boolean _useSavesAsAC = false;
    private boolean _allowPlayersToOpenDoors = false;
    private boolean _enforceMapBoundaries = false;

    /**
     * No check is made, so null or an empty name is stored as given and returned by getGameSystem.
     */
    public void setGameSystem(String gameSystem) {
        _gameSystem = gameSystem;
    }

    public void setPowerAttack(Rules.PowerAttack powerAttack) {
        _powerAttack = powerAttack;
    }

    /**
     * Keeps the caller's instance as is, so later changes the caller makes show here.
     * pokeDeathCondition stores a copy instead.
     */
    public void setDeathCondition(DeathConditionRule deathCondition) {
        _deathCondition = deathCondition;
    }

    public void setUseDeathSaves(boolean useDeathSaves) {
        _useDeathSaves = useDeathSaves;
    }

    public void setUseInspiration(boolean useInspiration) {
        _useInspiration = useInspiration;
    }

    public void setForceBonusSpells(boolean forceBonusSpells) {
        _useForceBonusSpells = forceBonusSpells;
    }
    public void setUseSavesAsAC(boolean useSavesAsAC) {
        _useSavesAsAC = useSavesAsAC;
    }

    public void setCriticalDamageRule(CriticalDamageRule criticalDamageRule) {
        _criticalDamageRule = criticalDamageRule;
    }

    public String getGameSystem() {
        return _gameSystem;
    }

    public Rules.PowerAttack getPowerAttack() {
        return _powerAttack;
    }

    public DeathConditionRule getDeathCondition() {
        return _deathCondition;
    }

    /**
     * Boolean getters here use the "get" prefix, not "is", so code that looks them up by name must
     * ask for getUseDeathSaves and the like.
     */
    public boolean getUseDeathSaves() {
        return _useDeathSaves;
    }

    public boolean getUseInspiration() {
        return _useInspiration;
    }

    public boolean getForceBonusSpells() {
        return _useForceBonusSpells;
    }
    public boolean getUseSavesAsAC() {
        return _useSavesAsAC;
    }

    public CriticalDamageRule getCriticalDamageRule() {
        return _criticalDamageRule;
    }

    public void setAllowPlayersToOpenDoors(boolean allowPlayersToOpenDoors) {
        _allowPlayersToOpenDoors = allowPlayersToOpenDoors;
    }

    public boolean getAllowPlayersToOpenDoors() {
        return _allowPlayersToOpenDoors;
    }

    public void setEnforceMapBoundaries(boolean enforceMapBoundaries) {
        _enforceMapBoundaries = enforceMapBoundaries;
    }

    public boolean getEnforceMapBoundaries() {
        return _enforceMapBoundaries;
    }

    /**
     * Stores a deep copy made through serialization, so this object shares no state with the
     * argument.
     */
    public void pokeDeathCondition(DeathConditionRule deathCondition) {
        this._deathCondition = (DeathConditionRule) ObjectLibrary.deepCloneUsingSerialization(deathCondition);
    }

    /**
     * Like pokeDeathCondition, this stores a copy, while setCriticalDamageRule keeps the caller's
     * instance.
     */
    public void pokeCriticalDamageRule(CriticalDamageRule criticalDamageRule) {
        this._criticalDamageRule = (CriticalDamageRule) ObjectLibrary.deepCloneUsingSerialization(criticalDamageRule);
    }
}
