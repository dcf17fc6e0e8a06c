package com.calsatro.d20.common.rules;

import java.io.Serializable;

/**
 * Pairs a name with an index, both set only in the constructor.
 */
public class ArmorClassType implements Serializable {

  private String _name;
  private Integer _index;

  public ArmorClassType(String name, Integer index) {
    _name = name;
    _index = index;
  }

}
