/*
 * A permanent tabletop window that shows the content of the SRD add-on the application held at
 * construction, built from the application's SRD services. buildDefaultModel centres it
 * horizontally at the bottom of the tabletop.
 */
package com.calsatro.d20.common.srd;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class SRDGump extends AbstractTabletopGump {

    private final AbstractApp<?> _app;
    private final SRDPlugin _plugin;

    public SRDGump(AbstractApp<?> app) {
        _app = app;
        _plugin = app.peekSRD();
    }

    @Override
    public String accessTitle() {
        return "SRD";
    }

    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(100, 100);
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.DECISIONS_ICON;
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }

    @Override
    public boolean isPermanent() {
        return true;
    }

    @Override
    public JComponent declarePrimaryFocus() {
        return null;
    }

    @Override
    protected JComponent buildGumpContent() {
        return _plugin.buildContent(_app.peekSRDServices());
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        Dimension size = tabletop.getSize();
        Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.4, 0.4);
        // At least 410 pixels tall whatever the tabletop size. If the bounded size were 400 by 320
        // on a 1000 by 800 tabletop, the height becomes 410 and the window sits at x 300, y 390.
        gumpSize.height = Math.max(gumpSize.height, 410);
        return new TabletopGumpModel(new Rectangle((size.width / 2) - (gumpSize.width/2), size.height - gumpSize.height, gumpSize.width, gumpSize.height));
    }
}
