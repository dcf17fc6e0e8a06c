/*
 * Reverses natural ordering by comparing the second argument to the first. Both arguments must be
 * Comparable or a ClassCastException follows.
 */
package com.calsatro.d20.common.util;

import java.io.Serializable;
import java.util.Comparator;

public class BackwardsComparator implements Comparator, Serializable {

   public int compare(Object c1, Object c2) {
      return ((Comparable) c2).compareTo(c1);
   }
}
