/*
 * Provides the first step of map creation, where the user picks a source: an image file, an image
 * on the clipboard, or an empty map of a typed width and height. Each source is an action that
 * first captures input and then commits; a UserVisibleException during capture shows an error
 * dialog and skips the commit. Image sources store the pixels-per-square value, load the image
 * inside a BlockerControl that is started from its own constructor, and pass the image and that
 * value to enterModeConfigureMap. The empty source stores the unit dimensions and enters the same
 * mode with nulls. A further button closes this window and opens the older CreateMapWRP dialog.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class MapTypeArea extends JComponent {

    private final CreateMapReduxWRP _wrp;

    private final DimensionVC _vcDim;

    private final JTextField _textPPS;

    MapTypeArea(CreateMapReduxWRP wrp) {
        this._wrp = wrp;

        // The array order sets the button rows: file in row 1, clipboard in row 2, empty map in
        // row 3.
        Action[] actions = new Action[]{new FileMapAction(), new ClipboardMapAction(), new EmptyMapAction()};


        JComponent area = LAF.Area.clear(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 2, 2);

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        {
            area.add(LAF.Label.left("Choose the Map Source:"), c);
        }

        c.gridwidth = 1;
        {
            for (int i = 0; i < actions.length; i++) {
                Action a = actions[i];

                c.gridy = i + 1;
                JButton button = LAF.Button.commonHuge(a);
                area.add(button, c);
            }
        }


        // Prefilled with the definition's current pixels per cell; read again only when an image
        // action captures input.
        this._textPPS = D20LF.T.fieldNonNegInt(Integer.toString(wrp._def.getPixelsPerCell()), 18);

        JComponent areaPPS = Box.createHorizontalBox();
        // The "}" label sits in column 1 spanning rows 1 and 2, so it brackets the two image
        // buttons to its left.
        areaPPS.add(LAF.Label.left("} Pixels / Square"));
        areaPPS.add(Box.createHorizontalStrut(6));
        areaPPS.add(_textPPS);

        c.gridx = 1;
        c.gridy = 1;
        // The height of 2 is reset to 1 below before the dimension row is added.
        c.gridheight = 2;
        area.add(areaPPS, c);


        this._vcDim = new DimensionVC(wrp._def);
        JComponent areaDim = Box.createHorizontalBox();
        // The dimension editor in row 3 sits beside the Empty Map button, so its values apply only
        // to that source.
        areaDim.add(LAF.Label.left("- "));
        areaDim.add(this._vcDim.buildView());

        // Needs _vcDim, so it must follow its construction.
        createEmptyMapShortcut();


        c.gridy = 3;
        c.gridheight = 1;
        area.add(areaDim, c);


        c.gridx = 0;
        c.gridy = 4;
        area.add(LAF.Label.common(" "), c);


        JButton buttonTemp = LAF.Button.commonHuge(new AbstractAction("Old Map Creation") {
            public void actionPerformed(ActionEvent e) {
                // The current window is disposed before the old dialog is shown on the console
                // frame.
                MapTypeArea.this._wrp.disposeWindow();


                CreateMapWRP oldWRP = new CreateMapWRP(MapTypeArea.this._wrp._dm);
                oldWRP.showDialog(MapTypeArea.this._wrp._dm.accessFrame());
            }
        });

        c.gridy = 5;
        area.add(buttonTemp, c);
        c.gridx = 1;
        area.add(LAF.Label.left(" (Temporary Access)"), c);


        setLayout(new BorderLayout(0, 16));
        add(area, BorderLayout.CENTER);
    }

    private void createEmptyMapShortcut() {
        // A text field fires its action listeners when Enter is pressed, so Enter in either
        // dimension field acts like the Empty Map button.
        ActionListener shortcut = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // A fresh action each time; EmptyMapAction keeps no state of its own.
                EmptyMapAction ema = new EmptyMapAction();
                ema.actionPerformed(ae);
            }
        };

        this._vcDim.peekTextDimW().addActionListener(shortcut);
        this._vcDim.peekTextDimH().addActionListener(shortcut);
    }

    abstract class AbstractMapAction extends AbstractAction {
        AbstractMapAction(String name) {
            super(name);
        }

        /**
         * Final so every source keeps the capture-then-commit order; commit never runs if capture
         * fails.
         */
        public final void actionPerformed(ActionEvent ae) {
            try {
                captureInput();
                commit();
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(_wrp, uve);
            }
        }

        protected abstract void commit();

        protected abstract void captureInput() throws UserVisibleException;
    }// Abstract Action

    class EmptyMapAction extends AbstractMapAction {
        EmptyMapAction() {
            super("Empty Map");
        }

        protected void captureInput() throws UserVisibleException {
            // The dimension is resolved first, so neither width nor height is stored when resolve
            // throws.
            Dimension dim = _vcDim.resolve();
            _wrp._def.setUnitsW(dim.width);
            _wrp._def.setUnitsH(dim.height);
        }

        protected void commit() {
            // Null image and null pixels per square select an imageless map.
            _wrp.enterModeConfigureMap(null, null);
        }
    }

    abstract class AbstractImageMapAction extends AbstractMapAction {
        AbstractImageMapAction(String name) {
            super(name);
        }

        protected final void captureInput() throws UserVisibleException {
            // The value in the text field is stored in the definition before any file or clipboard
            // work starts.
            int pps = ConfigureMapVC.acquirePPS(_textPPS);
            _wrp._def.setPixelsPerCell(pps);
        }

        protected final void processImage(Image img) {

            // Read back from the definition that captureInput wrote, not from the text field.
            int pps = _wrp._def.getPixelsPerCell();
            _wrp.enterModeConfigureMap(img, pps);
        }
    }

    /**
     * The class name is the key passed to the file open dialog.
     */
    private static final String PATH_KEY = FileMapAction.class.getName();

    class FileMapAction extends AbstractImageMapAction {
        FileMapAction() {
            super("Image from File...");
        }

        protected final void commit() {
            try {
                final File file = D20LF.Dlg.showFileOpen(_wrp._dm, _wrp._blocker, PATH_KEY, "Import", null);
                // A returned file that does not exist is ignored without any message.
                if (file.exists()) {

                    class FromFileLogic extends BlockerControl {
                        FromFileLogic() {
                            super(FromFileLogic.class, "Loading Image from File...", _wrp._blocker);

                            // Starting from the constructor means the bare new statement below is
                            // enough; the instance is not kept.
                            startThread();
                        }

                        protected void work() {
                            try {
                                Image img = D20ImageUtil.loadImage(file);

                                // The file name without its extension is stored before the image
                                // is handed on.
                                _wrp._def.setImageFilename(FileLibrary.snipExtension(file.getName()));

                                processImage(img);
                            } catch (UserVisibleException uve) {
                                // A load failure shows an error and skips processImage, leaving
                                // the current step in place.
                                D20LF.Dlg.showError(_wrp, uve);
                            }
                        }
                    }
                    new FromFileLogic();
                }
            } catch (UserCancelledException uce) {
            }
        }
    }

    class ClipboardMapAction extends AbstractImageMapAction {
        ClipboardMapAction() {
            super("Image from Clipboard");
        }

        protected final void commit() {



            class FromClipboardLogic extends BlockerControl {
                FromClipboardLogic() {
                    super(FromClipboardLogic.class, "Loading Image from Clipboard...", _wrp._blocker);

                    startThread();
                }

                protected void work() {
                    try {
                        Image img = D20LF.Dlg.chooseImageOnClipboard();

                        // No file is involved, so any earlier stored file name is overwritten.
                        _wrp._def.setImageFilename("");

                        processImage(img);
                    } catch (UserVisibleException uve) {
                        D20LF.Dlg.showError(_wrp, uve);
                    }
                }
            }

            new FromClipboardLogic();
        }
    }
}
