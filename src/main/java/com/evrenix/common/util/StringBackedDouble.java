package com.evrenix.common.util;

import com.evrenix.common.ReflectionOnly;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * <p>
 * A decimal value , serializable to a String encoded state.</p>
 */
public class StringBackedDouble implements Serializable {
    private static final Logger lg = Logger.getLogger(StringBackedDouble.class);

    private double _value;

    /**
     * Signals constructor default initialization (WITHOUT SCRUBBING!)
     */
    @ReflectionOnly
    public StringBackedDouble() {
        // The default 1 bypasses scrub.
        this(1d);
    }

    /**
     * @param value Initial value, not scrubbed
     */
    public StringBackedDouble(final double value) {
        this._value = value;
    }

    public final double peek() {
        return this._value;
    }

    /**
     * Clamped to peekMin..peekMax. Subclasses narrow the range by overriding those methods.
     */
    public final void poke(final double value) {
        this._value = scrub(value);
    }

    protected double peekMin() {
        // -Double.MAX_VALUE is the most negative finite double, so scrub keeps zero and negatives.
        return -Double.MAX_VALUE;
    }

    protected double peekMax() {
        return Double.MAX_VALUE;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    public static double scrubMinMax(final double min, final double max, final double value) {
        if (value < min) {
            lg.warn("Preserving lower bound (" + min + "): " + value);
            return min;
        }

        if (value > max) {
            lg.warn("Preserving upper bound: (" + max + ")" + value);
            return max;
        }

        return value;

    }

    protected double scrub(final double value) {
        return StringBackedDouble.scrubMinMax(peekMin(), peekMax(), value);
    }


	@ReflectionOnly
	public final String getVal() {
        // Formatted to two decimals, so setVal(getVal()) can change the value: 0.125 comes back as
        // 0.12.
        return DoubleTuple.format(this._value);
	}

	/**
	 * Unparsable text is logged and leaves the current value unchanged.
	 */
	@ReflectionOnly
	public final void setVal(final String state) {
		try {
            this._value = scrub(Double.parseDouble(state));
		} catch (Exception e) {
			lg.error("Failed to parse state: " + state, e);
			/* continue */
		}
	}

    /**
     * Also equal to a Double of the same value. Double.compare treats NaN as equal to NaN and -0.0
     * as different from 0.0.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof StringBackedDouble) {
            return 0 == Double.compare(_value, ((StringBackedDouble)o)._value);
        } else if (o instanceof Double) {
            return 0 == Double.compare(_value, ((Double)o).doubleValue());
        } else {
            return false;
        }
    }

    /**
     *Simply delegate to {@link Double#hashCode()} of the inner value.
     * @return int
     */
    @Override
    public int hashCode() {
        return Double.hashCode(_value);
    }

}
