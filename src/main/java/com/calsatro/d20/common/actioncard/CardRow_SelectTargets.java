/*
 * Swing row that shows an AttackOptionsMemoryView for one model, filling the whole area through a
 * BorderLayout.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.view.attack.declare.AttackOptionsMemoryView;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class CardRow_SelectTargets extends JComponent
{
	public CardRow_SelectTargets()
	{
		super();
		setLayout(new BorderLayout());
	}

	/**
	 * Each call builds a new view and drops any earlier one; validate and repaint make the swap
	 * show at once.
	 */
	public void assignModel(AbstractApp app, AttackOptionsMemory model) {
		_view = new AttackOptionsMemoryView(app, model);
		
		removeAll();
		add(_view, BorderLayout.CENTER);
		validate();
		repaint();
	}

	public AttackOptionsMemoryView accessView() {
		return _view;
	}

	private AttackOptionsMemoryView _view;
}
