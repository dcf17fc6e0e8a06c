/*
 * Holds the additional-rule choices among the preferences: the game system name and its check
 * dice, the power attack mode, the death condition and critical damage rules, and four on/off rule
 * flags. Plain setters store the given object as is. The poke methods instead store a deep copy
 * made by serialization, so later changes to the caller's object do not reach this model.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.rules.CriticalDamageRule;
import com.calsatro.d20.common.rules.CriticalDamage_Multiplier;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.rules.DeathCondition_Fixed;

public class D20PreferenceModel_AdditionalRules {
	/**
	 * Starts as NA until a power attack mode is set.
	 */
	private Rules.PowerAttack _powerAttack = Rules.PowerAttack.NA;

	/**
	 * Defaults to a fixed death condition, so getDeathCondition returns a rule rather than null
	 * unless a setter is passed null.
	 */
	private DeathConditionRule _deathCondition = new DeathCondition_Fixed();

	/**
	 * Defaults to the multiplier rule, so getCriticalDamageRule returns a rule rather than null
	 * unless a setter is passed null.
	 */
	private CriticalDamageRule _criticalDamageRule = new CriticalDamage_Multiplier();

	private String _gameSystem = "Default";

	/**
	 * This and the other three rule flags default to false.
	 */
	private boolean _useDeathSaves;

	private boolean _useInspiration;

	private boolean _useForceBonusSpells;

	private boolean _useSavesAsAC;

	private Dice _gameSystemDice;

	public void setGameSystem(String gameSystem) {
		_gameSystem = gameSystem;
	}

	public void setPowerAttack(Rules.PowerAttack powerAttack) {
		_powerAttack = powerAttack;
	}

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
		this._criticalDamageRule = criticalDamageRule;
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

	/**
	 * The dice of the game system's checks; null until chosen in the options.
	 */
	public Dice getGameSystemDice() {
		return _gameSystemDice;
	}

	public void setGameSystemDice(Dice gameSystemDice) {
		_gameSystemDice = gameSystemDice;
	}

	public void pokeDeathCondition(DeathConditionRule deathCondition) {
		// The copy is made through serialization, so the rule's whole object graph must be
		// Serializable; the cast relies on the clone having the same type as the argument.
		_deathCondition = (DeathConditionRule) ObjectLibrary
				.deepCloneUsingSerialization(deathCondition);
	}

	public void pokeCriticalDamageRule(CriticalDamageRule criticalDamageRule) {
		_criticalDamageRule = (CriticalDamageRule) ObjectLibrary
				.deepCloneUsingSerialization(criticalDamageRule);
	}
}
