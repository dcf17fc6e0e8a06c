/*
 * A sortable table shows item templates from a GenericItemInventoryTableModel, with a narrow image
 * column of 24-pixel icons and capped widths for the quantity and weight columns. Every operation
 * fetches the model by casting getModel(), so the model must be a GenericItemInventoryTableModel.
 * Changes to the list and lookups of selected rows are delegated to the model.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.ScaledIconCellRenderer;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GenericItemInventoryTable extends MultiSortTable
{
	public GenericItemInventoryTable(GenericItemInventoryTableModel model)
	{
		setModel(model);
		moldTable();
		// Sorting is turned on only after the model and the column setup are in place.
		setDynamicSortingEnabled(true);
	}
	
	/**
	 * Column indices 3 and 4 must match Cols.QUANTITY and Cols.WEIGHT in the model.
	 */
	protected void moldTable()
	{
		LAF.Table.mold(this);
		Dimension sizeIcon=new Dimension(24, 24);
		ScaledIconCellRenderer renderIcon=new ScaledIconCellRenderer(sizeIcon);
		// The row height matches the 24-pixel icon height, so scaled icons fit without clipping.
		setRowHeight(sizeIcon.height);
		TableColumnModel columns=getColumnModel();
		TableColumn colImage = columns.getColumn(GenericItemInventoryTableModel.Cols.IMAGE);
		// The image column is capped at the icon width of 24 pixels.
		colImage.setMaxWidth(sizeIcon.width);
		colImage.setCellRenderer(renderIcon);
		
		TableColumn colQuantity = columns.getColumn(3);
		TableColumn colWeight = columns.getColumn(4);
		colWeight.setMaxWidth(44);
		colQuantity.setMaxWidth(40);
	}
	
	public void refreshItems(List<ItemTemplate> items)
	{
		GenericItemInventoryTableModel model = (GenericItemInventoryTableModel) getModel();
		// Replacing the list is followed by moldTable, which reapplies the icon renderer and
		// column widths to the current column model.
		model.assignList(items);
		moldTable();
	}

	public ArrayList<ItemTemplate> removeSelected(int[] selected)
	{
		GenericItemInventoryTableModel model = (GenericItemInventoryTableModel)getModel();
		// Returns the removed templates so the caller can move them elsewhere.
		ArrayList<ItemTemplate> removed=model.removeItems(selected);
		return removed;
	}

	public void addItems(ItemTemplate[] items)
	{
		GenericItemInventoryTableModel model = (GenericItemInventoryTableModel) getModel();
		model.newItems(items);
	}
	
	public GenericItemInventoryTableModel accessModel() {
		return (GenericItemInventoryTableModel)getModel();
	}
	
	public ItemTemplate[] accessSelected(int[] selected)
	{
		GenericItemInventoryTableModel model = (GenericItemInventoryTableModel) getModel();
		// The indexes are model rows, matching what GenericItemChooser passes from
		// getSelectedModelRows.
		return model.accessItems(selected);
	}
}
