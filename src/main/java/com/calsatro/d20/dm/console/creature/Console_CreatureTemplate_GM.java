/*
 * Game-master variant of the creature console: it builds its status view and effects tab against
 * the DM application, treats the creature as actionable with specials left intact, and forwards
 * declared attacks and skill rolls to the DM for resolution.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.CreatureTab_Effects;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

public class Console_CreatureTemplate_GM extends Console_CreatureTemplate {

   public Console_CreatureTemplate_GM(DM dm, GenericCreatureModel creature) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
      super(dm, creature);
   }

   /**
    * The cast relies on the app held by the superclass being the DM that the constructor passed
    * in.
    */
   private DM accessDM() {
      return (DM) accessApp();
   }

   protected CreatureStatusView buildCreatureStatusView() {
      return new CreatureStatusView(accessDM(), _creatureOriginal, true);
   };

   protected CreatureTab_Effects buildTab_Effects() {
      return new CreatureTab_Effects_GM(accessDM());
   }

   protected boolean isCreatureActionable() {
      return true;
   }

   public void recognizeAttack(DeclaredCreatureAttack attack) {
      accessDM().recognizeAttack(attack);
   }

   @Override
   public void recognizeSkillRoll(GenericSkill skill) {
      // The creature shown must be a CreatureInPlay here, or this cast throws ClassCastException.
      accessDM().recognizeSkillRoll((CreatureInPlay) _creatureOriginal, skill);
   }

   protected boolean shouldNeuterSpecials() {
      return false;
   }
}
