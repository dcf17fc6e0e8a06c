/*
 * Imports creatures from native-format files that the user chooses, turning them into creature
 * templates. importCreatures runs through each chosen file and gathers the templates from it. A
 * failure in one file is shown and logged, and the remaining files are still processed. For each
 * file, a legacy file is first converted once the user confirms. The bytes are then loaded into a
 * GlavBall, its entities are imported into the DM's resource store to get a wiring, and the
 * extracted templates are rewired with that wiring. The file filter restricts the choice to the
 * d20_ctr extension.
 */
package com.calsatro.d20.dm.console.creature;

import com.ralvavia.plugin.api.CreatureImportServices;
import com.ralvavia.plugin.api.ImportCreatureException;
import com.ralvavia.plugin.api.ImportCreaturePlugin;
import com.ralvavia.plugin.api.ImportMessageLog;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.portable.DecisionVC_AcceptUploadedCreature;
import com.calsatro.res.server.ResWiring;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportCreaturePlugin_Native implements ImportCreaturePlugin {
	private final DM _dm;
	
	ImportCreaturePlugin_Native(final DM dm){
		_dm = dm;
	}
	
	@Override
	public String getPluginName() {
		return "D20PRO";
	}

	@Override
	public List<CreatureTemplate> importCreatures(final CreatureImportServices svc, final ImportMessageLog log) throws ImportCreatureException {
		final List<CreatureTemplate> acc = new ArrayList<CreatureTemplate>();
		final List<File> files = svc.chooseFiles(this);
		for (final File file : files) {
			try {
				acc.addAll(importd20Pro(svc, file));
			} catch (final Exception e) {
				final String msg = "Failed to import creature from " + file.getAbsolutePath();
				LoggingManager.severe(ImportCreaturePlugin_Native.class, msg, e);
				D20LF.Dlg.showError(_dm.accessAppBlockerView(), msg, e);
			}
		}
		return acc;
	}

	/**
	 * The file parameter is swapped for the converted file when the input is legacy. Declining the
	 * conversion or failing to convert shows an error and yields an empty list instead of
	 * throwing.
	 */
	public List<CreatureTemplate> importd20Pro(final CreatureImportServices svc, File file) throws Exception {
		if (Console_AbstractLibrary.isLegacy(file)) {
			final Component anchor = svc.accessAnchor();
			if (!D20LF.Dlg.showConfirmation(anchor, "This file appears to be a legacy D20PRO Creature.  Attempt to convert it?")) {
				final String message = "Failed to convert legacy Creature";
				LoggingManager.warn(ImportCreaturePlugin_Native.class, message);
				D20LF.Dlg.showError(anchor, message);
				return Collections.emptyList();
			}
			try {
				file = Console_AbstractLibrary.convertZipToGlavBall(file);
			} catch (final Exception e) {
				final String message = "Failed to convert legacy Creature";
				LoggingManager.warn(ImportCreaturePlugin_Native.class, message, e);
				D20LF.Dlg.showError(anchor, message, e);
				return Collections.emptyList();
			}
		}
		

		final byte[] data = FileLibrary.getBytesFromSmallFile(file);
		final GlavBall glavball = new GlavBall(data);

		// The import has to come before extraction because its returned wiring is what
		// rewireCreatures later applies to the templates.
		final ResWiring wiring = _dm.accessRES().importCategoryEntities(glavball, _dm.getCryptPacket(), false);
		System.out.println("wiring " + wiring.toString());

		final List<CreatureTemplate> templates = DecisionVC_AcceptUploadedCreature.extractTemplates(_dm, glavball);
		System.out.println("extract complete. Found " + templates.size() + " importable objects");

		DecisionVC_AcceptUploadedCreature.rewireCreatures(templates, wiring);
		System.out.println("rewiring of " + templates.size() + " objects complete");

		LoggingManager.info(ImportCreaturePlugin_Native.class, "Imported creatures: " + ObjectLibrary.formatCollection(templates, ", "));
		return templates;
	}

	public static final class NativeFileFilter extends FileFilterForExtension{
		public NativeFileFilter(){
			super("d20_ctr", "Native D20PRO format");
		}
	}

	/**
	 * Builds a new filter instance on each call.
	 */
	@Override
	public FileFilterForExtension getPluginFileFilter() {
		return new NativeFileFilter();
	}


}
