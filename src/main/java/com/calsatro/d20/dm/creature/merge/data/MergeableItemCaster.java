/*
 * Shows and merges the item-based spell lists of a creature template. buildListForTable flattens
 * the known spells into one (level, spell) row each for a two-column table. merge keeps everything
 * the incoming capability has. It then adds each existing known spell that the incoming list at
 * the same level does not already match, and carries over a memorized copy of such a spell when
 * the existing side had one. Levels run from 0 up to the maximum read from Rules, or 9 if that
 * lookup fails. Existing levels outside that range are not carried over.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_ItemCaster;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

final class MergeableItemCaster extends MergeableTable<CreatureCapability_ItemCaster, ItemRow> {
	/**
	 * Column indices shared by resolveValue and initializeTable; they must match the order
	 * returned by declareColumns.
	 */
	private interface Col {
		int LVL = 0;
		int NAME = 1;
	}

	@Override
	public String peekTitle() {
		return "Item Spells";
	}

	private static final Logger lg = Logger.getLogger(ItemRow.class);

	@Override
	protected ArrayList<ItemRow> buildListForTable(CreatureCapability_ItemCaster data) {
		ArrayList<ItemRow> rows = new ArrayList<ItemRow>();

		// Levels whose list is null are skipped. Rows follow the HashMap's iteration order, which
		// is not fixed.
		for(Map.Entry<Byte, ArrayList<String>> entry : data.getSpellsKnown().entrySet()){
    		Byte level = entry.getKey();
    		ArrayList<String> spellsAtLevel = entry.getValue();

    		if(null == spellsAtLevel)
    			continue;

    		for(String spellName : spellsAtLevel){
    			rows.add(new ItemRow(level, spellName));
    		}
    	}

		return rows;
	}

	@Override
	protected AbstractTableModelBackedByList<ItemRow> buildTableModel() {
		return new ItemModel();
	}

	@Override
	CreatureCapability_ItemCaster peekData(CreatureTemplate template) {
		return template.getItemCasting();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureCapability_ItemCaster data) {
		template.setItemCasting(data);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	CreatureCapability_ItemCaster merge(CreatureCapability_ItemCaster incomingF, CreatureCapability_ItemCaster existingF) {
		final HashMap<Byte, ArrayList<String>> incomingKnown = incomingF.getSpellsKnown();
		final HashMap<Byte, ArrayList<String>> existingKnown = existingF.getSpellsKnown();

		// Shallow copy: the lists inside are shared with existingF, so any list changed below is
		// first replaced by a copy.
		final HashMap<Byte, ArrayList<String>> existingSpellsMemorizedMemory = new HashMap<Byte, ArrayList<String>>(existingF.getSpellsMemorized());

		final HashMap<Byte, ArrayList<String>> toAddSpellsKnown = new HashMap<Byte, ArrayList<String>>();
		final HashMap<Byte, ArrayList<String>> toAddSpellsMemorized = new HashMap<Byte, ArrayList<String>>();

		byte MAX_SPELL_LEVEL = 9;
		try {
			MAX_SPELL_LEVEL = ((Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL")).byteValue();
		} catch (Exception e) {
			e.printStackTrace();
		}

		for(byte l = 0; l <= MAX_SPELL_LEVEL; l++){
			Byte level = Byte.valueOf(l);
			// An incoming level with no list is treated as empty, so every existing spell at that
			// level is queued for adding.
			List<String> incomingSpells = incomingKnown.get(level);
			if(null == incomingSpells)
				incomingSpells = Collections.emptyList();

			List<String> existingSpells = existingKnown.get(level);

			if(null != existingSpells){
				final int numIncoming = incomingSpells.size();
				// Matching is one-to-one, since each incoming entry can absorb only one existing
				// entry. With existing [A, A, B] and incoming [A], the first A is absorbed, while
				// the second A and B are queued to add.
				boolean[] isHit = new boolean[numIncoming];

				existingSpellLoop: for(String existingSpell : existingSpells){
					boolean hit = false;

					for(int i = 0; i < numIncoming; i++){
						String incomingSpell = incomingSpells.get(i);
						if(!isHit[i] && existingSpell.equals(incomingSpell)){
							lg.debug("Absorbing: " + incomingSpell + " at index: " + i);
							isHit[i] = true;
							hit = true;
							continue existingSpellLoop;
						}
					}

					if(!hit){
						// Add to list to Add
						ArrayList<String> spellsAtLevel = toAddSpellsKnown.get(level);
						if(null == spellsAtLevel){
							spellsAtLevel = new ArrayList<String>();
							toAddSpellsKnown.put(level, spellsAtLevel);
						}
						spellsAtLevel.add(existingSpell);

						// Only one memorized occurrence moves per unmatched spell: the per-level
						// list is copied, the spell is removed once, and the same name is queued
						// for the merged memorized map. Because the removal happens on the stored
						// copy, a second unmatched duplicate can claim a second memorized entry.
						ArrayList<String> existingMemorized = existingSpellsMemorizedMemory.get(level);
						if(null != existingMemorized){
							existingMemorized = new ArrayList<String>(existingMemorized);
							existingSpellsMemorizedMemory.put(level, existingMemorized);
							if(existingMemorized.contains(existingSpell)){
								// Add to list to Memorized
								existingMemorized.remove(existingSpell);
								ArrayList<String> toAddMemorized = toAddSpellsMemorized.get(level);
								if(null == toAddMemorized){
									toAddMemorized = new ArrayList<String>();
									toAddSpellsMemorized.put(level, toAddMemorized);
								}
								lg.debug("Adding existing memorized spell: " + existingSpell + " at level: " + level);
								toAddMemorized.add(existingSpell);
							}
						}
					}
				}
			}
		}

		HashMap<Byte, ArrayList<String>> mergedSpellsKnown = new HashMap<Byte, ArrayList<String>>(incomingKnown);
		// The merged maps start as shallow copies of the incoming ones. Memorized entries for
		// absorbed spells therefore come only from the incoming side.
		HashMap<Byte, ArrayList<String>> mergedSpellsMemorized = new HashMap<Byte, ArrayList<String>>(incomingF.getSpellsMemorized());

		for(Map.Entry<Byte, ArrayList<String>> entry : toAddSpellsKnown.entrySet()){
			Byte level = entry.getKey();
			ArrayList<String> existingAtLevel = mergedSpellsKnown.get(level);
			// Each touched level gets a fresh list, so the incoming capability's own lists are
			// never appended to.
			existingAtLevel = null == existingAtLevel ? new ArrayList<String>() : new ArrayList<String>(existingAtLevel);
			mergedSpellsKnown.put(level, existingAtLevel);

			ArrayList<String> toAdd = entry.getValue();
			lg.debug("Adding level "+level+" known spells: "+ObjectLibrary.formatCollection(toAdd,", "));
			existingAtLevel.addAll(toAdd);
		}

		for(Map.Entry<Byte, ArrayList<String>> entry : toAddSpellsMemorized.entrySet()){
			Byte level = entry.getKey();
			ArrayList<String> existingAtLevel = mergedSpellsMemorized.get(level);
			existingAtLevel = null == existingAtLevel ? new ArrayList<String>() : new ArrayList<String>(existingAtLevel);
			mergedSpellsMemorized.put(level, existingAtLevel);

			ArrayList<String> toAdd = entry.getValue();
			lg.debug("Adding level "+level+" memorized spells: "+ObjectLibrary.formatCollection(toAdd,", "));
			existingAtLevel.addAll(toAdd);
		}

		// The result is a new capability bound to the incoming template. Neither input's spell
		// maps or lists are changed by this method.
		final CreatureCapability_ItemCaster item = new CreatureCapability_ItemCaster();
		item.assignTemplate(incomingF.accessTemplate());
		item.setSpellsKnown(mergedSpellsKnown);
		item.setSpellsMemorized(mergedSpellsMemorized);

		return item;
	}

	private static class ItemModel extends MergeableTableModel<ItemRow> {
		@Override
		public String[] declareColumns() {
			return new String[]{"Lvl", "Spell Known"};
		}

		@Override
		public Object resolveValue(ItemRow row, int column) {
			switch(column){
				case Col.LVL:
				return row._level;
				case Col.NAME:
				return row._spellName;
			}
			// An unknown column index shows "?".
			return "?";
		}
	}

	@Override
	protected void initializeTable(MultiSortTable table) {
		TableColumn column = table.getColumnModel().getColumn(Col.LVL);
		// Caps the level column at 24 pixels, since it holds only a short level number.
		column.setMaxWidth(24);
	}
}
