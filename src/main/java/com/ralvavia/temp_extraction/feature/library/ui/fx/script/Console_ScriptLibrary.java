/*
 * Rules Library tab named "Script Library". Its table is a ScriptTableWrap over the scripts of the
 * DM's script library, built with the DM and this console.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.script;

import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.Console_CommonLibrary;
import com.calsatro.d20.dm.DM;

/**
 * Rules Library tab of the scripts.
 */
public class Console_ScriptLibrary extends Console_CommonLibrary {

    public Console_ScriptLibrary(DM dm) {
        super(dm);
    }

    @Override
    public String getName() {
        return "Script Library";
    }

    @Override
    protected CommonLibraryTableWrap<?> buildTable() {
        // Reads the scripts from the library each time the table is built.
        return new ScriptTableWrap(dm, dm.accessScriptLibrary().getScripts(), this);
    }
}
