package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.creature.GenericCreatureModel;

public class GameLogEntryToken_CreatureRollResult extends GameLogEntryToken_Text {
    private static final float SCALE = 1.5F;
    /**
     * Placeholder for a concealed result: same scale and colour, no actor, not public.
     */
    public static final GameLogEntryToken_Text HIDDEN = new GameLogEntryToken_Text("?", GameLogEntryToken_CreatureRollResult.SCALE, GameLogColors.INDIVIDUAL_DIE);

    public GameLogEntryToken_CreatureRollResult(GenericCreatureModel creature, String result, boolean isPublic) {
        super(result, SCALE, GameLogColors.INDIVIDUAL_DIE);
        setActorUIN(creature.getUIN());
        setPublic(isPublic);
    }

    /**
     * A result that is bad (true: the lower die of disadvantage, death save failures) or good
     * (false) for the creature, coloured to match.
     */
    public GameLogEntryToken_CreatureRollResult(GenericCreatureModel creature, String result, boolean isPublic, boolean isBad) {
        super(result, SCALE, isBad ? GameLogColors.SYSTEM : GameLogColors.HEALING);
        setActorUIN(creature.getUIN());
        setPublic(isPublic);
    }
}
