/*
 * Supplies the AC tab of the effect editor, with one editor row per armor-class modifier of the
 * model. The rows cover the seven standard modifiers plus any custom defenses the app reports.
 * declareNames and buildMods build their arrays in the same order, custom entries first and then
 * Unnamed through Dodge, so the base class pairs each label with its modifier by index. conformTo
 * reloads values into the rows that declareVCs created.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;

import java.awt.GridLayout;
import java.awt.LayoutManager;

public class CreateEffectView_ACModifiers extends CreateEffectView_AbstractModifiers {

    private AbstractApp _app;

    public CreateEffectView_ACModifiers(AbstractApp app) {
        _app = app;
    }

    /**
     * Ignores the item count: four columns when wide and two otherwise, each with 8-pixel
     * horizontal and 2-pixel vertical gaps.
     */
    protected LayoutManager declareLayout(boolean wide, int numItems) {
        return (wide) ? new GridLayout(0, 4, 8, 2) : new GridLayout(0, 2, 8, 2);
    }

    protected EffectScoreModifierVC[] declareVCs(EffectModifiers model) {
        EffectScoreModifier[] mods = buildMods(_app.accessCustomDefense(), model.getACModifiers());
        EffectScoreModifierVC vcs[] = new EffectScoreModifierVC[mods.length];
        for (int i = 0; i < mods.length; i++) {
            vcs[i] = new EffectScoreModifierVC(mods[i], false);
        }
        return vcs;
    }

    protected String[] declareNames() {
        String[] normal = new String[] {
                "Unnamed",
                "Armor",
                "Shield",
                "Natural",
                "Deflection",
                "Luck",
                "Dodge"
        };

        // Custom names go first so that index i here matches index i in buildMods; e.g. with two
        // custom defenses, "Armor" lands at index 3.
        String[] custom = _app.accessCustomDefense();
        if (null == custom) {
            return normal;
        }

        String[] extended = new String[normal.length + custom.length];
        System.arraycopy(custom, 0, extended, 0, custom.length);
        System.arraycopy(normal, 0, extended, custom.length, normal.length);

        return extended;
    }

    public String formatName() {
        return "AC";
    }

    /**
     * The result's length comes from customs, but its first entries are copied from the AC model's
     * getCustomModifier, so both arrays need the same length.
     */
    private static EffectScoreModifier[] buildMods(String[] customs, EffectModifierAC ac) {
        EffectScoreModifier[] normal = new EffectScoreModifier[]{
                ac.getUnnamedModifier(),
                ac.getArmorModifier(),
                ac.getShieldModifier(),
                ac.getNaturalModifier(),
                ac.getDeflectionModifier(),
                ac.getLuckModifier(),
                ac.getDodgeModifier() };

        if (null == customs) {
            return normal;
        }

        EffectScoreModifier[] extended = new EffectScoreModifier[normal.length + customs.length];
        EffectScoreModifier[] custom = ac.getCustomModifier();
        System.arraycopy(custom, 0, extended, 0, custom.length);
        System.arraycopy(normal, 0, extended, custom.length, normal.length);

        return extended;
    }

    /**
     * Rebuilds the modifier array from the model and hands each existing row its modifier by
     * index. The custom-defense list must have the same size as at initialize, since _vcs was
     * sized from it.
     */
    public void conformTo(EffectModifiers model) {
        EffectScoreModifier[] mods = buildMods(_app.accessCustomDefense(), model.getACModifiers());
        for (int i = 0; i < _vcs.length; i++) {
            _vcs[i].conformTo(mods[i]);
        }
    }
}
