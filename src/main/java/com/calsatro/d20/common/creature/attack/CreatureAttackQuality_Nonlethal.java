/*
 * Attack quality named "subdual", so it compares and prints as that name.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Nonlethal extends CreatureAttackQuality {

    public String declareName() {
        return "subdual";
    }
}
