package com.ralvavia.common.hyperlink;

/**
 * Where a triggered hyperlink opens: here, on the other side (the players, or the game master), or
 * both.
 */
public enum HyperlinkTriggerMode {
	LocalAndRemote,
	LocalOnly,
	RemoteOnly
}
