/*
 * Final page of the merge, marked as the finisher. It shows which creature will receive the merged
 * result. When the source came from the library, it also adds a checkbox. processNext refuses to
 * finish until the wizard holds a result template, then passes the checkbox state to the wizard.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Last page: states what the merge will change. With a library source the judge may also have the
 * source creature deleted from the library.
 */
final class CommitMergePage extends AbstractCreatureMergeWizardPage {

	private final MergeCreatureWizard _wizard;
	private JCheckBox _checkKill;

	CommitMergePage(MergeCreatureWizard wizard) {
		_wizard = wizard;
	}

	@Override
	public WizardPage processNext() throws UserVisibleException {
		if (null == _wizard.peekResultTemplate())
			throw new UserVisibleException("There is no merged Creature to apply.");

		// The checkbox exists only when the source has a library reference; without one, kill is
		// always false.
		_wizard.pokeKill(null != _checkKill && _checkKill.isSelected());
		// Returns this same page, since this page is the finisher.
		return this;
	}

	@Override
	public boolean isFinisher() {
		return true;
	}

	@Override
	protected JComponent buildContent() {
		JComponent area = LAF.Area.clear(new BorderLayout(0, 8));
		area.add(LAF.Label.common("Finish to apply the merged Creature to " + _wizard._targetCreature.getName() + '.'), BorderLayout.NORTH);

		if (_wizard.hasSourceCreatureReference()) {
			_checkKill = LAF.Check.common("Delete the Source Creature from the Library");
			area.add(_checkKill, BorderLayout.CENTER);
		}

		return area;
	}
}
