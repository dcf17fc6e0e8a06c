/*
 * Shows a creature's energy resistance as a one-line label and, when the panel is editable, opens
 * a popup table for changing it. The panel works on a deep copy of the template's resistance data.
 * Clicking the label opens EditGump, which wraps each named resistance in a ResistanceMVC that
 * holds edits made through ERTableModel. The popup's commit copies those held values into the
 * resistance models and refreshes the label, and only commit(CreatureTemplate) hands a fresh deep
 * copy back to a template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.ResistanceModel;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

public final class Content_ElementalResistance extends AbstractCreatureContent {
    private final AbstractApp _app;
    private final JLabel _labelDescription;
    private final CreatureElementalResistance _model;
    private final CreatureTemplate _template;

    /**
     * Registered through ButtonMimicAdapter only when the panel is editable, so a read-only panel
     * never opens the editor.
     */
    private class MouseClickAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // A new popup is built on each click, so its rows start from the current state of
            // _model rather than from any earlier popup.
            new EditGump().showWindow(_app, _labelDescription);
        }
    }

    public Content_ElementalResistance(AbstractApp app, CreatureTemplate template, boolean editable) {
        super(template, editable);
        this._app = app;
        this._template = template;
        this._labelDescription = D20LF.L.labelCommon_Left("");
        this._labelDescription.setBorder(D20LF.Brdr.outlineAlpha());
        if (editable) {
            // The hand cursor marks the read-only label as clickable when the panel is editable.
            this._labelDescription.setCursor(new Cursor(Cursor.HAND_CURSOR));
            new ButtonMimicAdapter(this._labelDescription, new MouseClickAction());
        }
        // Works on a copy made by serialization, so edits made in the popup leave the template's
        // own object untouched until commit is called.
        this._model = (CreatureElementalResistance) ObjectLibrary.deepCloneUsingSerialization(template.getER());
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
        JPanel boxed = D20PanelFactory.labeledLeftColorBox_WhiteBackground(this._labelDescription, "ER", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG);
        try {
            // Finds the first JLabel inside the boxed panel and sizes it to match a shaded "DR"
            // box; if this fails, the error is only logged and the panel is still added.
            JLabel label = (JLabel) PanelFactory.fetchFromWithin(boxed, JLabel.class);
            PanelFactory.matchWidth(label, D20LF.L.shadedBox("DR", Color.WHITE, Color.BLACK));
        } catch (Exception ex) {
            LoggingManager.severe(Content_ElementalResistance.class, "Failed to match size");
        }
        add(boxed, BorderLayout.CENTER);
        // Fills the label at once, so it shows the copied values before any edit.
        refresh();
    }

    public JLabel accessLabel() {
        return this._labelDescription;
    }

    @Override
    public void refresh() {
        if (this._model != null) {
            // The leading space pads the text away from the outline border; with no model the
            // label reads " none".
            this._labelDescription.setText(" " + this._model.formatER());
        } else {
            this._labelDescription.setText(" none");
        }
        // The tooltip reuses the text just set, so it must come after the branch above.
        this._labelDescription.setToolTipText("Energy Resistance " + this._labelDescription.getText());
        PanelFactory.fixWidth(this._labelDescription, 10);
    }

    @Override
    public void commit(CreatureTemplate template) {
        // Hands over a copy of the edited model, so the template and this panel never share the
        // same object.
        template.setER((CreatureElementalResistance) ObjectLibrary.deepCloneUsingSerialization(this._model));
    }

    private class EditGump extends D20PopupGump {
        /**
         * One entry per name in CreatureElementalResistance.NAMES, created in buildContent and
         * read by both the table model and commit.
         */
        private ResistanceMVC[] _mvcs;

        @Override
        protected JComponent buildContent() {
            String[] NAMES = CreatureElementalResistance.NAMES;
            this._mvcs = new ResistanceMVC[NAMES.length];
            for (int i = 0; i < NAMES.length; i++) {
                // Each row holds the ResistanceModel returned for its name, in NAMES order.
                this._mvcs[i] = new ResistanceMVC(NAMES[i], Content_ElementalResistance.this._model.accessResistance(NAMES[i]));
            }
            JComponent area = PanelFactory.newClearPanel(new BorderLayout());
            area.setPreferredSize(new Dimension(350, 235));
            JLabel nameLbl = new JLabel("Energy Resistance / Immunity / Vulnerability");
            nameLbl.setFont(D20LF.F.common(16.0f));
            D20LF.F.goBold(nameLbl);
            nameLbl.setForeground(Color.BLACK);
            nameLbl.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
            MultiSortTable table = new MultiSortTable(new ERTableModel(this._mvcs));
            JScrollPane pane = LAF.Area.sPane(table);
            // Sorts only the view, ascending by the Type column; _mvcs keeps its NAMES order.
            table.setSortingStatus(0, MultiSortTable.ASCENDING);
            LAF.Table.mold(table);
            table.getColumnModel().getColumn(0).setMinWidth(75);
            table.getColumnModel().getColumn(1).setPreferredWidth(18);
            table.getColumnModel().getColumn(2).setPreferredWidth(24);
            table.getColumnModel().getColumn(3).setPreferredWidth(30);
            area.add(nameLbl, BorderLayout.NORTH);
            area.add(pane, BorderLayout.CENTER);
            return area;
        }

        @Override
        protected void commit() throws UserVisibleException {
            // Writes every row back, changed or not, then updates the outer label so the new
            // values show without reopening the popup.
            for (int i = 0; i < this._mvcs.length; i++) {
                this._mvcs[i].commit();
            }
            Content_ElementalResistance.this.refresh();
        }

        private class ResistanceMVC extends D20AbstractMVC {
            private boolean _immune;
            private final String _name;
            private final ResistanceModel _model;
            private int _resist;
            private boolean _vulnerable;

            /**
             * Copies the model's current values into fields; table edits change only these fields
             * until commit() pushes them to the model, so if commit() never runs the model keeps
             * its old values.
             */
            private ResistanceMVC(String name, ResistanceModel model) {
                this._name = name;
                this._model = model;
                this._resist = model.getResistance();
                this._immune = model.isImmunity();
                this._vulnerable = model.isVulnerability();
            }

            protected JComponent buildContent_Initial() {
                return PanelFactory.newClearPanel();
            }

            @Override
            public String getName() {
                return this._name;
            }

            public int getResistance() {
                return this._resist;
            }

            public boolean getImmunity() {
                return this._immune;
            }

            public boolean getVulnerable() {
                return this._vulnerable;
            }

            /**
             * Table edits arrive as text: "15" stores 15, while "abc" or an empty string logs a
             * warning and stores 0.
             */
            public void setResistance(String text) {
                try {
                    this._resist = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    LoggingManager.warn(getClass(), "Error trying to convert resistance " + text + " to a number!");
                    this._resist = 0;
                }
            }

            public void setImmune(boolean immune) {
                this._immune = immune;
            }

            public void setVulnerable(boolean vuln) {
                this._vulnerable = vuln;
            }

            private boolean isRelevant() {
                if (this._model.isImmunity() || this._model.isVulnerability()) {
                    return true;
                }
                return this._model.getResistance() > 0;
            }

            /**
             * Called only from EditGump.commit; it overwrites all three values, even for rows that
             * were not edited.
             */
            private void commit() {
                this._model.setResistance(this._resist);
                this._model.setImmunity(this._immune);
                this._model.setVulnerability(this._vulnerable);
            }
        }

        private class ERTableModel extends AbstractTableModel {
            private final ResistanceMVC[] _mvcs;
            /**
             * The column order here must match the cases in getValueAt and setValueAt: 0 name, 1
             * resistance, 2 immunity, 3 vulnerability.
             */
            private final String[] HEADERS = {"Type", "Resist", "Immunity", "Vulnerability"};

            public ERTableModel(ResistanceMVC[] mvcs) {
                this._mvcs = mvcs;
            }

            public int getColumnCount() {
                return this.HEADERS.length;
            }

            public int getRowCount() {
                return this._mvcs.length;
            }

            public String getColumnName(int col) {
                return this.HEADERS[col];
            }

            public Object getValueAt(int row, int col) {
                ResistanceMVC mvc = this._mvcs[row];
                switch (col) {
                    case 0:
                        return mvc.getName();
                    case 1:
                        // Returned as a String, so the Resist column's class is String, which
                        // matches the String cast in setValueAt.
                        return String.valueOf(mvc.getResistance());
                    case 2:
                        // The booleans are autoboxed, so columns 2 and 3 report Boolean as their
                        // class and the JTable shows them as check boxes.
                        return mvc.getImmunity();
                    case 3:
                        return mvc.getVulnerable();
                    default:
                        return "NA";
                }
            }

            public boolean isCellEditable(int row, int col) {
                // Only the Type column is fixed; every other column accepts edits.
                if (col > 0) {
                    return true;
                }
                return false;
            }

            public Class getColumnClass(int col) {
                // Takes each column's class from the first row's value, so it relies on row 0
                // existing.
                return getValueAt(0, col).getClass();
            }

            public void setValueAt(Object value, int row, int col) {
                ResistanceMVC mvc = this._mvcs[row];
                switch (col) {
                    case 1:
                        mvc.setResistance((String) value);
                        break;
                    case 2:
                        mvc.setImmune(((Boolean) value).booleanValue());
                        break;
                    case 3:
                        mvc.setVulnerable(((Boolean) value).booleanValue());
                        break;
                    default:
                        break;
                }
                // Notifies the table so that the edited cell redraws with the stored value, for
                // example 0 after invalid resistance text.
                fireTableCellUpdated(row, col);
            }
        }
    }
}
