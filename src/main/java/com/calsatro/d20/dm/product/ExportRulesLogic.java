/*
 * Copies the manually chosen rules files from the campaign's RES/ManuallySpecified folder into a
 * ManuallySpecified subfolder of the export folder. It walks ProductBlueprintModel.KEYS in order,
 * not the chosen set itself, so only chosen keys listed in KEYS are exported. Each key is mapped
 * to its filename by generateRulesMapping and copied with ExportRESLogic.copy.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

final class ExportRulesLogic {
   private static final Logger lg = Logger.getLogger(ExportRulesLogic.class);

   private final Set<String> _rules;

   ExportRulesLogic(Set<String> rules) {
      _rules = rules;
   }

   void export(final DM dm, final File folder, final ProgressListener progress, final Stoppable stopper)
            throws UserVisibleException, Stoppable.DeathSignaledException {
      // An empty selection returns before mkdir, so no empty subfolder is created.
      if (_rules.isEmpty()) {
         lg.debug("No rules to export");
         return;
      }

      final String category = "ManuallySpecified";

      File subfolder = new File(folder, category);
      // Fails if ManuallySpecified already exists in the export folder.
      if (!subfolder.mkdir())
         throw new UserVisibleException("Failed to create subfolder: " + subfolder.getName());

      Map<String, String> mapping = ProductBlueprintModel.generateRulesMapping();

      File resFolder = dm.accessCampaignConcrete().getRES();
      resFolder = new File(resFolder, category);

      // Iterating KEYS gives a fixed copy order and skips any chosen string that is not one of the
      // known keys.
      for (final String key : ProductBlueprintModel.KEYS) {
         stopper.throwIfDead();

         if (_rules.contains(key)) {
            String filename = mapping.get(key);
            lg.debug("Including: " + filename);

            File file = new File(resFolder, filename);
            // The file keeps the same filename at the top of the export subfolder.
            File toFile = new File(subfolder, filename);

            ExportRESLogic.copy(file, toFile);
         }
      }
   }

}
