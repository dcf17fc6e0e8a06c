/*
 * Loads script files from the res/scripts folder under the working directory and keeps each one
 * that passes validation, keyed by file name without extension. Each kept script's code is also
 * added to the validator's resource scope. A background thread watches the folder and applies
 * creates, updates and deletes to the same map. The synchronized methods and the
 * synchronized(this) blocks in the watcher callbacks share this object's lock, so buildContext
 * never sees a half-applied change.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import com.ralvavia.temp_extraction.plugin.feature.util.file.DirectoryChangesMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Handles loading of scripts from the resources folder
 * Also monitors the folder for updates and automatically updates
 */
public class ResScriptsService {

    private static final Logger lg = Logger.getLogger(ResScriptsService.class);

    private final ScriptCodeValidator validator;

    private String resPath = "";
    private Map<String, String> resScripts = new HashMap<>();

    public ResScriptsService(ScriptCodeValidator validator) {
        try {
            // On failure the path stays empty and only an error is logged, so loading and watching
            // still go on with that empty path.
            resPath = new File(".").getCanonicalPath() +
                    File.separator + "res" +
                    File.separator + "scripts";
        } catch (IOException e) {
            lg.error("Unable to load local scripts folder");
        }
        this.validator = validator;
        loadResScripts();
        initDirectoryMonitor();
    }

    /**
     * Joins the stored code with " \n" between entries; the order follows the HashMap, not the
     * file names.
     */
    public synchronized String buildContext(){
        return resScripts.values().stream()
                .collect(Collectors.joining(" \n"));
    }

    private void initDirectoryMonitor() {
        Path pathToWatch = FileSystems.getDefault().getPath(resPath);
        DirectoryChangesMonitor dirWatcher = new DirectoryChangesMonitor(pathToWatch);

        Function<Path, ?> functionCreateOrUpdate = (path) -> {
            try {
                // The watcher reports paths relative to the folder, so they are resolved against
                // resPath; the map key is the file name without its extension.
                String code = ScriptUtils.loadScript(Paths.get(resPath + File.separator + path.toString()));
                String name = FilenameUtils.removeExtension(path.getFileName().toString());
                // Code that fails validation is skipped, so an update that breaks a script leaves
                // its earlier code in the map.
                if (validator.validate(name, code).isEmpty()) {
                    synchronized (this) {
                        resScripts.put(name, code);
                        validator.addToResScope(code);
                    }
                }
            } catch (IOException e) {
                lg.error(e);
            }
            return null;
        };
        Function<Path, ?> removeFunction = (path) -> {
            String name = FilenameUtils.removeExtension(path.getFileName().toString());
            synchronized (this) {
                // Only code actually held in the map is removed from the validator scope; deleting
                // a file that never validated changes nothing.
                String removed = resScripts.remove(name);
                if (removed != null) {
                    validator.removeFromScope(removed);
                }
            }
            return null;
        };
        dirWatcher.setOnCreate(functionCreateOrUpdate);
        dirWatcher.setOnUpdate(functionCreateOrUpdate);
        dirWatcher.setOnDelete(removeFunction);

        Thread dirWatcherThread = new Thread(dirWatcher);
        dirWatcherThread.start();
    }

    public synchronized void loadResScripts() {
        try {
            // Clears the map but not the validator scope; revalidateLibrary clears the validator
            // before calling this.
            resScripts.clear();
            ScriptUtils.loadScriptsFromFolder(resPath)
                    .entrySet()
                    .stream()
                    .filter(entry -> validator.validate(entry.getKey(), entry.getValue()).isEmpty())
                    .forEach(entry -> {
                        resScripts.put(entry.getKey(), entry.getValue());
                        validator.addToResScope(entry.getValue());
                    });
        } catch (IOException e) {
            lg.error("Unable to load Scripts folder");
        }
    }
}
