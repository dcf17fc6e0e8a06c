/*
 * Shows a list of feature effects as a filterable table that edits each effect in place. Most
 * columns are combo boxes whose choices are read from the app's feature behavior library. The
 * action value column is a free-text cell that parses what is typed, and the healing column is a
 * checkbox. Filtering matches text against seven values per effect, which resolveFilterMatchers
 * writes into one reusable list. Row drag and drop and the per-row delete button both change the
 * inherited full list and then call updateTable. Lookups go through peekFilteredItem because row
 * and cell indexes count positions in the filtered view.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx;

import com.ralvavia.jfx.node.table.ButtonTableCell;
import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class EditEffectsTableWrap extends FilteredTableWrap<FeatureEffect> {
    /**
     * Custom clipboard format that carries a dragged row's index; the drag-over and drop handlers
     * react only to content in this format.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");

    /**
     * Seven slots, one for each filter field in resolveFilterMatchers; the list is static, so
     * every instance shares and overwrites the same list.
     */
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(7);
    private AbstractApp app;

    /**
     * Wraps the given effects in a new observable list; app is kept so the column builders can
     * read the choice lists from the library.
     */
    public EditEffectsTableWrap(List<FeatureEffect> items, AbstractApp app) {
        super(FXCollections.observableArrayList(items));
        this.app = app;
    }

    @Override
    protected List<String> resolveFilterMatchers(FeatureEffect item) {
        // Fills the shared list in place, so the values for one effect last only until the next
        // call; the healing flag is not among the matched fields.
        _matches.set(0, item.getAction());
        _matches.set(1, item.getActionType());
        // This slot holds the same text that the Action Value column shows.
        _matches.set(2, getAvtionValueAsString(item));
        _matches.set(3, item.getModifyTarget());
        _matches.set(4, item.getModifyType());
        _matches.set(5, item.getTrigger().getName());
        _matches.set(6, item.getUseSave().getName());
        return _matches;
    }

    /**
     * A search icon followed by the filter input, which grows to take all spare width in the row.
     */
    @Override
    protected Node buildBottom() {
        HBox filter = new HBox();
        filter.setId("feature_lib_edit_filter_hbox");
        Label label = JFXLAF.ImgLabel.search();
        label.setId("feature_lib_edit_filter_imglabel");
        filter.getChildren().add(label);
        Node filterInput = buildFilter();
        filterInput.setId("feature_lib_edit_filter_textwrap");
        filter.getChildren().add(filterInput);
        HBox.setHgrow(filterInput, Priority.ALWAYS);
        return filter;
    }

    /**
     * The table starts with a copy of the full list, so adding to or removing from the full list
     * does not by itself change the table's items.
     */
    @Override
    protected Node buildNode() {
        _table = new TableView<>();
        configureTable(_table);
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
        BorderPane area = new BorderPane(_table);
        area.setBottom(buildBottom());
        return area;
    }

    /**
     * Activating an effect does nothing in this table.
     */
    @Override
    protected void trigger(FeatureEffect item) {}

    /**
     * Columns appear left to right in the order they are added here; the last column holds one
     * delete button per row.
     */
    @Override
    protected void configureTable(TableView<FeatureEffect> table) {
        ObservableList<TableColumn<FeatureEffect, ?>> columns = table.getColumns();
        columns.add(createActionColumn());
        columns.add(createActionTypeColumn());
        columns.add(createActionValueColumn());
        columns.add(createIsHealingColumn());
        columns.add(createModifyColumn());
        columns.add(createModifyTypeColumn());
        columns.add(createTriggerColumn());
        columns.add(createUseSaveColumn());
        columns.add(ButtonTableCell.buildColumn(() -> new DeleteCell()));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setId("feature_lib_edit_table");
        // Without this, the combo box and text cells would not enter edit mode.
        table.setEditable(true);
        // rows can be reordered by drag and drop; the dragged row index travels as a serialized object
        table.setRowFactory(tv -> {
            TableRow<FeatureEffect> row = new TableRow<>();

            // Only rows holding an effect start a move drag, using a snapshot of the row as the
            // drag image and the row's filtered-view index as the payload.
            row.setOnDragDetected(event -> {
                if (!row.isEmpty()) {
                    Integer index = row.getIndex();
                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(new SnapshotParameters(), null));
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(SERIALIZED_MIME_TYPE, index);

                    db.setContent(cc);
                    event.consume();
                }
            });

            // Accepts a move only when the payload is a row index and the pointer is over a
            // different row, so dropping a row on itself is never offered.
            row.setOnDragOver(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE) && row.getIndex() != (Integer) db.getContent(SERIALIZED_MIME_TYPE)) {
                    event.acceptTransferModes(TransferMode.MOVE);
                    event.consume();
                }
            });

            // The payload counts filtered positions, so it is turned back into an effect before
            // anything is removed from the full list.
            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
                    // The target's position in the full list is applied after the row is removed,
                    // so it counts positions in the shortened list. With five rows, dragging row 1
                    // onto row 3 leaves it at index 3. Dragging row 3 onto row 1 leaves it at index 1.
                    FeatureEffect draggedPerson = peekFilteredItem(draggedIndex);
                    // The target is looked up before the removal; an empty row gives -1, which is
                    // handled below.
                    int targetIndex = row.isEmpty() ? -1 : indexOfSame(row.getItem());
                    _unfilteredItems.remove(indexOfSame(draggedPerson));

                    int dropIndex;

                    // Dropping on an empty row below the last effect appends the effect: with five
                    // effects the size is four after the removal, so it lands at index 4, the end.
                    if (row.isEmpty()) {
                        dropIndex = _unfilteredItems.size();
                    } else {
                        dropIndex = targetIndex;
                    }

                    _unfilteredItems.add(dropIndex, draggedPerson);
                    updateTable();
                    event.setDropCompleted(true);
                    // Reselects the moved effect so the selection follows it to its new place.
                    table.getSelectionModel().select(draggedPerson);
                    event.consume();
                }
            });

            return row;
        });
    }

    /**
     * The effect's position in the full list, found by identity: a copied effect equals its origin.
     */
    private int indexOfSame(FeatureEffect effect) {
        // Returns the first identical entry's index, or -1 when the effect is absent from the full
        // list.
        for (int i = 0; i < _unfilteredItems.size(); i++)
            if (_unfilteredItems.get(i) == effect)
                return i;
        return -1;
    }

    private TableColumn<FeatureEffect, String> createActionColumn() {
        TableColumn<FeatureEffect, String> tc = new TableColumn<>("Action");
        // Each combo column follows the same pattern: show the current value, offer the library's
        // choices, and write the chosen value straight into the edited row's effect.
        tc.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().getAction()));
        List<String> possible = app.accessFeatureBehaviorLibrary().getAvailableFeatureEffectActions();
        tc.setCellFactory(ComboBoxTableCell.forTableColumn(possible.toArray(new String[possible.size()])));
        // The row number indexes the table's current items, so the effect changed is the one shown
        // in that row.
        tc.setOnEditCommit(event -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setAction(event.getNewValue()));
        return tc;
    }

    private TableColumn<FeatureEffect, String> createActionTypeColumn() {
        TableColumn<FeatureEffect, String> tc = new TableColumn<>("Action Type");
        tc.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().getActionType()));
        // Only the action types for the "Effect" category are offered.
        List<String> possibleQualoties = app.accessFeatureBehaviorLibrary().getAvailableActionTypes("Effect");
        tc.setCellFactory(ComboBoxTableCell.forTableColumn(possibleQualoties.toArray(new String[possibleQualoties.size()])));
        tc.setOnEditCommit(event -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setActionType(event.getNewValue()));
        return tc;
    }

    private TableColumn<FeatureEffect, String> createActionValueColumn() {
        TableColumn<FeatureEffect, String> tc = new TableColumn<>("Action Value");
        // Plain text cell; AutocommitValue.commitEdit turns the text into a dice, integer or
        // string value.
        tc.setCellValueFactory(cellData -> new SimpleStringProperty(getAvtionValueAsString(cellData.getValue())));
        tc.setCellFactory(column -> new AutocommitValue());
        tc.setEditable(true);
        return tc;
    }

    /**
     * Checks dice first, then integer, then falls back to the string value, the same order
     * commitEdit uses when parsing.
     */
    private String getAvtionValueAsString(FeatureEffect modifier) {
        if (modifier.isActionValueDice()) {
            return modifier.getActionValueDice().toString();
        } else if (modifier.isActionValueInteger()) {
            return String.valueOf(modifier.getActionValueInteger());
        } else {
            return modifier.getActionValueString();
        }
    }

    private TableColumn<FeatureEffect, Boolean> createIsHealingColumn() {
        TableColumn<FeatureEffect, Boolean> tc = new TableColumn<>("Healing");
        tc.setCellValueFactory(cdf -> new SimpleBooleanProperty(cdf.getValue().isHealing()));
        tc.setCellFactory(column -> {
            // Each cell gets its own checkbox, which is reused as the cell is recycled for other
            // rows.
            CheckBox checkBox = new CheckBox();

            TableCell<FeatureEffect, Boolean> cell = new TableCell<FeatureEffect, Boolean>() {
                @Override
                public void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // Shows the effect's current flag, supplied by isHealing through the cell
                        // value factory.
                        checkBox.setSelected(item);
                        setGraphic(checkBox);
                    }
                }
            };
            // Ticking the box writes straight to the row's effect instead of going through an edit
            // commit.
            checkBox.setOnAction(event -> cell.getTableRow().getItem().setHealing(checkBox.isSelected()));
            cell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            cell.setAlignment(Pos.CENTER);

            return cell;
        });
        return tc;
    }

    private TableColumn<FeatureEffect, String> createModifyColumn() {
        TableColumn<FeatureEffect, String> tc = new TableColumn<>("Modify");
        tc.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().getModifyTarget()));
        List<String> possible = app.accessFeatureBehaviorLibrary().getAvailableModifyTargets();
        tc.setCellFactory(ComboBoxTableCell.forTableColumn(possible.toArray(new String[possible.size()])));
        tc.setOnEditCommit(event -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setModifyTarget(event.getNewValue()));
        return tc;
    }

    private TableColumn<FeatureEffect, String> createModifyTypeColumn() {
        TableColumn<FeatureEffect, String> tc = new TableColumn<>("Modify Type");
        tc.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().getModifyType()));
        List<String> possible = app.accessFeatureBehaviorLibrary().getAvailableModifyTypes();
        tc.setCellFactory(ComboBoxTableCell.forTableColumn(possible.toArray(new String[possible.size()])));
        tc.setOnEditCommit(event -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setModifyType(event.getNewValue()));
        return tc;
    }

    private TableColumn<FeatureEffect, String> createTriggerColumn() {
        TableColumn<FeatureEffect, String> tc = new TableColumn<>("Trigger");
        tc.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().getTrigger().getName()));
        List<String> possible = app.accessFeatureBehaviorLibrary().getAvailableFeatureEffectTrigger();
        tc.setCellFactory(ComboBoxTableCell.forTableColumn(possible.toArray(new String[possible.size()])));
        // The chosen name is mapped back to an enum constant with getEnum.
        tc.setOnEditCommit(event -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setTrigger(FeatureEffectTrigger.getEnum(event.getNewValue())));
        return tc;
    }

    private TableColumn<FeatureEffect, String> createUseSaveColumn() {
        TableColumn<FeatureEffect, String> tc = new TableColumn<>("Save");
        tc.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().getUseSave().getName()));
        List<String> possible = app.accessFeatureBehaviorLibrary().getAvailableFeatureEffectUseSave();
        tc.setCellFactory(ComboBoxTableCell.forTableColumn(possible.toArray(new String[possible.size()])));
        tc.setOnEditCommit(event -> event.getTableView().getItems().get(event.getTablePosition().getRow()).setUseSave(FeatureEffectUseSave.valueOf(event.getNewValue())));
        return tc;
    }

    /**
     * Text cell that stores the typed text as the first value type that parses: dice, then
     * integer, then string.
     */
    private class AutocommitValue extends LoseFocusCommitTextCell<FeatureEffect> {
        @Override
        public void commitEdit(String text) {
            // Null or empty input is treated as "0", so some value is always stored.
            if (text == null || text.isEmpty()) {
                text = "0";
            }
            try {
                // If Dice rejects the text, it falls through to the integer form and then the
                // string form.
                Dice value = new Dice(text);
                getTableRow().getItem().setActionValueDice(value);
                super.commitEdit(text);
            } catch (DiceFormatException e) {
                getTableRow().getItem().setActionValueDice(null);
                try {
                    // Integer.valueOf rejects decimals and numbers outside the int range, for
                    // example "3000000000", so such text ends up stored as a plain string.
                    getTableRow().getItem().setActionValueInteger(Integer.valueOf(text));
                    super.commitEdit(text);
                }catch (NumberFormatException ex){
                    getTableRow().getItem().setActionValueString(text);
                    super.commitEdit(text);
                }
            }
        }
    }

    /**
     * Per-row delete button; the row's index is resolved through the filtered view at click time,
     * so it stays correct as cells are recycled.
     */
    private class DeleteCell extends ButtonTableCell<FeatureEffect, String> {
        public DeleteCell() {
            super("minix");
        }

        /**
         * Maps the cell's index, which counts filtered positions, to its effect.
         */
        protected final FeatureEffect peek() {
            return peekFilteredItem(getIndex());
        }

        @Override
        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                // Removes this cell's entry in the filtered view from the full list, then rebuilds
                // the table.
                EditEffectsTableWrap.this.peekUnfilteredItems().remove(indexOfSame(peek()));
                updateTable();
            };
        }
    }


}
