/*
 * Player-side creature sheet that forwards skill, save, ability, attack and spell actions to the
 * PC app or its server stub, using the original creature's UIN where one is needed. Pressing OK
 * does not change the game directly. It marks the original as pending and submits an edited clone
 * to the Game Master. A sheet opened while that mark stands closes itself at once. Item content
 * and the creature file chooser are replaced by player versions.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.AbstractCreatureView;
import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.lf.res.CategoryEntityChooser_PC;
import com.calsatro.d20.dm.creature.DMCreatureView;
import com.calsatro.d20.pc.PC;
import com.calsatro.res.server.RESEntity;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;

public class PlayerCreatureView extends AbstractCreatureView<PC>
{

	public PlayerCreatureView(PC app, AbstractCreatureInPlay creature)
	{
		super(app, creature);
		// The check runs after the superclass has built the window, so cancel is clicked in code
		// to close it once the notice is dismissed.
		if(creature.getTemplate().getProperty("edit").equalsIgnoreCase("pending")){
			D20LF.Dlg.showInfo(parent,"Editing of the selected creature(s) is currently unavailable. A change is already pending GM approval.");
			parent.getButtonCancel().doClick();
				  
		}
	}

	@Override
	public void recognizeAttack(DeclaredCreatureAttack attack)
	{
		_app.recognizeAttack(attack);
	}

	@Override
	public void recognizeSkillRoll(final GenericSkill skill)
	{
		try
		{
			_app.accessStub().skillRequested(_creatureOriginal.getUIN(), skill);
		}
		catch(TransportException te)
		{
			LoggingManager.warn(PlayerCreatureView.class, "Failed to request skill", te);
		}
		
	}
	
	@Override
	public void recognizePassiveSkillRoll(final GenericSkill skill)
	{
		try
		{
			// A passive roll sends the same skill request as an active one.
			_app.accessStub().skillRequested(_creatureOriginal.getUIN(), skill);
		}
		catch(TransportException te)
		{
			LoggingManager.warn(PlayerCreatureView.class, "Failed to request skill", te);
		}
		
	}

	@Override
	public void recognizeSpellBeingCast(SpellBeingCast spell)
	{
		_app.recognizeSpellBeingCast(_creatureOriginal, spell);
		// Casting closes the sheet once the app has the spell.
		parent.disposeWindow();
	}

	@Override
	public void recognizeSavingThrow(SavingThrow save)
	{
		_app.recognizeSave(_creatureOriginal, save);
	}
	
	@Override
	public void recognizeAbilityRoll(AbilityRoll roll)
	{
		_app.recognizeAbilityRoll(_creatureOriginal, roll);
	}

	@Override
	public void recognizePressedOK() throws Exception
	{try
	{	verify();
		if(D20LF.Dlg.showConfirmation(parent,"Submit this updated Creature to the Game Master for review?")){
	      String previousEdit = _creatureOriginal.getTemplate().getProperty("edit");
	      // The flag is set on the original before cloning, so the submitted clone carries pending
	      // too; commit is then applied to the clone, not the original.
	      _creatureOriginal.getTemplate().addProperty("edit", "pending");	
	      AbstractCreatureInPlay clone = (AbstractCreatureInPlay) ObjectLibrary.deepCloneUsingSerialization(_creatureOriginal);
	      commit(clone);
	      try
	      {
	    	  _app.accessStub().submitCreature(_creatureOriginal.getUIN(), clone);
	      }
	      catch(TransportException te)
	      {
	    	  // A failed send restores the earlier edit value so the creature is not left marked
	    	  // pending, then rethrows to the handlers below.
	    	  _creatureOriginal.getTemplate().addProperty("edit", previousEdit);
	    	  throw te;
	      }
		}
	}
	catch (UserVisibleException uve)
	{
		// User-visible errors pass through unchanged; anything else is logged and wrapped as a
		// VerificationException.
		throw uve;
	}
	catch (Exception e)
	{
		LoggingManager.severe(DMCreatureView.class, "Unexpected error", e);
		throw new VerificationException("Unexpected error", e);
	}
	}

	@Override
	protected Content_Items<PC> buildContent_Items(long originalUIN, boolean editable)
	{
		return new PlayerContent_Items(_app, _creatureWorkingCopy, originalUIN);
	}

	@Override
	protected CategoryEntityChooser_PC buildChooser(AbstractApp app, JComponent anchor, File file)
	{
		String category = "CTR";
		
		Collection<RESEntity> entities = null;
		try
		{
			// If the CTR listing cannot be read, the user is told and an empty list is used so the
			// chooser still opens.
			entities = app.accessRES().getListing(category);
		}
		catch(IOException ioe)
		{
			String msg = "Failed to get entity listing";
			
			LoggingManager.warn(DMCreatureView.class, msg, ioe);
			D20LF.Dlg.showError(anchor, msg + " - see log");
			entities = new ArrayList<RESEntity>();
		}
		
		return new CategoryEntityChooser_PC(app, category, entities, file);
	}
}
