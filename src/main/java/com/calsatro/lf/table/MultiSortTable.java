/*
 * A JTable that orders its rows itself, without a RowSorter, using up to five column directives
 * kept in priority order in _sortingColumns. Header clicks (MouseHandler), setSortingStatus and
 * cancelSorting change that list and fire the sortingStatus property. Its listener saves the
 * selection as model rows, drops the cached row permutation and restores the selection.
 * getViewToModel rebuilds the permutation lazily by stable-sorting Row objects, whose compareTo
 * walks the directives with per-class comparators, and getModelToView inverts it. The overridden
 * convertRowIndex methods go through these arrays, so every view/model translation sees the
 * current order. Model changes also discard the cache and the analysed column classes, and the
 * wrapped header renderer draws arrows sized by priority.
 */
package com.calsatro.lf.table;

import com.calsatro.lf.HTMLTooltip;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Public row methods without Model in their name take or return view rows; the Model variants
 * convert through the cached permutation.
 */
public class MultiSortTable extends JTable implements Serializable {

	// #################################################### ATTRIBUTES

	private static final Logger lg = Logger.getLogger(MultiSortTable.class);

	// ############################################ STATIC VARIABLES

	final public static int DESCENDING = -1;

	/**
	 * With DESCENDING and ASCENDING, these are the only directions handled: the value plus one
	 * indexes DIRECTION, and the direction multiplies comparator results.
	 */
	final public static int NOT_SORTED = 0;

	final public static int ASCENDING = 1;

	/**
	 * Sentinel returned by getDirective for unsorted columns. It is compared by identity and never
	 * put in _sortingColumns, so indexOf gives -1 and its direction reads as NOT_SORTED.
	 */
	private static final Directive EMPTY_DIRECTIVE = new Directive(-1, 0);

	/**
	 * Fired with a copy of the old directive list and the live list; SortingStatusChangeListener
	 * reacts to it.
	 */
	public static final String SORTING_STATUS_PROPERTY = "sortingStatus";

	// ############################################ INSTANCE VARIABLES

	private final MouseListener _mouseListener = new MouseHandler();

	/**
	 * Keyed by the exact class analyzeColumnClass reports; lookups do not consider superclasses or
	 * interfaces.
	 */
	private final Map<Class<?>, Comparator<?>> _ascendingComparators = new HashMap<>();

	/**
	 * When a DESCENDING directive's column class has an entry here, its result is used as is
	 * instead of negating the ascending result.
	 */
	private final Map<Class<?>, Comparator<?>> _descendingComparators = new HashMap<>();

	/**
	 * Directives in priority order: index 0 is compared first and draws a single arrow. Through
	 * setSortingStatus it holds at most five entries, none of them NOT_SORTED.
	 */
	private final List<Directive> _sortingColumns = new ArrayList<>();

	/**
	 * Gates only header-click sorting; setSortingStatus works regardless.
	 */
	private boolean _dynamicSortingEnabled = false;

	/**
	 * Model column index below which header clicks leave sorting unchanged.
	 */
	private int _dynamicSortingColumnStart = 0;

	/**
	 * First view row included in sorting; rows before it keep model order.
	 */
	private int _dynamicSortingRowStart = 0;

	/**
	 * Number of trailing rows left out of sorting and kept in model order.
	 */
	private int _dynamicSortingRowIgnoreLastCount = 0;
	
	/**
	 * Cached view-to-model permutation; null means stale, and getViewToModel rebuilds it.
	 */
	private Row[] _viewToModel;

	/**
	 * Inverse of _viewToModel, derived from it; both are cleared together.
	 */
	private int[] _modelToView;
	
	/**
	 * Per-model-column cache for analyzeColumnClass, reset on every table change.
	 */
	private Class<?>[] _analyzedColumnClasses;

	/**
	 * When set, Row.compareTo casts the model to TableModelBackedByList of TieredTableRow and
	 * compares rows through their ancestors.
	 */
	private boolean _isTiered = false;

	// #################################################### CONSTRUCTORS

	public MultiSortTable() {
		// setTableHeader can already run inside the JTable constructor, before _mouseListener is
		// initialised and while it is skipped, so the listener is added here once super returns;
		// the header may be null.
		if (null != getTableHeader())
			getTableHeader().addMouseListener(_mouseListener);

		initialize();
	}

	public MultiSortTable(TableModel dm) {
		super(dm);

		if (null != getTableHeader())
			getTableHeader().addMouseListener(_mouseListener);

		initialize();
	}

	public MultiSortTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);

		if (null != getTableHeader())
			getTableHeader().addMouseListener(_mouseListener);

		initialize();
	}

	public MultiSortTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);

		if (null != getTableHeader())
			getTableHeader().addMouseListener(_mouseListener);

		initialize();
	}

	public MultiSortTable(int numRows, int numColumns) {
		super(numRows, numColumns);

		if (null != getTableHeader())
			getTableHeader().addMouseListener(_mouseListener);

		initialize();
	}

	public MultiSortTable(Vector<?> rowData, Vector<?> columnNames) {
		super((Vector<? extends Vector>) rowData, columnNames);

		if (null != getTableHeader())
			getTableHeader().addMouseListener(_mouseListener);

		initialize();
	}

	public MultiSortTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);

		if (null != getTableHeader())
			getTableHeader().addMouseListener(_mouseListener);

		initialize();
	}

	/**
	 * Every constructor ends here, so each instance resyncs selection and repaints on sorting
	 * changes.
	 */
	private void initialize() {
		addPropertyChangeListener(SORTING_STATUS_PROPERTY, new SortingStatusChangeListener());
	}
	
	/**
	 * Triggers no re-sort; the setting applies once the cached order is next cleared.
	 */
	public void setTiered(boolean tiered) {
		_isTiered = tiered;
	}

	// #################################################### AUTO-SORTER FUNCTIONS

	@Override
	public void setRowSorter(RowSorter sorter) {
		// Rows are ordered only through this class's own mapping and convertRowIndex overrides, so
		// a RowSorter is refused.
		throw new UnsupportedOperationException("DP:Don't use this.");
	}

	@Override
	public void setAutoCreateRowSorter(boolean autoCreateRowSorter) {
		// Refused for the same reason as setRowSorter.
		throw new UnsupportedOperationException("DP:Don't use this.");
	}

	public boolean isDynamicSortingEnabled() {
		return _dynamicSortingEnabled;
	}

	/**
	 * Takes effect on the next header click; existing directives stay.
	 */
	public void setDynamicSortingEnabled(boolean enabled) {
		_dynamicSortingEnabled = enabled;
	}

	public int getDynamicSortingRowStart() {
		return _dynamicSortingRowStart;
	}

	/**
	 * Nothing is re-sorted now; the value is used when getViewToModel next rebuilds.
	 */
	public void setDynamicSortingRowStart(int rowStart) {
		_dynamicSortingRowStart = rowStart;
	}

	public int getDynamicSortingRowIgnoreLastCount() {
		return _dynamicSortingRowIgnoreLastCount;
	}

	public void setDynamicSortingRowIgnoreLastCount(int rowLastCount) {
		_dynamicSortingRowIgnoreLastCount = rowLastCount;
	}

	public int getDynamicSortingColumnStart() {
		return _dynamicSortingColumnStart;
	}

	public void setDynamicSortingColumnStart(int columnStart) {
		_dynamicSortingColumnStart = columnStart;
	}

	@Override
	public void setTableHeader(JTableHeader newTableHeader) {
		// Undoes what this method did to the old header, removing the click listener and
		// unwrapping the renderer.
		JTableHeader oldTableHeader = getTableHeader();
		if (null != oldTableHeader) {
			// remove old _mouseListener
			if (null != _mouseListener)
				oldTableHeader.removeMouseListener(_mouseListener);

			// restore original Header Renderer
			TableCellRenderer oldHeaderRenderer = oldTableHeader.getDefaultRenderer();
			if (oldHeaderRenderer instanceof SortableHeaderRenderer) {
				SortableHeaderRenderer usurper = (SortableHeaderRenderer) oldHeaderRenderer;
				oldTableHeader.setDefaultRenderer(usurper.getOriginalHeaderRenderer());
			}
		}

		super.setTableHeader(newTableHeader);

		// The renderer is wrapped even when this runs from the JTable constructor. The listener is
		// null at that point, which is why each constructor adds it afterwards.
		if (null != newTableHeader) {
			// reinstall _mouseListener
			if (null != _mouseListener)
				newTableHeader.addMouseListener(_mouseListener);

			// replace original usurped Header Renderer, with original nested.
			newTableHeader.setDefaultRenderer(new SortableHeaderRenderer(newTableHeader.getDefaultRenderer()));
		}
	}

	@Deprecated
	// Misleading! Might wrongly assume that view coord where model coord is wanted.
	public int rowAtPoint(Point point) {
		return super.rowAtPoint(point);
	}

	/** View coord, not model coord. */
	public final int actualRowAtPoint(Point point) {
		return super.rowAtPoint(point);
	}

	/** @return Not model coord. */
	int rowAtPointBackdoor(Point point) {
		return super.rowAtPoint(point);
	}

	/**
	 * A miss gives -1, which convertRowIndexToModel passes through unchanged.
	 */
	public int modelRowAtPoint(Point point) {
		return this.convertRowIndexToModel(super.rowAtPoint(point));
	}

	@Deprecated
	// Misleading! Might wrongly assume that view coord where model coord is wanted.
	public boolean isRowSelected(int row) {
		return super.isRowSelected(row);
	}

	public boolean isModelRowSelected(int index) {
		// Expects a model index below the row count; it is mapped to its view row first.
		return super.isRowSelected(convertRowIndexToView(index));
	}

	@Deprecated
	// Misleading! Might wrongly assume that view coord where model coord is wanted.
	public int getSelectedRow() {
		return super.getSelectedRow();
	}

	public int getSelectedModelRow() {
		// -1 when nothing is selected, since negatives pass through the conversion.
		return this.convertRowIndexToModel(super.getSelectedRow());
	}

	public void setSelectedModelRow(int modelRow) {
		// Negative indexes leave the selection unchanged.
		if (modelRow < 0)
			return;

		final int viewRow = convertRowIndexToView(modelRow);
		// Replaces the whole row selection with this one view row.
		getSelectionModel().setSelectionInterval(viewRow, viewRow);
	}

	public void addSelectedModelRow(int modelRow) {
		if (modelRow < 0)
			return;

		final int viewRow = convertRowIndexToView(modelRow);
		// Adds this view row to the existing selection.
		getSelectionModel().addSelectionInterval(viewRow, viewRow);
	}

	public void clearSelection() {
		// Clears only the row selection model, not the column selection that JTable.clearSelection
		// also resets.
		getSelectionModel().clearSelection();
	}

	@Deprecated
	// Misleading! Might wrongly assume that view coord where model coord is wanted.
	public int[] getSelectedRows() {
		return super.getSelectedRows();
	}

	public int[] getSelectedModelRows() {
		// Converts each selected view row to its model row and sorts the result ascending. For
		// example, view rows {0, 2} mapping to model rows {5, 1} return {1, 5}.
		int[] selectedRows = super.getSelectedRows();

		int index = selectedRows.length;
		while (index-- > 0) {
			selectedRows[index] = this.convertRowIndexToModel(selectedRows[index]);
		}
		Arrays.sort(selectedRows);
		return selectedRows;
	}

	public void setSelectedModelRows(int[] modelRows) {
		ListSelectionModel selection = getSelectionModel();

		// Adjusting mode lets listeners treat the clear and all the additions as one change.
		selection.setValueIsAdjusting(true);
		selection.clearSelection();
		{
			int index = modelRows.length;
			while (index-- > 0) {
				// Negative entries are skipped; every other entry must be a valid model index.
				if (modelRows[index] < 0)
					continue;

				int viewIndex = convertRowIndexToView(modelRows[index]);
				selection.addSelectionInterval(viewIndex, viewIndex);
			}
		}
		selection.setValueIsAdjusting(false);
	}

	public void scrollSelectionToVisible() {
		// Scrolls vertically to the lowest selected view row, starting the target rectangle at x
		// 0.
		final int firstSelectedRow = this.getSelectionModel().getMinSelectionIndex();
		if (firstSelectedRow < 0)
			return;

		// The column argument is the model column count, one past the last column; only the
		// rectangle's y, height and x are used below.
		int columns = this.getModel().getColumnCount();
		Rectangle rect = this.getCellRect(firstSelectedRow, columns, true);

		// starts at the left edge, so we won't shift horizontally to the far right.
		Rectangle rowRect = new Rectangle(0, rect.y, rect.x, rect.height);
		this.scrollRectToVisible(rowRect);
	}

	// #################################################### ROW ALIGNMENT

	@Override
	public int convertRowIndexToModel(int viewRowIndex) {
		// Negative inputs, such as -1 for no row, pass through unchanged.
		if (viewRowIndex < 0)
			return viewRowIndex;

		return convertRowsIndexToModel(new int[] { viewRowIndex })[0];
	}

	/**
	 * Each index must lie in 0..rowCount-1; the lookup first builds the sorted permutation if it
	 * is stale.
	 */
	public final int[] convertRowsIndexToModel(int[] viewRowIndices) {
		int[] modelIndices = new int[viewRowIndices.length];

		// An empty input returns an empty array without touching the cache.
		if (0 < viewRowIndices.length) {
			Row[] viewToModel = this.getViewToModel();
			for (int i = 0; i < viewRowIndices.length; i++) {
				modelIndices[i] = viewToModel[viewRowIndices[i]]._modelIndex;
			}
		}

		return modelIndices;
	}

	/**
	 * Returns an array of length rowIndexStop, with -1 for view rows below rowIndexStart and the
	 * model row otherwise. For example, start 2 and stop 4 give {-1, -1, m2, m3}.
	 */
	public final int[] convertAllViewRowIndexToModel(int rowIndexStart, int rowIndexStop) {
		int[] viewIndices = new int[rowIndexStop];

		Row[] conversion = this.getViewToModel();
		for (int i=0; i<rowIndexStop; i++) {
			if (i < rowIndexStart)
				viewIndices[i] = -1;
			else
				viewIndices[i] = conversion[i]._modelIndex;
		}

		return viewIndices;
	}

	public final int[] convertAllViewRowIndexToModel(int rowIndexStop) {
		return convertAllViewRowIndexToModel(0, rowIndexStop);
	}

	@Override
	public int convertRowIndexToView(int modelRowIndex) {
		// Negatives pass through; otherwise this indexes the inverse permutation, rebuilt through
		// getViewToModel when stale.
		if (modelRowIndex < 0)
			return modelRowIndex;

		return this.getModelToView()[modelRowIndex];
	}

	// #################################################### SORTING INFORMATION

	public int getSortingStatus(int column) {
		// Takes a model column; unsorted columns yield NOT_SORTED through the sentinel's
		// direction.
		return getDirective(column)._direction;
	}

	public int getSortingPriority(int modelColumn) {
		// 0 for the primary column and -1 for an unsorted one, since the sentinel is never in the
		// list.
		return _sortingColumns.indexOf(getDirective(modelColumn));
	}

	// #################################################### SORTING MECHANISM

	public void setSortingStatus(int column, int status) {
		// Any existing directive for the column is removed and a new one appended. Re-sorting a
		// column, even the primary one, therefore makes it the last priority.
		Directive directive = getDirective(column);
		List<Directive> oldColumns = new ArrayList<>(_sortingColumns);

		if (directive != EMPTY_DIRECTIVE)
			_sortingColumns.remove(directive);
		if (status != NOT_SORTED) {
			// Keeps at most five directives: with five present, the lowest-priority one is dropped
			// before appending. The status should be ASCENDING or DESCENDING, because the header
			// icon indexes DIRECTION with it.
			if (_sortingColumns.size() > 4)
				_sortingColumns.remove(4);
			_sortingColumns.add(new Directive(column, status));
		}

		// The old value is a copy so the event carries both states. Component still skips the
		// event when the lists are equal, as when setting NOT_SORTED on an unsorted column.
		firePropertyChange(SORTING_STATUS_PROPERTY, oldColumns, _sortingColumns);
	}

	public void cancelSorting() {
		// Firing is what clears the cached order; with an already empty list, no event is fired.
		List<Directive> oldColumns = new ArrayList<>(_sortingColumns);
		_sortingColumns.clear();

		firePropertyChange(SORTING_STATUS_PROPERTY, oldColumns, _sortingColumns);
	}

	public void setComparator(Class<?> columnClass, Comparator<?> comparator) {
		// A null comparator unregisters the class rather than storing null.
		if (null == comparator)
			_ascendingComparators.remove(columnClass);
		else
			_ascendingComparators.put(columnClass, comparator);
	}

	/**
	 * Optional; without a descending {@link Comparator} the general one is used with the direction reversed.
	 */
	public void setDescendingComparator(Class<?> columnClass, Comparator<?> comparator) {
		if (null == comparator)
			_descendingComparators.remove(columnClass);
		else
			_descendingComparators.put(columnClass, comparator);
	}
	
	/**
	 * Reverts the class to the default choice made in getComparator.
	 */
	public void removeComparator(Class<?> columnClass) {
		_ascendingComparators.remove(columnClass);
		_descendingComparators.remove(columnClass);
	}

	private void updateSortingColumns() {
		// Null when tableChanged runs from the JTable constructor, before field initialisers have
		// run.
		if (null == _sortingColumns)
			return;

		final int count = getModel().getColumnCount();
		Iterator<Directive> it = _sortingColumns.iterator();
		Directive directive;
		while (it.hasNext()) {
			directive = it.next();
			// Drops directives on model columns that no longer exist. For example, after the
			// column count shrinks from 5 to 3, a directive on column 4 is removed.
			if (directive._column >= count)
				it.remove();
		}
	}

	@Override
	public void tableChanged(TableModelEvent event) {
		// Caches are cleared before super.tableChanged, so any row conversion it triggers rebuilds
		// from the new model.
		try {
			// re-organize Rows when underlying Row content may have changed.
			clearSortingState();

			updateSortingColumns();

			// start from scratch, in case inherent column type has changed.
			_analyzedColumnClasses = null;

			super.tableChanged(event);

			// Re-sorting can move rows even when only cell values changed, so the whole table is
			// resized and repainted.
			if (isSorting())
				super.resizeAndRepaint();
		} catch (Exception e) {
			// Exceptions are logged and not rethrown to the model that fired the event.
			lg.error("Failed to recognize table change", e);
		}
	}

	// #################################################### COMPARATORS

	public static final Comparator COMPARABLE_COMPARATOR = new Comparator() {

		// Puts nulls after non-null values, though Row.compareValues handles nulls before any
		// comparator is reached. Non-null arguments must be mutually Comparable.
		public int compare(Object obj1, Object obj2) {
			if (null == obj1) {
				return (null == obj2) ? 0 : 1;
			} else if (null == obj2) {
				return -1;
			}

			return ((Comparable) obj1).compareTo(obj2);
		}
	};

	public static final Comparator CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator() {

		// Compares the String.valueOf text of any two objects, ignoring case; nulls go last.
		public int compare(Object obj1, Object obj2) {
			if (null == obj1) {
				return (null == obj2) ? 0 : 1;
			} else if (null == obj2) {
				return -1;
			}

			try {
				return String.valueOf(obj1).compareToIgnoreCase(String.valueOf(obj2));
			} catch (NullPointerException npe) {
				return -1;
			}
		}
	};

	/**
	 * Checks an exact-class registration first. Otherwise, Comparable classes other than String
	 * use natural order, and String and all other classes use case-insensitive text.
	 */
	private Comparator<?> getComparator(Class<?> columnType) {
		Comparator<?> comparator = _ascendingComparators.get(columnType);
		if (null != comparator)
			return comparator;

		if (!String.class.equals(columnType) && Comparable.class.isAssignableFrom(columnType)) {
			return COMPARABLE_COMPARATOR;
		}

		return CASE_INSENSITIVE_STRING_COMPARATOR;
	}

	/**
	 * Cached per model column until the next tableChanged; a column whose model class is Object or
	 * null is classified by scanning its non-null values.
	 */
	private Class analyzeColumnClass(int column) {
		TableModel model = this.getModel();

		// cache a container to store analyzed column classes
		Class[] cache = _analyzedColumnClasses;
		// Sized once by the current column count; tableChanged resets it, so a new column count
		// gets a new array.
		if (null == cache)
			_analyzedColumnClasses = new Class[model.getColumnCount()];

		// if our column has been analyzed, return known type immediately
		Class<?> columnType = _analyzedColumnClasses[column];
		if (null != columnType)
			return columnType;

		// we need to analyze our first column model
		columnType = model.getColumnClass(column);
		if (null == columnType)
			columnType = Object.class; // Don't use Comparable.class.

		// TableModel.getColumnClass() could return Object.class if NO
		// declaration found so we must now resort to more radical measures.
		if (columnType == Object.class) {
			// find all the specific classes each cell on column can be
			HashSet types = new HashSet();
			for (int row = model.getRowCount(); row-- > 0;) {
				Object element = model.getValueAt(row, column);
				if (null == element)
					continue;
				types.add(element.getClass());
			}

			// if there is any answer, choose one
			if (types.size() > 0) {
				// With values of several classes, which one is taken depends on HashSet order. A
				// column holding only nulls stays Object.class and gets the case-insensitive text
				// comparator.
				columnType = (Class) types.toArray()[0];
			}
		}

		this._analyzedColumnClasses[column] = columnType;
		return columnType;
	}

	// #################################################### LEVEL 1

	private void clearSortingState() {
		// Only the cached permutations are dropped; the directives stay, and the next conversion
		// re-sorts.
		_viewToModel = null;
		_modelToView = null;
	}

	public final boolean isSorting() {
		// Null-safe because tableChanged can call this during construction.
		return null != _sortingColumns && !_sortingColumns.isEmpty();
	}

	/**
	 * Linear search by model column that returns the EMPTY_DIRECTIVE sentinel rather than null.
	 */
	private Directive getDirective(int column) {
		Directive directive;
		Iterator<Directive> it = _sortingColumns.iterator();
		while (it.hasNext()) {
			directive = it.next();
			if (directive._column == column)
				return directive;
		}

		return EMPTY_DIRECTIVE;
	}

	protected Row[] getViewToModel() {
		if (null == _viewToModel) {
			// Starts in identity order, with one Row per model row.
			int tableModelRowCount = getRowCount();

			_viewToModel = new Row[tableModelRowCount];
			{
				int index = tableModelRowCount;
				while (index-- > 0) {
					_viewToModel[index] = new Row(index);
				}
			}

			// Sorts only the half-open range from _dynamicSortingRowStart to rowCount minus the
			// ignored tail. For example, 10 rows with start 2 and ignore 1 sort view rows 2 to 8.
			// Arrays.sort on objects is stable, so rows equal on every directive keep model order.
			if (isSorting()
				&& _dynamicSortingRowStart <= tableModelRowCount - _dynamicSortingRowIgnoreLastCount
				&& tableModelRowCount - _dynamicSortingRowIgnoreLastCount > 0)
				Arrays.sort(_viewToModel, _dynamicSortingRowStart, tableModelRowCount - _dynamicSortingRowIgnoreLastCount);
		}

		return _viewToModel;
	}

	/**
	 * Inverts the permutation: view-to-model {2, 0, 1} places model row 2 at view 0, giving {1, 2,
	 * 0}.
	 */
	protected int[] getModelToView() {
		if (null == _modelToView) {
			Row[] rows = getViewToModel();

			_modelToView = new int[rows.length];
			{
				int index = _modelToView.length;
				while (index-- > 0) {
					_modelToView[rows[index]._modelIndex] = index;
				}
			}
		}

		return _modelToView;
	}

	// #################################################### NESTED CLASSES

	private final class SortingStatusChangeListener implements java.beans.PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			// Selection is read as model rows before the cache is cleared, while the old mapping
			// still applies. Reading it afterwards would map view rows through the new order and
			// reselect different rows.
			int[] selected = MultiSortTable.this.getSelectedModelRows();

			MultiSortTable.this.clearSortingState();

			MultiSortTable.this.setSelectedModelRows(selected);
			MultiSortTable.this.scrollSelectionToVisible();

			if (null != MultiSortTable.this.getTableHeader())
				MultiSortTable.this.getTableHeader().repaint();
			MultiSortTable.this.repaint();
		}
	}

	/**
	 * One per model row; the Row array is sorted, and compareTo reads the table's current
	 * directives and model on every comparison.
	 */
	protected class Row implements Comparable<Row> {
		// ############################################ INSTANCE VARIABLES

		private final int _modelIndex;

		// ################################################ CONSTRUCTORS

		public Row(int index) {
			_modelIndex = index;
		}

		// ############################### PRIVATE METHODS ###############################

		private int compareValues(Object obj1, Object obj2, Comparator comparator) {
			// Nulls sort before any non-null value before the comparator is called, so its own
			// null handling is never reached. In a DESCENDING directive without a descending
			// comparator, the sign flip moves them last.
			if (null == obj1 && null == obj2)
				return 0;
			else if (null == obj1)
				return -1;
			else if (null == obj2)
				return 1;
			else
				return comparator.compare(obj1, obj2);
		}
		
		/**
		 * Follows accessParent tiersToClimb times; 0 returns the given row unchanged.
		 */
		private TieredTableRow climbTiersToFindParent(TieredTableRow child, int tiersToClimb) {
			TieredTableRow parent = child;
			
			int i=tiersToClimb;
			
			while(i-- > 0) {
				parent = parent.accessParent();
			}
			
			return parent;
		}

		// ################################ INTERFACE METHODS ################################

		public int compareTo(Row otherRow) {

			// row information
			final int row1 = _modelIndex;
			final int row2 = otherRow._modelIndex;

			// Sort on column
			int comparison = 0;

			// COLUMN MODEL INFORMATION
			TableModel tableModel = getModel();

			// Directives are tried in priority order, and the first non-zero result decides; if
			// all are zero the result is 0.
			Iterator<Directive> it = _sortingColumns.iterator();
			Directive directive;
			while (it.hasNext() && 0 == comparison) {
				directive = it.next();

				final int column = directive._column;

				Object obj1 = tableModel.getValueAt(row1, column);
				Object obj2 = tableModel.getValueAt(row2, column);
				
				// The model must be a TableModelBackedByList whose list holds TieredTableRow
				// elements in model-row order, since rows are looked up by model index.
				if (_isTiered) {
					TableModelBackedByList<?> tieredModel = (TableModelBackedByList) tableModel;
					List<?> rows = tieredModel.accessList();
					TieredTableRow tieredRow1 = (TieredTableRow) rows.get(row1);
					TieredTableRow tieredRow2 = (TieredTableRow) rows.get(row2);
					
					int tier1 = tieredRow1.accessTier();
					int tier2 = tieredRow2.accessTier();
					
					TieredTableRow parent1 = tieredRow1.accessParent();
					TieredTableRow parent2 = tieredRow2.accessParent();
					
					// For example, tiers 3 and 1 give a difference of 2, so row1's parent and then
					// one more accessParent step supply the value compared with row2's own.
					int tierDifference = tier1 - tier2;
					// Same tier with different parents compares the parents' values; rows sharing
					// a parent, including both null, compare their own values.
					if (0 == tierDifference) {
						// rows are on same tier
						
						if (parent1 != parent2) {
							// parents must be promoted to be compared
							obj1 = tableModel.getValueAt(rows.indexOf(parent1), column);
							obj2 = tableModel.getValueAt(rows.indexOf(parent2), column);
						}
					} else if (0 < tierDifference) {
						// row1 is on a higher tier to row2
						
						// climb one less tiers, since they will not be compared on same tier
						parent1 = climbTiersToFindParent(parent1, tierDifference - 1);
						
						// promote parent1 so values on same tier can be compare
						obj1 = tableModel.getValueAt(rows.indexOf(parent1), column);
					} else { // tierDifference < 0
						// row2 is on a higher tier to row1
						
						// climb one less tiers, since they will not be compared on same tier
						parent2 = climbTiersToFindParent(parent2, -tierDifference - 1);
						
						// promote parent2 so values on same tier can be compare
						obj2 = tableModel.getValueAt(rows.indexOf(parent2), column);
					}
				}

				// Looked up for every directive on every comparison, but cached after the first
				// call.
				Class<?> columnType = analyzeColumnClass(column);

				// A descending comparator is optional; without one the general comparator is reversed below.
				if( DESCENDING == directive._direction ) {
					// A registered descending comparator's result is used without the sign flip.
					Comparator<?> comparator = _descendingComparators.get(columnType);
					if( null != comparator ) {
						comparison = this.compareValues(obj1, obj2, comparator);
						// continue re-checks the loop condition, so a non-zero result here ends
						// the loop.
						continue;
					}
				}
				
				// Multiplying by the direction, -1 or 1, reverses ascending order for DESCENDING.
				comparison = this.compareValues(obj1, obj2, getComparator(columnType)) * directive._direction;
			}

			return comparison;
		}
	}

	/**
	 * Returns the header's view column index under x, or -1.
	 */
	protected int determineColumnAtX( int x ) {
		JTableHeader header = getTableHeader();
		TableColumnModel columnModel = header.getColumnModel();
		return columnModel.getColumnIndexAtX(x);
	}

	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent event) {
			// The handler is only added to table headers, so the source is always one.
			JTableHeader header = (JTableHeader) event.getSource();
			TableColumnModel columnModel = header.getColumnModel();

			int viewColumn = determineColumnAtX(event.getX());
			if (0 > viewColumn)
				return;

			Rectangle r = header.getHeaderRect(viewColumn);
			Rectangle shrunkenRect = new Rectangle(r);
			// Clicks within 3 pixels of either column edge are treated as edge clicks.
			shrunkenRect.grow(-3, 0);

			Point p = event.getPoint();
			if (r.contains(p) && !shrunkenRect.contains(p)) {
				// click landed next to a column edge: pick the column left of that edge.
				int midPoint = shrunkenRect.x + shrunkenRect.width / 2;
				// In left-to-right order, a click in the right half picks this column and one in
				// the left half picks the previous column, i.e. the column left of the touched
				// edge. -1, the left edge of the first column, falls through to sorting.
				int columnIndex = (header.getComponentOrientation().isLeftToRight() ^ (p.x < midPoint)) ? viewColumn
						: viewColumn - 1;
				if (-1 != columnIndex) {
					// Resize Column if double click.
					if (2 == event.getClickCount()) {
						int newWidth = 0;
						// Finds the preferred width of the widest rendered cell in that view
						// column over all rows.
						for (int index = getRowCount(); index-- > 0;) {
							TableCellRenderer renderer = getCellRenderer(index, columnIndex);
							Component c = renderer.getTableCellRendererComponent(MultiSortTable.this, getValueAt(index, columnIndex), false, false, index, columnIndex);
							if (null != c) {
								newWidth = Math.max(newWidth, c.getPreferredSize().width);
							}
						}

						if (0 < newWidth) {
							TableColumn resizeColumn = columnModel.getColumn(columnIndex);
							newWidth += columnModel.getColumnMargin();

							// Scales every column's preferred width so the others give up the
							// space. For example, a table 500 wide with a column growing from 100
							// to 150 gives 1 - 50/400 = 0.875; the target column is then set to
							// its full new width.
							double factor = 1.0 - ((double) (newWidth - resizeColumn.getWidth())) / ((double) (getWidth() - resizeColumn.getWidth()));
							for (int index = columnModel.getColumnCount(); index-- > 0;) {
								TableColumn currentColumn = columnModel.getColumn(index);
								currentColumn.setPreferredWidth((int) (currentColumn.getWidth() * factor));
							}
							resizeColumn.setPreferredWidth(newWidth);

							header.revalidate();
							header.repaint();
						}
					}
					return;
				}
			}

			if (!_dynamicSortingEnabled)
				return;

			// Find Model In Column (and return if dynamic sorting on that column not allowed)
			int column = columnModel.getColumn(viewColumn).getModelIndex();
			if (column < _dynamicSortingColumnStart)
				return;

			// Read before cancelSorting, so the cycle continues from this column's previous state
			// even after other columns are cleared.
			int status = getSortingStatus(column);
			if (!event.isControlDown()) {
				// only if you hold CTL do you get to multi-sort
				cancelSorting();
			}

			// decrement if SHIFT is held, otherwise increment
			// (ASCENDING -> DESCENDING -> NOT_SORTED)
			status = status + (event.isShiftDown() ? -1 : 1);
			// Maps -2..2 back into -1..1. NOT_SORTED 0 plus 1 gives (5 % 3) - 1 = 1, ASCENDING; 1
			// plus 1 gives 6 % 3 - 1 = -1, DESCENDING; -1 plus 1 gives 0. With SHIFT the cycle
			// runs backwards.
			status = (status + 4) % 3 - 1; // signed mod, returning {-1, 0, 1}
			// Without CTRL, this fires a second event after the one from cancelSorting.
			setSortingStatus(column, status);
		}
	}

	/**
	 * Indexed by direction + 1: DESCENDING draws SOUTH, NOT_SORTED CENTER and ASCENDING NORTH.
	 */
	private static final int[] DIRECTION = { SwingConstants.SOUTH, SwingConstants.CENTER, SwingConstants.NORTH };

	private static final Color SORT_ARROW_BG = Color.WHITE;

	public static class SortIcon implements Icon {

		/**
		 * Used here only to draw triangles through paintTriangle.
		 */
		private final BasicArrowButton _iconRenderer = new BasicArrowButton(SwingConstants.CENTER, SORT_ARROW_BG, SORT_ARROW_BG, SORT_ARROW_BG, SORT_ARROW_BG);

		private int _baseSize;

		private int _direction = NOT_SORTED;

		private int _priority = 0; // zero-indexed;

		public SortIcon() {
		}

		public void setBaseSize(int size) {
			this._baseSize = size;
		}

		public void setPriority(int priority) {
			this._priority = priority;
		}

		public void setDirection(int direction) {
			_direction = direction;
		}

		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			// Lower priorities draw smaller triangles. With base size 15, priority 0 gives size 5
			// and step 4; priority 1 gives (15 / 3) * 0.9 = 4.5, truncated to 4, with step 3.
			int size = (int) ((_baseSize / 3) * Math.pow(.9, _priority));
			int dy = size * 8 / 10;

			// Both offsets shrink with priority; for base 15 and priority 0, y moves down 15/4 + 2
			// + 15/4 = 8.
			y += (_baseSize / (4 * (_priority + 1))) + 2;
			y += _baseSize / (4 * (_priority + 1));

			// Draws priority + 1 stacked triangles, dy apart: the primary column shows one and the
			// fifth shows five.
			for (int index = _priority + 1; index-- > 0;) {
				_iconRenderer.paintTriangle(graphics, x + 3, y + index * dy, size, DIRECTION[_direction + 1], true);
			}
		}

		/**
		 * A square icon whose side is the label font's line height, as set by the renderer.
		 */
		public int getIconHeight() {
			return _baseSize;
		}

		public int getIconWidth() {
			return _baseSize;
		}
	}

	/**
	 * Wraps the header's previous default renderer; setTableHeader installs it and later unwraps
	 * it through getOriginalHeaderRenderer.
	 */
	private class SortableHeaderRenderer implements TableCellRenderer {

		private final SortIcon _arrowIcon = new SortIcon();

		private final TableCellRenderer _tableCellRenderer;

		private SortableHeaderRenderer(TableCellRenderer tableCellRenderer) {
			this._tableCellRenderer = tableCellRenderer;
		}

		private TableCellRenderer getOriginalHeaderRenderer() {
			return this._tableCellRenderer;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			Component component = _tableCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Only JLabel components get the arrow; anything else is returned exactly as the
			// wrapped renderer made it.
			if (component instanceof JLabel) {
				JLabel label = (JLabel) component;

				label.setHorizontalTextPosition(SwingConstants.LEFT);

				// Header columns are view indices, while directives hold model columns.
				int modelColumn = table.convertColumnIndexToModel(column);
				final Directive directive = getDirective(modelColumn);
				// The icon is cleared explicitly, since the same label can be returned for every
				// column.
				if (directive == EMPTY_DIRECTIVE) {
					label.setIcon(null);
				} else {
					// One SortIcon instance serves every column and is reconfigured on each call,
					// so its size tracks the font's line height.
					int height = label.getFontMetrics(label.getFont()).getHeight();

					// note that arrow size is dependent on sorting priority as much as sorting direction.
					_arrowIcon.setBaseSize(height);
					_arrowIcon.setDirection(directive._direction);
					_arrowIcon.setPriority(_sortingColumns.indexOf(directive));
					label.setIcon(_arrowIcon);
				}
			}

			return component;
		}
	}

	/**
	 * Model column plus direction. equals is not overridden, so comparisons are by identity, which
	 * indexOf and the sentinel checks rely on.
	 */
	private static class Directive {
		private final int _column;
		private final int _direction;

		private Directive(int column, int direction) {
			_column = column;
			_direction = direction;
		}
	}
	
	 //Overrides ToolTipText()
    // @see java.awt.Component#getToolTipText(java.awt.event.MouseEvent)
    public String getToolTipText(MouseEvent event) {
        String tip = null;
            Point p = event.getPoint();
            
            // Locate the renderer under the event location
            int hitColumnIndex = columnAtPoint(p);
            // Uses view row and column, since the renderer is prepared for the cell as displayed.
            int hitRowIndex = actualRowAtPoint(p);
            
            if (hitColumnIndex != -1 && hitRowIndex != -1) {
                TableCellRenderer renderer = getCellRenderer(hitRowIndex, hitColumnIndex);
                Component component = prepareRenderer(renderer, hitRowIndex, hitColumnIndex);
                
                // Now have to see if the component is a JComponent before
                // getting the tip
                if (component instanceof JComponent) {
                    // Convert the event to the renderer's coordinate system
                    Rectangle cellRect = getCellRect(hitRowIndex, hitColumnIndex, false);
                    // Moves the point into the cell's own coordinates, so the renderer component
                    // sees a local position when choosing its tip.
                    p.translate(-cellRect.x, -cellRect.y);
                    MouseEvent newEvent = new MouseEvent(component, event.getID(), event.getWhen(), event.getModifiers(), p.x, p.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event
                            .isPopupTrigger(), MouseEvent.NOBUTTON);
                    
                    tip = ((JComponent) component).getToolTipText(newEvent);
                }
            }
            
        
        // No tip from the renderer get our own tip
        if (tip == null)
            tip = getToolTipText();
        
        // Falls back to the table's own tip text when the renderer gives none; the value passed on
        // may still be null.
        return HTMLTooltip.wrap(tip);
    }
    
}
