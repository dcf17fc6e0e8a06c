/*
 * Base for decisions that list, check and locate files carrying one extension in the user's
 * "portable" directory, with static helpers that remap image IDs on imported creatures and items.
 * Subclasses reach the app through accessApp until cleanup clears it, after which the path methods
 * cannot be used. The rewire helpers translate each non-zero image ID through an import wiring
 * table. An ID of 0 is left alone, and an ID the table does not know is reset to 0 and logged.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.CategoryImportEntities;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class DecisionVC_AbstractPortable extends DecisionVC {

    private AbstractApp _app;

    /**
     * Appended verbatim to names and stripped verbatim from file names, so it must include any
     * separator such as a dot.
     */
    private final String _extension;

    public DecisionVC_AbstractPortable(AbstractApp app, String title, String physicalExtension) {
        super(title);
        _app = app;
        _extension = physicalExtension;
    }

    @Override
    public void cleanup() {
        _app = null;
    }

    protected final AbstractApp accessApp() {
        return _app;
    }

    private String declarePath() {
        return _app.makeUserPath("portable");
    }

    private List resolveRelevantFiles() throws IOException {
        return FileLibrary.getDirectoryContent(new File(declarePath()), false, new PortableFilter());
    }

    /**
     * Returns the files' display names; with an extension of ".dat", the file "goblin.dat" yields
     * "goblin". The order follows the list returned by FileLibrary.
     */
    protected final String[] resolveRelevantNames() throws IOException {
        List files = resolveRelevantFiles();

        int numFiles = files.size();
        String[] names = new String[numFiles];
        for (int i = 0; i < numFiles; i++) {
            File file = (File) files.get(i);
            names[i] = removeExtension(file.getName());
        }

        return names;
    }

    protected final String accessExtension() {
        return _extension;
    }

    /**
     * A name that does not end with the extension is returned unchanged.
     */
    private String removeExtension(String filename) {
        if (filename.endsWith(_extension)) {
            return filename.substring(0, filename.length() - _extension.length());
        } else {
            return filename;
        }
    }

    /**
     * Only an existing regular file counts as taken; a directory with that name does not. The call
     * also creates the portable directory through resolveFile.
     */
    protected final boolean isNameTaken(String name) throws UserVisibleException, IOException {
        return resolveFile(name).isFile();
    }

    /**
     * The parent directory is created first, so callers can write the returned file directly. The
     * file itself is not created here.
     */
    protected final File resolveFile(String name) throws UserVisibleException, IOException {
        File parent = new File(declarePath());
        FileLibrary.ensurePathExists(parent);
        return new File(parent, name + _extension);
    }

    private class PortableFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.endsWith(_extension);
        }
    }

    /**
     * Entries that are not creatures in play are skipped. Each creature's template image is
     * remapped unless it is 0, and then the template's items are rewired.
     */
    public static void rewireCreatures(Collection creatures, CategoryImportEntities wiringCreatures, CategoryImportEntities wiringItems) {
        Iterator i = creatures.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof AbstractCreatureInPlay) {
                AbstractCreatureInPlay creature = (AbstractCreatureInPlay) obj;
                CreatureTemplate template = creature.getTemplate();
                try {
                    short imageID = template.getImageID();
                    if (0 != imageID)
                        template.setImageID(wiringCreatures.getNewIDFromOldID(imageID));

                    rewireItems(template.getItems().accessItems(), wiringItems);
                } catch (UnknownEntityException uee) {
                    template.setImageID((short) 0);
                    LoggingManager.severe(DecisionVC_AbstractPortable.class, "Failed to rewire CTR: " + creature, uee);
                }

            }
        }
    }

    /**
     * Entries that are items in play are unwrapped to their template; any other entry must already
     * be an ItemTemplate, or the cast fails.
     */
    public static void rewireItems(Collection items, CategoryImportEntities wiring) {
        Iterator i = items.iterator();
        while (i.hasNext()) {
            Object next = i.next();
            ItemTemplate template = null;
            if (next instanceof ItemInPlay) {
                template = ((ItemInPlay) next).accessItem();
            } else {
                template = (ItemTemplate) next;
            }

            try {
                short imageID = template.accessImageID();

                if (imageID != 0)
                    template.assignImageID(wiring.getNewIDFromOldID(imageID));

            } catch (UnknownEntityException uee) {
                // An unknown ID clears the image to 0 so the item does not point at a wrong image;
                // the loop continues with the next item.
                template.assignImageID((short) 0);
                LoggingManager.severe(DecisionVC_AbstractPortable.class, uee.getMessage());
                LoggingManager.severe(DecisionVC_AbstractPortable.class, "Failed to rewire ITEM: " + template, uee);
            }
        }
    }

}
