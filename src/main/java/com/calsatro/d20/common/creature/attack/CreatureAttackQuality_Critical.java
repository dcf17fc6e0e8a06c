/*
 * Attack quality named "critical"; it still multiplies on critical hits by default.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Critical extends CreatureAttackQuality {

    public String declareName() {
        return "critical";
    }
}
