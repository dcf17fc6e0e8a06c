// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: the document of a WebView page, worked on through its script object.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Fx;

import java.util.Optional;

import netscape.javascript.JSObject;

public final class Document
{
    private final JSObject _document;

    public Document(JSObject document)
    {
        _document = document;
    }

    public Optional<Element> documentElement()
    {
        return Fx.call(() -> Element.wrap(_document.getMember("documentElement")));
    }
}
