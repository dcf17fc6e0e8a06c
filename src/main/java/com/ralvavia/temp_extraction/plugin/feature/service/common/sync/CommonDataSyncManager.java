package com.ralvavia.temp_extraction.plugin.feature.service.common.sync;

/**
 * Keeps the rules library data shared by the DM and the players in step.
 */
public interface CommonDataSyncManager {

    /**
     * DM: rebuilds the shared data from the libraries. Player: asks the DM for newer data.
     */
    void update();

    /**
     * Hash of the shared data as it is now; equal data gives an equal hash.
     */
    int calculateCurrentHash();
}
