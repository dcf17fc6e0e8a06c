/*
 * Web gump bound to one creature. The page address comes from a named preference; if that is unset
 * or empty, the app's local web server at a default path is used instead. The creature's UIN is
 * appended as a query parameter. The nested Fido lets gump lookup find the open gump of one
 * subclass for a given creature.
 */
package com.calsatro.d20.common.rest;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopGump;

import java.awt.Dimension;

import javax.swing.Icon;

/**
 * A creature's web box: the page a preference names (or the one this app serves) opened for
 * the creature.
 */
public abstract class CreatureWebGump extends AbstractWebGump implements GroupableGump
{
    private final CreatureReference ctr;
    private final String urlPreference;
    private final String defaultPath;
    private final String titleSuffix;

    protected CreatureWebGump( AbstractApp app, AbstractCreatureInPlay ctr, String urlPreference, String defaultPath, String titleSuffix )
    {
        // The preferred size is 20% of the tabletop width and 40% of its height.
        super( app, 0.2, 0.4 );
        this.ctr = new CreatureReference( ctr, app );
        this.urlPreference = urlPreference;
        this.defaultPath = defaultPath;
        this.titleSuffix = titleSuffix;
    }

    @Override
    protected String buildURL() {
        // With the preference unset and port 8080, the result is localhost on port 8080 with the
        // default path, followed by "?uin=" and the UIN. A preference value gets the same "?uin="
        // suffix appended as it stands.
        String url = (String) app.accessPreferences().accessObject( urlPreference );
        if( url == null || url.isEmpty() )
            url = "http://localhost:" + app.getJettyPort() + defaultPath;
        return url + "?uin=" + ctr.getUIN();
    }

    @Override
    public String defineGroup()
    {
        return "Mini";
    }

    @Override
    public String accessTitle()
    {
        return ctr.template().getName() + " - " + titleSuffix;
    }

    @Override
    public Dimension defineMinimumSize()
    {
        return new Dimension( 320, 320 );
    }

    @Override
    public Icon defineStartMenuIcon()
    {
        return LAF.StartMenu.DICE_ICON;
    }


    /**
     * Finds the open box of one gump class for the creature.
     */
    public static class Fido implements GumpRetrieverStrategy
    {
        private final AbstractCreatureInPlay _ctr;
        private final Class<? extends CreatureWebGump> _clazz;

        protected Fido( AbstractCreatureInPlay ctr, Class<? extends CreatureWebGump> clazz ) {
            _ctr = ctr;
            _clazz = clazz;
        }

        @Override
        public boolean wantsGump(TabletopGump tabletopGump) {
            // The cast relies on the lookup passing only gumps of the classes from allowedGumps().
            // The match compares the stored creature with the one this gump's reference resolves
            // to.
            return _ctr.matches( ((CreatureWebGump) tabletopGump).ctr.ctr() );
        }

        @Override
        public Class[] allowedGumps() {
            return new Class[]{ _clazz };
        }
    }
}
