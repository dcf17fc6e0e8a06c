package com.evrenix.jfx.node.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * What JFXWebCommon applies to each page a WebView loads: the link redirect, and the elements to
 * strip.
 */
public class WebEngineOverride
{
    private final HyperlinkRedirect _redirect;
    private final List<TagToBlast> _tagsToBlast = new ArrayList<>();

    public WebEngineOverride(HyperlinkRedirect redirect)
    {
        _redirect = redirect;
    }

    public Optional<HyperlinkRedirect> getRedirect()
    {
        return Optional.ofNullable(_redirect);
    }

    public List<TagToBlast> getTagsToBlast()
    {
        return Collections.unmodifiableList(_tagsToBlast);
    }
}
