/*
 * Button adapter whose ordinary and right clicks on cells do nothing; only button cells react.
 */
package com.calsatro.lf.table;

public class DefaultTableButtonMouseAdapter extends AbstractTableButtonMouseAdapter{
	
	public DefaultTableButtonMouseAdapter(MultiSortTable table){
		super(table);
	}
	
	@Override
	protected void processNormalClick(TableClick click){
		//Default does nothing
	}	

	@Override
	protected void processRightClick(TableClick click) {		
		//Default does nothing
	}
}
