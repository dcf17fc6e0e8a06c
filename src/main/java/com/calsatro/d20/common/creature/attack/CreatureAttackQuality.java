/*
 * Models an attack quality identified only by the name its subclass supplies. Printing, equality,
 * hashing and sort order all use that string, so any two instances with the same name are equal
 * and sort together.
 */
package com.calsatro.d20.common.creature.attack;

import java.io.Serializable;

public abstract class CreatureAttackQuality implements Comparable<CreatureAttackQuality>, Serializable {

    public abstract String declareName();

    public String toString() {
        return declareName();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CreatureAttackQuality) {
            return declareName().equals(((CreatureAttackQuality) o).declareName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return declareName().hashCode();
    }

    /**
     * Defaults to true, so a quality counts toward critical multiplication unless a subclass
     * overrides this.
     */
    public boolean multipliesOnCrit() {
        return true;
    }

    @Override
    public final int compareTo(CreatureAttackQuality o) {
        return declareName().compareTo(o.declareName());
    }

}
