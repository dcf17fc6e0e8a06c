package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.laf.wizard.AbstractWizardPage;

/**
 * Base of the merge wizard's pages: their content fills the page and showing them needs no extra
 * work.
 */
abstract class AbstractCreatureMergeWizardPage extends AbstractWizardPage {

	@Override
	public void showPage() {
	}

	@Override
	protected boolean doesContentFloat() {
		return false;
	}
}
