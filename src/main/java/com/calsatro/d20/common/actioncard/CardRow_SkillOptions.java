/*
 * Hosts a skill-options view that is rebuilt for each model assigned and fills the row. accessView
 * returns the current view, or null before the first assignModel.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.skill.SkillOptionsMemory;
import com.calsatro.d20.common.creature.view.skill.declare.SkillOptionsMemoryView;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class CardRow_SkillOptions extends JComponent {

	private SkillOptionsMemoryView _view;

	public CardRow_SkillOptions() {
		setLayout(new BorderLayout());
	}

	/**
	 * Each call replaces the previous view with a new one for the model.
	 */
	public void assignModel(final AbstractApp app, final SkillOptionsMemory model) {
		this._view = new SkillOptionsMemoryView(app, model);

		// removeAll drops the previous view before the new one is added, and validate then lays
		// out the replacement.
		removeAll();
		add(this._view, BorderLayout.CENTER);
		validate();
		repaint();
	}

	public SkillOptionsMemoryView accessView() {return this._view;}
}
