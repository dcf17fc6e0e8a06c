/*
 * Lets the user pick one or more creatures from a tree that groups them by team, and checks the
 * pick when OK is pressed. The constructor builds the tree model, grouping creatures by team byte
 * with teams in ascending order, and wraps it in a scroll pane. recognizePressedOK expands any
 * selected team into its creatures and checks the total against the selection limit. It then
 * stores the chosen creatures in selection order and records every other creature in the tree as
 * stray. The getters return null until OK has been accepted.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.tree.JAdvTreeAdapter;
import com.lorbenix.jadvanced.tree.JAdvTreeCellRenderer;
import com.lorbenix.jadvanced.tree.JAdvTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class GenericCreatureChooser extends D20OKCancelReadyPanel {
	private final ImageProvider _imgProvider;
	/**
	 * Integer.MAX_VALUE when multiple selection is allowed, otherwise 1; every multi-versus-single
	 * decision in the class tests this value against 1.
	 */
	private final int _mobSelectionLimit;
	private boolean _mustSelectSomething;
	private final boolean _showIDs;

	private JTree _tree;

	private ArrayList _chosenCreatures;
	private ArrayList _strayCreatures;

	public GenericCreatureChooser(AbstractApp app, List creatures, boolean allowMultiple, boolean showIDs) {
		_imgProvider=app.accessImageProvider();
		_mobSelectionLimit=allowMultiple? Integer.MAX_VALUE : 1;
		_showIDs=showIDs;
		_chosenCreatures=null;
		_strayCreatures=null;
		_mustSelectSomething=true;
		setLayout(new BorderLayout());
		// Must run after _showIDs and _imgProvider are set, because CreatureNode reads both outer
		// fields while the tree is built.
		add(buildContent(creatures),BorderLayout.CENTER);
		setResizable(true);
	}

	public void setMustSelectSomething(boolean must) {
		_mustSelectSomething=must;
	}

	public JTree accessTree() {
		return _tree;
	}

	protected JComponent buildContent(List monsters) {
		_tree=new JTree(buildTreeModel(monsters));
		_tree.setCellRenderer(new JAdvTreeCellRenderer());
		new JAdvTreeAdapter(_tree);

		// Only the multi-select case sets a selection mode explicitly; the limit itself is
		// enforced in recognizePressedOK, not by the tree.
		if(_mobSelectionLimit>1) {
			_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		}

		JScrollPane sPane=D20LF.Spcl.sPane(_tree);
		sPane.setPreferredSize(new Dimension(180,300));
		return sPane;
	}

	private TreeModel buildTreeModel(List creatures) {
		// Keyed by the team byte boxed as Byte; each value is an ArrayList of that team's
		// creatures in their input order.
		Map teams = new HashMap();
		/** construct **/
		for (Iterator i = creatures.iterator(); i.hasNext();) {
			AbstractCreatureInPlay mob = (AbstractCreatureInPlay) i.next();
			Byte team = new Byte(mob.getTemplate().getTeam());
			ArrayList mobs = (ArrayList) teams.get(team);
			if(mobs==null) {
				mobs=new ArrayList();
				teams.put(team,mobs);
			}
			mobs.add(mob);
		}

		/** sort **/
		ArrayList keys=new ArrayList(teams.keySet());
		// Sorts by signed Byte order, so a team byte of -1 is listed before team 0.
		Collections.sort(keys);

		/** render **/
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Creatures");

		for (Iterator i = keys.iterator(); i.hasNext();) {
			Byte team = (Byte) i.next();
			TeamNode nodeTeam = new TeamNode(team);
			ArrayList mobs = (ArrayList) teams.get(team);
			for (Iterator j = mobs.iterator(); j.hasNext();) {
				nodeTeam.add(new CreatureNode((AbstractCreatureInPlay) j.next()));
			}
			root.add(nodeTeam);
		}

		return new DefaultTreeModel(root);
	}

	/**
	 @return "Select Creature(s)" when multiple selection is allowed, else "Select Creature"
	 */
	public String getTitle() {
		return _mobSelectionLimit>1? "Select Creature(s)" : "Select Creature";
	}

	protected void recognizePressedOK() throws VerificationException {
		TreePath[] selected = _tree.getSelectionModel().getSelectionPaths();
		// getSelectionPaths can return null when nothing is selected, so a null result counts as
		// zero.
		int numSelected=selected!=null? selected.length : 0;
		if(numSelected==0){
			if(_mustSelectSomething)
				throw new VerificationException("Select a Creature first");
		}

		// A cheap check on the raw path count; a single team path can still expand past the limit,
		// which the later check catches.
		if(numSelected>_mobSelectionLimit)
			throw new VerificationException("Selection of "+numSelected+" exceeds the limit of "+_mobSelectionLimit);

		// The LinkedHashSet keeps selection order and drops duplicates. A creature picked both
		// directly and through its team is therefore counted once, whichever path comes first.
		LinkedHashSet chosenCreatures=new LinkedHashSet(numSelected);
		HashSet chosenByCategory=new HashSet();
		for (int i = 0; i < numSelected; i++) {
			Object last = selected[i].getLastPathComponent();
			// The root node is a plain DefaultMutableTreeNode, so selecting it fails here with a
			// verification message.
			if(!(last instanceof JAdvTreeNode))
				throw new VerificationException("Select a team or a creature");
			JAdvTreeNode node = (JAdvTreeNode)last;
			if(node instanceof TeamNode){
				for (Enumeration e = node.children(); e.hasMoreElements();) {
					CreatureNode child = (CreatureNode) e.nextElement();
					chosenCreatures.add(child._mob);
					chosenByCategory.add(child);
				}
			}else if(node instanceof CreatureNode){
				if(chosenByCategory.contains(node))
					; // Skip demand-selected...happens naturally from category selection.
				else{
					AbstractCreatureInPlay mob = ((CreatureNode)node)._mob;
					chosenCreatures.add(mob);
				}
			}else{
				throw new IllegalStateException("Unexpected node: "+node.getClass().getName());
			}
		}
		// Example: with a limit of 1 and one team of 3 creatures selected, numSelected is 1 and
		// passes, but this set has 3 entries and fails.
		if(chosenCreatures.size()>_mobSelectionLimit)
			throw new VerificationException("Selection of "+chosenCreatures.size()+" creatures exceeds the limit of "+_mobSelectionLimit);
		_chosenCreatures = new ArrayList(chosenCreatures);

		// With an empty selection allowed by setMustSelectSomething(false), the chosen list is
		// empty and every creature becomes stray.
		markStrayCreatures(chosenCreatures);
	}

	private void markStrayCreatures(Set chosenCreatures){
		_strayCreatures=new ArrayList();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) _tree.getModel().getRoot();
		for (Enumeration enumer = root.children(); enumer.hasMoreElements();) {
			// Top-level children are the TeamNodes added by buildTreeModel, and their children are
			// CreatureNodes.
			LocalNode child = (LocalNode) enumer.nextElement();
			for (Enumeration enumChild=child.children(); enumChild.hasMoreElements();) {
				CreatureNode node = (CreatureNode) enumChild.nextElement();
				AbstractCreatureInPlay mob=node._mob;
				if(!chosenCreatures.contains(mob))
					_strayCreatures.add(mob);
			}
		}
	}

	/**
	 * Call only after OK has been accepted with at least one creature. Before that
	 * _chosenCreatures is null, and when it is empty there is no element 0.
	 */
	public AbstractCreatureInPlay getChosenCreature(){
		return (AbstractCreatureInPlay) _chosenCreatures.get(0);
	}

	public ArrayList getChosenCreatures(){
		return _chosenCreatures;
	}

	public ArrayList getStrayCreatures(){
		return _strayCreatures;
	}

	public abstract class LocalNode extends JAdvTreeNode{
		protected LocalNode(Object userObject) {
			super(userObject);
		}

		/**
		 * Clicks the panel's OK button if it exists, so triggering any node runs the same
		 * verification as pressing OK.
		 */
		public void recognizeTrigger() {
			JButton buttonOK = getButtonOK();
			if(buttonOK!=null)
				buttonOK.doClick();
		}
	}

	protected class TeamNode extends LocalNode{
		private final byte _team;
		private TeamNode(byte team) {
			super(D20LF.Team.name(team));

			// A 16 by 16 square filled with the team colour serves as both the open and the closed
			// icon.
			Icon icon = new ImageIcon(JAdvImageFactory.newFilled(16, 16, D20LF.Team.color(team)));
			setIcon_Closed(icon);
			setIcon_Open(icon);

			_team=team;
		}
	}

	protected class CreatureNode extends LocalNode{
		private final AbstractCreatureInPlay _mob;
		private CreatureNode(AbstractCreatureInPlay mob) {
			// The label is the creature name, followed by its UIN in parentheses when the chooser
			// was built with showIDs.
			super(mob.getName()+(_showIDs? " ("+mob.getUIN()+")" : ""));

			setIcon_Leaf( IconFactory.newImageIcon(_imgProvider.getCreatureImage(mob.getTemplate().getImageID()), new Dimension(32,32), GenericCreatureChooser.this) );

			_mob=mob;
		}
	}
}
