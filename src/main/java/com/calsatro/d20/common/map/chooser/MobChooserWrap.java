/*
 * Builds a JavaFX panel where the user picks one map object from a filterable table and reports
 * the choice through a callback. The constructor only stores the list, image provider and
 * callback. buildNode creates the table and copies the list into it. It also wires OK to send the
 * selected row as Optional.of and Cancel to send Optional.empty(). The inner table shows a
 * picture, the name and a team colour strip for each row. It enables OK from its own selection
 * listener through the shared _buttonOK field, and its trigger hook also sends the row straight to
 * the callback.
 */
package com.calsatro.d20.common.map.chooser;

import com.ralvavia.jfx.node.D20SimpleNodeWrap;
import com.ralvavia.jfx.node.table.D20FilteredTableWrap;
import com.evrenix.jfx.JFXColor;
import com.evrenix.jfx.image.JFXImage;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.util.ImageProvider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Rectangle;

public class MobChooserWrap extends D20SimpleNodeWrap {

    /**
     * Read once in buildNode, where setAll copies its elements into the table, so changes made to
     * this list afterwards do not reach the table.
     */
    private final List<GenericMapObject> _mobs;
    private final ImageProvider _imgProvider;
    /**
     * May be called several times, because nothing here disables the panel after OK, Cancel or a
     * trigger has fired.
     */
    private final Consumer<Optional<GenericMapObject>> _callback;

    public MobChooserWrap(List<GenericMapObject> mobs, ImageProvider imgProvider, Consumer<Optional<GenericMapObject>> callback) {
        super();

        _mobs = mobs;
        _imgProvider = imgProvider;
        _callback = callback;
    }

    /**
     * Both are assigned only in buildNode, and the MobTable selection listener writes to
     * _buttonOK, so selection changes are expected only after buildNode has run.
     */
    private MobTable _mobTable;
    private Button _buttonOK;

    @Override
    protected Node buildNode() {
        Label labelHeader = JFXLAF.Lbl.Sty.sectionHeader("Choose Target");

        _mobTable = new MobTable();
        _mobTable.peekUnfilteredItems().setAll(_mobs);

        _buttonOK = JFXLAF.Bttn.normal();
        // Starts disabled because no row is selected yet; only the selection listener in
        // configureTable turns it on.
        _buttonOK.setDisable(true);
        _buttonOK.setText("OK");
        _buttonOK.setOnAction(e -> {
            GenericMapObject selected = _mobTable.peekTable().getSelectionModel().getSelectedItem();
            // If the selection is empty when OK is clicked, no callback is sent and the panel
            // stays open.
            if (null != selected)
                _callback.accept(Optional.of(selected));
        });

        Button buttonCancel = JFXLAF.Bttn.normal();
        buttonCancel.setText("Cancel");
        buttonCancel.setOnAction(e -> _callback.accept(Optional.empty()));

        BorderPane.setAlignment(labelHeader, Pos.CENTER);

        BorderPane pane = new BorderPane(_mobTable.peekNode());
        pane.setTop(labelHeader);
        pane.setBottom(JFXLAF.Pn.buttonStrip(_buttonOK, buttonCancel));
        return pane;
    }

    /**
     * Team value used for rows that are not AbstractCreatureInPlay; the team column shows no box
     * for it.
     */
    private static final int NO_TEAM = -1;

    private class MobTable extends D20FilteredTableWrap<GenericMapObject> {

        @Override
        protected void configureTable(TableView<GenericMapObject> table) {
            TableColumn<GenericMapObject, Image> colPic = new TableColumn<>("Pic");
            // The Swing image is converted to a JavaFX Image each time a cell value is requested,
            // not cached per object.
            colPic.setCellValueFactory(param -> {
                Image img = JFXImage.fromSwing(param.getValue().peekPrimaryImage(_imgProvider));
                return new ReadOnlyObjectWrapper<>(img);
            });
            colPic.setCellFactory(column -> {
                return new TableCell<GenericMapObject, Image>() {
                    @Override
                    protected void updateItem(Image image, boolean empty) {
                        super.updateItem(image, empty);
                        // Table cells are reused across rows, so an empty cell must clear its
                        // graphic or it would keep a stale picture.
                        if (!empty) {
                            ImageView view = new ImageView(image);
                            view.setFitWidth(32.0d);
                            view.setFitHeight(32.0d);
                            setGraphic(view);
                        } else setGraphic(null);
                    }
                };
            });
            // The fixed 36-pixel width holds the 32-pixel thumbnail with a little margin.
            colPic.setMinWidth(36.0d);
            colPic.setMaxWidth(36.0d);

            TableColumn<GenericMapObject, String> colName = new TableColumn<>("Name");
            colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));

            TableColumn<GenericMapObject, Number> colTeam = new TableColumn<>();
            colTeam.setCellValueFactory(param -> {
                GenericMapObject mob = param.getValue();
                // A creature reports its template's team, and any other map object gets NO_TEAM;
                // for example, a creature on team 2 yields 2.
                return new ReadOnlyIntegerWrapper(mob instanceof AbstractCreatureInPlay ?
                        ((AbstractCreatureInPlay) mob).getTemplate().getTeam()
                        :
                        NO_TEAM);
            });
            colTeam.setCellFactory(column -> {
                return new TableCell<GenericMapObject, Number>() {
                    @Override
                    protected void updateItem(Number val, boolean empty) {
                        super.updateItem(val, empty);
                        // The comparison and colour lookup use the byte value; team 2 gives a
                        // 12x30 box filled with D20LF.Team.color(2), and -1 gives no box.
                        if (!empty && val.byteValue() != NO_TEAM) {
                            Rectangle box = new Rectangle(12.0d, 30.0d);
                            box.setFill(JFXColor.convertFromAWT(D20LF.Team.color(val.byteValue())));
                            setGraphic(box);
                        } else setGraphic(null);
                    }
                };
            });
            colTeam.setMinWidth(20.0d);
            colTeam.setMaxWidth(20.0d);

            ObservableList<TableColumn<GenericMapObject, ?>> columns = table.getColumns();
            columns.addAll(colPic, colName, colTeam);

            // Picture and team columns have fixed widths, so under the constrained policy the name
            // column takes the remaining width.
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

            triggerOnDoubleClick();
            triggerOnEnterKey();

            table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<GenericMapObject>) c -> {
                // While isCascading() is true, the OK button's state is left as it was.
                if (isCascading()) return;

                ObservableList<GenericMapObject> selected = table.getSelectionModel().getSelectedItems();
                _buttonOK.setDisable(selected.isEmpty());
            });
        }

        @Override
        protected List<String> resolveFilterMatchers(GenericMapObject item) {
            // The filter text is matched against the name only.
            return Collections.singletonList(item.getName());
        }

        @Override
        protected void trigger(GenericMapObject item) {
            // Sends the item directly, without requiring the OK button.
            _callback.accept(Optional.of(item));
        }
    }
}
