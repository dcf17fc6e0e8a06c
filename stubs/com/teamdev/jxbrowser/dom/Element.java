// Stand-in for com.teamdev.jxbrowser.dom.Element of a commercial embedded browser engine, which no
// registry serves. An element of a WebView page, worked on through its script object.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Fx;

import java.util.Optional;

import netscape.javascript.JSObject;

public final class Element
{
    private final JSObject _element;

    public Element(JSObject element)
    {
        _element = element;
    }

    /**
     * The first element below this one that matches the CSS selector.
     */
    public Optional<Element> findElementByCssSelector(String selector)
    {
        return Fx.call(() -> wrap(_element.call("querySelector", selector)));
    }

    public void putAttribute(String name, String value)
    {
        Fx.callVoid(() -> _element.call("setAttribute", name, value));
    }

    public String innerHtml()
    {
        return Fx.call(() -> String.valueOf(_element.getMember("innerHTML")));
    }

    public void innerHtml(String html)
    {
        Fx.callVoid(() -> _element.setMember("innerHTML", html));
    }

    static Optional<Element> wrap(Object found)
    {
        return found instanceof JSObject ? Optional.of(new Element((JSObject) found)) : Optional.empty();
    }
}
