/*
 * Shows a creature template's CR as one text field with a "CR" label above it, editable only when
 * the editable flag is set. The constructor fills the field from the given template, refresh()
 * reloads it from accessCreature(), and commit() writes the field's trimmed text back into a
 * template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class Content_CR extends AbstractCreatureContent
		implements Verifiable {
	private final AbstractApp _app;
	private final JTextField _cr;

	public Content_CR(AbstractApp app, CreatureTemplate template, boolean editable) {
		super(template, editable);

		_app = app;
		_cr = D20LF.T.field("", 12);
		_cr.setFont(D20LF.F.common(16));
		_cr.setColumns(4);
		_cr.setMaximumSize(new Dimension(LAF.Sizes.CREATURE_EDIT_HP));

		// The field sits in a clear panel fixed at 20 high by 30 wide, which bounds its on-screen
		// size.
		JComponent p = PanelFactory.newClearPanel();
		PanelFactory.fixHeight(p, 20);
		PanelFactory.fixWidth(p, 30);
		p.add(_cr);
		refresh(template.getCR());
		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(p, "CR"), BorderLayout.CENTER);

		_cr.setEditable(editable);
	}

	/**
	 * Used by both the constructor and refresh(), so the field's text always comes from a
	 * template's getCR().
	 */
	private void refresh(String cr) {
		_cr.setText(cr);
	}

	@Override
	public void refresh() {
		refresh(accessCreature().getCR());
	}

	@Override
	public void verify()
			throws VerificationException {
	}

	@Override
	public void commit(CreatureTemplate template) {
		try {
			// Leading and trailing spaces are dropped, so " 1/2 " is stored as "1/2".
			String cr = _cr.getText().trim();
			template.setCR(cr);
		} catch (NumberFormatException ex) {
		}
	}
}
