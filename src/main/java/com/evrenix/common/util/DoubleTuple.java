/*
 * Wraps a double array and converts it to and from a comma-separated string with at most two
 * decimals, the form getTuple and setTuple exchange. The constructor keeps the caller's array, so
 * outside writes show through. Decoding writes into the existing array, so it must already exist
 * and be sized. After the no-arg constructor the array is null, and peek, poke and length throw
 * NullPointerException.
 */
package com.evrenix.common.util;

import com.evrenix.common.ReflectionOnly;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javafx.scene.control.TextInputControl;

import org.apache.log4j.Logger;

/**
 * An array of doubles.
 */
public class DoubleTuple implements Serializable {

    private static final Logger lg = Logger.getLogger(DoubleTuple.class);

    private double[] _data;

    @ReflectionOnly
    public DoubleTuple() {
    }

    /**
     * Construct with buffer. Instance maintains buffer internally.
     *
     * @param data Array
     */
    public DoubleTuple(final double[] data) {
        this._data = data;
    }

    public final double peek(final int i) throws ArrayIndexOutOfBoundsException {
        return this._data[i];
    }

    public final void poke(final int i, final double val) throws ArrayIndexOutOfBoundsException {
        this._data[i] = val;
    }

    public final int length() {
        return this._data.length;
    }

    /**
     * Format number with at most two decimal places.
     *
     * @param val Number
     * @return String
     */
    public static String format(final double val) {
        return DoubleTuple.decFormat.format(val);
    }

    /**
     * The pattern drops trailing zeros: 3.0 becomes "3" and 2.5 stays "2.5".
     */
    private static final DecimalFormat decFormat = new DecimalFormat("0.##");

    public static String encode(final double[] data) {
        final StringBuilder state = new StringBuilder();
        // data[0] is read unconditionally, so an empty array throws
        // ArrayIndexOutOfBoundsException; {1.0, 2.5} encodes as "1,2.5".
        state.append(DoubleTuple.decFormat.format(data[0]));

        for (int i = 1; i < data.length; i++) {
            state.append(',').append(DoubleTuple.decFormat.format(data[i]));
        }

        return new String(state.toString()); // Copy
    }

    public static void decode(final double[] data, final String state) {
        try {
            final StringTokenizer sToke = new StringTokenizer(state, ",");

            int i = 0;
            while (sToke.hasMoreTokens()) {
                // Tokens fill from index 0. Surplus tokens overflow the array and are caught after
                // the earlier entries are written, and missing ones leave later entries unchanged.
                // StringTokenizer skips empty fields, so "1,,2" fills only two slots.
                data[i++] = Double.parseDouble(sToke.nextToken());
            }
        } catch (Exception e) {
            lg.error("Failed to parse state: " + state);
            //continue
        }
    }

    public static double decode(final String name, final TextInputControl text) throws UserVisibleException {
        // Whitespace-only text passes the empty check but then fails parsing, so it gets the "is
        // not a valid number" message.
        final String trim = text.getText();
        if (trim.isEmpty()) {
            throw new UserVisibleException(name + " needs a valid number.");
        }
        try {
            return Double.parseDouble(trim);
        } catch (NumberFormatException nfe) {
            throw new UserVisibleException(name + " is not a valid number.");
        }
    }

    @ReflectionOnly
    public final String getTuple() {
        return DoubleTuple.encode(this._data);
    }

    @ReflectionOnly
    public final void setTuple(final String state) {
        DoubleTuple.decode(this._data, state);
    }
}
