package com.calsatro.d20.common.chat.macro;

/**
 * Watches the chat macros a MacroLoader reads.
 */
public interface ChatMacroMonitor {
}
