/*
 * A console panel that lists the plugins installed in the DM's plugin lifecycle in a sortable
 * table, with a detail strip above it and Import and Delete buttons below. Table selection changes
 * flow through peekSelected into PluginDetailView.update, which shows the single selected plugin's
 * name, version and creator and drives the enabled combo. The up and down buttons act on the
 * current selection. Import, delete and reload each run as a BlockerControl subclass that starts
 * its own thread in its constructor and shows a status message on the blocker view. Import and
 * delete end by calling refresh, which reads the plugin list on that thread and hands it to the
 * table model on the Swing thread. buildContent_Initial must run first, because it creates the
 * detail view, table and blocker that every other member uses.
 */
package com.calsatro.d20.dm.console.plugin;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.ralvavia.plugin.Plugin;
import com.ralvavia.plugin.PluginAbout;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.calsatro.d20.common.plugin.InstalledPlugin;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.plugin.PluginState;
import com.calsatro.d20.common.plugin.StoredPluginReference;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class Console_PluginLibrary extends Console_Abstract {
    private static final Logger Log = Logger.getLogger(Console_PluginLibrary.class);

    /**
     * Key handed to the multi-open file dialog together with the DM; it is not used anywhere else
     * here.
     */
    private static final String PATH_KEY = "Console_PluginLibrary";

    private final DM _dm;
    /**
     * These three fields stay null until buildContent_Initial assigns them.
     */
    private BlockerView _blockable;
    private PluginTableModel _tableModel;
    private PluginDetailView _detailView;

    public Console_PluginLibrary(DM dm) {
        _dm = dm;
    }

    public String getName() {
        return "Plugins";
    }

    @Override
    public void reap() {
    }

    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.HELP_ICON;
    }

    /**
     * Assigned by buildContent_Table. It is read by peekSelected, by the selection-checking
     * actions and by maintainSelection.
     */
    private MultiSortTable _table;

    private MultiSortTable buildContent_Table() {
        _tableModel = new PluginTableModel();
        _table = new MultiSortTable(_tableModel);
        LAF.Table.mold(_table);
        _table.setDynamicSortingEnabled(false);

        TableColumnModel columns = _table.getColumnModel();
        // ACTIVE is column 0, which the model reports as Boolean. It is capped at 24 pixels wide
        // because it only holds a check mark.
        TableColumn colActive = columns.getColumn(TableCol.ACTIVE);
        colActive.setMaxWidth(24);

        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                // The detail view is updated only once the selection settles, not for every
                // intermediate step of a drag. It is never null here, because buildContent_Initial
                // creates it before building the table.
                if (!lse.getValueIsAdjusting())
                    _detailView.update(peekSelected());
            }
        });

        return _table;
    }

    /**
     * Keys are model row indexes from getSelectedModelRows, so they do not depend on the view's
     * sort order. The LinkedHashMap keeps them in selection order. For example, model rows {2, 5}
     * give {2→row 2's plugin, 5→row 5's plugin}. With nothing selected the map is empty.
     */
    private Map<Integer, InstalledPlugin> peekSelected() {
        final int[] selected = _table.getSelectedModelRows();

        Map<Integer, InstalledPlugin> rows = new LinkedHashMap<Integer, InstalledPlugin>();
        for (int i = 0; i < selected.length; i++) {
            final int index = selected[i];

            rows.put(index, _tableModel.accessRow(index));
        }

        return rows;
    }

    /**
     * The order of these steps matters. The detail view must exist before the table's listener can
     * fire, and _blockable must be set before refresh, because RefreshLogic passes it to
     * BlockerControl.
     */
    protected JComponent buildContent_Initial() {
        _detailView = new PluginDetailView();

        JComponent areaCenter = LAF.Area.clear(new BorderLayout(0, 2));
        areaCenter.add(_detailView, BorderLayout.NORTH);
        areaCenter.add(LAF.Area.sPane(buildContent_Table()), BorderLayout.CENTER);

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        area.add(areaCenter, BorderLayout.CENTER);

        area.add(buildContent_Console(), BorderLayout.SOUTH);

        _blockable = D20LF.Spcl.blocker(area);

        refresh();
        return _blockable;
    }

    private JComponent buildContent_Console() {
        JComponent areaConsole = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        areaConsole.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));

        // A null entry in the action array becomes an 8-pixel strut, so nulls act as spacers
        // between buttons.
        Action[] actions = buildConsoleActions();
        for (Action a : actions) {
            if (null != a)
                areaConsole.add(LAF.Button.common(a));
            else
                areaConsole.add(Box.createHorizontalStrut(8));
        }

        return areaConsole;
    }

    /**
     * Accepts files with the d20_plugin extension. The same extension is passed separately to the
     * file dialog.
     */
    private static final class NativeFileFilter extends FileFilterForExtension {
        private NativeFileFilter() {
            super("d20_plugin", "d20Pro Plugin format");
        }
    }

    /**
     * Runs recognizeSelected only when 1 to defineMaxSelectable rows are selected, and otherwise
     * picks the error text from the limit. With a limit of 1 and 2 rows selected, the user sees
     * "Select just 1". With the default Integer.MAX_VALUE limit, only an empty selection fails.
     */
    private abstract class AbstractSelectedAction extends AbstractAction {
        public final void actionPerformed(ActionEvent ae) {
            int[] selected = _table.getSelectedModelRows();
            int max = defineMaxSelectable();
            if (selected.length > 0 && selected.length <= max)
                recognizeSelected(selected);
            else if (1 == max)
                D20LF.Dlg.showError(_blockable, "Select just 1 Plugin in the table and try again.");
            else
                D20LF.Dlg.showError(_blockable, "Select one or more Plugins in the table and try again.");
        }

        protected int defineMaxSelectable() {
            return Integer.MAX_VALUE;
        }

        protected abstract void recognizeSelected(int[] selected);
    }

    private Action[] buildConsoleActions() {
        class ImportAction extends AbstractAction {
            ImportAction() {
                super("Import");
            }

            public void actionPerformed(ActionEvent ae) {
                NativeFileFilter filter = new NativeFileFilter();
                File[] files;
                try {
                    // Cancelling throws UserCancelledException, which is swallowed, so a cancel
                    // does nothing. A null or empty result likewise starts no task.
                    files = D20LF.Dlg.showFileMultiOpen(_dm, (Component) ae.getSource(), PATH_KEY, filter.getExtension(), "Import", filter);
                    // The task starts its own thread in its constructor, so no reference to it is
                    // kept.
                    if (null != files && files.length > 0)
                        new ImportPluginsTask(files);
                } catch (UserCancelledException e) {
                }
            }
        }

        class DeleteAction extends AbstractSelectedAction {
            DeleteAction() {
                putValue(NAME, "Delete");
            }

            /**
             * The row indexes are not passed on. DeleteSelectedTask re-reads the selection through
             * peekSelected on its worker thread.
             */
            protected void recognizeSelected(int[] selected) {
                new DeleteSelectedTask();
            }
        }

        return new Action[]{
                new ImportAction(),
                new DeleteAction(),
        };
    }

    /**
     * Removes the selected plugins from the lifecycle, then reloads the table. If a
     * UserVisibleException is thrown, it is shown as a dialog and no reload happens.
     */
    private class DeleteSelectedTask extends BlockerControl {
        DeleteSelectedTask() {
            super(DeleteSelectedTask.class, "Deleting...", _blockable);
            startThread();
        }

        @Override
        protected void work() {
            try {
                _dm.peekPlugins().remove(peekSelected().values(), _blockable);
                refresh();
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(_blockable, uve);
            }
        }
    }

    /**
     * Import runs in three passes. First each file is scanned for plugins. Then each file's raw
     * bytes are stored in the DM as a StoredPluginReference. Finally each stored reference is
     * added to the plugin lifecycle.
     */
    private class ImportPluginsTask extends BlockerControl {
        private final File[] _files;

        private ImportPluginsTask(File[] file) {
            super(ImportPluginsTask.class, "Importing...", _blockable);
            this._files = file;
            startThread();
        }

        @Override
        protected void work() {
            final List<Plugin<?>> plugins = new ArrayList<Plugin<?>>();

            for (File file : _files) {
                _blockable.updateMessage("Importing " + file.getName() + "...");
                HotFactoryLocator<Plugin<?>> locator = new HotFactoryLocator<Plugin<?>>(file);
                plugins.addAll(PluginLifecycle.locatePlugins(locator));
            }

            // If the scan finds no plugin in any of the files, nothing is stored or added.
            if (plugins.isEmpty()) {
                D20LF.Dlg.showError(_blockable, "No Plugins were found.");
                return;
            }

            for (Plugin<?> plugin : plugins) {
                final MinPause paws = MinPause.quick();
                // The bracketed suffix is this task's class name, ImportPluginsTask. A MinPause
                // brackets each message.
                _blockable.updateMessage("Imported: " + plugin.aboutPlugin().getName() + " [" + getClass().getSimpleName() + ']');
                Log.info("Found plugin: " + plugin);
                paws.conclude();
            }


            final ArrayList<StoredPluginReference> refs = new ArrayList<StoredPluginReference>();
            // Every chosen file is stored whole, including any file whose scan found nothing, as
            // long as at least one plugin was found overall. A file that fails to read shows an
            // error and is skipped, and the remaining files still go through.
            for (File file : _files) {
                try {
                    final byte[] data = FileLibrary.getBytesFromSmallFile(file);
                    final StoredPluginReference reference = new StoredPluginReference(data, false);
                    _dm.addStoredPlugin(reference);
                    refs.add(reference);
                } catch (Exception e) {
                    D20LF.Dlg.showError(_blockable, "Failed to import: " + file);
                }
            }


            PluginLifecycle pluginLifecycle = _dm.peekPlugins();
            // Only references that were stored successfully reach this loop. Each one is added by
            // its byte key, and any failure becomes a UserVisibleException dialog.
            for (StoredPluginReference ref : refs) {
                try {
                    String byteKey = ref.peekByteKey();
                    byte[] data = ref.peekRawBytes(null);

                    pluginLifecycle.add(byteKey, data, _blockable);
                } catch (Exception e) {
                    D20LF.Dlg.showError(_blockable, new UserVisibleException("Unexpectedly bad Plugin data", e));
                }
                // This call sits inside the loop, so a reload is started after every reference,
                // including one that failed.
                refresh();
            }
        }
    }

    /**
     * Each call starts a new RefreshLogic task without a follow-up step.
     */
    public void refresh() {
        new RefreshLogic();
    }

    /**
     * Column indexes in the same order as declareColumns: the blank header is ACTIVE and "Name" is
     * NAME.
     */
    private static class TableCol {
        private static final int ACTIVE = 0, NAME = 1;
    }

    private class PluginTableModel extends AbstractTableModelBackedByList<InstalledPlugin> {

        public Object resolveValue(InstalledPlugin row, int column) {
            switch (column) {
                case TableCol.ACTIVE:
                    // Enabled state is kept per plugin in the lifecycle, so it is looked up there
                    // rather than on the row.
                    return row.peekState(_dm.peekPlugins()).isEnabled();

                case TableCol.NAME:
                    // Any Throwable raised by the plugin's about data is caught, so a broken
                    // plugin shows "?" instead of breaking table rendering.
                    try {
                        return row.peekPlugin().aboutPlugin().getName();
                    } catch (Throwable t) {
                        Log.debug("Failed to get plugin name", t);
                        return "?";
                    }
                default:
                    return "?";
            }
        }

        public String[] declareColumns() {
            return new String[]{"", "Name"};
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean for column 0 makes Swing draw that column as a check box.
            if (columnIndex == 0)
                return Boolean.class;
            return super.getColumnClass(columnIndex);
        }
    }

    /**
     * Reads the plugin list on the worker thread, then assigns it to the model on the Swing
     * thread. The optional follow-up runs after the assignment, so it sees the new rows.
     */
    private class RefreshLogic extends BlockerControl {
        private final Runnable _logic;

        RefreshLogic() {
            this(null);
        }

        RefreshLogic(Runnable logic) {
            super(RefreshLogic.class, "Loading Plugins...", _blockable);
            this._logic = logic;
            startThread();
        }

        @Override
        protected void work() {
            List<InstalledPlugin> rows = _dm.peekPlugins().asList();

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _tableModel.assignList(rows);
                    if (null != _logic)
                        _logic.run();
                }
            });

        }
    }

    /**
     * Items of the enabled combo. On maps to enabled true, and Off to false.
     */
    private enum PluginEnabledState {
        On, Off
    }

    private class PluginDetailView extends JPanel {

        private static final String IDLE_TEXT = "Select a Plugin to see its detail";

        private final JLabel _labelName;
        private final JLabel _labelCreator;
        private final JButton _buttonUp, _buttonDown;
        private final JComboBox _comboEnabled;

        PluginDetailView() {
            this._labelName = LAF.Label.left(IDLE_TEXT);
            this._labelCreator = LAF.Label.left("");

            this._buttonUp = D20Tumbler.buildUpButton(new UpAction());
            this._buttonDown = D20Tumbler.buildDownButton(new DownAction());


            JComponent areaReorder = LAF.Area.clear(new GridLayout(2, 1, 0, 0));
            areaReorder.add(_buttonUp);
            areaReorder.add(_buttonDown);

            JComponent areaRow1 = LAF.Area.clear();
            areaRow1.add(_labelName, BorderLayout.CENTER);
            areaRow1.add(areaReorder, BorderLayout.EAST);


            JComponent areaRow2 = LAF.Area.clear();
            areaRow2.add(D20LF.Pnl.labeled("Created by :", _labelCreator));

            _comboEnabled = D20LF.Spcl.combo(PluginEnabledState.values());
            // The combo stays disabled until update sees exactly one selected plugin.
            _comboEnabled.setEnabled(false);
            // Events fired while _cascade is true are ignored, so only user changes alter the
            // plugin state.
            _comboEnabled.addActionListener(new ToggleEnabledAction());
            areaRow2.add(_comboEnabled, BorderLayout.EAST);

            setLayout(new VerticalFlowLayout());


            add(areaRow1);
            add(areaRow2);

            setBackground(Color.WHITE);
            setBorder(BorderFactory.createLoweredBevelBorder());
        }

        private class ToggleEnabledAction extends AbstractAction {
            public void actionPerformed(ActionEvent ae) {
                if (!_cascade) {
                    // Takes the first selected plugin. The combo is enabled only when exactly one
                    // plugin is selected, so this is that plugin.
                    InstalledPlugin plugin = _selectedPlugins.values().iterator().next();
                    PluginState state = plugin.peekState(_dm.peekPlugins());
                    state.setEnabled(PluginEnabledState.On == _comboEnabled.getSelectedItem());
                    // The map is saved first because fireTableDataChanged can clear the table
                    // selection. That fires the listener, and update then replaces
                    // _selectedPlugins with an empty map.
                    Map<Integer, InstalledPlugin> selectedPlugins = _selectedPlugins;
                    _tableModel.fireTableDataChanged();
                    maintainSelection(selectedPlugins);
                }
            }
        }

        private class UpAction extends AbstractAction {
            public void actionPerformed(ActionEvent ae) {
                final Map<Integer, InstalledPlugin> selectedPlugins = _selectedPlugins;
                // moveUp reports whether anything moved. Only then is the table reloaded, and the
                // selection is restored after the new rows are assigned.
                if (_dm.peekPlugins().moveUp(selectedPlugins)) {
                    new RefreshLogic(new Runnable() {
                        public void run() {
                            maintainSelection(selectedPlugins);
                        }
                    });
                }
            }
        }

        private class DownAction extends AbstractAction {
            public void actionPerformed(ActionEvent ae) {
                final Map<Integer, InstalledPlugin> selectedPlugins = _selectedPlugins;
                // Works the same way as UpAction, using moveDown.
                if (_dm.peekPlugins().moveDown(selectedPlugins)) {
                    new RefreshLogic(new Runnable() {
                        public void run() {
                            maintainSelection(selectedPlugins);
                        }
                    });
                }
            }
        }

        /**
         * Reselects rows by plugin, using contains on the saved values, not by their old index,
         * because the rows may have moved. For example, a plugin moved from row 3 to row 2 leaves
         * row 2 selected. An empty map leaves the selection untouched.
         */
        private void maintainSelection(final Map<Integer, InstalledPlugin> selectedPlugins) {
            if (!selectedPlugins.isEmpty()) {
                Collection<InstalledPlugin> previouslySelected = selectedPlugins.values();

                List<Integer> selectedRows = new ArrayList<Integer>();

                List<InstalledPlugin> rows = _tableModel.accessList();
                int numRows = rows.size();
                for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
                    if (previouslySelected.contains(rows.get(rowIndex)))
                        selectedRows.add(rowIndex);
                }

                int[] selected = new int[selectedRows.size()];
                // Copies the list into the array, counting j down from size-1 to 0.
                for (int j = selected.length; (j--) > 0; )
                    selected[j] = selectedRows.get(j);
                _table.setSelectedModelRows(selected);
            }
        }

        // Set while update() changes the combo, so the toggle action ignores it
        private boolean _cascade = false;

        /**
         * The last map passed to update. It is null until the first selection event arrives.
         */
        private Map<Integer, InstalledPlugin> _selectedPlugins;

        /**
         * One selected plugin enables the combo and fills it and the labels from that plugin. No
         * selection shows the idle text, and several selected plugins show a prompt to pick one.
         * In both of those cases the combo is disabled.
         */
        void update(Map<Integer, InstalledPlugin> plugins) {
            this._selectedPlugins = plugins;

            final int num = plugins.size();
            if (num == 1) {
                _comboEnabled.setEnabled(true);

                final InstalledPlugin wrappedPlugin = plugins.values().iterator().next();
                final Plugin<?> plugin = wrappedPlugin.peekPlugin();

                final boolean enabled = wrappedPlugin.peekState(_dm.peekPlugins()).isEnabled();


                // setSelectedItem fires the combo's action listener, so the guard is raised around
                // it. The finally block resets the guard even if that call throws.
                _cascade = true;
                try {
                    _comboEnabled.setSelectedItem(enabled ? PluginEnabledState.On : PluginEnabledState.Off);
                } finally {
                    _cascade = false;
                }

                // Only the about data is guarded here. If it fails, the view shows "Incompatible
                // Plugin detected" instead of name, version and creator. peekPlugin and peekState
                // are called earlier, outside this guard.
                try {
                    final PluginAbout about = plugin.aboutPlugin();
                    this._labelName.setText(about.getName() + " v" + about.getVersion());
                    this._labelCreator.setText(about.getCreator());
                } catch (Throwable t) {
                    Log.debug("Failed to get plugin about", t);
                    this._labelName.setText("Incompatible Plugin detected");
                    this._labelCreator.setText("");
                }
            } else {
                _comboEnabled.setEnabled(false);

                if (num == 0) {
                    this._labelName.setText(IDLE_TEXT);
                    this._labelCreator.setText("");
                } else {
                    this._labelName.setText("Select one (1) Plugin");
                    this._labelCreator.setText("");
                }
            }

        }
    }
}
