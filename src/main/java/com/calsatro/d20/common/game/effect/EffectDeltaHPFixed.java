/*
 * Holds a constant HP change: resolveDeltaHP returns the stored modifier unchanged each time, and
 * formatUnresolvedForm prints that number followed by formatType's text.
 */
package com.calsatro.d20.common.game.effect;

/**
 * An HP change of a fixed amount.
 */
public class EffectDeltaHPFixed extends EffectDeltaHP {
    private static final long serialVersionUID = -2291684027738530134L;

    private int _modifier;

    public EffectDeltaHPFixed() {
        // The default change is zero.
        this(0);
    }

    public EffectDeltaHPFixed(int modifier) {
        _modifier = modifier;
    }

    public int getModifier() {
        return _modifier;
    }

    public void setModifier(int modifier) {
        _modifier = modifier;
    }

    @Override
    protected int resolveDeltaHP() {
        // Nothing is rolled, so every resolution returns the same value until setModifier changes
        // it.
        return _modifier;
    }

    /**
     * For example "5 fire" or "3 normal".
     */
    @Override
    public String formatUnresolvedForm() {
        return _modifier + " " + formatType();
    }
}
