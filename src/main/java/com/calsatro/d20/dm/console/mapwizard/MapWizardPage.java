package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.laf.wizard.AbstractWizardPage;

/**
 * A page of the map wizard. Each time it becomes the current page it is activated, so it can set
 * the wizard's buttons and console for itself.
 */
abstract class MapWizardPage extends AbstractWizardPage {
	protected final MapWizardWRP _wrp;

	MapWizardPage(MapWizardWRP wrp) {
		_wrp = wrp;
	}

	protected abstract void activate();

	// Map wizard pages fill the wizard; a page that centres its content does so itself.
	@Override
	protected boolean doesContentFloat() {
		return false;
	}

	@Override
	public final void showPage() {
		activate();
	}
}
