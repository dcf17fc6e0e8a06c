package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Assets from one of the GM's libraries (maps, creatures, handouts ...), kept in the blueprint by
 * their library ids. Locked (encrypted) entries may not be published and are never offered.
 *
 * @param <T> the library's objects
 * @param <R> the library's stored references
 */
abstract class LibraryProductAssetVC<T extends Serializable, R extends StoredObjectRef<T>> extends TabularProductAssetVC<R> {
	private static final Logger lg = Logger.getLogger(LibraryProductAssetVC.class);

	protected abstract String resolveName(R row);

	protected abstract String resolveModule(R row);

	protected abstract List<R> allItems(DM dm) throws UserVisibleException;

	protected abstract void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids);

	@Override
	protected final void writeToBlueprint(ProductBlueprintModel blueprint) {
		List<Short> ids = new ArrayList<>();
		for (R row : peekItems())
			ids.add(row.accessIDAsShort());
		writeToBlueprint(blueprint, ids);
	}

	/**
	 * The references with the given ids, in the ids' order; ids no longer in the library are
	 * logged and left out.
	 */
	static <R extends StoredObjectRef<?>> List<R> readReferences(List<R> all, List<Short> ids) {
		Map<Short, R> byId = new HashMap<>();
		for (R ref : all)
			byId.put(ref.accessIDAsShort(), ref);

		List<R> refs = new ArrayList<>(ids.size());
		for (Short id : ids) {
			R ref = byId.get(id);
			if (null != ref)
				refs.add(ref);
			else
				lg.warn("No library entry with id: " + id);
		}
		return refs;
	}

	@Override
	protected final List<R> availableItems(DM dm) throws UserVisibleException {
		List<R> items = new ArrayList<>();
		for (R ref : allItems(dm))
			if (!ref.isEncrypted())
				items.add(ref);
		return items;
	}

	@Override
	protected final List<R> removeSuperfluousItems(List<R> availItems, List<R> alreadyAssigned) {
		List<R> survivors = new ArrayList<>(availItems);
		survivors.removeAll(alreadyAssigned);
		return survivors;
	}

	@Override
	protected final AbstractTableModelBackedByList<R> buildTableModel() {
		return new AbstractTableModelBackedByList<R>() {
			@Override
			public Object resolveValue(R row, int column) {
				return 0 == column ? resolveName(row) : resolveModule(row);
			}

			@Override
			public String[] declareColumns() {
				return new String[] { "Name", "Module" };
			}
		};
	}
}
