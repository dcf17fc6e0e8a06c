package com.ralvavia.temp_extraction.feature.library.ui.fx.elements;

import java.text.NumberFormat;
import java.text.ParseException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;

/**
 * Text field holding one number. Typed text is read when Enter is pressed or the field loses
 * focus; text that is not a number puts the last number back.
 */
public class JFXNumberField extends TextField {

    private final NumberFormat nf;
    private final ObjectProperty<Double> number = new SimpleObjectProperty<>();

    public JFXNumberField(Double value, NumberFormat nf) {
        this.nf = nf;
        number.addListener((obs, old, neo) -> setText(neo == null ? "" : nf.format(neo)));
        setNumber(value);
        setOnAction(event -> parseAndFormatInput());
        focusedProperty().addListener((obs, wasFocused, focused) -> {
            if (!focused) {
                parseAndFormatInput();
            }
        });
    }

    public Double getNumber() {
        return number.get();
    }

    public void setNumber(Double value) {
        number.set(value);
        // the listener only fires on a change, so the text is also set for an equal value
        setText(value == null ? "" : nf.format(value));
    }

    public ObjectProperty<Double> numberProperty() {
        return number;
    }

    private void parseAndFormatInput() {
        String input = getText();
        if (input == null || input.trim().isEmpty()) {
            setNumber(getNumber());
            return;
        }
        try {
            setNumber(nf.parse(input.trim()).doubleValue());
        } catch (ParseException e) {
            setNumber(getNumber());
        }
    }
}
