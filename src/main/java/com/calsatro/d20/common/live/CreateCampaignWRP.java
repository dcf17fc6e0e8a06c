/*
 * Collects a name, a template and a system reference for a new campaign, then builds the campaign
 * folder on a background thread. The template choices are the subfolders of res/campaignTemplates,
 * which LoadTemplatesLogic loads while OK stays disabled. Pressing OK validates the name, refuses
 * a folder that already exists and halts OK recognition. CreateCampaignLogic then creates the
 * folder tree, copies the template, opens the campaign and stores the chosen reference; only on
 * success does it resume OK, after which peekCampaign returns the campaign. The public static
 * helpers create missing resource files and unpack the marker and status archives.
 */
package com.calsatro.d20.common.live;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.srd.SRDChooser;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.options.CampaignOptions;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public final class CreateCampaignWRP extends MGOKCancelReadyPanel {
    private JTextField _textName;
    private JComboBox<String> _comboTemplates;

    private BlockerView _blocker;

    private CampaignBootstrap_DM _campaign = null;
    private SRDChooser _srdChooser;

    CreateCampaignWRP(List<SRDPlugin> srds) {
        setOpaque(false);
        setLayout(new BorderLayout());

        // buildContent assigns _textName, so it has to run before that field is named as the
        // initial focus component.
        add(buildContent(srds));

        setBackground(Color.BLACK);
        setInitialFocusComponent(this._textName);

        setHovering(true);
    }

    CampaignBootstrap_DM peekCampaign() {
        return (this._campaign);
    }

    private JComponent buildContent(List<SRDPlugin> srds) {
        this._textName = D20LF.T.field("", 20, 20);

        this._comboTemplates = D20LF.Spcl.combo();

        this._srdChooser = new SRDChooser(srds);
        this._srdChooser.setShowLabel(false);

        JComponent[] headers = LivePanel_Abstract.buildContent_Tints(new String[]{"Campaign Name", "Campaign Template", "System Reference"}, 20);
        JComponent[] contents = {this._textName, this._comboTemplates, this._srdChooser.buildView()};

        // OK stays disabled until the template loader finishes its work.
        setEnabled_OK(false);

        JComponent area = D20LF.Pnl.labeled(headers, contents, 0);
        area.setBorder(D20LF.Brdr.padded(8));

        // _blocker must be assigned before LoadTemplatesLogic is created, because its constructor
        // passes _blocker to the superclass and starts the thread at once.
        this._blocker = new BlockerView(area);

        // Nothing more than kicking off the loading thread
        new LoadTemplatesLogic();

        return this._blocker;
    }

    private static File defineCampaignTemplateFolder() {
        return new File("res/campaignTemplates");
    }

    private class LoadTemplatesLogic extends BlockerControl {
        LoadTemplatesLogic() {
            super(LoadTemplatesLogic.class, "Loading Templates...", _blocker);

            startThread();
        }

        @Override
        protected void work() {
            try {
                File file = defineCampaignTemplateFolder();

                List<File> folders = FileLibrary.getDirectorySubdirectories(file);

                final List<String> choices = new ArrayList<>();
                // "<None>" always sits at index 0, and resolveTemplateName reads index 0 as no
                // template.
                choices.add("<None>");
                for (File folder : folders) {
                    // The combo shows decoded folder names; copyTemplate encodes them again to
                    // find the folder.
                    choices.add(FileLibrary.decodeIllegalCharacters(folder.getName()));
                }

                SwingSafe.runLater(new SafeRunnable("LoadTemplatesLogic.work") {
                    @Override
                    protected void safeRun() {
                        _comboTemplates.setModel(new DefaultComboBoxModel<>(choices.toArray(new String[choices.size()])));

                        // Selects an entry named "default" in any letter case. The loop does not
                        // stop at a match, so with several matches the last one stays selected.
                        // With no match, the model keeps its first entry, "<None>", selected.
                        for (int i = 0; i < _comboTemplates.getItemCount(); i++)
                            if (_comboTemplates.getItemAt(i).equalsIgnoreCase("default"))
                                _comboTemplates.setSelectedIndex(i);
                    }
                });
            } catch (Exception e) {
                D20LF.Dlg.showError(CreateCampaignWRP.this, "Failed to load templates");
            }

            // This sits outside the try, so OK is enabled even after a failed load;
            // resolveTemplateName then returns null.
            CreateCampaignWRP.this.setEnabled_OK(true);
        }
    }

    @Override
    protected Component buildEnhancedWindowContent() {
        Component content = super.buildEnhancedWindowContent();

        content.setName("PopupDialog");

        return content;
    }

    // ********************************         Abstract Implementation         ********************************

    @Override
    public String getTitle() {
        return "Create Campaign";
    }

    @Override
    protected void recognizePressedOK() throws Exception {
        // Throws UserVisibleException for an empty name or the reserved prefix before any folder
        // is checked.
        String name = resolveName();

        String encoded = FileLibrary.encodeIllegalCharacters(name);
        File dir = new File(LivePanel_ManageCampaigns.defineCampaignFolder(), encoded);
        if (dir.exists()) {
            this._textName.requestFocus();
            D20LF.Dlg.showError(this, "The Campaign: " + name + " already exists. Please choose a different name.");
        } else {
            // Both buttons stay disabled until CreateCampaignLogic either fails, which re-enables
            // them, or succeeds and resumes OK recognition.
            setEnabled_OK(false);
            setEnabled_Cancel(false);

            // Create Campaign folder, resources and filesystem conventions that are mandatory and
            // allowed to be empty
            new CreateCampaignLogic(dir);
        }

        // Called on both branches, so OK never completes here; only CreateCampaignLogic's
        // resumeOKRecognition lets it finish.
        haltOKRecognition();
    }

    private String resolveName() throws UserVisibleException {
        // The trimmed name is what gets checked and returned, so "  Keep  " becomes "Keep".
        String name = this._textName.getText().trim();
        if (name.isEmpty()) {
            this._textName.requestFocus();

            throw new UserVisibleException("Please enter a name for your Campaign");
        }

        /*
         * Campaign might inadvertently looks like a beta backup without this
         */
        if (name.startsWith("BetaBackup_")) {
            this._textName.requestFocus();

            throw new UserVisibleException("Campaign name may not begin with: BetaBackup_");
        }

        return (name);
    }

    private String resolveTemplateName() {
        // Index -1 (an empty list) and index 0 ("<None>") both mean no template.
        if (this._comboTemplates.getSelectedIndex() <= 0)
            return null;
        else
            return this._comboTemplates.getSelectedItem().toString();
    }

    // ********************************         Create Campaign Logic         ********************************

    private class CreateCampaignLogic extends BlockerControl {
        private final File _dir;

        private CreateCampaignLogic(File dir) {
            super(CreateCampaignLogic.class.getName(), "Creating Campaign...", _blocker, false);

            this._dir = dir;

            startThread();
        }

        @Override
        protected void work() {
            MinPause paws = MinPause.quick();

            try {
                // A failure here leaves nothing to clean up, so only the buttons are re-enabled
                // and the thread returns without resuming OK.
                makeDir(this._dir);
            } catch (Exception e) {
                D20LF.Dlg.showError(CreateCampaignWRP.this, new UserVisibleException("Failed to create Campaign directory: " + this._dir.getAbsolutePath(), e));

                setEnabled_OK(true);
                setEnabled_Cancel(true);

                return;
            }

            try {
                makeRes();
                makeStored();
            } catch (Exception e) {
                D20LF.Dlg.showError(CreateCampaignWRP.this, new UserVisibleException("Failed to populate Campaign directory: " + this._dir.getAbsolutePath(), e));

                // Failed to build folder properly. Be sure to kill it before giving up
                boolean success = FileLibrary.deleteEntireTree(this._dir);
                // If the partial tree cannot be removed, the failure is logged as severe, and the
                // next OK with the same name will be refused because the folder exists.
                if (!success)
                    LoggingManager.severe(CreateCampaignLogic.class, "Failed to delete: " + this._dir.getAbsolutePath());

                setEnabled_OK(true);
                setEnabled_Cancel(true);

                return;
            }

            // The 'Create Campaign' folder and it's filesystem is now prepared and it is as good
            // as a manually created folder. We can now recognize it's creation.
            LivePanel_BetaBackup.recognizeCampaignCreated(this._dir);

            paws.conclude();

            // A failed copy is reported inside copyTemplate and does not stop creation, so the
            // campaign still opens without the template.
            String templateName = resolveTemplateName();
            if (null != templateName && !templateName.isEmpty()) {
                copyTemplate(templateName);
            }

            // Bring this Campaign fully online so that it is ready when this thread steps aside
            CreateCampaignWRP.this._campaign = new CampaignBootstrap_DM(this._dir);
            // The options are written only after the bootstrap exists, because CampaignOptions
            // loads and saves through it.
            updateCampaignOptions(CreateCampaignWRP.this._campaign);

            // Reached only on success; it lets the halted OK press complete so the caller can read
            // peekCampaign.
            resumeOKRecognition();
        }

        private void updateCampaignOptions(CampaignBootstrap_DM campaign) {
            String srd = _srdChooser.peekSelectedSRD();
            // With no reference selected, the options are neither loaded nor changed.
            if (null == srd)
                return;

            try {
                CampaignOptions options = CampaignOptions.load(campaign);
                options.setSRD(srd);
                options.save(campaign);
            } catch (UserVisibleException uve) {
                // A save failure is shown on the blocker, but creation still goes on to
                // resumeOKRecognition.
                D20LF.Dlg.showError(_blocker, "Failed to update Campaign Options", uve);
            }
        }

        private void copyTemplate(String templateName) {
            MinPause paws = MinPause.quick();

            _blocker.updateMessage("Copying Campaign Template...");

            String encoded = FileLibrary.encodeIllegalCharacters(templateName);
            File source = new File(CreateCampaignWRP.defineCampaignTemplateFolder(), encoded);

            try {
                // The template is copied into the campaign folder after the default tree already
                // exists there.
                FileLibrary.copyDirectory(source, this._dir, true);

                paws.conclude();
            } catch (Exception e) {
                D20LF.Dlg.showError(CreateCampaignWRP.this, "There was a problem copying the Template", e);
            }
        }

        // ********************************         Helpers         ********************************

        private void makeRes() throws IOException {
            createMissingResFiles(this._dir);
        }

        private void makeStored() throws IOException {
            File dirStored = new File(this._dir, "stored");
            makeDir(dirStored);

            File fileVersion = new File(dirStored, "version.dat");
            // version.dat holds the D20.VERSION bytes in the platform default charset.
            FileLibrary.writeDataToFile(D20.VERSION.getBytes(), fileVersion);
        }
    }

    // ********************************         Static Helpers         ********************************

    private static void makeDir(File path) throws IOException {
        // In order to reliably create that Path we need to create a stub file
        FileLibrary.ensurePathExists(new File(path, "touch"));
    }

    private static void makeFile(final File dir, final String name) throws IOException {
        File file = new File(dir, name);
        // An existing file is left untouched, so rerunning never empties a file that already holds
        // data.
        if (file.isFile())
            return;

        // createNewFile returns false when something else, such as a folder, already has this
        // name; the isFile check above has already ruled out a plain file.
        if (!file.createNewFile())
            throw new IOException("Failed to create file: " + file.getAbsolutePath());
    }

    /**
     * Creates the res tree and the ManuallySpecified rule files; makeFile creates each file only
     * when it is missing.
     */
    public static void createMissingResFiles(final File dir) throws IOException {
        File dirRes = new File(dir, "res");
        makeDir(dirRes);

        // "res\CTR
        makeDir(new File(dirRes, "CTR"));

        // "res\FLR
        makeDir(new File(dirRes, "FLR"));

        // "res\ITEM
        makeDir(new File(dirRes, "ITEM"));

        // "res\MARKERS
        File markers = new File(dirRes, "MARKERS");
        makeDir(markers);

        // "res\LIGHTS
        File lights = new File(dirRes, "LIGHTS");
        makeDir(lights);

        // "res\STATUS
        File statuses = new File(dirRes, "STATUS");
        makeDir(statuses);

        // "res\ManuallySpecified
        File dirRules = new File(dirRes, "ManuallySpecified");
        makeDir(dirRules);

        // "res\ManuallySpecified\*.txt files".
        makeFile(dirRules, "skills.txt");
        makeFile(dirRules, "classes.txt");
        makeFile(dirRules, "feats.txt");
        makeFile(dirRules, "spells.txt");
        makeFile(dirRules, "stats.zip");

        // A markers.zip already present is unpacked into MARKERS with delete false, so both the
        // archive and the folder's current files are kept. A missing one gets an empty placeholder
        // instead.
        if (checkFileExists(dirRules, "markers.zip")) {
            moveArchivesFromManuallySpecified(dirRules, markers, "markers.zip", false);
        } else {
            makeFile(dirRules, "markers.zip");
        }

        if (checkFileExists(dirRules, "status.zip")) {
            moveArchivesFromManuallySpecified(dirRules, statuses, "status.zip", false);
        } else {
            makeFile(dirRules, "status.zip");
        }
    }

    private static boolean checkFileExists(final File dir, final String fileName) {
        File file = new File(dir, fileName);
        return file.isFile();
    }

    public static void moveArchivesFromManuallySpecified(File dirRules, File dirRes, String fileName, boolean delete) throws IOException {
        File source = new File(dirRules, fileName);
        File destination = dirRes;
        List<String> resourceDirectoryFileNames;

        // Zero length covers both an empty placeholder and a missing archive, since File.length
        // returns 0 for a file that does not exist; in both cases nothing is unpacked.
        if (source.length() == 0) return;

        // The listing is copied into a mutable list so names can be removed from it. The
        // destination must be an existing folder.
        resourceDirectoryFileNames = new ArrayList<>(Arrays.asList(destination.list()));

        // Handle conditions where the dat files are present, establishing a baseline list of
        // zipped file names that would be expected.
        if (!resourceDirectoryFileNames.isEmpty()) {
            // Remove the dat files so that resource lists can be compared.
            resourceDirectoryFileNames.remove("categoryMetaData.dat");
            resourceDirectoryFileNames.remove("manifest.dat");
            resourceDirectoryFileNames.remove("cryptOwners.dat");
            // Remove MacOS specific dat/file from resource list.
            resourceDirectoryFileNames.remove(".DS_Store");


            try (ZipFile zipFile = new ZipFile(source.getPath())) {
                List<String> zippedFileNames = new ArrayList<>();
                zipFile.stream()
                        .map(ZipEntry::getName)
                        .forEach(zippedFileNames::add);
                // What remains are files in the destination that the archive does not hold, and
                // any one of them forces delete to false. For example, if the destination holds
                // manifest.dat, a.png and b.png and the archive holds a.png, b.png remains and
                // delete becomes false.
                resourceDirectoryFileNames.removeAll(zippedFileNames);
                if (!resourceDirectoryFileNames.isEmpty()) delete = false;
            } catch (Exception exception) {
                // An unreadable archive only prints a message and leaves delete as it was passed
                // in; the extraction below then reads the same file again.
                System.out.println("didn't process zip.");
            }
        }

        try {
            // With delete still true, the destination is emptied before extraction and the archive
            // is removed afterward.
            if (delete) FileLibrary.deleteTreeContentsOrThrow(destination);
            FileLibrary.ZipUtil.extractAllFilesFromArchive(source, destination);
            if (delete) {
                System.out.println("Delete " + source.toString());
                FileLibrary.deleteOrThrow(source);
            }
            // Recreates an empty archive of the same name after a delete, so the placeholder in
            // ManuallySpecified still exists; without a delete, the archive is left as it is.
            makeFile(dirRules, fileName);
        } catch (IOException exception) {
            throw new IOException("Failed to copy file: " + source.getAbsolutePath());
        }
    }
}
