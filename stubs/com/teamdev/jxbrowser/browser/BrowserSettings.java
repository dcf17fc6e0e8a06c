// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: the settings of one browser.
package com.teamdev.jxbrowser.browser;

public interface BrowserSettings
{
    /**
     * Pages without a background of their own show what is behind the view.
     */
    void enableTransparentBackground();

    boolean isTransparentBackgroundEnabled();
}
