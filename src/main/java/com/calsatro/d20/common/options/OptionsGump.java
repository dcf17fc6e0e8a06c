/*
 * Provides a permanent tabletop gump titled "Options" whose content is the view built by the given
 * console. Activating the gump is forwarded to that console. The gump opens centered on the
 * tabletop at 310 by 385, can grow only in height, and is bound to the options hot key.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class OptionsGump extends AbstractTabletopGump {
    private static final int PREF_W = 310;
    private static final int PREF_H = 385;
    
    private final Console_Abstract _console;

    public OptionsGump(Console_Abstract console) {
        _console = console;
        assignHotKey(CommonHotKeys.Gump.OPTIONS);
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        final Dimension size = tabletop.getSize();
        
        // Centers the default bounds using integer division. On a 1000 by 800 tabletop, x is 500 -
        // 155 = 345 and y is 400 - 192 = 208. A tabletop smaller than the gump gives negative
        // coordinates.
        Rectangle defaultBounds = new Rectangle(size.width/2-PREF_W/2, size.height/2 - PREF_H/2, PREF_W, PREF_H);
        return new TabletopGumpModel(defaultBounds);
    }

    @Override
    protected JComponent buildGumpContent() {
        return _console.buildView();
    }

    @Override
    public String accessTitle() {
        return "Options";
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu() {
        // no context menu
        return null;
    }

    /**
     * The minimum matches the default size. With the maximum below sharing the same width but
     * unbounded height, the gump can be resized only vertically.
     */
    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(PREF_W, PREF_H);
    }
    
    @Override
    public Dimension defineMaximumSize() {
        return new Dimension(PREF_W, Integer.MAX_VALUE);
    }

    @Override
    public boolean isPermanent() {
        return true;
    }
    
    /**
     * The gump keeps no state of its own here, so activation is handed entirely to the console
     * that built the content.
     */
    @Override
    public void activate() {
        _console.activate();
    }

    @Override
    public JComponent declarePrimaryFocus() {
        return null;
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.OPTIONS_ICON;
    }

    @Override
    public Color accessTint() {
        return D20LF.C.Tint.overlayBG();
    }
}
