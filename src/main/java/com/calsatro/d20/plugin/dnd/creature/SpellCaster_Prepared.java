package com.calsatro.d20.plugin.dnd.creature;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.GenericSpellTable;
import com.calsatro.d20.common.game.spell.SpellActivationListener;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellCasterConsole;
import com.calsatro.d20.common.game.spell.SpellListMemorizationEditor;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.SpellsKnownEditor;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Every spell group is stored twice: as a GenericSpell list that all the logic uses, and as a
 * legacy String[]. Each deprecated String[] setter converts the names into the list and then
 * empties the array again, so the String[] getters return empty arrays once a conversion has run.
 */
public class SpellCaster_Prepared extends CreatureCapability_SpellCaster {

    // <editor-fold defaultstate="collapsed" desc="Attributes and Constructors">
    // This information is a compilation of various constructs, some objects, some arrays
    private ArrayList<GenericSpell> _spellsMemorizedList;
    /**
     * The player's core selection from the editor. Rest and OK copy it into the memorized list,
     * and removeFromSpells and importSpellsMemorized rewrite it.
     */
    private ArrayList<GenericSpell> _spellsChosenList;
    /**
     * Spells the caster knows. Entries built from names alone carry level -1 until the SpellEditor
     * constructor swaps them for the universe's spell with that name.
     */
    private ArrayList<GenericSpell> _spellsKnownList;
    /**
     * Domain counterpart of _spellsMemorizedList. debitSpell removes a cast domain spell from
     * here, and resolveDomainSpellsMemorized turns it into table rows.
     */
    private ArrayList<GenericSpell> _domainMemorizedList;
    /**
     * Domain counterpart of _spellsChosenList. Changing a domain combo in the editor resets it to
     * an empty list, so picks made for the old domain are discarded.
     */
    private ArrayList<GenericSpell> _domainSpellsChosenList;
    /**
     * Legacy name arrays. Their setters hand the names to the list setters and then reset the
     * arrays to length zero.
     */
    private String[] _spellsMemorized, _spellsChosen, _spellsKnown;
    private String[] _domainMemorized, _domainChosen;
    /**
     * Slots spent per spell level, indexed by level. updateUIKeys creates it once, with
     * MAX_SPELL_LEVEL + 1 entries, when a template is present. Rest zeroes it, debitSpell raises
     * it and alterSpellSlot lowers it.
     */
    private byte[] _spellsCast;
    /**
     * Selected domain names, two slots from the constructor. A null slot means no domain, and the
     * domain loops skip it.
     */
    private String[] _domains;
    /**
     * Label for the domain entry in declareAvailableSpells. It is set to the last editor tab label
     * only when the labels come from Rules; while it is null the entry is put under "Domain".
     */
    private String _domainName;
    /**
     * When true, debitSpell charges every level from 1 up that still has slots, instead of only
     * the cast spell's level.
     */
    private boolean _sharedPool = false;

    private final static long serialVersionUID = -5544173061946807501L;

    /**
     * NO_DOMAIN is the first combo entry and maps to a null domain slot. DOMAIN_SPELL and
     * CORE_SPELL are the metadata tags put on SpellBeingCast, and debitSpell compares against
     * DOMAIN_SPELL to pick the list to remove from.
     */
    private static final String NO_DOMAIN = "<NONE>", DOMAIN_SPELL = "D", CORE_SPELL = "C";

    /**
     * All lists start empty and both domain slots start null. updateUIKeys runs last so that
     * _useKeys and the flags exist before any UI or use* check reads them.
     */
    public SpellCaster_Prepared() {
        _spellsMemorizedList = new ArrayList<>(0);
        _spellsChosenList = new ArrayList<>(0);
        _spellsKnownList = new ArrayList<>(0);
        _domains = new String[2];
        _domainMemorizedList = new ArrayList<>(0);
        _domainSpellsChosenList = new ArrayList<>(0);

        _spellsMemorized = new String[0];
        _spellsChosen = new String[0];
        _spellsKnown = new String[0];
        _domainMemorized = new String[0];
        _domainChosen = new String[0];
        updateUIKeys();
    }
    // --------------------------------------------------------------------
    // </editor-fold>

    private boolean USE_PREPARED_PER_DAY = false;
    /**
     * These flags mirror the template, or the Rules keys when there is no template, and they
     * decide which tables, tabs and slot counters the console and the editor show. updateUIKeys
     * overwrites them.
     */
    private boolean USE_PREPARED = false;
    private boolean USE_KNOWN = false;
    private boolean USE_SPECIAL = false;
    private boolean USE_SLOTS = false;
    private boolean USE_POOL = false;
    private boolean USE_ALL_AS_PREPARED = false;

    /**
     * Secondary domain adds a second domain combo. List memorization switches the editor to its
     * list-style mode. All-spells-in-line merges domain spells into the core table and into the
     * declared spell map.
     */
    private boolean USE_SECONDARY_DOMAIN, USE_LIST_MEMORIZATION, USE_ALL_SPELLS_IN_LINE;

    /**
     * UI key codes. Their values double as indexes into the editor's tab label array, so PREPARED
     * takes the first label, KNOWN the second and SPECIAL the third.
     */
    private final byte PREPARED = 0, KNOWN = 1, SPECIAL = 2, SLOTS = 3, POOL = 4;
    /**
     * Per-level count of domain slots. It fills the domain per-day array in
     * updateDomainSpellsPossible and is passed to spawn in resolveDomainSpellsMemorized.
     */
    private byte
            DOMAIN_SPELL_SLOTS_PER_LEVEL;
    /**
     * Ordered UI key codes in use. On the template path they are appended in ascending code order.
     */
    private byte[] _useKeys;

    /**
     * Defaults that hold until updateDomainSpellsPossible copies the template's domain limits over
     * them.
     */
    private byte DOMAIN_NUM_OF_DOMAINS = 1,
            DOMAIN_MIN_LEVEL = 0,
            DOMAIN_MAX_LEVEL = 9;
    /**
     * Multiplier applied to caster level when deciding the highest domain spell level offered.
     */
    private float DOMAIN_SPELL_RATE = (float) 1.0;

    /**
     * Each refresh rebuilds it from this instance's template.
     */
    private transient SpellUniverse _universe;

    /**
     * Works in one of two ways. With a template, the flags are copied from it and _useKeys is
     * rebuilt. Without one, the keys come from a per-class Rules field and then the generic one,
     * and the domain, list-memorization and in-line settings each come from Rules with a fallback
     * value when the lookup throws. The console, the editor and every use* check call it again, so
     * the flags follow the current template each time.
     */
    protected void updateUIKeys() {

        GenericCreatureClass creatureClass = getCreatureClass();

        // Created only once. Later calls keep the existing array, so the counters survive a re-run
        // of this method.
        if (_template != null && _spellsCast == null) {
            _spellsCast = new byte[_template.MAX_SPELL_LEVEL + 1];
            for (int i = 0; i < _spellsCast.length; i++) {
                _spellsCast[i] = 0;
            }
        }

        if (_template != null && _template.SPELL_LISTS_ARRAY.length >= 0) {
            USE_PREPARED_PER_DAY = _template.USE_PREPARED_PER_DAY;
            USE_ALL_AS_PREPARED = _template.USE_ALL_SPELLS_AS_PREPARED;
            DOMAIN_NUM_OF_DOMAINS = _template.DOMAIN_NUM_OF_DOMAINS;
            // More than one domain in the template enables the second domain combo.
            USE_SECONDARY_DOMAIN = DOMAIN_NUM_OF_DOMAINS > 1;
            USE_PREPARED = _template.USE_PREPARED;
            USE_KNOWN = _template.USE_KNOWN;
            USE_SPECIAL = _template.USE_SPECIAL;
            USE_SLOTS = _template.USE_SLOTS;
            USE_POOL = _template.USE_POOL;
            // Assigned rather than only switched on, so a template without POOL clears an earlier
            // shared-pool setting.
            _sharedPool = USE_POOL;
            USE_ALL_SPELLS_IN_LINE = _template.USE_ALL_SPELLS_IN_LINE;
            USE_LIST_MEMORIZATION = _template.USE_LIST_MEMORIZATION;

            // Keys are appended in the fixed order PREPARED, KNOWN, SPECIAL, SLOTS, so _useKeys
            // ascends; for example USE_PREPARED and USE_SLOTS alone give {0, 3}. POOL is never
            // added on this path.
            ArrayList<Byte> keys = new ArrayList<>();
            if (USE_PREPARED) {
                keys.add(PREPARED);
            }
            if (USE_KNOWN) {
                keys.add(KNOWN);
            }
            if (USE_SPECIAL) {
                keys.add(SPECIAL);
            }
            if (USE_SLOTS) {
                keys.add(SLOTS);
            }

            _useKeys = new byte[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                _useKeys[i] = keys.get(i).byteValue();
            }
        } else {
            USE_ALL_AS_PREPARED = false;
            try {
                // The field name is built from the upper-cased class name, for example
                // "Rules.Spell.WIZARD_SPELL_UI" for a class named Wizard. A failed lookup or a
                // failed cast drops to the default four keys in the catch.
                _useKeys = (byte[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_SPELL_UI");
                // fall back to the generic spell UI keys
                if (_useKeys == null || _useKeys.length <= 0) {
                    // A null or empty per-class value falls back to the generic key set.
                    _useKeys = (byte[]) Rules.getInstance().getFieldValue("Rules.Spell.GENERIC_SPELL_UI");
                }
                // Each recognised code switches its flag on, POOL also turns on the shared pool,
                // and unknown codes are ignored. On this path flags are only set, never cleared.
                for (byte keys : _useKeys) {
                    switch (keys) {
                        case PREPARED:
                            USE_PREPARED = true;
                            break;
                        case KNOWN:
                            USE_KNOWN = true;
                            break;
                        case SPECIAL:
                            USE_SPECIAL = true;
                            break;
                        case SLOTS:
                            USE_SLOTS = true;
                            break;
                        case POOL:
                            USE_POOL = true;
                            _sharedPool = true;
                            break;
                    }
                }
            } catch (Exception e) {
                //pre-emptive default
                _useKeys = new byte[]{PREPARED, KNOWN, SPECIAL, SLOTS};
            }

            //rules based domain-spell slot-configuration
            DOMAIN_NUM_OF_DOMAINS = 1;

            // The domain count starts at 1 and becomes 2 when secondary domains are on. A missing
            // or unreadable rule counts as on.
            try {
                USE_SECONDARY_DOMAIN =
                        (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.USE_SECONDARY_DOMAIN");
            } catch (Exception e) {
                USE_SECONDARY_DOMAIN = true;
            }
            if (USE_SECONDARY_DOMAIN) {
                DOMAIN_NUM_OF_DOMAINS = 2;
            }

            try {
                // Per-class domain slots per level; any failure gives one slot.
                DOMAIN_SPELL_SLOTS_PER_LEVEL =
                        (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_DOMAIN_SPELLS_PER_LEVEL");
            } catch (Exception e) {
                DOMAIN_SPELL_SLOTS_PER_LEVEL = 1;
            }

            //5e uses PREPARED list - let's support this with the "easy" option for now
            try {
                // The per-class list-memorization flag is tried first, then the generic one, then
                // false.
                USE_LIST_MEMORIZATION =
                        (Boolean) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_5E_PREPARED");
            } catch (Exception e) {
                try {
                    USE_LIST_MEMORIZATION =
                            (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.GENERIC_5E_PREPARED");
                } catch (Exception ee) {
                    USE_LIST_MEMORIZATION = false;
                }
            }

            try {
                // A true global in-line flag wins. Otherwise the per-class flag is read, and a
                // failure in either lookup leaves in-line mode off.
                USE_ALL_SPELLS_IN_LINE =
                        (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.USE_ALL_SPELLS_IN_LINE");
                if (!USE_ALL_SPELLS_IN_LINE)
                    USE_ALL_SPELLS_IN_LINE =
                            (Boolean) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_USE_SPELLS_IN_LINE");
            } catch (Exception e) {
                USE_ALL_SPELLS_IN_LINE = false;
            }
        }
    }

    /**
     * Caster level modifier stored on the creature under this class's name. It is added to the
     * class level wherever a caster level is needed here; for example level 5 with modifier 2
     * gives caster level 7.
     */
    @Override
    public int getCasterLevelMod() {
        return getCreatureClass().getCreature().getSpellCasterLevelModiferForClass(getCreatureClass().getName());
    }

    /**
     * Refills the memorized lists from the chosen ones only when core spells were chosen, so a
     * caster with only domain choices keeps its current memorized lists. The slot counters are
     * zeroed either way.
     */
    @Override
    public void rest() {
        if (_spellsChosenList.size() > 0) {
            _spellsMemorizedList = (ArrayList) ObjectLibrary.deepCloneUsingSerialization(_spellsChosenList);
            _domainMemorizedList = (ArrayList) ObjectLibrary.deepCloneUsingSerialization(_domainSpellsChosenList);
        } //else it's a first-time [or user-error] and we shouldn't do anything
        for (int i = 0; i < _spellsCast.length; i++) {
            _spellsCast[i] = 0;
        }
    }

    /**
     * UI state kept only in memory. console is assigned solely by buildContent_Spell, and
     * addToSpells and removeFromSpells call into it, so both need the console to have been built
     * first.
     */
    private transient PreparedSpellConsole console;
    private transient TabbedStackContent content;
    /**
     * Holds the action command of the last event from the known-spells editor.
     */
    private transient String pendingAction = "";

    /**
     * Creates a new console on each call and keeps it, with the content it builds, for later
     * refreshes from addToSpells and removeFromSpells.
     */
    @Override
    public TabbedStackContent buildContent_Spell(AbstractApp app,
                                                 SpellBeingCastListener listener, boolean editable) {
        this.console = new PreparedSpellConsole(app, listener);
        this.content = this.console.buildContent(getCreatureClass().getName(), false, editable);
        return this.content;
    }

    /**
     * Console for one prepared caster. It reads and writes the outer instance's lists and counters
     * directly, shows the memorized tables and slot counters, and opens the editor and spell list
     * dialogs.
     */
    private class PreparedSpellConsole extends SpellCasterConsole implements
            SpellActivationListener {

        private final AbstractApp _app;
        /**
         * Core memorized spells and domain memorized spells. Core table clicks go through this
         * console's slot check; domain table clicks go through an adapter that tags them
         * DOMAIN_SPELL.
         */
        private GenericSpellTable _tableSpellsMemorized, _tableDomainMemorized;
        private JComponent _areaDomain, _areaSpells;
        /**
         * One read-only field per spell level, showing the slots remaining.
         */
        private JTextField[] _textSpellsCast;
        /**
         * Class level plus caster level modifier, recomputed after each tumbler change.
         */
        private int _totalCasterLevel = 0;
        private D20TextFieldWithTumbler _casterLevelModifierTumbler = null;
        private JLabel _headerLabel = null;
        private JComponent _spellsCastUI = null;

        private PreparedSpellConsole(AbstractApp app, SpellBeingCastListener listener) {
            super(listener);
            _app = app;
        }

        /**
         * The tables are filled first, then the slot panel is built, and only then does
         * updateSpellsCast run, because it writes into the text fields the panel creates.
         */
        @Override
        protected JComponent buildContent() {
            this._tableSpellsMemorized = new GenericSpellTable();
            this._tableSpellsMemorized.setSpellActivationListener(this);
            this._tableSpellsMemorized.setSortingStatus(0, MultiSortTable.ASCENDING);

            this._tableDomainMemorized = new GenericSpellTable();
            this._tableDomainMemorized.setSortingStatus(0, MultiSortTable.ASCENDING);
            // Domain clicks skip the remaining-slot check in recognizeSpellActivated and send a
            // SpellBeingCast tagged DOMAIN_SPELL, the tag debitSpell uses to take the spell from
            // the domain memorized list.
            this._tableDomainMemorized
                    .setSpellActivationListener(new SpellActivatedAdapter() {
                        @Override
                        protected Object buildMetadata() {
                            return DOMAIN_SPELL;
                        }
                    });

            updateDomainMemorized();
            updateSpellsMemorized();
            this._spellsCastUI = buildContent_SpellsCast();
            updateSpellsCast();

            this._areaDomain = PanelFactory.newClearPanel();
            this._areaDomain.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

            this._areaSpells = PanelFactory.newClearPanel();
            this._areaSpells.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

            JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));

            // For example class level 5 with modifier 2 shows base 5 and total 7.
            this._totalCasterLevel = getCreatureClass().getLevel() + getCasterLevelMod();

            /**
             * add base / total caster level header
             * add modifier tumbler
             */
            JComponent header = PanelFactory.newClearPanel();
            this._headerLabel = D20LF.L.labelCommon("Base Caster Level: " + getCreatureClass().getLevel() + " / Total Caster Level: " + _totalCasterLevel, SwingConstants.LEFT, D20LF.FF / 2);
            header.add(_headerLabel, BorderLayout.WEST);
            JComponent casterLevel = PanelFactory.newClearPanel();
            casterLevel.add(D20LF.L.labelCommon("Modifier to " + getCreatureClass().getName() + " Caster Level:", SwingConstants.LEFT, D20LF.FF / 2), BorderLayout.WEST);
            // The tumbler reports a delta, and the creature's modifier map is updated by that
            // delta. The total, the text field, the header and the slot counters are then
            // refreshed from the stored values.
            this._casterLevelModifierTumbler = new D20TextFieldWithTumbler(String.valueOf(getCasterLevelMod()), new D20TumblerListener() {
                @Override
                public void recognizeTumblerDelta(int delta) {
                    // Keeps the total below 127, the largest byte value. From 125 a +1 is applied
                    // and gives 126; from 126 a +1 is ignored.
                    if (_totalCasterLevel + delta < 127) {
                        getCreatureClass().getCreature().addToSpellCasterLevelModifierMap(getCreatureClass().getName(), delta);
                        _totalCasterLevel = getCreatureClass().getLevel() + getCasterLevelMod();
                        _casterLevelModifierTumbler.accessTextField().setText(String.valueOf(getCasterLevelMod()));
                        _headerLabel.setText("Base Caster Level: " + getCreatureClass().getLevel() + " / Total Caster Level: " + _totalCasterLevel);
                        // Slot counts depend on caster level through the per-day table, so they
                        // are recomputed. A failure here only prints a message and leaves the
                        // header change in place.
                        try {
                            //attempt to update the spellsCast portion if needed
                            updateSpellsCast();
                            _spellsCastUI.repaint();
                            _spellsCastUI.revalidate();
                        } catch (Exception e) {
                            System.out.println("Couldn't update the spells cast UI elements on caster level change.");
                        }
                    }
                }
            });
            casterLevel.add(_casterLevelModifierTumbler, BorderLayout.EAST);
            header.add(casterLevel, BorderLayout.EAST);
            area.add(header, BorderLayout.NORTH);

            /**
             * Use previously determined UI keys
             */
            updateUIKeys();

            // In in-line mode the core table already holds the domain spells, so the domain table
            // is not placed.
            if (!USE_ALL_SPELLS_IN_LINE)
                this._areaDomain.add(LAF.Area.sPane(this._tableDomainMemorized, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

            JPanel spellTables = new JPanel();
            spellTables.setLayout(new BoxLayout(spellTables, BoxLayout.X_AXIS));

            // Applies the current keys to the flags. As on the Rules path in updateUIKeys, this
            // only switches flags on.
            for (byte keys : _useKeys) {
                switch (keys) {
                    case PREPARED:
                        USE_PREPARED = true;
                        break;
                    case KNOWN:
                        USE_KNOWN = true;
                        break;
                    case SPECIAL:
                        USE_SPECIAL = true;
                        break;
                    case SLOTS:
                        USE_SLOTS = true;
                        break;
                    case POOL:
                        USE_POOL = true;
                        _sharedPool = true;
                        break;
                }
            }
            if (USE_PREPARED) {
                //add the prepared spells window
                this._areaSpells.add(LAF.Area.sPane(this._tableSpellsMemorized, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
                spellTables.add(this._areaSpells);
            }

            // SPECIAL decides whether the domain area joins the row after the prepared area.
            if (USE_SPECIAL) {
                //and domain spells window
                spellTables.add(this._areaDomain);
            }

            //inject it before we add the rest of the elements
            if (USE_SLOTS) {
                //slots used per-level
                //this is the menu below the table.
                area.add(this._spellsCastUI, BorderLayout.SOUTH);
            }

            //too-tall tables can happen
            if (!USE_ALL_SPELLS_IN_LINE && USE_SPECIAL) {
                // Separate tables appear side by side only when domain spells are not in line and
                // SPECIAL is on; each area is fixed at 220 wide.
                PanelFactory.fixWidth(this._areaDomain, 220);
                PanelFactory.fixWidth(this._areaSpells, 220);
                area.add(spellTables, BorderLayout.CENTER);

            } else {
                // Otherwise a single core table, 440 wide, takes the centre; in in-line mode it
                // also carries the domain spells.
                area.add(PanelFactory.fixWidth(LAF.Area.sPane(this._tableSpellsMemorized, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), 440), BorderLayout.CENTER);
            }

            return area;
        }

        /**
         * Builds one labelled box per spell level from 0 to MAX_SPELL_LEVEL, for example ten boxes
         * numbered 0 to 9 when the maximum is 9. The fields show "-" until updateSpellsCast writes
         * the counts.
         */
        protected JComponent buildContent_SpellsCast() {
            // Re-run so that the template-derived state, including _spellsCast, is in place before
            // the fields are sized.
            updateUIKeys();
            int maxSpellLevel = _template.MAX_SPELL_LEVEL + 1;
            _textSpellsCast = new JTextField[maxSpellLevel];

            JPanel area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 1));
            for (int i = 0; i < _textSpellsCast.length; i++) {
                JPanel unit = LAF.Area.color(Color.GRAY);
                unit.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

                JLabel label = D20LF.L.labelCommon(Integer.toString(i), 10);
                PanelFactory.fixWidth(label, 16);
                unit.add(label, BorderLayout.WEST);

                final int idx = i;
                _textSpellsCast[i] = D20LF.T.field("-", 16, 2);
                _textSpellsCast[i].setHorizontalAlignment(SwingConstants.CENTER);
                // The counts are display-only; slots change through casting, rest and
                // alterSpellSlot.
                _textSpellsCast[i].setEditable(false);
                unit.add(_textSpellsCast[i]);

                area.add(unit);
            }
            return area;
        }

        /**
         * Walks the counter array, not the field array, and writes countSpellsRemaining for each
         * level. When the counter array is longer than the field array, the extra levels only log
         * a warning.
         */
        private void updateSpellsCast() {
            for (byte i = 0; i < _spellsCast.length; i++) {
                if (i < _textSpellsCast.length) {
                    _textSpellsCast[i].setText(Integer.toString(countSpellsRemaining(i)));
                } else {
                    LoggingManager.warn(SpellCaster_Prepared.class,
                            "Attempted to set spellsCast for slot greater than array length.");
                }
            }
        }

        /**
         * Rebuilds the universe first so that spawn sees spells added or removed by features.
         */
        private void updateSpellsMemorized() {
            refreshUniverse();

            // In-line mode merges core and domain memorized spells in a HashSet, so entries equal
            // by GenericSpell's equals and hashCode appear once. The merged spells are then sorted
            // by GenericSpell's natural order.
            if (USE_ALL_SPELLS_IN_LINE) {
                if (_domainMemorizedList != null && _domainMemorizedList.size() >= 0) {
                    ArrayList<GenericSpell> combined = new ArrayList<>();

                    if (_domainMemorizedList.size() >= 0) {
                        Set<GenericSpell> spells = new HashSet<>();
                        GenericSpell[] list;
                        list = _universe.spawn(_spellsMemorizedList);
                        for (int i = 0; i < list.length; i++) {
                            spells.add(list[i]);
                        }
                        list = _universe.spawn(_domainMemorizedList);
                        for (int i = 0; i < list.length; i++) {
                            spells.add(list[i]);
                        }
                        combined = new ArrayList<>(spells);
                    }
                    Collections.sort(combined);

                    _tableSpellsMemorized.assignSpells(combined.toArray(new GenericSpell[0]));
                }
            } else if (_spellsMemorizedList.size() > 0) {
                // Outside in-line mode only core memorized spells are shown, or an empty table
                // when none are memorized.
                _tableSpellsMemorized.assignSpells(_universe.spawn(_spellsMemorizedList));
            } else {
                _tableSpellsMemorized.assignSpells(new GenericSpell[0]);
            }
        }

        /**
         * Domain rows come from resolveDomainSpellsMemorized, and only when some domain spells
         * have been chosen; otherwise the table is cleared.
         */
        private void updateDomainMemorized() {
            if (_domainSpellsChosenList.size() > 0) {
                _tableDomainMemorized.assignSpells(resolveDomainSpellsMemorized());
            } else {
                _tableDomainMemorized.assignSpells(new GenericSpell[0]);
            }
        }

        /**
         * Opens the editor dialog over the core table. An IllegalArgumentException while building
         * it is logged, and nothing opens.
         */
        @Override
        protected void recognizeEdit() {
            try {
                new SpellEditor().showDialog(_tableSpellsMemorized);
            } catch (IllegalArgumentException iae) {
                LoggingManager.warn(getClass(), "Unable to open spell editor panel for the current class.");
            }
        }

        /**
         * With core spells chosen, the caster rests and the core table, the domain table and the
         * slot counters are refreshed. Without core spells chosen nothing rests: the core table is
         * refreshed if something is memorized or shown, and otherwise the player is told to choose
         * core spells.
         */
        @Override
        protected void recognizeRest() {
            boolean success = false;
            if (_spellsChosenList.size() > 0) {
                SpellCaster_Prepared.this.rest();
                updateSpellsMemorized();
                updateSpellsCast();
                success = true;
            }
            if (success && _domainSpellsChosenList.size() >= 0) {
                SpellCaster_Prepared.this.rest();
                updateDomainMemorized();
                updateSpellsCast();
                success = true;
            } else if (_domainSpellsChosenList.size() == 0) {
                //noop
            } else if (_domainSpellsChosenList.isEmpty()) {
                //noop
            }
            if (!success) {
                if (_spellsMemorizedList.size() > 0 || _tableSpellsMemorized.accessSpells().length > 0) {
                    updateSpellsMemorized();
                } else {
                    D20LF.Dlg
                            .showInfo(
                                    _tableSpellsMemorized,
                                    "This class does not have any core spells selected. Click EDIT to select them. Please note, that domain, oath or other special spells do not count toward this requirement.");
                }
            }
        }

        /**
         * Path for a core table click. It only checks that the spell's level still has a slot and
         * then hands a SpellBeingCast without metadata to the listener; no counter or list changes
         * here. For example, a level with 3 per day and 3 spent has 0 remaining and shows an
         * error.
         */
        @Override
        public void recognizeSpellActivated(GenericSpell spell) {
            byte spellLevel = spell.accessLevel();

            if (countSpellsRemaining(spellLevel) < 1) {
                D20LF.Dlg.showError(_tableSpellsMemorized, "Sorry, all level "
                        + spellLevel + " spells are exhausted");
                return;
            }
            _listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell));
        }

        /**
         * Rebuilds the universe so the spell list reflects feature changes before the dialog reads
         * it.
         */
        @Override
        protected void recognizeSpellList() {
            refreshUniverse();
            new SpellList(_universe).showDialog();
        }

        /**
         * Simple Listener to deploy SpellBeingCast
         */
        private class SpellActivatedAdapter implements SpellActivationListener {
            /**
             * Sends the spell to the listener with the tag from buildMetadata. The base adapter
             * tags CORE_SPELL, and the domain table's subclass tags DOMAIN_SPELL.
             */
            @Override
            public void recognizeSpellActivated(GenericSpell spell) {
                _listener.recognizeSpellBeingCast(
                        new SpellBeingCast(getCreatureClass().getName(), spell, buildMetadata()));
            }

            protected Object buildMetadata() {
                return CORE_SPELL;
            }

        }

        /**
         * Read-only browser of the class spell list, with one tab per spell level that has spells
         * and then one tab per domain slot. Clicking a spell opens its description rather than
         * casting it.
         */
        private class SpellList extends D20OKCancelReadyPanel {
            private SpellUniverse masterList;
            private JTabbedPane _tabs;
            private int _maxSpellLevel;
            private GenericCreatureClass creatureClass;

            /**
             * Adds the variant after a slash when the class has a non-empty variant.
             */
            @Override
            public String getTitle() {
                if (creatureClass.getVariant().isEmpty()) {
                    return "Spell List: " + creatureClass.getName();
                } else {
                    return "Spell List: " + creatureClass.getName() + " / " + creatureClass.getVariant();
                }
            }

            private SpellList(SpellUniverse universe) {
                JTabbedPane tabs = D20LF.Spcl.tabs();
                this.masterList = universe;
                this.creatureClass = getCreatureClass();

                _tabs = D20LF.Spcl.tabs();
                // The level lists come keyed by level. get(i) boxes i to an Integer, so a level is
                // found only under an Integer key.
                Map spells = this.masterList.spawnLevelList();
                _maxSpellLevel = _template.MAX_SPELL_LEVEL;

                System.out.println("max spell level: " + (_maxSpellLevel - 1));

                //levels run from 0 up to and including max
                for (int i = 0; i <= _maxSpellLevel; i++) {
                    // Levels with no entry are skipped, which leaves gaps in the tab numbering.
                    if (spells.get(i) != null) {
                        GenericSpell[] sl = (GenericSpell[]) ((ArrayList) spells.get(i)).toArray(new GenericSpell[((List) spells.get(i)).size()]);
                        GenericSpellTable level = new GenericSpellTable(sl, (byte) i);
                        level.setSpellActivationListener(new SpellInfoAdapter());
                        _tabs.addTab(Integer.toString(i), LAF.Area.sPane(level, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
                    } else { //skipping level. maybe it's a prestige class?
                        System.out.println("[Spell List] no spells found for level " + i);
                    }
                }

                // Each domain slot gets a tab built from getDomainSpellsUniverse(i), titled with
                // that slot's domain name.
                for (int i = 0; i < _domains.length; i++) {
                    GenericSpellTable domain = new GenericSpellTable(getDomainSpellsUniverse(i));
                    domain.setSpellActivationListener(new SpellInfoAdapter());
                    _tabs.addTab(_domains[i], LAF.Area.sPane(domain, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
                }

                setLayout(new GridLayout(1, 1, 2, 0));
                add(_tabs);
                setPreferredSize(new Dimension(600, 300));

            }

            /**
             * The work is handed to JFXThread.runSafe. The description comes from the first
             * "Spell" feature behavior whose name matches the spell's name ignoring case, or is
             * empty when none matches or the spell has no name.
             */
            private void runInfoWindow(GenericSpell spell) {
                JFXThread.runSafe(() -> {
                    String text = "";

                    if (null != spell.accessName()) {
                        ArrayList<FeatureBehavior> spells = (ArrayList) Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().getFeatureBehaviorList("Spell");
                        for (FeatureBehavior s : spells) {
                            if (s.getName().equalsIgnoreCase(spell.accessName())) {
                                text = s.getFeatureUsage().getDescription();
                                break;
                            }
                        }
                    }
                    WebViewWindow info = new WebViewWindow(text);
                    info.setTitle(spell.accessName());
                    info.show();
                });
            }

            /**
             * Activation here opens the info window instead of casting.
             */
            private class SpellInfoAdapter implements SpellActivationListener {
                @Override
                public void recognizeSpellActivated(GenericSpell spell) {
                    runInfoWindow(spell);
                }

                protected Object buildMetadata() {
                    return "C";
                }

            }

        }

        /**
         * SpellEditor - private-class to hash out logic and UI for editing a
         * caster's spells.
         */
        private class SpellEditor extends D20OKCancelReadyPanel {
            /**
             * Editors for the core chosen list and the domain chosen list. buildContent_Spells may
             * replace the core one, and updateDomainSpellsPossible rebuilds the domain one.
             */
            private SpellListMemorizationEditor _spellsChosenEditor, _spellDomainEditor;
            private final SpellsKnownEditor _spellsKnownEditor;
            /**
             * Both arrays come from the same call with the same arguments, so they hold the same
             * per-level counts.
             */
            private final byte[] _spellsPerDay, _spellsPreparedPerDay;
            /**
             * Tab labels indexed by UI key code; the constructor replaces them with template or
             * Rules labels.
             */
            private String[] _tabs = {"Spells Memorized", "Spells Known", "Special"};
            private final JTabbedPane tabs;

            /**
             * Order matters here. The universe is rebuilt and the UI keys refreshed first; the
             * per-day counts are then read at the current caster level and the known list is
             * resolved; only after that are the editors and tabs built from those values.
             */
            private SpellEditor() {
                refreshUniverse();
                this.tabs = D20LF.Spcl.tabs();
                GenericCreatureClass creatureClass = getCreatureClass();
                updateUIKeys();

                // Uses prepared-per-day or plain per-day counts, both at caster level (class level
                // plus modifier) and with the class's bonus spell ability score.
                if (USE_PREPARED_PER_DAY) {
                    _spellsPerDay = _template.accessSpellsPerDay().accessSpellsPreparedPerDay(getCreatureClass().getLevel() + getCasterLevelMod(), creatureClass.resolveBonusSpellAbilityScore());
                    _spellsPreparedPerDay = _template.accessSpellsPerDay().accessSpellsPreparedPerDay(getCreatureClass().getLevel() + getCasterLevelMod(), creatureClass.resolveBonusSpellAbilityScore());
                } else {
                    _spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(getCreatureClass().getLevel() + getCasterLevelMod(), creatureClass.resolveBonusSpellAbilityScore());
                    _spellsPreparedPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(getCreatureClass().getLevel() + getCasterLevelMod(), creatureClass.resolveBonusSpellAbilityScore());
                }


                // Finds the highest level whose count is not negative; for example {3, 2, 1, -1,
                // -1} gives 2. If every entry is negative it stays 0.
                int maxSpellLevel = 0;
                for (int i = 0; i < _spellsPerDay.length; i++) {
                    if (_spellsPerDay[i] >= 0) {
                        maxSpellLevel = i;
                    }
                }


                // Labels come from the template if it has any, else from the per-class Rules
                // field, else from the generic one. Only the Rules path sets _domainName, to the
                // last label, and any failure there restores the three default labels.
                if (_template.SPELL_EDITOR_TABS != null && _template.SPELL_EDITOR_TABS.length > 0) {

                    _tabs = _template.SPELL_EDITOR_TABS;

                } else {

                    try {
                        _tabs = (String[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_SPELL_TABS");
                        if (_tabs == null || _tabs.length <= 0) {
                            _tabs = (String[]) Rules.getInstance().getFieldValue("Rules.Spell." + "GENERIC_SPELL_TABS");
                        }
                        _domainName = _tabs[_tabs.length - 1];
                    } catch (Exception e) {
                        _tabs = new String[]{"Spells Memorized", "Spells Known", "Special"};
                    }
                }

                // Without KNOWN, every spell in the universe counts as known.
                if (!USE_KNOWN) {
                    _spellsKnownList = _universe.accessFlattenedSpellNamesAsList();
                }

                /**
                 * Attempt to populate all Spells Known for reference later.
                 */
                ArrayList<GenericSpell> checkKnown = new ArrayList<>();
                // Iterates over a copy so that index i in the copy matches index i in the real
                // list while entries are swapped. Remove then add at the same index keeps the
                // order.
                checkKnown.addAll(_spellsKnownList);
                for (int i = 0; i < checkKnown.size(); i++) {
                    // A level below zero marks an entry made from a name alone, such as by the
                    // String[] setters; it is replaced by the universe's spell of that name.
                    if (checkKnown.get(i).getLevel() < 0) {
                        GenericSpell spell = _universe.getSpellByName(checkKnown.get(i).accessName());
                        _spellsKnownList.remove(i);
                        _spellsKnownList.add(i, spell);
                    }
                }

                /**
                 * Spell Known Editor setup
                 */
                _spellsKnownEditor = new SpellsKnownEditor(_universe, _spellsKnownList, _template.accessSpellsPerDay(), getCreatureClass().getLevel() + getCasterLevelMod());
                if (_spellsKnownEditor == null) {
                    System.out.println("editor is null");
                }

                // Chooses the pool offered to the core chosen editor. List mode with KNOWN uses
                // the universe's intersection with the known list. List mode without KNOWN uses
                // spawnComplement of the chosen list over levels 0 to maxSpellLevel. Slot mode
                // uses levels 0 to maxSpellLevel. Either KNOWN case with nothing known gets an
                // empty universe instead.
                if (USE_LIST_MEMORIZATION) {
                    if (USE_KNOWN) {
                        if (_spellsKnownList != null && _spellsKnownList.size() > 0) {
                            _spellsChosenEditor = new SpellListMemorizationEditor(_universe.spawnIntersection(_spellsKnownList), _spellsChosenList, _spellsPerDay, 0, false);
                        } else {
                            SpellUniverse emptyVerse = new SpellUniverse(new GenericSpell[0]);
                            _spellsChosenEditor = new SpellListMemorizationEditor(emptyVerse, _spellsChosenList, _spellsPerDay, 0, false);
                        }
                    } else {
                        SpellUniverse knownUniverse = _universe.spawnForLevels(0, maxSpellLevel);//spawn all core spell to known...
                        _spellsChosenEditor = new SpellListMemorizationEditor(knownUniverse.spawnComplement(_spellsChosenList), _spellsChosenList, _spellsPerDay, 0, false);
                    }
                } else {
                    if (USE_KNOWN) {
                        if (_spellsKnownList != null && _spellsKnownList.size() > 0) {
                            SpellUniverse knownUniverse = _universe.spawnForLevels(0, maxSpellLevel);//spawn all core spell to known...
                            _spellsChosenEditor = new SpellListMemorizationEditor(knownUniverse, _spellsChosenList, _spellsPerDay, 0, true);
                        } else {
                            SpellUniverse emptyVerse = new SpellUniverse(new GenericSpell[0]);
                            _spellsChosenEditor = new SpellListMemorizationEditor(emptyVerse, _spellsChosenList, _spellsPerDay, 0, true);
                        }
                    } else {
                        SpellUniverse knownUniverse = _universe.spawnForLevels(0, maxSpellLevel);
                        // With all spells as prepared, the chosen list becomes every spell in that
                        // level range, replacing the earlier choice.
                        if (USE_ALL_AS_PREPARED) {
                            _spellsChosenList = knownUniverse.accessFlattenedSpellNamesAsList();
                        }
                        _spellsChosenEditor = new SpellListMemorizationEditor(knownUniverse, _spellsChosenList, _spellsPerDay, 0, true);
                    }
                }
                // Each UI key takes the tab label at its own index, e.g. SPECIAL the third label.
                // The keys ascend, so the loop ends at the first key without a label. A SLOTS key
                // adds no tab. POOL only switches on the shared pool.
                for (int i = 0; i < _useKeys.length && _useKeys[i] < _tabs.length; i++) {
                    switch (_useKeys[i]) {
                        case PREPARED:
                            // buildContent_Spells rebuilds _spellsChosenEditor, so the editor made
                            // above is replaced whenever a PREPARED tab is added.
                            this.tabs.addTab(_tabs[PREPARED], buildContent_Spells());
                            break;
                        case KNOWN:
                            this.tabs.addTab(_tabs[KNOWN], LAF.Area.sPane(_spellsKnownEditor));
                            break;
                        case SPECIAL:
                            //if domains set to zero, maybe none-set.
                            if (((SpellCasterTemplate_Prepared) _template).accessDomainsNames().length > 0) {
                                this.tabs.addTab(_tabs[SPECIAL], buildContent_Domain(USE_SECONDARY_DOMAIN));
                            } else {
                                // With no domains in the template, both domain lists are emptied,
                                // so no domain spells stay chosen or memorized.
                                _domainMemorizedList = new ArrayList<>();
                                _domainSpellsChosenList = new ArrayList<>();
                            }
                            break;
                        case POOL:
                            _sharedPool = true;
                            break;
                    }
                }
                // Records each known-editor action in pendingAction. In list mode a "Learn" action
                // refreshes and repaints the chosen editor, so the new spell can be picked.
                _spellsKnownEditor.setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pendingAction = e.getActionCommand();
                        if (USE_LIST_MEMORIZATION) {
                            if (pendingAction.equals("Learn")) {
                                _spellsChosenEditor.refresh();
                                _spellsChosenEditor.repaint();
                            }
                        }
                    }
                });

                // Returning to the first tab re-syncs the memorized editor with the known editor's
                // current universe.
                this.tabs.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent ce) {
                        if (tabs.getSelectedIndex() == 0) {
                            updateSpellsMemorized();
                            updateSpellsKnown();
                        }
                    }
                });

                setLayout(new BorderLayout());
                add(this.tabs, BorderLayout.CENTER);
                setPreferredSize(new Dimension(500, 700));
                setHovering(true);

            }

            @Override
            public String getTitle() {
                return "Spell Editor";
            }

            /**
             * Runs only with KNOWN. It keeps the chosen spells whose key is still in the known
             * editor's universe and logs the rest. In slot mode the chosen editor's known table is
             * then filled from spawnComplement of the kept spells. The kept spells are not
             * assigned back to any list here.
             */
            private void updateSpellsMemorized() {
                if (useKnown()) {
                    ArrayList<GenericSpell> currentlyChosen;
                    if (USE_LIST_MEMORIZATION) {
                        currentlyChosen = _spellsChosenEditor.accessSpellsChosen();
                    } else {
                        currentlyChosen = _spellsChosenEditor.accessSpellsChosen();
                    }

                    SpellUniverse universe = _spellsKnownEditor.accessKnownUniverse();
                    ArrayList<GenericSpell> validChosen = new ArrayList<>();
                    for (int i = 0; i < currentlyChosen.size(); i++) {
                        try {
                            if (universe.hasSpell(currentlyChosen.get(i).accessKey())) {
                                validChosen.add(currentlyChosen.get(i));
                            } else {
                                LoggingManager.info(SpellEditor.class,
                                        "Spell '" + currentlyChosen.get(i) + "' dropped because it's no longer known");
                            }
                        } catch (ClassCastException cce) {
                            //entries that are not GenericSpell are skipped
                        }
                    }


                    if (!USE_LIST_MEMORIZATION) {
                        _spellsChosenEditor.accessSpellsKnownTable().assignSpells(universe.spawnComplement(validChosen));
                    }
                }
            }

            /**
             * Runs only with KNOWN. It refills the chosen editor's known table from the known
             * editor's universe, in list mode through spawnComplement of _spellsChosenList.
             */
            private void updateSpellsKnown() {
                if (useKnown()) {
                    SpellUniverse universe = _spellsKnownEditor.accessKnownUniverse();
                    if (USE_LIST_MEMORIZATION) {
                        _spellsChosenEditor.accessSpellsKnownTable().assignSpells(universe.spawnComplement(_spellsChosenList));
                    } else {
                        _spellsChosenEditor.accessSpellsKnownTable().assignSpells(universe);
                    }
                }
            }

            /**
             * buildContent_Spells() - builds the tab that houses the core spells.
             *
             */
            private JComponent buildContent_Spells() {
                // Rebuilt so that feature additions and removals are in the universe the editors
                // are built from.
                refreshUniverse();

                // With KNOWN, the pool is the known editor's universe; both list-mode branches
                // build the same editor.
                if (useKnown()) {
                    if (!USE_LIST_MEMORIZATION) {
                        _spellsChosenEditor = new SpellListMemorizationEditor(_spellsKnownEditor.accessKnownUniverse(), _spellsChosenList, _spellsPerDay, 0, true);
                        return LAF.Area.sPane(_spellsChosenEditor);
                    } else {
                        int max = getCreatureClass().getCreature().accessAbilityScoreMod(_template.accessAbility()) + getCreatureClass().getLevel() + getCasterLevelMod();
                        if (_spellsKnownEditor.accessSpellsKnown().length > 0) {
                            _spellsChosenEditor = new SpellListMemorizationEditor(_spellsKnownEditor.accessKnownUniverse(), _spellsChosenList, _spellsPerDay, 0, false);
                        } else {
                            _spellsChosenEditor = new SpellListMemorizationEditor(_spellsKnownEditor.accessKnownUniverse(), _spellsChosenList, _spellsPerDay, 0, false);
                        }
                        return LAF.Area.sPane(_spellsChosenEditor);
                    }
                } else {
                    /**
                     * In the case which we do not use "known", we need to get the max level spell available, so it can be used to generate a "universe".
                     */
                    int maxLevel = 0;
                    // Here only levels with a positive count qualify, unlike the constructor's
                    // non-negative test. For example {4, 0, -1} gives 0 here and 1 in the
                    // constructor.
                    for (int i = 0; i < _spellsPerDay.length; i++) {
                        if (_spellsPerDay[i] > 0) {
                            maxLevel = i;
                        }
                    }

                    if (!USE_LIST_MEMORIZATION) {
                        SpellUniverse universe = _universe.spawnForLevels(0, maxLevel);
                        _spellsChosenEditor = new SpellListMemorizationEditor(universe, _spellsChosenList, _spellsPerDay, 0, true);
                        return LAF.Area.sPane(_spellsChosenEditor);
                    } else {
                        int max = getCreatureClass().getCreature().accessAbilityScoreMod(_template.accessAbility()) + getCreatureClass().getLevel() + getCasterLevelMod();
                        SpellUniverse universe = _universe.spawnForLevels(0, maxLevel);
                        // In list mode without KNOWN, the chosen domain spells go through
                        // spawnComplement, so the core pool is built apart from them.
                        if (_domainSpellsChosenList != null && _domainSpellsChosenList.size() > 0) {
                            universe = universe.spawnComplement(_domainSpellsChosenList);
                        }
                        _spellsChosenEditor = new SpellListMemorizationEditor(universe, _spellsChosenList, _spellsPerDay, 0, false);
                        return LAF.Area.sPane(_spellsChosenEditor);
                    }
                }
            }

            /**
             * Rebuilds the domain editor first, because the layout below embeds
             * _spellDomainEditor. The labels reuse the last tab label, for example "Special 1 "
             * and "Special 2 ", and the second combo appears only when secondary is true.
             */
            private JComponent buildContent_Domain(boolean secondary) {
                updateDomainSpellsPossible();

                JPanel areaDomain1 = PanelFactory.newClearPanel();
                areaDomain1.add(D20LF.L.labelCommon(_tabs[_tabs.length - 1] + " 1 "), BorderLayout.WEST);
                areaDomain1.add(buildComboDomain(0), BorderLayout.CENTER);

                JPanel areaDomain2 = PanelFactory.newClearPanel();
                if (secondary) {
                    areaDomain2.add(D20LF.L.labelCommon(_tabs[_tabs.length - 1] + " 2 "), BorderLayout.WEST);
                    areaDomain2.add(buildComboDomain(1), BorderLayout.CENTER);
                }

                JPanel areaTop = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
                areaTop.add(areaDomain1);
                if (secondary) {
                    areaTop.add(areaDomain2);
                }

                JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
                area.add(areaTop, BorderLayout.NORTH);
                area.add(D20LF.Spcl.sPane(_spellDomainEditor), BorderLayout.CENTER);

                return area;
            }

            /**
             * The items are NO_DOMAIN followed by the template's domain names, and the stored
             * domain is preselected. With exactly one domain name the combo is locked to it
             * without a listener; otherwise each change clears the chosen domain spells, stores
             * the choice and rebuilds the tab.
             */
            private JComboBox buildComboDomain(final int domain) {
                String[] domainNames = ((SpellCasterTemplate_Prepared) _template).accessDomainsNames();
                String[] items = new String[domainNames.length + 1];
                items[0] = NO_DOMAIN;
                System.arraycopy(domainNames, 0, items, 1, domainNames.length);
                final JComboBox combo = D20LF.Spcl.combo(items);

                if (_domains.length > domain) {
                    if (_domains[domain] != null) {
                        combo.setSelectedItem(_domains[domain]);
                    }
                }

                // With a single domain it is selected and stored at once, and the chosen domain
                // spells are reset every time this combo is built.
                if (domainNames.length == 1) {
                    combo.setSelectedIndex(1);
                    _domainSpellsChosenList = new ArrayList<>();
                    _domains[domain] = (String) combo.getItemAt(1);
                } else {
                    combo.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            _domainSpellsChosenList = new ArrayList<>();

                            // Index 0 is NO_DOMAIN and empties the slot.
                            if (combo.getSelectedIndex() == 0) {
                                _domains[domain] = null;
                            } else {
                                _domains[domain] = (String) combo.getSelectedItem();
                            }
                            // The rebuilt tab is appended with the same title and the old one is
                            // removed, so the domain tab moves to the last position.
                            int idx = tabs.getSelectedIndex();
                            tabs.addTab(tabs.getTitleAt(idx),
                                    buildContent_Domain(USE_SECONDARY_DOMAIN));
                            tabs.remove(idx);
                        }
                    });
                }
                return combo;
            }

            /**
             * Gathers the spells of every selected domain, reads the domain limits from the
             * template, builds a per-level day array and creates the domain editor from them. When
             * no domain spell is found it returns early, and any earlier domain editor stays.
             */
            private void updateDomainSpellsPossible() {
                GenericCreatureClass creatureClass = getCreatureClass();
                ArrayList<String> spells = new ArrayList<>();

                int maxSpellLevel = (int) Math.ceil(creatureClass.getLevel() + getCasterLevelMod() * DOMAIN_SPELL_RATE);
                int numDomains = USE_SECONDARY_DOMAIN ? 2 : 1;

                // A template with domain lists sets how many domain slots are read; the populate
                // helper skips slots beyond _domains.
                if (_template.DOMAIN_LISTS_ARRAY.length > 0) {
                    numDomains = _template.DOMAIN_LISTS_ARRAY.length;
                }

                for (int i = 0; i < numDomains; i++) {
                    updateDomainSpellsPossible_Populate(i, spells);
                }

                byte[] domainPerDay;

                // The template values replace the fields here, so later calls such as
                // importSpellsDomain see the template's domain limits.
                DOMAIN_SPELL_SLOTS_PER_LEVEL = _template.accessDomainSpellSlotsPerLevel();
                DOMAIN_MIN_LEVEL = _template.DOMAIN_MIN_LEVEL;
                DOMAIN_MAX_LEVEL = _template.DOMAIN_MAX_LEVEL;
                DOMAIN_SPELL_RATE = _template.DOMAIN_SPELL_RATE;

                byte maxDomainSpellLevel = DOMAIN_MAX_LEVEL;

                // One entry per level from 0 to DOMAIN_MAX_LEVEL, all set to -1 first.
                domainPerDay = new byte[maxDomainSpellLevel + 1];

                for (byte x = 0; x < domainPerDay.length; x++) {
                    domainPerDay[x] = -1;
                }

                // Levels from DOMAIN_MIN_LEVEL up to the lower of maxSpellLevel and
                // DOMAIN_MAX_LEVEL get DOMAIN_SPELL_SLOTS_PER_LEVEL. For example min 1, max 9, one
                // slot and maxSpellLevel 3 give {-1, 1, 1, 1, -1, -1, -1, -1, -1, -1}.
                for (byte i = DOMAIN_MIN_LEVEL; i <= maxSpellLevel && i < domainPerDay.length; i++) {
                    domainPerDay[i] = DOMAIN_SPELL_SLOTS_PER_LEVEL;
                }

                if (spells.size() == 0) {
                    return;
                }

                // Nulls are dropped before the list is handed to SpellUniverse.
                spells.removeAll(Collections.singleton(null));
                SpellUniverse universe = new SpellUniverse(spells).spawnForLevels(0, maxSpellLevel);

                // The upper level passed is total caster level times the rate, plus 1, cast to
                // byte; for example 5 × 0.5 + 1 = 3.5 gives 3.
                _spellDomainEditor = new SpellListMemorizationEditor(universe.spawnForLevels(DOMAIN_MIN_LEVEL, (byte) (_totalCasterLevel * DOMAIN_SPELL_RATE + 1)), _domainSpellsChosenList, domainPerDay, 0, true);
            }

            /**
             * Appends the spells of one domain slot to the shared list in place. An out-of-range
             * or empty slot adds nothing, a map that is not a HashMap counts as empty, and null
             * spells are skipped.
             */
            private void updateDomainSpellsPossible_Populate(int domain, ArrayList spells) {
                if (_domains.length > domain) {
                    if (_domains[domain] != null) {
                        try {
                            HashMap<Integer, ArrayList<GenericSpell>> domainSpellMap = new HashMap<>();
                            Map o = ((SpellCasterTemplate_Prepared) _template).accessDomainSpells(_domains[domain]);

                            if (o instanceof HashMap) {
                                domainSpellMap = (HashMap<Integer, ArrayList<GenericSpell>>) o;
                            }

                            ArrayList<GenericSpell> domainSpells = new ArrayList<>();

                            for (int key : domainSpellMap.keySet()) {
                                if (domainSpellMap.get(key).size() > 0) {
                                    for (GenericSpell spell : domainSpellMap.get(key)) {
                                        if (spell != null) {
                                            spells.add(spell);
                                        }
                                    }
                                }
                            }

                        } catch (ClassCastException cce) {
                            System.out.println("something didn't work right in reading the domain spells for " + domain);
                        }
                    }
                }
            }

            /**
             * Writes the editors back in order: core chosen, then known (flattened from the known
             * editor's universe), then domain chosen when the first domain slot is set, ignoring
             * any exception there. The memorized lists are then replaced from the chosen lists as
             * rest does, but the slot counters stay.
             */
            @Override
            public void recognizePressedOK() {

                /**
                 * CORE SPELLS
                 */
                if (_spellsChosenEditor != null) {
                    _spellsChosenList = _spellsChosenEditor.accessSpellsChosen();
                }

                /**
                 * SPELLS KNOWN
                 */
                if (_spellsKnownEditor != null) {
                    _spellsKnownList = _spellsKnownEditor.accessKnownUniverse().accessFlattenedSpellNamesAsList();
                }

                /**
                 * DOMAIN SPELLS
                 */
                if (_domains[0] != null && _domains.length > 0) {
                    try {
                        _domainSpellsChosenList = _spellDomainEditor.accessSpellsChosen();
                    } catch (Exception e) {

                    }
                }

                if (_spellsChosenList.size() >= 0) {
                    _spellsMemorizedList = (ArrayList) ObjectLibrary.deepCloneUsingSerialization(_spellsChosenList);
                    _domainMemorizedList = (ArrayList) ObjectLibrary.deepCloneUsingSerialization(_domainSpellsChosenList);
                }
            }

        }
    }

    /**
     * Whether the KNOWN UI key is in use.
     */
    private boolean useKnown() {
        // Re-reads the UI keys first, so the answer follows the current template or Rules.
        updateUIKeys();
        for (int i = 0; i < _useKeys.length; i++) {
            if (_useKeys[i] == KNOWN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the SLOTS UI key is in use, checked after re-reading the UI keys.
     */
    private boolean useSlots() {
        updateUIKeys();
        for (int i = 0; i < _useKeys.length; i++) {
            if (_useKeys[i] == SLOTS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the POOL UI key is in use.
     */
    private boolean usePool() {
        // The template path of updateUIKeys never adds POOL to _useKeys, so this is true only with
        // keys read from Rules.
        updateUIKeys();
        for (int i = 0; i < _useKeys.length; i++) {
            if (_useKeys[i] == POOL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Charges slots for a cast and removes the spell from a memorized list. It first takes the
     * per-level cost override and the keep-in-memory rule from the template, else from Rules. It
     * refuses the cast when SLOTS is on and the level is spent, then charges the counters and,
     * unless spells stay in memory, removes one matching entry. The counters are charged before
     * the removal, so a false return from the removal comes after the slots are spent.
     */
    @Override
    public boolean debitSpell(GenericSpell spell, int cost, Object metadata) {
        byte level = spell.accessLevel();
        GenericCreatureClass creatureClass = getCreatureClass();
        boolean OVERRIDE_SPELL_REMOVE_FROM_MEMORY = false;
        boolean OVERRIDE_DEBIT_SPELL;
        int overrideSpellCost[];

        if (_template.OVERRIDE_SPELL_COSTS_BY_LEVEL_ARRAY.length > 0) {
            OVERRIDE_DEBIT_SPELL = true;
            overrideSpellCost = _template.OVERRIDE_SPELL_COSTS_BY_LEVEL_ARRAY;
        } else {
            // On the Rules path, the Rules method decides for this level whether the override
            // applies, and the Rules cost array is inverted into per-level costs.
            try {
                OVERRIDE_DEBIT_SPELL =
                        (Boolean) Rules.getInstance().invokeMethod("Rules.Spell.overrideDebitSpellAtLevel", level);
                int[] costs = (int[]) Rules.getInstance().getFieldValue("Rules.Spell.OVERRIDE_DEBIT_SPELLS");
                overrideSpellCost = new int[costs.length];
                for (int i = 0; i < costs.length; i++) {
                    // A Rules entry of 1 gives cost 0 and any other value gives cost 1, so {1, 0,
                    // 2} becomes {0, 1, 1}.
                    if (costs[i] == 1) {
                        overrideSpellCost[i] = 0;
                    } else {
                        overrideSpellCost[i] = 1;
                    }
                }
            } catch (Exception e) {
                // Without rules there is no override, and ten per-level costs of 1 cover levels 0
                // to 9.
                OVERRIDE_DEBIT_SPELL = false;
                overrideSpellCost = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            }
        }


        // A template that keeps spells in memory wins. Otherwise the global rule is read, then the
        // per-class rule, with false on any failure.
        if (_template.USE_KEEP_SPELLS_IN_MEMORY) {
            OVERRIDE_SPELL_REMOVE_FROM_MEMORY = _template.USE_KEEP_SPELLS_IN_MEMORY;
        } else {
            try {
                OVERRIDE_SPELL_REMOVE_FROM_MEMORY =
                        (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.OVERRIDE_SPELL_REMOVE_FROM_MEMORY");
                if (OVERRIDE_SPELL_REMOVE_FROM_MEMORY == false) {
                    OVERRIDE_SPELL_REMOVE_FROM_MEMORY =
                            (Boolean) Rules.getInstance()
                                    .getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase()
                                            + "_OVERRIDE_SPELL_REMOVE_FROM_MEMORY");
                }
            } catch (Exception e) {
                OVERRIDE_SPELL_REMOVE_FROM_MEMORY = false;
            }
        }

        // The cast is refused only when slots are tracked. With SLOTS off a spent level can still
        // be cast, and its counter rises past the per-day count.
        if (countSpellsRemaining(level) <= 0 && USE_SLOTS) {
            LoggingManager.info(SpellCaster_Prepared.class, "Failed to debit spell because no spells remain for level: " + level);
            return false;
        }

        if (_sharedPool) {
            // With a shared pool, every level from 1 up that still has a slot is charged the cost.
            // With cost 1 and slots left at levels 1 and 2, both counters rise by one; level 0 is
            // never charged here.
            for (int i = 1; i < _spellsCast.length; i++) {
                if (countSpellsRemaining((byte) i) > 0) {
                    _spellsCast[i] += cost;
                }
            }
        } else if (OVERRIDE_DEBIT_SPELL) {
            // With the override, the level's own cost replaces the given cost, so a 0 entry makes
            // that level free.
            _spellsCast[level] += overrideSpellCost[level];
        } else {
            _spellsCast[level] += cost;
        }

        if (!OVERRIDE_SPELL_REMOVE_FROM_MEMORY) {

            // Domain-tagged casts only look in the domain memorized list.
            if (DOMAIN_SPELL.equals(metadata)) {
                ArrayList<GenericSpell> delta = new ArrayList<>(_domainMemorizedList);

                // ArrayList.remove drops only the first equal entry, so one of several copies of
                // the same spell is used up per cast. Comparing sizes tells whether anything was
                // removed.
                if (delta.contains(spell)) {
                    delta.remove(spell);
                }

                if (delta.size() == _domainMemorizedList.size()) {
                    return false;
                }

                _domainMemorizedList = delta;

            } else {
                ArrayList<GenericSpell> delta = new ArrayList<>(_spellsMemorizedList);

                if (delta.contains(spell)) {
                    delta.remove(spell);
                }

                // A core cast not found in the core list falls back to the domain list; false
                // means the spell was in neither list.
                if (delta.size() == _spellsMemorizedList.size()) {
                    //check domain memorized
                    delta = new ArrayList<>(_domainMemorizedList);

                    if (delta.contains(spell)) {
                        delta.remove(spell);
                    }

                    if (delta.size() == _domainMemorizedList.size()) {
                        return false;
                    } else {
                        _domainMemorizedList = delta;
                    }
                } else {
                    _spellsMemorizedList = delta;
                }
            }
        }

        return true;
    }

    /**
     * Charges the default cost of 1.
     */
    @Override
    public boolean debitSpell(GenericSpell spell, Object metadata) {
        return debitSpell(spell, 1, metadata);
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean alterSpellSlot(int value, int level) {
        // Subtracts from the spent count, which gives slots back; a negative value spends them.
        // For example, value 2 at a level with 3 spent leaves 1 spent.
        _spellsCast[level] -= value;
        return true;
    }

    /**
     * Returns the per-day count for the level at the current caster level minus the slots spent,
     * or 0 without a template or per-day table. The result can go negative when more was spent
     * than the day allows, for example 2 per day and 3 spent gives -1 after the modifier is
     * lowered.
     */
    @Override
    public int countSpellsRemaining(byte spellLevel) {
        GenericCreatureClass creatureClass = getCreatureClass();
        if (_template != null && _template.accessSpellsPerDay() != null) {
            byte spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel() + getCasterLevelMod(), spellLevel, creatureClass.resolveBonusSpellAbilityScore());
            return spellsPerDay - _spellsCast[spellLevel];
        } else {
            return 0;
        }
    }

    /**
     * Builds the map of castable spells. In-line mode passes core and domain memorized spells
     * together to the base declareAvailableSpells and drops levels without slots. Otherwise it
     * returns an empty map when nothing core is memorized, adds the domain entries under
     * _domainName or "Domain", and with KNOWN drops levels without slots.
     */
    @Override
    public LinkedHashMap declareAvailableSpells() {

        // Rebuilt so that spawn reflects feature additions and removals.
        refreshUniverse();
        LinkedHashMap spells = new LinkedHashMap<>();
        byte maxSpellLevel = _template.MAX_SPELL_LEVEL;

        if (USE_ALL_SPELLS_IN_LINE) {
            ArrayList<GenericSpell> combined = new ArrayList<>(_spellsMemorizedList);
            combined.addAll(_domainMemorizedList);
            spells = declareAvailableSpells(getCreatureClass().getName(), _universe.spawn(combined), maxSpellLevel);

            //drop levels with no spells remaining
            Iterator i = spells.keySet().iterator();
            while (i.hasNext()) {
                // Keys are cast to Byte here, so in-line mode relies on every key being a spell
                // level.
                byte level = (Byte) i.next();
                if (countSpellsRemaining(level) < 1) {
                    i.remove();
                }
            }

        } else {
            //non-domain-based spell list.
            if (_spellsMemorizedList == null || _spellsMemorizedList.size() == 0) {
                // With no core spells memorized there are no entries at all, domain spells
                // included.
                return spells;
            }

            spells = declareAvailableSpells(getCreatureClass().getName(), _universe.spawn(_spellsMemorizedList), maxSpellLevel);


            ArrayList domainSpells = declareAvailableSpellsForDomain();
            if (!domainSpells.isEmpty()) {
                if (_domainName == null) {
                    spells.put("Domain", domainSpells);
                } else {
                    spells.put(_domainName, domainSpells);
                }
            }

            if (useKnown()) {
                Iterator i = spells.keySet().iterator();
                while (i.hasNext()) {
                    Object next = i.next();
                    // A key that is not a level, such as the domain entry, is checked as level 0,
                    // so the domain entry is dropped when level 0 has no slot left.
                    byte level = 0;
                    if (next instanceof Byte) {
                        level = (Byte) next;
                    }
                    if (countSpellsRemaining(level) < 1) {
                        i.remove();
                    }
                }
            }
        }

        if (USE_ALL_SPELLS_IN_LINE) {
            // A TreeMap re-sorts the entries by key, so in in-line mode the levels come out in
            // ascending order.
            TreeMap<Object, ArrayList<SpellBeingCast>> sortedSpells = new TreeMap<>(spells);
            spells.clear();
            spells = new LinkedHashMap<>(sortedSpells);
        }

        return spells;
    }

    /**
     * Get spellsBeingCast for each Domain Spell
     *
     * @return ArrayList of SpellBeingCast type.
     */
    private ArrayList declareAvailableSpellsForDomain() {
        // Each memorized domain spell becomes a SpellBeingCast tagged DOMAIN_SPELL, the tag
        // debitSpell checks to pick the domain list.
        GenericSpell[] spells = resolveDomainSpellsMemorized();

        String casterName = getCreatureClass().getName();
        ArrayList spellsBeingCast = new ArrayList();
        for (int i = 0; i < spells.length; i++) {
            spellsBeingCast.add(new SpellBeingCast(casterName, spells[i], DOMAIN_SPELL));
        }

        return spellsBeingCast;
    }

    /**
     * Returns the spells of domain slot index for the spell list dialog. With the template's
     * DomainUseSpellsByLevel property on, only that slot is read and spells are keyed by
     * accessKey, so of two spells with the same key the later one is kept. With it off, the index
     * is not used and every selected domain is merged into one list.
     */
    private SpellUniverse getDomainSpellsUniverse(int index) {
        ArrayList spells = new ArrayList();
        SpellCasterTemplate_Prepared template = (SpellCasterTemplate_Prepared) _template;
        boolean defByLevel = (Boolean) template.getSpellProps().get("DomainUseSpellsByLevel");

        if (defByLevel) {
            HashMap spellsMap = new HashMap();
            HashMap spellNamesMap = new HashMap();
            if (_domains[index] != null) {
                try {
                    HashMap<Integer, ArrayList<GenericSpell>> domainSpellMap = (HashMap<Integer, ArrayList<GenericSpell>>) template.accessDomainSpells(_domains[index]);

                    for (int key : domainSpellMap.keySet()) {
                        if (domainSpellMap.get(key).size() > 0) {

                            for (GenericSpell spell : domainSpellMap.get(key)) {
                                if (spell != null) {
                                    spellsMap.put(spell.accessKey(), spell);
                                    spellNamesMap.put(spell, spell.accessName());
                                }
                            }
                        }
                    }

                } catch (ClassCastException cce) {
                    System.out.println("Something is not right in the domain spell fetching arena: " + _domains[index]);
                }
            }
            return new SpellUniverse(spellsMap, spellNamesMap);
        } else {
            for (int d = 0; d < _domains.length; d++) {

                if (_domains[d] != null) {
                    try {
                        HashMap<Integer, ArrayList<GenericSpell>> domainSpellMap = (HashMap<Integer, ArrayList<GenericSpell>>) template.accessDomainSpells(_domains[d]);

                        ArrayList<GenericSpell> domainSpells = new ArrayList<>();
                        for (int key : domainSpellMap.keySet()) {
                            if (domainSpellMap.get(key).size() > 0) {

                                for (GenericSpell spell : domainSpellMap.get(key)) {
                                    if (spell != null) {
                                        spells.add(spell);
                                    }
                                }
                            }

                        }
                    } catch (ClassCastException cce) {
                        System.out.println("Interesting... soemthing isn't right in another domain region too: " + _domains[d]);
                    }
                }
            }
            return new SpellUniverse(spells);
        }
    }

    /**
     * Like the indexed variant, but every selected domain is read in both modes.
     */
    private SpellUniverse getDomainSpellsUniverse() {
        ArrayList spells = new ArrayList();
        SpellCasterTemplate_Prepared template = (SpellCasterTemplate_Prepared) _template;
        boolean defByLevel = (Boolean) template.getSpellProps().get("DomainUseSpellsByLevel");

        if (defByLevel) {
            HashMap spellsMap = new HashMap();
            HashMap spellNamesMap = new HashMap();
            for (int d = 0; d < _domains.length; d++) {

                if (_domains[d] != null) {
                    try {
                        HashMap<Integer, ArrayList<GenericSpell>> domainSpellMap = (HashMap<Integer, ArrayList<GenericSpell>>) template.accessDomainSpells(_domains[d]);

                        for (int key : domainSpellMap.keySet()) {
                            if (domainSpellMap.get(key).size() > 0) {

                                for (GenericSpell spell : domainSpellMap.get(key)) {
                                    if (spell != null) {
                                        spellsMap.put(spell.accessKey(), spell);
                                        spellNamesMap.put(spell, spell.accessName());
                                    }
                                }
                            }

                        }
                    } catch (ClassCastException cce) {
                        System.out.println("Something is not right in the domain spell fetching arena: " + _domains[d]);
                    }
                }
            }
            return new SpellUniverse(spellsMap, spellNamesMap);
        } else {
            for (int d = 0; d < _domains.length; d++) {

                if (_domains[d] != null) {
                    try {
                        HashMap<Integer, ArrayList<GenericSpell>> domainSpellMap = (HashMap<Integer, ArrayList<GenericSpell>>) template.accessDomainSpells(_domains[d]);

                        ArrayList<GenericSpell> domainSpells = new ArrayList<>();
                        for (int key : domainSpellMap.keySet()) {
                            if (domainSpellMap.get(key).size() > 0) {

                                for (GenericSpell spell : domainSpellMap.get(key)) {
                                    if (spell != null) {
                                        spells.add(spell);
                                    }
                                }
                            }

                        }
                    } catch (ClassCastException cce) {
                        System.out.println("Interesting... soemthing isn't right in another domain region too: " + _domains[d]);
                    }
                }
            }
            return new SpellUniverse(spells);
        }
    }

    /**
     * Collects the spells of every selected domain as the pool, then spawns the memorized domain
     * entries from it. A ClassCastException while reading any domain gives an empty result, and so
     * does an empty memorized list.
     */
    private GenericSpell[] resolveDomainSpellsMemorized() {
        SpellCasterTemplate_Prepared template = (SpellCasterTemplate_Prepared) _template;
        ArrayList<GenericSpell> spells = new ArrayList<>();

        for (int d = 0; d < _domains.length; d++) {
            if (_domains[d] != null) {
                try {
                    HashMap<Integer, ArrayList<GenericSpell>> domainSpellMap = (HashMap<Integer, ArrayList<GenericSpell>>) template.accessDomainSpells(_domains[d]);

                    ArrayList<GenericSpell> domainSpells = new ArrayList<>();
                    for (int key : domainSpellMap.keySet()) {
                        if (domainSpellMap.get(key).size() > 0) {

                            for (GenericSpell spell : domainSpellMap.get(key)) {
                                if (spell != null) {
                                    spells.add(spell);
                                }
                            }
                        }

                    }
                } catch (ClassCastException cce) {
                    return new GenericSpell[0];
                }
            }
        }


        if (_domainMemorizedList.isEmpty()) {
            return new GenericSpell[0];
        } else {
            //check to see if it's using strings or GenericSpell objects
            boolean useString = false;
            // Entries are tested at runtime. When any entry is a String the names are spawned by
            // name, and positions that held other objects stay null in the name array.
            String[] asString = new String[_domainMemorizedList.size()];
            int i = 0;
            for (Object o : _domainMemorizedList) {
                if (o instanceof String) {
                    useString = true;
                    asString[i] = (String) o;
                }
                i++;
            }

            if (useString) {
                return new SpellUniverse(spells).spawn(asString);
            } else {
                // GenericSpell entries are spawned with the per-level domain slot count and 1.
                return new SpellUniverse(spells).spawn(_domainMemorizedList, DOMAIN_SPELL_SLOTS_PER_LEVEL, 1);
            }
        }
    }

    /**
     * Replaces the known list only when KNOWN is in use; otherwise the import is ignored.
     */
    @Override
    public void importSpellsKnown(ImportedSpell[] spells) {
        if (useKnown()) {
            _spellsKnownList = new ArrayList<>();
            for (int i = 0; i < spells.length; i++) {
                GenericSpell spell = new GenericSpell();
                spell.setFeatureName(spells[i].getName());
                spell.setLevel((byte) spells[i].getLevel());
                _spellsKnownList.add(spell);
            }
        }
    }

    /**
     * Replaces both core lists, and the same GenericSpell objects go into both the memorized and
     * the chosen list.
     */
    @Override
    public void importSpellsMemorized(ImportedSpell[] spells) {

        _spellsMemorizedList = new ArrayList<>();
        _spellsChosenList = new ArrayList<>();

        for (int i = 0; i < spells.length; i++) {
            GenericSpell spell = new GenericSpell();
            spell.setFeatureName(spells[i].getName());
            spell.setLevel((byte) spells[i].getLevel());
            _spellsMemorizedList.add(spell);
            _spellsChosenList.add(spell);
        }
    }

    @Override
    public void importSpellsDomain(Map domains) {
        // Up to two domains are kept, or DOMAIN_NUM_OF_DOMAINS when that is above 2, capped by the
        // names given and the slots in _domains. The order follows the map's key iteration, and
        // any extras are logged and dropped.
        ArrayList domainNames = new ArrayList<>(domains.keySet());
        int numDomainsAll = domainNames.size();
        int numDomainsAllowed = Math.min(numDomainsAll, 2);
        if (DOMAIN_NUM_OF_DOMAINS > 2) {
            numDomainsAllowed = Math.min(numDomainsAll, Math.min(DOMAIN_NUM_OF_DOMAINS, _domains.length));
        }
        if (numDomainsAll > numDomainsAllowed) {
            LoggingManager.severe(SpellCasterTemplate_Prepared.class, "Lost extra domains");
        }
        for (int i = 0; i < numDomainsAllowed; i++) {
            _domains[i] = (String) domainNames.get(i);
        }

        ArrayList domainSpells = new ArrayList();
        for (int i = 0; i < numDomainsAllowed; i++) {
            // Each kept domain's map value is read as a Collection of ImportedSpell and appended
            // in domain order.
            domainSpells.addAll((Collection) domains.get(_domains[i]));
        }
        _domainSpellsChosenList = new ArrayList<>();
        _domainMemorizedList = new ArrayList<>();

        for (Iterator i = domainSpells.iterator(); i.hasNext(); ) {
            ImportedSpell spell = (ImportedSpell) i.next();
            // When DOMAIN_MIN_LEVEL is above 0 the imported level is lowered by one, so level 1 is
            // stored as 0. The field holds 0 until updateDomainSpellsPossible has copied the
            // template's value.
            int index = spell.getLevel() - (DOMAIN_MIN_LEVEL > 0 ? 1 : 0);
            GenericSpell gs = new GenericSpell();
            gs.setFeatureName(spell.getName());
            gs.setLevel((byte) index);
            gs.setCost(1);
            // Both domain lists get the same GenericSpell object, each with cost 1.
            _domainSpellsChosenList.add(gs);
            _domainMemorizedList.add(gs);
        }
    }

    /**
     * Returns the fields themselves, not copies, so changes made through the map change this
     * caster.
     */
    @Override
    public Map getAllSpellGroups() {
        Map<String, Object> spells = new HashMap<>();
        spells.put("spellsMemorized", _spellsMemorizedList);
        spells.put("spellsChosen", _spellsChosenList);
        spells.put("spellsKnown", _spellsKnownList);
        spells.put("domains", _domains);
        spells.put("domainChosen", _domainSpellsChosenList);
        spells.put("domainMemorized", _domainMemorizedList);
        return spells;
    }

    @Override
    public void setCurrentSpellsWithLevels(Map<String, String[]> spells) {
        // intentionally empty
    }

    /**
     * Rebuilds the shared spell universe from the template.
     */
    public void refreshUniverse() {
        rebuildUniverse();
    }

    /**
     * Takes the template's universe and replays the feature changes, additions first and removals
     * after, so a spell in both lists ends up removed.
     */
    public void rebuildUniverse() {
        _universe = null;
        _universe = _template.accessUniverse();

        //re-apply the spells added and removed by features
        if (_spellsAddedByFeatures != null) {
            for (String spell : _spellsAddedByFeatures) {
                _universe.addSpell(spell);
            }
        }

        if (_spellsRemovedByFeatures != null) {
            for (String spell : _spellsRemovedByFeatures) {
                _universe.removeSpell(spell);
            }
        }
    }

    // Spells added and removed by feature behaviors
    private ArrayList<String> _spellsAddedByFeatures = null;
    /**
     * Feature additions and removals, null until the first one; rebuildUniverse replays them onto
     * each new universe.
     */
    private ArrayList<String> _spellsRemovedByFeatures = null;

    /**
     * Utility method for spell behaviors. Adds a spell to the caster's universe and keeps track of it
     * as added via features.
     *
     * @param spellName - String containing the spell name.
     */
    @Override
    public void addToSpells(String spellName) {
        // The rebuild replays earlier feature changes. The name is then recorded once and added,
        // and the console's core table is refreshed, which needs buildContent_Spell to have run.
        refreshUniverse();
        if (_spellsAddedByFeatures == null) {
            _spellsAddedByFeatures = new ArrayList<String>();
        }
        if (!_spellsAddedByFeatures.contains(spellName)) {
            _spellsAddedByFeatures.add(spellName);
        }

        _universe.addSpell(spellName);
        console.updateSpellsMemorized();
    }

    /**
     * Utility method for spell behaviors. Removes a spell from the caster's universe and from the spells
     * memorized, known and chosen, and keeps track of it as removed via features.
     *
     * @param spellName - String containing the spell name.
     */
    @Override
    public void removeFromSpells(String spellName) {
        // Drops every entry whose name matches ignoring case from the memorized, known and chosen
        // core lists, rebuilding each as a new list; the domain lists are left as they are. The
        // console then refreshes, which needs buildContent_Spell to have run.
        refreshUniverse();
        if (_spellsRemovedByFeatures == null) {
            _spellsRemovedByFeatures = new ArrayList<String>();
        }
        if (!_spellsRemovedByFeatures.contains(spellName)) {
            _spellsRemovedByFeatures.add(spellName);
        }

        ArrayList<GenericSpell> sm = new ArrayList();
        for (int i = 0; i < _spellsMemorizedList.size(); i++) {
            if (!_spellsMemorizedList.get(i).accessName().equalsIgnoreCase(spellName)) {
                sm.add(_spellsMemorizedList.get(i));
            }
        }
        _spellsMemorizedList = new ArrayList<GenericSpell>(sm);
        sm = new ArrayList();
        for (int i = 0; i < _spellsKnownList.size(); i++) {
            if (!_spellsKnownList.get(i).accessName().equalsIgnoreCase(spellName)) {
                sm.add(_spellsKnownList.get(i));
            }
        }
        _spellsKnownList = new ArrayList<GenericSpell>(sm);
        sm = new ArrayList();
        for (int i = 0; i < _spellsChosenList.size(); i++) {
            if (!_spellsChosenList.get(i).accessName().equalsIgnoreCase(spellName)) {
                sm.add(_spellsChosenList.get(i));
            }
        }
        _spellsChosenList = new ArrayList<GenericSpell>(sm);
        _universe.removeSpell(spellName);
        console.updateSpellsMemorized();
    }

    // <editor-fold defaultstate="collapsed" desc="Accessors and Mutators">
    /**
     * Legacy spells known; setting them converts them into _spellsKnownList.
     *
     * @see #setSpellsKnown(String[] value)
     */
    @Deprecated
    public String[] getSpellsKnown() {
        return _spellsKnown;
    }

    /**
     * Hands the names to setSpellsKnownList, which stores level -1 entries, then empties the array
     * so the getter returns no names.
     */
    @Deprecated
    public void setSpellsKnown(String[] value) {
        _spellsKnown = value;
        setSpellsKnownList(_spellsKnown);
        _spellsKnown = new String[0];
    }

    /**
     * Legacy spells memorized; setting them converts them into _spellsMemorizedList.
     *
     * @see #setSpellsMemorized(String[] value)
     */
    @Deprecated
    public String[] getSpellsMemorized() {
        return _spellsMemorized;
    }

    @Deprecated
    public void setSpellsMemorized(String[] value) {
        _spellsMemorized = value;
        setSpellsMemorizedList(_spellsMemorized);
        _spellsMemorized = new String[0];
    }

    /**
     * Legacy spells chosen; setting them converts them into _spellsChosenList.
     *
     * @see #setSpellsChosen(String[] value)
     */
    @Deprecated
    public String[] getSpellsChosen() {
        return _spellsChosen;
    }

    @Deprecated
    public void setSpellsChosen(String[] value) {
        _spellsChosen = value;
        setSpellsChosenList(_spellsChosen);
        _spellsChosen = new String[0];
    }

    @Deprecated
    public String[] getDomainMemorized() {
        return this._domainMemorized;
    }

    @Deprecated
    public void setDomainMemorized(String[] value) {
        this._domainMemorized = value;
        setDomainMemorizedList(_domainMemorized);
        this._domainMemorized = new String[0];
    }

    @Deprecated
    public String[] getDomainChosen() {
        return this._domainChosen;
    }

    @Deprecated
    public void setDomainChosen(String[] value) {
        this._domainChosen = value;
        setDomainChosenList(_domainChosen);
        this._domainChosen = new String[0];
    }

    /**
     * Returns the counter array itself.
     */
    @Deprecated
    public byte[] getSpellsCast() {
        return _spellsCast;
    }

    /**
     * Replaces the counters; updateUIKeys creates a new array only when this is null.
     */
    @Deprecated
    public void setSpellsCast(byte[] value) {
        _spellsCast = value;
    }

    @Deprecated
    public String[] getDomains() {
        return _domains;
    }

    /**
     * Replaces the domain slots; importSpellsDomain writes at most _domains.length names into it.
     */
    @Deprecated
    public void setDomains(String[] value) {
        _domains = value;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Deprecated to support String -> Object (GenericSpell)">
    @Deprecated
    public GenericSpell[] getSpellsKnownList() {
        if (_spellsKnownList == null || _spellsKnownList.isEmpty()) {
            return new GenericSpell[0];
        }
        GenericSpell[] known = new GenericSpell[_spellsKnownList.size()];
        for (int i = 0; i < _spellsKnownList.size(); i++) {
            known[i] = _spellsKnownList.get(i);
        }
        return known;
    }

    @Deprecated
    public void setSpellsKnownList(GenericSpell[] value) {
        this._spellsKnownList = new ArrayList<GenericSpell>();
        for (int i = 0; i < value.length; i++) {
            this._spellsKnownList.add(value[i]);
        }
    }

    /**
     * Each name becomes a GenericSpell at level -1, and the SpellEditor constructor later swaps
     * these for the universe's spells.
     */
    public void setSpellsKnownList(String[] value) {
        _spellsKnownList = new ArrayList<>();
        ArrayList<GenericSpell> values = new ArrayList<>();
        for (int i = 0; i < value.length; i++) {
            GenericSpell gs = new GenericSpell();
            gs.setFeatureName(value[i]);
            gs.setLevel((byte) -1);
            values.add(gs);
        }
        _spellsKnownList.addAll(values);
    }

    @Deprecated
    public GenericSpell[] getSpellsMemorizedList() {
        if (_spellsMemorizedList == null || _spellsMemorizedList.isEmpty()) {
            return new GenericSpell[0];
        }
        GenericSpell[] retv = new GenericSpell[_spellsMemorizedList.size()];
        for (int i = 0; i < _spellsMemorizedList.size(); i++) {
            retv[i] = _spellsMemorizedList.get(i);
        }
        return retv;
    }

    @Deprecated
    public void setSpellsMemorizedList(GenericSpell[] value) {
        this._spellsMemorizedList = new ArrayList<GenericSpell>();
        for (int i = 0; i < value.length; i++) {
            this._spellsMemorizedList.add(value[i]);
        }
    }

    @Deprecated
    public void setSpellsMemorizedList(String[] value) {
        _spellsMemorizedList = new ArrayList<>();
        ArrayList<GenericSpell> values = new ArrayList<>();
        for (int i = 0; i < value.length; i++) {
            GenericSpell gs = new GenericSpell();
            gs.setFeatureName(value[i]);
            gs.setLevel((byte) -1);
            values.add(gs);
        }
        _spellsMemorizedList.addAll(values);
    }

    @Deprecated
    public GenericSpell[] getSpellsChosenList() {
        if (_spellsChosenList == null || _spellsChosenList.isEmpty()) {
            return new GenericSpell[0];
        }
        GenericSpell[] retv = new GenericSpell[_spellsChosenList.size()];
        for (int i = 0; i < _spellsChosenList.size(); i++) {
            retv[i] = _spellsChosenList.get(i);
        }
        return retv;
    }

    @Deprecated
    public void setSpellsChosenList(GenericSpell[] value) {
        ArrayList<GenericSpell> values = new ArrayList<GenericSpell>();
        for (int i = 0; i < value.length; i++) {
            values.add(value[i]);
        }
        _spellsChosenList = values;
    }

    @Deprecated
    public void setSpellsChosenList(String[] value) {
        ArrayList<GenericSpell> values = new ArrayList<>();
        for (int i = 0; i < value.length; i++) {
            GenericSpell gs = new GenericSpell();
            gs.setFeatureName(value[i]);
            gs.setLevel((byte) -1);
            values.add(gs);
        }
        _spellsChosenList = values;
    }

    @Deprecated
    public GenericSpell[] getDomainMemorizedList() {
        if (_domainMemorizedList == null || _domainMemorizedList.isEmpty()) {
            return new GenericSpell[0];
        }
        GenericSpell[] retv = new GenericSpell[_domainMemorizedList.size()];
        for (int i = 0; i < _domainMemorizedList.size(); i++) {
            retv[i] = _domainMemorizedList.get(i);
        }
        return retv;
    }

    @Deprecated
    public void setDomainMemorizedList(GenericSpell[] value) {
        ArrayList<GenericSpell> values = new ArrayList<GenericSpell>();
        for (int i = 0; i < value.length; i++) {
            values.add(value[i]);
        }
        _domainMemorizedList = values;
    }

    @Deprecated
    public void setDomainMemorizedList(String[] value) {
        ArrayList<GenericSpell> values = new ArrayList<>();
        for (int i = 0; i < value.length; i++) {
            GenericSpell gs = new GenericSpell();
            gs.setFeatureName(value[i]);
            gs.setLevel((byte) -1);
            values.add(gs);
        }
        _domainMemorizedList = values;
    }

    @Deprecated
    public GenericSpell[] getDomainChosenList() {
        if (_domainSpellsChosenList == null || _domainSpellsChosenList.isEmpty()) {
            return new GenericSpell[0];
        }
        GenericSpell[] retv = new GenericSpell[_domainSpellsChosenList.size()];
        for (int i = 0; i < _domainSpellsChosenList.size(); i++) {
            retv[i] = _domainSpellsChosenList.get(i);
        }
        return retv;
    }

    @Deprecated
    public void setDomainChosenList(GenericSpell[] value) {
        ArrayList<GenericSpell> values = new ArrayList<GenericSpell>();
        for (int i = 0; i < value.length; i++) {
            values.add(value[i]);
        }
        _domainSpellsChosenList = values;
    }

    @Deprecated
    public void setDomainChosenList(String[] value) {
        ArrayList<GenericSpell> values = new ArrayList<>();
        for (int i = 0; i < value.length; i++) {
            GenericSpell gs = new GenericSpell();
            gs.setFeatureName(value[i]);
            gs.setLevel((byte) -1);
            values.add(gs);
        }
        _domainSpellsChosenList = values;
    }

    /**
     * Returns the field as it stands; it is null until refreshUniverse or setUniverse has run
     * since construction or deserialization.
     */
    @Deprecated
    public SpellUniverse getUniverse() {
        return _universe;
    }

    /**
     * A universe set here lasts only until the next refreshUniverse.
     */
    @Deprecated
    public void setUniverse(SpellUniverse universe) {
        this._universe = universe;
    }

    /**
     * Accessors for the spells added and removed by features.
     */
    @Deprecated
    public ArrayList<String> getSpellsAddedByFeatures() {
        return _spellsAddedByFeatures;
    }

    @Deprecated
    public void SetSpellsAddedByFeatures(ArrayList<String> spellsAddedByFeatures) {
        _spellsAddedByFeatures = spellsAddedByFeatures;
    }

    @Deprecated
    public ArrayList<String> getSpellsRemovedByFeatures() {
        return _spellsRemovedByFeatures;
    }

    @Deprecated
    public void SetSpellsRemovedByFeatures(ArrayList<String> spellsRemovedByFeatures) {
        this._spellsRemovedByFeatures = spellsRemovedByFeatures;
    }
    // --------------------------------------------------------------------
    // </editor-fold>

    @Override
    public boolean equals(Object o) {
        // Two casters are equal when all five spell lists, the domain slots and the slot counters
        // match; template, flags and universe are not compared.
        if (this == o) return true;
        if (!(o instanceof SpellCaster_Prepared)) return false;

        SpellCaster_Prepared that = (SpellCaster_Prepared) o;

        if (!this._domainSpellsChosenList.equals(that._domainSpellsChosenList)) return false;
        if (!this._domainMemorizedList.equals(that._domainMemorizedList)) return false;
        if (!Arrays.equals(this._domains, that._domains)) return false;
        if (!this._spellsChosenList.equals(that._spellsChosenList)) return false;
        if (!this._spellsKnownList.equals(that._spellsKnownList)) return false;
        if (!this._spellsMemorizedList.equals(that._spellsMemorizedList)) return false;
        if (!Arrays.equals(this._spellsCast, that._spellsCast)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over each list's array gives the same value as List.hashCode, so this
        // agrees with the list equality in equals. The fields are combined in a fixed order with
        // multiplier 31.
        GenericSpell[] spellsMemorized = _spellsMemorizedList.toArray(new GenericSpell[_spellsMemorizedList.size()]);
        GenericSpell[] spellsChosen = _spellsChosenList.toArray(new GenericSpell[_spellsChosenList.size()]);
        GenericSpell[] spellsKnown = _spellsKnownList.toArray(new GenericSpell[_spellsKnownList.size()]);
        GenericSpell[] domainMemorized = _domainMemorizedList.toArray(new GenericSpell[_domainMemorizedList.size()]);
        GenericSpell[] domainSpellsChosen = _domainSpellsChosenList.toArray(new GenericSpell[_domainSpellsChosenList.size()]);

        int result = (_spellsMemorizedList != null ? Arrays.hashCode(spellsMemorized) : 0);
        result = 31 * result + (_spellsChosenList != null ? Arrays.hashCode(spellsChosen) : 0);
        result = 31 * result + (_spellsKnownList != null ? Arrays.hashCode(spellsKnown) : 0);
        result = 31 * result + (_domains != null ? Arrays.hashCode(_domains) : 0);
        result = 31 * result + (_domainMemorizedList != null ? Arrays.hashCode(domainMemorized) : 0);
        result = 31 * result + (_domainSpellsChosenList != null ? Arrays.hashCode(domainSpellsChosen) : 0);
        result = 31 * result + (_spellsCast != null ? Arrays.hashCode(_spellsCast) : 0);
        return result;
    }
}
