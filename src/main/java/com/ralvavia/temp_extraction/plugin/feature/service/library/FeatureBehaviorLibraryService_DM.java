/*
 * Keeps the DM's stored feature behaviors in step with storage and with the creatures in play.
 * reloadFromStorage fills parallel lists of stored references and their behaviors from the DM.
 * Create, copy, add, update and delete go through the DM's stored-object calls and then resync
 * every creature. Syncing reconciles each creature template's behaviors with the library by
 * feature, while the force-push methods overwrite them outright; both send each creature through
 * the DM's channels. XML import and export go to the exporter built in the constructor.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.StoredFeatureBehaviorReference;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureBehaviorXMLExporter;
import com.ralvavia.temp_extraction.plugin.feature.service.library.feature.AbstractFeatureBehaviorLibraryService;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Classes;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FeatureBehaviorLibraryService_DM extends AbstractFeatureBehaviorLibraryService {

    private List<StoredFeatureBehaviorReference> references;
    private FeatureBehaviorXMLExporter saver;

    /**
     * reloadFromStorage only needs the app set by super; the shared library data is built later
     * by the common data sync manager.
     */
    public FeatureBehaviorLibraryService_DM(DM datasource) {
        super(datasource);
        reloadFromStorage();
        saver = new FeatureBehaviorXMLExporter();
    }

    @Override
    public FeatureBehavior createInStorage() throws UserVisibleException {
        return createFeatureBehaviorInStorage();
    }

    @Override
    public FeatureBehavior copyInStorage(FeatureBehavior object) throws UserVisibleException {
        return copyFeatureBehaviorInStorage(object);
    }

    /**
     * The DM's library is the source of the shared data, so there is nothing to take from it.
     */
    @Override
    public void syncLibWithCommonData() {
    }

    @Override
    public void forceSyncAll() {
        // Pushes every creature first, then broadcasts the library changes.
        syncAllWithoutUpdateEffects();
        broadcastChanges();
    }

    @Override
    protected void forceSyncWithCreatures(FeatureBehavior behavior, Set<GenericCreatureModel> creatures) {
        // Resyncs each creature's whole template against the full library.
        for (GenericCreatureModel creature : creatures) {
            syncCreatureWithLibrary(creature.getTemplate());
        }
    }

    public FeatureBehaviorXMLExporter getSaver() {
        return saver;
    }

    public void syncAllWithoutUpdateEffects() {
        // Every creature is cast to CreatureInPlay for sending, so the game list must hold only
        // that type.
        List<AbstractCreatureInPlay> allOfThem = ((DM) app).accessGameNative().getAllCreatures();
        for (AbstractCreatureInPlay creatureInPlay : allOfThem) {
            syncCreatureWithLibrary(creatureInPlay.getTemplate());
            ((DM) app).accessChannels().sendCreature((CreatureInPlay) creatureInPlay);
        }
    }

    public void syncCreatureWithLibrary(CreatureTemplate creatureTemplate) {
        // Class references are restored before the template's features are read.
        restoreClasses(creatureTemplate);
        List<Feature> features = creatureTemplate.getAllFeatures();
        for (Feature feature : features) {
            List<FeatureBehavior> behaviorsFromLib = findBehaviorsForFeature(feature);
            FeatureBehavior behaviorFromTemplate = creatureTemplate.getFeatureBehaviors().findBehavoirForFeture(feature);
            // A feature with no library behavior loses any behavior the template still holds for
            // it.
            if( behaviorsFromLib.isEmpty() && behaviorFromTemplate != null ) {
                creatureTemplate.getFeatureBehaviors().removeBehaviorForFeature(feature);
            }
            for (FeatureBehavior behavior : behaviorsFromLib) {
                // The library lookup matched by equals; a behavior is applied only if same also
                // holds.
                if (behavior.getFeature().same(feature)) {
                    creatureTemplate.getFeatureBehaviors().addBehaviorOrUpdateState(behavior);
                }
            }
        }
    }

    private void restoreClasses(CreatureTemplate creatureTemplate) {
        CreatureTemplate_Classes cls = creatureTemplate.getClasses();
        // The first class serves as the check. A null class template there restores the whole
        // template's transient references from the app, and a template with no classes is left as
        // is.
        if (!cls.accessClasses().isEmpty()) {
            GenericCreatureClass firstClass = cls.accessClasses().get(0);
            if (firstClass.accessClassTemplate() == null) {
                creatureTemplate.restoreTransientReferences(app);
            }
        }
    }

    public void forcePushBehaviorToCreatures(FeatureBehavior behaviour) {
        List<AbstractCreatureInPlay> allOfThem = ((DM) app).accessGameNative().getAllCreatures();
        for (AbstractCreatureInPlay abstractCreatureInPlay : allOfThem) {
            // Removing before adding makes the library behavior replace whatever the template held
            // for that feature. Nothing checks that the creature has the feature.
            abstractCreatureInPlay.getTemplate().getFeatureBehaviors()
                    .removeBehaviorForFeature(behaviour.getFeature());
            abstractCreatureInPlay.getTemplate().getFeatureBehaviors().add(behaviour);
            ((DM) app).accessChannels().sendCreature((CreatureInPlay) abstractCreatureInPlay);
        }
    }

    public void forcePushForAllFeatures() {
        for (FeatureBehavior behavior : behaviors) {
            forcePushBehaviorToCreatures(behavior);
        }
    }

    public void exportBehaviorToXML(FeatureBehavior object, File file)
            throws UserVisibleException {
        saver.exportFeatureBehavior(object, file);
    }

    public FeatureBehavior importBehavoirFromXML(File file)
            throws UserVisibleException {
        FeatureBehavior behavior = saver.importFeatureBehavior(file);
        return behavior;
    }

    public boolean containsSameFeature(FeatureBehavior clone) {
        for (FeatureBehavior behavior : behaviors) {
            // Compares features with equals only, not with same.
            if (behavior.getFeature().equals(clone.getFeature())) {
                return true;
            }
        }
        return false;
    }

    public FeatureBehavior copyFeatureBehaviorInStorage(FeatureBehavior object)
            throws UserVisibleException {
        // The deep copy keeps edits to the clone away from the original. The clone is renamed to a
        // free name, then stored disabled and editable.
        FeatureBehavior clone = (FeatureBehavior) ObjectLibrary.deepCloneUsingSerialization(object);
        if (generateUnusedName(clone)) {
            clone.setEnabled(false);
            clone.setEdiatable(true);
            addToStorage(clone);
            syncAllWithoutUpdateEffects();
            return clone;
        } else {
            // Reached when no free name is found within the suffix range.
            throw new UserVisibleException("Already exists");
        }
    }

    public FeatureBehavior createFeatureBehaviorInStorage() throws UserVisibleException {
        return createFeatureBehaviorInStorage(null);
    }

    /**
     * A new behavior of the given feature type; null gives the default "Feature" type.
     */
    public FeatureBehavior createFeatureBehaviorInStorage(String type) throws UserVisibleException {
        FeatureBehavior behavior = type == null ? buildDefaultBehavior() : buildDefaultBehavior(type);
        // The reference is built before renaming, and the DM stores it only when a free name
        // exists. Otherwise this returns null rather than throwing.
        StoredFeatureBehaviorReference reference = new StoredFeatureBehaviorReference(behavior);
        if (generateUnusedName(behavior)) {
            ((DM) app).addStoredFeatureBehavior(reference);
            syncAllWithoutUpdateEffects();
            return behavior;
        }
        return null;
    }

    private boolean generateUnusedName(FeatureBehavior object) {
        String modifiedName = object.getName();
        // Each pass tests the current name, then sets the saved original plus the next suffix. A
        // taken Feature becomes Feature 2, then Feature 3, and so on. The last name tested is
        // Feature 999; on failure the object is left named Feature 1000. Uniqueness is whatever
        // behaviors.contains sees through FeatureBehavior.equals.
        int countPostFix = 1;
        while (countPostFix++ < 1000) {
            if (!behaviors.contains(object)) { return true; }
            object.setName(modifiedName + " " + countPostFix);
        }
        return false;
    }

    public List<FeatureBehavior> reloadFromStorage() {
        // The first call creates both lists; later calls clear them in place, so holders of the
        // returned list see the reloaded contents.
        if (references == null) {
            references = new ArrayList<>();
            behaviors = new ArrayList<>();
        } else {
            behaviors.clear();
            references.clear();
        }
        // references and behaviors stay index-aligned, one entry per stored reference. A storage
        // or XML failure ends the loop silently and keeps the entries read so far.
        try {
            for (Iterator<StoredFeatureBehaviorReference> i = ((DM) app)
                    .accessStoredFeatureBehavior().iterator(); i.hasNext(); ) {
                StoredFeatureBehaviorReference ref = i.next();
                references.add(ref);
                behaviors.add(ref.accessObject());
            }
        } catch (XMLException | UserVisibleException | IOException e) {
        }
        return behaviors;
    }

    public void addToStorage(FeatureBehavior newObject) throws UserVisibleException {
        StoredFeatureBehaviorReference reference = new StoredFeatureBehaviorReference(newObject);
        ((DM) app).addStoredFeatureBehavior(reference);
        // Every creature is resynced and resent after the store.
        syncAllWithoutUpdateEffects();
    }

    public void deleteFromStorage(List<FeatureBehavior> selectedEffectList)
            throws IOException, XMLException {
        // findReference gives null for a behavior with no stored reference, and that null goes
        // into the batch.
        List<StoredFeatureBehaviorReference> doomed = new ArrayList<>();
        for (FeatureBehavior behavior : selectedEffectList) {
            doomed.add(findReference(behavior));
        }
        ((DM) app).accessStoredObjManager().batchDeleteAndRemove("feature", doomed);
        syncAllWithoutUpdateEffects();
    }

    public void updateInStorage(FeatureBehavior object) throws IOException, XMLException {
        StoredFeatureBehaviorReference reference = findReference(object);
        // Commits the existing reference, then resyncs every creature with the updated library.
        reference.commit(false);
        syncAllWithoutUpdateEffects();
    }

    public StoredFeatureBehaviorReference findReference(FeatureBehavior object)
            throws IOException,
            XMLException {
        for (StoredFeatureBehaviorReference ref : references) {
            // Linear search by equals on the referenced behavior; returns null when nothing
            // matches.
            if (ref.accessObject().equals(object)) { return ref; }
        }
        return null;
    }
}
