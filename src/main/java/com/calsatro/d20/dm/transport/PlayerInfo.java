/*
 * Holds one chat participant's connection key and display name, plus three flags (judge,
 * recipient, origin) that are set while a tell is parsed and read when it is delivered. Both name
 * tests ignore case: isMatch compares the whole name and isPartialMatch compares a prefix.
 */
package com.calsatro.d20.dm.transport;

import com.lorbenix.common.logging.LoggingManager;

public class PlayerInfo {
    private com.calsatro.transport.server.ConnectionToClient.ClientKey _key;
    private String _name;
    /**
     * All three flags start false, and each has a getter and a same-named setter that takes a
     * boolean.
     */
    private boolean _isJudge = false, _isRecipient = false, _isOrigin = false;

    public PlayerInfo() {
    }

    public PlayerInfo(com.calsatro.transport.server.ConnectionToClient.ClientKey key, String name) {
        this._key = key;
        this._name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public boolean isRecipient() {
        return _isRecipient;
    }

    public void isRecipient(boolean value) {
        this._isRecipient = value;
    }

    public void isOrigin(boolean value) {
        _isOrigin = value;
    }

    public boolean isOrigin() {
        return _isOrigin;
    }

    public void setKey(com.calsatro.transport.server.ConnectionToClient.ClientKey key) {
        this._key = key;
    }

    public com.calsatro.transport.server.ConnectionToClient.ClientKey getKey() {
        return _key;
    }

    public boolean isJudge() {
        return this._isJudge;
    }

    public void isJudge(boolean value) {
        this._isJudge = value;
    }

    /**
     * Tests whether the stored name starts with the given text, ignoring case, so "Al" matches
     * "alice". An empty argument matches every entry. The stored name must be non-null, or the
     * toLowerCase call throws a NullPointerException.
     */
    public boolean isPartialMatch(String name) {
        name = name.toLowerCase();

        LoggingManager.debug(this.getClass(), "Attempting player name partial match for " + name + ".");

        if (getName().toLowerCase().startsWith(name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the whole name ignoring case, so "BOB" matches a player stored as "bob".
     */
    public boolean isMatch(String name) {
        name = name.toLowerCase();

        LoggingManager.debug(this.getClass(), "Attempting player name match for " + name + ".");

        if (getName().toLowerCase().equals(name)) {
            LoggingManager.debug(this.getClass(), "Match found for " + name + ".");
            return true;
        }

        LoggingManager.debug(this.getClass(), "Could not locate a player name match for " + name + ".");
        return false;
    }

    /**
     * Debug dump of every field, with the key shown through its toString.
     */
    public String print() {
        return "Key: " + this.getKey() + "  Name: " + this.getName() + "\tRecipient: " + this.isRecipient() + "\t:Origin: " + this.isOrigin() + "\tJudge: " + this.isJudge();
    }
}
