package com.ralvavia.temp_extraction.plugin.feature.service.library;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.ralvavia.temp_extraction.plugin.feature.service.xml.CommonXMLExporter;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One library of the rules library (features, pools, triggers, scripts, class templates): the
 * entries kept in the DM's storage, their enabled state, XML import and export, and the sync of
 * library entries to the creatures that use them and to the players.
 */
public abstract class CommonRulesLibrary<T extends LibraryObject> {
    private static final Logger lg = Logger.getLogger(CommonRulesLibrary.class);

    protected AbstractApp app;
    private final CommonXMLExporter<T> xmlExporter = new CommonXMLExporter<>();

    public CommonRulesLibrary(AbstractApp app) {
        this.app = app;
    }

    public abstract List<T> reloadFromStorage();

    public abstract T createInStorage() throws UserVisibleException;

    public abstract void addToStorage(T object) throws UserVisibleException;

    public abstract void updateInStorage(T object) throws IOException, XMLException;

    public abstract T copyInStorage(T object) throws UserVisibleException;

    public abstract void deleteFromStorage(List<T> objects) throws IOException, XMLException;

    /**
     * Entries of the library standing for the same thing as the given one (see LibraryObject.same).
     */
    public abstract List<T> findSame(T object);

    /**
     * Players only: takes the library content from the common data the DM sent.
     */
    public abstract void syncLibWithCommonData();

    public abstract void exportToDirectory(T object, File location) throws UserVisibleException;

    public void addToStorage(List<T> objects) throws UserVisibleException {
        for (T object : objects) {
            addToStorage(object);
        }
    }

    public List<T> copyInStorage(List<T> objects) throws UserVisibleException {
        List<T> copies = new ArrayList<>();
        for (T object : new ArrayList<>(objects)) {
            copies.add(copyInStorage(object));
        }
        return copies;
    }

    public boolean containsSame(T object) {
        return !findSame(object).isEmpty();
    }

    public void disable(T object) throws IOException, XMLException {
        object.setEnabled(false);
        updateInStorage(object);
    }

    public void disable(List<T> objects) throws IOException, XMLException {
        for (T object : new ArrayList<>(objects)) {
            disable(object);
        }
    }

    /**
     * Only one of the entries that stand for the same thing is enabled at a time: the others are
     * disabled first.
     */
    public void enableAndDisableSame(T object) throws IOException, XMLException {
        for (T same : findSame(object)) {
            if (same != object && same.isEnabled()) {
                disable(same);
            }
        }
        object.setEnabled(true);
        updateInStorage(object);
    }

    public void enableAndDisableSame(List<T> objects) throws IOException, XMLException {
        for (T object : new ArrayList<>(objects)) {
            enableAndDisableSame(object);
        }
    }

    public void exportToXML(T object, File location) throws UserVisibleException {
        xmlExporter.exportToXML(object, location);
    }

    /**
     * Reads one entry from an XML file; a file holding something else is refused.
     */
    @SuppressWarnings("unchecked")
    public T importFromXML(File file) throws UserVisibleException {
        Object object = xmlExporter.importFromXML(file);
        if (!(object instanceof LibraryObject)) {
            throw new UserVisibleException("Not a rules library entry: " + file.getName());
        }
        return (T) object;
    }

    /**
     * After entries were added, changed or removed: the shared common data is rebuilt so the
     * editors and the players see the current library.
     */
    public void refreshAfterStorageChanged() {
        if (app instanceof DM && ((DM) app).accessCommonDataSyncManager() != null) {
            ((DM) app).accessCommonDataSyncManager().update();
        }
    }

    /**
     * Sends the current library data to the connected players.
     */
    public void broadcastChanges() {
        if (app instanceof DM && ((DM) app).accessCommonDataSyncManager() != null) {
            ((DM) app).accessCommonDataSyncManager().update();
            ((DM) app).accessCommonDataSyncManager().send();
        }
    }

    /**
     * Pushes every enabled entry to the creatures that use it, then tells the players.
     */
    public void forceSyncAll() {
        for (T object : new ArrayList<>(reloadFromStorage())) {
            if (object.isEnabled()) {
                forceSyncWithCreatures(object, LibrarySynchronizationTool.findCreaturesWith(object, app));
            }
        }
        broadcastChanges();
    }

    /**
     * Brings the chosen creatures in line with the library entry. With updateLib the creatures
     * stored in the creature library are saved again; with updateMap the creatures in play are
     * resent to the players.
     */
    public void performSyncSequence(T object, Set<GenericCreatureModel> creatures, boolean updateLib, boolean updateMap) {
        if (creatures == null) {
            return;
        }
        forceSyncWithCreatures(object, creatures);
        if (updateLib) {
            syncStoredCreatures(object);
        }
        LibrarySynchronizationTool.commitCreatures(creatures, app, updateMap);
    }

    private void syncStoredCreatures(T object) {
        for (StoredCreatureTemplateReference ref : LibrarySynchronizationTool.findStoredCreaturesWith(object, app)) {
            try {
                Set<GenericCreatureModel> stored = new HashSet<>();
                stored.add(new CreatureInPlay(ref.accessObject()));
                forceSyncWithCreatures(object, stored);
                ref.commit(false);
            } catch (IOException | XMLException e) {
                lg.warn("Failed to sync stored creature " + ref.getCreatureName(), e);
            }
        }
    }

    /**
     * Copies the library entry onto the given creatures; libraries whose entries live on
     * creatures override this.
     */
    protected void forceSyncWithCreatures(T object, Set<GenericCreatureModel> creatures) {
        lg.debug("Nothing on creatures to sync for " + object.getName());
    }
}
