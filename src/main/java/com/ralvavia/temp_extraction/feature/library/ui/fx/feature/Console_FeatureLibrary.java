/*
 * Builds the feature library tab, whose table lists and creates only behaviors of type Feature,
 * read from the DM's feature behavior library.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.feature;

import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.Console_CommonLibrary;
import com.calsatro.d20.dm.DM;

/**
 * Rules Library tab of the features (behaviors of type "Feature").
 */
public class Console_FeatureLibrary extends Console_CommonLibrary {

    public static final String TYPE = "Feature";

    public Console_FeatureLibrary(DM dm) {
        super(dm);
    }

    @Override
    public String getName() {
        return "Feature Library";
    }

    @Override
    protected CommonLibraryTableWrap<?> buildTable() {
        // The same TYPE goes to the initial list lookup and to the table, which uses it when it
        // creates and refreshes behaviors.
        return new FeatureBehaviorTableWrap(dm, dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList(TYPE), this, TYPE);
    }
}
