package com.calsatro.d20.common.lf.res;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.res.server.RESEntity;

import java.io.File;
import java.util.Collection;

/**
 * The players' chooser: their images come from the Game Master, so they pick among them but
 * cannot add any.
 */
public class CategoryEntityChooser_PC extends CategoryEntityChooserView {
	public CategoryEntityChooser_PC(AbstractApp<?> app, String category, Collection<RESEntity> entities, File incomingFile) {
		super(app, category, entities, incomingFile);
	}

	@Override
	protected boolean allowImport() {
		return false;
	}
}
