/*
 * Shows a set of creatures in a filterable table with a checkbox column, a name column and a team
 * column. Which creatures are ticked is kept in one observable set shared by every checkbox cell.
 * buildNode creates the TableView, lets configureTable add the columns, copies the unfiltered
 * items into it, refreshes whenever that list changes, and wraps everything in a BlockerRegion.
 * Filtering matches each creature against its name and its team name, and getSelected returns a
 * copy of the ticked creatures.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.sync;

import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.GenericCreatureModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;

public class SyncCreatureTableWrap extends FilteredTableWrap<GenericCreatureModel> {
	
	
	private static final Logger lg = Logger.getLogger(SyncCreatureTableWrap.class);
	
	protected BlockerRegion _blocker;
    /**
     * Holds the checkbox state; cells write to it on click and listen to it to refresh their own
     * boxes.
     */
    protected ObservableSet<GenericCreatureModel> selectedItems = FXCollections.observableSet();
    protected Set<GenericCreatureModel> creatures;
	
	/**
	 * One static list reused for every item and every instance; resolveFilterMatchers overwrites
	 * its slots in place instead of building a new list.
	 */
	private static final List<String> _matches = buildReusableMatches(2);
    
	public SyncCreatureTableWrap(Set<GenericCreatureModel> creatures) {
		// The set is copied into an observable list for the base table, and the original set is
		// kept in creatures.
		super(FXCollections.observableArrayList(creatures));
		this.creatures = creatures;
	}
	
	@Override
	protected List<String> resolveFilterMatchers(GenericCreatureModel item) {
		// A slot is overwritten only when the list has it and it is non-null, so the list built at
		// class load decides which matchers get filled.
		if (_matches.size() >= 1 && _matches.get(0) != null) {
			_matches.set(0, item.getName());
		}
		if (_matches.size() >= 2 && _matches.get(1) != null) {
			// The template's team number indexes D20LF.Team.TEAMS; team 1, for example, yields the
			// name stored at TEAMS[1].
			_matches.set(1, D20LF.Team.TEAMS[item.getTemplate().getTeam()].getName());}
		return _matches;
	}

	@Override
	protected void trigger(GenericCreatureModel item) {
	}
	
	public Set<GenericCreatureModel> getSelected() {
		// A copy, so later ticking or unticking does not change a set already handed out.
		Set<GenericCreatureModel> selectedCreatures = new HashSet<>(selectedItems);
		return selectedCreatures;
	}

    @Override
    protected void configureTable(TableView<GenericCreatureModel> table) {
        ObservableList<TableColumn<GenericCreatureModel, ?>> columns = table.getColumns();
        
        TableColumn<GenericCreatureModel, GenericCreatureModel> colSelectCriterion = buildEnabledColumn();
        columns.add(colSelectCriterion);
        TableColumn<GenericCreatureModel, String> colName = createNameColumn();
        columns.add(colName);
        TableColumn<GenericCreatureModel, String> colType = createTeamColumn();
        columns.add(colType);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Row selection is separate from the checkbox set; getSelected reads only the checkboxes.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        table.setEditable(true);
        
        EventHandler<MouseEvent> publishOnClickEvent = t -> {
        	GenericCreatureModel behavior = table.getSelectionModel().getSelectedItem();
        };
        
        table.setOnMouseClicked(publishOnClickEvent);
    }

    private TableColumn<GenericCreatureModel, String> createColorColumn() {
		return null;
	}

	protected TableColumn buildEnabledColumn() {
        TableColumn<GenericCreatureModel, GenericCreatureModel> selectedCol = new TableColumn("Select");
        // The cell value is the row's creature itself, so each CheckBoxCell can add it to or
        // remove it from the shared set.
        selectedCol.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
        selectedCol.setCellFactory(col -> new CheckBoxCell(this.selectedItems));

        return selectedCol;
    }

    protected TableColumn<GenericCreatureModel, String> createTeamColumn() {
        TableColumn<GenericCreatureModel, String> colType = new TableColumn("Team");
        colType.setEditable(false);
        colType.setCellValueFactory(cdf -> new SimpleStringProperty(D20LF.Team.TEAMS[cdf.getValue().getTemplate().getTeam()].getName()));
        return colType;
    }
    
    protected TableColumn<GenericCreatureModel, String> createNameColumn() {
        TableColumn<GenericCreatureModel, String> colName = new TableColumn("Name");
        colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));
        colName.setEditable(false);
        return colName;
    }

    @Override
    protected final Node buildNode() {

        _table = new TableView<>();
        _table.setId("feature_lib_table");
        _table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // TableView look
        configureTable(_table);

        // General data
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
        
        // Bindings
        _unfilteredItems.addListener((ListChangeListener.Change<? extends GenericCreatureModel> c) -> {
            // Any change to the unfiltered list triggers a refresh of the displayed rows.
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });

        BorderPane area = new BorderPane();
        area.setId("feature_lib_main_border_panel");
        area.setCenter(_table);
        area.setBottom(buildBottom());

        // The BlockerRegion wrapping the whole area is the node returned to callers and is kept in
        // _blocker.
        _blocker = new BlockerRegion(area);
        return _blocker;
    }
    
    @JFXThreadSafe
    private void updateTable(List<GenericCreatureModel> behaviors) {
        // On the JavaFX thread, replaces the unfiltered items with the given list, refreshes the
        // table, then notifies invalidation listeners.
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(behaviors);
            updateTable();

            notifyInvalidationListeners();
        });
    }
	

    public static class CheckBoxCell extends TableCell<GenericCreatureModel, GenericCreatureModel> {
        private final ObservableSet<GenericCreatureModel> selectedItems;
        private final CheckBox checkBox;

        public CheckBoxCell(ObservableSet<GenericCreatureModel> selectedItems) {
            this.selectedItems = selectedItems;

            checkBox = new CheckBox();
            // Clicking adds the cell's current creature to the shared set or removes it.
            checkBox.setOnAction(event -> {
                if (checkBox.isSelected())
                    selectedItems.add(getItem());
                else
                    selectedItems.remove(getItem());
            });
            // Every cell listens to the shared set, so a change made from any cell re-syncs this
            // box; a cell with a null item is skipped.
            selectedItems.addListener((SetChangeListener<GenericCreatureModel>) change -> {
                GenericCreatureModel item = getItem();
                if (item != null) {
                    checkBox.setSelected(selectedItems.contains(item));                    
                }
            });
        }

        @Override
        public void updateItem(GenericCreatureModel item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
            } else {
                checkBox.setSelected(selectedItems.contains(item));
                setGraphic(checkBox);
            }
        }
    }
}
