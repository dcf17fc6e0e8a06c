/*
 * Adapts the generic library product asset handling to creature templates. Each stored reference
 * supplies its own name and module. The full item list comes from the DM's stored creatures.
 * Blueprints exchange creature data through their creature id list. Reading goes through a static
 * helper, which can also be called without an instance.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

final class CreatureLibraryProductAssetVC extends LibraryProductAssetVC<CreatureTemplate, StoredCreatureTemplateReference> {
   @Override
   protected String resolveName(StoredCreatureTemplateReference row) {
      return row.getCreatureName();
   }

   @Override
   protected String resolveModule(StoredCreatureTemplateReference row) {
      return row.getCreatureModuleName();
   }

   @Override
   protected String peekType() {
      return "Creature";
   }

   @Override
   protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
      blueprint.setCreatures(ids);
   }

   @Override
   protected List<StoredCreatureTemplateReference> allItems(DM dm) throws UserVisibleException {
      return dm.accessStoredCreatures();
   }

   static List<StoredCreatureTemplateReference> readReferences(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
      // Passes the DM's stored creatures and the blueprint's creature ids to the inherited
      // two-argument overload.
      return readReferences(dm.accessStoredCreatures(), blueprint.getCreatures());
   }

   @Override
   protected List<StoredCreatureTemplateReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
      // Delegates to the static helper so both paths share one lookup.
      return readReferences(dm, blueprint);
   }
}
