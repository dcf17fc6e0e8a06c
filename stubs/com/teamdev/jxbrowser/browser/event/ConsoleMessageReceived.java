// Stand-in for com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived of a commercial embedded
// browser engine, which no registry serves: a page wrote to its console.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.js.ConsoleMessage;

public final class ConsoleMessageReceived
{
    private final ConsoleMessage _message;

    public ConsoleMessageReceived(ConsoleMessage message)
    {
        _message = message;
    }

    public ConsoleMessage consoleMessage()
    {
        return _message;
    }
}
