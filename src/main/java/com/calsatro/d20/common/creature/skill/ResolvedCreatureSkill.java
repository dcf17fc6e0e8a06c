package com.calsatro.d20.common.creature.skill;

import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;

import java.util.ArrayList;

/**
 * The outcome of a declared skill use as the judge settled it: the d20 rolls (a second one for
 * advantage or disadvantage), any opposed challenge roll, and whether it succeeded, was a critical
 * or a threat, and whether it was approved without the judge.
 */
public final class ResolvedCreatureSkill {
	private final DeclaredCreatureSkill _skill;
	private final CardRow_RowVsRow _rowActors;

	private final int _skillRoll;
	private final Dice.RollResult _skillRollResult;
	private final int _skillRoll2;
	private final Dice.RollResult _skillRollResult2;

	private final String _challengeSkillName;
	private final int _challengeRoll;
	private final Dice.RollResult _challengeRollResult;

	private final boolean _isSuccess;
	private final boolean _isCrit;
	private final boolean _isThreat;
	private final boolean _isAD;
	private final boolean _isAutoApproved;

	private ArrayList<Integer> _rawRolls;
	/**
	 * Set when a roll or modifier was changed by hand before the result was accepted.
	 */
	private boolean _isAltered;
	private ArrayList<GameLogEntryToken> _tokens;

	public ResolvedCreatureSkill(DeclaredCreatureSkill skill, CardRow_RowVsRow rowActors,
			int skillRoll, Dice.RollResult skillRollResult, int skillRoll2, Dice.RollResult skillRollResult2,
			String challengeSkillName, int challengeRoll, Dice.RollResult challengeRollResult,
			boolean isSuccess, boolean isCrit, boolean isThreat, boolean isAD, boolean isAutoApproved) {
		_skill = skill;
		_rowActors = rowActors;
		_skillRoll = skillRoll;
		_skillRollResult = skillRollResult;
		_skillRoll2 = skillRoll2;
		_skillRollResult2 = skillRollResult2;
		_challengeSkillName = challengeSkillName;
		_challengeRoll = challengeRoll;
		_challengeRollResult = challengeRollResult;
		_isSuccess = isSuccess;
		_isCrit = isCrit;
		_isThreat = isThreat;
		_isAD = isAD;
		_isAutoApproved = isAutoApproved;
	}

	public DeclaredCreatureSkill getSkill() {
		return _skill;
	}

	public CardRow_RowVsRow getRowActors() {
		return _rowActors;
	}

	public int getSkillRoll() {
		return _skillRoll;
	}

	public Dice.RollResult getSkillRollResult() {
		return _skillRollResult;
	}

	public int getSkillRoll2() {
		return _skillRoll2;
	}


	/**
	 * The second roll of an advantage/disadvantage check; null when only one die was rolled.
	 */
	public Dice.RollResult getSkillRollResult2() {
		return _skillRollResult2;
	}

	public String getChallengeSkillName() {
		return _challengeSkillName;
	}

	public int getChallengeRoll() {
		return _challengeRoll;
	}


	public boolean isSuccess() {
		return _isSuccess;
	}

	public boolean isCrit() {
		return _isCrit;
	}


	public boolean isAD() {
		return _isAD;
	}

	public boolean isAutoApproved() {
		return _isAutoApproved;
	}


	public void setAltered(boolean altered) {
		_isAltered = altered;
	}

	public boolean isAltered() {
		return _isAltered;
	}

	public void setRawRolls(ArrayList<Integer> rawRolls) {
		_rawRolls = rawRolls;
	}


	public void setTokens(ArrayList<GameLogEntryToken> tokens) {
		_tokens = tokens;
	}
}
