package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads library entries out of a content ball and puts imported entries into a library.
 */
public class ImportLibraryObjectService {
    private static final Logger lg = Logger.getLogger(ImportLibraryObjectService.class);

    /**
     * Stores the entries by the import type: added beside existing ones (then disabled if an
     * equal entry is enabled), replacing them, or skipped when the library has them already.
     */
    @SuppressWarnings("unchecked")
    public static void importObjects(CommonRulesLibrary library, List<LibraryObject> objects, ImportTypes type)
            throws IOException, XMLException, UserVisibleException {
        if (library == null || objects == null || objects.isEmpty()) {
            return;
        }
        for (LibraryObject object : objects) {
            List<LibraryObject> same = new ArrayList<>(library.findSame(object));
            switch (type) {
                case SKIP_EXISTING:
                    if (!same.isEmpty()) {
                        continue;
                    }
                    break;
                case MERGE_ALL:
                    if (!same.isEmpty()) {
                        boolean enabled = same.stream().anyMatch(LibraryObject::isEnabled);
                        library.deleteFromStorage(same);
                        object.setEnabled(enabled || object.isEnabled());
                    }
                    break;
                case ADD_AS_NEW:
                default:
                    if (same.stream().anyMatch(LibraryObject::isEnabled)) {
                        object.setEnabled(false);
                    }
                    break;
            }
            library.addToStorage(object);
        }
        library.refreshAfterStorageChanged();
    }

    /**
     * Keys of the ball's files that belong to the category (their key starts with it).
     */
    public static List<String> getRelevantKeys(String category, GlavBall ball) {
        List<String> keys = new ArrayList<>();
        for (String key : ball.getFileKeys()) {
            if (key.startsWith(category)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * The library entries stored in the ball under the category with the given file extension.
     * Entries of a locked (encrypted) ball stay locked. Files that are not entries are skipped.
     */
    public static List<LibraryObject> extractLibraryObjectsFromBall(GlavBall ball, boolean encrypted, String category, String extension)
            throws UserVisibleException {
        List<LibraryObject> objects = new ArrayList<>();
        for (String key : getRelevantKeys(category, ball)) {
            if (!key.endsWith(extension)) {
                continue;
            }
            try {
                Object read = XML.fromXML(ball.unpackToMemory(key));
                if (read instanceof LibraryObject) {
                    LibraryObject object = (LibraryObject) read;
                    if (encrypted) {
                        object.setEncrypted(true);
                    }
                    objects.add(object);
                } else {
                    lg.warn("Not a library entry: " + key);
                }
            } catch (IOException | XMLException e) {
                throw new UserVisibleException("Failed to read " + key + " from the content: " + e.getMessage());
            }
        }
        return objects;
    }
}
