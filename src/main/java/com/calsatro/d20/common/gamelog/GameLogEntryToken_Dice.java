/*
 * Text token showing a dice result at scale 2.0, with its colour chosen by whether it is an
 * individual die. The shared HIDDEN constants show "?" in place of a result and are non-public.
 */
package com.calsatro.d20.common.gamelog;

import java.awt.Color;

public class GameLogEntryToken_Dice extends GameLogEntryToken_Text {
    public static final GameLogEntryToken_Dice HIDDEN = new GameLogEntryToken_Dice("?", false, false);
    public static final GameLogEntryToken_Dice HIDDEN_INDIVIDUAL = new GameLogEntryToken_Dice("?", false, true);
    private Color _color = null;

    private GameLogEntryToken_Dice(String roll, boolean isPublic, boolean isIndividual) {
        // Individual dice get the DIE colour; totals get the HEALING colour.
        super(roll, 2.0F, isIndividual ? GameLogColors.DIE : GameLogColors.HEALING);
        setPublic(isPublic);
    }

    public GameLogEntryToken_Dice(int roll, boolean isPublic, boolean isIndividual) {
        this(Integer.toString(roll), isPublic, isIndividual);
    }

    public void setTextColor(Color color) {
        this._color = color;
    }
}
