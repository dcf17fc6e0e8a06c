// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: loading pages into a browser.
package com.teamdev.jxbrowser.navigation;

public interface Navigation
{
    /**
     * Starts loading the URL and returns at once.
     */
    void loadUrl(String url);

    /**
     * Loads the URL and returns when the page has loaded.
     *
     * @throws NavigationException when the page fails to load or takes too long
     */
    void loadUrlAndWait(String url);
}
