/*
 * Shows a list of items in play as a two-column Swing table, with a scaled picture and a name,
 * inside a scroll pane, and reports double-clicks to action listeners. The table model reads its
 * rows from the list given to the constructor. The table is created only in buildContent_Initial,
 * so accessSelectedItems depends on that having run first. Selected rows are taken as model rows
 * before lookup, so a sorted view still returns the matching items.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.lf.ScaledIconCellRenderer;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ItemInPlayTableConstruct extends D20AbstractMVC
{

	private static final Dimension SIZE_PIC= new Dimension(32,32);

	private final AbstractApp _app;
	private final java.util.List _items;
	
	public ItemInPlayTableConstruct(AbstractApp appDM, java.util.List items)
	{
		_app=appDM;
		_items=items;
	}
	
	public PublicItemInPlay[] accessSelectedItems() {
		ItemInPlayTableModel tMdl = (ItemInPlayTableModel) _table.getModel();
		// With SINGLE_SELECTION this holds at most one row, so the returned array has length zero
		// or one.
		int[] selectionRows = _table.getSelectedModelRows();

		PublicItemInPlay[] items = new PublicItemInPlay[selectionRows.length];
		for (int index = 0; index < items.length; index++)
			items[index] = (PublicItemInPlay) tMdl.accessRow(selectionRows[index]);

		return items;
	}

	@Override
	protected JComponent buildContent_Initial()
	{
		ItemInPlayTableModel tMdl2= new ItemInPlayTableModel();
		tMdl2.assignList(_items);
		
		_table= D20LF.Tbl.common();
		_table.setModel(tMdl2);
		// The row height equals the picture height of 32 pixels, so scaled pictures fit each row.
		_table.setRowHeight(SIZE_PIC.height);
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.addMouseListener(new Clicker());
		
		TableColumnModel colModel= _table.getColumnModel();
		TableColumn colImage= colModel.getColumn(Col.PIC);
		// Capping the picture column at 32 pixels keeps it as narrow as the scaled icon.
		colImage.setMaxWidth(SIZE_PIC.width);
		colImage.setCellRenderer( new ScaledIconCellRenderer(SIZE_PIC) );
		
		JScrollPane sPane= D20LF.Spcl.sPane(_table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setPreferredSize(new Dimension(240,150));
		
		JComponent area= PanelFactory.newClearPanel();
		area.add(sPane,BorderLayout.CENTER);
		
		return area;
	}
	
	private static final String[] COLS= {"","Name"};
	
	private class ItemInPlayTableModel extends AbstractTableModelBackedByList
	{

		public String[] declareColumns() {
			return COLS;
		}

		public Object resolveValue(Object row, int column) {
			
			PublicItemInPlay pItem= (PublicItemInPlay) row;

			// Column 0 gets the item's image from the app's image provider by its image id; every
			// other column, which here is only Name, gets the item's name.
			if( column == Col.PIC )
				return renderPicture(pItem);
			else
			{
				return pItem.accessItem().accessName();
			}
		}

		private Image renderPicture(PublicItemInPlay pItem)
		{
			return _app.accessImageProvider().getItemImage(pItem.accessItem().accessImageID());
		}
	}
	
	private class Clicker extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent me)
		{
			// A double press has a click count of exactly 2, so it notifies once; a third quick
			// press has count 3 and does not notify again.
			if(me.getClickCount() == 2)
				notifyActionListeners(new ActionEvent(ItemInPlayTableConstruct.this, 0, "double-click"));
		}
	}
	
	private static class Col
	{
		/**
		 * These indices must match the order of the COLS headers.
		 */
		private static final int PIC= 0;
		private static final int NAME= 1;
	}

	private MultiSortTable _table;
}
