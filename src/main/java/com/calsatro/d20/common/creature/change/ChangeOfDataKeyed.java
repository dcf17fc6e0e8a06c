/*
 * Binds a template change to one data key, so reading the current value and applying the stored
 * value both go through the template's keyed data store.
 */
package com.calsatro.d20.common.creature.change;

import com.evrenix.magehand.data.DataKey;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

public abstract class ChangeOfDataKeyed<D extends Serializable> extends CreatureTemplateChange<D>{
   public ChangeOfDataKeyed(final long targetUIN, final D data) {
      super(targetUIN, data);
   }

   /**
    * Called on each read and each write, so a subclass that builds a new key per call builds one
    * for every acquireData and every apply.
    */
   protected abstract DataKey<D> peekKey();
   
   @Override
   public final D acquireData(final CreatureTemplate template) {
      return template.peekData(peekKey());
   }

   @Override
   protected final void apply(final D data, final CreatureTemplate template) {
      template.pokeData(peekKey(), data);
   }
}
