/*
 * Builds a dialog that lets an in-play creature pick a spell to cast, with one tab per
 * spellcasting class plus Freeform and Item tabs. Each tab takes a map of available spells keyed
 * by level: a tumbler steps through the levels, and a table lists the spells for the current one.
 * Selecting a row stores it in _spellToCast, a double-click commits, and commit hands the spell to
 * the application's spell-being-cast listener.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackView;
import com.calsatro.d20.common.lf.mvc.ListTumblerVC;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DecisionVC_ChooseSpell extends DecisionVC {

    private final AbstractApp _app;
    private final AbstractCreatureInPlay _creature;

    public DecisionVC_ChooseSpell(AbstractApp app, AbstractCreatureInPlay creature) {
        super("Choose Spell");

        _app = app;
        _creature = creature;
    }

    @Override
    protected JComponent buildContent_Body() {
        CreatureTemplate template = _creature.getTemplate();
        ArrayList spellcastingClasses = template.extractSpellCastingClasses();

        CreatureClassBinder binderClass = _app.accessBinder_CreatureClass();

		TabbedStackView stack = new TabbedStackView();
		for (Iterator i=spellcastingClasses.iterator(); i.hasNext();){
            GenericCreatureClass spellCastingClass = (GenericCreatureClass)i.next();
            try {
                // A class that is not installed in the binder throws here and is logged and
                // skipped, so the dialog still opens with the remaining tabs.
                CreatureClassTemplate classTemplate = binderClass.accessClass(spellCastingClass.getName());
                // When a class's template reference is unset, the whole creature template's
                // transient references are restored from the class binder before its spells are
                // read.
                if (spellCastingClass.accessClassTemplate()==null)
                    template.restoreTransientReferences(_app.accessBinder_CreatureClass());
                // The tab title comes from the binder's class template.
                stack.addToStack(new SpellCasterContent(classTemplate.accessName(),spellCastingClass.getSpellcasting().declareAvailableSpells()));
            } catch (CreatureClassNotInstalledException ccnie){
                LoggingManager.warn(DecisionVC_ChooseSpell.class, ccnie.getMessage());
            }
        }
        // Freeform and Item tabs are always added, even with no spells; such a tab shows a message
        // instead of a table.
        stack.addToStack(new SpellCasterContent("Freeform", template.getFreeformCasting().declareAvailableSpells()));
        stack.addToStack(new SpellCasterContent("Item", template.getItemCasting().declareAvailableSpells()));

        stack.buildContent();
        stack.setPreferredSize(new Dimension(250, 170));

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0,4));
        area.add(new ActorToTargetView(_app, new D20Actor_AbstractCreatureInPlay(_creature)), BorderLayout.NORTH);
        area.add(stack, BorderLayout.CENTER);
        area.setBorder(D20LF.Brdr.padded(4));

        return area;
    }

    private class SpellCasterContent
            extends TabbedStackContent
            implements ChangeListener {
        private final String _name;
		/**
		 * Maps each level key to a list of SpellBeingCast; the tumbler steps through the keys in
		 * the map's insertion order.
		 */
		private final LinkedHashMap _mapForCasterClass;
        /**
         * The level key currently shown, which stays null until buildContent reads it from the
         * tumbler.
         */
        private Object _level;       
        private final ListTumblerVC _vcTumbler;
        private MultiSortTable _table;
        private CastSpellTableModel _tableModel;

		private SpellCasterContent(String name, LinkedHashMap availableSpells){
            _name = name;
			_mapForCasterClass = availableSpells;
            ArrayList keys = new ArrayList(_mapForCasterClass.keySet());
            _vcTumbler = new ListTumblerVC(keys);
        }

        @Override
		public String getName() {
            return _name;
        }

        @Override
		public void stateChanged(ChangeEvent ce) {
            // The level must be reread before the table refills, since updateTable looks up
            // _level.
            updateLevel();
            updateTable();
        }

        private void updateLevel() {
            _level = _vcTumbler.accessCurrent();
        }

        @Override
		protected JComponent buildContent(){
			// An empty map gets a plain label, and then _table and _tableModel stay unset and no
			// listeners are added.
			if (_mapForCasterClass.isEmpty()) {			
				return D20LF.L.labelCommon("No spells are available");
			}			
			
			_table = D20LF.Tbl.common();			
			_tableModel = new CastSpellTableModel();
            _table.setModel(_tableModel);
            _table.addMouseListener(new Clicker());

			_vcTumbler.buildView();
            // Starts on the last level key, and updateLevel copies it into _level before the first
            // fill.
            _vcTumbler.assignCurrentToEnd();
            updateLevel();

            _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        	_table.getSelectionModel().addListSelectionListener(new Gopher());

            updateTable();
            
        	JComponent area = PanelFactory.newClearPanel();
	        area.add(_vcTumbler.getView(), BorderLayout.WEST);
	        area.add(D20LF.Spcl.sPane(_table));

	        // Registered after the first fill, and only on this non-empty path, so level changes
	        // reach stateChanged only once _tableModel exists.
	        _vcTumbler.addChangeListener(this);
	        
	        return area;
        }

        private void updateTable() {
			// Spells for the current level, looked up with the tumbler's key.
			List spells = (List)_mapForCasterClass.get(_level);
			_tableModel.assignList(spells);
        }

        private class Clicker
    	extends EliteMouseAdapter {

			@Override
			protected void leftPressed(MouseEvent me) {
            // A double click commits the choice at once.
            if(me.getClickCount() == 2)
            doClick_Commit();
            }
        }

    private class Gopher
    extends DecisionVC.SelectionGopher {

        @Override
		protected boolean isSelectionValid() {
        	SpellBeingCast selected = accessSelected();
        	// Stores the selected spell, or null when no row is selected, and returns false
        	// whatever the selection.
        	_spellToCast = selected;
        	return false;
        }

        protected SpellBeingCast accessSelected() {
	        int selectedRow = _table.getSelectedModelRow();
	        if (selectedRow > -1) {
	            CastSpellTableModel tableModel = (CastSpellTableModel)_table.getModel();
	            return (SpellBeingCast)tableModel.accessRow(selectedRow);
	        }

	        return null;
        }
    }
    }

    private static final String[] COLS = new String[]{"Spell"};
    
    private static class Col {
	  private static final int SPELL = 0;
	  }

    private class CastSpellTableModel
    	extends AbstractTableModelBackedByList {	    	

        @Override
		public String[] declareColumns() {
            return COLS;
        }

        @Override
		public Object resolveValue(Object row, int column) {
        	SpellBeingCast spell = (SpellBeingCast)row;
        	// The table has one column, so column is not consulted; each row shows the spell's
        	// name.
        	return spell.accessSpell().accessName();
        }
    }

    private SpellBeingCast _spellToCast;

	@Override
	public void commit()
			throws UserVisibleException {
		// Stays null until a row is selected, so committing first shows this message to the user.
		if (null == _spellToCast)
			throw new UserVisibleException("Choose a Spell to cast.");
		
		_app.useAsSpellBeingCastListener(_creature).recognizeSpellBeingCast(_spellToCast);
	}

	@Override
	public void cleanup() {}

	@Override
	public boolean wantsToReplace(DecisionVC otherDecision) {
		// Replaces another spell choice only for a matching creature; any other decision kind is
		// left alone.
		if(otherDecision instanceof DecisionVC_ChooseSpell)
			return _creature.matches(((DecisionVC_ChooseSpell)otherDecision)._creature);
			
		return false;
	}

}
