/*
 * Builds the script editor for a script node: a monospace text area, a status label for compile
 * errors, and a combo that inserts library function signatures at the caret. Each edit is written
 * into a copied Script, which replaces the stored one in the data model, and is then checked by
 * compileError. compileError shares one Nashorn engine across all nodes; the engine is created on
 * first use and guarded by the class lock.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;

import java.util.ArrayList;
import java.util.List;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * JavaScript an effect runs. The text is checked with Nashorn as it is typed; library script
 * functions can be inserted from a list.
 */
public class ScriptNodeSkin extends CustomFlowNodeSkin {

    /**
     * Created lazily by compileError and shared by every node; it is only touched inside that
     * synchronized method.
     */
    private static ScriptEngine engine;

    public ScriptNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {
        super(skinFactory, node, controller);
    }

    @Override
    public Pane createView() {
        addInput(NodeDataKeys.SCRIPT_NODE);
        getModel().setWidth(420);
        getModel().setHeight(320);

        // Edits go to a copy, so the effect's script changes only when the diagram is read.
        Object stored = getDataModel().getValue(NodeDataKeys.SCRIPT_VALUE);
        Script script = new Script();
        // Six properties are copied one by one into the new Script; with no stored Script they
        // keep the values a new Script starts with.
        if (stored instanceof Script) {
            Script original = (Script) stored;
            script.setName(original.getName());
            script.setScript(original.getScript());
            script.setSource(original.getSource());
            script.setProduct(original.getProduct());
            script.setDescription(original.getDescription());
            script.setShowWhenEncrypted(original.isShowWhenEncrypted());
        }
        // From here on, the text area and the compiler always get a non-null script text.
        if (script.getScript() == null)
            script.setScript("");
        getDataModel().addPair(NodeDataKeys.SCRIPT_VALUE, script);

        TextArea code = NodeFXContentFactory.newTextArea(script.getScript());
        code.setPrefRowCount(12);
        code.setStyle("-fx-font-family: monospace;");
        Label status = NodeFXContentFactory.newLabel("");
        code.textProperty().addListener((ov, old, nev) -> {
            script.setScript(nev);
            showStatus(nev, status);
        });
        // Checks the starting text, because the listener reacts only to later edits.
        showStatus(script.getScript(), status);

        // Signatures from the data model are sorted ignoring case, so abs sorts before Max.
        List<String> signatures = new ArrayList<>(toStrings(getDataModel().getValue(NodeDataKeys.AUTOCOMPLETE_SCRIPTS)));
        signatures.sort(String.CASE_INSENSITIVE_ORDER);
        ComboBox<String> insert = NodeFXContentFactory.newCombo();
        insert.setPromptText("Insert library function");
        insert.getItems().addAll(signatures);
        insert.setOnAction(e -> {
            String chosen = insert.getValue();
            if (chosen != null) {
                code.insertText(code.getCaretPosition(), chosen);
                // Clearing is deferred until the combo's action handling has finished. This brings
                // back the prompt and lets the same function be inserted again.
                javafx.application.Platform.runLater(() -> insert.getSelectionModel().clearSelection());
            }
        });

        GridPane grid = NodeFXContentFactory.newGridPane();
        grid.add(NodeFXContentFactory.newLabel("Script"), 0, 0);
        grid.add(insert, 0, 1);
        grid.add(code, 0, 2);
        grid.add(status, 0, 3);
        return grid;
    }

    /**
     * Shows the compile message in light red, or clears both the text and the style when the code
     * compiles.
     */
    private static void showStatus(String code, Label status) {
        String error = compileError(code);
        status.setText(error == null ? "" : error);
        status.setStyle(error == null ? "" : "-fx-text-fill: #ff8080;");
    }

    /**
     * Nashorn's message for code that does not compile, else null.
     */
    static synchronized String compileError(String code) {
        // Blank or null code is not compiled and counts as valid.
        if (code == null || code.trim().isEmpty())
            return null;
        try {
            // The engine is built on the first non-blank code. Compiling through Compilable parses
            // the code without running it.
            if (engine == null)
                engine = new NashornScriptEngineFactory().getScriptEngine();
            ((Compilable) engine).compile(code);
            return null;
        } catch (ScriptException e) {
            return "Line " + e.getLineNumber() + ": " + e.getMessage();
        }
    }
}
