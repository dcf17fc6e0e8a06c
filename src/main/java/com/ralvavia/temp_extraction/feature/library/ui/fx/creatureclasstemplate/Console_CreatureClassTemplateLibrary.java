/*
 * Library tab whose table lists the creature and class templates from the DM's template library.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate;

import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.Console_CommonLibrary;
import com.calsatro.d20.dm.DM;

/**
 * Rules Library tab of the creature and class templates.
 */
public class Console_CreatureClassTemplateLibrary extends Console_CommonLibrary {

    public Console_CreatureClassTemplateLibrary(DM dm) {
        super(dm);
    }

    @Override
    public String getName() {
        return "Class Template Library";
    }

    @Override
    protected CommonLibraryTableWrap<?> buildTable() {
        // Hands this tab to the table wrap, together with the DM and the template list fetched at
        // the moment buildTable runs.
        return new CreatureClassTemplateTableWrap(dm, dm.accessCreatureClassTemplateLibrary().getCreatureClassTemplates(), this);
    }
}
