/*
 * Shows the creature's skills in a table inside a scroll pane, with a console below holding add
 * and delete buttons (editable panels only), three mutually exclusive filters, a total-ranks
 * readout and a penalty button. Every table model change recounts the ranks. The add and delete
 * actions write the model's ranked skills straight back to the creature's template. The penalty
 * dialog edits the creature's SkillPenalty object in place and then refreshes the panel. commit
 * copies the ranked skills and a serialized deep copy of the penalty to another template.
 */
package com.calsatro.d20.common.creature.view;

import com.evrenix.common.ObjectCommon;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SkillPenalty;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkillChooser;
import com.calsatro.d20.common.game.skill.GenericSkillTable;
import com.calsatro.d20.common.game.skill.GenericSkillTableModel;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class Content_Skills extends AbstractCreatureContent
{
	/**
     * <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = -8310687105071138615L;
    
    private final AbstractApp<?> _app;
	
	private final SkillBinder _binder;
	private final SkillRollListener _listener;
	
	private GenericSkillTable _table;
	
	private JTextField _textRanks;
	private JButton _buttonPenalty;
	
	/**
	 * Ability names, shared by all instances and overwritten on each construction; the penalty
	 * dialog makes one checkbox per name, so it shows none if the lookup fails.
	 */
	private static String[] NAMES = new String[0];
    /**
     * These defaults stay whenever the rules do not supply the matching label.
     */
    private String _showAll = "Show All";
    private String _ranked = "Ranked";
    private String _unranked = "Unranked";
    private String _totalRanks = "Ranks";
	
	public Content_Skills(AbstractApp<?> app, AbstractCreatureInPlay template, SkillRollListener listener, boolean editable)
	{
		super(template, editable);
		
		_app=app;
		_binder=app.accessBinder_Skill();
		_listener = listener;
		
		try
		{
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
		} catch (Exception ex) {ex.printStackTrace();}
		
		// Each label has its own try, so a failed lookup leaves only that one default in place.
		try
		{
			String label = (String) Rules.getInstance().getFieldValue("Rules.Skill.SHOW_ALL");
			_showAll = label;
		} catch (Exception ex) {}
		try
		{
			String label = (String) Rules.getInstance().getFieldValue("Rules.Skill.RANKED");
			_ranked = label;
		} catch (Exception ex) {}
		try
		{
			String label = (String) Rules.getInstance().getFieldValue("Rules.Skill.UNRANKED");
			_unranked = label;
		} catch (Exception ex) {}
		try
		{
			String label = (String) Rules.getInstance().getFieldValue("Rules.Skill.TOTAL_RANKS");
			_totalRanks = label;
		} catch (Exception ex) {}
		
		setLayout(new BorderLayout(0,2));
		
		JScrollPane sPane=LAF.Area.sPane(buildContent_Skills(template.getTemplate(), editable));
		add(sPane,BorderLayout.CENTER);
		add(buildContent_Console(editable),BorderLayout.SOUTH);
		
		// A zero preferred size keeps the table's contents from setting this panel's preferred
		// size, leaving the sizing to the enclosing layout.
		setPreferredSize(new Dimension(0,0));
		
		// This call comes last because it writes into _textRanks, which exists only once the
		// console is built.
		updateRanks();
	}
	
	protected Container buildContent_Skills(CreatureTemplate template, boolean editable) {
		_table=new GenericSkillTable(_listener, _binder.accessSkills(), accessCreatureInPlay(), editable);
		// Every model change, including filtering, adding and deleting, recounts the ranks
		// readout.
		_table.getModel().addTableModelListener(new TableModelListener(){
			public void tableChanged(TableModelEvent e) {
				updateRanks();
			}});
		return _table;
	}
	
	protected JComponent buildContent_Console(boolean editable)
	{
		JPanel areaW=PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER,2,0));
		// Read-only panels get no add or delete buttons but still get the filters.
		if(editable)
		{
    		Action[] actions=new Action[]
    		{
    			new AddSkillAction(),
    			new DeleteSelectedSkillsAction()
    		};
    		
    		for(Action action:actions)
    		{
    			JButton button=reduceButton(LAF.Button.common(action));
    			areaW.add(button);
    		}
		}
		
		ButtonGroup group = new ButtonGroup();

		JRadioButton radioAll = D20LF.Bttn.radio(new ShowSkillsAction_All());
		JRadioButton radioRanked = D20LF.Bttn.radio(new ShowSkillsAction_Ranked());
		JRadioButton radioUnranked = D20LF.Bttn.radio(new ShowSkillsAction_Unranked());
		group.add(radioAll);
		group.add(radioRanked);
		group.add(radioUnranked);
		// setSelected fires no action, so this only marks the radio button; the table keeps the
		// rows it was built with until a filter is clicked.
		radioRanked.setSelected(true);
		areaW.add(reduce(radioAll));
		areaW.add(reduce(radioRanked));
		areaW.add(reduce(radioUnranked));

		_textRanks = buildText(false,true);
		_textRanks.setToolTipText("The sum of all Skills' ranks.");
		JComponent areaE = LAF.Area.clear(1,0);
		areaE.add(D20LF.Pnl.labeled(_totalRanks,_textRanks), BorderLayout.WEST);

		_buttonPenalty=LAF.Button.common(new EditPenaltyAction());
		areaE.add(_buttonPenalty, BorderLayout.EAST);
		
		JComponent area = LAF.Area.clear();
		area.add(LAF.Area.Floating.vertical(areaW), BorderLayout.WEST);
		area.add(areaE, BorderLayout.EAST);
		return area;
	}
	
	private class EditPenaltyAction extends AbstractAction
	{
		EditPenaltyAction()
		{
			super("Penalty");
			putValue(Action.SHORT_DESCRIPTION, accessCreature().getTemplate().getSkillPenalty().toString());
		}

		public void actionPerformed(ActionEvent e)
		{
			new EditSkillPenaltyWRP().showDialog(Content_Skills.this);
		}
	}

	private class ShowSkillsAction_All extends AbstractAction {
		private ShowSkillsAction_All(){
			super(_showAll);
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The flag pairs map as (true,true) for all, (true,false) for ranked and (false,true)
			// for unranked.
			_table.accessModel().refresh(true,true);
		}
	}

	private class ShowSkillsAction_Ranked extends AbstractAction {
		private ShowSkillsAction_Ranked(){
			super(_ranked);
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			_table.accessModel().refresh(true, false);
		}
	}

	private class ShowSkillsAction_Unranked extends AbstractAction {
		private ShowSkillsAction_Unranked(){
			super(_unranked);
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			_table.accessModel().refresh(false,true);
		}
	}
	
	private class AddSkillAction extends AbstractAction
	{
	    private AddSkillAction()
		{
			super("Add");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
		    // isCancelled is read right after showDialog, so the chooser must block until it
		    // closes; a cancel changes nothing.
		    GenericSkillChooser chooser = new GenericSkillChooser(_binder.accessSkills());
			chooser.showDialog(Content_Skills.this);
			if(!chooser.isCancelled())
			{
			    GenericSkillTemplate[] skillsChosen = chooser.getSelectedSkills();
			    // Skills the creature already has keep their current entries; the returned count
			    // only drives the notice below.
			    int skillsAlreadyPresent = _table.accessModel().addSkills(skillsChosen);
			    // The template's skill list is replaced at once with the model's ranked skills,
			    // not only at commit.
			    accessCreature().getTemplate().getSkills().setSkills(_table.accessModel().accessRankedSkills());
				if(skillsAlreadyPresent > 0)
					D20LF.Dlg.showInfo(Content_Skills.this, "This Creature already had " + skillsAlreadyPresent + " of these skills.  The originals were kept instead.");
			}
		}
	}
	
	private class DeleteSelectedSkillsAction extends AbstractAction
	{
		private DeleteSelectedSkillsAction()
		{
			super("Delete");
			putValue(Action.SHORT_DESCRIPTION,"Deletes the selected Skills");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
		    _table.deleteSelectedItems();
		    // Deletions likewise reach the template immediately.
		    accessCreature().getTemplate().getSkills().setSkills(_table.accessModel().accessRankedSkills());
		}
	}
	
	/**
	 * Reloads the model, recounts ranks and repaints, then updates the penalty tooltip, which
	 * otherwise keeps the text set when the action was built.
	 */
	public void refresh(){
		_table.accessModel().reloadSkills();
		updateRanks();
		_table.repaint();
		_buttonPenalty.setToolTipText(accessCreature().getTemplate().getSkillPenalty().toString());
	}
	
	private void updateRanks()
	{
	    int ranks = ((GenericSkillTableModel) _table.getModel()).countRanks();
	    _textRanks.setText(Integer.toString(ranks));
	}
	
	public void commit(AbstractCreatureInPlay template)
	{
	    template.getTemplate().getSkills().setSkills(_table.accessModel().accessRankedSkills());
	    // The serialized deep copy keeps the target template from sharing the SkillPenalty object
	    // that the dialog edits in place.
	    template.getTemplate().setSkillPenalty(ObjectCommon.deepCloneUsingSerialization(accessCreature().getTemplate().getSkillPenalty()));
	}
	
	private class EditSkillPenaltyWRP extends D20OKCancelReadyPanel
	{
	    private final JTextField _textPenalty = buildText(true,true);
		private final JCheckBox[] _checkAbils;
		
		EditSkillPenaltyWRP()
		{
			SkillPenalty skillPenalty = accessCreature().getTemplate().getSkillPenalty();
			_textPenalty.setText(Integer.toString(skillPenalty.getPenalty()));
			boolean[] abils = skillPenalty.getAbils();
			_checkAbils = new JCheckBox[NAMES.length];
			// With three rows fixed, GridLayout adds columns as needed, so six names fill a 3 by 2
			// grid and more names widen it.
			JPanel areaSkills = LAF.Area.clear(new GridLayout(3,2,2,2));
			for(byte i=0;i<_checkAbils.length;i++)
			{
				JCheckBox check = LAF.Check.common(NAMES[i]);
				// Checkbox i mirrors abils[i], in ability-name order.
				check.setSelected(abils[i]);
				areaSkills.add(check);
				_checkAbils[i] = check;
			}
			
			setLayout(new BorderLayout(0,1));
			add(D20LF.Pnl.labeled("Penalty ",_textPenalty),BorderLayout.NORTH);
			add(areaSkills,BorderLayout.SOUTH);
			
			setBorder(D20LF.Brdr.padded(4));
			
			setInitialFocusComponent(_textPenalty);
		}
		
		@Override
		protected void recognizePressedOK() throws Exception
		{
			// Blank input or a non-integer such as 'abc' is rejected with a message and focus
			// returns to the field; '-2' passes straight through, while '3' first asks whether a
			// bonus was meant and calls haltOKRecognition if the user declines.
			String rawPenalty = _textPenalty.getText().trim();
			if(rawPenalty.isEmpty())
			{
				_textPenalty.requestFocus();
				throw new UserVisibleException("Please enter a penalty");
			}
			
			int penalty;
			try
			{
				penalty = Integer.parseInt(rawPenalty);
			}
			catch (Exception e)
			{
				_textPenalty.requestFocus();
				throw new UserVisibleException("Please enter a valid penalty");
			}
			
			if(penalty > 0)
				if(!D20LF.Dlg.showConfirmation(this,"The penalty is expressed as a negative value. Are you sure you want to apply a bonus instead?"))
					haltOKRecognition();
			
			boolean[] abils = new boolean[NAMES.length];
			for(byte i=0;i<abils.length;i++)
			{
				abils[i] = _checkAbils[i].isSelected();
			}
			
			// The creature's own penalty object is changed, so the edit is live before any commit;
			// refresh then updates the button tooltip.
			SkillPenalty model = accessCreature().getTemplate().getSkillPenalty();
			model.setPenalty(penalty);
			model.setAbils(abils);
			
			refresh();
		}
		
		@Override
		public String getTitle()
		{
			return "Edit Skill Penalty";
		}
	}
}
