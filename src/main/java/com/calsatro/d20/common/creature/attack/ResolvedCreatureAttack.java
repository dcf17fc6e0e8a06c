package com.calsatro.d20.common.creature.attack;

/**
 * A declared attack as the judge settled it: the d20 roll to hit, the roll to confirm a critical
 * (-1 when none was made), and whether it is a confirmed critical or a critical threat.
 */
public final class ResolvedCreatureAttack {
	private final DeclaredCreatureAttack _attack;
	private final int _hitRoll;
	private final int _critRoll;
	private final boolean _isCrit;
	private final boolean _isThreat;

	public ResolvedCreatureAttack(DeclaredCreatureAttack attack, int hitRoll, int critRoll, boolean isCrit, boolean isThreat) {
		_attack = attack;
		_hitRoll = hitRoll;
		_critRoll = critRoll;
		_isCrit = isCrit;
		_isThreat = isThreat;
	}

	public DeclaredCreatureAttack getAttack() {
		return _attack;
	}

	public int getHitRoll() {
		return _hitRoll;
	}

	public int getCritRoll() {
		return _critRoll;
	}

	public boolean isCrit() {
		return _isCrit;
	}

	public boolean isThreat() {
		return _isThreat;
	}
}
