/*
 * A Swing component for choosing which spells to memorize: it shows one titled table for each
 * spell level that has a positive spells-per-day count. Each table row is one slot, and its cell
 * is edited with a combo box listing that level's spells from the universe. populate groups the
 * already-chosen names by level, builds and fills a model for each shown level, and then replaces
 * the component's contents. accessSpellsChosen reads every model back in ascending level order.
 * populate must run first, because the model list is null until then.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class SpellMemorizationEditor extends JComponent {
    /**
     * One model per shown level, in ascending level order; created by populate and read by
     * accessSpellsChosen.
     */
    private ArrayList _tableModels;

    public SpellMemorizationEditor() {
        setLayout(new BorderLayout());
    }

    public void populate(byte[] spellsPerDay, SpellUniverse universe, String[] spellsChosen) {
        Box box = Box.createVerticalBox();

        // The lookups below use Byte keys and expect ArrayList values of spell names.
        Map possible = universe.spawnLevelList();
        Map chosen = new HashMap();

        // Names the universe cannot find are logged and dropped; duplicate names are kept as
        // separate slots.
        for (int i = 0; i < spellsChosen.length; i++) {
            try {
                String spell = spellsChosen[i];
                // The key is boxed as Byte so it matches the Byte keys used for the per-level
                // lookups below.
                Byte key = new Byte(universe.accessSpell(spell).accessLevel());
                ArrayList level = (ArrayList) chosen.get(key);
                if (null == level) {
                    level = new ArrayList();
                    chosen.put(key, level);
                }

                level.add(spell);
            } catch (SpellNotFoundException snfe) {
                LoggingManager.info(SpellMemorizationEditor.class, snfe.getMessage());
            }
        }

        this._tableModels = new ArrayList();

        // The array index is the spell level; levels with a count of 0 or less get no table.
        for (byte i = 0; i < spellsPerDay.length; i++) {
            if (spellsPerDay[i] > 0) {
                Byte key = new Byte(i);
                ArrayList possiblePerLevel = (ArrayList) possible.get(key);
                // A level with no known spells gets an empty list, which leaves the combo box
                // empty and every slot null.
                if (null == possiblePerLevel) possiblePerLevel = new ArrayList(0);

                TableModel model = buildTableModel(i, spellsPerDay[i], (ArrayList) chosen.get(key), possiblePerLevel);

                // Adds a 2-pixel gap only between panels, never above the first one.
                if (!_tableModels.isEmpty()) box.add(Box.createVerticalStrut(2));
                box.add(buildContent_Level(i, model, possiblePerLevel));
                _tableModels.add(model);
            }
        }

        // Clears the old contents only after the new box is built; validate and repaint then show
        // the replacement.
        removeAll();

        if (!this._tableModels.isEmpty()) add(box, BorderLayout.NORTH);
        else add(D20LF.L.labelCommon("No spells per day"));

        validate();
        repaint();
    }

    protected JComponent buildContent_Level(byte level, TableModel model, ArrayList spellsPossible) {
        MultiSortTable table = D20LF.Tbl.common();
        table.setModel(model);

        // Only column 0 holds spell names, so only that column gets the combo editor.
        String[] items = (String[]) spellsPossible.toArray(new String[0]);
        TableCellEditor editor = D20LF.Tbl.editorCombo(items);
        TableColumn colSpell = table.getColumnModel().getColumn(0);
        colSpell.setCellEditor(editor);

        return D20LF.Spcl.areaTitled("Level " + Byte.toString(level), table, Color.BLACK, D20LF.C.Init.activeBG());
    }

    private TableModel buildTableModel(byte level, byte spellsPerDay, ArrayList spellsChosen, ArrayList spellsPossible) {
        // A level with no chosen spells arrives as null, which counts as zero chosen.
        int numChosen = spellsChosen != null ? spellsChosen.size() : 0;

        String fallback = null;
        if (!spellsPossible.isEmpty()) fallback = (String) spellsPossible.get(0);

        // One row per slot and a single column.
        DefaultTableModel model = new DefaultTableModel(spellsPerDay, 1);

        for (int i = 0; i < spellsPerDay; i++) {
            // Chosen names fill the first rows and the first possible spell fills the rest. For
            // example, 3 slots with chosen [A] and possible [B, C] give A, B, B. Chosen names
            // beyond the slot count are dropped.
            String spellName = i < numChosen ? (String) spellsChosen.get(i) : fallback;
            model.setValueAt(spellName, i, 0);
        }

        return model;
    }

    public String[] accessSpellsChosen() {
        ArrayList spells = new ArrayList();

        for (Iterator i = this._tableModels.iterator(); i.hasNext(); ) {
            TableModel model = (TableModel) i.next();
            int rows = model.getRowCount();
            for (int s = 0; s < rows; s++) {
                Object value = model.getValueAt(s, 0);
                // Null cells, which occur when a level has no possible spells, are skipped, so the
                // result can be shorter than the total number of slots.
                if (null != value) spells.add(value.toString());
            }
        }

        return (String[]) spells.toArray(new String[0]);
    }
}
