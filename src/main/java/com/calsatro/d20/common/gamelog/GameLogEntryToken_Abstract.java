/*
 * Base for game-log tokens that carries an optional actor id and a public flag, both of which
 * subclasses set after construction; the id starts unset and tokens start non-public.
 */
package com.calsatro.d20.common.gamelog;

import java.awt.Dimension;

/**
 * Carries identification for a token inside the Game Log
 */
public abstract class GameLogEntryToken_Abstract implements GameLogEntryToken {
    /**
     * Sentinel that hasActor compares against, so an actor UIN of -1 reads the same as no actor.
     */
    public static final long NO_ACTOR = -1;
    protected static final Dimension ICON_SIZE = new Dimension(32, 32);

    private long _actorUIN = NO_ACTOR;
    private boolean _public = false;

    public final boolean hasActor() {
        return this._actorUIN != NO_ACTOR;
    }

    public final long getActorUIN() {
        return this._actorUIN;
    }

    public final void setActorUIN(long UIN) {
        this._actorUIN = UIN;
    }

    @Override
    public String toLogfileString() {
        // Default contributes nothing, so a subclass that does not override it adds empty text to
        // a composite's logfile string.
        return "";
    }

    public final boolean isPublic() {
        return this._public;
    }

    public final void setPublic(boolean isPublic) {
        this._public = isPublic;
    }
}
