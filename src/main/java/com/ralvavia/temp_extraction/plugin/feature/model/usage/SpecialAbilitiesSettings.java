package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.calsatro.d20.common.creature.SpecialAbility;

import java.io.Serializable;
import java.util.Objects;

/**
 * The special ability an effect uses: its spell effect is applied to the effect's targets, with
 * the feature's save when the effect uses one.
 */
public class SpecialAbilitiesSettings implements Serializable {
    private static final long serialVersionUID = 5069393313606745306L;

    private SpecialAbility specialAbilities;

    public SpecialAbilitiesSettings(SpecialAbility specialAbility) {
        this.specialAbilities = specialAbility;
    }

    public SpecialAbility getSpecialAbilities() {
        return specialAbilities;
    }

    public void setSpecialAbilities(SpecialAbility specialAbility) {
        this.specialAbilities = specialAbility;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpecialAbilitiesSettings)) return false;
        return Objects.equals(specialAbilities, ((SpecialAbilitiesSettings) o).specialAbilities);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(specialAbilities);
    }
}
