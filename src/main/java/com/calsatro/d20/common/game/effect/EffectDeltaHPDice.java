package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.dice.Dice;

/**
 * An HP change rolled on dice each time it is resolved. The dice are edited in place by the view.
 */
public class EffectDeltaHPDice extends EffectDeltaHP {
    private static final long serialVersionUID = 6085310318424117783L;

    private final Dice _dice;

    /**
     * New 1d6.
     */
    public EffectDeltaHPDice() {
        this(new Dice(1, 6));
    }

    public EffectDeltaHPDice(Dice dice) {
        _dice = dice;
    }

    public Dice getDice() {
        return _dice;
    }

    @Override
    protected int resolveDeltaHP() {
        return _dice.roll().total();
    }

    /**
     * For example "2d6+1 fire".
     */
    @Override
    public String formatUnresolvedForm() {
        return _dice.toString() + " " + formatType();
    }
}
