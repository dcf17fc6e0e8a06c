package com.ralvavia.temp_extraction.feature.library.ui.fx.util;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Exports library entries to XML files the user picks: one entry to a file of its own name, more
 * entries each to a file named after it in a chosen folder.
 */
public class ToFileExporter<T extends LibraryObject> {

    private final Window owner;
    private final CommonRulesLibrary<T> library;

    public ToFileExporter(Window owner, CommonRulesLibrary<T> library) {
        this.owner = owner;
        this.library = library;
    }

    /**
     * Does nothing when the user cancels the chooser. A locked entry stops the export with the
     * library's message.
     */
    public void runExport(List<T> selected) throws UserVisibleException {
        List<T> toExport = new ArrayList<>(selected);
        if (toExport.isEmpty()) {
            return;
        }
        if (toExport.size() == 1) {
            T object = toExport.get(0);
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Export " + object.getName());
            chooser.setInitialFileName(object.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".xml");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "*.xml"));
            File file = chooser.showSaveDialog(owner);
            if (file != null) {
                library.exportToXML(object, file);
            }
            return;
        }
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Export " + toExport.size() + " entries to folder");
        File folder = chooser.showDialog(owner);
        if (folder == null) {
            return;
        }
        for (T object : toExport) {
            library.exportToDirectory(object, folder);
        }
    }
}
