/*
 * Base for merge views that show their data in a sortable table. buildContent creates the table,
 * the subclass's model, a double-click listener and an empty holder area. updateContent must run
 * after it: it fills the model from buildListForTable and puts the table, plus any south content,
 * into the holder. isRevelant reads the model's row count, so it reflects the last update.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.win.MGWinUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

abstract class MergeableTable<D, T> extends MergeableData<D>
		{

	private MultiSortTable _table;
	private AbstractTableModelBackedByList<T> _tableModel;
	private JComponent _area;

	@Override
	final JComponent buildContent() {
		_table = LAF.Table.common();

		_tableModel = buildTableModel();
		_table.setModel( _tableModel );

		initializeTable(_table);

		_table.addMouseListener( new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent me) {
				// Only a left-button double-click reaches the subclass hook.
				if( me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2 )
					recognizeTableDoubleClick(_table);
			}
		} );

		_area = LAF.Area.clear(0,2);

		return _area;
	}

	protected AbstractTableModelBackedByList<T> peekTableModel() {
		return _tableModel;
	}

	protected void recognizeTableDoubleClick(MultiSortTable table) { recognizeTableDoubleClick(); }

	protected void recognizeTableDoubleClick() { }

	protected int getSelected() {
		return _table.getSelectedModelRow();
	}

	protected abstract ArrayList<T> buildListForTable(D data);

	protected void initializeTable(MultiSortTable table) { }

	@Override
	final void updateContent(D data) {
		ArrayList<T> feats = buildListForTable(data);
		_tableModel.assignList( feats );

		JComponent content;
		// The threshold is 120 divided by row height, using integer division. With 16-pixel rows
		// it is 7, so up to 6 rows show unscrolled with the header placed by hand; 7 or more go in
		// a scroll pane 120 pixels high.
		if( feats.size() < 8 * 15 / _table.getRowHeight() ) {
			content = LAF.Area.clear();
			content.add( _table.getTableHeader(), BorderLayout.NORTH );
			content.add( _table );
			PanelFactory.fixWidth(content, 10);
		} else {
			content = LAF.Area.sPaneVertical(_table);
			content.setPreferredSize( new Dimension(10, 120) );
		}

		// The holder is emptied and rebuilt on every update, so old content and old south content
		// never stack up.
		_area.removeAll();
		_area.add( content );
		final JComponent southContent = buildSouthContent(data);
		if( null!=southContent )
			_area.add(southContent, BorderLayout.SOUTH);
		MGWinUtil.forceValidate(_area);
		_area.repaint();
	}

	protected JComponent buildSouthContent(D data) {
		return null;
	}

	protected abstract AbstractTableModelBackedByList<T> buildTableModel();

	/**
	 * Models built on this class do not keep a previous sort order when a new list is assigned.
	 */
	protected static abstract class MergeableTableModel<T> extends AbstractTableModelBackedByList<T>
			{
		@Override
		protected boolean retainPreviouslySortedOrder() {
			return false;
		}
			}

	@Override
	public boolean isRevelant() {
		return _tableModel.getRowCount() > 0;
	}

}
