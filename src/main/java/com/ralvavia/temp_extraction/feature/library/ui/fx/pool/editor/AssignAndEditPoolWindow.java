/*
 * Builds a JavaFX window for editing one feature trigger together with the pools assigned to it.
 * The first tab holds an editor panel chosen by the trigger's runtime type. Each following tab
 * wraps a deep-cloned pool in a PoolEditorParentPanel, and a last "+" tab lists cloned library
 * pools that can be added as new tabs. Tab positions, editorParentPanels and poolsSelected stay
 * aligned by index, offset by one for the leading trigger tab. Nothing is written back until OK,
 * which saves every panel, replaces the trigger's pool list, flags the trigger against the library
 * outside library mode, and notifies listeners.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.FeatureTriggerEditorPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.ItemEditorPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.TraitEditorPanel;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.thread.BlockerRegion;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public class AssignAndEditPoolWindow extends AbstractLibEditorWindow {

    private TabPane tabPane;
    /**
     * Working list of chosen pools, kept in the same order as editorParentPanels so that removeTab
     * can drop the same index from both.
     */
    private List<Pool> poolsSelected;
    /**
     * The list object returned by the trigger's getPools; OK clears and refills this same list
     * rather than replacing it.
     */
    private List<Pool> assigned;
    private List<Pool> local;
    private List<Feature> availableFeatures;
    /**
     * One panel per pool tab, in tab order after the trigger tab; OK reads the saved pools from
     * these panels.
     */
    private List<PoolEditorParentPanel> editorParentPanels = new ArrayList<>();
    /**
     * The "+" selector tab, which pushToTabsPane keeps as the last tab.
     */
    private Tab plus;
    private FeatureTrigger current;
    private FeatureTriggerEditorPanel triggerEditorPanel;
    private Scene scene;
    private boolean inLibrary;
    private AbstractApp abstractApp;

    public AssignAndEditPoolWindow(FeatureTrigger trigger, List<Pool> local, List<Feature> availableFeatures, AbstractApp app, boolean inLibrary) {
        this.local = local;
        // The copy below is edited while the window is open, so closing tabs or adding pools does
        // not touch assigned before OK.
        assigned = trigger.getPools();
        poolsSelected = new ArrayList<>(assigned);
        abstractApp = app;
        current = trigger;
        this.availableFeatures = availableFeatures;
        this.inLibrary = inLibrary;
    }

    private Pane buildFeatureTriggerEditorPane() {
        // The editor panel is picked by the trigger's runtime type: item templates get an item
        // browser, and generic traits get the set of existing "Trait" trigger names.
        if (current instanceof ItemTemplate) {
            Optional<Function<Short, Optional<Short>>> browser = null;
            browser = Content_Items.callItemBrowser(abstractApp, null);
            triggerEditorPanel = new ItemEditorPanel(abstractApp.accessImageProvider(), browser, inLibrary);
        } else if (current instanceof GenericTrait) {
            Set<String> triggerNames = abstractApp.accessFeatureTriggerLibrary().getAllTriggerNames("Trait", !inLibrary);
            triggerEditorPanel = new TraitEditorPanel(triggerNames, inLibrary);
        }
        // The panel gets this window as its parent before building its pane from the current
        // trigger.
        triggerEditorPanel.setParent(this);
        return triggerEditorPanel.buildPane(current);
    }

    private Node buildFooterButtons() {
        cancel = JFXLAF.Bttn.icon("common");
        cancel.setId("feature_lib_edit_add_button");
        cancel.setText("Cancel");
        // Cancel only closes the stage, so the edits held in cloned pools and editor fields are
        // dropped.
        cancel.setOnAction(event -> stage.close());

        ok = JFXLAF.Bttn.icon("ok");
        ok.setId("feature_lib_edit_add_button");
        ok.setText("      ");
        ok.setOnAction((ActionEvent event) -> {
            // A serialized deep copy taken before any save, so checkModified can compare the old
            // state with the edited trigger.
            FeatureTrigger before = (FeatureTrigger) ObjectLibrary.deepCloneUsingSerialization(current);
            List<Pool> newPools = new ArrayList<>();
            // Editor fields are written into current first, then each pool panel saves into its
            // own cloned pool, and each listener is notified per pool.
            triggerEditorPanel.saveData(current);
            for (PoolEditorParentPanel p : editorParentPanels) {
                p.savePoolLogic();
                for (TableUpdateRequiredListener listener : listeners) {
                    listener.update(p.getPool());
                }
                newPools.add(p.getPool());
            }
            // Clearing and refilling keeps the trigger's own pool list object; for example, tabs A
            // and B yield assigned = [A', B'], where each is the panel's clone.
            assigned.clear();
            assigned.addAll(newPools);
            if (!inLibrary) {
                // Outside the library, a trigger with no id gets a random UUID before the
                // comparison, so the snapshot and current can differ in id alone.
                if (current.getId() == null) {
                    current.setId(UUID.randomUUID().toString());
                }
                // A changed trigger is marked absent from the library when
                // findMostPrioritizedCandidate finds no match, and marked modified otherwise.
                if (checkModified(before, current)) {
                    FeatureTrigger trigger = abstractApp.accessFeatureTriggerLibrary().findMostPrioritizedCandidate(current);
                    if (trigger == null) {
                        current.setAbsentInLib();
                    } else {
                        current.setModified();
                    }
                }
            }
            // Listeners hear about the trigger only after all pools have been reported and the
            // flags are set.
            for (TableUpdateRequiredListener listener : listeners) {
                listener.update(current);
            }
            stage.close();
        });

        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(cancel, ok);
        buttonsPane.setAlignment(Pos.CENTER_RIGHT);

        return buttonsPane;
    }

    private boolean checkModified(FeatureTrigger before, FeatureTrigger after) {
        // Returns true when the triggers are not equal or when the hash codes of their pool lists
        // differ; otherwise it returns false.
        if (!before.equals(after)) {
            return true;
        }
        if (before.getPools().hashCode() != after.getPools().hashCode()) {
            return true;
        }
        return false;
    }

    /**
     * @return {@code Stage}
     */
    public Stage build() {
        stage = new Stage();
        stage.setAlwaysOnTop(true);
        stage.toFront();
        tabPane = JFXLAF.Tabs.defaultStyle();
        // The trigger tab goes in first at index 0, which is why pool tab index i maps to panel
        // index i - 1.
        tabPane.getTabs().addAll(buildTriggerEditorTab());

        //add all selected pools to tabs pane
        for (Pool pool : poolsSelected) {
            tabPane.getTabs().add(createTabFor(pool));
        }
        //add plus to tabs pane
        plus = buildSelectorTab();
        tabPane.getTabs().add(plus);

        BorderPane borderPane = JFXLAF.Pn.borderPane();
        borderPane.setCenter(tabPane);
        borderPane.setBottom(buildFooterButtons());

        // The whole border pane is wrapped in a BlockerRegion, and that region becomes the scene
        // root.
        _blocker = new BlockerRegion(borderPane);

        this.scene = new Scene(_blocker, getWidth().intValue(), getHeight().intValue());
        JFXLAF.loadCSS(scene);
        // The title is the inherited title prefix followed by the trigger's name.
        stage.setTitle(title + current.getName());
        stage.setScene(scene);
        stage.sizeToScene();
        stage.show();
        return stage;
    }

    private Tab buildTriggerEditorTab() {
        Tab tab = new Tab(current.getType());
        tab.setContent(buildFeatureTriggerEditorPane());
        tab.setClosable(false);
        tab.setId(current.getType());
        return tab;
    }

    private Tab buildSelectorTab() {
        Tab tab = new Tab("+");
        GridPane gridPane = getSelectorPane();
        gridPane.requestLayout();

        tab.setContent(gridPane);
        tab.setClosable(false);
        tab.setId("+");
        return tab;
    }

    private GridPane getSelectorPane() {

        GridPane gridPane = JFXLAF.Pn.Grd.normal();


        Label templatesLabel = JFXLAF.Lbl.Sty.sectionHeader("From Library");
        // The list holds Nodes, namely AddPoolListCell rows, rather than Pool objects; the cell
        // factory in buildListContent renders them.
        ListView<Node> listTemplates = new ListView();
        JFXLAF.ListViews.defaultStyle(listTemplates);

        // Enabled library pools are deep-cloned, so adding or editing them here never changes the
        // library's own instances.
        ArrayList<Pool> libClonePool = (ArrayList<Pool>) ObjectLibrary.deepCloneUsingSerialization((ArrayList<Pool>) (abstractApp.accessPoolLibrary().getEnabledPools()));
        buildListContent(listTemplates, libClonePool);


        gridPane.add(templatesLabel, 0, 0);
        gridPane.add(listTemplates, 0, 1);
        GridPane.setHgrow(listTemplates, Priority.ALWAYS);
        GridPane.setVgrow(listTemplates, Priority.ALWAYS);

        return gridPane;
    }

    private void buildListContent(ListView<Node> listView, List<Pool> pools) {
        ObservableList<Node> list = FXCollections.observableArrayList();
        for (Pool layer : pools) {
            list.add(new AddPoolListCell(layer));
        }
        listView.setItems(list);
        //cells show their node item as the graphic
        listView.setCellFactory(view -> new ListCell<Node>() {
            @Override
            protected void updateItem(Node item, boolean empty) {
                super.updateItem(item, empty);
                // Text is cleared so the cell shows only the row node as its graphic, and empty
                // cells drop the graphic so reused cells do not keep an old row.
                setText(null);
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(item);
                }
            }
        });
    }

    public void pushToTabsPane(Tab tab) {
        // The "+" tab is removed and re-added so it stays last and the new pool tab sits just
        // before it.
        tabPane.getTabs().remove(plus);
        tabPane.getTabs().add(tab);
        tabPane.getTabs().add(plus);
        // Selection returns to the "+" tab rather than the new pool tab, so several pools can be
        // added in a row.
        tabPane.getSelectionModel().select(plus);
    }

    public void removeTab(Pool pool, Tab tab) {
        // The close request fires while the tab is still in the pane, so indexOf finds it; for
        // example, closing tab 2 in [trigger, A, B, +] removes entry 1 (B) from both lists.
        int position = tabPane.getTabs().indexOf(tab) - 1;
        editorParentPanels.remove(position);
        poolsSelected.remove(position);
    }

    private Tab createTabFor(Pool original) {
        // Each tab edits its own serialized clone, so adding the same library pool twice gives two
        // independent copies.
        Pool pool = (Pool) ObjectLibrary.deepCloneUsingSerialization(original);
        PoolEditorParentPanel panel = new PoolEditorParentPanel(pool, availableFeatures, abstractApp, inLibrary);
        editorParentPanels.add(panel);
        Tab tab = new Tab();
        tab.setText(pool.getName());
        tab.setContent(panel.build());
        tab.setClosable(true);
        // Closing a tab removes its panel, so OK no longer saves that pool into assigned.
        tab.setOnCloseRequest(event -> removeTab(pool, tab));
        tab.setId(pool.getName());
        return tab;
    }

    /**
     * One row in the "+" list: an Add button followed by the pool's name, shown as a header label.
     */
    class AddPoolListCell extends HBox {

        private Label poolName;
        private Button addButton;
        private Pool pool;

        public AddPoolListCell(Pool pool) {
            this.pool = pool;
            init();
        }

        private void init() {
            poolName = JFXLAF.Lbl.Sty.sectionHeader(pool.toString());
            addButton = JFXLAF.Bttn.normal();
            addButton.setText("Add");
            // Add builds the tab first, which appends the panel, and then appends the pool,
            // keeping editorParentPanels and poolsSelected aligned at the same index.
            addButton.setOnAction(event -> {
                pushToTabsPane(createTabFor(pool));
                poolsSelected.add(pool);
            });
            this.getChildren().addAll(addButton, poolName);
        }

    }
}
