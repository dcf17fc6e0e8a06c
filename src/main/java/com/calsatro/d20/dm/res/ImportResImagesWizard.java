/*
 * Runs the wizard that imports image files into one category folder of the campaign's RES
 * directory. Its only first page is ChooseImageItemsPage, which stores the chosen destination and
 * files here through pokeCommitPackage. commitWizard and peekDestination then delegate to that
 * stored package, so both rely on that page's processNext having run first.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ImportResImagesWizard extends AbstractImagesWizard {

    private static final Logger lg = Logger.getLogger(ImportResImagesWizard.class);

    /**
     * Folder names below the root that the first page preselects in its tree; the shorter
     * constructor passes an empty list, which leaves the root selected.
     */
    final List<String> _initialPath;

    private ResImagesToImport _commitPackage;

    public ImportResImagesWizard(DM dm, String category) {
        this(dm, category, new LinkedList<String>());
    }

    public ImportResImagesWizard(DM dm, String category, List<String> initialPath) {
        super(dm, category);

        this._initialPath = initialPath;

        // _initialPath is assigned before this call so that content built from here can read it.
        establishContent();
    }

    void pokeCommitPackage(ResImagesToImport toImport) {
        this._commitPackage = toImport;
    }

    /**
     * Computed again on each call as the category subfolder of the campaign's RES directory, for
     * example RES/portraits for the category "portraits".
     */
    File defineDestination() {
        return new File(this._dm.accessCampaignConcrete().getRES().getAbsolutePath(), this._category);
    }

    @Override
    protected WizardPage buildFirstPage() {
        return new ChooseImageItemsPage(this);
    }

    @Override
    protected String commitMsg() {
        return "Importing images...";
    }

    @Override
    protected void commitWizard() throws UserVisibleException, UserCancelledException {
        this._commitPackage.importImages(this);
    }

    @Override
    public String getTitle() {
        return "Import " + ImageProvider.Categories.describe(_category) + " Images";
    }

    /**
     * Lists the files in dir with a valid RES extension, followed by its subdirectories.
     */
    static List<File> getDirectoryContent(File dir) {
        List<File> files = new ArrayList<File>(
                FileLibrary.getDirectoryContent(dir, false, new ValidRESExtensionFilenameFilter()));

        // Subdirectories are appended after the matching files and are not passed through the
        // extension filter.
        files.addAll(FileLibrary.getDirectorySubdirectories(dir));

        return files;
    }

    public String peekDestination() {
        return this._commitPackage.peekDestination();
    }

}
