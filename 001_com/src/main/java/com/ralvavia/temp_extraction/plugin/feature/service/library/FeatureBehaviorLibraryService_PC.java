package com.ralvavia.temp_extraction.plugin.feature.service.library;

import com.calsatro.d20.pc.PC;

public class FeatureBehaviorLibraryService_PC extends AbstractFeatureBehaviorLibraryService {
    public FeatureBehaviorLibraryService_PC(PC app) {
        super(app);
        readCommonData();
    }

    /**
     * The PC side takes common data from the game state rather than from Spring beans, and never
     * loads behaviors.
     */
    private void readCommonData() {
        setFeatureLibraryCommonData(
                ((PC)app).accessGameNative().getFeatureLibraryCommonData()
        );
    }
}
