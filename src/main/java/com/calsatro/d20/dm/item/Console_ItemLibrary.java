/*
 * Shows the DM's item catalog in a filterable table with buttons to create and delete item
 * templates, and links a map instrument to this console while it is active. The catalog from the
 * DM is the single source: new and deleted items go to it, and the table is reloaded from a copy
 * of its list by an UpdateTableTask. A task starts on first build and again on every refresh or
 * activation. The content is wrapped in a blocker view, which the task and the dialogs use as
 * their owner.
 */
package com.calsatro.d20.dm.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.item.ItemInventoryTable;
import com.calsatro.d20.common.item.ItemTableWithFilterArea;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.ImageToolsAction;
import com.calsatro.d20.dm.creature.DMContent_Items;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Items;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

public class Console_ItemLibrary extends Console_Abstract {

	private final DM _dm;

	private BlockerView _blockable;

	private ItemInventoryTable _table;
	private ItemTableWithFilterArea _tableWithFilter;

	private final MapInstrument_Items _instrument;

	private JButton _buttonDelete;

	public Console_ItemLibrary(DM dm) {
		_dm = dm;

		// Made once here and passed with this console, so activate and deactivate can assign and
		// dismiss the same instance.
		_instrument = new MapInstrument_Items(_dm, this);
	}

	@Override
	public String getName() {
		return "Item Library";
	}

	protected JComponent buildContent_Initial() {
		JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 0));

		// The blocker must exist before the table is built, because buildContent_Table passes
		// _blockable to the item browser.
		_blockable = D20LF.Spcl.blocker(area);

		area.add(buildContent_Table(), BorderLayout.CENTER);
		area.add(buildContent_Console(), BorderLayout.SOUTH);

		PanelFactory.fixWidth(area, 350);

		// Runs after the table and blocker are both built, since the task reads both; the
		// constructor starts it, so nothing else needs to hold the object.
		new UpdateTableTask();

		return _blockable;
	}

	protected JComponent buildContent_Console() {
		JPanel areaLeft = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		areaLeft.add(LAF.Button.common(new NewItemAction()));
		areaLeft.add(Box.createHorizontalStrut(2));
		areaLeft.add(LAF.Button.common(new ImageToolsAction(_dm, "ITEM")));
		areaLeft.add(Box.createHorizontalStrut(8));
		// The field is kept so the Delete key can click this same button and get the same checks
		// and confirmation.
		areaLeft.add(_buttonDelete = LAF.Button.common(new DeleteItemAction()));

		return D20LF.Pnl.adjustable(areaLeft);
	}

	protected JComponent buildContent_Table() {
		_table = new ItemInventoryTable(_dm.accessImageProvider(), DMContent_Items.callItemBrowser(_dm, _blockable));
		_table.addKeyListener(new Typer());

		_tableWithFilter = new ItemTableWithFilterArea(_table);
		// Gives the filter area a plain TransferHandler subclass that overrides nothing.
		_tableWithFilter.setTransferHandler(new TransferHandler() {
		});

		return _tableWithFilter;
	}

	private class Typer extends KeyPressedAdapter {

		/**
		 * Goes through the button rather than the action so an empty selection or a declined
		 * confirmation is handled in one place.
		 */
		public void pressedDelete() {
			_buttonDelete.doClick();
		}

	}

	// ====================================================

	private class NewItemAction extends AbstractAction {

		private NewItemAction() {
			super("Create");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			ItemTemplate item = new ItemTemplate();
			// The template joins the catalog first, so a later reload still contains it.
			_dm.accessItems().addItem(item);
			// Clearing the filter first stops the current filter text from hiding the new row.
			_tableWithFilter.getFilter().clearFilter();
			_table.newItem(item);
		}

	}

	private class DeleteItemAction extends AbstractAction {

		private DeleteItemAction() {
			super("Delete");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Uses model rows, not view rows, so indices stay right while the table is filtered or
			// sorted.
			int[] selected = _table.getSelectedModelRows();

			if (selected.length < 1) {
				D20LF.Dlg.showError(_blockable, "Select one or more Items first.");
				return;
			}

			if (D20LF.Dlg.showConfirmation(_blockable, "Delete selected Item(s)?")) {
				// Only the templates the table reports as removed are taken out of the catalog,
				// which keeps both lists in step.
				ArrayList<ItemTemplate> removed = _table.removeSelected(selected);
				ItemCatalogModel items = _dm.accessItems();
				for (Iterator<ItemTemplate> i = removed.iterator(); i.hasNext();) {
					items.removeItem(i.next());
				}
			}
		}
	}

	private class UpdateTableTask extends BlockerControl {

		private UpdateTableTask() {
			super("UpdateTableTask", "Please wait...", _blockable, false);
			startThread();
		}

		@Override
		protected void work() {
			// Copies the catalog list, so the table never holds the catalog's own collection.
			ArrayList<ItemTemplate> items = new ArrayList<ItemTemplate>(_dm.accessItems().accessItems());
			_table.refreshItems(items);
		}
	}

	public ItemTemplate[] asArray() {
		return _dm.accessItems().asArray();
	}

	@Override
	public void activate() {
		_dm.accessMapConsoleView().assignInstrument(_instrument);
		// Reloads the table on every activation, which picks up catalog changes made while the
		// console was hidden.
		refresh();
	}

	@Override
	public void deactivate() {
		_dm.accessMapConsoleView().dismissCurrentInstrument(_instrument);
	}

	@Override
	public void refresh() {
		new UpdateTableTask();
	}

	@Override
	public void reap() {
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.LIBRARY_ICON;
	}
}
