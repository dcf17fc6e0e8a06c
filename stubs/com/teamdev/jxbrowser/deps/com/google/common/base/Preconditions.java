// Stand-in for com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions of a commercial
// embedded browser engine, which no registry serves.
package com.teamdev.jxbrowser.deps.com.google.common.base;

public final class Preconditions
{
    private Preconditions()
    {
    }

    public static <T> T checkNotNull(T reference)
    {
        if (null == reference)
        {
            throw new NullPointerException();
        }
        return reference;
    }
}
