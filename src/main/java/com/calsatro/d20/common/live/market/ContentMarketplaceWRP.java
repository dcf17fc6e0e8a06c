/*
 * Provides a marketplace window for browsing published products by category, buying them with a
 * gold balance, and downloading product files in verified segments. The constructor builds a
 * dashboard over a center area wrapped in a blocker view, then starts an initialization task. That
 * task writes a key file, fetches the balance and catalog, fills the category combo and shows the
 * selected category. Server calls run inside live transactions and must stay off the event thread,
 * while UI changes are posted to the event thread. The static download helpers store each segment
 * in a dot-prefixed folder beside the target, resume partial segments, then join the segments and
 * check the MD5 of the whole file.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.CompositeProgressListener;
import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.Stoppable;
import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPHeader;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.common.util.net.HTTPResponse;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BalancedCenterArea;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LiveTask_DownloadLicense;
import com.calsatro.d20.common.live.ServerUnavailableWRP;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.dm.dlc.jfx.GoldWatcher;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.DLCDownloadSegment;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.panel.TiledImagePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * The panel keeps the fetched catalog, the owned product ids and the last known gold balance, and
 * builds the category views lazily on the first category selection.
 */
public final class ContentMarketplaceWRP extends MGWindowReadyPanel {
    private static final Logger lg = Logger.getLogger(ContentMarketplaceWRP.class);

    /**
     * These two entries always lead the category combo when categories exist: the welcome entry
     * shows a greeting, and picking the separator is ignored by establish.
     */
    private static final String BROWSER_WELCOME = "Welcome";
    private static final String BROWSER_SEPARATOR = "-";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so each segment request may run for seven days
     * before timing out.
     */
    private static final long HTTP_TIMEOUT = 7l * 24 * 60 * 60 * 1_000;
    /**
     * Failed attempts for one segment are counted across both fetchFullSegment and
     * handlePartialSegment, because numTries is passed between them; the tenth failure ends the
     * download with an exception.
     */
    private static final int SEGMENT_RETRY_MAX = 10;
    private static final int PREFERRED_HEIGHT = 600;
    /**
     * Sentinel passed to updateBalance when the balance could not be fetched; the label then shows
     * '?'.
     */
    private static final int INVALID_BALANCE = -1;

    private final DownloadedContentGump _aspect;
    private BlockerView _blocker;
    private GoldBalanceArea _areaBalance;
    /**
     * Kept in server order by the LinkedHashMap; it is cleared and refilled together with
     * _ownedProducts while holding this map's monitor.
     */
    private final Map<Integer, ProductMetaData> _allPublishedProducts;
    private final Set<Integer> _ownedProducts;
    private MarketMasterView _master;
    private JComponent _areaBottomRight;
    /**
     * Volatile because it is written by background tasks in updateGoldBalance and by the gold
     * watcher callback on the event thread, and read through goldBalance.
     */
    private volatile int _goldBalance = 0;
    private JComboBox<String> _comboBrowser;
    /**
     * Static, so the last category chosen in any instance is restored when the combo is refilled
     * in a later instance.
     */
    private static String _comboBrowserMemory = null;
    private JComponent _areaContentCategory;
    private JComponent _areaCenter;
    private final String _licenseHolder;
    /**
     * Created on the first callback from the gold purchase dialog and stopped when the window
     * closes; it stays null if gold was never added.
     */
    private GoldWatcher _updater = null;

    /**
     * All final collections are assigned before buildContent runs, because buildContent already
     * starts the initialization task that fills them.
     */
    public ContentMarketplaceWRP(final DownloadedContentGump aspect, final String licenseHolder, final boolean modal) {
        super();

        this._aspect = aspect;
        this._licenseHolder = licenseHolder;
        this._allPublishedProducts = new LinkedHashMap<>();
        this._ownedProducts = new HashSet<>();

        // Starts at 800 by 600 pixels; the window is resizable, so this is only the initial size.
        setPreferredSize(new Dimension(800, PREFERRED_HEIGHT));

        this.setLayout(new BorderLayout());

        add(buildContent(), BorderLayout.CENTER);

        setModal(modal);
        setHovering(true);
        setResizable(true);
    }

    @Override
    protected JDialog buildDialogHelper(Component owner) {
        final JDialog dlg = super.buildDialogHelper(owner);
        // The window's close button does not dispose the dialog by itself.
        dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        return dlg;
    }

    /**
     * Stops the gold watcher, if one was started, so it does not keep polling after the window is
     * gone.
     */
    @Override
    protected void recognizeWindowClosed(final WindowEvent we) {
        if (null != _updater) {
            _updater.stop();
        }
    }

    /**
     * Returns the last balance that was fetched successfully, or 0 before the first fetch; a
     * failed fetch leaves it unchanged.
     */
    int goldBalance() {
        return _goldBalance;
    }

    DownloadedContentGump peekAspect() {
        return _aspect;
    }

    /**
     * Must be called off the event thread. The lambda records the outcome in an AtomicBoolean so
     * it can be read after transact; failures are logged and reported to the user inside the
     * lambda instead of being thrown. Afterwards the method marks the product owned in the master
     * view, starts a balance refresh, and waits until at least 2 seconds have passed since the
     * start.
     */
    boolean purchaseProduct(final int productId) {
        SwingSafe.throwIfEventThread();

        final long referenceTime = System.currentTimeMillis();
        final AtomicBoolean success = new AtomicBoolean();
        _aspect.peekDM()
                .peekLive()
                .transact(
                        _blocker,
                        live -> {
                            try {
                                live.peekCatalog().purchaseProduct(productId);
                                success.set(true);
                            } catch (final Exception e) {
                                success.set(false);

                                final String msg = "There was an issue with your purchase";
                                lg.error(msg, e);
                                D20LF.Dlg.showErrorContactSupport(_blocker, msg);
                            }
                        });

        _master.markOwned(productId);
        // Runs as its own blocker task, so the balance label updates separately from this call's
        // return value.
        refreshGoldBalance();

        // Ensure that the operation did not finish too quickly;
        // Ensures the end-user is more confident that we have actually done our thing ;)
        SwingSafe.provideMinimumPause(referenceTime, 2_000);

        return success.get();
    }

    /**
     * Formats the percentage with no decimals. For example "Downloading" and 42.7f give
     * "Downloading 43%". msg becomes part of the format pattern, so it must not contain '%'
     * characters of its own.
     */
    public static String progressMessage(final String msg, final float percentComplete) {
        return String.format(msg + " %2.0f", percentComplete) + '%';
    }

    /**
     * When the MarketplaceDownloadOverride system property is set, everything before the first
     * "/dlc" is replaced by the property value. For example url "A/dlc/x" with override "B"
     * becomes "B/dlc/x". If "/dlc" is absent, indexOf returns -1 and substring throws; the error
     * is logged and the original url is returned.
     */
    public static String potentiallyOverrideDownloadURL(String url) {
        final String property = "MarketplaceDownloadOverride";
        String override = System.getProperty(property);
        if (null != override) {
            String newValue = url;
            try {
                final int i = newValue.indexOf("/dlc");
                newValue = override + newValue.substring(i);
                url = newValue;
                lg.warn("Overriding URL: " + newValue);
            } catch (final Exception e) {
                lg.error("Failed to override download URL", e);
            }
        }

        return url;
    }

    private static String potentiallyOverrideDownloadURL(final DLCDownloadData downloadData) {
        return potentiallyOverrideDownloadURL(downloadData.getURL());
    }

    /**
     * True only when the product's encrypted local file exists as a regular file for this license
     * holder.
     */
    public static boolean isProductLocal(final ProductMetaData product, final String licenseHolder) {
        final File local = DownloadedContentGump.peekAssetLocalEncryptedFile(product.getId(), licenseHolder);
        return local.isFile();
    }

    /**
     * Returns true at once when no local copy exists; otherwise the user's answer to the replace
     * prompt decides.
     */
    public static boolean confirmDownload(final JComponent anchor, final ProductMetaData product, final String licenseHolder) {
        if (isProductLocal(product, licenseHolder) == false) {
            return true;
        }

        return D20LF.Dlg.showConfirmation(anchor, "A copy of this Product has already been downloaded.\nReplace it?");
    }

    /**
     * Resumes a segment whose file already holds bytes. If the file already matches the segment's
     * length and MD5, nothing is downloaded. Otherwise the server is asked whether the existing
     * bytes are a valid prefix. If they are, the rest is appended and the whole file is
     * MD5-checked. If they are not, or the analysis itself fails, the file is deleted and
     * fetchFullSegment takes over with the same try count. A failed append that leaves bytes on
     * disk loops back to re-analyze the now longer file.
     */
    private static void handlePartialSegment(final DLCDownloadData downloadData, int numTries,
                                             final DLCDownloadSegment segment,
                                             final File segFile,
                                             final ProgressListener listener,
                                             final Stoppable stopper,
                                             final CatalogServices catalogServices) throws Exception {
        while (true) { // loop exists ONLY to extract tail recursive call into a loop

            // Checked on every pass so a stop request ends the retry loop before more work starts.
            stopper.throwIfDead();

            if (numTries >= SEGMENT_RETRY_MAX) {
                throw new Exception("Failed downloading segment #" + segment.getID()
                        + " " + numTries + " times");
            }

            try { // analyze partial segment and act accordingly; download again if necessary
                listener.updateProgress(0, "Analyzing partial file segment " + segment.getID()
                        + " / " + downloadData.getNumSegments());
                // Hashes the whole file on disk, so a segment that was completed but not recorded
                // as done is accepted without a request.
                final String partialMD5 = FileLibrary.md5File(segFile);
                final long partialSize = segFile.length();
                if (segment.matchesLengthAndMD5(partialSize, partialMD5)) {
                    return;
                }

                // The server judges the prefix by its length and MD5; a false answer means the
                // bytes can't be extended and must be discarded.
                final boolean partValidate =
                        catalogServices.validatePartialSegment(
                                downloadData.getProductID(),
                                segment.getID(),
                                partialSize,
                                partialMD5);
                if (partValidate == false) {
                    lg.info("Partial segment #" + segment.getID()
                            + " is invalid, retrying entire segment");
                    // A failed delete is ignored here; the full fetch that follows writes to the
                    // same file.
                    try {
                        FileLibrary.deleteOrThrow(segFile);
                    } catch (Exception ignored) {
                    }
                    //noinspection TailRecursion
                    fetchFullSegment(downloadData, numTries, segment, segFile, listener, stopper, catalogServices);
                    // fetchFullSegment either succeeds or throws, so nothing remains to do here.
                    return;
                }

                final String urlStr = potentiallyOverrideDownloadURL(downloadData);
                final String baseProgressMsg = "Downloading partial file segment " + segment.getID() + " / " + downloadData.getNumSegments();
                try {
                    final String progressMsg;
                    // With numTries 3 the message reads "Retry #3] Downloading partial file
                    // segment …".
                    if (numTries > 0)
                        progressMsg = "Retry #" + numTries + "] " + baseProgressMsg;
                    else
                        progressMsg = baseProgressMsg;

                    listener.updateProgress(0, progressMsg);

                    // Opened in append mode so the downloaded bytes extend the existing prefix
                    // instead of replacing it.
                    final BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(segFile, true));
                    // Ignores the request's own percentage, which covers only the remaining range,
                    // and reports progress over the whole segment instead. It flushes so the file
                    // length reflects the bytes received. For example, 250,000 bytes of a
                    // 1,000,000-byte segment report 25.
                    final ProgressListener partialListener = new ProgressAdapter() {
                        @Override
                        public void updateProgress(final float percentComplete) {
                            try {
                                bos.flush();
                            } catch (final Exception ignored) {
                            }

                            // Float division keeps the fraction; with integer lengths 250,000 /
                            // 1,000,000 would give 0.
                            final float len = segFile.length();
                            final float percent = len / segment.getLength() * 100;
                            listener.updateProgress(percent);
                        }
                    };
                    // The range header is built from the number of bytes already on disk, so the
                    // request asks for the part of the segment still missing.
                    final HTTPHeader rangeHeader = segment.getRangeHeader(partialSize);
                    final HTTPRequest req = HTTPRequest.newGetRequest(
                            urlStr, bos, true,
                            Collections.singletonList(rangeHeader));
                    req.setProgressListener(partialListener);
                    req.setTimeoutMillis(HTTP_TIMEOUT);
                    req.setStopper(stopper);
                    final HTTPResponse res = req.invoke();
                    // An unsuccessful status code is turned into an exception, so it goes through
                    // the retry handling below.
                    if (res.hasSuccessfulCode() == false) {
                        throw new CommunicationException(
                                "Failed invoking url: " + urlStr + ", with Range Header: " + rangeHeader);
                    }

                    // Covers prefix plus appended bytes, so a bad prefix that passed validation
                    // still fails here.
                    final String segMD5 = FileLibrary.md5File(segFile);
                    if (segment.matchesSegmentMD5(segMD5) == false) {
                        throw new Exception("MD5 mismatch for segment #" + segment.getID());
                    }

                    return;
                } catch (final Stoppable.DeathSignaledException dse) {
                    throw dse;
                } catch (final Exception ex) {
                    numTries++;
                    lg.info("Error " + (numTries > 0 ? "(#" + numTries + ")" : "") + " downloading segment #"
                            + segment.getID(), ex);
                    // If the failure left the file empty, a full fetch restarts it; otherwise the
                    // loop repeats and re-analyzes the larger partial file.
                    if (segFile.length() == 0) {
                        try {
                            FileLibrary.deleteOrThrow(segFile);
                        } catch (Exception ignored) {
                        }
                        //noinspection TailRecursion
                        fetchFullSegment(downloadData, numTries, segment, segFile, listener, stopper, catalogServices);
                        return;
                    }
                }
            } catch (final Stoppable.DeathSignaledException dse) {
                throw dse;
            } catch (final Exception e1) {
                // Reached when the analysis step fails, for example while hashing or during the
                // server validation; the partial file is discarded and the segment is fetched from
                // scratch.
                numTries++;
                lg.info("Error " + (numTries > 0 ? "(#" + numTries + ")" : "") + " downloading partial segment #"
                        + segment.getID(), e1);
                try {
                    FileLibrary.deleteOrThrow(segFile);
                } catch (final Exception ignored) {
                }
                //noinspection TailRecursion
                fetchFullSegment(downloadData, numTries, segment, segFile, listener, stopper, catalogServices);
                return;
            }
        }
    }

    /**
     * Downloads a whole segment into segFile and checks its MD5. The URL and base message are
     * computed once, outside the retry loop. After a failure, any bytes left in the file are
     * handed to handlePartialSegment to resume with the current try count; an empty file makes the
     * loop try the full request again.
     */
    private static void fetchFullSegment(final DLCDownloadData downloadData, int numTries,
                                         final DLCDownloadSegment segment,
                                         final File segFile,
                                         final ProgressListener listener,
                                         final Stoppable stopper,
                                         final CatalogServices catalogServices) throws Exception {
        final String urlStr = potentiallyOverrideDownloadURL(downloadData);
        final String baseProgressMsg = "Downloading file segment " + segment.getID() + " / " + downloadData.getNumSegments();
        while (true) { // loop exists ONLY to extract tail recursive call into a loop

            stopper.throwIfDead();

            if (numTries >= SEGMENT_RETRY_MAX) {
                throw new Exception("Failed downloading segment #" + segment.getID()
                        + " " + numTries + " times");
            }

            try {
                final String progressMsg;
                if (numTries > 0)
                    progressMsg = "Retry #" + numTries + "] " + baseProgressMsg;
                else
                    progressMsg = baseProgressMsg;

                listener.updateProgress(0, progressMsg);

                // The argument-less header asks for the segment's full range.
                final HTTPHeader rangeHeader = segment.getRangeHeader();
                final HTTPRequest req =
                        HTTPRequest.newGetRequest(urlStr, segFile, Collections.singletonList(rangeHeader));
                // The caller's listener is used directly, because here the request's percentage
                // already covers the whole segment.
                req.setProgressListener(listener);
                req.setTimeoutMillis(HTTP_TIMEOUT);
                req.setStopper(stopper);
                final HTTPResponse res = req.invoke();
                if (res.hasSuccessfulCode() == false) {
                    throw new CommunicationException(
                            "Failed invoking url: " + urlStr + ", with Range Header: " + rangeHeader);
                }

                final String segMD5 = FileLibrary.md5File(segFile);
                if (segment.matchesSegmentMD5(segMD5) == false) {
                    throw new Exception("MD5 mismatch for segment #" + segment.getID());
                }
                return;
            } catch (final Stoppable.DeathSignaledException dse) {
                throw dse;
            } catch (final Exception ex) {
                numTries++;
                lg.warn("Error " + (numTries > 0 ? "(#" + numTries + ")" : "") + " downloading segment #"
                        + segment.getID(), ex);
                // Bytes already on disk are resumed rather than discarded, which avoids
                // downloading them again.
                if (segFile.length() > 0) {
                    handlePartialSegment(
                            downloadData, numTries, segment, segFile,
                            listener, stopper, catalogServices);
                    return;
                }
            }
        }
    }

    /**
     * Downloads a product file in segments and assembles it at localFile. The caller's listener is
     * split into numSegments + 1 equal steps, one per segment plus one more; 4 segments give 5
     * weights of 1. A segment file that is non-empty from an earlier run is resumed, and others
     * are fetched in full. After joining, the whole file must match the expected MD5. The segment
     * folder is deleted only after that check passes, so a failed or stopped run leaves the
     * segments for the next attempt.
     */
    public static void performSmartDownload(final DLCDownloadData downloadData,
                                            final File localFile,
                                            final ProgressListener listener,
                                            final Stoppable stopper,
                                            final CatalogServices catalogServices) throws
            Exception {
        // Only the folder name uses the trimmed name; localFile itself is written under its
        // untrimmed name.
        String filename = localFile.getName();
        final String trimmed = filename.trim();
        if (filename.equals(trimmed) == false) {
            lg.warn("Trimmed whitespace from filename: '" + filename + "'");
            filename = trimmed;
        }

        // For localFile "pack.zip" the segments go into ".pack.zip" in the same directory.
        final File dlFolder = new File(localFile.getParentFile(), '.' + filename);
        FileLibrary.validateDirectory(dlFolder);

        final int numSegments = downloadData.getNumSegments();
        final float[] plSegs = new float[numSegments + 1];
        Arrays.fill(plSegs, 1);
        final CompositeProgressListener cpl = new CompositeProgressListener(listener, plSegs);

        // segmentFiles is sized by getNumSegments, so the segment list must not hold more entries
        // than that count.
        final ArrayList<DLCDownloadSegment> segments = downloadData.getSegments();
        final File[] segmentFiles = new File[numSegments];
        int count = 0;
        for (final DLCDownloadSegment segment : segments) {
            segmentFiles[count] = new File(dlFolder, segment.getSegmentFilename());

            // A non-empty file here is left over from an earlier, interrupted run.
            if (segmentFiles[count].length() > 0) {
                handlePartialSegment(
                        downloadData, 0, segment,
                        segmentFiles[count], cpl, stopper,
                        catalogServices);
            } else {
                fetchFullSegment(downloadData, 0, segment,
                        segmentFiles[count], cpl, stopper,
                        catalogServices);
            }

            count++;
            // Moves the composite listener on to the next weighted step once a segment is
            // verified.
            cpl.advanceStep();
        }

        try {
            listener.updateMessage("Processing downloaded file segments.");
            // Segments are joined in list order, which the full-file MD5 check below depends on.
            FileLibrary.concatFiles(localFile, segmentFiles, false);

            final String fullFileMD5 = FileLibrary.md5File(localFile);
            if (downloadData.matchesMD5(fullFileMD5) == false) {
                throw new Exception("MD5 mismatch for downloaded file");
            }

            // A failed cleanup is ignored, since the assembled file has already passed its check.
            try {
                FileLibrary.deleteEntireTreeOrThrow(dlFolder);
            } catch (final Exception ignored) {
            }
        } catch (final Exception e) {
            // A mismatched or half-written file is removed from localFile before the error is
            // rethrown.
            if (localFile.isFile()) {
                try {
                    FileLibrary.deleteOrThrow(localFile);
                } catch (final Exception ignored) {
                }
            }
            throw e;
        }
    }

    /**
     * Loads the thumbnail if the product has one. The method waits 250 ms before each status check
     * and makes up to 10 checks, so it waits at most about 2.5 seconds. It returns the image once
     * loading completes and stops early on an error or abort. In all other cases the image comes
     * from BalancedImageArea.buildMIA.
     */
    public static Image obtainImage(final ProductMetaData product, final ImageObserver obs) throws Exception {

        final String thumbnailURL = product.getThumbnailURL();
        if (thumbnailURL.isEmpty() == false) {
            final ImageIcon icon = new ImageIcon(new URL(thumbnailURL));
            final int numTries = 10;
            for (int i = 0; i < numTries; i++) {
                SwingSafe.providePause(250);
                int status = icon.getImageLoadStatus();
                if (status == MediaTracker.ERRORED || status == MediaTracker.ABORTED)
                    break;
                else if (status == MediaTracker.COMPLETE)
                    return icon.getImage();
            }
        }

        return BalancedImageArea.buildMIA(obs).getImage();
    }

    BlockerView blocker() {
        return _blocker;
    }

    /**
     * The center area and the dashboard, which creates _comboBrowser, are built before the
     * blocker. The blocker must exist before InitializeLogic starts, because that task shows its
     * progress on _blocker and later reads the combo.
     */
    private JComponent buildContent() {
        _areaBottomRight = PanelFactory.newClearPanel();

        _areaCenter = LAF.Area.clear();

        final JComponent area = new TiledImagePanel(LAF.Icons.PARCHMENT, false, false);
        area.setLayout(new BorderLayout());
        area.add(_areaCenter, BorderLayout.CENTER);
        area.add(buildDashboard(), BorderLayout.NORTH);
        area.add(Box.createVerticalStrut(8), BorderLayout.SOUTH);

        _blocker = MarketLAF.Area.blocker(area);

        // The constructor starts its own thread, so the instance is not kept.
        new InitializeLogic();

        return _blocker;
    }

    /**
     * Gives the first child the top 75 percent of the parent's height and the second child the
     * rest, each at full width. With a height of 600, atY is 450, so the children are 450 and 150
     * tall. Exactly two children are required, added in that order; add and remove notifications
     * are ignored.
     */
    class MasterSlaveLayout implements LayoutManager {

        private static final double SLAVE_MASTER_RATIO = 0.75;

        public void addLayoutComponent(final String name, final Component comp) {
        }

        @Override
        public void removeLayoutComponent(final Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(final Container parent) {
            // Reports the parent's own sizes, so this layout never sizes the parent from its
            // children.
            return parent.getPreferredSize();
        }

        @Override
        public Dimension minimumLayoutSize(final Container parent) {
            return parent.getMinimumSize();
        }

        @Override
        public void layoutContainer(final Container parent) {
            final Component[] components = parent.getComponents();
            final Dimension size = parent.getSize();
            final int atY = (int) (size.height * SLAVE_MASTER_RATIO);

            components[0].setBounds(new Rectangle(0, 0, size.width, atY));
            components[1].setBounds(new Rectangle(0, atY, size.width, size.height - atY));
        }

    }

    /**
     * Must run off the event thread. On failure the label shows '?' but _goldBalance keeps its
     * previous value.
     */
    private void updateGoldBalance(GMLive live) {
        SwingSafe.throwIfEventThread();
        try {
            _goldBalance = live.peekGold().getGoldBalance();
            updateBalance(_goldBalance);
        } catch (final Exception e) {
            lg.error("Failed to getGoldBalance", e);
            updateBalance(INVALID_BALANCE);
        }
    }


    /**
     * Must run off the event thread. It fetches the published products and owned ids together; if
     * either call fails, the user sees an error and both are treated as empty, which disables the
     * combo. Categories are collected from the fetched products, so duplicates collapse. The combo
     * model is then rebuilt on the event thread, and the caller waits for it.
     */
    private void updateCategories(final GMLive live) {
        SwingSafe.throwIfEventThread();
        Map<Integer, ProductMetaData> allPublishedProducts;
        List<Integer> ownedProductIDs;
        try {
            CatalogServices catalog = live.peekCatalog();
            allPublishedProducts = catalog.getAllPublishedProducts();
            ownedProductIDs = catalog.getOwnedProductIDs();
        } catch (final Exception e) {
            D20LF.Dlg.showError(this, "Failed to get Products; please contact Support.");
            lg.error("Failed to getAllPublishedProducts", e);
            allPublishedProducts = new LinkedHashMap<>();
            ownedProductIDs = new ArrayList<>();
        }
        // Both collections are replaced under one lock so that readers holding it never see
        // products and ownership from different fetches.
        synchronized (_allPublishedProducts) {
            this._allPublishedProducts.clear();
            this._allPublishedProducts.putAll(allPublishedProducts);

            this._ownedProducts.clear();
            this._ownedProducts.addAll(ownedProductIDs);
        }

        final Set<String> categories = new HashSet<>();
        for (final ProductMetaData product : allPublishedProducts.values()) {
            categories.add(product.getCategory());
        }

        SwingSafe.runWait(new SafeRunnable("updateCategories") {
            @Override
            protected void safeRun() {
                final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                if (categories.isEmpty() == false) {
                    final ArrayList<String> al = new ArrayList<>(categories);
                    Collections.sort(al);

                    // Sorted categories {"Maps", "Art"} produce the entries Welcome, -, Art, Maps;
                    // DefaultComboBoxModel selects the first added entry, Welcome.
                    al.add(0, BROWSER_WELCOME);
                    al.add(1, BROWSER_SEPARATOR);

                    for (final String category : al)
                        model.addElement(category);

                    _comboBrowser.setEnabled(true);
                } else
                    _comboBrowser.setEnabled(false);

                _comboBrowser.setModel(model);

                // Restores the remembered category, which may come from an earlier instance of
                // this window.
                if (null != _comboBrowserMemory)
                    _comboBrowser.setSelectedItem(_comboBrowserMemory);
            }
        });
    }

    /**
     * Posts the label update to the UI through D20LF.swingSafe, so it can be called from
     * background tasks.
     */
    private void updateBalance(final int balance) {
        class Swinger extends SafeRunnable {

            Swinger() {
                super(Swinger.class.getName());
            }

            @Override
            protected void safeRun() {
                final StringBuilder txt = new StringBuilder();
                if (balance != INVALID_BALANCE) {
                    txt.append(balance);
                } else
                    txt.append('?');

                _areaBalance._labelBalance.setText(txt.toString());
            }
        }
        D20LF.swingSafe(new Swinger(), true);
    }


    /**
     * Runs once per window, from buildContent. Without the key file the window shows a
     * server-unavailable dialog, closes, and returns before loading anything else. Otherwise it
     * loads the balance, then the categories, then calls establish. That order matters, because
     * establish reads the combo selection that updateCategories has just set.
     */
    private class InitializeLogic extends BlockerControl {

        private InitializeLogic() {
            super(InitializeLogic.class.getName(), "Initializing...",
                    _blocker, false);
            startThread();
        }

        @Override
        protected void work() {

            _aspect.transact(live -> {
                try {
                    LiveTask_DownloadLicense.writeDLCKeyFile(live.accessUser(), live.peekCatalog());
                } catch (final Exception e) {
                    final String message = "Failed to download Key";
                    lg.error(message, e);

                    final ServerUnavailableWRP serverUnavailableWRP =
                            new ServerUnavailableWRP(
                                    new LiveConnectionException(
                                            message + "; please contact Support.",
                                            e));
                    serverUnavailableWRP.showDialog(ContentMarketplaceWRP.this);

                    disposeWindow();
                    return;
                }

                updateGoldBalance(live);
                updateCategories(live);
                establish();
            });
        }

    }

    /**
     * Null when the combo has no selected item.
     */
    private String getBrowserSelection() {
        final Object selection = _comboBrowser.getSelectedItem();
        return null == selection ? null : selection.toString();
    }

    /**
     * Event thread only. A disabled combo means no categories were loaded, so the list is empty.
     * Otherwise it returns the products whose category equals the selection exactly, sorted with
     * ProductComparator.
     */
    List<ProductMetaData> getProductsForCategory() {
        SwingSafe.throwIfNotEventThread();

        if (_comboBrowser.isEnabled() == false) {
            return Collections.emptyList();
        }

        final String category = getBrowserSelection();
        final ArrayList<ProductMetaData> products = new ArrayList<>();
        for (final ProductMetaData product : _allPublishedProducts.values()) {
            if (category.equals(product.getCategory())) {
                products.add(product);
            }
        }

        Collections.sort(products, new ProductComparator());
        return products;
    }


    /**
     * Starts a separate blocker task that only re-fetches the balance, so callers return without
     * waiting for it.
     */
    private void refreshGoldBalance() {
        class RefreshLogic extends BlockerControl {
            RefreshLogic() {
                super(RefreshLogic.class.getName(), "Refreshing...",
                        _blocker, false);
                startThread();
            }

            @Override
            protected void work() {
                _aspect.transact(live -> updateGoldBalance(live));
            }
        }
        new RefreshLogic();
    }


    /**
     * Shows the content for the current combo selection, running on the event thread while the
     * caller waits. Selecting the separator or having no selection changes nothing. Welcome shows
     * a greeting. Any category builds the slave and master views on first use, shows them when
     * they are not already in the center, and refreshes the master list.
     */
    private void establish() {
        class Establisher extends SafeRunnable {

            Establisher() {
                super("Establisher");
            }

            @Override
            protected void safeRun() {
                final String browserSelection = getBrowserSelection();
                if (null == browserSelection || BROWSER_SEPARATOR.equals(browserSelection))
                    return;

                final String priorMemory = _comboBrowserMemory;
                // Saved before the view changes, so a later refill of the combo can restore the
                // same category.
                _comboBrowserMemory = browserSelection;

                if (BROWSER_WELCOME.equals(browserSelection)) {
                    replaceCenter(LAF.Label.common("Welcome to the Retro Marketplace"));
                } else {
                    final boolean first = null == _areaContentCategory;
                    // The || short-circuits on the first build, so priorMemory is only read after
                    // an earlier call in this instance has set it. A change between two categories
                    // skips the swap because the views are already in the center.
                    if (first || priorMemory.equals(BROWSER_WELCOME)) {
                        if (first) {
                            // The slave is created first because the master view is constructed
                            // with it.
                            final MarketSlaveView slave = new MarketSlaveView(ContentMarketplaceWRP.this);


                            _master = new MarketMasterView(ContentMarketplaceWRP.this, slave);

                            JComponent areaDivider = new MarketLAF.Area.GapArea();
                            PanelFactory.fixHeight(areaDivider, 4);

                            final JComponent areaSouth = PanelFactory.newClearPanel();
                            areaSouth.add(areaDivider, BorderLayout.NORTH);
                            areaSouth.add(_master);

                            // MasterSlaveLayout sizes children by insertion order: the slave goes
                            // into the top 75 percent and the divider with the master into the
                            // bottom part.
                            _areaContentCategory = PanelFactory.newClearPanel(new MasterSlaveLayout());

                            _areaContentCategory.add(slave);
                            _areaContentCategory.add(areaSouth);
                        }
                        replaceCenter(_areaContentCategory);
                    }

                    // Runs on every category change, so the master's product list follows the
                    // current selection.
                    _master.refresh(_blocker);
                }
            }

        }

        SwingSafe.runWait(new Establisher());
    }


    /**
     * validate and repaint are needed because the children are swapped after the panel is already
     * displayed.
     */
    private void replaceCenter(final JComponent content) {
        _areaCenter.removeAll();
        _areaCenter.add(content, BorderLayout.CENTER);
        _areaCenter.validate();
        _areaCenter.repaint();
    }

    /**
     * Builds the top bar: the category combo on the left, the balance with the Add Gold button in
     * the middle, and Leave on the right. The combo starts disabled with a placeholder until
     * updateCategories installs the real model.
     */
    private JComponent buildDashboard() {
        _areaBalance = new GoldBalanceArea();


        _comboBrowser = D20LF.Spcl.combo(new String[]{"Category..."});
        _comboBrowser.setEnabled(false);
        class ChangeCategoryAction implements ActionListener {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Called for every action event from the combo, including those fired when the
                // code changes the selection, not only user picks.
                establish();
            }
        }
        _comboBrowser.addActionListener(new ChangeCategoryAction());
        PanelFactory.fixWidth(_comboBrowser, 200);
        JComponent west = PanelFactory.newFloatingPanelV(_comboBrowser);

        JComponent center = PanelFactory.newFloatingPanelH(_areaBalance);

        JComponent east = PanelFactory.newFloatingPanelV(LAF.Button.common(new ExitAction()));

        JComponent area = new MarketLAF.Area.BarGradientArea();
        area.add(new BalancedCenterArea(west, center, east));
        area.setBorder(D20LF.Brdr.padded(4));
        return area;
    }


    /**
     * Adds to the center of the bottom-right panel created in buildContent.
     */
    void assignBottomRight(final JComponent content) {
        _areaBottomRight.add(content, BorderLayout.CENTER);
    }


    @Override
    public String getTitle() {
        return "D20PRO Retro Marketplace";
    }


    /**
     * Holds the balance label that updateBalance and the gold watcher write to, next to the Add
     * Gold button.
     */
    private class GoldBalanceArea extends JComponent {

        final MarketLAF.Lbl.PriceLabel _labelBalance;

        private GoldBalanceArea() {
            super();

            _labelBalance = new MarketLAF.Lbl.PriceLabel();

            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            this.add(_labelBalance);
            this.add(Box.createHorizontalStrut(10));

            class AddGoldAction extends AbstractAction {
                AddGoldAction() {
                    super("Add Gold");
                }

                @Override
                public void actionPerformed(final ActionEvent ae) {
                    // Fetches the gold purchase options in a blocker task, then opens the purchase
                    // dialog on the event thread. The dialog's callback starts the gold watcher.
                    // If fetching fails, an error is shown and no dialog opens.
                    class LaunchLogic extends BlockerControl {

                        LaunchLogic() {
                            super(LaunchLogic.class.getName(),
                                    "Loading...", _blocker, false);
                            startThread();
                        }

                        @Override
                        protected void work() {
                            _aspect.transact(live ->
                            {
                                try {
                                    final List<PurchaseGold> goldPurchases = live.peekGold().getGoldPurchases();
                                    SwingSafe.runLater(new SafeRunnable("AddGoldWRPLaunch") {
                                        @Override
                                        protected void safeRun() {
                                            new PurchaseGoldWRP(_aspect.peekDM().peekLive(),
                                                    goldPurchases, () -> startWatchingGold())
                                                    .showDialog(_blocker);
                                        }
                                    });
                                } catch (final Exception e) {
                                    D20LF.Dlg.showError(_blocker,
                                            "Failed to get Gold purchase options.", e);
                                }
                            });
                        }

                    }
                    new LaunchLogic();
                }

            }


            this.add(PanelFactory.newFloatingPanelV(
                    LAF.Button.common(new AddGoldAction())));
        }

        /**
         * Checks and assigns _updater on the event thread, so repeated callbacks create at most
         * one watcher. Each gold value the watcher reports updates both _goldBalance and the label
         * on the event thread.
         */
        private void startWatchingGold() {
            SwingUtilities.invokeLater(() ->
            {
                if (null == _updater) {
                    _updater = new GoldWatcher(_aspect.peekDM().peekLive(),
                            gold -> SwingUtilities.invokeLater(() ->
                            {
                                _goldBalance = gold;
                                _labelBalance.setText(gold.toString());
                            }), _blocker);
                    _updater.startWatchingGold();
                } else {
                    lg.trace("Already watching gold");
                }
            });
        }
    }


    String peekLicenseHolder() {
        return _licenseHolder;
    }


    /**
     * Closes the window only if allowClosingWindow agrees; otherwise the window stays open.
     */
    private class ExitAction extends AbstractAction {

        private ExitAction() {
            super("Leave");
            this.putValue(Action.SHORT_DESCRIPTION, "Leave the Marketplace");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (allowClosingWindow()) {
                disposeWindow();
            }
        }

    }

    /**
     * Returns the live set, not a copy; updateCategories changes it while holding the lock on
     * _allPublishedProducts.
     */
    Set<Integer> peekOwnedProductIds() {
        return _ownedProducts;
    }
}
