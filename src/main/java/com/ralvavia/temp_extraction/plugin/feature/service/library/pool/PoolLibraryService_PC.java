/*
 * Keeps the player's pool list as a copy of the pools in the common data the DM last sent,
 * refilled on construction and on each reload. Lookups search that list by exact name, and every
 * edit is refused, either by an exception or by a logged warning.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.pc.PC;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

/**
 * A player's pool library: the DM's pools as last received with the common data.
 */
public class PoolLibraryService_PC extends AbstractPoolLibraryService {

    private static final String GM_ONLY = "Only the GM edits the rules library.";

    public PoolLibraryService_PC(PC pc) {
        super(pc);
        // Fills the list straight away, so a new library already holds whatever common data has
        // arrived.
        syncLibWithCommonData();
    }

    @Override
    public void syncLibWithCommonData() {
        // Cleared first, so pools the DM has since removed drop out; with no sync manager or no
        // pools the list stays empty.
        pools.clear();
        FeatureLibraryCommonData data = app.accessCommonDataSyncManager() == null ? null
                : app.accessCommonDataSyncManager().getFeatureLibraryCommonData();
        if (data != null && data.getFeaturePools() != null) {
            pools.addAll(data.getFeaturePools());
        }
    }

    @Override
    public Pool getPool(String name) {
        // Case-sensitive; the first pool with that name wins, and null when none has it.
        return pools.stream().filter(pool -> pool.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<Pool> reloadFromStorage() {
        syncLibWithCommonData();
        return pools;
    }

    @Override
    public Pool createInStorage() throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void addToStorage(Pool rule) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void deleteFromStorage(List<Pool> pools) {
        lg.warn(GM_ONLY);
    }

    @Override
    public void updateInStorage(Pool updatedPool) {
        lg.warn(GM_ONLY);
    }

    @Override
    public Pool copyInStorage(Pool toCopy) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }
}
