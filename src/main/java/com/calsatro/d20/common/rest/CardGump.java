package com.calsatro.d20.common.rest;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

/**
 * A creature's card box: the cards page (the "customCardURL" preference, or the one this app
 * serves) opened for the creature, whose draws go to the game log under its name.
 */
public class CardGump extends CreatureWebGump
{
    public CardGump( AbstractApp app, AbstractCreatureInPlay ctr )
    {
        super( app, ctr, "customCardURL", "/cards/index.html", "Cards" );
    }


    public static class Fido extends CreatureWebGump.Fido
    {
        public Fido( AbstractCreatureInPlay ctr ) {
            super( ctr, CardGump.class );
        }
    }
}
