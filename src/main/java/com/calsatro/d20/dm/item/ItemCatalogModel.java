/*
 * Holds a set of item templates and moves it to and from a text file with one encoded item per
 * line. load reads the file line by line, decodes each line through ItemTemplate.decode and adds
 * the result. save sorts a copy of the items and writes their encoded forms. Any failure in load
 * or save is logged and rethrown as a UserVisibleException.
 */
package com.calsatro.d20.dm.item;

import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.util.IdentityHashSet;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ItemCatalogModel {
    /**
     * Backing set for the catalog; every mutator below works on it directly, and accessItems
     * exposes it read-only.
     */
    private final IdentityHashSet _items = new IdentityHashSet();

    public Set<ItemTemplate> accessItems() {
        // An unmodifiable view, so later adds and removals show through it, but callers cannot
        // change the set through it.
        return Collections.unmodifiableSet(_items);
    }

    public void addItem(ItemTemplate item) {
        _items.add(item);
    }

    public void addItems(List<ItemTemplate> items) {
        _items.addAll(items);
    }

    public void assignItems(List<ItemTemplate> items) {
        // Clearing first makes this a full replacement, so items not in the new list are dropped.
        _items.clear();
        _items.addAll(items);
    }

    public void removeItem(ItemTemplate item) {
        boolean removed = _items.remove(item);
        // An item that is absent is logged rather than thrown, so the caller carries on.
        if (!removed)
            LoggingManager.severe(ItemCatalogModel.class, "Failed to remove item not in _items: " + item);
    }

    public final ItemTemplate[] asArray() {
        // The zero-length array only fixes the element type; toArray allocates one of the right
        // size.
        return (ItemTemplate[]) _items.toArray(new ItemTemplate[0]);
    }

    public static ItemCatalogModel load(File file) throws UserVisibleException {
        ItemCatalogModel items = new ItemCatalogModel();
        // A path that is not a regular file, such as a missing one, gives an empty catalog instead
        // of an error.
        if (file.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    ItemTemplate item = ItemTemplate.decode(line);
                    items.addItem(item);
                }
            } catch (Exception e) {
                String msg = "Failed to load ItemCatalogModel";
                LoggingManager.warn(ItemCatalogModel.class, msg, e);
                // Any failure, including a line that decode rejects, discards the partly filled
                // model; the caller sees only this generic message, and the cause goes to the log.
                throw new UserVisibleException(msg);
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        LoggingManager.warn(ItemCatalogModel.class, "Failed to close reader", ioe);
                    }
            }
        }
        return items;
    }

    public static void save(ItemCatalogModel model, File file) throws UserVisibleException {
        FileWriter writer = null;
        try {
            FileLibrary.ensurePathExists(file);
            writer = new FileWriter(file);
            ArrayList items = new ArrayList(model.accessItems());
            // Sorting relies on the natural ordering of the elements; a ClassCastException here is
            // caught below just like an I/O failure.
            Collections.sort(items);
            Iterator i = items.iterator();
            while (i.hasNext()) {
                ItemTemplate item = (ItemTemplate) i.next();
                writer.write(item.encode());
                // The separator goes only between items, so three items give two CRLFs and no
                // trailing newline, and an empty catalog writes an empty file.
                if (i.hasNext())
                    writer.write("\r\n");
            }
            writer.close();
        } catch (Exception e) {
            String msg = "Failed to save ItemCatalogModel";
            LoggingManager.warn(ItemCatalogModel.class, msg, e);
            throw new UserVisibleException(msg + ": " + e.getMessage());
        } finally {
            // Covers the paths where an exception skipped the close inside the try block.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException ioe) {
                    LoggingManager.warn(ItemCatalogModel.class, "Failed to close writer", ioe);
                }
        }
    }
}
