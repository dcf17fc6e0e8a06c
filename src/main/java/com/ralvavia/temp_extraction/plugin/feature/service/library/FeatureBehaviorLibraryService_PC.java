/*
 * Player-side library of feature behaviors: the list is rebuilt from the common data received from
 * the GM, and every storage write is refused. Create, add and copy throw a user-visible error,
 * while update and delete only log a warning.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.service.library.feature.AbstractFeatureBehaviorLibraryService;
import com.calsatro.d20.pc.PC;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

public class FeatureBehaviorLibraryService_PC extends AbstractFeatureBehaviorLibraryService {
    public FeatureBehaviorLibraryService_PC(PC app) {
        super(app);
        // Filling the list here means it has content before any reload is called.
        syncLibWithCommonData();
    }

    /**
     * The player's library is the DM's behaviors as last received with the common data.
     */
    @Override
    public void syncLibWithCommonData() {
        // Clearing first drops behaviors no longer in the common data; if the common data or its
        // behavior list is null, the library stays empty.
        behaviors.clear();
        if (getFeatureLibraryCommonData() != null && getFeatureLibraryCommonData().getBehaviors() != null) {
            behaviors.addAll(getFeatureLibraryCommonData().getBehaviors());
        }
    }

    @Override
    public List<FeatureBehavior> reloadFromStorage() {
        syncLibWithCommonData();
        // Returns the same field list that later syncs clear and refill.
        return behaviors;
    }

    @Override
    public FeatureBehavior createInStorage() throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void addToStorage(FeatureBehavior object) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void updateInStorage(FeatureBehavior object) {
        // Only logs, so the caller gets no error and nothing changes.
        lg.warn(GM_ONLY);
    }

    @Override
    public FeatureBehavior copyInStorage(FeatureBehavior object) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void deleteFromStorage(List<FeatureBehavior> objects) {
        lg.warn(GM_ONLY);
    }

    private static final String GM_ONLY = "Only the GM edits the rules library.";
}
