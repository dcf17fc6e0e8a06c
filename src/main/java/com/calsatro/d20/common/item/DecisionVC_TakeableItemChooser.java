/*
 * Shows a decision panel in which a creature picks one item from a supplied list of items in
 * reach. The body puts a view of the creature above a table of those items. An action event from
 * the table triggers the commit click, and commit declares the first selected item to the app.
 * buildContent_Body must run before commit, because commit reads the table it creates.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class DecisionVC_TakeableItemChooser extends DecisionVC
{
	private static final Dimension SIZE_PIC = new Dimension(32, 32);

	private AbstractApp _app;
	
	private List _items;
	
	/**
	 * The creature doing the taking; it feeds the header view, the declaration in commit and the
	 * matching in wantsToReplace.
	 */
	private AbstractCreatureInPlay _ctr;
	
	public DecisionVC_TakeableItemChooser(AbstractApp app, List items, AbstractCreatureInPlay ctr)
	{
		super("Items in Reach");
		
		_app = app;
		
		_items = items;
		
		_ctr = ctr;
	}

	@Override
	protected JComponent buildContent_Body()
	{
		PublicItemInPlay item = new PublicItemInPlay(new ItemTemplate());
		item.setUIN(GameModel.generateUIN(GameModel.UINType.Object));
		item.accessItem().assignName("Selected Item");
		
		ActorToTargetView top = new ActorToTargetView(_app, new D20Actor_AbstractCreatureInPlay(_ctr) , "wants to take");
		
		this._construct = new ItemInPlayTableConstruct(_app, _items);
		// An action event on the table commits straight away through doClick_Commit.
		_construct.addActionListener(new CommitAction());

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.setBorder(D20LF.Brdr.padded(4));
		
		area.add(top, BorderLayout.NORTH);
		area.add(_construct.buildView(), BorderLayout.CENTER);
		
		return area;
	}
	
	private class CommitAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ae) {
			doClick_Commit();
		}
	}
	
	/**
	 * Assigned only in buildContent_Body, so it is null until the body has been built.
	 */
	private ItemInPlayTableConstruct _construct;
	
	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		PublicItemInPlay[] items = _construct.accessSelectedItems();
		
		// With nothing selected, nothing is declared. With several items selected, only items[0]
		// is sent, keyed by its UIN and paired with its resolved quantity.
		if( items.length>0 )
			_app.declareItemForCreatureToTake(_ctr, Collections.singletonMap(items[0].getUIN(), items[0].accessItem().resolveQuantity()));
	}

	@Override
	public void cleanup() {
		//do nothing
	}
	
	@Override
	public boolean wantsToReplace(DecisionVC otherDecision) {
		// Only another chooser for a matching creature is replaced. Any other decision type
		// returns false.
		if( otherDecision instanceof DecisionVC_TakeableItemChooser )  
			return _ctr.matches( ((DecisionVC_TakeableItemChooser)otherDecision)._ctr );
		return false;
	}
}
