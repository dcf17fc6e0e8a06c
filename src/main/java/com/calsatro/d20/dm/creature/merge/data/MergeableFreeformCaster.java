/*
 * Shows a creature's freeform spells known as a table of level and spell name, and supports
 * merging them. Merging works per spell level from 0 up to the rules' maximum spell level, which
 * defaults to 9. It keeps all incoming known and memorized spells and appends the existing known
 * spells that no incoming spell at that level matches. Each appended spell that was memorized on
 * the existing side is also appended to the merged memorized list.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_FreeformCaster;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * Freeform
 */
final class MergeableFreeformCaster extends MergeableTable<CreatureCapability_FreeformCaster, FreeformRow> {
	
	@Override
	public String peekTitle() {
		return "Freeform Spells";
	}

	@Override
	protected ArrayList<FreeformRow> buildListForTable(CreatureCapability_FreeformCaster data) {
		ArrayList<FreeformRow> rows = new ArrayList<FreeformRow>();
		
		for(Map.Entry<Byte,ArrayList<String>> entry : data.getSpellsKnown().entrySet()){
			Byte level = entry.getKey();
			ArrayList<String> spellsAtLevel = entry.getValue();
			if(null == spellsAtLevel)
				continue;
			
			for(String spellName : spellsAtLevel){
				FreeformRow row = new FreeformRow(level, spellName);
				rows.add(row);
			}
		}
		
		return rows;
	}
	
	@Override
	protected AbstractTableModelBackedByList<FreeformRow> buildTableModel() {
		return new FreeformTableModel();
	}
	
	private static class FreeformTableModel extends MergeableTableModel<FreeformRow>{

		@Override
		public String[] declareColumns() {
			return new String[]{"Lvl","Spell Known"};
		}

		@Override
		public Object resolveValue(FreeformRow row, int column) {
			switch(column){
			// These indices follow the declareColumns order. Any other column shows "?".
			case Col.LVL:
				return row._level;
			case Col.NAME:
				return row._spellName;
			default:
				return "?";
			}
		}
		
		private interface Col {
			int LVL = 0;
			int NAME = 1;
		}
		
	}

	@Override
	CreatureCapability_FreeformCaster peekData(CreatureTemplate template) {
		return template.getFreeformCasting();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureCapability_FreeformCaster data) {
		template.setFreeformCasting(data);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}
	
	@Override
	CreatureCapability_FreeformCaster merge(CreatureCapability_FreeformCaster incomingF, CreatureCapability_FreeformCaster existingF) {
		HashMap<Byte, ArrayList<String>> incomingKnown = incomingF.getSpellsKnown();
		HashMap<Byte, ArrayList<String>> existingKnown = existingF.getSpellsKnown();
		// Works on a copy so that per-level entries can be replaced without touching existingF's
		// map.
		HashMap<Byte, ArrayList<String>> existingSpellsMemorizedMemory = new HashMap<Byte, ArrayList<String>>(existingF.getSpellsMemorized());
		HashMap<Byte, ArrayList<String>> toAddSpellsKnown = new HashMap<Byte, ArrayList<String>>();
		HashMap<Byte, ArrayList<String>> toAddSpellsMemorized = new HashMap<Byte, ArrayList<String>>();
		
		// If the rules lookup or the Byte cast fails, the error is printed and 9 is used.
		byte MAX_SPELL_LEVEL = 9;
		
		try {
			MAX_SPELL_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only levels 0 to MAX_SPELL_LEVEL are examined. Existing-only spells at higher levels do
		// not reach the result.
		for(byte l=0; l<=MAX_SPELL_LEVEL; l++){
			Byte level = l;
			
			List<String> incomingSpells = incomingKnown.get(level);
			if(null == incomingSpells)
				incomingSpells = Collections.emptyList();
			
			List<String> existingSpells = existingKnown.get(level);
			// A level with no existing list adds nothing, and the incoming spells remain as they
			// are.
			if(null != existingSpells){
				int numIncoming = incomingSpells.size();
				boolean[] isHit = new boolean[numIncoming];
				
				for(String existingSpell : existingSpells){
					boolean hit = false;
					// One-to-one match. For incoming [x, y] and existing [x, x, z], the first x is
					// absorbed, while the second x and z are queued. The merged level becomes [x,
					// y, x, z].
					for(int i=0; i<numIncoming; i++){
						String incomingSpell = incomingSpells.get(i);
						if(!isHit[i] && existingSpell.equals(incomingSpell)){
							lg.debug("Absorbing: "+incomingSpell+" at index: "+i);
							isHit[i] = true;
							hit = true;
							break;
						}
					}
					
					if(!hit){
						ArrayList<String> spellsAtLevel = toAddSpellsKnown.get(level);
						if(null == spellsAtLevel){
							spellsAtLevel = new ArrayList<String>();
							toAddSpellsKnown.put(level, spellsAtLevel);
						}
						
						spellsAtLevel.add(existingSpell);
						
						//If this spell was memorized before merge, then we'll need to memorize it again after merge. Hence we store the old memorized list as well
						ArrayList<String> existingMemorized = existingSpellsMemorizedMemory.get(level);
						if (null != existingMemorized && existingMemorized.contains(existingSpell)) {
							// The list is copied before one occurrence is removed. Two unmatched x
							// with one memorized x therefore carry over a single memorized x.
							existingMemorized = new ArrayList<String>(existingMemorized);
							existingSpellsMemorizedMemory.put(level, existingMemorized);
							existingMemorized.remove(existingSpell);
							ArrayList<String> toAddMemorized = toAddSpellsMemorized.get(level);
							
							if (null == toAddMemorized) {
								toAddMemorized = new ArrayList<String>();
								toAddSpellsMemorized.put(level, toAddMemorized);
							}
							lg.debug("Adding existing memorized spell: "+existingSpell+" at level: "+level);
							toAddMemorized.add(existingSpell);
						}
					}
				}
			}
		}
		
		// This copy is shallow. Each level's list is copied again before any append, so
		// incomingF's lists stay unchanged.
		HashMap<Byte, ArrayList<String>> mergedSpellsKnown = new HashMap<Byte, ArrayList<String>>(incomingKnown);
		// Memorized spells of matched existing spells are not added; the incoming side's memorized
		// list is kept for them.
		HashMap<Byte, ArrayList<String>> mergedSpellsMemorized = new HashMap<Byte, ArrayList<String>>(incomingF.getSpellsMemorized());
		for(Map.Entry<Byte,ArrayList<String>> entry:toAddSpellsKnown.entrySet()){
			Byte level = entry.getKey();
			
			ArrayList<String> existingAtLevel = mergedSpellsKnown.get(level);
			existingAtLevel = null == existingAtLevel ? new ArrayList<String>() : new ArrayList<String>(existingAtLevel);
			mergedSpellsKnown.put(level, existingAtLevel);
			
			ArrayList<String> toAdd = entry.getValue();
			lg.debug("Adding level "+level+" known spells: "+ObjectLibrary.formatCollection(toAdd, ", "));
			existingAtLevel.addAll(toAdd);
		}
		
		for(Map.Entry<Byte,ArrayList<String>> entry:toAddSpellsMemorized.entrySet()){
			Byte level = entry.getKey();
			
			ArrayList<String> existingAtLevel = mergedSpellsMemorized.get(level);
			existingAtLevel = null == existingAtLevel ? new ArrayList<String>() : new ArrayList<String>(existingAtLevel);
			mergedSpellsMemorized.put(level, existingAtLevel);
			
			ArrayList<String> toAdd = entry.getValue();
			lg.debug("Adding level "+level+" memorized spells: "+ObjectLibrary.formatCollection(toAdd, ", "));
			existingAtLevel.addAll(toAdd);
		}
		
		CreatureCapability_FreeformCaster freeform = new CreatureCapability_FreeformCaster();
		// The merged capability is tied to the incoming side's template.
		freeform.assignTemplate(incomingF.accessTemplate());
		freeform.setSpellsKnown(mergedSpellsKnown);
		freeform.setSpellsMemorized(mergedSpellsMemorized);
		return freeform;
	}
	
	@Override
	protected void initializeTable(MultiSortTable table) {
		// Narrows the level column, column 0, to at most 24 pixels.
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setMaxWidth(24);
	}
	
	private static final Logger lg = Logger.getLogger(FreeformRow.class);

}
