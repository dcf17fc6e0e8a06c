package com.calsatro.d20.common.rest;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

/**
 * A creature's dice box: the roller page (the "customRollURL" preference, or the one this app
 * serves) opened for the creature, whose rolls go to the game log under its name.
 */
public class CustomDiceGump extends CreatureWebGump
{
    public CustomDiceGump( AbstractApp app, AbstractCreatureInPlay ctr )
    {
        super( app, ctr, "customRollURL", "/dice/dice/index.html", "Dice" );
    }


    public static class Fido extends CreatureWebGump.Fido
    {
        public Fido( AbstractCreatureInPlay ctr ) {
            super( ctr, CustomDiceGump.class );
        }
    }
}
