/*
 * Mirrors the DM's traits and items from the common data the DM last sent, and a reload copies
 * them in again. Creating, with or without a filter, adding and copying throw with the GM-only
 * message, while updating and deleting only log it.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.pc.PC;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

/**
 * A player's trait and item library: the DM's entries as last received with the common data.
 */
public class FeatureTriggerLibraryService_PC extends AbstractTriggerLibraryService {

    private static final String GM_ONLY = "Only the GM edits the rules library.";

    public FeatureTriggerLibraryService_PC(PC pc) {
        super(pc);
    }

    @Override
    public void syncLibWithCommonData() {
        // Cleared first, so entries the DM removed drop out; with no sync manager or no entries
        // the library ends empty.
        featureTriggers.clear();
        FeatureLibraryCommonData data = app.accessCommonDataSyncManager() == null ? null
                : app.accessCommonDataSyncManager().getFeatureLibraryCommonData();
        if (data != null && data.getFeatureTriggers() != null) {
            featureTriggers.addAll(data.getFeatureTriggers());
        }
    }

    @Override
    public List<FeatureTrigger> reloadFromStorage() {
        // Nothing is read from disk; a reload only takes the current common data again.
        syncLibWithCommonData();
        return featureTriggers;
    }

    @Override
    public FeatureTrigger createInStorage() throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public FeatureTrigger createInStorage(String filter) throws UserVisibleException {
        // The filter is ignored; players never create entries.
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void addToStorage(FeatureTrigger trigger) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void updateInStorage(FeatureTrigger updatedTrigger) {
        lg.warn(GM_ONLY);
    }

    @Override
    public FeatureTrigger copyInStorage(FeatureTrigger toCopy) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void deleteFromStorage(List<FeatureTrigger> triggers) {
        // Logs only; nothing is removed from the library.
        lg.warn(GM_ONLY);
    }
}
