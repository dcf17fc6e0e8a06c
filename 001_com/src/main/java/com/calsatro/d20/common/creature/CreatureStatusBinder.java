package com.calsatro.d20.common.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.ZippedImageBinder;

import javax.swing.ImageIcon;

/**
 * Image binder for creature status icons, stored under the "status" folder at 32 px.
 */
public class CreatureStatusBinder extends ZippedImageBinder {

	private static final ImageIcon _more;

	static {
		_more = LAF.Icons.MORE;
	}

	private final static String TEMP_FOLDER = "status";
	public static final int ICON_DIM = 32;


	public CreatureStatusBinder() {
		super(TEMP_FOLDER, ICON_DIM);
	}

	@Override
	protected boolean ensureStandardSize() {
		return true;
	}

	/* STATIC */

	public static ImageIcon getMoreStatusIcon() {
		return _more;
	}
}
