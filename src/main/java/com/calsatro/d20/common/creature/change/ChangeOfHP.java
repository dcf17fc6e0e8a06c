/*
 * Replaces a creature template's current and maximum hit points with those in an HP bundle, and
 * clears temporary hit points.
 */
package com.calsatro.d20.common.creature.change;

import com.calsatro.d20.common.creature.CreatureTemplate;

public class ChangeOfHP extends CreatureTemplateChange<HPBundle> {
   public ChangeOfHP(final long targetUIN, final HPBundle data) {
      super(targetUIN, data);
   }

   @Override
   protected void apply(final HPBundle data, final CreatureTemplate template) {
      template.setHP(data.peekHP());
      // If setting the maximum throws, the maximum falls back to 1 and the change still completes.
      try {
         template.setHPMax(data.peekMax());
      } catch (Exception e) {
         template.setHPMax((short) 1);
      }
      // The bundle's temp value is not used here: applying always resets temporary HP to zero,
      // although acquireData does capture it.
      template.setHPTemp((short) 0);
   }

   @Override
   protected String formatConfirmation(final HPBundle data) {
      return "HP = " + data.peekHP() + "; Max HP = " + data.peekMax();
   }
   
   @Override
   public HPBundle acquireData(final CreatureTemplate template) {
      return new HPBundle(template.getHP(), template.getHPMax(), template.getHPTemp());
   }

}
