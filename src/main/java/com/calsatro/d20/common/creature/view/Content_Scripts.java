/*
 * Shows a creature template's local pools in an editable table and keeps a working list of them
 * that the add, copy, delete and reset buttons change. buildContent copies the template's pools
 * into commonPools, which the table model displays; refresh merges that list back into the
 * template and rebuilds it, and commit writes a copy to another creature's template.
 * Double-clicking a Name, Uses or Edit cell opens a pool editor that is given this content as its
 * update listener, and update simply runs refresh. The console buttons exist only when the content
 * is editable, and selection or sorting changes re-enable Copy and Delete.
 */
package com.calsatro.d20.common.creature.view;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.PoolEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class Content_Scripts extends AbstractCreatureContent implements TableUpdateRequiredListener {
    private final AbstractApp _app;
    /**
     * Inside the anonymous list subclass in runPoolEditor, this refers to the list, so the content
     * is reached through this field; it is assigned after buildContent and stays null until the
     * constructor ends.
     */
    private final Content_Scripts instance;
    /**
     * Working list behind the table; it starts as a copy of the template's local pools, and add,
     * copy, delete and reset act on it before refresh or commit push it back.
     */
    private List<Pool> commonPools;
    private EditPoolsTableModel _tableModel;
    private MultiSortTable _table;
    private JButton _buttonAdd;
    private JButton _buttonCopy;
    private JButton _buttonDelete;
    private JButton _buttonReset;

    /**
     * Most recently opened editor; each double-click replaces it with a new window.
     */
    private PoolEditorWindow editorWindow;

    public Content_Scripts(AbstractApp app, AbstractCreatureInPlay creature, boolean editable) {
        super(creature, editable);

        _app = app;

        // The superclass has already stored the creature and the editable flag that buildContent
        // reads.
        buildContent();

        instance = this;
    }

    /**
     * Builds an HTML tooltip with the pool's name in bold, followed by three fixed labels, each
     * after a line break.
     */
    public static String formatTooltip(AbstractApp<?> app, Pool commonPool) {
        HTMLTooltip tooltip = new HTMLTooltip();

        tooltip.bold(commonPool.getName());
        tooltip.br().append("Name");
        tooltip.br().append("Uses");
        tooltip.br().append("Edit");

        return tooltip.conclude();
    }

    protected void buildContent() {
        _tableModel = new EditPoolsTableModel();
        // A new list lets table edits change the working pools without touching the template's
        // list until refresh or commit.
        commonPools = new ArrayList<>(accessCreature().getTemplate().getCreaturePoolContainer().getLocalPools());
        _tableModel.assignList(commonPools);
        // The model already holds its list here, because buildContent_Table sets the model and
        // then sizes the Edit column from the model's columns.
        _table = buildContent_Table();

        setLayout(new BorderLayout(0, 2));

        add(LAF.Area.sPane(_table), BorderLayout.CENTER);

        if (isEditable()) {
            add(buildContent_Console(), BorderLayout.SOUTH);
        }
    }

    protected JComponent buildContent_Console() {
        _buttonAdd = reduceButton(LAF.Button.common(new AddPoolAction()));
        _buttonDelete = reduceButton(LAF.Button.common(new DeleteSelectedPoolsAction()));
        _buttonReset = reduceButton(LAF.Button.common(new ResetPoolsAction()));
        _buttonCopy = reduceButton(LAF.Button.common(new CopySelectedPoolsAction()));

        // With nothing selected yet this leaves Copy and Delete disabled while Add and Reset stay
        // enabled.
        configureButtons();

        JComponent areaWest = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        areaWest.add(_buttonAdd);
        areaWest.add(_buttonCopy);
        areaWest.add(_buttonDelete);
        areaWest.add(_buttonReset);

        // Empty east panel; it only balances the border layout.
        JComponent areaEast = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

        JComponent area = LAF.Area.Background.one();
        area.setLayout(new BorderLayout());
        area.add(areaWest, BorderLayout.WEST);
        area.add(areaEast, BorderLayout.EAST);

        return area;
    }

    @Override
    public void refresh() {
        // Adds every working pool missing from the template's own list into that list, then
        // rebuilds the working list from the template.
        if (null != commonPools) {
            for (Pool commonPool : commonPools) {
                if (!accessCreature().getTemplate().getCreaturePoolContainer().getLocalPools().contains(commonPool)) {
                    accessCreature().getTemplate().getCreaturePoolContainer().getLocalPools().add(commonPool);
                }
            }
            commonPools.clear();
            commonPools.addAll(accessCreature().getTemplate().getCreaturePoolContainer().getLocalPools());
            _table.updateUI();
            // The same list object is reassigned, and fireTableDataChanged makes the table reread
            // every row from it.
            _tableModel.assignList(commonPools);
            _tableModel.fireTableDataChanged();
        }
    }

    @Override
    public void commit(AbstractCreatureInPlay template) {
        if (null != commonPools) {
            // Writes a copy of the working list back as the template's local pools, so that a
            // later clear of the working list leaves the template's pools alone.
            template.getTemplate().getCreaturePoolContainer().setLocalPools(new ArrayList<>(commonPools));
        }
    }

    private MultiSortTable buildContent_Table() {
        final MultiSortTable table = D20LF.Tbl.common();

        table.setModel(_tableModel);

        table.addMouseListener(new Mouser());

        table.setColumnSelectionAllowed(true);

        table.setRowHeight(24);

        TableColumnModel columns = table.getColumnModel();

        // The Edit column only holds an icon, so it is capped at 30 pixels.
        columns.getColumn(Cols.EDIT).setMaxWidth(30);

        if (isEditable()) {
            // These listeners call configureButtons, which uses the console buttons, so they are
            // added only when the buttons were built.
            table.addPropertyChangeListener(new SortListener());

            table.getSelectionModel().addListSelectionListener(new Selector());
        }

        return table;
    }

    private void configureButtons() {
        // Copy and Delete follow whether any row is selected; Add and Reset are never changed
        // here.
        boolean hasSelections = _table.getSelectedRowCount() > 0;
        boolean notSorting = !_table.isSorting();

        JComponent[] buttons = new JComponent[]{_buttonCopy, _buttonDelete};

        int i = buttons.length;
        while (i-- > 0) {
            buttons[i].setEnabled(hasSelections);
        }
    }

    private void runPoolEditor(final Pool commonPool) {
        // Construction is handed to JFXThread.runSafe, so the creature's template and its local
        // behaviors are read when that task runs, not when the click happens.
        JFXThread.runSafe(() -> {
            editorWindow = new PoolEditorWindow(new ArrayList<TableUpdateRequiredListener>() {{
                add(instance);
            }}, commonPool, accessCreature().getTemplate().getLocalBehaviorsContainer().getBehaviors(), _app, false);
            editorWindow.build();
        });
    }

    /**
     * Collects the map's values into a list in the map's iteration order, skipping any pool equal
     * to one already added.
     */
    protected List<Pool> getTraits(Map<String, Pool> known) {
        final List<Pool> traits = new ArrayList<>();

        for (Pool commonPool : known.values()) {
            if (!traits.contains(commonPool)) {
                traits.add(commonPool);
            }
        }

        return traits;
    }

    /**
     * The value is ignored; every editor notification rebuilds the table from the template.
     */
    @Override
    public void update(Object value) {
        refresh();
    }

    /**
     * Column indices of the table model; each must equal the position of its header in ALL, which
     * declareColumns returns.
     */
    private static class Cols {
        public static final int NAME = 0;
        public static final int TYPE = 1;
        public static final int USES = 2;
        public static final int EDIT = 3;

        private static final String[] ALL = {"Name", "Type", "Uses", "Edit"};
    }

    /**
     * Used to drive a Magnitude Tumbler with an inner text field.
     */
    private static class TumblerField implements D20TumblerListener {
        private D20TextFieldWithTumbler _tumbler;

        private int min = 0;

        public TumblerField(JTextField text, int magnitude) {
            _tumbler = new D20TextFieldWithTumbler(text, magnitude, this);
        }

        public TumblerField(JTextField text, int magnitude, int min) {
            _tumbler = new D20TextFieldWithTumbler(text, magnitude, this);
            this.min = min;
        }

        @Override
        public void recognizeTumblerDelta(int delta) {
            final JTextField avail = _tumbler.accessTextField();

            try {
                int value = Integer.parseInt(avail.getText());

                value += delta;
                if (value < 0) {
                    value = 0;
                }

                avail.setText(Integer.toString(value));
            } catch (NumberFormatException nfe) {
                avail.setText("0");
            }

        }

        public JTextField accessTextField() {
            return _tumbler.accessTextField();
        }

        public D20TextFieldWithTumbler getTumbler() {
            return _tumbler;
        }
    }

    private static class PoolComparator implements Comparator<Pool> {

        @Override
        public int compare(Pool o1, Pool o2) {
            return 1; //TODO: use proper name sort comparator
        }

    }

    private class AddPoolAction extends AbstractAction {
        private AddPoolAction() {
            super("Add");
            putValue(Action.SHORT_DESCRIPTION, "Adds a new pool");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Cancelling the sort makes view order match model order, so the pool appended at the
            // end is also the last visible row.
            _table.cancelSorting();

            final Pool commonPool = _app.accessPoolLibrary().buildDefaultPool();
            // The boolean result is not used; a pool still equal to an existing one is caught by
            // the check below.
            generateUnusedName(commonPool);

            // If the renamed pool is still equal to a listed pool, nothing is added and the table
            // is left as it was.
            if (!commonPools.contains(commonPool)) {
                commonPools.add(commonPool);
                _tableModel.assignList(commonPools);
                // The new pool is the last element, e.g. with three pools already listed it lands
                // at row 3.
                int rowAdded = commonPools.size() - 1;
                _tableModel.fireTableRowsInserted(rowAdded, rowAdded);
                _table.setSelectedModelRow(rowAdded);
                _table.scrollSelectionToVisible();
            }
        }
    }

    private class ResetPoolsAction extends AbstractAction {
        private ResetPoolsAction() {
            super("Reset");
            putValue(Action.SHORT_DESCRIPTION, "Reset all Traits to defaults. **WARNING** This action will remove custom Tratis.");
        }

        @Override
        public final void actionPerformed(ActionEvent ae) {
            // rest() is applied to the template's pools, which refresh() then copies back into
            // the emptied working list.
            commonPools.clear();
            for (Pool commonPool : accessCreature().getTemplate().getCreaturePoolContainer().getLocalPools()) {
                commonPool.rest();
            }
            refresh();
        }
    }

    private abstract class SelectedPoolsAction extends AbstractAction {
        private SelectedPoolsAction(String name) {
            super(name);
        }

        @Override
        public final void actionPerformed(ActionEvent ae) {
            // Rows come back as model indices, so subclasses can index the backing list directly
            // even while the table is sorted.
            int[] selected = _table.getSelectedModelRows();

            // With no selection an error dialog is shown instead, so recognizeSelected always
            // receives at least one index.
            if (selected.length > 0) {
                recognizeSelected(selected);
            } else {
                D20LF.Dlg.showError(_table, "Select one or more Traits and try again");
            }
        }

        public abstract void recognizeSelected(int[] selected);
    }

    private class DeleteSelectedPoolsAction extends SelectedPoolsAction {
        private DeleteSelectedPoolsAction() {
            super("Delete");
            putValue(Action.SHORT_DESCRIPTION, "Deletes each selected Traits");
        }

        @Override
        public void recognizeSelected(int[] selected) {
            // Declining the confirmation leaves both the table and the template unchanged.
            if (!D20LF.Dlg.showConfirmation(_table, "Delete " + selected.length + " Trait(s)?")) {
                return;
            }

            // This is the model's backing list, so removals from it change what the table shows.
            List<Pool> traits = _tableModel.accessList();

            // remove(int) removes by index, not by object. Going from the last selected index back
            // keeps the earlier indices valid when the array is ascending. Each pool also leaves
            // the template's list, so that refresh() does not rebuild it back into the table.
            int i = selected.length;
            while (i-- > 0) {
                accessCreature().getTemplate().getCreaturePoolContainer().getLocalPools().remove(traits.remove(selected[i]));
            }
            _tableModel.fireTableDataChanged();
        }
    }

    private class CopySelectedPoolsAction extends SelectedPoolsAction {
        private CopySelectedPoolsAction() {
            super("Copy");
            putValue(Action.SHORT_DESCRIPTION, "Makes a copy of each selected Traits");
        }

        @Override
        public void recognizeSelected(final int[] selected) {
            // Each insert puts a deep copy of the pool at its index, so the copy is edited apart
            // from the original. Working from the last index back keeps the earlier indices valid.
            int i = selected.length;
            while (i-- > 0) {
                int index = selected[i];
                Pool existingTrait = commonPools.get(index);
                Pool newTrait = (Pool) ObjectLibrary.deepCloneUsingSerialization(existingTrait);

                commonPools.add(index, newTrait);
            }
            _tableModel.fireTableDataChanged();

            // Each original index yields two rows, copy and original, shifted by the copies
            // inserted above it; e.g. selected {1, 4} becomes {1, 2, 5, 6}.
            final int[] newlySelected = new int[selected.length * 2];
            for (int i1 = 0; i1 < selected.length; i1++) {
                int expandedIndex = i1 * 2;
                int adjustedIndex = selected[i1] + i1;

                newlySelected[expandedIndex] = adjustedIndex;
                newlySelected[expandedIndex + 1] = adjustedIndex + 1;
            }

            _table.setSelectedModelRows(newlySelected);

        }
    }

    /**
     * Base for the move actions; its name Copy is replaced by each subclass through
     * putValue(Action.NAME, ...).
     */
    private abstract class BumpSelectedPoolsAction extends SelectedPoolsAction {
        private BumpSelectedPoolsAction() {
            super("Copy");
        }

        /**
         * Returns null when the selection cannot move, otherwise the selection's new positions.
         */
        protected abstract int[] apply(int[] selected, List<Pool> traits);

        @Override
        public void recognizeSelected(final int[] selected) {
            final List<Pool> traits = _tableModel.accessList();

            final int[] newSelection = apply(selected, traits);
            if (null != newSelection) {
                _tableModel.fireTableDataChanged();
                // apply shifts the selected array in place, so passing it selects the rows at
                // their new positions.
                _table.setSelectedModelRows(selected);
            } else {
                // A beep is the only feedback when the block is already at the edge.
                D20Sound.beep();
            }
        }
    }

    private class BumpUpSelectedPoolsAction extends BumpSelectedPoolsAction {
        private BumpUpSelectedPoolsAction() {
            super();
            putValue(Action.NAME, "Move Up");
            putValue(Action.SHORT_DESCRIPTION, "Moves each selected Trait up in the table");
        }

        @Override
        protected int[] apply(int[] selected, List<Pool> traits) {
            // A selection that already starts at row 0 cannot move up, so nothing is swapped.
            if (selected[0] == 0) {
                return null;
            }

            // Swapping from the top down slides a contiguous block up by one; e.g. rows a,b,c,d
            // with {2, 3} selected become a,c,d,b.
            for (int i = 0; i < selected.length; i++) {
                final int index = selected[i];
                final int indexAbove = index - 1;

                final Pool temp = traits.get(indexAbove);
                traits.set(indexAbove, traits.get(index));
                traits.set(index, temp);
            }

            int i = selected.length;
            while (i-- > 0) {
                selected[i]--;
            }

            return selected;
        }
    }

    private class BumpDownSelectedPoolsAction extends BumpSelectedPoolsAction {
        private BumpDownSelectedPoolsAction() {
            super();
            putValue(Action.NAME, "Move Down");
            putValue(Action.SHORT_DESCRIPTION, "Moves each selected Traits down in the table");
        }

        @Override
        protected int[] apply(int[] selected, List<Pool> traits) {
            // A selection that already ends at the last row cannot move down.
            if (selected[selected.length - 1] == traits.size() - 1) {
                return null;
            }

            // Swapping from the bottom up slides a contiguous block down by one; e.g. rows a,b,c,d
            // with {1, 2} selected become a,d,b,c.
            int i = selected.length;
            while (i-- > 0) {
                final int index = selected[i];
                final int indexBelow = index + 1;

                final Pool temp = traits.get(indexBelow);
                traits.set(indexBelow, traits.get(index));
                traits.set(index, temp);
            }

            int i1 = selected.length;
            while (i1-- > 0) {
                selected[i1]++;
            }

            return selected;
        }
    }

    private class Selector implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent lse) {
            // Skips the interim events of a drag, so the buttons update once per selection change.
            if (!lse.getValueIsAdjusting()) {
                configureButtons();
            }
        }
    }

    private class SortListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only the table's sorting-status property triggers a button update; other property
            // changes are ignored.
            if (MultiSortTable.SORTING_STATUS_PROPERTY.equals(evt.getPropertyName())) {
                configureButtons();
            }
        }
    }

    private class Mouser extends EliteMouseAdapter {
        /**
         * Acts only on double or later clicks; the row is converted to a model row so it indexes
         * the backing list under sorting, and a click on the Type column opens nothing.
         */
        protected void leftClicked(MouseEvent me) {
            final Point mouseAt = me.getPoint();

            if (me.getClickCount() >= 2) {
                int row = _table.modelRowAtPoint(mouseAt);
                // A negative row means the click fell below the last row.
                if (row >= 0) {
                    final Pool commonPool = _tableModel.accessRow(row);

                    int col = _table.columnAtPoint(mouseAt);
                    switch (col) {
                        case Cols.NAME:
                        case Cols.USES:
                        case Cols.EDIT:
                            runPoolEditor(commonPool);
                            break;
                    }
                }
            }
        }
    }

    private class EditPoolsTableModel extends AbstractTableModelBackedByList<Pool> {

        @Override
        public String[] declareColumns() {
            return Cols.ALL;
        }

        @Override
        public Object resolveValue(final Pool commonPool, int column) {
            switch (column) {
                case Cols.NAME:
                    return commonPool.getName();
                case Cols.TYPE:
                    return null == commonPool.getSourceLink() ? "" : commonPool.getSourceLink().getType();
                case Cols.USES:
                    return commonPool.getDescription();
                case Cols.EDIT:
                    return resolveEditColumn(commonPool);
                default:
                    LoggingManager.severe(Content_Classes.class, "Unexpected column: " + column);
            }

            return "?";
        }

        private Object resolveEditColumn(final Pool commonPool) {
            // Every row shows the same edit icon, whatever the pool.
            return LAF.Icons.EDIT();
        }

        /**
         * Opens the pool editor for the pool it was built with.
         */
        private class EditMarkerAction extends AbstractAction {
            private final Pool commonPool;

            public EditMarkerAction(Pool commonPool) {
                this.commonPool = commonPool;
            }


            @Override
            public void actionPerformed(ActionEvent e) {
                runPoolEditor(commonPool);
            }
        }

    } // endof: Local Table Model

    /**
     * Checks the original name, then the name with suffixes 2 through 999, and returns true at the
     * first one no equal pool in the working list has; if every check fails it returns false,
     * leaving the name with suffix 1000.
     */
    private boolean generateUnusedName(final Pool pool) {
        final String name = pool.getName();
        int tries = 1;
        while (tries++ < 1000) {
            if (!commonPools.contains(pool)) {
                return true;
            }

            pool.setName(name + " " + tries);
        }

        return false;
    }
}
