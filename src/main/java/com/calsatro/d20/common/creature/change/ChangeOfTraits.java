/*
 * Replaces a creature template's trait list, stored under the traits data key, and reports the new
 * list as confirmation text.
 */
package com.calsatro.d20.common.creature.change;

import com.evrenix.common.ObjectCommon;
import com.evrenix.magehand.data.DataKey;
import com.calsatro.d20.common.creature.model.Trait;
import com.calsatro.d20.common.creature.model.TraitsDK;

import java.util.ArrayList;

public class ChangeOfTraits extends ChangeOfDataKeyed<ArrayList<Trait>> {
   public ChangeOfTraits(final long targetUIN, final ArrayList<Trait> data) {
      super(targetUIN, data);
   }

   @Override
   protected String formatConfirmation(final ArrayList<Trait> data) {
      // The text is "Traits: " followed by the list as ObjectCommon formats it.
      String traits = ObjectCommon.formatList(data);
      return "Traits: " + traits;
   }

   /**
    * A new key instance is built on each call, once per acquireData and once per apply.
    */
   @Override
   protected DataKey<ArrayList<Trait>> peekKey() {
      return new TraitsDK();
   }
}
