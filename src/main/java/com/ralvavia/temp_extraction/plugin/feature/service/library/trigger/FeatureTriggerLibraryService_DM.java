/*
 * Keeps the DM's traits and items as parallel lists of loaded entries and their stored references,
 * rebuilt by reload and changed together by add and delete. New entries get a random id when they
 * have none, and copies always get a fresh one. This lets updates and deletes find a reference by
 * identity or, failing that, by id. forceSyncWithCreatures copies a library entry's properties
 * onto the same-named traits or items of the given creatures.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.StoredFeatureTriggerReference;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The DM's trait and item library, kept in the DM's stored objects.
 */
public class FeatureTriggerLibraryService_DM extends AbstractTriggerLibraryService {

    /**
     * Filled by reloadFromStorage, which the super constructor already calls; so no initializer.
     */
    private List<StoredFeatureTriggerReference> references;

    public FeatureTriggerLibraryService_DM(DM dm) {
        super(dm);
    }

    private DM accessDM() {
        return (DM) app;
    }

    @Override
    public void syncLibWithCommonData() {
    }

    @Override
    public List<FeatureTrigger> reloadFromStorage() {
        if (references == null) {
            references = new ArrayList<>();
        }
        references.clear();
        featureTriggers.clear();
        try {
            for (StoredFeatureTriggerReference ref : accessDM().accessStoredFeatureTrigger()) {
                try {
                    featureTriggers.add(ref.accessObject());
                    references.add(ref);
                } catch (IOException | XMLException e) {
                    lg.warn("Unreadable stored trigger", e);
                }
            }
        } catch (UserVisibleException e) {
            lg.warn(e.getMessage());
        }
        return featureTriggers;
    }

    @Override
    public FeatureTrigger createInStorage() throws UserVisibleException {
        // With no filter given, the new entry is a trait.
        return createInStorage(GenericTrait.TYPE_TRAIT);
    }

    /**
     * A new "Item" or "Trait" (the filter), under a free name; null (logged) when none can be made.
     * The library tables call it from tasks that cannot pass a failure on.
     */
    @Override
    public FeatureTrigger createInStorage(String filter) {
        FeatureTrigger trigger = buildDefaultTrigger(filter);
        // buildDefaultTrigger gives null for a filter it does not know.
        if (trigger == null) {
            lg.warn("Unknown library entry type: " + filter);
            return null;
        }
        // A rename is only tried when containsSame reports a clash; if no free name is found,
        // nothing is stored.
        if (containsSame(trigger) && !generateUnusedName(trigger)) {
            lg.warn("No free name for a new " + filter);
            return null;
        }
        try {
            addToStorage(trigger);
        } catch (UserVisibleException e) {
            lg.warn("Failed to store a new " + filter, e);
            return null;
        }
        return trigger;
    }

    @Override
    public void addToStorage(FeatureTrigger trigger) throws UserVisibleException {
        if (trigger.getId() == null) {
            // The id lets findReference match the entry even when it is handed a different object
            // with the same id.
            trigger.setId(UUID.randomUUID().toString());
        }
        StoredFeatureTriggerReference reference = new StoredFeatureTriggerReference(trigger);
        // Names are not checked here; createInStorage(filter) and copyInStorage rename before
        // calling it.
        accessDM().addStoredFeatureTrigger(reference);
        references.add(reference);
        featureTriggers.add(trigger);
    }

    @Override
    public void updateInStorage(FeatureTrigger trigger) throws IOException, XMLException {
        StoredFeatureTriggerReference reference = findReference(trigger);
        // Thrown when no reference holds this object or one with its id.
        if (reference == null) {
            throw new IOException("Entry is not stored: " + trigger.getName());
        }
        reference.assignObject(trigger);
        reference.setEncrypted(trigger.isEncrypted());
        reference.commit(false);
    }

    @Override
    public FeatureTrigger copyInStorage(FeatureTrigger trigger) throws UserVisibleException {
        FeatureTrigger copy = (FeatureTrigger) ObjectLibrary.deepCloneUsingSerialization(trigger);
        // The new id is set first, so the copy can never be matched to the original's reference by
        // id.
        copy.setId(UUID.randomUUID().toString());
        if (!generateUnusedName(copy)) {
            throw new UserVisibleException("No free name for a copy of " + trigger.getName());
        }
        // The copy starts disabled, unencrypted and editable, whatever flags the original had.
        copy.setEnabled(false);
        copy.setEncrypted(false);
        copy.setEditable(true);
        addToStorage(copy);
        return copy;
    }

    @Override
    public void deleteFromStorage(List<FeatureTrigger> toDelete) throws IOException, XMLException {
        List<StoredFeatureTriggerReference> doomed = new ArrayList<>();
        for (FeatureTrigger trigger : toDelete) {
            StoredFeatureTriggerReference reference = findReference(trigger);
            if (reference != null) {
                doomed.add(reference);
            }
        }
        // Entries with no reference are skipped here, yet every given entry is still removed from
        // the list.
        accessDM().accessStoredObjManager().batchDeleteAndRemove(DM.StoredCategory.TRIGGER, doomed);
        references.removeAll(doomed);
        // Removing through a copy lets a caller pass the library's own list.
        featureTriggers.removeAll(new ArrayList<>(toDelete));
    }

    /**
     * The creatures' traits or items of that name take the library entry's properties and follow
     * the library again.
     */
    @Override
    protected void forceSyncWithCreatures(FeatureTrigger libraryTrigger, Set<GenericCreatureModel> creatures) {
        for (GenericCreatureModel creature : creatures) {
            CreatureTemplate template = creature.getTemplate();
            List<FeatureTrigger> owned = new ArrayList<>();
            // A library item is compared with the creature's items, anything else with its traits.
            if (libraryTrigger instanceof ItemTemplate) {
                owned.addAll(template.getItemsList());
            } else if (template.getTraits() != null) {
                owned.addAll(template.getTraits().values());
            }
            for (FeatureTrigger trigger : owned) {
                // The name match ignores case, as in LibrarySynchronizationTool.uses, and every
                // matching trait or item is synced, not just the first.
                if (trigger.getName() != null && trigger.getName().equalsIgnoreCase(libraryTrigger.getName())) {
                    trigger.syncPropertiesFrom(libraryTrigger);
                    trigger.setSynchronized();
                }
            }
            // Runs for every creature given, whether or not anything of that name was found.
            template.getCreaturePoolContainer().syncId();
        }
    }

    private StoredFeatureTriggerReference findReference(FeatureTrigger trigger) throws IOException, XMLException {
        for (StoredFeatureTriggerReference ref : references) {
            if (ref.accessObject() == trigger) {
                return ref;
            }
        }
        for (StoredFeatureTriggerReference ref : references) {
            FeatureTrigger stored = ref.accessObject();
            // With an id, the ids must be equal; without one, the trigger's equals decides.
            if (trigger.getId() != null ? trigger.getId().equals(stored.getId()) : stored.equals(trigger)) {
                return ref;
            }
        }
        return null;
    }
}
