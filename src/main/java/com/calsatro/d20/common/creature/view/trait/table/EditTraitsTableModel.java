/*
 * Presents feature triggers as rows of an editable traits table, with one column per index in
 * Cols. resolveValue picks each cell from the trigger: the action icon and the uses text both
 * depend on whether the trigger has any pools. acceptsFilter keeps a row when the typed text
 * appears, ignoring case, in the trigger's tab or its source.
 */
package com.calsatro.d20.common.creature.view.trait.table;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.view.Content_Classes;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.lorbenix.common.logging.LoggingManager;

public class EditTraitsTableModel<T extends FeatureTrigger> extends AbstractTableModelBackedByFilteredList<T> {

   /**
    * Each index constant must equal the position of its header in ALL. The first two headers are
    * empty because those columns hold a blank cell and an icon.
    */
   public static class Cols {
      public static final int SYNC_STATE = 0;
      public static final int ACTION = 1;
      public static final int LEVEL = 2;
      public static final int NAME = 3;
      public static final int SOURCE = 4;
      public static final int USES = 5;
      public static final int EDIT = 6;

      public static final String[] ALL = {"", "", "Lvl", "Name", "Source", "Uses", "Edit"};

   }

   @Override
   public String[] declareColumns() {
      return Cols.ALL;
   }

   @Override
   public Object resolveValue(FeatureTrigger trait, int column) {
      switch (column) {
         case Cols.SYNC_STATE:
            return "";
         case Cols.ACTION:
            return resolveActionColumn(trait);
         case Cols.EDIT:
            return resolveEditColumn(trait);
         case Cols.LEVEL:
            return trait.getLevel();
         case Cols.NAME:
            return trait.getName();
         case Cols.SOURCE:
            return trait.getSource();
         case Cols.USES:
            return resolveUsesColumn(trait);
      }

      // Any column outside 0 to 6 is logged and shown as "?" rather than failing the table render.
      LoggingManager.severe(Content_Classes.class, "Unexpected column: " + column);

      return "?";
   }

   @Override
   protected boolean acceptsFilter(FeatureTrigger dataObject, String filter) {
      // A blank or whitespace-only filter accepts every row. For example, " bard " becomes "BARD"
      // and matches a source of "Bard class". The name column is not searched.
      filter = filter.trim();
      if (filter.isEmpty())
         return true;

      filter = filter.toUpperCase();

      if (dataObject.getTab().toUpperCase().contains(filter))
         return true;

      if (dataObject.getSource().toUpperCase().contains(filter))
         return true;
      return false;
   }

   private Object resolveUsesColumn(FeatureTrigger trait) {
      // With no pools the cell reads "none" instead of an empty pool description.
      if (!trait.getPools().isEmpty()) {
         return trait.getPoolDescription();
      }
      return "none";
   }

   private Object resolveActionColumn(FeatureTrigger trait) {
      boolean enabled = !trait.getPools().isEmpty();
      // A null value leaves the action cell empty for triggers without pools.
      return enabled ? D20LF.Icn.action() : null;
   }

   private Object resolveEditColumn(FeatureTrigger trait) {
      return LAF.Icons.EDIT();
   }
}
