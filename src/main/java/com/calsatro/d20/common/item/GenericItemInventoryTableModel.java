/*
 * Exposes a list of item templates as a read-only table whose rows come from a filtered view of
 * that list. Each column index in Cols selects both a header and the value resolveValue returns
 * for a row. Row indices passed to the item accessors and removeItems refer to the filtered view,
 * while additions and removals change the backing list, after which the filter state is updated. A
 * row passes the filter by case-insensitive text match on several of the item's fields.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenericItemInventoryTableModel
extends AbstractTableModelBackedByFilteredList<ItemTemplate>{
	
	/**
	 * Column indices; each value must match the position of its header in HEADERS.
	 */
	public static class Cols{
		public static final int SYNC_STATE=0;
		public static final int POOLS=1;
		public static final int NAME=2;
		public static final int QUANTITY=3;
		public static final int WEIGHT=4;
		public static final int IMAGE=5;
		public static final int EDIT=6;
		public static final int SYNC=7;
	}

	private static final String HEADERS[] =
	{
		"",
		"",
		"Name",
		"Qty",
		"Weight",
		"",
		"Edit",
		"Sync"
	};

	private final ImageProvider _imgProvider;

	public GenericItemInventoryTableModel(AbstractApp app){
		assignList( new ArrayList<>() );
		_imgProvider = app.accessImageProvider();
	}

	public GenericItemInventoryTableModel(ImageProvider imgProvider){
		assignList( new ArrayList<>() );
		_imgProvider = imgProvider;
	}
	
	@Override
	public String[] declareColumns(){
		return HEADERS;
	}

	@Override
	public Object resolveValue(ItemTemplate row,int column){
		switch(column){
			case Cols.SYNC_STATE:
				return "";
			case Cols.POOLS:
				// The pools column shows an action icon only for items that have pools, and null
				// otherwise.
				return resolvePoolsImage(row);
			case Cols.NAME:
				return row.getName();
			case Cols.QUANTITY:
				return row.accessQuantity();
			case Cols.WEIGHT:
				return Float.valueOf(row.accessWeight());
			case Cols.IMAGE:
				return _imgProvider.getItemImage(row.accessImageID());
			case Cols.EDIT:
				return LAF.Icons.EDIT();
			case Cols.SYNC:
				return D20LF.Icn.sync();
			default:
				return "?";
		}
	}
	
	private Object resolvePoolsImage(ItemTemplate template){
		boolean enabled = !template.getPools().isEmpty();
		return enabled ? D20LF.Icn.action() : null;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex){
		if( columnIndex == Cols.QUANTITY )
			return Integer.class;
		else if( columnIndex == Cols.WEIGHT )
			return Float.class;
		else return super.getColumnClass(columnIndex);
	}

	public ItemTemplate accessItem(int index){
		// The index is a row of the filtered view, not a position in the backing list.
		return accessFilteredList().get(index);
	}

	public final ItemTemplate[] accessItems(int selectedRows[]){
		List<ItemTemplate> items = accessFilteredList();
		ItemTemplate[] matchingItems = new ItemTemplate[selectedRows.length];
		for(int i=0; i<selectedRows.length; i++)
			matchingItems[i] = items.get( selectedRows[i] );
		return matchingItems;
	}

	public ArrayList<ItemTemplate> removeItems(int selectedRows[]){
		List<ItemTemplate> filteredItems = accessFilteredList();

		ArrayList<ItemTemplate> filteredItemsToRemove = new ArrayList<>();
		for(int i=0; i<selectedRows.length; i++)
			filteredItemsToRemove.add( filteredItems.get( selectedRows[i] ) );

		// Removal is by element from the full backing list, so items hidden by the filter are
		// untouched. List.remove drops only the first equal element, so a row selected twice
		// removes one item and triggers the count warning below.
		List<ItemTemplate> items = accessList();
		final int numItems = items.size();
		for(ItemTemplate itemToRemove:filteredItemsToRemove)
			items.remove(itemToRemove);

		final int countOfActuallyRemoved = numItems - items.size();
		if( countOfActuallyRemoved != selectedRows.length )
			LoggingManager.severe(GenericItemInventoryTableModel.class,"Only removed: "+countOfActuallyRemoved+" instead of the expected: "+selectedRows.length);
		
		// Each method here that changes the backing list ends with this call: removeItems, newItem
		// and newItems.
		recognizeLastKnownFilter();
		
		return filteredItemsToRemove;
	}

	public final void newItem(ItemTemplate item){
		// New single items go to the top of the backing list, while newItems appends to the end.
		accessList().add(0,item);
		fireTableRowsInserted( 0, 0 );
		
		recognizeLastKnownFilter();
	}

	public final void newItems(ItemTemplate items[]){
		accessList().addAll((java.util.Collection<? extends ItemTemplate>)Arrays.asList(items));
		fireTableDataChanged();
		
		recognizeLastKnownFilter();
	}

 	public boolean isCellEditable(int rowIndex,int columnIndex){
		return false;
	}

	public float calculateEncumbrance(){
		// Only items passing the current filter count toward the total.
		return ItemTemplate.calculateEncumbrance(accessFilteredList());
	}

	@Override
	protected boolean acceptsFilter( ItemTemplate item, String filter ){
		// A blank or whitespace-only filter accepts every item.
		filter = filter.trim();
		if( filter.isEmpty() )
			return true;

		filter = filter.toUpperCase();

		if( item.getName().toUpperCase().contains(filter) )
			return true;

		if( item.accessInfo().toUpperCase().contains(filter) )
			return true;

		// Weight matches against Float.toString text: weight 2.0 gives "2.0", so filters "2",
		// "2.0" and ".0" all match.
		if( Float.toString( item.accessWeight() ).contains(filter) )
			return true;
		
		// Quantity is compared as text with the upper-cased filter.
		if( item.accessQuantity().contains(filter) )
			return true;

		return false;
	}
}
