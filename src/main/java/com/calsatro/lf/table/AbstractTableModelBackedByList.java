/*
 * Adapts a List to Swing's AbstractTableModel: row count, values and row lookups go through
 * resolveWorkingList(), which subclasses may redirect to another list, while subclasses supply
 * column names and cell values. assignList swaps in new data on the Swing thread, then calls
 * assignListCompleted(), which by default fires a full data change.
 */
package com.calsatro.lf.table;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.SwingSafe;
import com.calsatro.util.RetainListOrderComparator;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractTableModelBackedByList<T> extends AbstractTableModel implements TableModelBackedByList<T>{
	private List<T> _data;

	public List<T> accessList(){
		return _data;
	}
	
	/**
	 * Replaces the list without sorting or firing a table event.
	 */
	final public void overrideList(List<T> data){
		_data = data;
	}
	
	protected List<T> resolveWorkingList(){
		//Override to use filtered list
		return accessList();
	}
	
	public void assignList(final List<T> data){
		SafeRunnable logic = new SafeRunnable("AbstractTableModelBackedByList.assignList()"){
			@Override
			protected void safeRun() {
				if(retainPreviouslySortedOrder()){
					// Sorts the caller's list in place against the old _data before it is
					// replaced, so the passed list must be modifiable.
					Collections.sort(data, new RetainListOrderComparator<T>(_data));
				}
				_data = data;
				assignListCompleted();
			}};
		SwingSafe.runWait(logic);
	}
	
	protected boolean retainPreviouslySortedOrder(){
		return true;
	}
	
	protected void assignListCompleted(){
		fireTableDataChanged();
	}
	
	public int accessRow(T row){
		return resolveWorkingList().indexOf(row);
	}
	
	public T accessRow(int row){
		return resolveWorkingList().get(row);
	}
	
	abstract public String[] declareColumns();

	@Override
	public int getRowCount() {
		List<T> listWorking = resolveWorkingList();
		// A model with no list yet reports zero rows.
		if(listWorking==null) 
			return 0;
		return listWorking.size();
	}

	@Override
	public int getColumnCount() {
		return declareColumns().length;
	}
	
	@Override
	public String getColumnName(int columnIndex){
		return declareColumns()[columnIndex];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try{
			return resolveValue(resolveWorkingList().get(rowIndex), columnIndex);
		}catch(IndexOutOfBoundsException e){
			return null;
		}
	}
	
	@Override
	public abstract Object resolveValue(T rowObject, int columnIndex);
}
