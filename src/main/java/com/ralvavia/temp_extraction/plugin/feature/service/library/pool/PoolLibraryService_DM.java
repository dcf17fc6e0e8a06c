/*
 * Keeps the DM's pools in two lists that move together: pools holds the loaded Pool objects, and
 * references holds the StoredPoolReference each came from. Every add, delete and reload changes
 * both lists. The constructor calls reloadFromStorage, which fills them from the DM's stored
 * pools. Create and copy pick a free name before adding. Update and delete find a pool's reference
 * by identity first, then by equals, and write through it.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.StoredPoolReference;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The DM's pool (usage template) library, kept in the DM's stored objects.
 */
public class PoolLibraryService_DM extends AbstractPoolLibraryService {

    /**
     * Matches pools entry for entry, because each reference is added only after its pool has
     * loaded.
     */
    private final List<StoredPoolReference> references = new ArrayList<>();

    public PoolLibraryService_DM(DM dm) {
        super(dm);
        // Loads the stored pools at construction, so the library is filled before its first use.
        reloadFromStorage();
    }

    private DM accessDM() {
        return (DM) app;
    }

    @Override
    public void syncLibWithCommonData() {
    }

    /**
     * The enabled pool of that name, else any pool of that name; null when there is none.
     */
    @Override
    public Pool getPool(String name) {
        // Keeps the first disabled match as a fallback while looking for an enabled one. For
        // example, pools [A disabled, A enabled] returns the second.
        Pool found = null;
        for (Pool pool : pools) {
            if (pool.getName().equals(name)) {
                if (pool.isEnabled()) {
                    return pool;
                }
                if (found == null) {
                    found = pool;
                }
            }
        }
        return found;
    }

    @Override
    public List<Pool> reloadFromStorage() {
        references.clear();
        pools.clear();
        try {
            for (StoredPoolReference ref : accessDM().accessStoredPool()) {
                try {
                    // accessObject runs before the reference is added, so an unreadable pool is
                    // skipped and neither list changes.
                    pools.add(ref.accessObject());
                    references.add(ref);
                } catch (IOException | XMLException e) {
                    lg.warn("Unreadable stored pool", e);
                }
            }
        } catch (UserVisibleException e) {
            lg.warn(e.getMessage());
        }
        return pools;
    }

    @Override
    public Pool createInStorage() throws UserVisibleException {
        Pool pool = buildDefaultPool();
        // The default pool may be renamed here before it is stored.
        if (!generateUnusedName(pool)) {
            throw new UserVisibleException("No free name for a new pool");
        }
        addToStorage(pool);
        return pool;
    }

    @Override
    public void addToStorage(Pool pool) throws UserVisibleException {
        StoredPoolReference reference = new StoredPoolReference(pool);
        // Stores with the DM first; if that throws, neither local list changes.
        accessDM().addStoredPool(reference);
        references.add(reference);
        pools.add(pool);
    }

    @Override
    public void deleteFromStorage(List<Pool> toDelete) throws IOException, XMLException {
        // Pools without a reference are still removed from pools below, but nothing is deleted
        // from storage for them.
        List<StoredPoolReference> doomed = new ArrayList<>();
        for (Pool pool : toDelete) {
            StoredPoolReference reference = findReference(pool);
            if (reference != null) {
                doomed.add(reference);
            }
        }
        accessDM().accessStoredObjManager().batchDeleteAndRemove(DM.StoredCategory.POOL, doomed);
        references.removeAll(doomed);
        pools.removeAll(new ArrayList<>(toDelete));
    }

    @Override
    public void updateInStorage(Pool pool) throws IOException, XMLException {
        StoredPoolReference reference = findReference(pool);
        if (reference == null) {
            throw new IOException("Pool is not stored: " + pool.getName());
        }
        // The reference takes the edited pool and its encryption flag before the commit.
        reference.assignObject(pool);
        reference.setEncrypted(pool.isEncrypted());
        reference.commit(false);
    }

    @Override
    public Pool copyInStorage(Pool pool) throws UserVisibleException {
        Pool copy = (Pool) ObjectLibrary.deepCloneUsingSerialization(pool);
        // The deep clone shares no objects with the source. Its id is cleared, and it is renamed,
        // disabled, unencrypted and made editable before it is stored.
        copy.setId(null);
        if (!generateUnusedName(copy)) {
            throw new UserVisibleException("No free name for a copy of " + pool.getName());
        }
        copy.setEnabled(false);
        copy.setEncrypted(false);
        copy.setEditable(true);
        addToStorage(copy);
        return copy;
    }

    /**
     * Every pool of the creatures standing for the library pool takes its settings.
     */
    @Override
    protected void forceSyncWithCreatures(Pool libraryPool, Set<GenericCreatureModel> creatures) {
        for (GenericCreatureModel creature : creatures) {
            for (Pool pool : creature.getTemplate().getCreaturePoolContainer().getAllPools()) {
                // Matches creature pools by name only, so every same-named pool of each creature
                // takes the library pool's settings.
                if (pool.getName().equals(libraryPool.getName())) {
                    pool.syncProperties(libraryPool);
                }
            }
        }
    }

    /**
     * Adds " 2", " 3" ... to the name until no pool with the same name and template is left.
     */
    private boolean generateUnusedName(Pool pool) {
        String name = pool.getName();
        int tries = 1;
        // Each retry builds from the original name, not the last attempt. "Rage" becomes "Rage 2",
        // then "Rage 3", up to "Rage 1000". If that name is also taken, the method returns false
        // and the pool keeps the name "Rage 1000".
        while (containsSame(pool)) {
            if (tries++ >= 1000) {
                return false;
            }
            pool.setName(name + " " + tries);
        }
        return true;
    }

    private StoredPoolReference findReference(Pool pool) throws IOException, XMLException {
        // The identity pass runs first, so the exact stored instance wins over an equal one.
        // Either pass can throw when a stored object cannot be read.
        for (StoredPoolReference ref : references) {
            if (ref.accessObject() == pool) {
                return ref;
            }
        }
        for (StoredPoolReference ref : references) {
            if (ref.accessObject().equals(pool)) {
                return ref;
            }
        }
        return null;
    }
}
