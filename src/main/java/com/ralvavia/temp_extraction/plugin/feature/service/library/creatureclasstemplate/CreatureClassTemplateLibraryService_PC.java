/*
 * Presents a player's creature class templates as a library that can be read but not edited.
 * syncLibWithCommonData rebuilds the shared creatureClassTemplates list from the app's class
 * binder, and lookups and reloads read that list. Create, update and delete only log a warning,
 * with create returning null. Add and copy throw a UserVisibleException with the same message.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate;

import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.pc.PC;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

/**
 * A player's creature and class templates: the classes installed in the player's class binder.
 */
public class CreatureClassTemplateLibraryService_PC extends AbstractCreatureClassTemplateLibraryService {

    private static final String GM_ONLY = "Only the GM edits the rules library.";

    public CreatureClassTemplateLibraryService_PC(PC pc) {
        super(pc);
    }

    @Override
    public void syncLibWithCommonData() {
        // Clearing first means a missing binder leaves the library empty rather than stale.
        creatureClassTemplates.clear();
        CreatureClassBinder binder = app.accessBinder_CreatureClass();
        if (binder != null) {
            for (CreatureClassTemplate template : binder.getFullCreatureClassTemplateArrayList()) {
                // Each binder template is marked enabled before it is listed, so every template in
                // the player's library counts as enabled.
                template.setEnabled(true);
                creatureClassTemplates.add(template);
            }
        }
    }

    @Override
    public CreatureClassTemplate getCreatureClassTemplate(String name) throws CreatureClassNotInstalledException {
        for (CreatureClassTemplate template : creatureClassTemplates) {
            // Matching ignores case and returns the first hit in binder order, so of "Fighter" and
            // "fighter" the earlier one wins. A null name matches nothing and ends in the
            // exception.
            if (template.getName().equalsIgnoreCase(name)) {
                return template;
            }
        }
        throw new CreatureClassNotInstalledException(name);
    }

    @Override
    public List<CreatureClassTemplate> reloadFromStorage() {
        syncLibWithCommonData();
        return getCreatureClassTemplates();
    }

    @Override
    public CreatureClassTemplate createInStorage() {
        // Returns null instead of throwing, so callers must handle a null template.
        lg.warn(GM_ONLY);
        return null;
    }

    @Override
    public void addToStorage(CreatureClassTemplate type) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void updateInStorage(CreatureClassTemplate type) {
        lg.warn(GM_ONLY);
    }

    @Override
    public CreatureClassTemplate copyInStorage(CreatureClassTemplate target) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void deleteFromStorage(List<CreatureClassTemplate> libraryEntries) {
        lg.warn(GM_ONLY);
    }
}
