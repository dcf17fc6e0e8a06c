/*
 * Holds an AttackOptionsMemoryView that is rebuilt in full whenever a new model is assigned.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.view.attack.declare.AttackOptionsMemoryView;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class CardRow_AttackOptions extends JComponent {
	
	private AttackOptionsMemoryView _view;

	public CardRow_AttackOptions() {
		setLayout(new BorderLayout());
	}
	
	public void assignModel(final AbstractApp app, final AttackOptionsMemory model) {
		// A new view is made on each call, and removeAll drops the old one before the new one is
		// added.
		this._view = new AttackOptionsMemoryView(app, model);
		
		removeAll();
		add(this._view, BorderLayout.CENTER);
		// validate and repaint are needed because the child changes after the row may already be
		// on screen.
		validate();
		repaint();
	}

	/**
	 * Returns null until assignModel has been called.
	 */
	public AttackOptionsMemoryView accessView() {return this._view;}
}
