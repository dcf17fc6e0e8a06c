package com.ralvavia.temp_extraction.plugin.feature.service.common.sync;

import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.ralvavia.temp_extraction.plugin.feature.service.library.feature.LibraryCommonDataBuilder;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.channel.ChannelBox;

/**
 * The DM's side: builds the shared library data from the DM's libraries, stamps it with its hash
 * and sends it to the players, who ask again whenever their hash differs.
 */
public class CommonDataSyncManager_DM extends AbstractCommonDataSyncManager {

    public CommonDataSyncManager_DM(DM dm) {
        super(dm);
    }

    private DM accessDM() {
        return (DM) abstractApp;
    }

    /**
     * Refills the shared data in place from the libraries that already exist (they are created
     * after this manager) and stamps the new hash.
     */
    @Override
    public synchronized void update() {
        LibraryCommonDataBuilder builder = new LibraryCommonDataBuilder(accessDM());
        try {
            setFeatureLibraryCommonData(builder.rebuild(getFeatureLibraryCommonData()));
        } catch (RuntimeException e) {
            lg.warn("Common data rebuilt only in part: " + e.getMessage(), e);
        }
        getFeatureLibraryCommonData().setGmHash(calculateCurrentHash());
    }

    /**
     * True when a player's copy, known by the hash it was stamped with, is the current data.
     */
    public boolean sameVersion(int hash) {
        return hash == getFeatureLibraryCommonData().getGmHash() && hash == calculateCurrentHash();
    }

    public void send() {
        FeatureLibraryCommonData data = getFeatureLibraryCommonData();
        if (accessDM().accessChannels() != null && data != null) {
            accessDM().accessChannels().updateLibraryCommonData(data);
        }
    }

    public void send(ChannelBox[] boxen) {
        FeatureLibraryCommonData data = getFeatureLibraryCommonData();
        if (accessDM().accessChannels() != null && data != null && boxen != null) {
            accessDM().accessChannels().updateLibraryCommonData(boxen, data);
        }
    }
}
