/*
 * Mirrors the DM's scripts from the common data the DM last sent; a reload simply copies them in
 * again and flags the script context for rebuild. Lookups search that copy by exact name.
 * Creating, adding and copying throw with the GM-only message, while updating and deleting only
 * log it.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.pc.PC;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

/**
 * A player's script library: the DM's scripts as last received with the common data. Players do
 * not edit the library.
 */
public class ScriptLibraryService_PC extends AbstractScriptLibraryService {

    private static final String GM_ONLY = "Only the GM edits the rules library.";

    public ScriptLibraryService_PC(PC pc) {
        super(pc);
    }

    @Override
    public void syncLibWithCommonData() {
        // Cleared first, so scripts the DM has removed drop out; with no sync manager or no
        // scripts the library ends empty.
        scripts.clear();
        FeatureLibraryCommonData data = app.accessCommonDataSyncManager() == null ? null
                : app.accessCommonDataSyncManager().getFeatureLibraryCommonData();
        if (data != null && data.getScripts() != null) {
            scripts.addAll(data.getScripts());
        }
        // Flagged on every sync, since the script set may differ from the last one.
        setScriptContextRebuildRequired(true);
    }

    @Override
    public Script getScript(String name) {
        // The first script with exactly that name, or null.
        return scripts.stream().filter(script -> script.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<Script> reloadFromStorage() {
        syncLibWithCommonData();
        return scripts;
    }

    @Override
    public Script createInStorage() throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void addToStorage(Script rule) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }

    @Override
    public void deleteFromStorage(List<Script> scripts) {
        lg.warn(GM_ONLY);
    }

    @Override
    public void updateInStorage(Script updatedScript) {
        lg.warn(GM_ONLY);
    }

    @Override
    public Script copyInStorage(Script toCopy) throws UserVisibleException {
        throw new UserVisibleException(GM_ONLY);
    }
}
