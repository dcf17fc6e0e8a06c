/*
 * Adapts the shared creature console to the player client. Status views, actionability checks and
 * skill and attack recognition all go through the PC app, and the current username decides whether
 * the working creature can act.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.pc.PC;

public class Console_CreatureTemplate_PC extends Console_CreatureTemplate
{
	public Console_CreatureTemplate_PC(PC app, GenericCreatureModel creature) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		super(app, creature);
	}

	private PC accessPC()
	{
		// The constructor accepts only a PC, so this cast holds as long as the base class returns
		// the app it was given.
		return (PC) accessApp();
	}

	@Override
	protected CreatureStatusView buildCreatureStatusView()
	{
		// The true flag is passed to every status view built by this player console.
		return new CreatureStatusView(accessPC(), _creatureWorkingCopy, true);
	}

	@Override
	protected boolean isCreatureActionable()
	{
		String usn = accessPC().accessUsername();
		return accessWorkingCreature().isActionable(usn);
	}

	@Override
	public void recognizeSkillRoll(GenericSkill skill)
	{
		accessPC().recognizeSkillRoll(accessWorkingCreature(), skill);
	}

	@Override
	public void recognizeAttack(DeclaredCreatureAttack attack)
	{
		accessPC().recognizeAttack(attack);
	}

	@Override
	protected boolean shouldNeuterSpecials()
	{
		// Always true in the player console, so the base class is told to neuter specials.
		return true;
	}

}
