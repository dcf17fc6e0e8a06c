/*
 * Static factory for JavaFX controls and a grid that share one font style and fixed sizing. Each
 * call builds a new control, and the class keeps no state, so calls can come in any order.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Controls with the common look of workflow node views.
 */
public final class NodeFXContentFactory {

    /**
     * Base inline style that every control gets; newLabel appends its text colour to it, so it
     * must stay a complete declaration ending in a semicolon.
     */
    private static final String STYLE = "-fx-font-size: 12px;";

    private NodeFXContentFactory() {
    }

    public static Label newLabel(String text) {
        Label label = new Label(text);
        label.setStyle(STYLE + "-fx-text-fill: white;");
        // Keeps the label from shrinking below its text width, so a narrow grid column cannot cut
        // the label text short.
        label.setMinWidth(Label.USE_PREF_SIZE);
        return label;
    }

    public static CheckBox newCheckBox() {
        CheckBox box = new CheckBox();
        box.setStyle(STYLE);
        return box;
    }

    public static <T> ComboBox<T> newCombo() {
        ComboBox<T> combo = new ComboBox<>();
        combo.setStyle(STYLE);
        // Lets the combo stretch to fill its grid cell instead of sizing to its widest item.
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setVisibleRowCount(12);
        return combo;
    }

    public static TextField newTextField(String text) {
        // A null text gives an empty field rather than passing null to the control.
        TextField field = new TextField(text == null ? "" : text);
        field.setStyle(STYLE);
        return field;
    }

    public static TextArea newTextArea(String text) {
        // Same null rule as newTextField; the area wraps and asks for six rows, so long text grows
        // downward instead of sideways.
        TextArea area = new TextArea(text == null ? "" : text);
        area.setStyle(STYLE);
        area.setWrapText(true);
        area.setPrefRowCount(6);
        return area;
    }

    /**
     * Two-column grid: labels left, controls right.
     */
    public static GridPane newGridPane() {
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.setPadding(new Insets(8));
        grid.setAlignment(Pos.TOP_LEFT);
        return grid;
    }
}
