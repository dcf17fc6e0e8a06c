/*
 * Tracks which map objects are selected by storing only their UIN keys, kept in first-selected
 * order. The public select overloads apply an action code: NORMAL replaces the selection, TOGGLE
 * flips each object and APPEND adds. resolveSelectionAction derives that code from a mouse event.
 * validate drops keys for objects no longer in a supplied list. The access methods turn the stored
 * keys back into creatures from a game model, or into items from a supplied list, logging and
 * skipping any key that does not resolve.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class MobSelectionModel {


	/**
	 * Keys are boxed UINs, so two distinct objects with the same UIN count as one selection entry.
	 */
	private Long makeKey(GenericMapObject creature) {
		return new Long(creature.getUIN());
	}

	/**
	 * Holds Long keys only, never the objects. The linked set ignores duplicate adds and keeps
	 * insertion order, which is the order the access methods return results in.
	 */
	private final LinkedHashSet _selection = new LinkedHashSet();

	public static final int NORMAL = 0;

	public static final int TOGGLE = 1;

	public static final int APPEND = 2;

	public void select(List creatures, int action) {
		// Each listed object is flipped on its own, so a list naming the same object twice leaves
		// it unchanged, e.g. unselected -> selected -> unselected.
		if (action == TOGGLE) {
			Iterator iterator = creatures.iterator();
			while (iterator.hasNext()) {
				GenericMapObject creature = (GenericMapObject) iterator.next();
				if (isSelected(creature))
					deselect(creature);
				else
					select(creature);
			}
		} else if (action == APPEND) {
			select(creatures);
		} else {
			// Any action value other than TOGGLE or APPEND clears first, not only NORMAL.
			clear();
			select(creatures);
		}
	}

	public void select(GenericMapObject creature, int action) {
		if (action == TOGGLE) {
			if (isSelected(creature))
				deselect(creature);
			else
				select(creature);
		} else if (action == APPEND) {
			select(creature);
		} else {
			clear();
			select(creature);
		}
	}

	private void select(List creatures) {
		Iterator iterator = creatures.iterator();
		while (iterator.hasNext()) {
			GenericMapObject creature = (GenericMapObject) iterator.next();
			select(creature);
		}
	}

	private void select(GenericMapObject creature) {
		this._selection.add(makeKey(creature));
	}

	public void deselect(GenericMapObject creature) {
		this._selection.remove(makeKey(creature));
	}

	public boolean isSelected(GenericMapObject creature) {
		return this._selection.contains(makeKey(creature));
	}

	public void clear() {
		this._selection.clear();
	}

	public int size() {
		return this._selection.size();
	}

	public void selectOnly(List<? extends GenericMapObject> selected) {
		clear();
		select(selected);
	}

	/**
	 * Elements that fail the cast or the key lookup, such as nulls, are skipped silently. They
	 * therefore count as unavailable, and any matching selected key is dropped.
	 */
	public void validate(List creatures) {
		HashSet available = new HashSet(creatures.size());
		Iterator iterator = creatures.iterator();
		while (iterator.hasNext()) {
			Object ctr = iterator.next();
			try {
				GenericMapObject creature = (GenericMapObject) ctr;
				available.add(makeKey(creature));
			} catch (Exception e) {
				// silent
			}
		}

		// Removal goes through the iterator, because removing from the set directly while looping
		// would throw ConcurrentModificationException.
		Iterator selectionIterator = this._selection.iterator();
		while (selectionIterator.hasNext()) {
			if (!available.contains(selectionIterator.next()))
				selectionIterator.remove();
		}
	}

	/**
	 * Ctrl is checked first, so Ctrl+Shift yields TOGGLE.
	 */
	public static int resolveSelectionAction(MouseEvent me) {
		if (me.isControlDown())
			return TOGGLE;
		else if (me.isShiftDown())
			return APPEND;
		else
			return NORMAL;
	}

	public ArrayList<AbstractCreatureInPlay> accessSelectedCreatures(
			GenericInitModel game) {
		ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<AbstractCreatureInPlay>();

		Iterator iterator = this._selection.iterator();
		while (iterator.hasNext()) {
			Long UIN = (Long) iterator.next();
			GenericCreatureModel creature = game.accessCreatureByUIN(UIN);
			// A key that resolves to nothing, or to a model that is not an AbstractCreatureInPlay,
			// is logged and left out of the result but stays in the selection.
			if (creature instanceof AbstractCreatureInPlay)
				creatures.add((AbstractCreatureInPlay) creature);
			else
				LoggingManager.info(MobSelectionModel.class,
						"Creature in selection model not found in game: " + UIN);
		}

		return creatures;
	}

	public ArrayList accessSelectedItems(List relevantItems) {
		// Indexes the relevant items by map UIN; a later item with the same UIN replaces an
		// earlier one.
		Map relevant = new HashMap(relevantItems.size());
		Iterator iterator = relevantItems.iterator();
		while (iterator.hasNext()) {
			ItemInPlay item = (ItemInPlay) iterator.next();
			relevant.put(item.getMapUIN(), item);
		}

		ArrayList items = new ArrayList();
		Iterator selectionIterator = this._selection.iterator();
		while (selectionIterator.hasNext()) {
			Long UIN = (Long) selectionIterator.next();
			ItemInPlay item = (ItemInPlay) relevant.get(UIN);
			// Selected keys with no matching relevant item are logged as severe and skipped, and
			// they stay selected.
			if (item != null)
				items.add(item);
			else
				LoggingManager.severe(MobSelectionModel.class,
						"Item not found: " + UIN);
		}

		return items;
	}

}
