package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.item.ItemTemplate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stored list is handed out live, so callers share and can change it.
 */
public class CreatureTemplate_Items 
implements Serializable{
	private ArrayList<ItemTemplate> _items;
	
	public CreatureTemplate_Items() {
		_items = new ArrayList<ItemTemplate>();
	}
	
	public ArrayList<ItemTemplate> accessItems() {
		return _items;
	}
	
	public void assignItems(ArrayList<ItemTemplate> items){
		_items = items;		
	}
	
	public void addItem(ItemTemplate item){
		_items.add(item);		
	}
	
	/**
	 * Removes the first equal element; an absent item throws rather than returning null.
	 */
	public ItemTemplate removeItem(ItemTemplate item) {
		if( _items.remove(item) ) {
			return item;
		} else {
			throw new IllegalArgumentException("Attempted to take item "+item.accessName()+" that didn't exist");
		}
	}
	
	/**
	 * Takes count of the item: the item's quantity goes down by count, and the item goes away when
	 * no more than count are left (an item whose quantity is not a number counts as one). Returns
	 * the item.
	 */
	public ItemTemplate removeItem(ItemTemplate item, Integer count) {
		int quantity = 1;
		try {
			quantity = Integer.parseInt(item.accessQuantity().trim());
		} catch (Exception e) {
			// not a number: a single item
		}
		if (null == count || count >= quantity)
			return removeItem(item);
		if (!_items.contains(item))
			throw new IllegalArgumentException("Attempted to take item "+item.accessName()+" that didn't exist");
		_items.get(_items.indexOf(item)).assignQuantity(String.valueOf(quantity - count));
		return item;
	}

	@Override
	public boolean equals(Object o) {
		if( o instanceof CreatureTemplate_Items ) {
			CreatureTemplate_Items other = (CreatureTemplate_Items)o;
			// Order-sensitive list comparison.
			return _items.equals(other._items);
		}
		return false;
	}
	
	
	/**
	 * @deprecated Method must be called by serialization only
	 */
	@Deprecated
	public void setItems(ArrayList<ItemTemplate> items) {
		_items = items;
	}
	
	
	/**
	 * @deprecated Method must be called by serialization only
	 */
	@Deprecated
	public ArrayList<ItemTemplate> getItems() {
		return _items;
	}
	
}
