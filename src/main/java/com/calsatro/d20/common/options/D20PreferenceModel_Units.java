/*
 * Converts distances measured in squares into display text for one of three modes. Each mode fixes
 * a multiplier per square and a suffix: Feet 5 and an apostrophe, Meters 2 and "m", Natural 1 and
 * nothing. assignMode sets both together and falls back to Feet for any unrecognised or null name.
 * accessMode reads the mode back from that pair.
 */
package com.calsatro.d20.common.options;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class D20PreferenceModel_Units {
  private static final String METERS = "Meters", FEET = "Feet", NATURAL = "Natural";

  public static final String[] MODES = {FEET, METERS, NATURAL};

  private double _multiplier;
  private String _shorthand;
  private double _resolution;

  public static String defaultMode() {
    return FEET;
  }

  public D20PreferenceModel_Units() {
    assignMode(defaultMode());
  }

  public void assignMode(String mode) {
    if (METERS.equals(mode)) {
      _multiplier = 2;
      _shorthand = "m";
    } else if (NATURAL.equals(mode)) {
      _multiplier = 1;
      _shorthand = "";
    } else {
      _multiplier = 5;
      _shorthand = "'";
    }
  }

  /**
   * Subdivisions of a square that distances are given in.
   */
  public void assignResolution(double resolution) {
    _resolution = resolution;
  }

  public String accessMode() {
    if (2 == _multiplier && "m".equals(_shorthand))
      return METERS;
    if (1 == _multiplier && "".equals(_shorthand))
      return NATURAL;

    // A multiplier and suffix set through the deprecated setters that match no mode are reset to
    // Feet here, so this getter can change state.
    _multiplier = 5;
    _shorthand = "'";
    return FEET;
  }

  public String formatUnits(int squares) {
    StringBuffer sb = new StringBuffer();
    // In Meters mode, 3 squares becomes 6 and then "6m".
    sb.append(fromSquaresToUnits(squares));
    sb.append(getShorthand());

    return sb.toString();
  }

  /**
   * Fractional squares keep up to two decimals: in Feet mode 1.5 squares formats as "7.5'".
   */
  public String formatUnits(double squares) {
    return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(squares * getMultiplier()) + getShorthand();
  }

  public int fromSquaresToUnits(int squares) {
    // The cast truncates toward zero, so a fractional multiplier set through setMultiplier drops
    // any fraction of a unit.
    return (int) (squares * getMultiplier());
  }

  public int fromUnitsToSquares(int units) {
    // The division gives a double that the cast truncates. In Feet mode, 12 units gives 2.4 and
    // then 2 squares.
    return (int) (units / getMultiplier());
  }

  public double getMultiplier() {
    return _multiplier;
  }

  public String getShorthand() {
    return _shorthand;
  }

  @Deprecated
  public void setMultiplier(double multiplier) {
    _multiplier = multiplier;
  }

  @Deprecated
  public void setShorthand(String shorthand) {
    _shorthand = shorthand;
  }
}
