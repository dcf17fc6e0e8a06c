package com.calsatro.d20.common.rest;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;

import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.Icon;

/**
 * The game board: the index page of this app's web server (map background, creatures and their
 * sheets), showing the game's link code once a game is joined.
 */
public class VTIOGump extends AbstractWebGump
{
    private String key;

    public VTIOGump( AbstractApp app )
    {
        super( app, 0.4, 0.6 );
    }

    /**
     * The link code of the joined game; an open board reloads to show it.
     */
    public void setKey( String key )
    {
        this.key = key;
        reload();
    }

    @Override
    protected String buildURL() {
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
}
