package com.ralvavia.plugin.api;

/**
 * Collects the messages a creature import wants the user to see.
 */
public interface ImportMessageLog {
}
