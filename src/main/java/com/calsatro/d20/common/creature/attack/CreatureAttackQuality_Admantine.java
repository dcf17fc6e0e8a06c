/*
 * Attack quality named "admantine"; equality, hashing and sorting use that string.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Admantine extends CreatureAttackQuality {

    public String declareName() {
        return "admantine";
    }
}
