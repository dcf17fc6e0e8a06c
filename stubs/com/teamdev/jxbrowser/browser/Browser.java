// Stand-in for com.teamdev.jxbrowser.browser.Browser of a commercial embedded browser engine, which
// no registry serves. A browser of the stand-in shows its pages in a JavaFX WebView; a view
// (view.javafx.BrowserView or view.swing.BrowserView) puts that WebView on screen.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.audio.Audio;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.util.Optional;

public interface Browser
{
    Engine engine();

    /**
     * The URL of the loaded page ("" before any).
     */
    String url();

    Navigation navigation();

    /**
     * The frame of the loaded page; empty once the browser is closed.
     */
    Optional<Frame> mainFrame();

    Audio audio();

    Zoom zoom();

    BrowserSettings settings();

    /**
     * Registers the callback of its type and returns the one it replaces, or null.
     */
    <C> C set(Class<C> type, C callback);

    <C> Optional<C> get(Class<C> type);

    void remove(Class<?> type);

    <E> Subscription on(Class<E> eventClass, Observer<E> observer);

    /**
     * Sets the size of the page's view (used when no view lays it out, e.g. for bitmap()).
     */
    void resize(int width, int height);

    /**
     * A picture of the page as it is rendered now.
     */
    Bitmap bitmap();

    boolean isClosed();

    void close();
}
