package com.ralvavia.temp_extraction.plugin.feature.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A number typed by the user, or a formula (dice, script calls, creature values) to be evaluated
 * when the feature is used. Text that reads as a whole number is kept as a number.
 */
public class ValueOrExpression implements Serializable {
    private static final long serialVersionUID = -4377264404715735221L;

    private int value;
    private String expression;

    public ValueOrExpression() {
    }

    public ValueOrExpression(Object valueOrExpression) {
        setValueOrExpression(valueOrExpression);
    }

    /**
     * Numbers and numeric text set the value; other non-blank text sets the expression; null or
     * blank text resets to the value 0.
     */
    public void setValueOrExpression(Object valueOrExpression) {
        expression = null;
        value = 0;
        if (valueOrExpression instanceof Number) {
            value = ((Number) valueOrExpression).intValue();
        } else if (valueOrExpression != null) {
            String text = valueOrExpression.toString().trim();
            if (!text.isEmpty()) {
                try {
                    value = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    expression = text;
                }
            }
        }
    }

    /**
     * The expression text when there is one, else the number as text. Typed Object, as its
     * setter takes, so that the library's XML keeps it as a bean property.
     */
    public Object getValueOrExpression() {
        return isExpression() ? expression : String.valueOf(value);
    }

    public boolean isExpression() {
        return expression != null;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * The number; 0 while an expression is held.
     */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return isExpression() ? expression : String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueOrExpression)) return false;
        ValueOrExpression that = (ValueOrExpression) o;
        return value == that.value && Objects.equals(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, expression);
    }
}
