/*
 * Builds a JavaFX editor for one Script: a header grid of name, product, source and a
 * lock-visibility checkbox above a tab pane with an optional HTML description, an optional Blockly
 * editor, an Ace code editor and a read-only instructions page. build() has to run before the
 * other methods that touch the widgets, because those fields stay null until it creates them. It
 * builds the header, then the tabs, then calls loadLogic to copy the script's values in. saveLogic
 * validates the Ace editor's code with the app's script library validator and writes the fields
 * back to the Script. In library mode the script's code can also be removed from and added to the
 * validator's library scope.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor;

import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;
import javafx.stage.Window;

/**
 * The Class ScriptEditorPanel is editor for scripts.
 */
public class ScriptEditorPanel {

	protected Script script;
	private TextField scriptName;
	private TextField scriptSource;
	private TextField scriptProduct;
	private CheckBox showScriptWhenLocked;
	private HTMLEditor description;
	private AbstractApp app;
	private BlocklyBrowserPanel blocklyBrowserPanel;
	private AceBrowserPanel aceBrowserPanel;
	private BorderPane editorRootPanel;
	private Window owner;
	private TabPane tabPane;

	/**
	 * When true, product and source are editable, the description tab and lock checkbox are shown,
	 * and an invalid script may still be saved after confirmation.
	 */
	private boolean inLibrary;
	
	/**
	 * Read from the "enableBlockly" preference in the constructor; decides whether the Blockly tab
	 * is built.
	 */
	private boolean enableBlockly = false;
	
	/**
	 * Rendered by a WebView on the Instructions tab; the wrapping div is marked non-editable.
	 */
	private String textInstructions = ""
			+ " <div contenteditable=\"false\">"
				+ "Script should contain a declared main function with name equals script name;<br>"
				+ "Whitespaces are not allowed in script name;<br>"
				+ "Script main function should return value;<br>"
				+ "No external libraries allowed;<br>"
				+ " </div>";

	/**
	 * Instantiates a new script editor panel.
	 *
	 * @param script
	 *            the script
	 * @param app
	 *            the app
	 * @param inLibrary
	 *            the in library
	 */
	public ScriptEditorPanel(Script script, AbstractApp app, boolean inLibrary) {
		super();
		this.app = app;
		this.inLibrary = inLibrary;
		this.script = script; 
		this.enableBlockly = app.accessPreferences().accessBoolean("enableBlockly");
	}

	public Script getScript() {
		return script;
	}

	public Window getOwner() {
		return owner;
	}

	public void setOwner(Window owner) {
		this.owner = owner;
	}
	
	public boolean isUseBlockly() {
		return enableBlockly;
	}
	
	/**
	 * Order matters: the header creates the text fields and initPanels creates the description
	 * editor, and loadLogic writes into both, so it runs last.
	 */
	protected Parent build() {
		editorRootPanel = JFXLAF.Pn.borderPane();
		editorRootPanel.setTop(buildTopEditorPanel());
		editorRootPanel.setCenter(initPanels());
		loadLogic();

		return editorRootPanel;
	}

	private Node initPanels() {
		tabPane = JFXLAF.Tabs.defaultStyle();
		description = new HTMLEditor();
		description.setStyle("-fx-font-family: Arial;-fx-font: 12 Arial;");
		if(inLibrary) {
			Tab descriptionTab = new Tab("Description", description);
			tabPane.getTabs().add(descriptionTab);
		}
		// Created here but added after the Script tab, so Instructions is the last tab; in library
		// mode with Blockly on, the order is Description, Blockly, Script, Instructions.
		Tab intructions = new Tab("Instructions", getInstructions());
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		if(enableBlockly) {
			Tab blocklyTab = new Tab("Blockly");
			blocklyTab.setContent(buildBlocklyEditor());
			tabPane.getTabs().add(blocklyTab);
		}
		Tab scriptTab = new Tab("Script");
		scriptTab.setContent(buildScriptEditor());
		tabPane.getTabs().add(scriptTab);
		tabPane.getTabs().add(intructions);
		return tabPane;
	}

	private WebView getInstructions() {
		WebView content = new WebView();
		content.getEngine().loadContent(textInstructions);
		content.setContextMenuEnabled(false);
		return content;
	}

	private Node buildScriptEditor() {
		// Both editors start from the script's stored code and receive the validator's defined
		// names, and are given the app's Jetty port.
		aceBrowserPanel = new AceBrowserPanel(app.getJettyPort(), script.getScript() ,app.accessScriptLibrary().getValidator().getNamesDefined());
		return aceBrowserPanel.buildNode();
	}

	private Node buildBlocklyEditor() {
		blocklyBrowserPanel = new BlocklyBrowserPanel(app.getJettyPort(), script.getScript(), app.accessScriptLibrary().getValidator().getNamesDefined());
		return blocklyBrowserPanel.buildNode();
	}

	/**
	 * Returns false only when the code is invalid outside library mode. In library mode an invalid
	 * script returns true whether or not the user chose to save it. A valid one is written and, if
	 * addToScope is set in library mode, added to the validator's library scope.
	 */
	protected boolean saveLogic(boolean addToScope) {
		// Validation uses the trimmed name, while writeToScript stores the field text as typed.
		String name = scriptName.getText().trim();
		if (script.isEncrypted()) {
			// Clears the encrypted flag before the check below, so the Ace editor's code goes
			// through validation and writing.
			script.setEncrypted(false);
		}
		if (!script.isEncrypted()) {
			String code = aceBrowserPanel.getCode();
			// An empty error map means the name and code passed validation.
			Map<Integer, String> err = app.accessScriptLibrary().getValidator().validate(name, code);
			if (err.isEmpty()) {
				writeToScript(code);
				script.setValid(true);
				if (inLibrary && addToScope) {
					app.accessScriptLibrary().getValidator().addToLibScope(code);
				}
				return true;
			} else if (!inLibrary) {
				JFXDialog.info(editorRootPanel, "Script is invalid!");
				return false;
			} else {
				boolean save = JFXDialog.confirm(editorRootPanel, "Script is invalid. Save anyway?");
				if(save) {
					// An invalid script kept on confirmation is disabled and marked invalid before
					// its fields are written.
					script.setEnabled(false);
					script.setValid(false);
					writeToScript(code);
				}
			}
		}
		return true;
	}

	/**
	 * Copies every header field, the description HTML and the lock checkbox state into the script
	 * along with the given code.
	 */
	private void writeToScript(String code) {
		script.setName(scriptName.getText());
		script.setSource(scriptSource.getText());
		script.setProduct(scriptProduct.getText());
		script.setDescription(description.getHtmlText());
		script.setShowWhenEncrypted(showScriptWhenLocked.isSelected());
		script.setScript(code);
	}

	protected void loadLogic() {
		// Valid library scripts are taken out of the validator scope while being edited; saveLogic
		// with addToScope puts the saved code back.
		if (!script.isEncrypted() & inLibrary) {
			showScriptWhenLocked.setSelected(script.isShowWhenEncrypted());
			if(script.isValid()) {
				app.accessScriptLibrary().getValidator().removeFromScope(script.getScript());
			}
		}
		scriptName.setText(script.getName());
		scriptSource.setText(script.getSource());
		scriptProduct.setText(script.getProduct());
		description.setHtmlText(script.getDescription());
	}

	private Node buildTopEditorPanel() {
		Label name = JFXLAF.Lbl.Sty.sectionHeader("Name");
		Label source = JFXLAF.Lbl.Sty.sectionHeader("Source");
		Label prod = JFXLAF.Lbl.Sty.sectionHeader("Product");
		Label showLocked = JFXLAF.Lbl.Sty.sectionHeader("Show editor when locked");
		scriptProduct = JFXLAF.TxtField.defaultStyle();
		scriptProduct.setId("feature_lib_edit_header_name_input");
		// Product and source are read-only outside the library; the name field stays editable in
		// both modes.
		scriptProduct.setDisable(!inLibrary);
		scriptSource = JFXLAF.TxtField.defaultStyle();
		scriptSource.setId("feature_lib_edit_header_name_input");
		scriptSource.setDisable(!inLibrary);
		scriptName = JFXLAF.TxtField.defaultStyle();
		scriptName.setId("feature_lib_edit_header_name_input");
		showScriptWhenLocked = JFXLAF.Check.defaultImages();
		GridPane gridPane = JFXLAF.Pn.Grd.defaultPadding();
		gridPane.setId("feature_lib_edit_header_gridpane");
		gridPane.add(name, 0, 0);
		gridPane.add(scriptName, 1, 0);
		// The lock checkbox sits beside the name in row 0 only for unencrypted library scripts;
		// otherwise it is created but not shown, and writeToScript still reads its state.
		if (!script.isEncrypted() && inLibrary) {
			gridPane.add(showLocked, 2, 0);
			gridPane.add(showScriptWhenLocked, 3, 0);
		}
		gridPane.add(prod, 0, 1);
		gridPane.add(scriptProduct, 1, 1);
		gridPane.add(source, 0, 2);
		gridPane.add(scriptSource, 1, 2);
		return gridPane;

	}

	public void validateLogic() {
		String name = scriptName.getText();
		String code = aceBrowserPanel.getCode();
		Map<Integer, String> result = app.accessScriptLibrary().getValidator().validate(name, code);
		// Errors are passed to the Ace panel for highlighting before the dialog reports the
		// overall result.
		aceBrowserPanel.highlightErrors(result);
		if (!result.isEmpty()) {
			JFXDialog.info(scriptName, "Script is invalid! ");
		} else {
			JFXDialog.info(scriptName, "Valid!");
		}
	}

	public void refreshLogic() {
	}

	public void deactivateBrowser() {
		// Only the Ace panel is deactivated here; the Blockly panel, if built, is not touched.
		aceBrowserPanel.deactivate();
	}

}
