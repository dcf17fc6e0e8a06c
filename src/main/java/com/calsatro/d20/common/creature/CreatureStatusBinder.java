/*
 * Sets up the shared image binder for creature status icons by passing the "status" folder, a 32
 * px size and the status category to the superclass, and holds one shared look-and-feel icon.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CampaignBootstrap_Abstract;
import com.calsatro.d20.common.ManuallySpecifiedImageBinder;

import javax.swing.ImageIcon;

/**
 * Image binder for creature status icons, stored under the "status" folder at 32 px.
 */
public class CreatureStatusBinder extends ManuallySpecifiedImageBinder {

	private static final ImageIcon _more;

	static {
		// Assigned once at class load, so getMoreStatusIcon returns the same instance on every
		// call.
		_more = LAF.Icons.MORE;
	}

	private final static String TEMP_FOLDER = "status";
	public static final int ICON_DIM = 32;


	public CreatureStatusBinder(CampaignBootstrap_Abstract bootstrap) {
		super(TEMP_FOLDER, bootstrap, ICON_DIM, AbstractApp.ManualGameCategory.STATUS_FOLDER);
	}

	@Override
	protected boolean ensureStandardSize() {
		// Always true for this binder.
		return true;
	}

	/* STATIC */

	public static ImageIcon getMoreStatusIcon() {
		return _more;
	}
}
