/*
 * Table model that keeps a second list holding the rows of the full list that pass a text filter,
 * and serves table rows from it. assignList replaces the full list through the parent on the Swing
 * thread and then re-applies the last filter, which rebuilds the filtered list and fires the only
 * table change. Subclasses decide matching in acceptsFilter.
 */
package com.calsatro.lf.table;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.SwingSafe;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableModelBackedByFilteredList<T> extends AbstractTableModelBackedByList<T> implements TableModelBackedByFilteredList<T>{
	private final ArrayList<T> _listFiltered;
	private String _lastKnownFilter;
	
	public String getLastKnownFilter(){
		return _lastKnownFilter;
	}
	
	public AbstractTableModelBackedByFilteredList(){
		this(new ArrayList<T>(0));
	}
	
	public AbstractTableModelBackedByFilteredList(ArrayList<T> listFiltered){
		// Copies the given rows into a new list, so later changes to the caller's list do not
		// alter the filtered view.
		_listFiltered = new ArrayList<T>(listFiltered.size());
		_listFiltered.addAll(listFiltered);
		_lastKnownFilter = null;
	}
	
	public void assignLastKnownFilter(String lastKnownFilter){
		_lastKnownFilter = lastKnownFilter;
	}
	
	@Override
	protected List<T> resolveWorkingList(){
		//Override the parent and use the filtered list as the working list
		return accessFilteredList();
	}
	
	@Override
	public void assignList(final List<T> listData){
		SafeRunnable logic = new SafeRunnable("AbstractTableModelBackedByFilteredList.assignList()"){
			@Override
			protected void safeRun() {
				AbstractTableModelBackedByFilteredList.super.assignList(listData);
				recognizeFilter(_lastKnownFilter);
			}};
		SwingSafe.runWait(logic);
	}
	
	@Override
	protected void assignListCompleted() {
		/* Intentionally empty: recognizeFilter() fires the table change
		 * once the filtered list has been rebuilt, so firing here as well
		 * would double-fire table events.
		 * */
	}
	
	@Override
	final public List<T> accessFilteredList(){
		if(_listFiltered==null){
			return super.accessList();
		}
		return _listFiltered;
	}
	
	public void recognizeLastKnownFilter() {
		recognizeFilter(_lastKnownFilter);
	}
	
	final public boolean recognizeFilter(String filter) {
		final List<T> list = accessList();
		
		_listFiltered.clear();
		// A null or empty filter copies every row of the full list.
		if(filter==null || filter.length()==0){
			_listFiltered.ensureCapacity(list.size());
			_listFiltered.addAll(list);
		}else
			for(T dataObject: list)					
				if(this.acceptsFilter(dataObject, filter))
					_listFiltered.add(dataObject);
			
		_listFiltered.trimToSize();
		this.fireTableDataChanged();
		// Stored after the event fires, so listeners reading getLastKnownFilter() during the event
		// still see the previous filter.
		assignLastKnownFilter(filter);
		return true;
	}
	
	final public void recognizeFilterIdle() {
		// Skips the rebuild and event when no filter is recorded; any stored non-null filter, even
		// an empty one, is replaced by null.
		if(_lastKnownFilter!=null)
			recognizeFilter(null);
	}
	
	@Override
	abstract public String[] declareColumns();
	
	@Override
	abstract public Object resolveValue(T rowObject, int columnIndex);
	
	abstract protected boolean acceptsFilter(T dataObject, String filter);
	
	

	@Override
	public List<T> accessList() {
		return super.accessList();
	}

}
