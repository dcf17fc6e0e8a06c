/*
 * Base class for windows that edit an object as a flow diagram. build() creates the flow panel,
 * routes the panel's loadDiagram hook to the subclass, and adds the Add node menu and the Apply,
 * OK and Cancel buttons. Subclasses draw the object with addNode, connect and addEffectTree, and
 * write it back in readDiagram. applyAndNotify then hands the result to each non-null listener.
 * The panel and stage fields are set only by build(), so getFlow, getStage and every button
 * handler depend on build having run first. Failures while reading the diagram or adding a node
 * are logged and shown in an alert rather than thrown.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel;

import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.FlowDiagramReader;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.NodeDataModelFactory;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;
import com.ralvavia.temp_extraction.plugin.feature.model.EffectMultiplyingSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeaturesToRunData;
import com.calsatro.d20.common.AbstractApp;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.DefaultValueObject;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

/**
 * Window around a flow-diagram editor. The diagram is built from the edited object; Apply reads
 * it back into the object and tells the listeners. Nodes can be added from a menu and linked
 * by dragging between connectors.
 */
public abstract class AbstractWorkflowEditorWindow {

    protected static final Logger lg = Logger.getLogger(AbstractWorkflowEditorWindow.class);

    /**
     * A null array becomes an empty one, so the notify loop needs no array check; null entries
     * inside the array are skipped there.
     */
    protected final ObjectUpdateListener[] listeners;
    protected final AbstractApp app;
    protected final FlowDiagramReader reader;
    private AbstractWorkFlowPanel panel;
    private Stage stage;
    /**
     * Count of nodes added from the menu. It is used only to stagger where those nodes appear.
     */
    private int addedNodes;

    protected AbstractWorkflowEditorWindow(ObjectUpdateListener[] listeners, AbstractApp app) {
        this.listeners = listeners == null ? new ObjectUpdateListener[0] : listeners;
        this.app = app;
        // Shared by the subclasses' readDiagram implementations.
        this.reader = new FlowDiagramReader(app);
    }

    /**
     * Builds and shows the window; call on the FX thread.
     */
    public void build() {
        // panel is assigned here, before panel.build() runs on the next line. Any loadDiagram call
        // made during build therefore finds getFlow() usable.
        panel = new AbstractWorkFlowPanel(app) {
            @Override
            protected void loadDiagram() {
                AbstractWorkflowEditorWindow.this.loadDiagram();
            }
        };
        Node diagram = panel.build();

        MenuButton addNode = new MenuButton("Add node");
        for (String type : addableNodeTypes()) {
            MenuItem item = new MenuItem(type);
            // Each menu item captures its own type string and adds a blank node of that type.
            item.setOnAction(e -> addNewNode(type));
            addNode.getItems().add(item);
        }
        Button apply = new Button("Apply");
        apply.setOnAction(e -> applyAndNotify());
        Button ok = new Button("OK");
        ok.setDefaultButton(true);
        // OK closes the window only when apply succeeded. If reading fails, the error alert is
        // shown and the window stays open.
        ok.setOnAction(e -> {
            if (applyAndNotify())
                stage.hide();
        });
        Button cancel = new Button("Cancel");
        cancel.setCancelButton(true);
        // Hides the window without calling readDiagram or notifying any listener.
        cancel.setOnAction(e -> stage.hide());
        HBox buttons = new HBox(8, addNode, apply, ok, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(6));

        BorderPane root = new BorderPane(diagram);
        root.setBottom(buttons);
        // The button lambdas read the stage field when clicked, so it only has to be set before
        // the window is shown.
        stage = new Stage();
        stage.setTitle(windowTitle());
        Scene scene = new Scene(root, 1280, 860);
        // The stylesheet must be on the class path under this path. Otherwise getResource returns
        // null and build fails on this line.
        scene.getStylesheets().add(getClass().getClassLoader().getResource("resources/jfx_css/vworkflows.css").toExternalForm());
        stage.setScene(scene);
        stage.show();
    }

    public Stage getStage() {
        return stage;
    }

    protected VFlow getFlow() {
        // Returns null-dereferences before build(), because panel is unset until then.
        return panel.getFlow();
    }

    /**
     * Creates the nodes and connections for the edited object.
     */
    protected abstract void loadDiagram();

    protected abstract String windowTitle();

    /**
     * Reads the diagram into the edited object and returns what the listeners get.
     */
    protected abstract Object readDiagram();

    /**
     * Node types offered in the Add node menu.
     */
    protected abstract List<String> addableNodeTypes();

    /**
     * Model of a new, blank node of the type.
     */
    protected NodeDataModel newNodeModel(String type) {
        // Picks the starting data for a menu-added node. For example, DICE_NODE starts as "1d6"
        // and VALUE_NODE as "0". Any type without a case here, such as OPERATOR_NODE, goes to
        // emptyDataModel(type).
        switch (type) {
            case NodeDataKeys.EFFECT_NODE:
                // Both the effect and modify-target cases start from a fresh default effect
                // supplied by the behavior library.
                return NodeDataModelFactory.effectDataModel(app.accessFeatureBehaviorLibrary().buildDefaultEffect(), app);
            case NodeDataKeys.MOD_TARGET_NODE:
                return NodeDataModelFactory.modifyTargetDataModel(app.accessFeatureBehaviorLibrary().buildDefaultEffect(), app);
            case NodeDataKeys.EFFECT_SAVE_TYPE_NODE:
                return NodeDataModelFactory.effectSaveTypeDataModel(FeatureEffectUseSave.Primary.getName(), app);
            case NodeDataKeys.EFFECT_MULT_NODE:
                return NodeDataModelFactory.effectMultDataModel(new EffectMultiplyingSettings(), app);
            case NodeDataKeys.EFFECT_STATUS_NODE:
                return NodeDataModelFactory.effectStatusDataModel(new HashSet<>(), app);
            case NodeDataKeys.SCRIPT_NODE:
                Script script = new Script();
                // Starts the script with empty text rather than whatever a new Script holds.
                script.setScript("");
                return NodeDataModelFactory.scriptDataModel(script, app);
            case NodeDataKeys.FEATURES_TO_RUN_NODE:
                return NodeDataModelFactory.featuresToRunDataModel(new FeaturesToRunData(), app);
            case NodeDataKeys.LOG_ENTRY_NODE:
                return NodeDataModelFactory.logEntryDataModel("");
            case NodeDataKeys.DESCRIPTION_NODE:
                return NodeDataModelFactory.descriptionDataModel("");
            case NodeDataKeys.VALUE_NODE:
                return NodeDataModelFactory.valueDataModel("0", app);
            case NodeDataKeys.DICE_NODE:
                return NodeDataModelFactory.diceDataModel("1d6");
            case NodeDataKeys.COLOR_NODE:
                return NodeDataModelFactory.colorDataModel(Color.RED);
            default:
                return NodeDataModelFactory.emptyDataModel(type);
        }
    }

    /**
     * Adds a node; its skin (built as the node enters the visible flow) adds the connectors.
     */
    protected VNode addNode(NodeDataModel model) {
        // The node's value object carries the data model. The title is set to the node type, and
        // subclasses find nodes by comparing titles to NodeDataKeys, so the title must stay the
        // type.
        DefaultValueObject value = new DefaultValueObject();
        value.setValue(model);
        VNode node = getFlow().newNode(value);
        node.setTitle(model.getNodeType());
        return node;
    }

    /**
     * Links the parent's output with that local id to the child's first input.
     */
    protected void connect(VNode parent, String outputLocalId, VNode child) {
        // Scans every output, so if several outputs share the local id, the last one wins.
        Connector out = null;
        for (Connector c : parent.getOutputs())
            if (outputLocalId.equals(c.getLocalId()))
                out = c;
        // If the output is missing or the child has no input, only a warning is logged. Both nodes
        // stay in the flow, just unlinked.
        if (out == null || child.getInputs().isEmpty()) {
            lg.warn("Cannot link " + parent.getTitle() + " to " + child.getTitle() + " through " + outputLocalId);
            return;
        }
        // The link always goes to the child's first input, whatever other inputs it has.
        getFlow().connect(out, child.getInputs().get(0));
    }

    /**
     * Effect node with a child node for each part the effect has.
     */
    protected VNode addEffectTree(FeatureEffect effect) {
        // A child node is added only for parts holding a real value. modifyTarget must not be null
        // or "None", useSave must not be null or None, and the status set must not be empty or
        // exactly {"None"}; a set holding "None" plus one other entry still gets a node. Each
        // child is linked through the output whose local id equals that child's node type.
        VNode effectNode = addNode(NodeDataModelFactory.effectDataModel(effect, app));
        if (effect.getModifyTarget() != null && !"None".equals(effect.getModifyTarget()))
            connect(effectNode, NodeDataKeys.MOD_TARGET_NODE, addNode(NodeDataModelFactory.modifyTargetDataModel(effect, app)));
        if (effect.getUseSave() != null && effect.getUseSave() != FeatureEffectUseSave.None)
            connect(effectNode, NodeDataKeys.EFFECT_SAVE_TYPE_NODE,
                    addNode(NodeDataModelFactory.effectSaveTypeDataModel(effect.getUseSave().getName(), app)));
        if (effect.getEffectMultiplyingSettings() != null)
            connect(effectNode, NodeDataKeys.EFFECT_MULT_NODE,
                    addNode(NodeDataModelFactory.effectMultDataModel(effect.getEffectMultiplyingSettings(), app)));
        Set<String> statuses = effect.getStatuses();
        if (statuses != null && !statuses.isEmpty() && !(statuses.size() == 1 && statuses.contains("None")))
            connect(effectNode, NodeDataKeys.EFFECT_STATUS_NODE, addNode(NodeDataModelFactory.effectStatusDataModel(statuses, app)));
        if (effect.getScript() != null)
            connect(effectNode, NodeDataKeys.SCRIPT_NODE, addNode(NodeDataModelFactory.scriptDataModel(effect.getScript(), app)));
        if (effect.getFeaturesToRun() != null)
            connect(effectNode, NodeDataKeys.FEATURES_TO_RUN_NODE,
                    addNode(NodeDataModelFactory.featuresToRunDataModel(effect.getFeaturesToRun(), app)));
        if (effect.getLog() != null)
            connect(effectNode, NodeDataKeys.LOG_ENTRY_NODE, addNode(NodeDataModelFactory.logEntryDataModel(effect.getLog())));
        if (effect.getDescription() != null)
            connect(effectNode, NodeDataKeys.DESCRIPTION_NODE, addNode(NodeDataModelFactory.descriptionDataModel(effect.getDescription())));
        return effectNode;
    }

    /**
     * Reads the diagram and notifies the listeners; false (with a message) if the diagram
     * cannot be read.
     */
    @SuppressWarnings("unchecked")
    protected boolean applyAndNotify() {
        Object changed;
        try {
            // Only unchecked exceptions can come from readDiagram, and all of them are turned into
            // the error dialog.
            changed = readDiagram();
        } catch (RuntimeException e) {
            lg.error("Reading the diagram failed", e);
            showError("The diagram could not be read: " + e);
            return false;
        }
        // Every listener receives the same object, which can be null; for example,
        // EffectWorkflowWindow returns null when it has no feature in progress.
        for (ObjectUpdateListener listener : listeners)
            if (listener != null)
                listener.changed(changed);
        return true;
    }

    private void showError(String text) {
        Alert alert = new Alert(Alert.AlertType.ERROR, text);
        // The alert is owned by the editor stage and showAndWait blocks, so the user has to close
        // it before going on.
        alert.initOwner(stage);
        alert.setHeaderText("Cannot apply the diagram");
        alert.showAndWait();
    }

    private void addNewNode(String type) {
        try {
            VNode node = addNode(newNodeModel(type));
            addedNodes++;
            // The counter is incremented first, and only after addNode succeeded. Node 1 lands at
            // (100,100) and node 9 at (420,420); node 10 wraps back to (60,60), so every ten nodes
            // the positions repeat.
            node.setX(60 + 40 * (addedNodes % 10));
            node.setY(60 + 40 * (addedNodes % 10));
        } catch (RuntimeException e) {
            lg.error("Cannot add node " + type, e);
            showError("Cannot add a " + type + " node: " + e);
        }
    }
}
