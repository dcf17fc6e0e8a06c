/*
 * Rules Library tab named "Template Library". Its table is a PoolTableWrap over the pools of the
 * DM's pool library, built with the DM and this console.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool;

import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.Console_CommonLibrary;
import com.calsatro.d20.dm.DM;

/**
 * Rules Library tab of the usage templates (pools).
 */
public class Console_TemplateLibrary extends Console_CommonLibrary {

    public Console_TemplateLibrary(DM dm) {
        super(dm);
    }

    @Override
    public String getName() {
        return "Template Library";
    }

    @Override
    protected CommonLibraryTableWrap<?> buildTable() {
        // Reads the pools from the library each time the table is built.
        return new PoolTableWrap(dm, dm.accessPoolLibrary().getPools(), this);
    }
}
