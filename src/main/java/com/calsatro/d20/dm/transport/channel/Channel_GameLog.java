/*
 * Filters game log entries per player before they go out over the transport stub. publicizeForUser
 * walks an entry's tokens through publicize, which picks a handler by token type; Composite tokens
 * recurse back into publicize. All handlers share one PublicizeMetaData per entry, which records
 * whether any token was replaced and whether the entry still shows the player anything. The
 * untouched entry is returned when nothing changed, a rebuilt entry when some tokens changed, and
 * null when tokens changed yet nothing visible remains; sendGameLogEntry sends nothing in the null
 * case.
 */
package com.calsatro.d20.dm.transport.channel;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Composite;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Creature;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_CreatureRollResult;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_D20;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Dice;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Text;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class Channel_GameLog extends AbstractChannel {
    public Channel_GameLog(ChannelBox box) {
        super(box);
    }

    /**
     * Resolves the recipient's username from the box's client key and filters the entry for that
     * user before sending. A null filtered entry or a missing stub means nothing is sent, and a
     * TransportException is logged, not rethrown.
     */
    public void sendGameLogEntry(DM dm, GameLogEntry entry) {
        try {
            GameLogEntry publicEntry = publicizeForUser(dm, entry,
                    DM.resolveUsername(_box.accessClientKey()));
            if (_box != null && _box.accessStub() != null && publicEntry != null)
                _box.accessStub().sendGameLogEntry(publicEntry);
        } catch (TransportException te) {
            LoggingManager.severe(Channel_GameLog.class, "tripped sending game log", te);
        }
    }

    /**
     * Flags shared by every handler during one publicizeForUser call. changed turns true when any
     * token is replaced. allInvisible starts true and is cleared only by a visible creature token
     * or a hidden dice token.
     */
    private static class PublicizeMetaData {

        private PublicizeMetaData() {
        }

        private boolean changed = false;

        private boolean allInvisible = true;
    }

    /**
     * The literal owner "Publicly Owned" counts as owned by every user; a null owner or a null
     * creature counts as owned by no one.
     */
    private static boolean isCreatureOwnedBy(CreatureInPlay mob, String pcUsername) {
        if (mob == null)
            return false;
        String owner = mob.getOwner();
        if ("Publicly Owned".equals(owner)) return true;
        return (owner != null && owner.equals(pcUsername));
    }

    private static CreatureInPlay accessCreature(DM dm, long UIN) {
        return (CreatureInPlay) dm.accessGameNative().accessCreatureByUIN(UIN);
    }

    /**
     * Owned creatures are always visible to their owner; otherwise the creature's own check
     * against the DM state decides. A UIN that resolves to no creature counts as invisible.
     */
    private static boolean isCreatureVisible(DM dm, CreatureInPlay mob, String pcUsername) {
        if (mob == null)
            return false;
        if (isCreatureOwnedBy(mob, pcUsername))
            return true;
        return mob.determineIfCreatureIsVisible(dm);
    }

    /**
     * A visible creature keeps its real token if it is publicly owned, owned by this user, or has
     * a known team. A visible creature of unknown team owned by someone else becomes anonymous but
     * still clears allInvisible. An invisible or unresolved creature becomes anonymous and leaves
     * allInvisible as it was.
     */
    private static GameLogEntryToken_Creature publicizeCreature(DM dm,
                                                                GameLogEntryToken_Creature token, String pcUsername, PublicizeMetaData state) {
        CreatureInPlay mob = accessCreature(dm, token.getActorUIN());
        if (isCreatureVisible(dm, mob, pcUsername)) {
            state.allInvisible = false;
            String owner = mob.getOwner();
            if ("Publicly Owned".equals(owner)
                    || pcUsername.equals(owner)
                    || !D20LF.Team.isUnknown(mob.getTemplate().getTeam()))
                return token;
            state.changed = true;
            return GameLogEntryToken_Creature.makeAnonymousCreatureToken();
        }
        state.changed = true;
        return GameLogEntryToken_Creature.makeAnonymousCreatureToken();
    }

    /**
     * Recurses with the same state, so nested tokens set the entry-wide flags. A new composite is
     * built even when none of its children changed.
     */
    private static GameLogEntryToken_Composite publicizeComposite(DM dm,
                                                                  GameLogEntryToken_Composite token, String pcUsername, PublicizeMetaData state) {
        return new GameLogEntryToken_Composite(publicize(dm, token.getTokens(),
                pcUsername, state));
    }

    /**
     * A hidden d20 roll sets changed but, unlike dice, does not clear allInvisible, so it cannot
     * on its own keep the entry from being suppressed.
     */
    private static GameLogEntryToken_D20 publicizeD20(DM dm,
                                                      GameLogEntryToken_D20 token, String pcUsername, PublicizeMetaData state) {
        if (token.isPublic())
            return token;
        state.changed = true;
        return GameLogEntryToken_D20.HIDDEN;
    }

    /**
     * A hidden dice roll still counts as something the player sees, so it clears allInvisible and
     * the entry is sent with the roll masked.
     */
    private static GameLogEntryToken_Dice publicizeDiceRoll(DM dm,
                                                            GameLogEntryToken_Dice token, PublicizeMetaData state) {
        if (token.isPublic())
            return token;
        state.changed = true;
        state.allInvisible = false;
        return GameLogEntryToken_Dice.HIDDEN;
    }

    /**
     * Like the d20 case, hiding a creature roll result marks the entry changed without clearing
     * allInvisible.
     */
    private static GameLogEntryToken_Text publicizeCreatureRollResult(DM dm,
                                                                      GameLogEntryToken_CreatureRollResult token, String pcUsername,
                                                                      PublicizeMetaData state) {
        if (token.isPublic())
            return token;
        state.changed = true;
        return GameLogEntryToken_CreatureRollResult.HIDDEN;
    }

    /**
     * Builds a new array of the same length, so each output token sits at the same index as its
     * input. Token types not matched here, such as plain text, are copied through unchanged and
     * set no flags.
     */
    private static GameLogEntryToken[] publicize(DM dm,
                                                 final GameLogEntryToken[] tokens, final String pcUsername, PublicizeMetaData state) {
        GameLogEntryToken[] publicTokens = new GameLogEntryToken[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            GameLogEntryToken token = tokens[i];
            if (token instanceof GameLogEntryToken_Creature) {
                publicTokens[i] = publicizeCreature(dm,
                        (GameLogEntryToken_Creature) token, pcUsername,
                        state);
            } else if (token instanceof GameLogEntryToken_Composite) {
                publicTokens[i] = publicizeComposite(dm,
                        (GameLogEntryToken_Composite) token, pcUsername,
                        state);
            } else if (token instanceof GameLogEntryToken_D20) {
                publicTokens[i] = publicizeD20(dm,
                        (GameLogEntryToken_D20) token, pcUsername, state);
            } else if (token instanceof GameLogEntryToken_Dice) {
                publicTokens[i] = publicizeDiceRoll(dm,
                        (GameLogEntryToken_Dice) token, state);
            } else if (token instanceof GameLogEntryToken_CreatureRollResult) {
                publicTokens[i] = publicizeCreatureRollResult(dm,
                        (GameLogEntryToken_CreatureRollResult) token,
                        pcUsername, state);
            } else {
                publicTokens[i] = token;
            }
        }
        return publicTokens;
    }

    public static GameLogEntry publicizeForUser(DM dm, GameLogEntry entry,
                                                String pcUsername) {
        GameLogEntryToken[] tokens = entry.getTokens();

        PublicizeMetaData state = new PublicizeMetaData();
        final GameLogEntryToken[] publicTokens = publicize(dm, tokens,
                pcUsername, state);

        // Example: Text plus a hidden D20 sets changed and leaves allInvisible true, so null is
        // returned and the entry is dropped. A visible creature of unknown team owned by someone
        // else, plus Text, sets changed and clears allInvisible, so a new entry with an anonymous
        // creature is returned. An entry with nothing hidden returns the same instance.
        if (state.changed) {
            if (state.allInvisible)
                return null;
            return new GameLogEntry(publicTokens, entry.getType());
        } else {
            return entry;
        }
    }
}
