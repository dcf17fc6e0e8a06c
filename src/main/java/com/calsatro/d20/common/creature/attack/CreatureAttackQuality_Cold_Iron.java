/*
 * Attack quality named "cold iron", including the space, for comparison and sorting.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Cold_Iron extends CreatureAttackQuality {

    public String declareName() {
        return "cold iron";
    }
}
