package com.calsatro.d20.common.rest;

import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.evrenix.jfx.thread.JFXThread;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * The game board: the index page of this app's web server (map background, creatures and their
 * sheets), showing the game's link code once a game is joined.
 */
public class VTIOGump extends AbstractTabletopGump
{
    private final AbstractApp app;
    private String key;
    private volatile WebView browser;

    public VTIOGump( AbstractApp app )
    {
        this.app = app;
    }

    /**
     * The link code of the joined game; an open board reloads to show it.
     */
    public void setKey( String key )
    {
        this.key = key;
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

    private String buildURL() {
        String url = "http://localhost:" + app.getJettyPort() + "/index.html";
        if( key == null || key.isEmpty() )
            return url;
        try {
            return url + "?key=" + URLEncoder.encode( key, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        Dimension size = tabletop.getSize();
        Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.4, 0.6);
        return new TabletopGumpModel( new Rectangle(size.width-gumpSize.width, 0, gumpSize.width, gumpSize.height) );
    }

    @Override
    public String accessTitle()
    {
        return "Game Board";
    }

    @Override
    public Dimension defineMinimumSize()
    {
        return new Dimension( 400, 400 );
    }

    @Override
    public Icon defineStartMenuIcon()
    {
        return LAF.StartMenu.ROSTER_ICON;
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
