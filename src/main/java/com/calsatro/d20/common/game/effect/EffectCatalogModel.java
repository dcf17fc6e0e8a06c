/*
 * Keeps a name-keyed catalog of saved effects stored as XML in a file under user/ whose name
 * includes a shared static tag. load reads the catalog back, and falls back to an empty catalog
 * when the file is missing or unreadable. saveEffect and removeEffect change the catalog in memory
 * and then rewrite the whole file at once. A map holds the effects, while a parallel list keeps
 * their names sorted for display and array export.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EffectCatalogModel {
    private final Map<String, SavedEffectModel> _effects;
    /**
     * Mirrors the keys of _effects with no duplicates, and is re-sorted after each insert, so
     * arrays built from it come out in natural String order.
     */
    private final ArrayList<String> _names;

    @Deprecated
    public EffectCatalogModel() {
        _effects = new HashMap<>();
        _names = new ArrayList<>();
    }

    public static EffectCatalogModel load() {
        File file = declareItemCatalogFile();
        try {
            return (EffectCatalogModel) XML.fromXML(file);
        } catch (FileNotFoundException fnfe) {
            LoggingManager.info(EffectCatalogModel.class, "No saved effects file: " + file.getAbsolutePath());
        } catch (Exception e) {
            LoggingManager.warn(EffectCatalogModel.class, "Unable to load effects", e);
        }
        // Reached only after either failure has been logged, so a failed read gives an empty
        // catalog instead of an exception.
        return new EffectCatalogModel();
    }

    /**
     * Shared by every instance, and appended to the file name by declareItemCatalogFile, so tag
     * "2" gives user/effects2.dat; assign it before load or save so that both use the same file.
     */
    private static String _tag;

    public static void assignTag(String tag) {
        _tag = tag;
    }

    public void save()
            throws UserVisibleException {
        try {
            XML.toXML(this, declareItemCatalogFile());
        } catch (Exception e) {
            String msg = "Unable to save effects";
            LoggingManager.warn(EffectCatalogModel.class, msg, e);
            // The in-memory change made by saveEffect or removeEffect stays in place even when
            // this is thrown, because they update the catalog before calling save.
            throw new UserVisibleException(msg + ": " + e.getMessage(), e);
        }
    }

    public static File declareItemCatalogFile() {
        return new File("user/effects" + _tag + ".dat");
    }

    public boolean containsEffect(String itemName) {
        return _effects.containsKey(itemName);
    }

    public boolean containsEffect(SavedEffectModel template) {
        return containsEffect(template.getName());
    }

    private void putEffect(SavedEffectModel template) {
        String effectName = template.getName();

        // Only new names join the list, so saving an existing effect again replaces its template
        // without adding its name twice.
        if (!_effects.containsKey(effectName))
            _names.add(effectName);

        _effects.put(effectName, template);
    }

    public void saveEffect(SavedEffectModel template)
            throws UserVisibleException {
        putEffect(template);
        Collections.sort(_names);
        save();
    }

    public void removeEffect(String itemName)
            throws UserVisibleException {
        _names.remove(itemName);
        _effects.remove(itemName);
        save();
    }

    public SavedEffectModel accessEffect(String itemName) {
        return _effects.get(itemName);
    }

    public String[] accessNamesAsArray() {
        int numNames = _names.size();
        String[] names = new String[numNames];
        for (int i = 0; i < numNames; i++) {
            names[i] = _names.get(i);
        }
        return names;
    }

    @Deprecated
    public void setModel(SavedEffectModel[] effects) {
        // Merges into the existing entries rather than clearing them first; a later element with
        // the same name overwrites an earlier one.
        for (int i = 0; i < effects.length; i++) {
            SavedEffectModel effect = effects[i];
            putEffect(effect);
        }
        Collections.sort(_names);
    }

    @Deprecated
    public SavedEffectModel[] getModel() {
        // Walks _names, so the returned array follows the sorted name order.
        int numEffects = _names.size();
        SavedEffectModel[] effects = new SavedEffectModel[numEffects];
        for (int i = 0; i < numEffects; i++) {
            String effectName = _names.get(i);
            effects[i] = accessEffect(effectName);
        }
        return effects;
    }
}
