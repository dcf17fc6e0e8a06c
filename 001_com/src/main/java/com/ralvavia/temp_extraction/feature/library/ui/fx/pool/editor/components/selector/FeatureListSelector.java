package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.evrenix.jfx.node.SimpleNodeWrap;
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
 * Two feature lists side by side: the available features and the selected ones (the target),
 * with buttons moving the marked features from one to the other.
 */
public class FeatureListSelector extends SimpleNodeWrap {

    private final FeatureFilteredListView source;
    private final FeatureFilteredListView target;
    private Node targetHeader;

    public FeatureListSelector(List<Feature> available, List<Feature> selected) {
        source = new FeatureFilteredListView(available);
        target = new FeatureFilteredListView(selected);
    }

    /**
     * The selected features; its unfiltered items are the selection whatever the filter shows.
     */
    public FeatureFilteredListView getTarget() {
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

    private static void move(FeatureFilteredListView from, FeatureFilteredListView to) {
        List<Feature> marked = new ArrayList<>(from.peekTable().getSelectionModel().getSelectedItems());
        from.peekUnfilteredItems().removeAll(marked);
        for (Feature feature : marked) {
            if (!to.peekUnfilteredItems().contains(feature)) {
                to.peekUnfilteredItems().add(feature);
            }
        }
    }
}
