package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.game.spell.SpellEffectTemplate;

/**
 * An effect stored in the effect catalog under a name of the user's choosing.
 */
public class SavedEffectModel {
    private String _name;
    private SpellEffectTemplate _effect;

    /**
     * For XML bean serialization only.
     */
    @Deprecated
    public SavedEffectModel() {
    }

    public SavedEffectModel(String name, SpellEffectTemplate effect) {
        _name = name;
        _effect = effect;
    }

    public String getName() {
        return _name;
    }

    @Deprecated
    public void setName(String name) {
        _name = name;
    }

    public SpellEffectTemplate getEffect() {
        return _effect;
    }

    @Deprecated
    public void setEffect(SpellEffectTemplate effect) {
        _effect = effect;
    }

    @Override
    public String toString() {
        return _name;
    }
}
