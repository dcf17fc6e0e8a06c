/*
 * Copies one category's resource files from the campaign's RES folder into a new subfolder of the
 * export folder named after that category, keeping their relative folder structure. Each listed
 * path is resolved under RES/category. The files under it that pass the RES-extension filter are
 * copied one by one through the static copy helper, which the rules export also uses. The stopper
 * is checked before each path and each file, so a stop request aborts between copies.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.dm.DM;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.apache.log4j.Logger;

final class ExportRESLogic {
   private static final Logger lg = Logger.getLogger(ExportRESLogic.class);

   private final String _category;
   private final List<String> _paths;

   ExportRESLogic(String category, List<String> paths) {
      _category = category;
      _paths = paths;
   }

   void export(final DM dm, final File folder, final ProgressListener progress, final Stoppable stopper)
            throws UserVisibleException, Stoppable.DeathSignaledException {
      int num = _paths.size();
      // Returning here, before mkdir, means an empty category creates no empty subfolder.
      if (num == 0) {
         lg.debug("Nothing to export for: " + _category);
         return;
      }

      File subfolder = new File(folder, _category);
      // mkdir also fails if the subfolder already exists, so exporting the same category twice
      // into one folder aborts with an error.
      if (!subfolder.mkdir())
         throw new UserVisibleException("Failed to create subfolder: " + subfolder.getName());

      File resFolder = dm.accessCampaignConcrete().getRES();
      resFolder = new File(resFolder, _category);
      // This length is subtracted from Absolute paths.
      int i = resFolder.getAbsolutePath().length();

      FilenameFilter filter = new ValidRESExtensionFilenameFilter();

      for (String path : _paths) {
         stopper.throwIfDead();

         File pathFolder = new File(resFolder, path);
         List<File> files = FileLibrary.getDirectoryContent(pathFolder, true, filter);
         for (File file : files) {
            stopper.throwIfDead();

            // Our new location preserves/mirrors relative folder paths.
            String relativePath = file.getAbsolutePath().substring(i);
            File toFile = new File(subfolder, relativePath);

            copy(file, toFile);
         }

      }
   }

   /**
    * Rejects a source that is not an existing regular file. It creates missing parent folders of
    * the target and wraps any failure in a UserVisibleException naming both paths.
    */
   static void copy(File file, File toFile) throws UserVisibleException {
      if (!file.isFile())
         throw new UserVisibleException("Failed to find source file: " + file.getAbsolutePath());

      try {
         FileLibrary.ensurePathExists(toFile);
         FileLibrary.copyFile(file, toFile);
      }
      catch (Exception e) {
         throw new UserVisibleException("Failed to copy: " + file.getAbsolutePath() + " to: "
                  + toFile.getAbsolutePath(), e);
      }
   }

}
