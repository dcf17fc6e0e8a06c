/*
 * Spell-caster template for prestige classes; each spawn call returns a new SpellCaster_Wizard
 * capability.
 */
package com.calsatro.d20.plugin.dnd.creature;

import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;

public class SpellCasterTemplate_PrestigeClass
  extends CreatureCapabilityTemplate_SpellCaster
{
  @Override
  public CreatureCapability_SpellCaster spawn()
  {
    return new SpellCaster_Wizard();
  }
}
