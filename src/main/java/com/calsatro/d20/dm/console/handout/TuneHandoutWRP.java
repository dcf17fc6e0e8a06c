/*
 * Shows a modal list of stored handouts and offers one tuning step, rescaling images by a typed
 * factor. OK parses the factor on the calling thread, then a background BlockerControl walks every
 * reference, updates progress, and rescales each unencrypted image handout in place. For each
 * image, the stored bytes are fetched through the DM, decoded, scaled, re-encoded in the format
 * found in the original bytes, and committed back to the reference. The Callback supplies the
 * blocker that shows this progress.
 */
package com.calsatro.d20.dm.console.handout;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.options.BulkImageWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.document.NumericDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;

final class TuneHandoutWRP extends D20OKCancelReadyPanel {

    private final DM _dm;
    private final Callback _callback;
    private final BlockerView _blockable;
    private final List<StoredHandoutReference> _refs;

    /**
     * Whether to rescale is read again in the worker, so the checkbox state when the worker runs
     * is what counts.
     */
    private JCheckBox _checkRescale;
    private JTextField _textRescaleFactor;

    TuneHandoutWRP(DM dm, List<StoredHandoutReference> refs, Callback callback) {
        _dm = dm;
        _refs = refs;
        _callback = callback;

        JList listHandouts = new JList();
        DefaultListModel model = new DefaultListModel();
        // Each reference is wrapped so the list shows "name / module" rather than the reference's
        // own toString.
        for (StoredHandoutReference ref : refs)
            model.addElement(new Wrap(ref));
        listHandouts.setModel(model);

        setPreferredSize(new Dimension(400, 400));
        setModal(true);

        JComponent area = LAF.Area.clear();
        area.add(LAF.Area.sPane(listHandouts), BorderLayout.CENTER);
        area.add(buildContent_Console(), BorderLayout.SOUTH);

        // Used as the parent for per-handout error dialogs; the tuning progress itself goes to the
        // Callback's blocker.
        _blockable = D20LF.Spcl.blocker(area);

        setLayout(new BorderLayout());
        add(_blockable, BorderLayout.CENTER);
    }

    private JComponent buildContent_Console() {
        _checkRescale = LAF.Check.common("Rescale Image");
        int buffer = 10;
        _textRescaleFactor = D20LF.T.field(".5",
                new NumericDocument(buffer, false, true), 12, 4);

        JComponent areaRescale = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT, 2, 0));
        areaRescale.add(_checkRescale);
        areaRescale.add(_textRescaleFactor);

        JComponent area = LAF.Area.clear(new VerticalFlowLayout());
        area.add(areaRescale);
        return area;
    }

    @Override
    public String getTitle() {
        return "Tuning Selected Handouts";
    }

    private static class Wrap {
        Wrap(StoredHandoutReference ref) {
            _ref = ref;
        }

        private final StoredHandoutReference _ref;

        @Override
        public String toString() {
            return _ref.getName() + " / " + _ref.getModule();
        }
    }

    /**
     * provideBlocker is called once for the BlockerControl and again inside work(), where progress
     * and messages are sent to it.
     */
    interface Callback {
        BlockerView provideBlocker();
    }

    private float peekRescaleFactor() throws UserVisibleException {
        // The text is parsed without trimming, so any value Float.parseFloat rejects produces the
        // "valid" message.
        String text = _textRescaleFactor.getText();
        try {
            if (text.isEmpty())
                throw new UserVisibleException("Please enter a Rescale Factor.");
            try {
                return Float.parseFloat(text);
            } catch (NumberFormatException nfe) {
                throw new UserVisibleException("Please enter a valid Rescale Factor.");
            }
        } catch (UserVisibleException uve) {
            // Both the empty and the unparseable case pass through here, so focus moves to the
            // factor field before the error goes up to the caller.
            _textRescaleFactor.requestFocus();
            throw uve;
        }
    }

    @Override
    protected void recognizePressedOK() throws Exception {
        // Validates on the calling thread before any work starts, so bad input fails OK
        // immediately. The parsed value is reused for each image.
        final float factor = _checkRescale.isSelected() ? peekRescaleFactor() : 1f;

        class CommitTask extends BlockerControl {
            CommitTask() {
                super(CommitTask.class, "Tuning...",
                        _callback.provideBlocker());
                startThread();
            }

            @Override
            protected void work() {
                try {
                    boolean rescale = _checkRescale.isSelected();
                    BlockerView blocker = _callback.provideBlocker();
                    int total = _refs.size();
                    float count = 0;
                    for (StoredHandoutReference ref : _refs) {
                        // count is a float so the division is not an integer one: with 4
                        // references progress goes 0.25, 0.5, 0.75, 1.0. An empty list skips the
                        // loop, so the division never runs.
                        float progress = ++count / total;
                        blocker.updateProgress(progress);

                        HandoutTemplate handout = ref.accessTemplate();
                        boolean isImage = HandoutTemplate.DataType.IMG == handout.getType();
                        // Non-image handouts still advance the progress but are otherwise left
                        // untouched.
                        if (rescale && isImage) {
                            blocker.updateMessage("Rescaling " + ref.getName());
                            rescale(ref, factor);
                        }
                    }
                } catch (Exception e) {
                    LoggingManager.severe(CommitTask.class, "Inconceivable!", e);
                }
            }
        }
        new CommitTask();
    }

    private void rescale(StoredHandoutReference ref, float factor) {
        // Encrypted handouts are skipped without any message.
        if (ref.isEncrypted())
            return;

        try {
            HandoutData data = _dm.provideHandoutData(new HandoutIdentifier(ref));
            byte[] encodedImage = data.getData();
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(encodedImage));
            // This panel is passed as the third argument to BulkImageWRP.rescale.
            image = BulkImageWRP.rescale(image, factor, this);

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            // The output format is taken from the original encoded bytes, so a PNG is written back
            // as PNG; ImageIO.write returns false when it has no writer for that format, which is
            // raised as an error here.
            if (!ImageIO.write(image, D20ImageUtil.determineImageFormat(encodedImage).asExtension(), bytesOut))
                throw new UserVisibleException("No image writer is available for this image format.");
            HandoutTemplate handout = ref.accessTemplate();
            handout.assignRawData(bytesOut.toByteArray());
            // Runs only after the new bytes are in the template, so a failure earlier leaves the
            // stored handout as it was.
            ref.commit(true);
        } catch (Exception e) {
            // Errors are caught per handout, so one failure is reported and the worker's loop goes
            // on to the next reference.
            D20LF.Dlg.showError(_blockable, "Failed to rescale: " + ref, e);
        }
    }
}
