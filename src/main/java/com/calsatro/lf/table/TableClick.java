/*
 * Immutable snapshot of a mouse event on a MultiSortTable, resolving view and model row and
 * column, the cell value and the pointer's offset inside the cell at creation time. The button
 * adapter compares a press snapshot with later drag and release snapshots through isSameCell, and
 * buttonized values can hit-test with cellX, cellY, cellW and cellH.
 */
package com.calsatro.lf.table;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public final class TableClick{
	public final MultiSortTable table;
	public final Point mouseAt;
	private final Point _mouseAtOnScreen;
	public final int clickCount;
	public final int button;
	public final int viewColumn;
	public final int viewRow;
	public final int modelColumn;
	public final int modelRow;
	public final Object value;
	
	public final int cellX; 
	public final int cellY; 
	public final int cellW;
	public final int cellH;
	
	public TableClick(MultiSortTable table, MouseEvent me){
		this.table = table;
		this.mouseAt = me.getPoint();
		
		_mouseAtOnScreen = me.getLocationOnScreen();
		
		this.clickCount = me.getClickCount();
		this.button = me.getButton();
		
		this.viewColumn = table.columnAtPoint(mouseAt);
		this.viewRow = table.rowAtPointBackdoor(mouseAt);
		
		this.modelColumn = table.convertColumnIndexToModel(viewColumn);
		this.modelRow = table.convertRowIndexToModel(viewRow);
		
		// Outside any cell the value is null and all cell geometry is zero, and isValid() reports
		// false.
		if(modelRow < 0 || modelColumn < 0){
			this.value = null;
			
			this.cellX = 0;
			this.cellY = 0;
			this.cellW = 0;
			this.cellH = 0;
		}else{
			this.value = table.getModel().getValueAt(modelRow, modelColumn);
			
			Rectangle within = table.getCellRect(viewRow, viewColumn, true);
			
			// Offset from the cell's top-left corner: a press at x=130 in a cell starting at x=100
			// gives cellX 30.
			this.cellX = mouseAt.x - within.x; 
			this.cellY = mouseAt.y - within.y;
			this.cellW = table.getColumnModel().getColumn(viewColumn).getWidth();
			this.cellH = table.getRowHeight(viewRow);
		}
	}
	
	public boolean isValid(){
		return (modelRow >= 0 && modelColumn >= 0);
	}
	
	public boolean isSameCell(TableClick otherClick){
		if(null == otherClick)
			return false;
		
		// Compares view indices, so a match means the same displayed position even if sorting
		// changed the model row behind it.
		return (viewRow == otherClick.viewRow && viewColumn == otherClick.viewColumn);
	}
	
	public boolean isSingle(){
		return clickCount == 1;
	}
	
	public boolean isDouble(){
		return clickCount == 2;
	}
	
	public boolean isLeft(){
		return button == MouseEvent.BUTTON1;
	}
	
	public boolean isRight(){
		return button == MouseEvent.BUTTON3;
	}
	
	/**
	 * Resolve the location of the mouse press as it is relative to the container holding the table.
	 * @return Location/Point relative to table parent container.
	 */
	public Point resolvePopupLocation(){
		// For example, a screen x of 500 with the parent at screen x 420 gives x 80.
		Point at = table.getParent().getLocationOnScreen();
		
		at.x = this._mouseAtOnScreen.x - at.x;
		at.y = this._mouseAtOnScreen.y - at.y;
		return at;
	}
}
