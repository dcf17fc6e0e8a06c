/*
 * Shows a creature template's attacks in a sortable table and, when the view is editable, lets the
 * user add, copy, delete, reorder and alphabetize them and edit single cells in popup editors. Row
 * actions change the model's backing list in place and then fire table events, and the template
 * only receives that list when commit() copies it back. Button state depends on both the selection
 * and whether the table is sorted, and listeners on the table recompute it. Static helpers format
 * an attack's defense name and an HTML tooltip for other views.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.view.attack.declare.AttacksTableModel;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Cascade;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Damage;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Defense;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Multiplier;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Type;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class Content_Attacks extends AbstractCreatureContent {
    private static final long serialVersionUID = -813859972951014724L;
    /**
     * Source of the tooltip preference, custom defense names and unit setting, and passed on to
     * every popup editor.
     */
    private final AbstractApp _app;
    private EditAttacksTableModel _tableModel;
    private MultiSortTable _table;

    private JButton _buttonAdd, _buttonCopy, _buttonDelete, _buttonPreview, _buttonBumpUp, _buttonBumpDown, _buttonABC;

    public Content_Attacks(AbstractApp app, AbstractCreatureInPlay creature, AttackRollListener listener, boolean editable) {
        super(creature, editable);
        // Must be set before buildContent(), because configureButtons() reads the tooltip
        // preference from the app while the console is being built.
        this._app = app;
        buildContent();
    }

    protected void buildContent() {
        this._tableModel = new EditAttacksTableModel();
        // The model starts bound to the template's own attack list, so row actions that edit the
        // list in place act on that list directly.
        this._tableModel.assignList(accessCreature().getTemplate().getAttacks());

        // The table must exist before the console, because configureButtons() reads its selection
        // and sort state.
        this._table = buildContent_Table();

        setLayout(new BorderLayout(0, 2));
        add(LAF.Area.sPane(this._table), BorderLayout.CENTER);
        // Read-only views get no console; the mouse and state listeners are also only added when
        // editable.
        if (isEditable())
            add(buildContent_Console(), BorderLayout.SOUTH);
    }

    protected JComponent buildContent_Console() {

        this._buttonAdd = reduceButton(LAF.Button.common(new AddAttackAction()));
        this._buttonDelete = reduceButton(LAF.Button.common(new DeleteSelectedAttacksAction()));
        this._buttonPreview = reduceButton(LAF.Button.common(new PreviewAttacksAction()));
        this._buttonCopy = reduceButton(LAF.Button.common(new CopySelectedAttacksAction()));
        this._buttonBumpUp = D20Tumbler.buildUpButton(new BumpUpSelectedAttacksAction());
        this._buttonBumpDown = D20Tumbler.buildDownButton(new BumpDownSelectedAttacksAction());
        this._buttonABC = reduceButton(LAF.Button.common(new SortAttacksAction()));
        // Sets the first enabled state; nothing is selected yet, so Copy, Delete and the move
        // buttons start disabled.
        configureButtons();

        JComponent areaWest = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        areaWest.add(this._buttonAdd);
        areaWest.add(this._buttonCopy);
        areaWest.add(this._buttonDelete);
        areaWest.add(this._buttonPreview);

        JComponent areaEast = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        areaEast.add(PanelFactory.newFloatingPanelV(this._buttonBumpUp));
        areaEast.add(PanelFactory.newFloatingPanelV(this._buttonBumpDown));
        areaEast.add(this._buttonABC);

        JComponent area = LAF.Area.Background.one();
        area.setLayout(new BorderLayout());
        area.add(areaWest, BorderLayout.WEST);
        area.add(areaEast, BorderLayout.EAST);
        return area;
    }

    /**
     * Appends a blank attack at the end of the list and selects it.
     */
    private class AddAttackAction extends AbstractAction {
        private AddAttackAction() {
            super("Add");
            putValue(SHORT_DESCRIPTION, "Adds a new Attack");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Sorting is cancelled first so that the appended row shows last in view order and can
            // be scrolled to.
            Content_Attacks.this._table.cancelSorting();

            // Adds to a copy of the model's list and rebinds the model to it, so uncommitted edits
            // are kept and the template is not changed until the next commit().
            ArrayList<CreatureAttack> attacks = new ArrayList<CreatureAttack>(Content_Attacks.this._tableModel.accessList());
            attacks.add(new CreatureAttack());
            Content_Attacks.this._tableModel.assignList(attacks);

            // The new attack is the last element, so with four existing attacks it lands at model
            // row 4.
            int rowAdded = (attacks.size() - 1);
            Content_Attacks.this._tableModel.fireTableRowsInserted(rowAdded, rowAdded);
            Content_Attacks.this._table.setSelectedModelRow(rowAdded);

            Content_Attacks.this._table.scrollSelectionToVisible();
        }
    }

    /**
     * Runs a subclass's action on the selected model rows, so subclasses can rely on a non-empty
     * array of model indices.
     */
    private abstract class SelectedAttackAction extends AbstractAction {
        private SelectedAttackAction(String name) {
            super(name);
        }

        @Override
        public final void actionPerformed(ActionEvent ae) {
            // Model rows rather than view rows, so the indices are valid against the backing list
            // even while the table is sorted.
            int[] selected = Content_Attacks.this._table.getSelectedModelRows();
            if (selected.length > 0) {
                recognizeSelected(selected);
            } else
                D20LF.Dlg.showError(Content_Attacks.this._table, "Select one or more Attacks and try again");
        }

        public abstract void recognizeSelected(int[] selected);
    }

    private class DeleteSelectedAttacksAction extends SelectedAttackAction {
        private DeleteSelectedAttacksAction() {
            super("Delete");
            putValue(SHORT_DESCRIPTION, "Deletes each selected Attack");
        }

        @Override
        public void recognizeSelected(int[] selected) {
            // Nothing changes if the user declines the confirmation.
            if (!D20LF.Dlg.showConfirmation(Content_Attacks.this._table, "Delete " + selected.length + " Attacks?"))
                return;

            List<CreatureAttack> attacks = Content_Attacks.this._tableModel.accessList();
            // Removes from the last selected index to the first; with indices in ascending order,
            // each removal leaves the still-pending lower indices unchanged.
            for (int i = selected.length; i-- > 0; ) {
                attacks.remove(selected[i]);
            }
            Content_Attacks.this._tableModel.fireTableDataChanged();
        }
    }

    /**
     * Inserts a copy directly above each selected attack and then selects both copy and original.
     */
    private class CopySelectedAttacksAction extends SelectedAttackAction {
        private CopySelectedAttacksAction() {
            super("Copy");
            putValue(SHORT_DESCRIPTION, "Makes a copy of each selected Attack");
        }

        @Override
        public void recognizeSelected(int[] selected) {
            List<CreatureAttack> attacks = Content_Attacks.this._tableModel.accessList();
            // Walks backward so that insertions at higher indices do not shift the lower indices
            // still to be processed.
            for (int i = selected.length; i-- > 0; ) {
                int index = selected[i];
                CreatureAttack existingAttack = attacks.get(index);

                attacks.add(index, existingAttack.makeCopy());
            }
            Content_Attacks.this._tableModel.fireTableDataChanged();

            // Each earlier selected row adds one insertion above, so row k is offset by k; for
            // selected {1,3} the copies and originals end up at {1,2} and {4,5}.
            int[] newlySelected = new int[selected.length * 2];
            for (int i = 0; i < selected.length; i++) {
                int expandedIndex = i * 2;
                int adjustedIndex = selected[i] + i;
                newlySelected[expandedIndex] = adjustedIndex;
                newlySelected[expandedIndex + 1] = adjustedIndex + 1;
            }
            Content_Attacks.this._table.setSelectedModelRows(newlySelected);
        }
    }

    /**
     * Shared frame for the move actions: a subclass swaps entries and shifts the selection array,
     * and this class refreshes and reselects or beeps.
     */
    private abstract class BumpSelectedAttacksAction extends SelectedAttackAction {
        private BumpSelectedAttacksAction() {
            // The name given here is replaced by each subclass through putValue(NAME, ...).
            super("Copy");
        }

        /**
         * @return if not-null, then rows were affected and the selection should be reapplied, otherwise no changes were made
         */
        protected abstract int[] apply(int[] selected, List<CreatureAttack> attacks);

        @Override
        public void recognizeSelected(int[] selected) {
            List<CreatureAttack> attacks = Content_Attacks.this._tableModel.accessList();

            // apply() shifts the entries of selected in place and returns that same array, so
            // reselecting selected below selects the moved rows.
            int[] newSelection = apply(selected, attacks);
            if (null != newSelection) {
                Content_Attacks.this._tableModel.fireTableDataChanged();
                Content_Attacks.this._table.setSelectedModelRows(selected);
            } else
                D20Sound.beep();
        }
    }

    /**
     * Moves every selected attack one row up by swapping it with the row above it.
     */
    private class BumpUpSelectedAttacksAction extends BumpSelectedAttacksAction {
        private BumpUpSelectedAttacksAction() {
            super();
            putValue(NAME, "Move Up");
            putValue(SHORT_DESCRIPTION, "Moves each selected Attack up in the table");
        }

        @Override
        protected int[] apply(int[] selected, List<CreatureAttack> attacks) {
            // Checking only the first index assumes ascending order; if row 0 is selected no row
            // moves and the user hears a beep.
            if (selected[0] == 0)
                // don't do anything when attack at top is selected
                return null;

            // Processing top to bottom lets a contiguous block move as a unit; for rows {2,3} in A
            // B C D, the swaps give A C B D and then A C D B.
            for (int i = 0; i < selected.length; i++) {
                int index = selected[i];
                int indexAbove = index - 1;

                CreatureAttack temp = attacks.get(indexAbove);
                attacks.set(indexAbove, attacks.get(index));
                attacks.set(index, temp);
            }
            // Shifts the selection to follow the moved rows, for example {2,3} to {1,2}.
            for (int i = selected.length; i-- > 0; ) {
                selected[i] -= 1;
            }
            return selected;
        }
    }

    private class BumpDownSelectedAttacksAction extends BumpSelectedAttacksAction {
        private BumpDownSelectedAttacksAction() {
            super();
            putValue(NAME, "Move Down");
            putValue(SHORT_DESCRIPTION, "Moves each selected Attack down in the table");
        }

        @Override
        protected int[] apply(int[] selected, List<CreatureAttack> attacks) {
            // Mirrors the top check: when the last row is selected, nothing moves and the action
            // beeps.
            if (selected[selected.length - 1] == attacks.size() - 1)
                // don't do anything when attack at bottom is selected
                return null;

            // Bottom to top, so a contiguous block slides down together without swapping over
            // itself.
            for (int i = selected.length; i-- > 0; ) {
                int index = selected[i];
                int indexBelow = index + 1;

                CreatureAttack temp = attacks.get(indexBelow);
                attacks.set(indexBelow, attacks.get(index));
                attacks.set(index, temp);
            }

            for (int i = selected.length; i-- > 0; ) {
                selected[i] += 1;
            }
            return selected;
        }
    }

    /**
     * Reorders the backing list itself by name after confirmation, so the new order survives when
     * the table is unsorted and is saved by commit().
     */
    private class SortAttacksAction extends AbstractAction {
        private SortAttacksAction() {
            super("ABC");
            putValue(SHORT_DESCRIPTION, "Sorts all Attacks.  This action is only available when the table isn't sorted.");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (D20LF.Dlg.showConfirmation(Content_Attacks.this, "This will order all Attacks alphabetically.  Are you sure?")) {
                List<CreatureAttack> attacks = Content_Attacks.this._tableModel.accessList();
                // Enabled only when the table is not sorted, so the sorted list order is what the
                // user then sees.
                Collections.sort(attacks, new CreatureAttackComparator());
                Content_Attacks.this._tableModel.fireTableDataChanged();
            }
        }
    }

    private static class CreatureAttackComparator implements Comparator<CreatureAttack> {
        @Override
        public int compare(CreatureAttack o1, CreatureAttack o2) {
            // String.compareTo is case-sensitive, so every upper-case initial sorts before any
            // lower-case one: "Zap" comes before "axe".
            return o1.getName().compareTo(o2.getName());
        }
    }

    @Override
    public void refresh() {
        // Rebinds to the template's current list, dropping any list built by Add since the last
        // commit.
        this._tableModel.assignList(accessCreature().getTemplate().getAttacks());
        this._tableModel.fireTableDataChanged();
    }

    @Override
    public void commit(AbstractCreatureInPlay template) {
        // Hands the template a new list holding the model's current attacks, so later structural
        // edits to the model's list do not reorder or resize the template's list.
        template.getTemplate().setAttacks(new ArrayList<CreatureAttack>(this._tableModel.accessList()));
    }

    /**
     * Column indices must match the order of ALL, the switch in resolveValue and the editor choice
     * in Mouser.
     */
    private static class Cols {
        private static final int MODIFIERS = 0;
        private static final int NAME = 1;
        private static final int DAMAGE = 2;
        private static final int CRIT = 3;
        private static final int TYPE = 4;
        private static final int VS = 5;
        private static final int CASCADE = 6;
        private static final int STYLE = 7;
        private static final int RANGE = 8;

        /**
         * Header text per column; the editors also reuse entries as field labels.
         */
        private static final String[] ALL = new String[]{"Mod", "Name", "Damage", "Crit", "Type", "Vs", "+6/+1", "Style", "Range"};
    }

    private MultiSortTable buildContent_Table() {
        MultiSortTable table = D20LF.Tbl.common();
        table.setModel(this._tableModel);
        if (isEditable())
            table.addMouseListener(new Mouser());

        // Column selection lets the clicked cell be told apart, which picks the editor on
        // double-click.
        table.setColumnSelectionAllowed(true);

        TableColumnModel columns = table.getColumnModel();
        // Narrow columns are capped with a maximum width so the extra space goes to Name.
        columns.getColumn(Cols.MODIFIERS).setMaxWidth(38);
        columns.getColumn(Cols.NAME).setPreferredWidth(180);
        columns.getColumn(Cols.CRIT).setMaxWidth(40);
        columns.getColumn(Cols.TYPE).setMaxWidth(54);
        columns.getColumn(Cols.VS).setPreferredWidth(30);
        columns.getColumn(Cols.CASCADE).setMaxWidth(44);
        columns.getColumn(Cols.STYLE).setMaxWidth(54);
        columns.getColumn(Cols.RANGE).setMaxWidth(44);

        // Listeners that keep the console buttons current are added only when the console exists.
        if (isEditable()) {
            table.addPropertyChangeListener(new SortListener());

            table.getSelectionModel().addListSelectionListener(new Selector());
        }
        return table;
    }

    /**
     * Recomputes button state when the row selection changes.
     */
    private class Selector implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent lse) {
            // Skips intermediate events during a drag so buttons update once per finished change.
            if (lse.getValueIsAdjusting())
                return;
            configureButtons();
        }
    }

    /**
     * Copy and Delete need a selection; the move buttons also need an unsorted table, since they
     * swap rows in list order; ABC needs only an unsorted table.
     */
    private void configureButtons() {
        boolean hasSelections = (this._table.getSelectedRowCount() > 0);
        boolean notSorting = (!this._table.isSorting());

        JComponent[] buttons = new JComponent[]{this._buttonCopy, this._buttonDelete};
        for (int i = buttons.length; i-- > 0; ) {
            buttons[i].setEnabled(hasSelections);
        }
        JComponent[] bumpButtons = new JComponent[]{this._buttonBumpUp, this._buttonBumpDown};
        // Non-short-circuit AND of two booleans; with no selection or an active sort, both move
        // buttons are disabled.
        boolean enable = hasSelections & notSorting;
        for (int i = bumpButtons.length; i-- > 0; ) {
            bumpButtons[i].setEnabled(enable);

            // The disclaimer is appended to the move buttons' tooltips while they are disabled and
            // stripped again when they are enabled.
            String disclaimer = "  This action is only available when the table is not sorted.";
            String tooltip = bumpButtons[i].getToolTipText();
            if (enable) {
                int indexOf = tooltip.indexOf(disclaimer);
                // Tooltip text is changed only when the app's tooltip preference is on.
                if (-1 != indexOf && this._app.showTooltips()) {
                    bumpButtons[i].setToolTipText(tooltip.substring(0, indexOf));
                }
            } else {
                if (!tooltip.endsWith(disclaimer))
                    if (this._app.showTooltips()) {
                        bumpButtons[i].setToolTipText(tooltip + disclaimer);
                    }
            }
        }
        this._buttonABC.setEnabled(notSorting);
    }

    /**
     * Reacts only to the table's sorting-status property, since that is what changes whether
     * moving and sorting are allowed.
     */
    private class SortListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (MultiSortTable.SORTING_STATUS_PROPERTY.equals(evt.getPropertyName())) {
                configureButtons();
            }
        }
    }

    /**
     * Opens a popup editor for the double-clicked cell, chosen by column.
     */
    private class Mouser extends EliteMouseAdapter {
        protected void leftClicked(MouseEvent me) {
            // Single clicks are ignored so that selecting rows does not open editors.
            if (me.getClickCount() != 2)
                return;

            Point mouseAt = me.getPoint();
            // Maps the point to a model row so the right attack is edited even when sorted; a
            // negative value means the click missed every row.
            int row = Content_Attacks.this._table.modelRowAtPoint(mouseAt);
            if (row >= 0) {
                CreatureAttack attack = Content_Attacks.this._tableModel.accessRow(row);
                int col = Content_Attacks.this._table.columnAtPoint(mouseAt);

                CreatureAttackEditorGump gump = null;
                // An unmatched column leaves gump null, and nothing opens.
                switch (col) {
                    // The rules engine may supply its own modifiers editor; if the call throws or
                    // returns null, the built-in ModifiersGump is used.
                    case Cols.MODIFIERS: {
                        try {
                            gump = (CreatureAttackEditorGump) Rules.getInstance().invokeMethod("Rules.Attack.getModifiersGump", accessCreature());
                        } catch (Exception e) {
                            gump = new ModifiersGump();
                        }
                        if (gump == null) {
                            gump = new ModifiersGump();
                        }
                        break;
                    }
                    case Cols.NAME: {
                        gump = new NameGump();
                        break;
                    }
                    case Cols.DAMAGE: {
                        gump = new CreatureAttackEditorGump_Damage();
                        break;
                    }
                    case Cols.CRIT: {
                        gump = new CritGump();
                        break;
                    }
                    case Cols.TYPE: {
                        gump = new CreatureAttackEditorGump_Type();
                        break;
                    }
                    case Cols.VS: {
                        gump = new CreatureAttackEditorGump_Defense(Content_Attacks.this._app);
                        break;
                    }
                    case Cols.CASCADE: {
                        gump = new CreatureAttackEditorGump_Cascade();
                        break;
                    }
                    case Cols.STYLE: {
                        gump = new CreatureAttackEditorGump_Multiplier();
                        break;
                    }
                    case Cols.RANGE: {
                        gump = new RangeGump();
                        break;
                    }
                }
                if (gump != null)
                    gump.trigger(Content_Attacks.this._app, attack, Content_Attacks.this._table, mouseAt);
            }
        }
    }

    /**
     * Maps an attack's defense code to a display name.
     */
    public static String resolveDefense(AbstractApp<?> app, CreatureAttack attack) {
        byte defense = attack.getDefense();
        // Codes 0 to 2 use the built-in names.
        if (defense < 3)
            return AttackOptionsMemory.NAMES[defense];

        String[] custom = app.accessCustomDefense();
        if (null == custom)
            return AttackOptionsMemory.NAMES[0];

        // Higher codes index the app's custom list from 3, so code 4 reads custom[1]; without a
        // custom list the first built-in name is shown.
        return custom[defense - 3];
    }

    /**
     * Turns each attack into one row of display strings, in the column order of Cols.
     */
    private class EditAttacksTableModel extends AbstractTableModelBackedByList<CreatureAttack> {

        @Override
        public String[] declareColumns() {
            return Cols.ALL;
        }

        @Override
        public Object resolveValue(CreatureAttack attack, int column) {
            switch (column) {
                case Cols.MODIFIERS:
                    // Shows the attack's total to-hit modifiers with an explicit sign.
                    return D20LF.Frmt.plusMinus(attack.getTotalToHitModifiers());
                case Cols.NAME:
                    return attack.getName();
                case Cols.DAMAGE:
                    return attack.formatDamageDescription();
                case Cols.CRIT:
                    return attack.formatCritDescription();
                case Cols.TYPE:
                    return attack.formatAbilityMod();
                case Cols.VS:
                    return resolveDefense(Content_Attacks.this._app, attack);
                case Cols.CASCADE:
                    return attack.isAttackCascading() ? "Yes" : "No";
                case Cols.STYLE:
                    return attack.getStyle().toString();
                case Cols.RANGE:
                    return attack.getFormattedRange();
                // A column outside Cols is logged as severe and shown as "?".
                default:
                    LoggingManager.severe(AttacksTableModel.class, "Unexpected column: " + column);
                    return "?";
            }
        }
    }

    /**
     * Builds an HTML tooltip with the name in bold and one line per attribute, in roughly the
     * table's column order.
     */
    public static String formatTooltip(AbstractApp<?> app, CreatureAttack attack) {
        HTMLTooltip tooltip = new HTMLTooltip();
        tooltip.bold(attack.getName());
        // Uses the value of the to-hit field itself, where the Mod column shows the total
        // modifiers.
        tooltip.br().append(D20LF.Frmt.plusMinus(attack.getToHit().getValue()).toString()).append(" to hit");
        tooltip.br().append(attack.formatDamageDescription());
        tooltip.br().append(attack.formatCritDescription()).append(" crit");
        tooltip.br().append(attack.formatAbilityMod());
        tooltip.br().append("Vs. ").append(resolveDefense(app, attack));
        tooltip.br().append(attack.isAttackCascading() ? "Cascades" : "No Cascade");
        tooltip.br().append(attack.getStyle().toString());
        tooltip.br().append(attack.getFormattedRange());
        return tooltip.conclude();
    }

    /**
     * Edits the attack's name in a text field.
     */
    private class NameGump extends CreatureAttackEditorGump {
        private JTextField _text;

        @Override
        protected JComponent buildContent() {
            this._text = D20LF.T.field(this._attack.getName(), 16, 20);
            // Pressing Enter in the field confirms the popup as if OK were clicked.
            this._text.addActionListener(useClickOK_ActionListener());

            return D20PanelFactory.labeledBeneath(this._text, Cols.ALL[Cols.NAME]);
        }

        @Override
        protected JComponent declareInitialFocus() {
            return this._text;
        }

        @Override
        protected void commit(CreatureAttack attack) {
            // Leading and trailing whitespace is dropped before saving.
            attack.setName(this._text.getText().trim());
        }
    }

    /**
     * Edits the to-hit entry in a text field with a tumbler that steps it by one.
     */
    private class ModifiersGump extends CreatureAttackEditorGump implements D20TumblerListener {
        private D20TextFieldWithTumbler _editor;

        @Override
        protected JComponent buildContent() {
            JTextField text = D20LF.T.fieldAnyInt(this._attack.getToHit().toString(), 20);
            text.setHorizontalAlignment(SwingConstants.RIGHT);

            // Step size 1; this gump receives each tumbler delta.
            this._editor = new D20TextFieldWithTumbler(text, 1, this);
            this._editor.accessTextField().addActionListener(useClickOK_ActionListener());

            return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(this._editor, Cols.ALL[Cols.MODIFIERS]));
        }

        @Override
        protected JComponent declareInitialFocus() {
            return this._editor;
        }

        /**
         * Adds the delta to the field's integer, so "3" with delta -1 becomes "2".
         */
        @Override
        public void recognizeTumblerDelta(int delta) {
            JTextField text = this._editor.accessTextField();
            try {
                int value = Integer.parseInt(text.getText());
                value += delta;
                text.setText(Integer.toString(value));
            } catch (NumberFormatException nfe) {
                // Text that is not a plain integer, such as an expression, resets to "0" on the
                // next tumbler step.
                text.setText("0");
            }
        }

        @Override
        protected void commit(CreatureAttack attack) {
            // The text may be a number or an expression; if parsing throws NumberFormatException,
            // the to-hit entry is left as it was.
            try {
                attack.getToHit().setValueOrExpression(this._editor.accessTextField().getText());
            } catch (NumberFormatException nfe) {
                return;
            }
        }
    }


    /**
     * Edits range either as free text or as a choice from 100 steps; useText picks which control
     * is shown and which one commit() reads.
     */
    private class RangeGump extends CreatureAttackEditorGump {
        private JComboBox _comboRange;
        private JTextField _textRange;
        private boolean useText = true;

        /**
         * Any exception while saving is caught and ignored, so the popup still closes normally.
         */
        @Override
        protected void commit(CreatureAttack attack) throws UserVisibleException {
            try {
                if (useText)
                    attack.setRangeText(this._textRange.getText());
                else
                    attack.setRange(this._comboRange.getSelectedIndex());
            } catch (Exception e) {
            }
        }

        @Override
        protected JComponent buildContent() {
            // Entry i is range step i + 1 in the app's unit: 5', 10' to 500' for feet, 2m to 200m
            // for meters, or 1 to 100 otherwise.
            String[] ranges = new String[100];
            if (Rules.getInstance().getAbstractApp().accessUnits().equalsIgnoreCase("feet")) {
                for (int i = 0; i < ranges.length; i++)
                    ranges[i] = String.valueOf((i + 1) * 5) + "'";
            } else if (Rules.getInstance().getAbstractApp().accessUnits().equalsIgnoreCase("meters")) {
                for (int i = 0; i < ranges.length; i++)
                    ranges[i] = String.valueOf((i + 1) * 2) + "m";
            } else {
                for (int i = 0; i < ranges.length; i++)
                    ranges[i] = String.valueOf(i + 1);
            }
            this._comboRange = D20LF.Spcl.combo(ranges);
            // The stored range is used directly as the combo index.
            this._comboRange.setSelectedIndex(this._attack.getRange());

            this._textRange = D20LF.T.field("Range", D20LF.T.DEFAULT_FONT_SIZE);
            this._textRange.setText(this._attack.getRangeText());

            Box area = Box.createHorizontalBox();
            // Only the control matching useText is placed in the popup.
            if (this.useText)
                area.add(D20PanelFactory.labeledBeneath(this._textRange, "Range"));
            else
                area.add(D20PanelFactory.labeledBeneath(this._comboRange, "Range"));

            return area;
        }
    }

    /**
     * Edits the lowest threat roll and the crit multiplier with two combos.
     */
    private class CritGump extends CreatureAttackEditorGump {
        private JComboBox _comboThreat, _comboMultiplier;

        @Override
        protected JComponent buildContent() {
            // Index i shows 20 - i, so the list runs from "20" at index 0 down to "2" at index 18.
            String[] threats = new String[19];
            for (int i = threats.length; i-- > 0; ) {
                threats[i] = Integer.toString(20 - i);
            }
            this._comboThreat = D20LF.Spcl.combo(threats);
            // A minimum threat of 19 selects index 1, which shows "19"; commit() reverses this
            // with 20 - index.
            this._comboThreat.setSelectedIndex(20 - this._attack.getCritMinThreat());

            this._comboMultiplier = D20LF.Spcl.combo(new String[]{"Max", "x2", "x3", "x4", "x5"});
            // Multiplier m maps to index m - 1, so "Max" at index 0 stands for multiplier 1 and
            // "x3" for 3.
            this._comboMultiplier.setSelectedIndex(this._attack.getCritMultiplier() - 1);
            this._comboMultiplier.setToolTipText("rule");

            Box area = Box.createHorizontalBox();
            area.add(D20PanelFactory.labeledBeneath(this._comboThreat, "THREAT"));
            area.add(Box.createHorizontalStrut(4));
            area.add(D20PanelFactory.labeledBeneath(this._comboMultiplier, "MULT"));
            return area;
        }

        @Override
        protected void commit(CreatureAttack attack) {
            // Both values are narrowed to byte; combo indices stay in range, so the threat stays
            // between 2 and 20 and the multiplier between 1 and 5.
            attack.setCritMinThreat((byte) (20 - this._comboThreat.getSelectedIndex()));
            attack.setCritMultiplier((byte) (this._comboMultiplier.getSelectedIndex() + 1));
        }
    }

    /**
     * Opens a read-only popup with the derived attack values for the creature in play.
     */
    private class PreviewAttacksAction extends AbstractAction {
        private PreviewAttacksAction() {
            super("Preview");
            putValue(SHORT_DESCRIPTION, "Shows the derived To Hit and Damage values based on BAB and ability bonus");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            new PreviewAttacksGump().showWindow(Content_Attacks.this._app, Content_Attacks.this);
        }
    }

    /**
     * Shows attacks through AttacksTableModel, single selection, in a 375 by 140 scroll pane with
     * no horizontal scrollbar.
     */
    private class PreviewAttacksGump extends D20PopupGump {
        @Override
        protected JComponent buildContent() {
            AttacksTableModel tableModel = new AttacksTableModel(Content_Attacks.this._app, accessCreatureInPlay());
            MultiSortTable table = D20LF.Tbl.common();
            table.setModel(tableModel);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            AttacksTableModel.applyLAF(table);

            JScrollPane sPane = D20LF.Spcl.sPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            sPane.setPreferredSize(new Dimension(375, 140));
            return sPane;
        }

        /**
         * Nothing is edited in the preview, so there is nothing to commit.
         */
        @Override
        protected void commit() {
        }
    }
}
