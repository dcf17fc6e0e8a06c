/*
 * A Console_CommonLibrary tab named "Items Library". Its table is an ItemTriggerTableWrap filled
 * with the feature triggers that the DM's library holds under ItemTemplate.TYPE_ITEM.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.Console_CommonLibrary;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;

/**
 * Rules Library (and Content Library) tab of the items.
 */
public class Console_ItemsLibrary extends Console_CommonLibrary {

    public Console_ItemsLibrary(DM dm) {
        super(dm);
    }

    @Override
    public String getName() {
        return "Items Library";
    }

    @Override
    protected CommonLibraryTableWrap<?> buildTable() {
        // The trigger list is read when the table is built, and this console is handed to the
        // table.
        return new ItemTriggerTableWrap(dm, dm.accessFeatureTriggerLibrary().getFeatureTriggers(ItemTemplate.TYPE_ITEM), this);
    }
}
