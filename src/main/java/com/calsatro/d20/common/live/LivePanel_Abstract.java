/*
 * Base for panels shown in a live frame, plus static helpers that build tinted or clear labels,
 * padded center and south areas, license file lists and product names. A subclass supplies
 * buildContent, which accessContent builds once and caches. assignWRP must run before
 * updateMessage, stashFocusComponent or the creation of an AbstractPanelTask, since each reaches
 * the wrapper's blockable. powerValidate likewise needs the content built first. The Autologon and
 * IgnoreBeta system properties are read as switches.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.LayoutManager;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class LivePanel_Abstract {

    /**
     * Foreground colour given to every label the label helpers build.
     */
    public static final Color FG = Color.LIGHT_GRAY;

    /**
     * Point size for titles, and the outer padding of the center and south areas.
     */
    public static final int FF = 20;

    public static final int FFS = 16;

    /**
     * Cached result of buildContent; stays null until accessContent is first called.
     */
    private JComponent _content;
    /**
     * Set only through assignWRP; null before that call.
     */
    private LiveFrameWRP _wrp;

    // INTERFACE

    public final void assignWRP(LiveFrameWRP wrp) {
        this._wrp = wrp;
    }

    protected final LiveFrameWRP accessWRP() {
        return _wrp;
    }

    protected void disconnect() {
    }

    /**
     * Shows the message on the frame's blocker, e.g. while a task runs behind it.
     */
    protected final void updateMessage(String message) {
        // Throws NullPointerException if assignWRP has not run yet.
        _wrp.accessBlockable().updateMessage(message);
    }

    protected final void stashFocusComponent(final JComponent component) {
        // The blockable is reached only inside a SafeRunnable handed to D20LF.swingSafe, and the
        // runnable's name carries the component's toString.
        D20LF.swingSafe(new SafeRunnable("stashFocusComponent:" + component) {
            protected void safeRun() {
                _wrp.accessBlockable().setComponentRequestingFocus(component);
            }
        }, true);
    }

    protected final void powerValidate() {
        // Expects accessContent to have built _content already; before that, _content is null
        // here.
        _content.validate();
        _content.repaint();
    }

    public final JComponent accessContent() {
        // Builds on the first call only, so later calls return the same component; if buildContent
        // returns null, the next call builds again.
        if (null == _content)
            _content = buildContent();
        return _content;
    }

    protected abstract JComponent buildContent();

    protected abstract void initialize();

    public static final String AUTOLOGON = "Autologon";

    public static boolean isAutoLogon() {
        // Only a case-insensitive "true" counts; an absent property or any other value gives
        // false.
        return "true".equalsIgnoreCase(System.getProperty(AUTOLOGON));
    }

    public static boolean isIgnoreBeta() {
        return "true".equalsIgnoreCase(System.getProperty("IgnoreBeta"));
    }

    // UI

    public static JComponent buildContent_Title(String name) {
        // A centred tint label in the menu font at FF points.
        return buildContent_TintLabel(name, JLabel.CENTER, D20LF.F.menu((float) FF));
    }

    public static JComponent buildContent_TintLabel(String display, int size) {
        return buildContent_TintLabel(display, JLabel.RIGHT, size);
    }

    public static JComponent buildContent_TintLabel(String display, int align, int size) {
        return buildContent_TintLabel(display, align, D20LF.F.common(size));
    }

    public static JComponent buildContent_ClearLabel(String display, int align, int size) {
        Font f = D20LF.F.common(size);

        // A null display yields a vertical strut as tall as the font's size instead of a label,
        // which keeps rows aligned.
        if (null == display) {
            // add vertical strut
            return (JComponent) Box.createVerticalStrut(f.getSize());
        }

        JLabel label = D20LF.L.label(display, align, f);
        label.setForeground(FG);

        JComponent area = PanelFactory.newClearPanel();
        area.add(label, BorderLayout.CENTER);
        area.setBorder(D20LF.Brdr.padded(0, 4, 0, 4));

        return area;
    }

    public static JComponent buildContent_TintLabel(String display, int align, Font font) {

        if (null == display) {
            // add vertical strut
            return (JComponent) Box.createVerticalStrut(font.getSize());
        }

        JLabel label = D20LF.L.label(display, align, font);
        label.setForeground(FG);

        // Unlike buildContent_ClearLabel, the label sits on a D20TintPanel rather than a clear
        // panel.
        D20TintPanel area = new D20TintPanel(191);
        area.add(label, BorderLayout.CENTER);
        area.setBorder(D20LF.Brdr.padded(0, 4, 0, 4));

        return area;
    }

    public static JComponent[] buildContent_Tints(String[] displays, int size) {
        JComponent[] tints = new JComponent[displays.length];

        // Fills every index from last to first; an empty array gives an empty result, and null
        // entries become struts.
        int i = tints.length;
        while (i-- > 0) {
            tints[i] = buildContent_TintLabel(displays[i], size);
        }

        return tints;
    }

    /**
     * As buildContent_Tints, each label with the tooltip of the same index; a null or empty tooltip
     * leaves that label without one.
     */
    public static JComponent[] buildContent_Tints(String[] displays, String[] tooltips, int size) {
        JComponent[] tints = buildContent_Tints(displays, size);
        // Stops at the shorter of the two arrays, so surplus tooltips are ignored and later labels
        // get none.
        for (int i = 0; i < tints.length && i < tooltips.length; i++) {
            if (null != tooltips[i] && !tooltips[i].isEmpty())
                tints[i].setToolTipText(tooltips[i]);
        }
        return tints;
    }

    public static JComponent[] buildContent_Clears(String[] displays, int size) {
        JComponent[] tints = new JComponent[displays.length];

        int i = tints.length;
        while (i-- > 0) {
            // Same as buildContent_Tints but on clear panels, always right-aligned.
            tints[i] = buildContent_ClearLabel(displays[i], JLabel.RIGHT, size);
        }

        return tints;
    }

    protected abstract class AbstractPanelTask extends BlockerControl {
        protected AbstractPanelTask(Class subclass) {
            // Reads accessWRP() during construction, so the outer panel needs its wrapper before
            // any task is created; the block delay is then set to zero.
            super(subclass.getName(), "Please wait...", accessWRP().accessBlockable(), false);
            setBlockDelay(0);
        }

        @Override
        protected final void work() {
            // work is final, so subclasses put their body in logic.
            logic();
        }

        protected abstract void logic();
    }

    // TOOLKIT

    protected static JComponent buildContent_Center() {
        JComponent area = PanelFactory.newClearPanel();
        // Passes FF for three of padded's arguments and 4 for the third, while buildContent_South
        // puts the 4 first instead.
        area.setBorder(D20LF.Brdr.padded(FF, FF, 4, FF));
        return area;
    }

    protected static JComponent buildContent_Center(LayoutManager manager) {
        JComponent area = buildContent_Center();
        area.setLayout(manager);
        return area;
    }

    protected static JComponent buildContent_South() {
        JComponent area = PanelFactory.newClearPanel();
        area.setBorder(D20LF.Brdr.padded(4, FF, FF, FF));
        return area;
    }

    protected static File[] collectLicensesOffDisk() {
        File dir = new File(D20LF.Pth.licenses());
        // Matches case-sensitive names such as license1.txt; File.listFiles returns null when the
        // directory is missing or unreadable.
        File[] possibleLicenses = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("license") && name.endsWith(".txt");
            }
        });
        return possibleLicenses;
    }

    public static String formatProductName(String productName, int numGuests) {
        StringBuilder txt = new StringBuilder(productName);
        int numSlots = numGuests;
        // Only a positive count adds a suffix, and it shows numGuests + 1: ("Pack", 3) gives "Pack
        // + 4 Guests", while 0 leaves "Pack".
        if (numSlots > 0) {
            txt.append(" + ").append(numSlots + 1).append(" Guests");
        }
        return txt.toString();
    }
}
