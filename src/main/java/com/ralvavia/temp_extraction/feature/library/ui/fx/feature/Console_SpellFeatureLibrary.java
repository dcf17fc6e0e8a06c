/*
 * Builds the spell library tab, whose table lists and creates only behaviors of type Spell, read
 * from the DM's feature behavior library.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.feature;

import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.Console_CommonLibrary;
import com.calsatro.d20.dm.DM;

/**
 * Rules Library tab of the spells (behaviors of type "Spell").
 */
public class Console_SpellFeatureLibrary extends Console_CommonLibrary {

    public static final String TYPE = "Spell";

    public Console_SpellFeatureLibrary(DM dm) {
        super(dm);
    }

    @Override
    public String getName() {
        return "Spell Library";
    }

    @Override
    protected CommonLibraryTableWrap<?> buildTable() {
        // The same TYPE goes to the initial list lookup and to the table, which uses it when it
        // creates and refreshes behaviors.
        return new FeatureBehaviorTableWrap(dm, dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList(TYPE), this, TYPE);
    }
}
