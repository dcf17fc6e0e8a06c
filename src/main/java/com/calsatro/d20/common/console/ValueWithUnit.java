package com.calsatro.d20.common.console;

/**
 * A size in squares together with how it reads in the current units, for example 6 squares as
 * "30 ft". Two values are equal when their squares are, so a combo keeps its choice when the
 * units change.
 */
public class ValueWithUnit {
	private final int _valueInSquares;
	private final String _renderedValue;

	public ValueWithUnit(int valueInSquares, String renderedValue) {
		_valueInSquares = valueInSquares;
		_renderedValue = renderedValue;
	}

	public int getValueInSquares() {
		return _valueInSquares;
	}

	public String getRenderedValue() {
		return _renderedValue;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ValueWithUnit && ((ValueWithUnit) o)._valueInSquares == _valueInSquares;
	}

	@Override
	public int hashCode() {
		return _valueInSquares;
	}

	@Override
	public String toString() {
		return _renderedValue;
	}
}
