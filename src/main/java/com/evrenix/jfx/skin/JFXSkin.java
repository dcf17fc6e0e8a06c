/*
 * Resolves resources in a "skin" folder next to an anchor class and builds stylesheets and images
 * from them. Every loader goes through peekUrl, which throws NullPointerException when a resource
 * is missing rather than returning null. For images, loadImage turns any failure into a logged
 * error plus a placeholder, while loadImageOrThrow wraps the failure in a UserVisibleException.
 */
package com.evrenix.jfx.skin;

import com.lorbenix.common.control.exception.UserVisibleException;
import com.evrenix.jfx.JFXCommon;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.apache.log4j.Logger;

/**
 * Provide access to items in the "skin" folder relative to the anchor class.
 */
public class JFXSkin
{
    private static final Logger lg = Logger.getLogger(JFXSkin.class);

    private final Class<?> _anchor;

    public JFXSkin(Class<?> anchor)
    {
        _anchor = anchor;
    }

    public void loadCSS(Scene scene, String cssName)
    {
        JFXCommon.loadCSS(scene, peekUrl(cssName));
    }

    public void loadCSS(Scene scene, String... cssNames)
    {
        // Sheets are applied in the order given; a missing name stops the loop, and sheets applied
        // before it stay on the scene.
        for (String cssName : cssNames)
        {
            JFXCommon.loadCSS(scene, peekUrl(cssName));
        }
    }

    public URL peekUrl(String name)
    {
        final String fullName = "skin/" + name;
        // The name is relative, so Class.getResource resolves it against the anchor's package: for
        // anchor com.x.Foo and name "main.css" it looks up com/x/skin/main.css.
        final URL url = _anchor.getResource(fullName);
        if (null == url)
        {
            // Failing here names the full path at once, instead of a null URL surfacing later
            // inside JavaFX.
            throw new NullPointerException("No resource found for: " + fullName);
        }
        return url;
    }

    public List<URL> peekUrls(String... names)
    {
        // URLs keep the order of the names; the first missing name aborts the whole call and
        // nothing is returned.
        final List<URL> result = new LinkedList<>();
        for (String name : names)
        {
            result.add(peekUrl(name));
        }
        return result;
    }

    public Image loadImage(String name)
    {
        try
        {
            String url = peekUrl(name).toString();
            return new Image(url);
        }
        catch (Exception e)
        {
            lg.error("Failed to load image: " + name, e);
            // Returns a blank 1x1 image that subclasses may replace by overriding
            // createPlaceholder, so callers always get an Image.
            return createPlaceholder();
        }
    }

    public Image loadImageOrThrow(String name) throws UserVisibleException
    {
        try
        {
            String url = peekUrl(name).toString();
            return new Image(url);
        }
        catch (Exception e)
        {
            throw new UserVisibleException("Failed to load image: " + name, e);
        }
    }

    protected Image createPlaceholder()
    {
        return new WritableImage(1, 1);
    }
}
