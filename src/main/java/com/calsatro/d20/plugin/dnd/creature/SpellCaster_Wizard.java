/*
 * Keeps three spell lists for a caster that prepares spells (known, chosen and memorized) and
 * builds a Swing console for casting and editing them. The inner console lists memorized spells in
 * a table, and a table activation reports a spell being cast. Its editor dialog edits the chosen
 * and known lists, but writes them back only when OK is pressed. rest() copies the chosen list
 * into the memorized one, and debitSpell removes a cast spell from it unless a per-level rule
 * overrides that. The transient spell universe is loaded lazily from the template, and
 * rebuildUniverse reapplies the spells that features have added or removed.
 */
package com.calsatro.d20.plugin.dnd.creature;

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
import com.calsatro.d20.common.game.spell.SpellMemorizationEditor;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.SpellsKnownEditor;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpellCaster_Wizard extends CreatureCapability_SpellCaster {
    private static final long serialVersionUID = -5544173061946807501L;

    /**
     * Spells castable right now; debitSpell shrinks this list and rest() refills it from the
     * chosen list.
     */
    private String[] _spellsMemorized = new String[0];
    /**
     * The prepared plan set in the editor's first tab; it becomes the memorized list only when
     * rest() runs.
     */
    private String[] _spellsChosen = new String[0];
    /**
     * Spells the caster knows, edited in the editor's second tab; this array seeds that tab's
     * SpellsKnownEditor.
     */
    private String[] _spellsKnown = new String[0];

    /**
     * Created on first use and kept so rebuildUniverse can replay feature changes on a freshly
     * loaded universe.
     */
    private ArrayList<String> _spellsAddedByFeatures;
    private ArrayList<String> _spellsRemovedByFeatures;

    /**
     * Not serialized, so it is null after deserialization and after rebuildUniverse clears it;
     * every reader calls refreshUniverse first.
     */
    private transient SpellUniverse _universe;

    @Override
    public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean editable) {
        // A new console is built on each call and labelled with the creature class name.
        WizardSpellConsole console = new WizardSpellConsole(app, listener);
        return console.buildContent(getCreatureClass().getName(), editable);
    }

    @Override
    public void rest() {
        // Resting with an empty plan leaves the memorized list as it is. The deep clone gives the
        // memorized list its own array, separate from the chosen array.
        if (this._spellsChosen.length > 0)
            this._spellsMemorized = (String[]) ObjectLibrary.deepCloneUsingSerialization(this._spellsChosen);
    }

    /**
     * Shows the memorized spells. Activating a row turns it into a SpellBeingCast for the
     * listener.
     */
    private class WizardSpellConsole extends SpellCasterConsole implements SpellActivationListener {
        private final AbstractApp _app;
        private GenericSpellTable _tableSpellsMemorized;

        private WizardSpellConsole(AbstractApp app, SpellBeingCastListener listener) {
            super(listener);
            this._app = app;
        }

        @Override
        protected JComponent buildContent() {
            this._tableSpellsMemorized = new GenericSpellTable();
            this._tableSpellsMemorized.setSpellActivationListener(this);
            updateSpellsMemorized();

            JPanel area = PanelFactory.newClearPanel();
            area.add(D20LF.Spcl.sPane(this._tableSpellsMemorized, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
            return area;
        }

        /**
         * The universe may still be null here, so it is loaded before spawn turns the memorized
         * names into spell objects.
         */
        private void updateSpellsMemorized() {
            refreshUniverse();
            this._tableSpellsMemorized.assignSpells(_universe.spawn(_spellsMemorized));
        }

        @Override
        protected void recognizeEdit() {
            // The dialog is anchored on the table; its edits reach the outer fields only through
            // recognizePressedOK.
            new SpellEditor().showDialog(this._tableSpellsMemorized);
        }

        private class SpellEditor extends D20OKCancelReadyPanel {
            private SpellMemorizationEditor _spellsChosenEditor;
            private final SpellsKnownEditor _editor;
            private final byte[] _spellsPerDay;

            /**
             * These defaults are replaced by a Rules field named after the class (a class named
             * "Wizard" reads Rules.Spell.WIZARD_SPELL_TABS), and the code reads entries 0 and 1 of
             * whichever array it gets.
             */
            private String[] _tabs = new String[]{"Spells Memorized", "Spells Known"};

            private SpellEditor() {
                refreshUniverse();
                final JTabbedPane tabs = D20LF.Spcl.tabs();
                GenericCreatureClass creatureClass = getCreatureClass();
                // Fixed for the life of the dialog, taken from the class level and its bonus-spell
                // ability score.
                this._spellsPerDay = _template.accessSpellsPerDay()
                        .accessSpellsPerDay(creatureClass.getLevel(), creatureClass.resolveBonusSpellAbilityScore());

                try {
                    this._tabs = (String[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_SPELL_TABS");
                } catch (Exception e) {
                    this._tabs = new String[]{"Spells Memorized", "Spells Known"};
                }

                // The known-spells editor must exist before buildContent_Spells runs, because that
                // method reads its known universe.
                this._editor = new SpellsKnownEditor(_universe, _spellsKnown);
                tabs.addTab(this._tabs[0], buildContent_Spells());
                tabs.addTab(this._tabs[1], LAF.Area.sPane(this._editor));
                // Inside this listener, updateSpellsMemorized resolves to SpellEditor's own
                // method. Coming back to the first tab rechecks the chosen spells against any
                // edits made in the known tab.
                tabs.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent ce) {
                        if (tabs.getSelectedIndex() == 0)
                            updateSpellsMemorized();
                    }
                });

                setLayout(new BorderLayout());
                add(tabs, BorderLayout.CENTER);

                setPreferredSize(new Dimension(500, 400));
                setHovering(true);
            }

            /**
             * Drops chosen spells that are no longer known. With chosen {A, B} and known now {A},
             * B is logged and the editor is refilled with {A}. The outer _spellsChosen stays
             * unchanged until OK.
             */
            private void updateSpellsMemorized() {
                final String[] currentlyChosen = this._spellsChosenEditor.accessSpellsChosen();
                final SpellUniverse universe = this._editor.accessKnownUniverse();

                final ArrayList validChosen = new ArrayList(currentlyChosen.length);
                for (int i = 0; i < currentlyChosen.length; i++)
                    if (universe.hasSpell(currentlyChosen[i]))
                        validChosen.add(currentlyChosen[i]);
                    else
                        LoggingManager.info(SpellEditor.class, "Spell '" + currentlyChosen[i] + "' dropped because it's no longer known");

                this._spellsChosenEditor.populate(this._spellsPerDay, universe, (String[]) validChosen.toArray(new String[0]));
            }

            private JComponent buildContent_Spells() {
                this._spellsChosenEditor = new SpellMemorizationEditor();
                // The first fill uses the saved chosen list, filtered only by what the editor
                // itself accepts.
                this._spellsChosenEditor.populate(this._spellsPerDay, this._editor.accessKnownUniverse(), _spellsChosen);
                return D20LF.Spcl.sPane(this._spellsChosenEditor);
            }

            public void recognizePressedOK() {
                // Pressing OK stores both lists. The memorized list stays as it is until the next
                // rest.
                _spellsChosen = this._spellsChosenEditor.accessSpellsChosen();
                _spellsKnown = this._editor.accessSpellsKnown();
            }

            public String getTitle() {
                return "Spell Editor";
            }
        }

        protected void recognizeRest() {
            // Delegates to the outer rest() and then refreshes the table. With nothing chosen, it
            // shows a hint to edit first instead.
            if (_spellsChosen.length > 0) {
                rest();

                updateSpellsMemorized();
            } else
                D20LF.Dlg.showInfo(this._tableSpellsMemorized, "This class does not have any spells memorized.  Click EDIT first");
        }

        @Override
        protected void recognizeSpellList() {
        }

        public void recognizeSpellActivated(GenericSpell spell) {
            // Tags the spell with the class name so the listener knows which caster it came from.
            this._listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell));
        }
    }

    @Override
    public boolean debitSpell(GenericSpell spell, int cost, Object metadata) {
        // The cost is ignored; each cast is handled as a plain memorized-spell debit.
        return debitSpell(spell, metadata);
    }

    @Override
    public boolean debitSpell(GenericSpell spell, Object metadata) {
        final int level = spell.getLevel();
        boolean OVERRIDE_DEBIT_SPELL;
        try {
            // A true result means a cast at this level uses up no memorized entry. Any exception,
            // including a missing rule or a null result failing to unbox, counts as false.
            OVERRIDE_DEBIT_SPELL = (Boolean) Rules.getInstance().invokeMethod("Rules.Spell.overrideDebitSpellAtLevel", level);
        } catch (Exception e) {
            OVERRIDE_DEBIT_SPELL = false;
        }

        if (!OVERRIDE_DEBIT_SPELL) {
            final String[] delta = removeSpellFromArray(_spellsMemorized, spell.accessName());
            // An array of the same length means the spell was not memorized. The method then
            // returns false and leaves the list as it was.
            if (delta.length == _spellsMemorized.length)
                return false;

            _spellsMemorized = delta;
        }

        return true;
    }

    @Override
    public boolean alterSpellSlot(int value, int level) {
        // This caster keeps no numeric slots, so there is nothing to alter and the call reports
        // false.
        return false;
    }

    @Override
    public LinkedHashMap declareAvailableSpells() {
        refreshUniverse();
        // Only memorized spells are offered as available, grouped under the class name.
        return declareAvailableSpells(getCreatureClass().getName(), _universe.spawn(_spellsMemorized));
    }

    /**
     * Loads the universe only when it is null, and does not reapply feature changes;
     * rebuildUniverse does that.
     */
    public void refreshUniverse() {
        if (_universe == null)
            _universe = accessTemplate().accessUniverse();
    }

    public void rebuildUniverse() {
        _universe = null;
        refreshUniverse();
        // Additions are applied before removals, so a spell on both lists ends up removed.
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

    @Override
    public void addToSpells(String spellName) {
        refreshUniverse();
        if (_spellsAddedByFeatures == null) {
            _spellsAddedByFeatures = new ArrayList<>();
        }
        // Each name is recorded once but is always pushed into the live universe, so the change
        // takes effect without a rebuild.
        if (!_spellsAddedByFeatures.contains(spellName))
            _spellsAddedByFeatures.add(spellName);
        _universe.addSpell(spellName);
    }

    @Override
    public void removeFromSpells(String spellName) {
        refreshUniverse();
        if (_spellsRemovedByFeatures == null) {
            _spellsRemovedByFeatures = new ArrayList<>();
        }
        // Mirrors addToSpells, so rebuildUniverse can apply this removal again later.
        if (!_spellsRemovedByFeatures.contains(spellName))
            _spellsRemovedByFeatures.add(spellName);
        _universe.removeSpell(spellName);
    }

    @Override
    public void importSpellsKnown(ImportedSpell[] spells) {
        this._spellsKnown = ImportedSpell.asNameArray(spells);
    }

    @Override
    public void importSpellsMemorized(ImportedSpell[] spells) {
        this._spellsMemorized = ImportedSpell.asNameArray(spells);
        // Both lists get the imported names, so a later rest() restores the same set.
        this._spellsChosen = ImportedSpell.asNameArray(spells);
    }

    @Override
    public Map getAllSpellGroups() {
        final Map<String, String[]> spells = new HashMap<String, String[]>();
        // These keys are the ones setCurrectSpellsWithLevels reads back.
        spells.put("spellsMemorized", this._spellsMemorized);
        spells.put("spellsChosen", this._spellsChosen);
        spells.put("spellsKnown", this._spellsKnown);
        return spells;
    }

    @Override
    public void setCurrectSpellsWithLevels(Map<String, String[]> spells) {
        // Only keys with non-null values overwrite a list. A missing key keeps the current array.
        if (spells.get("spellsKnown") != null) {
            this._spellsKnown = spells.get("spellsKnown");
        }
        if (spells.get("spellsMemorized") != null) {
            this._spellsMemorized = spells.get("spellsMemorized");
        }
        if (spells.get("spellsChosen") != null) {
            this._spellsChosen = spells.get("spellsChosen");
        }
    }

    @Deprecated
    public String[] getSpellsKnown() {
        // The field array itself is returned, so a caller's changes to it alter this caster's
        // state.
        return this._spellsKnown;
    }

    @Deprecated
    public void setSpellsKnown(final String[] value) {
        this._spellsKnown = value;
    }

    @Deprecated
    public String[] getSpellsMemorized() {
        return this._spellsMemorized;
    }

    @Deprecated
    public void setSpellsMemorized(final String[] value) {
        this._spellsMemorized = value;
    }

    @Deprecated
    public String[] getSpellsChosen() {
        return this._spellsChosen;
    }

    @Deprecated
    public void setSpellsChosen(final String[] value) {
        this._spellsChosen = value;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only the three spell arrays. It ignores the feature lists, the
        // universe and any superclass state.
        if (this == o) return true;
        if (!(o instanceof SpellCaster_Wizard)) return false;

        final SpellCaster_Wizard that = (SpellCaster_Wizard) o;

        if (!Arrays.equals(_spellsChosen, that._spellsChosen))
            return false;
        if (!Arrays.equals(_spellsKnown, that._spellsKnown)) return false;
        if (!Arrays.equals(_spellsMemorized, that._spellsMemorized))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three arrays that equals compares, which keeps the two consistent.
        int result = _spellsMemorized != null ? Arrays.hashCode(_spellsMemorized) : 0;
        result = 31 * result + (_spellsChosen != null ? Arrays.hashCode(_spellsChosen) : 0);
        result = 31 * result + (_spellsKnown != null ? Arrays.hashCode(_spellsKnown) : 0);
        return result;
    }
}
