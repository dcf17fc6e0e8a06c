/*
 * Serializable, mutable holder for one attack's data: a bonus value or expression, throw and
 * result type strings, a processed expression string, rolled and calculated attack numbers, and
 * two flags. Equality and hashing use attackBonus, throwType, resultType, rolled and rollEachTime,
 * so two holders that differ only in processedExpression, rolledAttack or calclulatedAttack count
 * as equal.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;

import java.io.Serializable;

public class AttackDataHolder implements Serializable {
	/**
	 * Starts as a fresh instance, so it is non-null until the setter assigns null.
	 */
	private ValueOrExpression attackBonus = new ValueOrExpression();
	private String throwType;
	private String resultType;

	private String processedExpression;

	/**
	 * Boxed so it can be null until set; left out of equals and hashCode.
	 */
	private Integer rolledAttack;

	private Integer calclulatedAttack;

	private boolean rollEachTime;

	private boolean rolled;

	public Integer getCalclulatedAttack() {
		return calclulatedAttack;
	}

	public void setCalclulatedAttack(Integer calclulatedAttack) {
		this.calclulatedAttack = calclulatedAttack;
	}

	public Integer getRolledAttack() {
		return rolledAttack;
	}

	public void setRolledAttack(Integer rolledAttack) {
		this.rolledAttack = rolledAttack;
	}

	public boolean isRollEachTime() {
		return rollEachTime;
	}

	public void setRollEachTime(boolean rollEachTime) {
		this.rollEachTime = rollEachTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AttackDataHolder)) return false;

		AttackDataHolder holder = (AttackDataHolder) o;

		// The primitive flags are compared before the object fields.
		if (rolled != holder.rolled) return false;
		if (rollEachTime != holder.rollEachTime) return false;
		// Null-safe comparison: both null counts as equal, and only one null counts as unequal.
		if (attackBonus != null ? !attackBonus.equals(holder.attackBonus) : holder.attackBonus != null) return false;
		if (resultType != null ? !resultType.equals(holder.resultType) : holder.resultType != null) return false;
		if (throwType != null ? !throwType.equals(holder.throwType) : holder.throwType != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Chains the same five fields as equals with multiplier 31, so equal holders hash alike.
		// With every field null or false the result is 0. With only rolled true it is 31, and with
		// only rollEachTime true it is 1.
		int result = attackBonus != null ? attackBonus.hashCode() : 0;
		result = 31 * result + (throwType != null ? throwType.hashCode() : 0);
		result = 31 * result + (resultType != null ? resultType.hashCode() : 0);
		result = 31 * result + (rolled ? 1 : 0);
		result = 31 * result + (rollEachTime ? 1 : 0);
		return result;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public boolean isRolled() {
		return rolled;
	}

	public void setRolled(boolean rolled) {
		this.rolled = rolled;
	}

	public String getThrowType() {
		return throwType;
	}

	public void setThrowType(String throwType) {
		this.throwType = throwType;
	}

	public ValueOrExpression getAttackBonus() {
		return attackBonus;
	}

	/**
	 * Stores the given reference and accepts null.
	 */
	public void setAttackBonus(ValueOrExpression attackBonus) {
		this.attackBonus = attackBonus;
	}

	public String getProcessedExpression() {
		return processedExpression;
	}

	public void setProcessedExpression(String processedExpression) {
		this.processedExpression = processedExpression;
	}
}
