/*
 * Shows feature behaviors in a filterable table where each row has a check box, and reports which
 * rows the user ticked. Each MergeTableItem wraps one FeatureBehavior and its checked flag. The
 * check-box column writes that flag into the item, while getSelected and checkAll read or set it
 * over the whole unfiltered list. buildNode puts the table and buildBottom's bar in a BorderPane
 * inside a BlockerRegion, and returns the blocker.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.JFXLAF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.log4j.Logger;

public class FeatureMergeCheckTable extends FilteredTableWrap<FeatureMergeCheckTable.MergeTableItem>  {
	private static final Logger lg = Logger.getLogger(FeatureMergeCheckTable.class);
	/**
	 * One two-slot list shared by every instance. resolveFilterMatchers overwrites and returns it
	 * on each call, so a caller must finish with one row's values before resolving the next.
	 */
	private static final List<String> _matches = buildReusableMatches(2);


	protected BlockerRegion _blocker;
	
	/**
	 * Holds the caller's list as passed in. The rows live in the observable copy handed to the
	 * superclass, so later edits to this list do not change that copy.
	 */
	protected List<FeatureMergeCheckTable.MergeTableItem> items;
	
	public FeatureMergeCheckTable(List<FeatureMergeCheckTable.MergeTableItem> items) {
		super(FXCollections.observableArrayList(items));
		this.items = items;
	}	
	
	@Override
	protected List<String> resolveFilterMatchers(FeatureMergeCheckTable.MergeTableItem item) {
		// Slot 0 gets the feature name and slot 1 its source; these two strings are what this
		// table offers the filter for the row.
		_matches.set(0, item.feature.getName());
		_matches.set(1, item.feature.getSource());

		return _matches;
	}		
	
	public List<MergeTableItem> getSelected(){
		List<MergeTableItem> items = new ArrayList<>();
		// Walks the unfiltered rows, so ticked rows hidden by the current filter are still
		// returned; with nothing ticked the result is an empty list.
		for(MergeTableItem item:this._unfilteredItems) {
			if(item.isChecked) {
				items.add(item);
			}			
		}
		return items;
	}

	@Override
	protected void configureTable(TableView<FeatureMergeCheckTable.MergeTableItem> table) {
		final ObservableList<TableColumn<FeatureMergeCheckTable.MergeTableItem, ?>> columns = table.getColumns();
		columns.add(buildEnabledColumn());
		columns.add(createNameColumn());
		columns.add(createSourceColumn());

		// Constrained resizing spreads the width over the columns, while the check-box column
		// keeps its fixed 30.
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setEditable(true);
	}
	
	public void checkAll(boolean value) {
		for(MergeTableItem feature:this._unfilteredItems) {
			feature.isChecked=value;
		}
		// The flags change on the items directly, so the table is refreshed afterwards to redraw
		// the check boxes.
		updateTable();
	}

	protected TableColumn<MergeTableItem, MergeTableItem> buildEnabledColumn() {   	
    	TableColumn<MergeTableItem, MergeTableItem> selectedCol = new TableColumn<>("Select");
    	
    	// The cell value is the row item itself, which lets CheckBoxCell read and write isChecked
    	// on it.
    	selectedCol.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));  
        selectedCol.setCellFactory(column -> {
            return new CheckBoxCell();
        });    	
    	
    	selectedCol.setMaxWidth(30);
    	selectedCol.setMinWidth(30);
    	return selectedCol;
    }
		
	protected TableColumn<MergeTableItem, String> createSourceColumn() {
		// Headed "Type" but filled from the feature's source.
		final TableColumn<FeatureMergeCheckTable.MergeTableItem, String> colType = new TableColumn<>("Type");
		colType.setEditable(false);
		colType.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().feature.getSource()));
		return colType;
	}	
	
	protected TableColumn<FeatureMergeCheckTable.MergeTableItem, String> createNameColumn() {
		final TableColumn<FeatureMergeCheckTable.MergeTableItem, String> colName = new TableColumn<>("Name");
		colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().feature.getName()));
		colName.setEditable(false);
		return colName;
	}
	
	@Override
	protected void trigger(FeatureMergeCheckTable.MergeTableItem item) {
	}	

	@Override
	protected final Node buildNode() {
		_table = new TableView<FeatureMergeCheckTable.MergeTableItem>();

		_table.setId("feature_lib_table");
		_table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		configureTable(_table);

		// The table gets its own copy of the unfiltered rows, and the listener below calls
		// updateTable on each change to the unfiltered list.
		_table.setItems(FXCollections.observableArrayList(_unfilteredItems));
		_unfilteredItems.addListener((ListChangeListener<FeatureMergeCheckTable.MergeTableItem>) c -> {
			lg.trace("Change to _unfilteredItems");
			this.updateTable();
		});
		
		final BorderPane area = new BorderPane(_table);
		area.setId("feature_lib_main_border_panel");
		area.setBottom(buildBottom());

		
		_blocker = new BlockerRegion(area);
		
		return _blocker;
	}

	
	protected Node buildFilterHBox() 	{
		HBox filter = new HBox();
		filter.setId("feature_lib_filter_hbox");
		
		Label label = JFXLAF.ImgLabel.search();
		filter.getChildren().add(label);
		label.setId("feature_lib_filter_image_label");
		
		Node filterInput = buildFilter();
		filterInput.setId("feature_lib_filter_textwrap");
		filter.getChildren().add(filterInput);
		HBox.setHgrow(filterInput, Priority.ALWAYS);
		
		return filter;
	}
	
	@JFXThreadSafe
	private void updateTable(final List<MergeTableItem> behaviors) {
		// Runs through runSafe on the JavaFX thread: it replaces all unfiltered rows, refreshes
		// the table and then notifies invalidation listeners.
		JFXThread.runSafe(() -> {
			peekUnfilteredItems().setAll(behaviors);
			updateTable();
			notifyInvalidationListeners();
		});		
			}	
	
	  static class MergeTableItem {
	    	FeatureBehavior	feature;
	    	
	        boolean isChecked;
	        
	        /**
	         * Only null versus non-null matters: CheckBoxCell adds the highlightedRow style class
	         * when this is set.
	         */
	        String rowColor;
		        

	    	@Override
	    	public boolean equals(Object o)
	    	{
	    		if(this == o) return true;
	    		if(!(o instanceof FeatureMergeCheckTable.MergeTableItem)) return false;
	    		FeatureMergeCheckTable.MergeTableItem that = (FeatureMergeCheckTable.MergeTableItem) o;
	    		// Equality and hashCode use the feature alone and ignore isChecked and rowColor;
	    		// this item's feature must be non-null or both throw NullPointerException.
	    		if(!feature.equals(that.feature)) return false;
	    		return true;
	    	}

	    	@Override
	    	public int hashCode()
	    	{
	    		return feature.hashCode();
	    	}
	    }	  
	  
	  public static class CheckBoxCell extends TableCell<FeatureMergeCheckTable.MergeTableItem, FeatureMergeCheckTable.MergeTableItem> {
	        private final CheckBox checkBox;

	        public CheckBoxCell() {
	            this.checkBox = new CheckBox();
	            checkBox.setOnAction(event->{
	            	// Writes the box state into whichever item the cell shows at click time, since
	            	// the cell is reused across rows.
	            	getItem().isChecked = checkBox.isSelected();
	            });
	        }

	        @Override
	        public void updateItem(final FeatureMergeCheckTable.MergeTableItem item, final boolean empty) {
	            super.updateItem(item, empty);
	            
				if(item!=null && item.rowColor!=null){
					
					// The contains check keeps the class from being added twice when the same cell
					// is updated again.
					if(!this.getStyleClass().contains("highlightedRow")){
						this.getStyleClass().add("highlightedRow");	
					}
					
				} else {
					// removeAll with a singleton drops every copy of the class, clearing a
					// highlight left from a previous row.
					this.getStyleClass().removeAll(Collections.singleton("highlightedRow"));
				}	            
	            
	            if (empty) {
	                this.setGraphic(null);
	            } else {
	            	if(item!=null){
	            		// The reused box is set from the item before it is shown, so it does not
	            		// display an earlier row's state.
	            		this.checkBox.setSelected(item.isChecked);
	            	}
	            	this.setGraphic(checkBox);
	            }
	        }
	    }	  
}
