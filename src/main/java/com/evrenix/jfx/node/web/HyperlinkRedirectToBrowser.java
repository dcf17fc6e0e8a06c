/*
 * Opens a hyperlink URL in the system browser through BrowserLauncher, logs any launch failure,
 * and returns a present Optional that wraps an empty Optional.
 */
package com.evrenix.jfx.node.web;

import com.calsatro.util.BrowserLauncher;

import java.util.Optional;

import org.apache.log4j.Logger;

public class HyperlinkRedirectToBrowser
        implements HyperlinkRedirect {
    private static final Logger lg = Logger.getLogger(HyperlinkRedirectToBrowser.class);

    @Override
    public Optional<Optional<String>> apply(String url) {
        try {
            BrowserLauncher.openURL(url);
        } catch (Exception e) {
            lg.error("Failed to open URL: " + url, e);
        }
        return Optional.of(Optional.empty());
    }
}
