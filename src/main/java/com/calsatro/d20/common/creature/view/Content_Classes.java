/*
 * Shows a creature's classes in a sortable table and, when editable, lets the user add a class
 * chosen from the installed classes, delete selected rows, or double-click the Variant, Level or
 * HD cell to open a small editor popup for that class. The panel keeps the class list it got from
 * the creature template in _classes and backs the table model with that same list. Every edit
 * changes that list or one of its elements, refreshes the table and then calls
 * notifyCreatureContentChangedListener. That call first commits the list back to the creature
 * template and then notifies the superclass listeners. The Delete button's enabled state depends
 * on both the row selection and whether the table is sorted.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate_Classes;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.lf.D20ComboBox;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang.ArrayUtils;

/**
 * This tab allows adding/removing/editing of a Creature's Classes.
 */
public class Content_Classes extends AbstractCreatureContent {

	private static final long serialVersionUID = 5295551778963665286L;

	/**
	 * Three column labels read only by ClassTableModel, for its column count and names; the
	 * displayed table takes its columns from Cols.ALL instead.
	 */
	private static final String[] HEADERS = { "Class/Type", "Lvl", "HD" };

	private final AbstractApp _app;
	/**
	 * The class list from the creature template; the table model, add, delete and refresh all work
	 * on this one list, and commit hands it back to the template.
	 */
	private ArrayList<GenericCreatureClass> _classes;
	private final boolean _editable;
	private JComponent _panel;
	private EditClassTableModel _tableModel;
	private MultiSortTable _table;
	private JComboBox _comboClasses;
	private JButton _buttonDelete;

	/**
	 * Column positions within Cols.ALL, which EditClassTableModel declares as its columns; the
	 * width setup and Mouser's switch depend on these indices matching that array's order.
	 */
	public static class Cols {
		public static final int NAME = 0;
		public static final int VARIANT = 1;
		public static final int LEVEL = 2;
		public static final int HD = 3;
		private static final String[] ALL = { "Class/Type", "Variant", "Lvl", "HD" };
	}

	/**
	 * _classes must be assigned before buildContent, because buildContent hands it to the table
	 * model.
	 */
	public Content_Classes(final AbstractApp app, final AbstractCreatureInPlay template, final boolean editable) {
		super(template, editable);

		this._app = app;
		this._classes = template.getTemplate().getClasses().accessClasses();
		this._editable = editable;

		buildContent();
	}

	/**
	 * Order matters: the model needs the list, the table needs the model, and the panel needs the
	 * table for its scroll pane and console listener.
	 */
	protected void buildContent() {
		this._tableModel = new EditClassTableModel();
		this._tableModel.assignList(this._classes);
		this._table = buildContent_Table();

		this._panel = buildContent_Panel();
		setLayout(new BorderLayout());
		add(this._panel, BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(6, 1, 4, 3));
	}

	private MultiSortTable buildContent_Table() {
		final MultiSortTable table = D20LF.Tbl.common();
		table.setModel(this._tableModel);
		table.addMouseListener(new Mouser());
		table.setColumnSelectionAllowed(true);

		TableColumnModel columns = table.getColumnModel();
		columns.getColumn(Cols.NAME).setMaxWidth(100);
		columns.getColumn(Cols.VARIANT).setMaxWidth(140);
		columns.getColumn(Cols.LEVEL).setMaxWidth(30);
		columns.getColumn(Cols.HD).setMaxWidth(30);

		// Sorting and selection only affect the Delete button, so these listeners are registered
		// only for an editable view.
		if (isEditable()) {
			table.addPropertyChangeListener(new SortListener());
			table.getSelectionModel().addListSelectionListener(new Selector());
		}

		return table;
	}

	/**
	 * Waits for the final selection event so buttons are not reconfigured repeatedly while a drag
	 * selection is in progress.
	 */
	private class Selector implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent lse) {
			if (!lse.getValueIsAdjusting()) {
				configureButtons();
			}
		}
	}

	/**
	 * Delete is enabled only when at least one row is selected and the table is not sorting. While
	 * it is disabled, a disclaimer is appended to its tooltip; when it is enabled again, the
	 * tooltip is cut back at the disclaimer. For example, "Delete the selected Classes from this
	 * Creature" gains the sentence when disabled and returns to its original text when re-enabled.
	 * The endsWith check stops a second disable from appending the disclaimer twice. Both tooltip
	 * changes happen only when the app shows tooltips.
	 */
	private void configureButtons() {
		final boolean hasSelections = this._table.getSelectedRowCount() > 0;
		final boolean notSorting = !this._table.isSorting();
		final JComponent[] buttons = { this._buttonDelete };
		final boolean enable = hasSelections & notSorting;
		for (int i = buttons.length; i-- > 0;) {
			buttons[i].setEnabled(enable);
			String disclaimer = " This action is only available when the table is not sorted.";
			String tooltip = buttons[i].getToolTipText();
			if (enable) {
				int indexOf = tooltip.indexOf(disclaimer);
				if (-1 != indexOf && this._app.showTooltips()) {
					buttons[i].setToolTipText(tooltip.substring(0, indexOf));
				}
			} else {
				if (!tooltip.endsWith(disclaimer) && this._app.showTooltips()) {
					buttons[i].setToolTipText(tooltip + disclaimer);
				}
			}
		}
	}

	/**
	 * Sorting status changes whether Delete may be used, so a change of that property recomputes
	 * the button state.
	 */
	private class SortListener implements PropertyChangeListener {
		public void propertyChange(final PropertyChangeEvent evt) {
			if (MultiSortTable.SORTING_STATUS_PROPERTY.equals(evt.getPropertyName())) {
				configureButtons();
			}
		}
	}

	/**
	 * Opens an editor only on a double left click. The row is converted to a model row so that a
	 * sorted table still edits the right list element. The Name column and any unknown column fall
	 * through with no editor.
	 */
	private class Mouser extends EliteMouseAdapter {
		@Override
		protected void leftClicked(MouseEvent me) {
			if (me.getClickCount() != 2) {
				return;
			}

			Point mouseAt = me.getPoint();
			int row = Content_Classes.this._table.modelRowAtPoint(mouseAt);
			// A negative row means the click landed below the last row.
			if (row < 0) {
				return;
			}

			GenericCreatureClass c = Content_Classes.this._tableModel.accessRow(row);
			int col = Content_Classes.this._table.columnAtPoint(mouseAt);
			CreatureClassEditorGump gump = null;
			switch (col) {
			case Cols.VARIANT:
				gump = new PathGump(c);
				break;
			case Cols.LEVEL:
				gump = new LevelGump(c);
				break;
			case Cols.HD:
				gump = new HDGump(c);
				break;
			default:
				gump = null;
				break;
			}

			if (null != gump) {
				gump.trigger(Content_Classes.this._app, c, Content_Classes.this._table, mouseAt);
			}
		}
	}

	/**
	 * The vertical scrollbar is always shown and the horizontal one never; the add/delete console
	 * is attached only when editable, and the whole area is fixed at 300 wide.
	 */
	protected JComponent buildContent_Panel() {
		final JScrollPane sPane = LAF.Area.sPane(this._table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this._table.setBorder(null);
		final JPanel area = LAF.Area.color(Color.WHITE);
		area.add(sPane, BorderLayout.CENTER);
		if (this._editable) {
			area.add(buildContent_Table_Console(), BorderLayout.SOUTH);
		}

		PanelFactory.fixWidth(area, 300);

		return area;
	}

	/**
	 * Fills the combo with installed class names in the order the binder returns them. Add is
	 * disabled, with an explanatory tooltip, when no classes are installed. Delete starts disabled
	 * until a row is selected.
	 */
	protected JComponent buildContent_Table_Console() {
		final CreatureClassTemplate[] installedClasses = this._app.accessBinder_CreatureClass()
				.accessInstalledClasses();
		final String[] classNames = new String[installedClasses.length];
		for (int i = 0; i < installedClasses.length; i++) {
			classNames[i] = installedClasses[i].getName();
		}
		this._comboClasses = D20LF.Spcl.combo(classNames);

		final JComponent areaButtons = Box.createHorizontalBox();

		final JButton buttonAdd = LAF.Button.commonSmall(new AddClassAction());
		if (installedClasses.length == 0) {
			buttonAdd.setEnabled(false);
			buttonAdd.setToolTipText("No classes installed. Please launch the Marketplace and download and import some Rules.");
		}
		areaButtons.add(buttonAdd);

		this._buttonDelete = LAF.Button.commonSmall(new DeleteClassAction());
		this._buttonDelete.setEnabled(false);
		areaButtons.add(this._buttonDelete);
		// This listener checks only the selection count; Selector, when registered, also takes
		// sorting into account.
		this._table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent lse) {
				if (!lse.getValueIsAdjusting()) {
					Content_Classes.this._buttonDelete.setEnabled(Content_Classes.this._table.getSelectedRowCount() > 0);
				}
			}
		});

		JPanel area = LAF.Area.color(Color.WHITE);
		area.add(D20LF.F.reduce(Content_Classes.this._comboClasses, 1), BorderLayout.CENTER);
		area.add(areaButtons, BorderLayout.EAST);

		return area;
	}

	/**
	 * Looks up the template for the name selected in the combo. If the lookup throws, template
	 * stays null and the failure is logged as severe.
	 */
	private class AddClassAction extends AbstractAction {
		private AddClassAction() {
			super("Add");
			String shortDescription = "Add the selected Class to this Creature";
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		public void actionPerformed(ActionEvent ae) {
			CreatureClassTemplate template = null;
			try {
				template = Content_Classes.this._app.accessBinder_CreatureClass().accessClass(
						(String) Content_Classes.this._comboClasses.getSelectedItem());
			}
			catch (CreatureClassNotInstalledException e) {
				e.printStackTrace();
			}
			if (template != null) {
				final String name = template.accessName();
				// A class is identified by name, so a class already present is refused with a
				// message instead of being added again.
				for (GenericCreatureClass gcc : Content_Classes.this._classes) {
					if (name.equals(gcc.getName())) {
						D20LF.Dlg.showError(Content_Classes.this,
								"This Creature already has this Class.  Add a new level by clicking on the table.");
						return;
					}
				}
				// The new class is linked to the creature's template before being appended. The
				// notify call then commits the grown list back to the creature. Any exception from
				// this block is printed and the add is abandoned.
				try {
					GenericCreatureClass creatureClass = new GenericCreatureClass(template);
					creatureClass.setCreature(accessCreature().getTemplate());
					Content_Classes.this._classes.add(creatureClass);

					Content_Classes.this._tableModel.fireTableDataChanged();
					notifyCreatureContentChangedListener();
				}
				catch (Exception e) {
					System.out.println("adding class failure " + e.getMessage());
				}
			}
			else {
				LoggingManager.severe(Content_Classes.class, "Failed to get selected class to add");
			}
		}
	}

	private class DeleteClassAction extends AbstractAction {
		private DeleteClassAction() {
			super("Del");
			String shortDescription = "Delete the selected Classes from this Creature";
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		public void actionPerformed(ActionEvent e) {
			deleteSelectedClasses();
		}
	}

	/**
	 * Reloads the shared list in place from the creature's template, so the table model, which was
	 * given this same list object, shows the new contents after the data-changed event.
	 */
	public void refresh() {
		this._classes.clear();
		this._classes.addAll(accessCreature().getTemplate().getClasses().accessClasses());
		this._tableModel.fireTableDataChanged();
		this._table.repaint();
	}

	/**
	 * Points every class at the given template before handing the whole list to that template's
	 * class holder.
	 */
	public void commit(final AbstractCreatureInPlay template) {
		CreatureTemplate_Classes classes = template.getTemplate().getClasses();
		for (GenericCreatureClass creatureClass : this._classes) {
			creatureClass.setCreature(template.getTemplate());
		}
		classes.assignClasses(this._classes);
	}

	/**
	 * resolveValue finds the row again through indexOf on _classes, so it reads the first element
	 * equal to the row. A variant that is null, empty, or equal to the class name is shown as
	 * blank. The level is boxed as a Byte, and an unexpected column is logged and shown as "?".
	 */
	private class EditClassTableModel extends AbstractTableModelBackedByList<GenericCreatureClass> {
		@Override
		public String[] declareColumns() {
			return Cols.ALL;
		}

		public Object resolveValue(final GenericCreatureClass row, final int column) {
			GenericCreatureClass creatureClass = Content_Classes.this._classes.get(Content_Classes.this._classes
					.indexOf(row));
			switch (column) {
			case Cols.NAME:
				return creatureClass.getName();
			case Cols.VARIANT:
				if (null == creatureClass.getVariant() || creatureClass.getVariant().isEmpty()) {
					return new String("");
				}
				else if (creatureClass.getVariant().equals(creatureClass.getName())) {
					return new String("");
				}
				else {
					return creatureClass.getVariant();
				}
			case Cols.LEVEL:
				return new Byte(creatureClass.getLevel());
			case Cols.HD:
				return new String(creatureClass.getHD());
			default:
				LoggingManager.severe(Content_Classes.class, "Unexpected column: " + column);
				return "?";
			}
		}
	}

	/**
	 * A table model read by index straight from _classes, with names from HEADERS. The Variant,
	 * Level and HD cells are editable only when the view is editable.
	 */
	private class ClassTableModel extends AbstractTableModel {
		public final int getColumnCount() {
			return HEADERS.length;
		}

		public final int getRowCount() {
			return Content_Classes.this._classes.size();
		}

		public final String getColumnName(final int columnIndex) {
			return HEADERS[columnIndex];
		}

		public final Object getValueAt(final int rowIndex, final int columnIndex) {
			GenericCreatureClass creatureClass = Content_Classes.this._classes.get(rowIndex);

			switch (columnIndex) {
			case Cols.NAME:
				return creatureClass.getName();
			case Cols.VARIANT:
				if (null == creatureClass.getVariant() || creatureClass.getVariant().isEmpty()) {
					return new String("");
				}
				else if (creatureClass.getVariant().equals(creatureClass.getName())) {
					return new String("");
				}
				else {
					return creatureClass.getVariant();
				}
			case Cols.LEVEL:
				return new Byte(creatureClass.getLevel());
			case Cols.HD:
				return new String(creatureClass.getHD());
			default:
				throw new ArrayIndexOutOfBoundsException("column " + columnIndex + " not recognized");
			}
		}

		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			if (columnIndex == Cols.VARIANT && Content_Classes.this._editable) {
				return true;
			}
			else if (columnIndex == Cols.LEVEL && Content_Classes.this._editable) {
				return true;
			}
			else if (columnIndex == Cols.HD && Content_Classes.this._editable) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * For Variant, the passed value is not stored; a variant equal to the class name is reset
		 * to empty. For Level, a Short is narrowed to a byte, so 300 becomes 44. For HD, the
		 * string is stored as given. Each handled column then notifies listeners.
		 */
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			GenericCreatureClass creatureClass = Content_Classes.this._classes.get(rowIndex);
			if (columnIndex == Cols.VARIANT) {
				if (creatureClass.getVariant().equals(creatureClass.getName())) {
					creatureClass.setVariant("");
				}
				notifyCreatureContentChangedListener();
			}
			if (columnIndex == Cols.LEVEL) {
				creatureClass.setLevel(((Short) aValue).byteValue());
				notifyCreatureContentChangedListener();
			}
			if (columnIndex == Cols.HD) {
				creatureClass.setHD((String) aValue);
				notifyCreatureContentChangedListener();
			}
		}
	}

	/**
	 * Works on model rows, so a sorted view deletes the right entries. The user must confirm
	 * first. Rows are sorted ascending and removed from the highest index down, so each removal
	 * leaves lower indices valid: selected rows {3, 1} become {1, 3}, and index 3 is removed
	 * before index 1. Each removed class also has its spellcaster level modifier for its name
	 * reset to 0.
	 */
	private void deleteSelectedClasses() {
		final int[] rows = this._table.getSelectedModelRows();
		if (rows.length <= 0) {
			return;
		}

		if (!D20LF.Dlg.showConfirmation(this, "Are you sure you want to delete the selected Classes?"))
			return;
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--) {
			accessCreature().getTemplate().setSpellCasterLevelModifierMapForClass(
					this._classes.get(rows[i]).getName(), 0);
			this._classes.remove(rows[i]);
		} // for rows
		this._tableModel.fireTableDataChanged();
		notifyCreatureContentChangedListener();
	}

	/**
	 * Routes the Delete key through the same confirmed deletion as the Del button.
	 */
	private class Typer extends KeyPressedAdapter {
		public void pressedDelete() {
			deleteSelectedClasses();
		}
	}

	/**
	 * Commits the list to the creature first so that listeners see the current classes when they
	 * are notified.
	 */
	protected void notifyCreatureContentChangedListener() {
		commit(this.accessCreature());
		super.notifyCreatureContentChangedListener();
	}

	/**
	 * Edits the level in a text field with a tumbler that steps by 1. Enter in the field triggers
	 * the popup's OK action.
	 */
	private class LevelGump extends CreatureClassEditorGump implements D20TumblerListener {
		private D20TextFieldWithTumbler _editor;
		private GenericCreatureClass _class;

		public LevelGump(GenericCreatureClass c) {
			this._class = c;
		}

		@Override
		protected JComponent buildContent() {

			final JTextField text = D20LF.T.fieldAnyInt(Integer.toString(this._class.getLevel()), 20);
			text.setHorizontalAlignment(JTextField.RIGHT);
			this._editor = new D20TextFieldWithTumbler(text, 1, this);
			this._editor.accessTextField().addActionListener(useClickOK_ActionListener());
			return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(this._editor,
					Cols.ALL[Cols.LEVEL]));
		}

		protected JComponent declareInitialFocus() {
			return this._editor;
		}

		/**
		 * Adds the tumbler delta to the parsed text, for example 3 plus -1 gives 2; text that is
		 * not a number is replaced with "0".
		 */
		public void recognizeTumblerDelta(final int delta) {
			JTextField text = this._editor.accessTextField();
			try {
				int value = Integer.parseInt(text.getText());
				value += delta;
				text.setText(Integer.toString(value));
			}
			catch (NumberFormatException nfe) {
				text.setText("0");
			}
		}

		/**
		 * The text is parsed as a byte, so anything outside -128..127, such as "200", or any
		 * non-number throws NumberFormatException. That exception is ignored and the level is left
		 * unchanged.
		 */
		protected void commit(final GenericCreatureClass c) throws UserVisibleException {
			try {
				c.setLevel(Byte.parseByte(this._editor.accessTextField().getText()));
				Content_Classes.this._tableModel.fireTableDataChanged();
				notifyCreatureContentChangedListener();
			}
			catch (NumberFormatException nfe) {
				// ignore
			}
		}
	}

	/**
	 * Edits hit dice through a dice panel. buildContent parses the class's HD string into _hd; if
	 * parsing fails, _hd stays as it was, null on the first build, and the panel is given that
	 * value.
	 */
	private class HDGump extends CreatureClassEditorGump implements ChangeListener {
		private D20TextFieldWithTumbler _editor;
		private GenericCreatureClass _class;
		private DicePanel_Simple _areaDice;
		private Dice _hd;

		public HDGump(GenericCreatureClass c) {
			this._class = c;
		}

		@Override
		protected JComponent buildContent() {
			try {
				this._hd = new Dice(this._class.getHD());
			}
			catch (DiceFormatException dfe) { // ignore
			}
			this._areaDice = new DicePanel_Simple(this._hd);
			this._areaDice.addChangeListener(this);
			return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(this._areaDice, "Hit Dice"));
		}

		/**
		 * Writes the current dice back as text, then refreshes the table and notifies listeners.
		 */
		protected void commit(final GenericCreatureClass c) throws UserVisibleException {
			try {
				c.setHD(this._hd.toString());
				Content_Classes.this._tableModel.fireTableDataChanged();
				notifyCreatureContentChangedListener();
			}
			catch (NumberFormatException nfe) {
				// ignore
			}
		}

		/**
		 * Rebuilds _hd from the panel's count, sides and modifier on each change, so commit stores
		 * the latest dice; a failed rebuild is printed and the previous dice are kept.
		 */
		public void stateChanged(ChangeEvent e) {
			try {
				this._hd = new Dice(this._areaDice.accessNum(), this._areaDice.accessSides(), this._areaDice
						.accessMod());
			}
			catch (UserVisibleException e1) {
				e1.printStackTrace();
			}

		}

	}

	/**
	 * Edits the class variant with a combo box. The options are "None", then the current variant
	 * if it is non-empty and differs from the class name, then the template's variants.
	 */
	private class PathGump extends CreatureClassEditorGump implements ChangeListener {
		private D20TextFieldWithTumbler _editor;
		private GenericCreatureClass _class;
		private D20ComboBox _areaPath;
		private String _variant;
		private String _original;

		public PathGump(GenericCreatureClass c) {
			this._class = c;
		}

		@Override
		protected JComponent buildContent() {
			_variant = _class.getVariant();
			_original = _variant;
			String[] items;
			if (_variant.equals(this._class.getName())) {
				items = (String[]) ArrayUtils.addAll(new String[] { "None" }, this._class.accessClassTemplate()
						.accessVariants());
			}
			else if (_variant.length() > 0) {
				items = (String[]) ArrayUtils.addAll(new String[] { "None", _variant }, this._class
						.accessClassTemplate().accessVariants());
			}
			else {
				items = (String[]) ArrayUtils.addAll(new String[] { "None" }, this._class.accessClassTemplate()
						.accessVariants());
			}
			if (null == items) {
				items = new String[] { "None" };
			}
			JComboBox combo = D20LF.Spcl.combo(items);
			combo.setSize(100, 40);
			this._areaPath = new D20ComboBox(combo, _variant);
			// Reads the combo's current selection rather than the event's item, so both the
			// deselect and select events leave _variant on the new choice. Choosing "None" maps to
			// the template's own variant-of-class value.
			ItemListener itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent itemEvent) {
					ItemSelectable is = itemEvent.getItemSelectable();
					if (selectedString(is) == "None") {
						_variant = PathGump.this._class.accessClassTemplate().accessVariantOfClass();
					}
					else {
						_variant = selectedString(is);
					}
				}
			};
			this._areaPath.accessComboBox().addItemListener(itemListener);

			return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(this._areaPath, "Variant"));
		}

		/**
		 * An empty, null or "None" variant clears the class's variant; the lookup of the old
		 * variant runs only when one was set. Any other value is stored, its template is looked
		 * up, and the class's transient references are restored from that template and relinked to
		 * the creature. Then _variant is reset to "".
		 */
		protected void commit(final GenericCreatureClass c) throws UserVisibleException {
			if (null == this._variant || this._variant.isEmpty() || this._variant == "None") {
				if (!c.getVariant().isEmpty()) {
					Content_Classes.this._app.accessBinder_CreatureClass().accessClass(c.getVariant());
				}
				c.setVariant("");
			}
			else {
				c.setVariant(this._variant);
				CreatureClassTemplate variant = Content_Classes.this._app
						.accessBinder_CreatureClass().accessClass(this._variant);
				c.restoreTransientReferences(variant);
				c.setCreature(accessCreature().getTemplate());
				this._variant = "";
			}
			notifyCreatureContentChangedListener();
		}

		/**
		 * Takes the first selected object as a String, which requires the combo to have a
		 * selection.
		 */
		private String selectedString(ItemSelectable is) {
			Object selected[] = is.getSelectedObjects();
			return ((String) selected[0]);
		}

		/**
		 * Copies the combo selection into _variant; an empty selection falls back to the class
		 * template's name.
		 */
		public void stateChanged(ChangeEvent e) {
			this._variant = (String) this._areaPath.accessComboBox().getSelectedItem();
			if (this._variant.isEmpty()) {
				this._variant = this._class.accessClassTemplate().accessName();
			}
		}
	}
}
