package com.evrenix.jfx.node.web;

import java.util.Optional;

/**
 * Decides what a clicked link in a WebView does. The outer Optional is empty when the link is not
 * handled (the WebView follows it as usual); otherwise the inner Optional holds the URL to load
 * instead, or is empty when nothing is to be loaded.
 */
public interface HyperlinkRedirect
{
    HyperlinkRedirect REDIRECT_TO_OS_BROWSER = new HyperlinkRedirectToBrowser();

    Optional<Optional<String>> apply(String url);
}
