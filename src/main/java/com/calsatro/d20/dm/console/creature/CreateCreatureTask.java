/*
 * Adds creature templates to the DM's stored-creature library on a worker thread. The constructor
 * starts the BlockerControl thread, whose work() passes its one template to addCreatures. Each
 * template is given a unique name, or overwrites a same-named entry if the user confirms, with
 * OverwriteException carrying that choice back. The affected references are then refreshed in the
 * library console, and errors are shown as a dialog on the blocked view.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CreateCreatureTask extends BlockerControl {

   private static final Logger lg = Logger.getLogger(CreateCreatureTask.class);

   private final DM _dm;
   private final CreatureTemplate _template;
   private final BlockerView _blockable;
   private final boolean _startEdit;
   private final boolean _allowOverwrite;

   public CreateCreatureTask(DM dm, CreatureTemplate template, BlockerView blockable, boolean startEdit, boolean allowOverwrite) {
      super("CreateMapTask", "Creating...", blockable, false);
      this._dm = dm;
      this._template = template;
      this._blockable = blockable;
      this._startEdit = startEdit;
      this._allowOverwrite = allowOverwrite;

      // Called last so every field is assigned before work() can run on the new thread.
      startThread();
   }

   /**
    * Carries the matched reference out of findUniqueName's loops so addCreatures can overwrite it
    * instead of adding a new entry.
    */
   final static class OverwriteException extends Exception {
      private final StoredCreatureTemplateReference _reference;

      private OverwriteException(StoredCreatureTemplateReference reference) {
         this._reference = reference;
      }

      StoredCreatureTemplateReference peekRef() {
         return _reference;
      }
   }

   /**
    * A name is taken if a stored reference has that name in the same module; on a clash the base
    * name gets the attempt count, e.g. "Goblin", then "Goblin 1", "Goblin 2". After 1000 attempts
    * the last candidate, "Goblin 1000", is returned without being checked.
    */
   private static String findUniqueName(DM dm, CreatureTemplate template, boolean allowOverwrite) throws OverwriteException, UserVisibleException {

      String name = template.getName();
      String module = template.getModuleName();

      List<StoredCreatureTemplateReference> ctrRefs = dm.accessStoredCreatures();

      int tries = 0;
      while (tries++ < 1000) {
         boolean available = true;

         for (StoredCreatureTemplateReference reference : ctrRefs)
            if (reference.getCreatureName().equals(name) && reference.getCreatureModuleName().equals(module)) {

               // With overwrite allowed, every clash, suffixed or not, asks the user; declining
               // treats the name as taken.
               if (allowOverwrite) {
                  String msg = "A Creature already exists with the same name and module.\n\nName: " + name + "\nModule: " + module + "\n\nOverwrite the existing Creature?";
                  if (D20LF.Dlg.showConfirmation(dm.accessFrame(), msg))
                     throw new OverwriteException(reference);
               }

               available = false;
               break;
            }

         if (available)
            return name;
         else
            name = template.getName() + " " + Integer.toString(tries);
      }

      LoggingManager.severe(CreateCreatureTask.class, "Gave up trying to find unique name");
      return name;
   }

   /**
    * If an overwrite commit fails, the exception leaves the loop, so later templates are skipped
    * and the refresh does not run.
    */
   public static void addCreatures(DM dm, List<CreatureTemplate> templates, boolean startEdit, boolean allowOverwrite) throws UserVisibleException {
      D20LF.throwIfEventThread();

      Set<StoredCreatureTemplateReference> refsImpacted = new HashSet<StoredCreatureTemplateReference>();

      for (CreatureTemplate template : templates)
         try {
            // Renames the template object itself, so the caller sees the suffixed name afterwards.
            template.setName(findUniqueName(dm, template, allowOverwrite));

            StoredCreatureTemplateReference reference = new StoredCreatureTemplateReference(template);
            // Add template to library
            dm.addStoredCreature(reference);

            refsImpacted.add(reference);
         } catch (OverwriteException oe) {
            // Overwrite path: the existing reference takes the new template. If the commit fails,
            // it is logged and reported to the user, as a failed add is.
            StoredCreatureTemplateReference ref = oe.peekRef();
            ref.assignTemplate(template);
            try {
               ref.commit(true);
            } catch (Exception e) {
               lg.error("Failed to commit ref: " + ref, e);
               throw new UserVisibleException("Failed to overwrite Creature: " + template.getName());
            }
            refsImpacted.add(ref);
         }

      // One refresh for the whole batch, covering new and overwritten references alike.
      Console_CreatureLibrary.refresh(dm, refsImpacted);
   }

   @Override
   protected void work() {

      try {
         addCreatures(_dm, Collections.singletonList(_template), _startEdit, _allowOverwrite);
      } catch (UserVisibleException uve) {
         // The error is shown on the blocked view rather than thrown out of the worker thread.
         D20LF.Dlg.showError(_blockable, uve);
      }
   }
}
