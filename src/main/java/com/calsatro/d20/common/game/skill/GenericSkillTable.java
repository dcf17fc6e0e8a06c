/*
 * Shows a creature's skills in a sortable table built on GenericSkillTableModel, with column
 * widths, renderers and combo-box editors set once the model is installed. Ability choices come
 * from the rules' ability names plus "None". Rank and misc choices come from rule maximums, with
 * fixed fallbacks. The delete key removes selected skills after confirmation, and a double-click
 * on the icon column hands that row's skill to the roll listener.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20LFTableCellRenderer;
import com.calsatro.d20.common.lf.ScaledIconCellRenderer;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class GenericSkillTable extends MultiSortTable  {

    private static final Logger lg = Logger.getLogger(GenericSkillTable.class);
    
    private final SkillRollListener _listener;

    /**
     * Holds the ability names from the rules with "None" last, or just "None" if the rules lookup
     * fails.
     */
    private String[] _abilities;
    /**
     * Instantiate a new skill table.
     * @param listener           The listener
     * @param allSkills          The list of all applicable skills
     * @param creature           The creature whose skills are displayed in this table
     * @param editable           False if any cell edits to the ranks or misc are not persisted
     */
    public GenericSkillTable(final SkillRollListener listener,
                             final GenericSkillTemplate[] allSkills,
			                 final AbstractCreatureInPlay creature,
			                 final boolean editable) {
        _listener=listener;

        String[] abilities;
        try {
            abilities = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
            _abilities=new String[abilities.length+1];
            System.arraycopy(abilities,0, _abilities,0,abilities.length);
            _abilities[abilities.length]="None";
        } catch (Exception e) {
            _abilities=new String[1];
            _abilities[0]="None";
        }

        GenericSkillTableModel gstm = new GenericSkillTableModel(allSkills,creature,editable);
        setModel(gstm);
        
        // Must follow setModel, since molding reads the columns of the installed model.
        moldTable();
        
    	gstm.refresh(true, false);

        addKeyListener(new Typer());
        addMouseListener(new RollerAdapter());
    }
    
    protected void moldTable() {
    	LAF.Table.mold(this);
    	
    	// Icon cells are 21 by 24; the row height follows the icon height, and column 0 is capped
    	// one pixel wider than the icon.
    	Dimension sizeIcon = new Dimension(21,24);
    	
    	ScaledIconCellRenderer renderIcon = new ScaledIconCellRenderer(sizeIcon);
    	setRowHeight(sizeIcon.height);
    	
    	TableColumnModel columns = getColumnModel();
    	
    	TableColumn colImage = columns.getColumn(0);
    	colImage.setMaxWidth(sizeIcon.width+1);
    	colImage.setCellRenderer(renderIcon);
    	
    	TableColumn colMod = columns.getColumn(1);
    	colMod.setMaxWidth(60);
    	
    	final int vv = 40;
    	// Columns 3, 4 and 5 hold ability, ranks and misc; column 2 gets no sizing or editor here.
    	TableColumn
    		colAbil = columns.getColumn(3),
    		colRank = columns.getColumn(4),
    		colMisc = columns.getColumn(5);
    	
		BonusColorCellRenderer bonusColorCellRenderer = new BonusColorCellRenderer();
		colAbil.setCellRenderer(bonusColorCellRenderer);
		colMisc.setCellRenderer(bonusColorCellRenderer);
		colRank.setCellRenderer(bonusColorCellRenderer);


		colAbil.setMaxWidth(vv);
		colRank.setMaxWidth(vv);
		colMisc.setMaxWidth(vv);
    	
    	byte
    		maxRanks = getSkillMax("RANKS",40),
    		maxBonus = getSkillMax("BONUS",99);
    	
    	colAbil.setCellEditor( D20LF.Tbl.editorCombo(_abilities) );
    	// With the fallbacks, ranks get fillRange(40, 0) and misc get fillRange(199, -99).
    	// maxBonus*2+1 is computed as an int, so it does not wrap at the byte limit.
    	colRank.setCellEditor( D20LF.Tbl.editorCombo( D20LF.fillRange(maxRanks, 0) ) );
    	colMisc.setCellEditor( D20LF.Tbl.editorCombo( D20LF.fillRange(maxBonus*2+1, -1*maxBonus) ) );
    }
    
    /**
     * Reads Rules.Skill.MAX_<name> as a Byte. Any failure, including a missing field or wrong
     * type, logs an error, attaching the exception only when debug logging is on, and returns the
     * fallback cast to byte.
     */
    private static byte getSkillMax(final String name, final int fallback) {
    	String path = "Rules.Skill.MAX_"+name;
    	try {
			return (Byte) Rules.getInstance().getFieldValue(path);
		} catch (Exception e) {        
            lg.error("Failed to obtain: "+path, lg.isDebugEnabled() ? e : null);
            return (byte) fallback;
		}
    }

    public GenericSkillTableModel accessModel() {
    	return (GenericSkillTableModel) getModel();
    }
    
    private Component accessAnchor(){
    	return getParent();
    }
    
    /**
     * Deletion needs a confirmation, and an empty selection only shows a notice.
     */
    public void deleteSelectedItems() {
		int[] rows = getSelectedModelRows();
		
		if( rows.length>0 ){
			if(D20LF.Dlg.showConfirmation(accessAnchor(), "Are you sure you want to delete the selected Skills?") )
				accessModel().deleteRows(rows);
		} else
			D20LF.Dlg.showInfo(accessAnchor(), "Please select at least 1 Skill and try again.");
	}

    private class Typer extends KeyPressedAdapter {
        public void pressedDelete() {
        	deleteSelectedItems();
        }
    }

    private class RollerAdapter extends MouseAdapter {
        public void mousePressed(final MouseEvent me) {
            // Only a double-click on column 0 over a row rolls; clicks elsewhere or outside any
            // row are ignored.
            if( me.getClickCount()!=2 )
                return;

            Point at = me.getPoint();
            if( columnAtPoint(at)!=0 ) return;

            int row = modelRowAtPoint(at);
            if( row==-1 ) return;

            _listener.recognizeSkillRoll(accessModel().accessSkill(row));

        }
    }


		/**
		 * Colours rank and misc cells by the sign of their adjustments: dark green above zero, red
		 * below and black at zero. Each of the three cases sets a colour, so a reused renderer
		 * never carries a colour over from an earlier cell.
		 */
		class BonusColorCellRenderer extends D20LFTableCellRenderer {
			public BonusColorCellRenderer(){
				super();
			}
			public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected,boolean hasFocus, int row, int column){
				Component renderer = super.getTableCellRendererComponent(table, value,isSelected, hasFocus, row, column);
				GenericSkillTableModel model=(GenericSkillTableModel)table.getModel();
				// The view row is converted to a model row so a sorted table still colours each
				// cell by its own skill.
				row = table.convertRowIndexToModel(row);

				// Column 3 also uses this renderer but keeps whatever colour the superclass gives
				// it.
				if( column == 4 ) {
					if (model.accessSkill(row).getRankMod() > 0) {
						renderer.setForeground(new Color(0, 100, 0));
					}
					if (model.accessSkill(row).getRankMod() < 0) {
						renderer.setForeground(Color.RED);
					}
					if (model.accessSkill(row).getRankMod() == 0) {
						renderer.setForeground(Color.BLACK);
					}
				}

				if( column == 5 ) {
					if (model.accessSkill(row).getMiscMod() > 0) {
						renderer.setForeground(new Color(0, 100, 0));
					}
					if (model.accessSkill(row).getMiscMod() < 0) {
						renderer.setForeground(Color.RED);
					}
					if (model.accessSkill(row).getMiscMod() == 0) {
						renderer.setForeground(Color.BLACK);
					}
				}

				return renderer;
			}
		}
}
