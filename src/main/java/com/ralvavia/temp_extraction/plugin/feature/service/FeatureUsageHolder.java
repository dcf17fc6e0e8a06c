/*
 * Keeps named feature usages, each a holding model of effects and usage, in a map. The map is read
 * from an XML file when the holder is built and rewritten whole on every save. Lookups read only
 * the in-memory map, and save is the one method that touches the file after construction.
 */
package com.ralvavia.temp_extraction.plugin.feature.service;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsageHoldingModel;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureUsageHolder {
    private static String tag = "";
    private Map<String, FeatureUsageHoldingModel> usages;

    public FeatureUsageHolder() {
        this.usages  = load();
    }

    /**
     * The path is relative, so java.io.File resolves it against the working directory. The static
     * tag is appended to the base name before the extension.
     */
    public static File declareItemCatalogFile() {
        return new File("user/feature_usages" + tag + ".dat");
    }

    /**
     * A missing file is logged at info and any other read failure at warning. Both cases fall back
     * to an empty map, so construction does not fail on a bad file.
     */
    private static Map<String, FeatureUsageHoldingModel> load() {
        File file = declareItemCatalogFile();
        try {
            return (Map<String, FeatureUsageHoldingModel>) XML.fromXML(file);
        } catch (FileNotFoundException fnfe) {
            LoggingManager.info(FeatureUsageHolder.class, "No saved effects file: " + file.getAbsolutePath());
        } catch (Exception e) {
            LoggingManager.warn(FeatureUsageHolder.class, "Unable to load effects", e);
        }
        return new HashMap<>();
    }

    /**
     * Writes the entire map and replaces the file's contents. Failures are logged and rethrown as
     * UserVisibleException carrying the cause's message.
     */
    private void saveToFile() throws UserVisibleException {
        try {
            XML.toXML(this.usages, declareItemCatalogFile());
        } catch (Exception e) {
            String msg = "Unable to save effects";
            LoggingManager.warn(FeatureUsageHolder.class, msg, e);
            throw new UserVisibleException(msg + ": " + e.getMessage(), e);
        }
    }

    public boolean containsName(String name) {
        return usages.containsKey(name);
    }

    /**
     * Returns the map's key set view, so it reflects later saves, and removing a name from it
     * removes that entry.
     */
    public Set<String> setOfExistingUsages() {
        return usages.keySet();
    }

    public FeatureUsageHoldingModel get(String name) {
        return usages.get(name);
    }

    /**
     * An existing usage with the same name is replaced. The map is updated before the write, so if
     * saving throws, the new entry stays in memory but not on disk.
     */
    public void save(String name, List<FeatureEffect> effects, FeatureUsage usage) throws UserVisibleException {
        usages.put(name, new FeatureUsageHoldingModel(name, effects, usage));
        saveToFile();
    }

}
