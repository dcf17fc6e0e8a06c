package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector;

import com.evrenix.jfx.node.SimpleNodeWrap;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.calsatro.d20.JFXLAF;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Two filtered lists side by side: the available entries and the selected ones (the target),
 * with buttons moving the marked entries from one to the other.
 */
public abstract class FilteredListSelector<T, V extends FilteredTableWrap<T>> extends SimpleNodeWrap {

    private final V source;
    private final V target;
    private Node targetHeader;

    protected FilteredListSelector(V source, V target) {
        this.source = source;
        this.target = target;
    }

    /**
     * The selected entries; its unfiltered items are the selection whatever the filter shows.
     */
    public V getTarget() {
        return target;
    }

    /**
     * Shown above the selected list; set before the node is built.
     */
    public void setTargetHeader(Node header) {
        this.targetHeader = header;
    }

    public Node build() {
        return peekNode();
    }

    @Override
    protected Node buildNode() {
        Button add = JFXLAF.Bttn.normal();
        add.setText(">");
        add.setOnAction(event -> move(source, target));
        Button remove = JFXLAF.Bttn.normal();
        remove.setText("<");
        remove.setOnAction(event -> move(target, source));
        VBox buttons = new VBox(add, remove);
        buttons.setAlignment(Pos.CENTER);

        BorderPane targetPane = new BorderPane(target.peekNode());
        if (targetHeader != null) {
            targetPane.setTop(targetHeader);
        }
        Node sourceNode = source.peekNode();
        HBox box = new HBox(sourceNode, buttons, targetPane);
        HBox.setHgrow(sourceNode, Priority.ALWAYS);
        HBox.setHgrow(targetPane, Priority.ALWAYS);
        return box;
    }

    private static <T> void move(FilteredTableWrap<T> from, FilteredTableWrap<T> to) {
        List<T> marked = new ArrayList<>(from.peekTable().getSelectionModel().getSelectedItems());
        from.peekUnfilteredItems().removeAll(marked);
        for (T entry : marked) {
            if (!to.peekUnfilteredItems().contains(entry)) {
                to.peekUnfilteredItems().add(entry);
            }
        }
    }
}
