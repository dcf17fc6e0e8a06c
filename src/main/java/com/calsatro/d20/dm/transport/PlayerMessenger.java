/*
 * Routes a private tell among connected players and the judge. The constructor takes a snapshot of
 * the DM's player map as PlayerInfo entries and appends one judge entry that has no key. Callers
 * run parseOrigin on the raw text, then parseRecipients on what it returns, then processMessage on
 * the rest. Each parse step returns the text it did not consume, or null with the reason left in
 * getError. Origin and recipient flags live on the shared entries and are never cleared here, so
 * one messenger describes one message.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class PlayerMessenger {
    private final DM _dm;
    private final ArrayList<PlayerInfo> _playerList;
    /**
     * Holds the last failure reason set by logError, and stays null until the first failure.
     */
    private String _errorMsg;
    /**
     * These names resolve to the judge entry whatever the judge's real username is.
     */
    public static final String[] JUDGE_ALIASES = new String[]{"gm", "dm", "judge"};

    public PlayerMessenger(DM dm) {
        this._dm = dm;
        this._playerList = buildPlayerList();
    }

    public String getError() {
        return this._errorMsg;
    }

    /**
     * Returns the live list, so changes made through it affect every lookup here.
     */
    public ArrayList<PlayerInfo> accessPlayers() {
        return this._playerList;
    }

    /**
     * buildPlayerList always appends a judge entry, so this returns null only if that entry was
     * removed or unflagged through accessPlayers.
     */
    public PlayerInfo getJudge() {
        for (PlayerInfo player : this._playerList) {
            if (player.isJudge()) {
                return player;
            }
        }
        logError("GM not found.");

        return null;
    }

    public PlayerInfo getOrigin() {
        for (PlayerInfo player : this._playerList) {
            if (player.isOrigin()) {
                return player;
            }
        }

        return null;
    }

    /**
     * Exact lookup that ignores case. It returns null when no name is equal, and it also returns
     * null for the judge entry, whose key is null.
     */
    public com.calsatro.transport.server.ConnectionToClient.ClientKey getClientKey(String name) {
        for (PlayerInfo player : this._playerList) {
            if (player.getName().toLowerCase().equals(name.toLowerCase())) {
                return player.getKey();
            }
        }

        return null;
    }

    /**
     * Tries the judge aliases first, then an exact name, then a unique prefix. With players
     * "alice" and "alan", "ali" resolves to alice, while "al" matches two prefixes and yields null
     * with a "Found 2" error.
     */
    public PlayerInfo getPlayer(String name) {
        for (String alias : JUDGE_ALIASES) {
            if (alias.toLowerCase().equals(name.toLowerCase())) {
                return getJudge();
            }

        }

        for (PlayerInfo player : this._playerList) {
            if (player.isMatch(name)) {
                return player;
            }

        }

        PlayerInfo info = getValidPartialMatch(name);

        return info != null ? info : null;
    }

    /**
     * Joins recipient names in list order: "alice, bob, " is cut at the last comma to give "alice,
     * bob". With no recipients it gives "".
     */
    public String printRecipients() {
        String result = "";
        for (PlayerInfo player : this._playerList) {
            if (player.isRecipient()) {
                result = result + player.getName() + ", ";
            }
        }
        int index = result.lastIndexOf(",");
        // No comma gives -1, so the empty result is left unchanged.
        if (index > 0) {
            result = result.substring(0, index).trim();
        }

        return result;
    }

    public int getRecipientCount() {
        int i = 0;

        for (PlayerInfo player : this._playerList) {
            if (player.isRecipient()) {
                i++;
            }
        }

        return i;
    }

    /**
     * Expects "sender#text": "alice#hi" marks alice as the origin and returns "hi".
     */
    public String parseOrigin(String message) {
        int index = message.indexOf("#");
        // A missing # is treated like an empty sender
        String name = index < 0 ? "" : message.substring(0, index);

        if (name.isEmpty()) {
            logError("Improperly formated tell.  Expected # to precede sender, but it was not found.");
            return null;
        }
        LoggingManager.debug(getClass(), "Locating player info for " + name);

        PlayerInfo info = getPlayer(name);

        if (info == null) {
            logError("Could not find the message originator.");
            return null;
        }

        // Judge status, once set, is kept, and the DM's own username also counts. The entry is
        // renamed to the text the sender typed, so typing "gm" renames the judge entry to "gm" in
        // later output.
        info.isJudge(info.isJudge() || determineJudgeStatus(name));
        info.setName(name);
        info.isOrigin(true);
        // Because setName ran first, this lookup finds an entry carrying the typed name. The judge
        // keeps its null key and is reached through updateDM.
        if (!info.isJudge()) {
            info.setKey(getClientKey(name));
        }

        return message.substring(index + 1);
    }

    /**
     * A leading quote selects the list form, as in "\"alice, bob\" hello". Otherwise the first
     * word is the single recipient.
     */
    public String parseRecipients(String msg) {
        msg = msg.trim();

        if (msg.startsWith("\"")) {
            return parseMultiplePlayers(msg);
        }
        return parseSinglePlayer(msg);
    }

    private String parseSinglePlayer(String msg) {
        LoggingManager.debug(getClass(), "Processing message recipient.");

        // With "bob see you", the recipient is "bob" and the returned text is the remaining tokens
        // rejoined with spaces, "see you".
        String[] tokens = msg.split(" ");

        String name = tokens[0].trim();
        if (name == null) {
            name = "";
        }

        // The pattern also accepts an empty name.
        if (!allowedParticipantName(name)) {
            logError(formatErrorMessage_ParticipantNameWithInvalidCharacters(name));
            return null;
        }

        PlayerInfo player = getPlayer(name);
        if (player != null) {
            addRecipient(player);
        } else {
            // Keeps a more specific reason that getPlayer may already have recorded, such as the
            // partial-match count.
            if (getError().isEmpty()) {
                logError("Could not find player matching " + name + ".");
            }
            return null;
        }

        StringBuilder rtn = new StringBuilder();

        for (int i = 1; i < tokens.length; i++) {
            if (i != 1) {
                rtn.append(' ');
            }
            rtn.append(tokens[i]);
        }

        return rtn.toString();
    }

    private String parseMultiplePlayers(String msg) {
        LoggingManager.debug(getClass(), "Processing message recipients.");

        // The search starts at 1 to skip the opening quote, and a result below 1 can only be -1,
        // meaning the quote was not found.
        int end = msg.indexOf("\"", 1);
        if (end < 1) {
            logError("Missing closing quotation after the player[s] name.");
            return null;
        }
        // From "\"alice, bob\" hi", the names part is "alice, bob" and the returned text is "hi".
        String rtn = msg.substring(end + 1).trim();
        String playerNames = msg.substring(1, end).trim();

        String[] tokens = playerNames.split(",");

        // The first invalid or unknown name stops parsing, but names already processed keep their
        // recipient flag.
        for (int i = 0; i < tokens.length; i++) {
            String name = tokens[i].trim();

            if (name == null) {
                name = "";
            }

            if (!allowedParticipantName(name)) {
                logError(formatErrorMessage_ParticipantNameWithInvalidCharacters(name));
                return null;
            }
            PlayerInfo player = getPlayer(name);
            if (player != null) {
                addRecipient(player);
            } else {
                logError("Could not find player matching " + name + ".");
                return null;
            }
        }
        return rtn;
    }

    /**
     * Each key in the DM's player map becomes an entry named by DM.resolveUsername, in map
     * iteration order. If the map is null, the list holds only the judge.
     */
    private ArrayList<PlayerInfo> buildPlayerList() {
        ArrayList<PlayerInfo> playerList = new ArrayList<>();

        EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap players = this._dm.accessChannels().accessPlayerList();

        if (players != null) {

            Set<com.calsatro.transport.server.ConnectionToClient.ClientKey> playerKeys = players.keySet();

            Iterator<com.calsatro.transport.server.ConnectionToClient.ClientKey> i = playerKeys.iterator();

            while (i.hasNext()) {

                com.calsatro.transport.server.ConnectionToClient.ClientKey key = i.next();

                PlayerInfo player = new PlayerInfo(key, DM.resolveUsername(key).toString());

                playerList.add(player);
            }
        }
        // The judge is appended last with a null key and the DM's username.
        PlayerInfo judge = new PlayerInfo(null, this._dm.accessUsername());
        judge.isJudge(true);
        playerList.add(judge);

        return playerList;
    }

    /**
     * Later failures overwrite the earlier message.
     */
    private void logError(String msg) {
        this._errorMsg = msg;
        LoggingManager.debug(getClass(), msg);
    }

    private void addRecipient(PlayerInfo player) {
        player.isRecipient(true);
    }

    /**
     * Case-insensitive check against the fixed aliases and the DM's current username.
     */
    private boolean determineJudgeStatus(String name) {
        String[] aliases = {"gm", "dm", "judge", this._dm.accessUsername().toLowerCase()};

        for (String alias : aliases) {
            if (name.toLowerCase().equals(alias.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs a successful parseOrigin first, or getOrigin returns null and the call throws. Each
     * recipient gets an entry addressed to itself. The judge, if not a recipient, then gets a copy
     * naming all recipients, and a sender who is not the judge gets the same copy.
     */
    public void processMessage(String msg) {
        LoggingManager.debug(EnhancedChatHelper.class, "Message originating from " + getOrigin().getName() + ".");

        for (PlayerInfo player : accessPlayers()) {

            if (!player.isRecipient()) {
                continue;
            }
            String recipient = player.getName();

            LoggingManager.debug(EnhancedChatHelper.class, "Message sent to " + recipient + ".");

            GameLogEntry entry = GameLogTokenFactory.buildTellPlayerMessage(msg, getOrigin().getName(), recipient);

            if (player.isJudge()) {
                // The judge entry has no client key, so it is updated through the DM instead.
                EnhancedChatHelper.updateDM(entry, this._dm);
            } else {
                EnhancedChatHelper.updateClient(entry, player.getKey(), this._dm);
            }

            LoggingManager.debug(EnhancedChatHelper.class, player.print());
        }

        String receivers = printRecipients();

        PlayerInfo judge = getJudge();
        if (!judge.isRecipient()) {
            EnhancedChatHelper.updateDM(GameLogTokenFactory.buildTellPlayerMessage(msg, getOrigin().getName(), receivers), this._dm);
        }

        if (!getOrigin().isJudge()) {
            EnhancedChatHelper.updateClient(GameLogTokenFactory.buildTellPlayerMessage(msg, getOrigin().getName(), receivers), getOrigin().getKey(), this._dm);
        }
    }

    /**
     * Only an unambiguous prefix counts. Zero or several matches record the count message as the
     * error and return null.
     */
    private PlayerInfo getValidPartialMatch(String name) {
        ArrayList<PlayerInfo> matches = new ArrayList<>();
        for (PlayerInfo player : this._playerList) {
            if (player.isPartialMatch(name)) {
                matches.add(player);
            }
        }

        String msg = "Found " + matches.size() + " partial name matche[s] for " + name + ".";
        LoggingManager.debug(EnhancedChatHelper.class, msg);

        if (matches.size() == 1) {
            return (matches.get(0));
        }
        logError(msg);
        return null;
    }

    /**
     * The whole string must consist of letters, digits or underscores. "bob_2" passes, "bob smith"
     * fails, and "" passes because of the star.
     */
    public static boolean allowedParticipantName(String name) {
        return Pattern.matches("([a-zA-Z0-9_])*", name);
    }

    /**
     * The message text shared by both recipient parsers.
     */
    public static String formatErrorMessage_ParticipantNameWithInvalidCharacters(String name) {
        StringBuilder msg = new StringBuilder("The participant name ");
        msg.append(name).append(" is not a valid name.  Only A-Z, a-z, 0-9 and _ are allowed.");

        return msg.toString();
    }
}
