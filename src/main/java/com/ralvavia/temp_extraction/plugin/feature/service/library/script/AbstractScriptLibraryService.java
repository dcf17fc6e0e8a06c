/*
 * Manages the in-memory script library: each script is validated, valid code is added to the
 * validator's library scope, and invalid scripts are disabled. The script context is one string
 * made of every enabled script's code followed by the resource-folder scripts from
 * ResScriptsService. It is rebuilt on every accessScriptContext call. The constructor order
 * matters: the validator must exist before scripts are loaded and revalidated, and
 * ResScriptsService is given that same validator so resource scripts land in the same scope.
 * Storage operations are left to subclasses.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class AbstractScriptLibraryService extends CommonRulesLibrary<Script> {

    protected static final Logger lg = Logger.getLogger(AbstractScriptLibraryService.class);

    private final ScriptCodeValidator validator;
    private final ResScriptsService resScriptsService;
    protected List<Script> scripts = new ArrayList<>();
    private String scriptContext = "";
    /**
     * Changed only through its setter here; rebuildScriptContext resets it to false after a full
     * rebuild.
     */
    private boolean scriptContextRebuildRequired = false;


    public AbstractScriptLibraryService(AbstractApp app) {
        super(app);
        validator = new ScriptCodeValidator();
        // Runs before any subclass constructor body or field initializer, so an implementation
        // must not rely on its own fields here; the scripts field is already an empty list at this
        // point.
        reloadFromStorage();
        revalidateScripts();
        resScriptsService = new ResScriptsService(validator);
        rebuildScriptContext();
    }

    public boolean isScriptContextRebuildRequired() {
        return scriptContextRebuildRequired;
    }

    public void setScriptContextRebuildRequired(boolean scriptContextRebuildRequired) {
        this.scriptContextRebuildRequired = scriptContextRebuildRequired;
    }

    /**
     * Appends a counter to the original name, never to an earlier attempt, so "newScript" becomes
     * "newScript2", then "newScript3", up to "newScript1000". After those 999 clashes it returns
     * false and leaves the last attempt as the name.
     */
    protected boolean generateUnusedName(Script script) {
        String name = script.getName();
        int tries = 1;
        while (tries++ < 1000) {
            script.setName(name + tries);
            if (!scripts.stream().anyMatch(other -> other.getName().equals(script.getName()))) {
                return true;
            }
        }
        return false;
    }

    public ScriptCodeValidator getValidator() {
        return validator;
    }

    @Deprecated
    public String getScriptContext() {
        return scriptContext;
    }

    public void setScriptContext(String scriptContext) {
        this.scriptContext = scriptContext;
    }

    /**
     * Rebuilds on every call regardless of scriptContextRebuildRequired, so the result reflects
     * the current enabled scripts and resource files.
     */
    public String accessScriptContext() {
        rebuildScriptContext();
        return scriptContext;
    }

    public List<Script> getScripts() {
        return scripts;
    }

    public void setScripts(List<Script> scripts) {
        this.scripts = scripts;
    }

    @Override
    public abstract void syncLibWithCommonData();

    public abstract Script getScript(String name);

    @Override
    public abstract Script createInStorage() throws UserVisibleException;

    @Override
    public abstract List<Script> reloadFromStorage();

    @Override
    public abstract void addToStorage(Script rule) throws UserVisibleException;

    @Override
    public abstract void deleteFromStorage(List<Script> scripts) throws IOException, XMLException;

    @Override
    public abstract void updateInStorage(Script updatedScript) throws IOException, XMLException;

    @Override
    public abstract Script copyInStorage(Script toCopy) throws UserVisibleException;


    /**
     * A signature is the name plus "()", so a script named heal gives "heal()"; the set drops
     * duplicate names.
     */
    public Set<String> getEnabledScriptSignatures() {
        return getScripts().stream()
                .filter(Script::isEnabled)
                .map(script -> script.getName() + "()")
                .collect(Collectors.toSet());
    }

    public Script buildDefaultValidScript() {
        Script script = buildDefaultScript();
        // Template code is filled in only if a free name was found; otherwise the script keeps its
        // empty code.
        if (generateUnusedName(script)) {
            script.setScript(generateTemplateScript(script.getName()));
        }
        return script;
    }

    public Script buildDefaultScript() {
        Script script = new Script();
        script.setName("newScript");
        script.setProduct("product");
        script.setSource("source");
        script.setScript("");
        return script;
    }

    /**
     * A failed validation also disables the script, while a passing one keeps its enabled flag as
     * it was; only passing code is added to the validator's library scope.
     */
    public boolean validateAddToScope(Script script) {
        boolean valid = validate(script);
        if (valid) {
            validator.addToLibScope(script.getScript());
        } else {
            script.setEnabled(false);
        }
        script.setValid(valid);
        return valid;
    }


    public boolean validate(Script script) {
        return validator.validate(script.getName(), script.getScript()).isEmpty();
    }

    /**
     * Returns the validator's error map directly; validate treats an empty map as success.
     */
    public Map<Integer, String> validateGetErrors(Script script) {
        return validator.validate(script.getName(), script.getScript());
    }

    public void revalidateLibrary() {
        // revalidateScripts clears the whole validator, so the resource scripts must be reloaded
        // afterwards to put them back into scope.
        revalidateScripts();
        resScriptsService.loadResScripts();
    }

    private void revalidateScripts() {
        validator.clear();
        scripts.forEach(this::validateAddToScope);
    }

    public String generateTemplateScript(String name) {
        return "function " + name + "(){ \n" +
                "    // test for the existence of one or more targets \n" +
                "    if (targets.length !== 0) {\n" +
                "        // logic to perform on targets belongs here \n" +
                "        print('Hello World!');\n" +
                "    }\n" +
                "    // always return a number as Features/Spells evaluate Scripts as part of dice/math on a values node\n" +
                "    return 0; \n" +
                "}";
    }

    protected void rebuildScriptContext() {
        // Cleared first so that, while resScriptsService is still null before the constructor
        // assigns it, the context stays empty and the rebuild flag keeps its value.
        scriptContext = "";
        StringBuilder contextBuilder = new StringBuilder();
        getAllEnabled().forEach(script -> contextBuilder.append(script.getScript() + "\n"));
        if (resScriptsService == null)
            return;
        contextBuilder.append(resScriptsService.buildContext());
        scriptContext = contextBuilder.toString();
        scriptContextRebuildRequired = false;
    }

    public List<Script> getAllEnabled() {
        return getScripts().stream().filter(LibraryObject::isEnabled).collect(Collectors.toList());
    }

    @Override
    public List<Script> findSame(Script script) {
        return getScripts().stream()
                .filter(sc -> sc.same(script))
                .collect(Collectors.toList());
    }


    @Override
    public void exportToDirectory(Script script, File location) throws UserVisibleException {
        String regex = "[^a-zA-Z0-9.-]";
        String fn = script.getName().replaceAll(regex, "_");
        File file = new File(location.getAbsoluteFile() + File.separator + fn + ".xml");
        exportToXML(script, file);
    }


    @Override
    public void exportToXML(Script t, File location) throws UserVisibleException {
        // Unlike pools and triggers, a locked script is not refused: its encrypted flag is cleared
        // on the passed object itself, so the caller's script stays unlocked after the export.
        if (!D20.ALLOW_EXPORT && t.isEncrypted()) { //encrypted SCRIPT
            // locked scripts are exported without encryption
            t.setEncrypted(false);
        }

        super.exportToXML(t, location); //use regular method
    }
}
