/*
 * A modal chooser lists item templates in a sortable, filterable table and lets the user pick one
 * item, or any number when multiple selection is allowed. Pressing OK or double-clicking a row
 * runs recognizePressedOK, which checks the selection and stores the chosen templates for
 * getChosenItem or getChosenItems. The New Item button skips the selection and instead stores one
 * blank template, setting a flag that isNewItemAdded reports. Read the results only after OK has
 * succeeded.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import com.lorbenix.jadvanced.panel.PanelFactory;

public class GenericItemChooser extends D20OKCancelReadyPanel
{
	private final GenericItemInventoryTable _table;
	private final int _itemSelectionLimit;
	/**
	 * Stays null until OK succeeds or New Item is pressed.
	 */
	private ItemTemplate[] _itemsChosen;
	private final List<ItemTemplate> _allItems;
	/**
	 * Set when the user asked for a new blank item instead of picking one.
	 */
	private boolean _newItemAdded;

	public GenericItemChooser(boolean allowMultiple, AbstractApp<?> app, List<ItemTemplate> items)
	{
		// A null list is passed on as null so the array constructor can substitute its
		// placeholder.
		this(allowMultiple, app, null == items ? null : items.toArray(new ItemTemplate[0]));
	}
	
	public GenericItemChooser(boolean allowMultiple, AbstractApp<?> app, ItemTemplate[] items)
	{
		// A null or empty input becomes a single "Unknown Item" template, so the table always has
		// at least one row.
		if(null==items || items.length==0) {
			ItemTemplate template = new ItemTemplate();
			template.assignName("Unknown Item");
			items=new ItemTemplate[] {template};
		}
		_itemsChosen=null;
		// With allowMultiple false the limit is 1, so selecting two rows later fails with
		// "Selection of 2 exceeds the limit of 1".
		_itemSelectionLimit=allowMultiple?Integer.MAX_VALUE:1;
		
		GenericItemInventoryTableModel model=new GenericItemInventoryTableModel(app.accessImageProvider());
		// For the array constructor this sorts the caller's array in place, and _allItems is a
		// fixed-size list backed by that same array.
		Arrays.sort(items);
		_allItems=Arrays.asList(items);
		model.assignList(_allItems);
		_table=new GenericItemInventoryTable(model);
		_table.addMouseListener(new Clicker());
		
		ItemTableWithFilterArea tableWithFilter=new ItemTableWithFilterArea(_table);
		
		setLayout(new BorderLayout());
		setBorder(D20LF.Brdr.padded(4));
		add(tableWithFilter, BorderLayout.CENTER);
		
		setPreferredSize(new Dimension(300, 300));
		// Keyboard focus starts in the filter field, so the user can type to narrow the list
		// straight away.
		setInitialFocusComponent(tableWithFilter.getFilter().declareInitialFocus());
	}
	
	private class Clicker extends EliteMouseAdapter
	{
		@Override
		protected void leftPressed(MouseEvent me)
		{
			// Only a left-button double-click confirms; a single click just selects the row.
			if(2==me.getClickCount()) {
				doClick_OK();
			}
		}
	}
	
	/**
	 * Whether the chooser closed with a new blank item (to be edited) rather than a picked one.
	 */
	public boolean isNewItemAdded()
	{
		return _newItemAdded;
	}

	/**
	 * OK and Cancel, with a button to start a new blank item.
	 */
	@Override
	protected Component buildContentOKCancel()
	{
		JComponent area = PanelFactory.newClearPanel();
		// The New Item button sits to the west of the inherited OK and Cancel buttons.
		area.add(LAF.Button.common(new NewItemAction()), BorderLayout.WEST);
		area.add(super.buildContentOKCancel(), BorderLayout.CENTER);
		return area;
	}

	private class NewItemAction extends AbstractAction
	{
		private NewItemAction()
		{
			super("New Item");
			putValue(SHORT_DESCRIPTION, "Adds a new blank item and opens it for editing");
		}

		public void actionPerformed(ActionEvent ae)
		{
			ItemTemplate item = new ItemTemplate();
			item.assignName("New Item");
			_itemsChosen = new ItemTemplate[] {item};
			// The flag is set before doClick_OK so that recognizePressedOK returns early and skips
			// the selection checks.
			_newItemAdded = true;
			doClick_OK();
		}
	}

	@Override
	protected void recognizePressedOK() throws Exception
	{
		// A new blank item was already chosen by the New Item button.
		if(_newItemAdded)
			return;
		// These model indexes go to accessSelected, which looks the items up in the model.
		int[] selected = _table.getSelectedModelRows();
		if(selected.length==0) {
			throw new VerificationException("Select an item first");
		}
		
		if(selected.length > _itemSelectionLimit) {
			throw new VerificationException("Selection of " + selected.length + " exceeds the limit of " + _itemSelectionLimit);
		}
		
		// The selected templates pass through the serialization clone, and the result is cast back
		// to an array.
		_itemsChosen=(ItemTemplate[])ObjectLibrary.deepCloneUsingSerialization(_table.accessSelected(selected));
	}

	@Override
	public String getTitle()
	{
		return "Select Item";
	}
	
	public ItemTemplate getChosenItem()
	{
		// Throws if read before a choice was stored, because _itemsChosen is still null then.
		return _itemsChosen[0];
	}
	
	public ItemTemplate[] getChosenItems()
	{
		return _itemsChosen;
	}
}
