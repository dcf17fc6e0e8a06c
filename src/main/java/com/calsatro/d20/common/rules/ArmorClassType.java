/*
 * Pairs a name with an index, sortable and serializable.
 */
package com.calsatro.d20.common.rules;

import java.io.Serializable;

public class ArmorClassType implements Serializable, Comparable<ArmorClassType> {

  private String _name;
  private Integer _index;

  public ArmorClassType(String name, Integer index) {
    _name = name;
    _index = index;
  }

  public String getName() {
    return _name;
  }

  public Integer getIndex() {
    return _index;
  }

  /**
   * Orders by name, ignoring case, then by index.
   */
  @Override
  public int compareTo(ArmorClassType other) {
    // String.valueOf turns a null name into the text "null", so such a name sorts as that word
    // instead of throwing.
    int byName = String.valueOf(_name).compareToIgnoreCase(String.valueOf(other._name));
    if (byName != 0)
      return byName;
    // A null index counts as 0, so null and 0 compare as equal.
    return Integer.compare(_index == null ? 0 : _index, other._index == null ? 0 : other._index);
  }

}
