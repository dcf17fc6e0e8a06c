/*
 * Finds SRD add-ons by scanning the add-on directory for jar changes and gathering the plugins of
 * every factory found; instantiate then picks one of those plugins by class name.
 */
package com.calsatro.d20.common.srd;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.List;

public class SRDLocator {

    private static final String PLUGIN_DIR = "judge/addon/srd";

    public static List<SRDPlugin> locatePlugins() {

        SwingSafe.throwIfEventThread(); // Blocking IO ahead

        HotFactoryLocator<SRDPlugin> locator = new HotFactoryLocator<>(PLUGIN_DIR);
        locator.scanForJarChanges();

        List<SRDPlugin> srds = new ArrayList<>();
        for( Factory<SRDPlugin> fac : locator.getFactories() )
            srds.addAll( fac.getPlugins() );
        return srds;
    }

    /**
     * Returns the existing matching plugin object rather than creating one. An unmatched name,
     * null included, ends in a UserVisibleException.
     */
    public static SRDPlugin instantiate( String classname, List<SRDPlugin> plugins ) throws UserVisibleException {
        for( SRDPlugin plugin : plugins )
            if( plugin.getClass().getName().equals( classname ) )
                return plugin;

        throw new UserVisibleException( "Unable to find SRD Add-on: " + classname );
    }
}
