// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: a message a page wrote to its console.
package com.teamdev.jxbrowser.js;

public final class ConsoleMessage
{
    private final String _message;

    public ConsoleMessage(String message)
    {
        _message = message;
    }

    public String message()
    {
        return _message;
    }
}
