/*
 * Reduces physical damage against a creature in play by a fixed amount, unless the attack carries
 * the qualities that bypass it. applyDamageReduction reads the reduction from the target's
 * template and checks with isPhysical that the damage is physical. It then decides on a bypass
 * from the quality set and the AND/OR flag, subtracts the amount and floors the result at zero.
 * formatDR renders the same state as text such as "5/-", and equals compares it while ignoring
 * quality order.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Bash;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Force;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Pierce;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Slash;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class CreatureDamageReduction implements Serializable {

	/**
	 * Points subtracted from each physical hit that does not bypass the reduction; the constructor
	 * rejects values below 1.
	 */
	private int _reductionAmount;
	/**
	 * True means every listed quality must be on the attack to bypass; false means any one
	 * suffices. The flag also picks the word that joins qualities in formatDR.
	 */
	private boolean _andDR;
	/**
	 * Qualities that let an attack bypass the reduction, kept in insertion order for formatting;
	 * when empty, no attack bypasses it, force included.
	 */
	private LinkedHashSet<CreatureAttackQuality> _reductionQualities;

	public CreatureDamageReduction() {
		// The default is 5 with no qualities and AND, which formats as "5/-".
		this(5, new LinkedHashSet<CreatureAttackQuality>(), true);
	}

	public CreatureDamageReduction(int reductionAmount, LinkedHashSet<CreatureAttackQuality> qualities, boolean isAND) {
		if (reductionAmount < 1)
			throw new IllegalArgumentException("reductionAmount must be > 0");

		_reductionAmount = reductionAmount;
		_andDR = isAND;
		// The caller's set is stored by reference, so later changes made through either reference
		// show here.
		_reductionQualities = qualities;
	}

	/**
	 * @param reductionAmount
	 *            the reductionAmount to set
	 */
	public void setReductionAmount(int reductionAmount) {
		_reductionAmount = reductionAmount;
	}

	public void setAndDR(boolean andDR) {
		_andDR = andDR;
	}

	/**
	 * @return the reductionAmount
	 */
	public int getReductionAmount() {
		return _reductionAmount;
	}

	public boolean getAndDR() {
		return _andDR;
	}

	/**
	 * @param reductionType
	 *            the reductionType to add
	 */
	public void addReductionQuality(CreatureAttackQuality reductionType) {
		_reductionQualities.add(reductionType);
	}

	/**
	 * @return the reductionQualities
	 */
	public LinkedHashSet<CreatureAttackQuality> getReductionQualities() {
		// Returns the live set, so changes made by callers alter this reduction.
		return _reductionQualities;
	}

	/**
	 * @param qualities
	 *            the reductionQualities to set
	 */
	@Deprecated
	public void setReductionQualities(LinkedHashSet<CreatureAttackQuality> qualities) {
		_reductionQualities = qualities;
	}
	
	/**
	 * applyDamageReduction only reduces damage for which this returns true: a slash, bash or
	 * pierce quality must be present.
	 */
	public static boolean isPhysical(CreatureAttackDamage damage) {
		return damage.hasQuality(new CreatureAttackQuality_Slash()) || damage.hasQuality(new CreatureAttackQuality_Bash()) || damage.hasQuality(new CreatureAttackQuality_Pierce());
	}

	/**
	 * The reduction used is read from the target template's getDR, not from this instance's
	 * fields. Non-creature targets and damage without qualities pass through unchanged.
	 */
	public int applyDamageReduction(CreatureAttackDamage damage, Target_Abstract target, int damageDealt) {
		if (target instanceof Target_CreatureInPlay) {
			CreatureTemplate targetCreature = ((Target_CreatureInPlay) target).getTemplate();

			// Verify DR is present and does apply
			CreatureDamageReduction DR = targetCreature.getDR();
			if (DR != null && !damage.getQualities().isEmpty() && isPhysical(damage)) {

				LinkedHashSet<CreatureAttackQuality> drQualities = DR.getReductionQualities();

				// Verify damage is non-magical
				boolean ignoreDR = false;
				// An empty quality set is tested first, so nothing bypasses it, not even force
				// damage.
				if (drQualities.isEmpty())
					ignoreDR = false;
				else if (damage.getQualities().contains(new CreatureAttackQuality_Force()))
					ignoreDR = true;
				else if (DR.getAndDR()) {
					// is DR "AND"
					ignoreDR = true;
					// AND case: the flag starts true and is cleared by any DR quality not found
					// among the attack's qualities. For example, DR qualities {A, B} against an
					// attack with {A} give false, so the reduction applies.
					Iterator<CreatureAttackQuality> i = drQualities.iterator();
					while (i.hasNext()) {
						CreatureAttackQuality drQuality = i.next();
						Iterator<CreatureAttackQuality> j = damage.getQualities().iterator();
						boolean oneLoop = false;
						while (j.hasNext()) {
							CreatureAttackQuality attackQuality = j.next();
							if (drQuality.equals(attackQuality)) {
								oneLoop = true;
								break;
							}
						}
						ignoreDR &= oneLoop;
					}
				} else {
					// is DR "OR"	
					Iterator<CreatureAttackQuality> i = DR.getReductionQualities().iterator();
					while (i.hasNext()) {
						CreatureAttackQuality drQuality = i.next();
						Iterator<CreatureAttackQuality> j = damage.getQualities().iterator();
						while (j.hasNext()) {
							CreatureAttackQuality attackQuality = j.next();
							if (drQuality.equals(attackQuality)) {
								ignoreDR = true;
								break;
							}
						}
						if (ignoreDR)
							break;
					}
				}
				// For example, an amount of 5 against 12 damage leaves 7; against 3 damage it
				// gives -2, which is floored to 0.
				if (!ignoreDR) {
					// deal with DR reduction amount
					damageDealt -= DR.getReductionAmount();
					// Do not allow negative damage
					if (damageDealt < 0)
						damageDealt = 0;
				}
			}
		}
		return damageDealt;
	}

	public String formatDR() {
		StringBuffer buf = new StringBuffer();
		// Produces, for example, "10/A or B" for OR or "10/A and B" for AND, using each quality's
		// declareName in set order.
		buf.append(_reductionAmount).append('/');
		if (_reductionQualities.isEmpty()) {
			buf.append('-');
		} else {
			for (Iterator it = _reductionQualities.iterator(); it.hasNext();) {
				CreatureAttackQuality attackQuality = (CreatureAttackQuality) it.next();
				buf.append(attackQuality.declareName());
				if (it.hasNext())
					buf.append(_andDR ? " and " : " or ");
			}
		}

		return new String(buf);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CreatureDamageReduction) {
			CreatureDamageReduction other = (CreatureDamageReduction) o;
			if (_reductionAmount != other._reductionAmount || _andDR != other._andDR)
				return false;

			// Sorted copies make sets with the same qualities in different insertion order compare
			// equal; this relies on the qualities' natural ordering.
			List<CreatureAttackQuality> qual1 = new ArrayList<CreatureAttackQuality>(_reductionQualities);
			List<CreatureAttackQuality> qual2 = new ArrayList<CreatureAttackQuality>(other._reductionQualities);
			Collections.sort(qual1);
			Collections.sort(qual2);
			return qual1.equals(qual2);
		}

		return false;
	}

}
