// Stand-in for com.teamdev.jxbrowser.frame.Frame of a commercial embedded browser engine, which no
// registry serves.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.dom.Document;

import java.util.Optional;

public interface Frame
{
    /**
     * Runs the script in the frame and waits for its value: a String, Boolean, Number, a
     * {@link com.teamdev.jxbrowser.js.JsObject} for script objects, or null for undefined.
     */
    <T> T executeJavaScript(String script);

    /**
     * The frame's document, once a page has one.
     */
    Optional<Document> document();

    /**
     * The HTML of the frame's document ("" without one).
     */
    String html();
}
