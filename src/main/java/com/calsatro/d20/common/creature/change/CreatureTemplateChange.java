/*
 * Serializable record of one edit to a creature template. It holds the target's UIN and the new
 * data, writes that data into whichever template apply is given, and formats confirmation text
 * either from the stored data or from data read back from a template through acquireData.
 */
package com.calsatro.d20.common.creature.change;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

public abstract class CreatureTemplateChange<D extends Serializable> implements Serializable {
   private final D _data;
   
   /**
    * Only stored and exposed here; apply does not compare it with the template it is given.
    */
   private final long _uin;
   
   public CreatureTemplateChange(final long targetUIN, final D data){
      _uin = targetUIN;
      _data = data;
   }
   
   public long getTargetUIN() {
      return _uin;
   }

   public abstract D acquireData(final CreatureTemplate template);
   
   protected abstract void apply(final D data, final CreatureTemplate template);
   
   public final void apply(final CreatureTemplate template) {
      apply(_data, template);
   }
   
   protected abstract String formatConfirmation(final D data);
   
   public final String formatConfirmation() {
      return formatConfirmation(_data);
   }
   
   /**
    * Describes what the given template holds now, not the pending data.
    */
   public final String formatConfirmation(final CreatureTemplate template) {
      return formatConfirmation(acquireData(template));
   }
}
