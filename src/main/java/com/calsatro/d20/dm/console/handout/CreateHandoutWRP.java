/*
 * Builds a "Create Handout" dialog with three tabs (single file, several files, or a URL), each a
 * Mode that owns a name field and a location field. On OK, a background BlockerControl takes the
 * selected tab's Mode, checks its fields with commit(), turns its input into HandoutTemplates with
 * produce(), and then closes the dialog and hands the templates to a CreateHandoutsTask. File
 * modes read each file's bytes whole and set the handout type from the file extension. The URL
 * mode stores only the typed address. Errors are shown over the blocker and leave the dialog open
 * so the user can retry.
 */
package com.calsatro.d20.dm.console.handout;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.CreateHandoutsTask;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

final class CreateHandoutWRP extends D20OKCancelReadyPanel {
    /**
     * Shared key passed to both file-open dialogs, so the single-file and multi-file Browse
     * buttons use the same key.
     */
    private static final String PATH_KEY =
            CreateHandoutWRP.class.getName();

    private final DM _dm;
    /**
     * Passed unchanged to CreateHandoutsTask once templates have been produced.
     */
    private final BlockerView _successBlockable;
    /**
     * Wraps the tab pane and is used both as the blocking view for OK work and as the parent of
     * error dialogs, so it must be built before OK can be pressed.
     */
    private BlockerView _blocker;
    private JTabbedPane _tabs;

    CreateHandoutWRP(DM dm, BlockerView successBlockable) {
        _dm = dm;
        _successBlockable = successBlockable;
        setLayout(new BorderLayout());
        add(buildContent());
    }

    private JComponent buildContent() {
        // Tab order follows this array, and the first entry's name field gets initial focus.
        Mode[] modes = new Mode[]{
                new SingleFile(),
                new MultipleFile(),
                new SingleURL()
        };

        _tabs = D20LF.Spcl.tabs();
        for (Mode mode : modes) {
            _tabs.addTab(mode.peekName(), mode);
        }
        setInitialFocusComponent(modes[0]._textName);

        _blocker = D20LF.Spcl.blocker(_tabs);
        return _blocker;
    }

    @Override
    protected void recognizePressedOK() throws Exception {
        // Keeps a second OK press from starting another worker while one is running; the worker
        // turns OK back on in its finally block.
        setEnabled_OK(false);
        class OKLogic extends BlockerControl {
            OKLogic() {
                // The blocker shows "Creating Handout..." while work() runs on the thread started
                // just below.
                super(OKLogic.class.getName(), "Creating Handout...", CreateHandoutWRP.this._blocker, false);
                startThread();
            }

            @Override
            protected void work() {
                try {
                    // The cast holds because buildContent adds only Mode instances as tabs.
                    Mode mode = (Mode) _tabs.getSelectedComponent();
                    mode.commit();

                    List<HandoutTemplate> templates = mode.produce();

                    // The window is closed only after commit and produce both succeed, so any
                    // validation or read error leaves the user's input in place.
                    disposeWindow();
                    new CreateHandoutsTask(_dm, templates, _successBlockable);
                } catch (UserVisibleException uve) {
                    D20LF.Dlg.showError(_blocker, uve);
                } catch (Throwable t) {
                    D20LF.Dlg.showError(_blocker, "Unexpected exception creating Handout", t);
                } finally {
                    // Runs on success as well, after the window has already been disposed.
                    setEnabled_OK(true);
                }
            }
        }
        new OKLogic();
        // Called right after the worker starts, so OK processing does not go on past this point
        // while the background work is pending.
        haltOKRecognition();
    }

    @Override
    public String getTitle() {
        return "Create Handout";
    }

    private enum HandoutType {
        URL,
        File;
    }

    private abstract class Mode extends JComponent {
        Mode() {
            // The fields are created here, before buildView runs, because the buildView_* hooks
            // (including the override in AbstractFile) return these fields and the final fields
            // must be set first; subclass constructors run afterwards and can prefill them.
            int fontSize = 14;
            _textName = D20LF.T.field("", fontSize);
            _textLocation = D20LF.T.field("", fontSize, 40);

            setLayout(new BorderLayout());
            add(buildView(), BorderLayout.CENTER);
        }

        private JComponent buildView() {
            JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
            area.add(D20LF.Pnl.labeled(
                    new String[]{
                            "Name",
                            "Location"
                    },
                    new JComponent[]{
                            buildView_Name(),
                            buildView_Location()
                    }));

            area.setBorder(D20LF.Brdr.padded(4));
            return area;
        }

        protected JComponent buildView_Name() {
            return _textName;
        }

        protected JComponent buildView_Location() {
            return _textLocation;
        }

        abstract String peekName();

        abstract List<HandoutTemplate> produce() throws UserVisibleException;

        final void commit() throws UserVisibleException {
            String name = peekTextName();
            if (name.isEmpty()) {
                _blocker.setComponentRequestingFocus(_textName);
                throw new UserVisibleException("Please provide a name for this Handout");
            }

            String location = peekTextLocation();
            if (location.isEmpty()) {
                _blocker.setComponentRequestingFocus(_textLocation);
                // For the URL tab peekType returns "URL", giving "Please provide either a URL
                // location for this Handout".
                throw new UserVisibleException("Please provide either a " + peekType() + " location for this Handout");
            }
        }

        abstract String peekType();

        protected final String peekTextName() {
            return _textName.getText().trim();
        }

        protected final String peekTextLocation() {
            return _textLocation.getText().trim();
        }

        protected final JTextField _textName, _textLocation;
    }

    private abstract class AbstractFile extends Mode {
        abstract Action buildBrowseAction();

        @Override
        String peekType() {
            return "File";
        }

        @Override
        protected JComponent buildView_Location() {
            Action action = buildBrowseAction();
            JButton buttonBrowse = LAF.Button.common(action);

            JComponent area = LAF.Area.clear(new BorderLayout(2, 0));
            area.add(super.buildView_Location(), BorderLayout.CENTER);
            area.add(buttonBrowse, BorderLayout.EAST);
            return area;
        }

        /**
         * Reads the whole file into memory; the extension picks the handout type through
         * Console_HandoutLibrary and is also stored on the template. An IOException is turned into
         * a UserVisibleException so the caller can show it.
         */
        protected HandoutTemplate produceTemplate(String name, File file) throws UserVisibleException {
            HandoutTemplate template = new HandoutTemplate();
            template.setName(name);
            try {
                template.assignRawData(FileLibrary.getBytesFromSmallFile(file));
            } catch (IOException ioe) {
                throw new UserVisibleException("Failed to read file", ioe);
            }
            String extension = FileLibrary.getExtension(file);
            template.setType(Console_HandoutLibrary.getHandoutType(extension));
            template.setFilenameExtension(extension);
            return template;
        }

        protected void verifyFile(File file) throws UserVisibleException {
            // The directory test comes first so a chosen directory gets its own message; anything
            // else that is not a regular file is reported as not found.
            if (file.isDirectory())
                throw new UserVisibleException("You must choose a file not a directory");
            if (!file.isFile())
                throw new UserVisibleException("File not found: " + file.getAbsolutePath());
        }
    }

    private class SingleFile extends AbstractFile {

        @Override
        String peekName() {
            return "Single File";
        }

        @Override
        Action buildBrowseAction() {
            class BrowseAction extends AbstractAction {
                BrowseAction() {
                    super("Browse");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        File file = D20LF.Dlg.showFileOpen(_dm, _blocker, PATH_KEY, "Choose File", null);
                        // A cancelled dialog throws UserCancelledException and leaves the location
                        // field unchanged.
                        _textLocation.setText(file.getAbsolutePath());
                    } catch (UserCancelledException ex) {
                        // do nothing
                    }
                }
            }
            return new BrowseAction();
        }

        @Override
        List<HandoutTemplate> produce() throws UserVisibleException {
            // The path is the trimmed location text, which may be typed by hand as well as filled
            // in by Browse.
            File file = new File(peekTextLocation());
            verifyFile(file);

            return Collections.singletonList(produceTemplate(peekTextName(), file));
        }

    }

    private class MultipleFile extends AbstractFile {
        MultipleFile() {
            // The name comes from each file, so the name field is filled with a note and disabled;
            // this non-empty text is what lets commit() pass for this tab.
            _textName.setText("Based off filename (minus extension)");
            _textName.setEditable(false);
            _textName.setEnabled(false);
            _textLocation.setText("Press Browse button ->");

            _textLocation.setEnabled(false);
            _textLocation.setEnabled(false);

            _files = null;
        }

        @Override
        Action buildBrowseAction() {
            class BrowseAction extends AbstractAction {
                BrowseAction() {
                    super("Browse");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Each Browse press replaces the whole previous selection; null is counted
                        // as zero files, so 3 chosen files show "3 files chosen".
                        _files = D20LF.Dlg.showFileMultiOpen(_dm, _blocker, PATH_KEY, ".*", "Choose File");
                        int numFiles = (null != _files) ? _files.length : 0;
                        String text = Integer.toString(numFiles) + " files chosen";
                        _textLocation.setText(text);
                    } catch (UserCancelledException ex) {
                        // do nothing
                    }
                }
            }
            return new BrowseAction();
        }

        private File[] _files;

        @Override
        String peekName() {
            return "Multi File";
        }

        @Override
        List<HandoutTemplate> produce() throws UserVisibleException {
            // commit() cannot catch a missing selection here because the location field always
            // holds text, so the check is repeated on _files.
            if (null == _files || _files.length < 1)
                throw new UserVisibleException("Press Browse to choose files");

            List<HandoutTemplate> templates = new ArrayList<HandoutTemplate>(_files.length);

            for (File file : _files) {
                try {
                    verifyFile(file);
                    file.length();

                    // For "map.png" the name becomes the stripped form; if stripping leaves an
                    // empty string, the full file name is used instead.
                    String name = file.getName();
                    String filename = FileLibrary.snipExtension(name);
                    if (filename.isEmpty())
                        filename = file.getName();
                    HandoutTemplate template = produceTemplate(filename, file);
                    templates.add(template);
                } catch (UserVisibleException uve) {
                    // A failing file is reported and skipped, so with 5 files of which 2 fail, 3
                    // templates are returned; only when every file fails does the whole call
                    // throw.
                    D20LF.Dlg.showError(MultipleFile.this, uve);
                }

            }

            if (templates.isEmpty())
                throw new UserVisibleException("Failed to create any Handouts");
            return templates;
        }
    }


    private class SingleURL extends Mode {
        public SingleURL() {
            // Prefilled with a scheme, so the location is non-empty unless the user clears it.
            _textLocation.setText("http://");
        }

        @Override
        String peekName() {
            return "URL";
        }

        @Override
        String peekType() {
            return peekName();
        }

        @Override
        List<HandoutTemplate> produce() {
            // No network access or format check happens here; the trimmed text is stored as the
            // handout's URL as typed.
            HandoutTemplate template = new HandoutTemplate();
            template.setName(peekTextName());
            template.setType(HandoutTemplate.DataType.URL);
            template.assignURL(peekTextLocation());
            return Collections.singletonList(template);
        }
    }


}
