package com.evrenix.jfx.node.text;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.node.SimpleNodeWrap;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

/**
 * <p>
 * A JavaFX {@link NodeWrap} around a text filter. Optionally takes an
 * {@link Consumer<KeyEvent>} if invoked that is wired to the internal field's key
 * event. Understand, the consumer is executed prior to the standard filter
 * logic.
 * </p>
 * <p>
 * This wrap is capable of handling keystrokes of <code>ESCAPE</code> to reset
 * the search input
 * </p>
 */
public class TextFilterWrap
        extends SimpleNodeWrap {

    private final TextField _textFilter;

    /**
     * Empty when constructed with null; then only the built-in ESCAPE handling applies.
     */
    private final Optional<Consumer<KeyEvent>> _typer;

    /**
     * Construction
     */
    public TextFilterWrap() {
        this(null);
    }

    /**
     * <p>
     * Construction
     * </p>
     *
     * @param typer
     */
    public TextFilterWrap(Consumer<KeyEvent> typer) {
        _typer = Optional.ofNullable(typer);
        _textFilter = new TextField();
    }

    @Override
    protected Node buildNode() {
        Label labelInert = JFXCommon.style(new Label("Type to filter"), "text-filter-inert-text");
        // Lets clicks pass through the hint to the text field beneath it.
        labelInert.setMouseTransparent(true);

        Button buttonReset = JFXCommon.style(new Button(" x "), "text-filter-reset-button");
        buttonReset.setTooltip(new Tooltip("Reset the filter"));
        buttonReset.setVisible(false);
        buttonReset.setOnAction(event -> {
            reset();
        });

        // Whitespace-only text counts as empty for the hint and the reset button, though it is
        // still passed on as filter text.
        _textFilter.textProperty().addListener((obs, old, neo) -> {
            boolean inert = neo.trim().isEmpty();
            labelInert.setVisible(inert);
            buttonReset.setVisible(!inert);
        });
        // The typer runs first; if it consumes the event, the ESCAPE reset below is skipped.
        _textFilter.setOnKeyPressed(event -> {
            _typer.ifPresent(typer -> {
                typer.accept(event);
            });
            if (!event.isConsumed()) {
                if (event.getCode().equals(KeyCode.ESCAPE)) {
                    reset();
                }
            }
        });

        StackPane.setAlignment(labelInert, Pos.CENTER_LEFT);
        StackPane.setAlignment(buttonReset, Pos.CENTER_RIGHT);
        StackPane.setMargin(buttonReset, new Insets(0, 4, 0, 0));
        // Later children are drawn on top, so the hint and the button sit over the field.
        StackPane pane = new StackPane(_textFilter, labelInert, buttonReset);
        return pane;
    }

    /**
     * Clears the filter text and requests focus for the field.
     */
    public void reset() {
        // Setting the text fires the text property listeners, so any table filtered by it updates.
        _textFilter.setText("");
        _textFilter.requestFocus();
    }

    /**
     * Getter, Read-Only, Read-Write (Direct)
     *
     * @return Read-write update. Not nullable.
     */
    public StringProperty peekTextProperty() {
        return _textFilter.textProperty();
    }
}
