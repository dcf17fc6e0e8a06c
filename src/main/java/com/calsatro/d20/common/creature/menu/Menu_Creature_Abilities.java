/*
 * Builds an Abilities menu for one creature, rebuilt on each update from the creature's special
 * abilities. It adds one submenu per use type named in SpecialAbility.Uses.NAMES, each listing one
 * action per ability, and an action is disabled when the ability has no use left. Choosing an
 * ability goes through useAbility. That method opens the feature decision dialog when the template
 * has an enabled behavior for a feature of that name, and the plain special ability dialog
 * otherwise.
 */
package com.calsatro.d20.common.creature.menu;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_UseFeature;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

public class Menu_Creature_Abilities extends Menu_SingleCreature_Abstract<AbstractApp<?>, AbstractCreatureInPlay> {
   public Menu_Creature_Abilities(final AbstractApp<?> app){
      super("Abilities", app);
   }
   
   @Override
   protected void updateMenu(final AbstractCreatureInPlay ctr) {
      CreatureTemplate_Abilities abilities = 
            ctr.getTemplate()
               .getSpecialAbilities();
      
      // Clears the previous build so items never accumulate across updates.
      removeAll();
      
      if(abilities.countAbilities()>0){
         // The index is both the use type passed to accessAbilities and the submenu's name index,
         // so NAMES order must match the use type codes.
         for(short i=0; i<SpecialAbility.Uses.NAMES.length; i++){
            JMenu menuPerUseType = D20LF.Mn.menu(SpecialAbility.Uses.NAMES[i]);
            ArrayList<SpecialAbility> perType = abilities.accessAbilities(i);
            for(SpecialAbility ability : perType){
               menuPerUseType.add(
                     D20LF.Mn.menuItem(
                           new UseAbilityAction(
                                 i, 
                                 ability, 
                                 ctr)));
            }
            
            // Use types with no abilities still appear, greyed out.
            if(perType.isEmpty())
               menuPerUseType.setEnabled(false);
            
            add(menuPerUseType);
         }
      }
      else
         add(
               D20LF.Mn.menuItem("No special abilities."));
   }
   
   private static String formatName(final short useType, final SpecialAbility ability) {
	   StringBuilder name = 
			   new StringBuilder(ability.getName());
	   // Use type 0 shows the bare name; other types add remaining/total, e.g. "Rage (2/3)".
	   if(0 != useType)
		   name.append(" (").append(ability.getUsesRemain()).append("/").append(ability.getUsesTotal()).append(')');
	   return name.toString();
   }
   
   /**
    * Captures the creature and ability when the menu is built; the enabled state is fixed then,
    * from hasUseLeft.
    */
   private class UseAbilityAction extends AbstractAction {
	  private final SpecialAbility _ability;
      private final AbstractCreatureInPlay _creature;
      
      public UseAbilityAction(final short useType, final SpecialAbility ability, final AbstractCreatureInPlay creature) {
         super(formatName(useType, ability));
         _ability = ability;
         _creature = creature;
         
         setEnabled(_ability.hasUseLeft());
      }
      
      @Override
      public void actionPerformed(final ActionEvent ae) {
         useAbility(peekApp(), _creature.getUIN(), _creature.getTemplate(), _ability);
      }
   }

   /** Used by the token menu and the creature sheet alike. */
   public static void useAbility(final AbstractApp<?> app, final long uin, final CreatureTemplate template, final SpecialAbility ability) {
      // An ability with an enabled feature behavior opens the feature dialog. Otherwise it
      // opens the plain special ability dialog.
      // Behaviors find a trigger by a feature named after it.
      Feature feature = new Feature(ability.getName());
      if(template.getFeatureBehaviors().isBehaviorEnabled(feature))
          app.demandDecision(DecisionVC_UseFeature.buildUseFeature(app, uin,
                  template.getFeatureBehaviors().findBehavoirForFeture(feature)));
      else
        app.demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(app, uin, ability));
   }
}
