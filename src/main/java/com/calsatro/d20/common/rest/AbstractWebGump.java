/*
 * Base for tabletop gumps that show one web page in an embedded JavaFX WebView; subclasses supply
 * only the page address. The Swing content is a JFXPanel whose scene is built by panel(). panel()
 * stores the WebView so that reload() can later load buildURL() again on the JavaFX thread.
 */
package com.calsatro.d20.common.rest;

import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.evrenix.jfx.thread.JFXThread;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * A gump showing one web page in a browser, placed at the tabletop's top right.
 */
public abstract class AbstractWebGump extends AbstractTabletopGump
{
    protected final AbstractApp app;
    /**
     * Fractions of the tabletop size used as the preferred gump size in buildDefaultModel.
     */
    private final double widthShare;
    private final double heightShare;
    /**
     * Volatile because panel() sets it and reload() reads it, possibly from another thread. It
     * stays null until the scene is built, so an earlier reload does nothing.
     */
    private volatile WebView browser;

    protected AbstractWebGump( AbstractApp app, double widthShare, double heightShare )
    {
        this.app = app;
        this.widthShare = widthShare;
        this.heightShare = heightShare;
    }

    protected abstract String buildURL();

    /**
     * An open page loads its URL again.
     */
    protected void reload()
    {
        final WebView view = browser;
        if( view != null )
            JFXThread.runSafe( () -> view.getEngine().load( buildURL() ) );
    }

    @Override
    protected JComponent buildGumpContent()
    {
        JFXPanel jfx = new JFXPanel();

        JFXLAF.pokeScene( jfx, this::panel );

        return jfx;
    }

    private Parent panel() {
        browser = new WebView();
        browser.getEngine().load( buildURL() );

        BorderPane pane = new BorderPane();
        pane.setCenter( browser );
        return pane;
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        Dimension size = tabletop.getSize();
        Dimension gumpSize = getGumpPrefSizeWithMinBound(size, widthShare, heightShare);
        // x is the tabletop width minus the gump width and y is 0, so the gump sits in the
        // top-right corner. For example, a 1000-wide tabletop and a 200-wide gump give x = 800.
        return new TabletopGumpModel( new Rectangle(size.width-gumpSize.width, 0, gumpSize.width, gumpSize.height) );
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu()
    {
        return null;
    }

    @Override
    public boolean isPermanent()
    {
        return false;
    }

    @Override
    public JComponent declarePrimaryFocus()
    {
        return null;
    }
}
