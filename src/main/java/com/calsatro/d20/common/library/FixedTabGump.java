/*
 * Shows a permanent gump that hosts several consoles, one at a time, behind a row of numbered
 * toggle buttons. buildGumpContent creates one toggle per section, and each toggle's
 * SectionToggleAction sends its clicks to activateSection. activateSection is the one switching
 * path. It swaps the chosen section's content into the shared center panel, deactivates the
 * previous section and records the current button and section in two fields. Resource-refresh and
 * map-change notifications are passed on to every console that implements the matching interface.
 */
package com.calsatro.d20.common.library;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public final class FixedTabGump extends AbstractTabletopGump implements RecognizesResourceRefresh, MapDependent {
    private final String _title;
    private final FixedTabGumpSection[] _sections;

    /**
     * One toggle per section, at the same index as in _sections. The entries stay null until
     * buildGumpContent fills them, so the methods that walk the toggles need the content built
     * first.
     */
    private final JToggleButton[] _toggles;
    /**
     * Holds only the content of the section activated last; activateSection clears and refills it
     * on each switch.
     */
    private final JComponent _activeSectionArea;

    public FixedTabGump(String title, KeyStroke hotKey, FixedTabGumpSection[] sections) {
        this._title = title;
        assignHotKey(hotKey);

        this._sections = sections;

        this._toggles = new JToggleButton[sections.length];

        this._activeSectionArea = PanelFactory.newClearPanel();
    }

    @SuppressWarnings("unchecked")
    public <C extends Console_Abstract> C accessConsole(Class<C> consoleClass) {
        for (FixedTabGumpSection section : this._sections) {
            Console_Abstract console = section.accessConsole();
            if (consoleClass.isAssignableFrom(console.getClass()))
                return (C) console;
        }

        throw new IllegalArgumentException("consoleClass not present: " + consoleClass.getName());
    }

    @SuppressWarnings("serial")
    @Override
    protected JComponent buildGumpContent() {
        // One row with as many columns as there are sections, and a 4 pixel gap between the
        // buttons.
        JComponent areaToggles = PanelFactory.newClearPanel(new GridLayout(1, 0, 4, 0));
        areaToggles.setBorder(D20LF.Brdr.padded(4));

        for (int i = 0; i < this._sections.length; i++) {
            this._toggles[i] = this._sections[i].buildButton(new SectionToggleAction(i));
            areaToggles.add(this._toggles[i]);
        }

        // Marks the first toggle selected without running its action, so no content is shown until
        // activate runs; this line needs at least one section.
        this._toggles[0].setSelected(true);
        this._selectedButton = null;

        JComponent area = PanelFactory.newClearPanel();
        area.add(D20LF.Pnl.adjustable(PanelFactory.newFloatingPanelH(areaToggles)), BorderLayout.NORTH);
        area.add(this._activeSectionArea, BorderLayout.CENTER);

        return area;
    }

    /**
     * Scans from the last toggle down, so if several toggles are selected the highest index wins.
     * Returns null when none is selected.
     */
    private FixedTabGumpSection activeSection() {
        int i = this._toggles.length;
        while (i-- > 0) {
            if (this._toggles[i].isSelected())
                return this._sections[i];
        }

        return null;
    }

    @Override
    public void activate() {
        // If a toggle is already selected, its section is shown again through activateSection,
        // using its console class. If none is selected, clicking the first toggle runs its action,
        // which reaches activateSection the same way.
        FixedTabGumpSection activeSection = activeSection();

        if (null == activeSection)
            this._toggles[0].doClick();
        else
            activateSection(activeSection.accessConsole().getClass());
    }

    @Override
    public void deactivate() {
        activeSection().deactivate();
    }

    /**
     * Button action for one section, identified by its index into _sections. The button text is
     * the 1-based index, so index 0 shows "1", and the tooltip is the section's title.
     */
    private class SectionToggleAction extends AbstractAction {
        private final int _index;

        private SectionToggleAction(int index) {
            super(Integer.toString(index + 1));
            this._index = index;

            putValue(Action.SHORT_DESCRIPTION, accessSection().defineTitle());
        }

        private Class deriveConsoleClass() {
            return accessSection().accessConsole().getClass();
        }

        /**
         * True when the given class is the section's console class or a superclass or interface of
         * it, so a broad class can match several sections.
         */
        private boolean matches(Class sectionClass) {
            return sectionClass.isAssignableFrom(deriveConsoleClass());
        }

        private FixedTabGumpSection accessSection() {
            return FixedTabGump.this._sections[this._index];
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            activateSection(deriveConsoleClass());
        }
    }

    // ********************************         Section Switching API         ********************************

    private FixedTabGumpSection _selectedSection = null;
    private JToggleButton _selectedButton;

    public boolean hasSection(Class sectionClass) {
        for (JToggleButton toggle : this._toggles) {
            SectionToggleAction action = (SectionToggleAction) toggle.getAction();
            if (action.matches(sectionClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The gump's frame, when it has been shown.
     */
    public java.util.Optional<com.calsatro.lf.gump.TabletopGumpFrame> peekFrame() {
        return java.util.Optional.ofNullable(accessFrame());
    }

    public Console_Abstract activateSection(Class<?> sectionClass) {

        // When the running app is the DM app, its rules consoles are refreshed before any section
        // is shown.
        if(Rules.getInstance().getAbstractApp() instanceof DM)
            ((DM) Rules.getInstance().getAbstractApp()).refreshRulesConsoles();

        // The first matching toggle wins, so a class shared by several consoles always picks the
        // earliest section.
        for (JToggleButton toggle : this._toggles) {
            SectionToggleAction action = (SectionToggleAction) toggle.getAction();
            if (action.matches(sectionClass)) {
                accessFrame().demandSelf();

                if (null != this._selectedButton && this._selectedButton != toggle)
                    this._selectedButton.setSelected(false);

                this._selectedButton = toggle;

                FixedTabGumpSection section = action.accessSection();
                // The outgoing section is deactivated only when a different section is chosen.
                // Reselecting the current section refreshes and activates it again without a
                // deactivate call.
                if (null != this._selectedSection && this._selectedSection != section)
                    this._selectedSection.deactivate();

                this._selectedSection = section;

                toggle.setSelected(true);

                this._activeSectionArea.removeAll();
                this._activeSectionArea.add(section.accessContent(), BorderLayout.CENTER);

                section.refresh();

                section.activate();

                // The content is swapped after the panel may already be on screen, so validate
                // lays it out again and repaint redraws it.
                this._activeSectionArea.validate();
                this._activeSectionArea.repaint();

                return this._selectedSection.accessConsole();
            }
        }
        // No section matched. Unlike accessConsole, this logs a warning and returns null instead
        // of throwing.
        LoggingManager.warn(FixedTabGump.class, "Unexpected section: " + sectionClass.getName());
        return null;
    }

    @Override
    public String accessTitle() {
        return (this._title);
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }

    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(300, 320);
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        Dimension size = tabletop.getSize();
        Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.20, 0.60);
        // Anchors the gump at the top right of the tabletop: x is the tabletop width minus the
        // gump width. For example, a 1000 pixel tabletop and a 250 pixel gump give x = 750 and y =
        // 0.
        return new TabletopGumpModel(new Rectangle(size.width - gumpSize.width, 0, gumpSize.width, gumpSize.height));
    }

    @Override
    public boolean isPermanent() {
        return true;
    }

    // ********************************         Conveniences         ********************************

    public static FixedTabGumpSection[] buildSections(Console_Abstract[] consoles, String[] buttonNames) {
        // Pairs consoles[i] with buttonNames[i], filling from the last index down, so buttonNames
        // needs at least as many entries as consoles.
        FixedTabGumpSection[] sections = new FixedTabGumpSection[consoles.length];
        int i = sections.length;
        while (i-- > 0) {
            sections[i] = new FixedTabGumpSection(consoles[i], buttonNames[i]);
        }
        return sections;
    }

    // ********************************         Hooks         ********************************

    @Override
    public void recognizeResourceRefresh() {
        // Passes the refresh on only to consoles that implement RecognizesResourceRefresh; the
        // others are skipped.
        for (FixedTabGumpSection section : this._sections) {
            Console_Abstract console = section.accessConsole();
            if (console instanceof RecognizesResourceRefresh) {
                ((RecognizesResourceRefresh) console).recognizeResourceRefresh();
            }
        }
    }

    @Override
    public void recognizeMapChanged(GenericMapView mapView) {
        for (FixedTabGumpSection section : this._sections) {
            Console_Abstract console = section.accessConsole();
            if (console instanceof MapDependent) {
                ((MapDependent) console).recognizeMapChanged(mapView);
            }
        }
    }

    @Override
    public JComponent declarePrimaryFocus() {
        return null;
    }

    @Override
    public Icon defineStartMenuIcon() {
        // The start menu icon comes from the first section.
        return this._sections[0].defineStartMenuIcon();
    }

}
