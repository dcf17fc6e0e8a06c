package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class SpellsKnownEditor
extends JComponent{
	private GenericSpellTable _tableKnown;
	private GenericSpellTable _tablePossible;
	private ActionListener _listener;
	
	/**
	 * Every spell in the universe starts in exactly one table: known if named in spellsKnown,
	 * possible otherwise. Known names missing from the universe are dropped.
	 */
	public SpellsKnownEditor(SpellUniverse universe, String[] spellsKnown){
		build(universe.spawnIntersection(spellsKnown), universe.spawnComplement(spellsKnown));
	}

	/**
	 * The possible spells are those of the universe up to the highest spell level the caster can
	 * cast at casterLevel by perDay (a level whose slots come only from a high casting ability
	 * counts). Without perDay every level is possible.
	 */
	public SpellsKnownEditor(SpellUniverse universe, ArrayList<GenericSpell> spellsKnown, SpellsPerDay perDay, int casterLevel){
		SpellUniverse possible = universe.spawnComplement(spellsKnown);
		if(null != perDay)
			possible = possible.spawnForLevels(0, resolveHighestCastableLevel(perDay, casterLevel));
		build(universe.spawnIntersection(spellsKnown), possible);
	}

	/**
	 * -1 when no level can be cast yet.
	 */
	static int resolveHighestCastableLevel(SpellsPerDay perDay, int casterLevel){
		int level = Math.max(1, casterLevel);
		int highest = -1;
		int maxSpellLevel;
		try {
			maxSpellLevel = perDay.accessMaxSpellLevel();
		} catch(RuntimeException e) {
			maxSpellLevel = 9;
		}
		for(int spellLevel = 0; spellLevel <= maxSpellLevel; spellLevel++){
			// an ability score of 30 grants bonus slots at every level a caster has access to,
			// while a level the caster cannot cast yet stays at 0
			if(perDay.accessSpellsPerDay(level, spellLevel, 30) > 0)
				highest = spellLevel;
		}
		return highest;
	}

	private void build(SpellUniverse known, SpellUniverse possible){
		_tableKnown = new GenericSpellTable(known);
		_tableKnown.setSpellActivationListener(new UnlearnSpell());
		_tablePossible = new GenericSpellTable(possible);
		_tablePossible.setSpellActivationListener(new LearnSpell());
		
		JScrollPane sPaneKnown = D20LF.Spcl.sPane(_tableKnown);
		JScrollPane sPanePossible = D20LF.Spcl.sPane(_tablePossible);
		
		setLayout(new GridLayout(2,1,0,2));
		add(D20LF.Spcl.areaTitled("Spells Known", sPaneKnown, Color.BLACK, D20LF.C.Init.activeBG()));
		add(D20LF.Spcl.areaTitled("Spells Possible", sPanePossible, Color.BLACK, D20LF.C.Init.activeBG()));
		PanelFactory.fixHeight(this, 400);
		// Until setActionListener is called, learn and unlearn events reach no one.
		_listener = null;
	}
	
	public void setActionListener(ActionListener listener){
		_listener = listener;
	}
	
	/**
	 * Moves the activated spell from possible to known, then reports "Learn".
	 */
	private class LearnSpell implements SpellActivationListener{
		public void recognizeSpellActivated(GenericSpell spell){
			_tablePossible.removeSpell(spell);
			_tableKnown.addSpell(spell);
			notifyListener(__name_learnAction);
		}
	}
	
	/**
	 * Moves the activated spell from known back to possible, then reports "Unlearn".
	 */
	private class UnlearnSpell implements SpellActivationListener{
		public void recognizeSpellActivated(GenericSpell spell){
			_tableKnown.removeSpell(spell);
			_tablePossible.addSpell(spell);
			notifyListener(__name_unlearnAction);
		}
	}
	
	private static final String __name_learnAction = "Learn";
	private static final String __name_unlearnAction = "Unlearn";
	
	private void notifyListener(String command){
		if(_listener != null){
			// The event id is always 0, so listeners tell learn from unlearn only by the action
			// command.
			_listener.actionPerformed(new ActionEvent(this, 0, command));
		}
	}
	
	public String[] accessSpellsKnown(){
		return _tableKnown.accessSpellNames();
	}
	
	/**
	 * Built from the known table as it is now, so it includes any learns and unlearns since
	 * construction.
	 */
	public SpellUniverse accessKnownUniverse(){
		return new SpellUniverse(_tableKnown.accessSpells());		
	}
	
	
}
