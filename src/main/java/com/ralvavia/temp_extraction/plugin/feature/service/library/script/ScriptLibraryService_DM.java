/*
 * Keeps the DM's scripts as two parallel lists, the loaded scripts and their stored references,
 * which reload rebuilds and each add or delete changes together. Any change to the set or content
 * of scripts flags the script context for rebuild. Added scripts go into the validator's scope,
 * and deleted scripts' code is taken out of it. Updates and deletes find a script's reference by
 * identity first and by name second.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.script.StoredScriptReference;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DM's script library, kept in the DM's stored objects.
 */
public class ScriptLibraryService_DM extends AbstractScriptLibraryService {

    /**
     * Filled by reloadFromStorage, which the super constructor already calls; so no initializer.
     */
    private List<StoredScriptReference> references;

    public ScriptLibraryService_DM(DM dm) {
        super(dm);
    }

    private DM accessDM() {
        return (DM) app;
    }

    @Override
    public void syncLibWithCommonData() {
    }

    @Override
    public Script getScript(String name) {
        return scripts.stream().filter(script -> script.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Unreadable entries are skipped.
     */
    @Override
    public List<Script> reloadFromStorage() {
        if (references == null) {
            references = new ArrayList<>();
        }
        references.clear();
        scripts.clear();
        try {
            for (StoredScriptReference ref : accessDM().accessStoredScript()) {
                try {
                    scripts.add(ref.accessObject());
                    references.add(ref);
                } catch (IOException | XMLException e) {
                    lg.warn("Unreadable stored script", e);
                }
            }
        } catch (UserVisibleException e) {
            lg.warn(e.getMessage());
        }
        setScriptContextRebuildRequired(true);
        return scripts;
    }

    @Override
    public Script createInStorage() throws UserVisibleException {
        Script script = buildDefaultValidScript();
        addToStorage(script);
        return script;
    }

    /**
     * A script whose function name is taken gets a free name first.
     */
    @Override
    public void addToStorage(Script script) throws UserVisibleException {
        // A rename is only tried when the name is taken, and a false result aborts before anything
        // is stored.
        if (getScript(script.getName()) != null && !generateUnusedName(script)) {
            throw new UserVisibleException("No free name for script " + script.getName());
        }
        StoredScriptReference reference = new StoredScriptReference(script);
        // Stored with the DM before the lists change, so if this throws the lists are unchanged.
        accessDM().addStoredScript(reference);
        references.add(reference);
        scripts.add(script);
        validateAddToScope(script);
        setScriptContextRebuildRequired(true);
    }

    @Override
    public void updateInStorage(Script script) throws IOException, XMLException {
        // Thrown when neither the same object nor a stored script of the same name is found.
        StoredScriptReference reference = findReference(script);
        if (reference == null) {
            throw new IOException("Script is not stored: " + script.getName());
        }
        reference.assignObject(script);
        reference.setEncrypted(script.isEncrypted());
        reference.commit(false);
        setScriptContextRebuildRequired(true);
    }

    @Override
    public Script copyInStorage(Script script) throws UserVisibleException {
        Script copy = (Script) ObjectLibrary.deepCloneUsingSerialization(script);
        String oldName = copy.getName();
        if (!generateUnusedName(copy)) {
            throw new UserVisibleException("No free name for a copy of " + oldName);
        }
        // the function keeps its name in the code, so the copy declares its new one
        if (copy.getScript() != null) {
            // Rewrites every declaration of the old name. Pattern.quote and quoteReplacement keep
            // a $ in either name literal, since $ is valid in function names. For a script named
            // heal, "function heal (x)" becomes "function ", then the new name, then "(x)".
            copy.setScript(copy.getScript().replaceAll("function\\s+" + Pattern.quote(oldName) + "\\s*\\(",
                    Matcher.quoteReplacement("function " + copy.getName() + "(")));
        }
        // The copy starts disabled, unencrypted and editable, whatever flags the original had.
        copy.setEnabled(false);
        copy.setEncrypted(false);
        copy.setEditable(true);
        addToStorage(copy);
        return copy;
    }

    @Override
    public void deleteFromStorage(List<Script> toDelete) throws IOException, XMLException {
        List<StoredScriptReference> doomed = new ArrayList<>();
        for (Script script : toDelete) {
            StoredScriptReference reference = findReference(script);
            if (reference != null) {
                doomed.add(reference);
            }
            // Taken out of the validator's scope even when no stored reference was found.
            getValidator().removeFromScope(script.getScript());
        }
        accessDM().accessStoredObjManager().batchDeleteAndRemove(DM.StoredCategory.SCRIPT, doomed);
        references.removeAll(doomed);
        // Removing through a copy lets a caller pass the library's own script list.
        scripts.removeAll(new ArrayList<>(toDelete));
        setScriptContextRebuildRequired(true);
    }

    private StoredScriptReference findReference(Script script) throws IOException, XMLException {
        for (StoredScriptReference ref : references) {
            // Identity is tried first; the name match then serves other objects that stand for a
            // stored script.
            if (ref.accessObject() == script) {
                return ref;
            }
        }
        for (StoredScriptReference ref : references) {
            if (ref.accessObject().getName().equals(script.getName())) {
                return ref;
            }
        }
        return null;
    }
}
