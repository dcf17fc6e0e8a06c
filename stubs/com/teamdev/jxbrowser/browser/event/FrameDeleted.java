// Stand-in for com.teamdev.jxbrowser.browser.event.FrameDeleted of a commercial embedded browser
// engine, which no registry serves: sent when the browser's main frame goes away (on close).
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.frame.Frame;

public final class FrameDeleted
{
    private final Frame _frame;

    public FrameDeleted(Frame frame)
    {
        _frame = frame;
    }

    public Frame frame()
    {
        return _frame;
    }
}
