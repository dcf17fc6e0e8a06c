/*
 * Opens at most one Product Publishing window, keeps the local product definitions model in an XML
 * file, and offers static helpers the publishing cards use. The static _frame field records
 * whether a window is open: demand either brings that frame forward or builds a new one, and
 * cleanup clears it. The first card starts InitLogic, which loads the model and then switches to
 * WelcomeCard; later cards read the model through peekModel and persist it with
 * saveModelAndProceed before moving to the next card. The helpers filter server products by
 * company, convert markdown to HTML, download text and shrink images to 940 by 720.
 */
package com.calsatro.d20.dm.product;

import com.github.rjeschke.txtmark.Processor;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.content.MyProductsArea;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.CardWRP;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

public final class ProductPublisherWRP extends CardWRP {
    /**
     * Assigned 940 in the static block, the same width constrainSize passes to D20ImageUtil.
     */
    static final int MAX_IMAGE_W;
    private static final Logger lg;
    public static final String TITLE = "Product Publishing";
    static final int FF = 14;
    private final DM _dm;
    /**
     * Stays null until InitLogic assigns it, so peekModel returns null before the first card's
     * logic has run.
     */
    private ProductPublisherModel _model;
    /**
     * Null means the title has no suffix.
     */
    private String _titleSuffix;

    private ProductPublisherWRP(final DM dm) {
        this._dm = dm;
        this._model = null;
        this.setOpaque(true);
        this.setBackground(D20LF.C.paper());
        this.setPreferredSize(new Dimension(600, 400));
        this.setResizable(true);
        this._titleSuffix = null;
    }

    /**
     * Can throw UserCancelledException, which callers must handle.
     */
    GMLive connect() throws UserCancelledException {
        return GMLive.trivialConnect(this._dm, this, this.peekBlocker());
    }

    @Override
    protected void cleanup() {
        // Clearing the static frame lets the next demand build a fresh window instead of bringing
        // a closed one forward; focus then returns to the main DM frame.
        ProductPublisherWRP._frame = null;
        this._dm.accessFrame().toFront();
    }

    @Override
    public String getTitle() {
        // For example, a suffix of "Draft" yields the decorated title followed by " Draft".
        String title = LiveFrameWRP.decorateTitle("Product Publishing");
        if (null != this._titleSuffix) {
            title = title + ' ' + this._titleSuffix;
        }
        return title;
    }

    void pokeTitleSuffix(final String suffix) {
        this._titleSuffix = suffix;
        // The stored suffix takes effect only through this refresh, which rereads getTitle.
        this.updateTitle();
    }

    @Override
    protected AbstractCard<? extends CardWRP> defineInitialCard() {
        return new InitCard();
    }

    private File peekModelFile() {
        return this._dm.accessCampaignConcrete().getProductDefinitionsFile();
    }

    DM peekDM() {
        return this._dm;
    }

    ProductPublisherModel peekModel() {
        return this._model;
    }

    /**
     * Never returns null: a missing file or one that fails to parse yields a fresh empty model. On
     * a parse failure the file is first copied to the same path plus ".bak", so its contents
     * survive the next save overwriting it.
     */
    private ProductPublisherModel loadModel() {
        ProductPublisherModel model = null;
        final File file = this.peekModelFile();
        if (file.exists()) {
            try {
                model = (ProductPublisherModel) XML.fromXML(file);
            } catch (Exception e) {
                D20LF.Dlg.showError(this.peekAnchor(), "Failed to load Product memory", e);
                try {
                    FileLibrary.copyFile(file, new File(file.getPath() + ".bak"));
                } catch (Exception ex) {
                    ProductPublisherWRP.lg.warn("Failed to back up " + file, ex);
                }
            }
        }
        if (null == model) {
            model = new ProductPublisherModel();
        }
        return model;
    }

    void saveModel() {
        // Must run off the event thread. Failures are shown in a dialog and not rethrown, so the
        // method returns normally whether or not the file was written.
        SwingSafe.throwIfEventThread();
        try {
            final File file = this.peekModelFile();
            FileLibrary.ensurePathExists(file);
            XML.toXML(this._model, file);
            ProductPublisherWRP.lg.info("Saved local Publisher data.");
        } catch (Exception e) {
            D20LF.Dlg.showError(this, "Unable to save your changes.");
        }
    }

    void saveModelAndProceed(final AbstractCard<ProductPublisherWRP> card) {
        // The constructor starts the worker itself, so creating the object is enough. work saves
        // before switching cards, so the target card appears only after the save attempt,
        // including a failed one.
        class SaveAndProceedLogic extends BlockerControl {
            SaveAndProceedLogic() {
                super(SaveAndProceedLogic.class, "Saving...", ProductPublisherWRP.this.peekBlocker());
                this.startThread();
            }

            @Override
            protected void work() {
                ProductPublisherWRP.this.saveModel();
                ProductPublisherWRP.this.pokeCard(card);
            }
        }
        new SaveAndProceedLogic();
    }

    /**
     * Keeps only products whose company ID equals the handle's ID; the result is a new list, empty
     * when nothing matches.
     */
    static List<ProductMetaData> peekProductsForCompany(final DLCCreatorServices svc, final CompanyHandle company) {
        final List<ProductMetaData> allProductInfos = svc.getAllProductInfo();
        LoggingManager.debug(MyProductsArea.class, "Found " + allProductInfos.size() + " products");
        final List<ProductMetaData> matchingProductInfos = new ArrayList<ProductMetaData>();
        final int id = company.getId();
        for (final ProductMetaData product : allProductInfos) {
            if (product.getCompanyID() == id) {
                matchingProductInfos.add(product);
            }
        }
        ProductPublisherWRP.lg.debug("Matched " + matchingProductInfos.size() + " products to: " + company.getName());
        return matchingProductInfos;
    }

    static Map<Integer, PaizoProduct> peekPaizoProducts(final DLCCreatorServices svc) {
        final List<PaizoProduct> allPaizoProducts = svc.getAllPaizoProducts();
        LoggingManager.debug(MyProductsArea.class, "Found " + allPaizoProducts.size() + " products");
        // Collectors.toMap throws IllegalStateException if two products share a product ID.
        return allPaizoProducts.stream().collect(Collectors.toMap(PaizoProduct::getProductId, pp -> pp));
    }

    private static JFrame _frame;

    public static boolean isCurrentlyShowing() {
        SwingSafe.throwIfNotEventThread();
        return null != ProductPublisherWRP._frame;
    }

    public static void demand(final DM dm) {
        SwingSafe.throwIfNotEventThread();
        if (isCurrentlyShowing()) {
            ProductPublisherWRP._frame.toFront();
        } else {
            ProductPublisherWRP._frame = new ProductPublisherWRP(dm).buildFrame();
            ProductPublisherWRP._frame.setLocationRelativeTo(dm.accessFrame());
            ProductPublisherWRP._frame.setVisible(true);
        }
    }

    /**
     * Any exception from the markdown processor is wrapped so callers receive a
     * UserVisibleException instead.
     */
    static String markdownToHTML(final String markdown) throws UserVisibleException {
        try {
            final String html = Processor.process(markdown);
            return html;
        } catch (Exception e) {
            throw new UserVisibleException("Failed to parse markdown", e);
        }
    }

    /**
     * Reads the whole response into memory one character at a time until read returns -1. On any
     * failure it logs the URL and rethrows, and the finally block closes the reader on both paths.
     */
    public static String downloadFile(final String name, final String urlString) throws UserVisibleException {
        Reader reader = null;
        try {
            final URL url = new URL(urlString);
            final URLConnection con = url.openConnection();
            // ISO-8859-1 maps each byte to exactly one character, so decoding never fails, but
            // multi-byte UTF-8 text comes through as several characters.
            final String charset = "ISO-8859-1";
            reader = new InputStreamReader(con.getInputStream(), charset);
            final StringBuilder buf = new StringBuilder();
            while (true) {
                final int ch = reader.read();
                if (ch < 0) {
                    break;
                }
                buf.append((char) ch);
            }
            final String str = buf.toString();
            return str;
        } catch (Exception e) {
            ProductPublisherWRP.lg.warn("Failed to load " + name + " with URL: " + urlString);
            throw new UserVisibleException("Failed to load the " + name + ". Please verify you have a working Internet connection. If this problem persists please contact Support.", e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception ex2) {
                    ProductPublisherWRP.lg.warn("Failed to close reader", ex2);
                }
            }
        }
    }

    static boolean constrainSize(final File file, final ImageObserver obs) throws UserVisibleException {
        // Limits are 940 wide by 720 high; the boolean result is passed through from D20ImageUtil
        // unchanged.
        return D20ImageUtil.constrainSize(file, 940, 720, obs);
    }

    /**
     * Works on a copy with the original file's extension so the user's file is never resized. The
     * finally block marks the temp file for deletion at exit even when resizing fails. Only
     * IOException is converted here, while a UserVisibleException from constrainSize propagates as
     * is.
     */
    static File createConstrainedTemp(final File origFile, final ImageObserver obs) throws UserVisibleException {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("blueprintImage", "." + FileLibrary.getExtension(origFile));
            FileLibrary.copyFile(origFile, tempFile);
            constrainSize(tempFile, obs);
            return tempFile;
        } catch (IOException ioe) {
            throw new UserVisibleException("Failed to create contrained image.");
        } finally {
            if (null != tempFile) {
                tempFile.deleteOnExit();
            }
        }
    }

    boolean transact(final Consumer<GMLive> logic) {
        // Delegates to the DM's live connection, passing this window's blocker along with the
        // logic.
        return this._dm.peekLive().transact(this.peekBlocker(), logic);
    }

    static {
        MAX_IMAGE_W = 940;
        lg = Logger.getLogger(ProductPublisherWRP.class);
        // Starts with no window open, so the first demand builds one.
        ProductPublisherWRP._frame = null;
    }

    /**
     * buildContent starts the loading logic and returns an empty area as a placeholder until
     * WelcomeCard replaces it.
     */
    private class InitCard extends ProductCard {
        @Override
        protected JComponent buildContent() {
            new InitLogic();
            return LAF.Area.clear();
        }

        private class InitLogic extends AbstractBlockerControl {
            InitLogic() {
                super();
            }

            @Override
            protected void doLogic() {
                // The model is assigned before the card switch so WelcomeCard and later cards find
                // it already loaded.
                ProductPublisherWRP.this._model = ProductPublisherWRP.this.loadModel();
                InitCard.this.pokeCard(new WelcomeCard());
            }
        }
    }
}
