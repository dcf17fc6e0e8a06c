/*
 * Filters a combo box's items against a text buffer built from key releases. The constructor
 * copies the current items as the full list and installs itself as the combo's key-released
 * handler, replacing any earlier one. Each accepted key edits the buffer, and the combo then gets
 * a new list of matches.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.elements;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Lets the user type into a combo box to narrow its items: the shown items are those containing
 * the typed letters (ignoring case), and Enter picks the first of them. Escape or an empty text
 * brings all items back.
 */
public class AutoCompleteComboBoxListener<T> implements EventHandler<KeyEvent> {

    private final ComboBox<T> comboBox;
    private final ObservableList<T> data;
    private final StringBuilder typed = new StringBuilder();

    public AutoCompleteComboBoxListener(ComboBox<T> comboBox) {
        this.comboBox = comboBox;
        // The full list is copied once here, so items put into the combo later are never offered
        // by the filter.
        this.data = FXCollections.observableArrayList(comboBox.getItems());
        comboBox.setOnKeyReleased(this);
    }

    @Override
    public void handle(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code == KeyCode.ESCAPE) {
            typed.setLength(0);
            // A new copy is given so that later filtering never changes the full list.
            comboBox.setItems(FXCollections.observableArrayList(data));
            return;
        }
        if (code == KeyCode.ENTER) {
            if (!comboBox.getItems().isEmpty()) {
                comboBox.getSelectionModel().selectFirst();
            }
            typed.setLength(0);
            comboBox.hide();
            return;
        }
        if (code == KeyCode.BACK_SPACE) {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
            }
        } else if (event.getText() != null && !event.getText().isEmpty() && !code.isNavigationKey()) {
            typed.append(event.getText());
        } else {
            // Keys with no text, such as shift, and navigation keys such as the arrows leave the
            // buffer and the items untouched.
            return;
        }
        String filter = typed.toString().toLowerCase();
        ObservableList<T> matching = FXCollections.observableArrayList();
        for (T item : data) {
            if (item != null && item.toString().toLowerCase().contains(filter)) {
                matching.add(item);
            }
        }
        // For example, typing "ab" then one backspace leaves the filter "a"; a backspace on an
        // empty buffer keeps the filter empty, which restores every item.
        comboBox.setItems(filter.isEmpty() ? FXCollections.observableArrayList(data) : matching);
        if (!comboBox.getItems().isEmpty()) {
            comboBox.show();
        }
    }
}
