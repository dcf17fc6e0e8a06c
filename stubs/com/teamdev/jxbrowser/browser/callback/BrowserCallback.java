// Stand-in for com.teamdev.jxbrowser.browser.callback.BrowserCallback of a commercial embedded
// browser engine, which no registry serves: the common type of a browser's callbacks.
package com.teamdev.jxbrowser.browser.callback;

public interface BrowserCallback
{
}
