/*
 * Finds which creatures in play, or which of the DM's stored creature references, carry a given
 * library entry, as decided by uses, which compares by entry type. commitCreatures takes such a
 * set and, for the DM only, sends the creatures in play to the players again and tells the
 * population listeners. Every method is static and keeps no state.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.sync;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.SwingSafe;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Finds the creatures that use a rules library entry and hands synced creatures back to the game.
 */
public class LibrarySynchronizationTool {
    private static final Logger lg = Logger.getLogger(LibrarySynchronizationTool.class);

    /**
     * Creatures in play that carry the entry: the trait or item of that name, a pool standing for
     * the same pool, the class, or a behavior for the same feature.
     */
    public static Set<GenericCreatureModel> findCreaturesWith(LibraryObject object, AbstractApp app) {
        // Insertion-ordered and free of duplicates; empty when there is no app or no game.
        Set<GenericCreatureModel> result = new LinkedHashSet<>();
        if (app == null || app.accessGame() == null) {
            return result;
        }
        for (Object o : app.getAllCreaturesInPlay()) {
            // Each creature in play is treated as an AbstractCreatureInPlay, and null entries are
            // skipped.
            AbstractCreatureInPlay creature = (AbstractCreatureInPlay) o;
            if (creature != null && uses(creature.getTemplate(), object)) {
                result.add(creature);
            }
        }
        return result;
    }

    /**
     * Creatures of the DM's creature library that carry the entry.
     */
    public static List<StoredCreatureTemplateReference> findStoredCreaturesWith(LibraryObject object, AbstractApp app) {
        List<StoredCreatureTemplateReference> result = new ArrayList<>();
        // Only the DM keeps a creature library, so any other app gets an empty list.
        if (!(app instanceof DM)) {
            return result;
        }
        try {
            for (StoredCreatureTemplateReference ref : ((DM) app).accessStoredCreatures()) {
                try {
                    if (uses(ref.accessObject(), object)) {
                        result.add(ref);
                    }
                } catch (Exception e) {
                    // One unreadable creature is skipped and the scan goes on.
                    lg.warn("Stored creature could not be read for sync", e);
                }
            }
        } catch (Exception e) {
            // If the creature library cannot be listed, the references found so far are returned.
            lg.warn("Stored creatures could not be read for sync", e);
        }
        return result;
    }

    /**
     * With updateMap the synced creatures in play are sent to the players again.
     */
    public static void commitCreatures(Set<GenericCreatureModel> creatures, AbstractApp app, boolean updateMap) {
        // Without the DM or with updateMap false, nothing is sent and the listeners are not told
        // either.
        if (!(app instanceof DM) || !updateMap) {
            return;
        }
        for (GenericCreatureModel creature : creatures) {
            // Only creatures in play can be sent; other models in the set are skipped.
            if (creature instanceof CreatureInPlay) {
                ((DM) app).accessChannels().sendCreature((CreatureInPlay) creature);
            }
        }
        // The listeners (the Roster among them) touch Swing, so they are told on the event thread.
        SwingSafe.runSafe(() -> ((DM) app).accessGameNative().notifyPopulationChanged());
    }

    public static boolean uses(CreatureTemplate template, LibraryObject object) {
        if (template == null || object == null) {
            return false;
        }
        // Items are tested before the general trigger case, because an item is also a
        // FeatureTrigger and would otherwise be compared with the traits.
        if (object instanceof ItemTemplate) {
            for (ItemTemplate item : template.getItemsList()) {
                // Item and trait names match ignoring case: a library "Longsword" matches a
                // creature's "longsword".
                if (item.getName() != null && item.getName().equalsIgnoreCase(object.getName())) {
                    return true;
                }
            }
            return false;
        }
        if (object instanceof FeatureTrigger) {
            if (template.getTraits() != null) {
                for (GenericTrait trait : template.getTraits().values()) {
                    if (trait.getName() != null && trait.getName().equalsIgnoreCase(object.getName())) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (object instanceof Pool) {
            for (Pool pool : template.getCreaturePoolContainer().getAllPools()) {
                // Pool names, unlike item and trait names, must match exactly, case included:
                // "Mana" does not match "mana".
                if (pool.getName() != null && pool.getName().equals(object.getName())) {
                    return true;
                }
            }
            return false;
        }
        if (object instanceof CreatureClassTemplate) {
            CreatureClassTemplate cct = (CreatureClassTemplate) object;
            // A class also matches when the creature has the class this one is a variant of.
            return template.getClasses().hasClass(cct.getName())
                    || (cct.accessVariantOfClass() != null && template.getClasses().hasClass(cct.accessVariantOfClass()));
        }
        if (object instanceof FeatureBehavior) {
            return template.getLocalBehaviorsContainer().isContainsBehaviorFor(((FeatureBehavior) object).getFeature());
        }
        // Any other entry type never counts as used.
        return false;
    }
}
