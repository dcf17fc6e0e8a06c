/*
 * Serializable value holding current, maximum and temporary hit points in a three-slot array, with
 * equality and hashing over those slots.
 */
package com.calsatro.d20.common.creature.change;

import java.io.Serializable;
import java.util.Arrays;

public class HPBundle implements Serializable {
   /**
    * Slot 0 is current HP, slot 1 is maximum and slot 2 is temporary; the constructor always
    * builds exactly three slots.
    */
   final short[] _data;

   public HPBundle(final short hp, final short max, final short temp){
      _data = new short[]{hp, max ,temp};
   }

   public short peekHP() {
      return _data[0];
   }

   public short peekMax() {
      return _data[1];
   }

   public short peekTemp() {
      return _data[2];
   }
   
   @Override
   public boolean equals(final Object o) {
      if(!(o instanceof HPBundle))
         return false;
      short[] other = ((HPBundle) o)._data;
      
      // Every bundle has three slots, so this never fails and equality reduces to a slot-by-slot
      // comparison, which agrees with Arrays.hashCode.
      if(_data.length != other.length)
         return false;

      for(int i=0; i<_data.length; i++)
         if(_data[i] != other[i])
            return false;

      return true;
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(_data);
   }
}
