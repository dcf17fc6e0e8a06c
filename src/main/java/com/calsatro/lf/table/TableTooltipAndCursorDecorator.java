/*
 * Keeps a table's tooltip and cursor in step with the cell under the pointer. On each mouse move
 * it finds the row and column, derives tooltip text from the cell value's type, and takes the
 * cursor from a CursorProvider value, with the default cursor otherwise.
 */
package com.calsatro.lf.table;

import com.calsatro.lf.ui.CursorProvider;
import com.calsatro.lf.ui.TooltipProvider;
import com.lorbenix.jadvanced.table.specialcontent.SpecialTableContent;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Decorates a multi-sort table with a mouse motion listener that updates
 * the tooltip and cursor for the cell under the mouse.
 */
public class TableTooltipAndCursorDecorator{
	private static void resolveTooltip(MultiSortTable table, int row, int col) {
		// Negative indices mean the pointer is over no cell, so the tooltip is cleared; a null
		// cell value leaves the tooltip unchanged.
		if (row > -1 && col > -1) {
			Object obj = table.getValueAt(row, col);
			
			if (obj != null) {
				String objText;
				// Order matters: a value that is both a component or icon and a TooltipProvider
				// gets no tooltip, because the component and icon test comes first.
				if(obj instanceof SpecialTableContent)
					objText = ((SpecialTableContent)obj).asString(table, row, col);
				else if(obj instanceof JComponent || obj instanceof Icon)
					objText = "";
				else if(obj instanceof TooltipProvider)
					objText = ((TooltipProvider)obj).provideTooltip();
				else if(obj instanceof String)
					objText = (String)obj;
				else if(obj instanceof Double){
					Double dub = (Double)obj; 
					objText = dub.toString();
				}
				else if(obj instanceof Image)
					objText = null;
				else
					objText = obj.toString();
				
				String text = objText; 
				
				if (text != null && text.length() > 0){
					// A throwaway random text is set first so the next call always changes the
					// value, even when the text equals the current tooltip.
					table.setToolTipText(Double.toString(Math.random()));
					table.setToolTipText(text);
				}else
					table.setToolTipText(null);
			}
		}else
			table.setToolTipText(null);
	}
	
	private static interface Cursors{
		final static Cursor DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);
	}
	
	private static void resolveCursor(MultiSortTable table, int row, int col){
		Cursor c = Cursors.DEFAULT;
		// Cells outside the table or without a CursorProvider value get the default cursor.
		if(row>-1 && col>-1){
			Object obj = table.getValueAt(row, col);
			if(obj instanceof CursorProvider)
				c = ((CursorProvider)obj).provideCursor();
		}
		table.setCursor(c);
	}
	
	public static void decorate(final MultiSortTable table){
		table.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent me) {
				int row = table.actualRowAtPoint(me.getPoint());
		    	// getColumnIndexAtX returns -1 past the last column, which both resolvers treat as
		    	// no cell.
		    	int col = table.getColumnModel().getColumnIndexAtX(me.getX());
		    	resolveTooltip(table, row, col);		    		
		    	resolveCursor(table, row, col);		    	
		    }				
	    });
	}
}
