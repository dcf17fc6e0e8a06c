/*
 * Groups chosen spell names by the level that the spell universe reports for them, then rebuilds
 * the component's content, showing a label when `_tableModels` holds no models. `buildTableModel`
 * lays out one single-column row per daily slot. `buildContent_Level` wraps a model in a titled
 * table whose first column is edited through a combo box. `accessSpellsChosen` reads the names
 * back out of every model in `_tableModels`.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class SpellsPreparedEditor extends JComponent 
{
	/**
	 * Replaced by a new list on each `populate` call, so `accessSpellsChosen` needs `populate` to
	 * have run first or it dereferences null.
	 */
	private ArrayList _tableModels;
	private SpellsPerDay _spellsPerDay;
	private GenericCreatureClass _creatureClass;
	private CreatureCapabilityTemplate_SpellCaster _template;
	private SpellUniverse _universe;
	private String[] _spellsKnown;
	
	/**
	 * `BorderLayout` is set here because `populate` places its content at `NORTH`.
	 */
	public SpellsPreparedEditor(SpellUniverse universe, String[] spellsKnown)
	{
		
		_universe = universe;
		_spellsKnown=spellsKnown;
		setLayout(new BorderLayout());
		
	}
	
	public void populate(SpellsPerDay spellsPerDay,SpellUniverse universe,String[] spellsChosen)
	{
		Box box = Box.createVerticalBox();
		
		SpellsPerDay sPD=spellsPerDay;
		_spellsPerDay=sPD;
		
		// Works on the universe passed to this method, not the one stored by the constructor.
		universe.spawnLevelList();
		
		// Keys are `Byte` levels and values are name lists in input order; for example, A (level
		// 1), B (level 1) and C (level 2) give {1:[A,B], 2:[C]}.
		Map chosen=new HashMap();
		for(int i=0;i<spellsChosen.length;i++)
			try
			{
				String string=spellsChosen[i];
				// Boxing to `Byte` lets equal levels share one map key through `equals`.
				Byte level=new Byte(universe.accessSpell(string).accessLevel());
				ArrayList onLevel=(ArrayList) chosen.get(level);
				if(onLevel==null)
					chosen.put(level, onLevel=new ArrayList());
				onLevel.add(string);
			}
			catch(SpellNotFoundException snfe)
			{
				LoggingManager.info(SpellsPreparedEditor.class, "SpellPrepared: "+snfe.getMessage());
			}
		
		_tableModels=new ArrayList();
		ArrayList arrayList=new ArrayList();
		
		// Clears earlier content so repeated calls do not stack panels.
		this.removeAll();
		if(!_tableModels.isEmpty())
		{
			
			this.add(box, BorderLayout.NORTH);
		}	
		else
			add(D20LF.L.labelCommon("No spells per day"));
		// `validate` lays out the new children before `repaint` draws them.
		validate();repaint();
		
	}
	
	
	
	/**
	 * `spellsPossible` must hold only `String`s, or `toArray` into `String[]` throws
	 * `ArrayStoreException`.
	 */
	protected JComponent buildContent_Level(byte level, TableModel model, ArrayList spellsPossible)
	{
		MultiSortTable table = D20LF.Tbl.common();
        table.setModel(model);

        String[] items = (String[]) spellsPossible.toArray(new String[0]);
        table.getColumnModel().getColumn(0).setCellEditor(D20LF.Tbl.editorCombo(items));
        
        return D20LF.Spcl.areaTitled("Level "+Byte.toString(level), table, Color.BLACK, D20LF.C.Init.activeBG());
	}
	
	private TableModel buildTableModel(byte level, byte spellsPerDay, ArrayList spellsChosen, ArrayList spellAreas)
	{
		// A null chosen list counts as zero chosen spells.
		int numChosen = (spellsChosen != null ? spellsChosen.size() : 0);
        
        String fallback=null;
        // Slots with no chosen spell get the first entry of `spellAreas`, or null when it is
        // empty; `spellAreas` itself must not be null.
        if(!spellAreas.isEmpty())fallback=(String) spellAreas.get(0);
        
		// One row per slot; with `spellsPerDay` 3, chosen [A] and `spellAreas` [X,Y] the rows are
		// A, X, X, and chosen names beyond the slot count are dropped.
		DefaultTableModel model = new DefaultTableModel(spellsPerDay, 1);
        for (int cr = 0 ; cr < spellsPerDay ; cr++)
        {
        	String spellName = (cr < numChosen)?(String)spellsChosen.get(cr):fallback;
            model.setValueAt(spellName, cr, 0);
        }
        return model;
	}
	
	
	/**
	 * Collects in model order, then row order, skipping null cells and keeping duplicates.
	 */
	public String[] accessSpellsChosen()
	{
		ArrayList spells=new ArrayList();
		
		Iterator i=_tableModels.iterator();
		while(i.hasNext())
		{
			TableModel model=(TableModel) i.next();
			int rows=model.getRowCount();
			for(int s=0;s<rows;s++)
			{
				Object value=model.getValueAt(s, 0);
				if(value==null)continue;
				
				spells.add(value.toString());
			}
		}

		return (String[]) spells.toArray(new String[0]);	
		
	}
	
}
