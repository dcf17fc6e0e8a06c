/*
 * Tabletop panel that embeds a JavaFX browser showing a character page served over HTTP on
 * localhost, at the app's Jetty port, selected by the creature's UIN. The `Fido` strategy lets the
 * gump machinery find an existing gump for a given creature by comparing creatures.
 */
package com.calsatro.d20.common.rest;

import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

@SuppressWarnings("WeakerAccess")
public class HTMLGump extends AbstractTabletopGump implements GroupableGump
{
    /**
     * The creature is held as a CreatureReference built together with the app; `Fido` compares
     * against it through `ctr()`.
     */
    private final CreatureReference ctr;
    private final AbstractApp app;

    public HTMLGump( AbstractApp app, AbstractCreatureInPlay ctr )
    {
        this.ctr = new CreatureReference( ctr, app );
        this.app = app;
    }

    public CreatureReference getCtr(){
        return ctr;
    }

    @Override
    protected JComponent buildGumpContent()
    {
        JFXPanel jfx = new JFXPanel();

        // The scene is filled through `pokeScene` with `panel` as its supplier, and the JFXPanel
        // itself is returned as the gump's Swing content.
        JFXLAF.pokeScene( jfx, this::panel );

        return jfx;
    }

    private Parent panel() {
        WebView browser = new WebView();
        WebEngine webEngine = browser.getEngine();
        webEngine.load("http://localhost:" + app.getJettyPort() + "/character.html?uin=" + ctr.getUIN() );

        BorderPane pane = new BorderPane();
        pane.setCenter(browser);
        return pane;
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        Dimension size = tabletop.getSize();
        Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.2, 0.6);
        // The rectangle is anchored to the top-right corner: x is the tabletop width minus the
        // gump width and y is 0. For example, a tabletop 1000 wide and a gump 200 wide give x =
        // 800.
        return new TabletopGumpModel( new Rectangle(size.width-gumpSize.width, 0, gumpSize.width, gumpSize.height) );
    }

    @Override
    public String defineGroup()
    {
        return "Mini";
    }

    @Override
    public String accessTitle()
    {
        // The title is read from the creature's template on each call, so it follows the
        // template's current name.
        return getCtr().template().getName();
    }

    @Override
    public Dimension defineMinimumSize()
    {
        // The minimum is 320 wide by 600 tall, whatever the tabletop size.
        return new Dimension( 320, 600 );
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
        // Returning false marks this gump as non-permanent.
        return false;
    }

    @Override
    public JComponent declarePrimaryFocus()
    {
        return null;
    }


    /**
     * Retriever that picks out gumps for one creature. `allowedGumps` names HTMLGump as the only
     * candidate class, and `wantsGump` asks the held creature whether it matches the creature
     * referenced by a candidate.
     */
    public static class Fido implements GumpRetrieverStrategy
    {
        private final AbstractCreatureInPlay _ctr;

        public Fido( AbstractCreatureInPlay ctr ) {
            _ctr = ctr;
        }

        @Override
        public boolean wantsGump(TabletopGump tabletopGump) {
            return _ctr.matches( ((HTMLGump) tabletopGump).getCtr().ctr() );
        }

        @Override
        public Class[] allowedGumps() {
            return new Class[]{ HTMLGump.class };
        }
    }
}
