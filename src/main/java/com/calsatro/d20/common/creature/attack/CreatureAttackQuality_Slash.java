/*
 * Attack quality named "slashing", which sets its equality and alphabetical order.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Slash extends CreatureAttackQuality {

    public String declareName() {
        return "slashing";
    }
}
