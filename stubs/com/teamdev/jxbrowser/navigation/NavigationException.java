// Stand-in for com.teamdev.jxbrowser.navigation.NavigationException of a commercial embedded
// browser engine, which no registry serves.
package com.teamdev.jxbrowser.navigation;

public class NavigationException extends RuntimeException
{
    public NavigationException(String message)
    {
        super(message);
    }

    public NavigationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
