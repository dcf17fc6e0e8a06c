/*
 * Groups static JavaFX helpers: running a callback once a node first gets a nonzero width,
 * configuring log4j from a properties file, adding or removing scene stylesheets, and appending
 * style classes to nodes. The public first-sized methods funnel into one private overload that
 * attaches a one-shot bounds listener, and its boolean decides whether the callback runs inline or
 * is handed to JFXThread.runSafeLater. The URL-based CSS methods make their stylesheet edits
 * inside JFXThread.runSafeWait, while the File overload edits the scene's stylesheets directly and
 * replaces them.
 */
package com.evrenix.jfx;

import com.evrenix.common.ObjectCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 *
 * Common JFX utilities
 *
 */
public final class JFXCommon {

    /**
     * Shared logger, also used by the nested adapter, so its warnings and errors are logged under
     * this class.
     */
    private static final Logger lg = Logger.getLogger(JFXCommon.class);

    /**
     * Private constructor, so only the static members are used.
     */
    private JFXCommon() { // Util
    }

    //// Show utilities ////

    public static void setOnFirstSized(Node node, Runnable response) {
        // queue false: the response runs inline, inside the bounds listener's callback.
        setOnFirstSized(node, response, false);
    }

    /**
     * An empty Optional attaches no listener at all.
     */
    public static void setOnFirstSized(Node node, Optional<Runnable> optResponse) {
        optResponse.ifPresent(response -> setOnFirstSized(node, response));
    }

    /**
     *
     * Executed AFTER a {@link Node#boundsInLocalProperty() Node's bounds} have changed due to the first
     * showing of the {@link Node}.
     *
     * @param node Will function for any node
     * @param response
     */
    public static void setAfterFirstSized(Node node, Runnable response) {
        // queue true: the response is passed to JFXThread.runSafeLater rather than run from inside
        // the listener callback.
        setOnFirstSized(node, response, true);
    }

    /**
     * Each call adds its own listener, so calling twice for one node gives two responses.
     */
    private static void setOnFirstSized(Node node, Runnable response, boolean queue) {
        node.boundsInLocalProperty().addListener(new SetOnFirstSizedAdapter(node, response, queue));
    }

    /**
     *
     * <p>See calling method for strategy.
     *
     */
    private static class SetOnFirstSizedAdapter implements ChangeListener<Bounds> {

        private final Node _node;
        private final Runnable _response;
        private final boolean _queue;

        /**
         * Once true, any later change delivered to this listener is only logged as a warning and
         * ignored.
         */
        private boolean _fired = false;

        SetOnFirstSizedAdapter(Node node, Runnable response, boolean queue) {
            _node = node;
            _response = response;
            _queue = queue;
        }

        @Override
        public void changed(ObservableValue<? extends Bounds> obsVal, Bounds oldVal, Bounds newVal) {

            if (_fired) {
                lg.warn("Prevented redundant firing");
                return;
            }

            lg.trace(this.toString() + " changed: " + newVal);

            // Only a nonzero width counts as sized. For example, bounds of 0x20 are ignored and
            // the listener stays attached, then bounds of 150x20 fire it.
            if (newVal.getWidth() != 0) {

                // Set before the response runs, so a change raised during the response is
                // rejected.
                _fired = true;

                // Removing itself makes the listener one-shot, so later resizes no longer reach
                // it.
                _node.boundsInLocalProperty().removeListener(this);

                lg.trace("Responding to first show for: " + _node);

                if (_queue) {
                    lg.trace("queuing");
                    JFXThread.runSafeLater(_response);
                } else {
                    lg.trace("Running immediately");
                    // An exception from the inline response is logged instead of propagating into
                    // the property's listener notification.
                    try {
                        _response.run();
                    } catch (Exception e) {
                        lg.error("Failed to run response:" + _response, e);
                    }
                }
            }

        }

    }

    //// Misc ////

    public static void initLogging(File file) {

        // A missing path or a directory only prints a notice to standard out, and logging is left
        // as it was.
        if (file.isFile()) {
            try {
                PropertyConfigurator.configure(file.getAbsolutePath());
                lg.debug("Logging configured");
            } catch (Exception e) {
                // Written to System.err, because log4j may not be configured when this fails.
                System.err.println("Failed to configure log4j");
                e.printStackTrace();
            }
        } else {
            System.out.println("log4j configuration file not found: " + file.getAbsolutePath());
        }

    }

    public static void initLogging(String log4jConfigFilename) {
        File file = new File(log4jConfigFilename);
        initLogging(file);
    }

    //// CSS  ////

    @JFXThreadSafe
    public static void loadCSS(Scene scene, URL url) {
        loadCSS(scene, Collections.singletonList(url));
    }

    @JFXThreadSafe
    public static void loadCSS(Scene scene, List<URL> urls) {

        // An empty list returns without calling runSafeWait.
        if (urls.isEmpty()) {
            return;
        }

        // The whole batch is added in one runSafeWait call. A URL already present is added again,
        // because the list keeps repeats.
        JFXThread.runSafeWait(() -> {
            ObservableList<String> stylesheets = scene.getStylesheets();

            for (URL url : urls) {
                stylesheets.add(url.toString());
            }
        });
    }

    @JFXThreadSafe
    public static void unloadCSS(Scene scene, URL url) {
        unloadCSS(scene, Collections.singletonList(url));
    }

    @JFXThreadSafe
    public static void unloadCSS(Scene scene, List<URL> urls) {
        JFXThread.runSafeWait(() -> {
            ObservableList<String> stylesheets = scene.getStylesheets();

            for (URL url : urls) {
                // remove(Object) drops only the first matching entry, so a URL that was added
                // twice stays once.
                stylesheets.remove(url.toString());
            }
        });
    }

    /**
     * Unlike the URL overloads, this does not go through JFXThread, and it replaces the
     * stylesheets rather than adding to them.
     */
    public static void loadCSS(Scene scene, File file) {

        if (null == file) {

            lg.info("No cssFile was provided.");

        } else if (file.isFile()) {

            try {

                String cssSource = file.toURI().toURL().toString();

                lg.debug("Loading CSS from: " + cssSource);

                ObservableList<String> stylesheets = scene.getStylesheets();

                // Clearing before adding makes the file the scene's only stylesheet. For example,
                // a scene with a.css and b.css ends up with just this file's URL.
                stylesheets.clear();
                stylesheets.add(cssSource);

            } catch (MalformedURLException murle) {
                lg.warn("Failed to add style sheet: " + file.getAbsolutePath(), murle);
            }

        } else {
            // A null file or a path that is not a file leaves the existing stylesheets unchanged.
            lg.warn("Style sheet file is missing: " + file.getAbsolutePath());
        }

    }

    public static void inheritStyleSheets(Scene scene, Scene other) {
        ObjectCommon.throwIfNull(scene, "scene");
        ObjectCommon.throwIfNull(other, "other");
        // Copies other's stylesheet strings as they are now, so later changes to other are not
        // followed. Entries already in scene are added again.
        scene.getStylesheets().addAll(other.getStylesheets());
    }

    //// Style utils ////

    public static <N extends Node> N style(N node, String styleClass) {
        // Returns the same node so the call can be used inline where the node is built.
        node.getStyleClass().add(styleClass);
        return node;
    }

    public static <N extends Node> N style(N node, String...styleClasses) {
        ObjectCommon.throwIfNull(node, "node");

        // Classes are appended in order. A class already present is added again, since
        // getStyleClass is a list.
        for (String styleClass : styleClasses) {
            ObservableList<String> styles = node.getStyleClass();
            styles.add(styleClass);
        }

        return node;
    }

}
