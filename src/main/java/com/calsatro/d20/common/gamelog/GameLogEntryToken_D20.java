package com.calsatro.d20.common.gamelog;

public class GameLogEntryToken_D20 extends GameLogEntryToken_ImageIconFromFile {
    private static final String PATH_ICON = "res/img/d20.png";
    /**
     * Shared concealed placeholder with an empty roll, no actor and not public.
     */
    public static final GameLogEntryToken_D20 HIDDEN = new GameLogEntryToken_D20("", GameLogEntryToken_Abstract.NO_ACTOR, false);

    /**
     * Whether this die was the higher of an advantage/disadvantage pair.
     */
    private final boolean _isHigher;

    public GameLogEntryToken_D20(String roll, long actorUIN, boolean isPublic) {
        this(roll, actorUIN, isPublic, true);
    }

    /**
     * One die of a pair rolled with advantage or disadvantage; isHigher marks the higher die.
     */
    public GameLogEntryToken_D20(String roll, long actorUIN, boolean isPublic, boolean isHigher) {
        super(GameLogEntryToken_D20.PATH_ICON, roll, 1.4f);
        setActorUIN(actorUIN);
        setPublic(isPublic);
        _isHigher = isHigher;
    }

    public boolean isHigher() {
        return _isHigher;
    }
}
