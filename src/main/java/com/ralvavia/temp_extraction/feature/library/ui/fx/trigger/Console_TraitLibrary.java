/*
 * A Console_CommonLibrary tab named "Trait Library" that lists the DM library's feature triggers
 * of type GenericTrait.TYPE_TRAIT.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.Console_CommonLibrary;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.dm.DM;

/**
 * Rules Library tab of the traits.
 */
public class Console_TraitLibrary extends Console_CommonLibrary {

    public Console_TraitLibrary(DM dm) {
        super(dm);
    }

    @Override
    public String getName() {
        return "Trait Library";
    }

    @Override
    protected CommonLibraryTableWrap<?> buildTable() {
        // Uses the generic FeatureTriggerTableWrap over FeatureTrigger, where the items tab uses
        // ItemTriggerTableWrap; the list is read when the table is built.
        return new FeatureTriggerTableWrap<FeatureTrigger>(dm, dm.accessFeatureTriggerLibrary().getFeatureTriggers(GenericTrait.TYPE_TRAIT), this);
    }
}
