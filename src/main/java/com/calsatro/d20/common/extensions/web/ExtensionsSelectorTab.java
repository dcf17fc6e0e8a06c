/*
 * Builds a JavaFX tab that lists the manager's web extensions by name, case-insensitively sorted,
 * each with a check box to enable or disable it and a button to remove it, plus a row that adds
 * one from a name and a link. The tab registers itself as the manager's listener, and every
 * create, update or delete it hears rebuilds the whole list. Changes made here reach the manager
 * only through create, update, remove and save.
 */
package com.calsatro.d20.common.extensions.web;

import com.calsatro.d20.common.extensions.web.manager.ExtensionUpdatesListener;
import com.calsatro.d20.common.extensions.web.manager.WebExtension;
import com.calsatro.d20.common.extensions.web.manager.WebExtensionsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The last tab of the web extensions gump: one check box per extension to open or close its tab,
 * a remove button each, and a row to add an extension by name and link.
 */
public class ExtensionsSelectorTab implements ExtensionUpdatesListener {

	private final WebExtensionsManager _manager;
	private final Tab _tab;
	private final VBox _list;
	private final TextField _textName;
	private final TextField _textLink;

	public ExtensionsSelectorTab(WebExtensionsManager manager) {
		_manager = manager;

		_list = new VBox(4);
		_list.setPadding(new Insets(4));

		_textName = new TextField();
		_textName.setPromptText("Name");
		_textLink = new TextField();
		_textLink.setPromptText("https://");
		HBox.setHgrow(_textLink, Priority.ALWAYS);
		Button buttonAdd = new Button("Add");
		buttonAdd.setOnAction(e -> add());
		HBox rowAdd = new HBox(4, _textName, _textLink, buttonAdd);
		rowAdd.setPadding(new Insets(4));

		BorderPane pane = new BorderPane();
		pane.setCenter(_list);
		pane.setBottom(rowAdd);

		_tab = new Tab("+");
		_tab.setClosable(false);
		_tab.setContent(pane);

		// Registered before the first refresh, so the list is rebuilt on each change the manager
		// reports from then on.
		_manager.getListeners().add(this);
		refresh();
	}

	public Tab peekTab() {
		return _tab;
	}

	private void add() {
		String name = _textName.getText().trim();
		String link = _textLink.getText().trim();
		// Text is trimmed first, so a field of only spaces counts as blank; then nothing is added
		// and both fields keep their text.
		if (name.isEmpty() || link.isEmpty())
			return;

		_textName.clear();
		_textLink.clear();
		// A new extension opens its tab at once.
		_manager.create(name, link, null, false, true);
	}

	private void refresh() {
		// Events may come from any thread, but the list holds scene nodes, so the rebuild reruns
		// itself on the JavaFX thread.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(this::refresh);
			return;
		}

		// Sorting a copy leaves the order of the manager's own collection as it was.
		List<WebExtension> extensions = new ArrayList<>(_manager.getExtensions());
		extensions.sort(Comparator.comparing(WebExtension::getName, String.CASE_INSENSITIVE_ORDER));

		// Old rows and their listeners are dropped, so each rebuild starts from the manager's
		// current state.
		_list.getChildren().clear();
		if (extensions.isEmpty())
			_list.getChildren().add(new Label("No extensions"));

		for (WebExtension extension : extensions) {
			CheckBox check = new CheckBox(extension.getName());
			check.setSelected(extension.isEnabled());
			// Attached after the initial state, so building the list changes nothing.
			check.selectedProperty().addListener((obs, was, is) -> {
				extension.setEnabled(is);
				_manager.update(extension);
				_manager.save();
			});

			Button buttonRemove = new Button("Remove");
			buttonRemove.setOnAction(e -> {
				// An enabled extension is first disabled and passed to update, so listeners such
				// as the gump can drop its open tab; save runs only when remove returns true.
				if (extension.isEnabled()) {
					extension.setEnabled(false);
					_manager.update(extension);
				}
				if (_manager.remove(extension))
					_manager.save();
			});

			HBox row = new HBox(8, check, buttonRemove);
			HBox.setHgrow(check, Priority.ALWAYS);
			check.setMaxWidth(Double.MAX_VALUE);
			_list.getChildren().add(row);
		}
	}

	@Override
	public void update(WebExtension extension) {
		refresh();
	}

	@Override
	public void create(WebExtension extension) {
		refresh();
	}

	@Override
	public void delete(WebExtension extension) {
		refresh();
	}
}
