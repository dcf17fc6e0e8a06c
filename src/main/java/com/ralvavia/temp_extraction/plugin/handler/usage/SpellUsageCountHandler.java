/*
 * Debits spell usage from a caster after a spell feature first executes. init registers the
 * handler for spell features in any game system as a usage handler under the key SPELL_COUNTER.
 * afterFirstExecution then picks the caster's spellcasting capability through accessSpellcasting
 * and debits the feature's cost from it.
 */
package com.ralvavia.temp_extraction.plugin.handler.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.lorbenix.common.logging.LoggingManager;

public class SpellUsageCountHandler extends BasicFeatureEffectHandler
{
    @Override
    public void init( AbstractApp app )
    {
        super.init( app );

        compatibleGameSystems.add( "ALL" );
        compatibleFeatureTypes.add( "Spell" );
        compatibleModifyTargets.add( "ALL" );
        compatibleModifyGroups.add( "ALL" );
        key = "SPELL_COUNTER";
        handlerType = FeatureEffectHandler.HandlerType.USAGE;
    }

    @Override
    public void afterFirstExecution( FeatureBehaviorInProgress inProgress )
    {
        // A spell whose usage data is flagged to skip cost debiting leaves the caster's
        // spellcasting untouched.
        if( inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().isSkipCostDebiting() )
            return;

        // Debits only when no source pool is set and the feature is a GenericSpell; any other case
        // returns without change.
        if( inProgress.getSourcePool() == null && inProgress.getBehavior().getFeature() instanceof GenericSpell )
        {
            GenericSpell spell = (GenericSpell) inProgress.getBehavior().getFeature();

            try
            {
                accessSpellcasting( inProgress )
                        .debitSpell( spell, inProgress.getBehavior().getFeature().getCost(), null );
            }
            catch( ObjectNotFoundException onfe )
            {
                // A missing creature or capability is logged rather than thrown, so the exception
                // does not reach the caller and no debit happens.
                LoggingManager.severe( SpellUsageCountHandler.class, "Failed to debitSpell", onfe );
                return;
            }
        }
    }


    /**
     * Falls back to freeform casting when the class name is null, equals "Freeform", or names a
     * class the caster's template lacks; for example "Wizard" on a caster without that class
     * resolves to freeform casting. Only a class found on the template supplies its own
     * spellcasting.
     */
    public CreatureCapability_SpellCaster accessSpellcasting( FeatureBehaviorInProgress inProgress ) throws ObjectNotFoundException
    {
        String spellcastingClassName = inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().getSpellcastingClassName();

        AbstractCreatureInPlay caster = app.accessCreature( inProgress.getCasterUIN() );

        if( null == spellcastingClassName || "Freeform".equals( spellcastingClassName ) )
            return caster.getTemplate().getFreeformCasting();

        if( null == caster.getTemplate().getClasses().accessClass( spellcastingClassName ) )
            return caster.getTemplate().getFreeformCasting();

        GenericCreatureClass creatureClass;
        creatureClass = caster.getTemplate().getClasses().accessClass( spellcastingClassName );
        return creatureClass.getSpellcasting();
    }


}
