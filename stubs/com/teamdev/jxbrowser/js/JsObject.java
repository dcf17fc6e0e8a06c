// Stand-in for com.teamdev.jxbrowser.js.JsObject of a commercial embedded browser engine, which no
// registry serves. Wraps a script object of a WebView page.
package com.teamdev.jxbrowser.js;

import com.teamdev.jxbrowser.internal.Fx;

import java.util.List;

import netscape.javascript.JSObject;

public final class JsObject
{
    private final JSObject _object;
    private final List<Object> _keepAlive;

    /**
     * @param keepAlive holds the Java objects handed to the page, which WebView only references
     *            weakly, for as long as the page lives
     */
    public JsObject(JSObject object, List<Object> keepAlive)
    {
        _object = object;
        _keepAlive = keepAlive;
    }

    /**
     * Sets the property; a Java object becomes callable from the page's scripts.
     */
    public void putProperty(String name, Object value)
    {
        _keepAlive.add(value);
        Fx.callVoid(() -> _object.setMember(name, value));
    }
}
