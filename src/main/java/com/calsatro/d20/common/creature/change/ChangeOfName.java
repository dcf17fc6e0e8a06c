/*
 * Renames a creature template to the stored string.
 */
package com.calsatro.d20.common.creature.change;

import com.calsatro.d20.common.creature.CreatureTemplate;

public class ChangeOfName extends CreatureTemplateChange<String> {
   public ChangeOfName(final long targetUIN, final String data) {
      super(targetUIN, data);
   }

   /**
    * Returns null instead of reading the current name, so formatConfirmation(template) passes null
    * on.
    */
   @Override
   public String acquireData(final CreatureTemplate template) {
      return null;
   }

   @Override
   protected void apply(final String data, final CreatureTemplate template) {
      template.setName(data);
   }

   /**
    * No confirmation text is produced, so both public confirmation overloads return null for this
    * change.
    */
   @Override
   protected String formatConfirmation(final String data) {
      return null;
   }
}
