/*
 * Builds the owned-products view, a content table inside a blocker region, and implements
 * DownloadHandler so marketplace purchases and downloads reach the table. Product scans and
 * deletions run as BlockerTasks bound to the blocker, and table changes go through
 * JFXThread.runSafe. sync and syncProduct write an info XML for each owned product, then
 * scanForProducts is rerun and the table's items are replaced. _table and _blocker are set only in
 * buildNode, so refresh, deleteProducts and the callbacks assume the node has been built.
 */
package com.calsatro.d20.dm.dlc;

import com.ralvavia.jfx.node.D20SimpleNodeWrap;
import com.evrenix.common.FileCommon;
import com.evrenix.jfx.image.ImageCoupling;
import com.evrenix.jfx.node.ImageBestFitRegion;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadNever;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.ProductMetaData;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

class MyContentWrap extends D20SimpleNodeWrap implements DownloadHandler {
    private static final Logger lg = Logger.getLogger(MyContentWrap.class);
    private final DownloadedContentGump _gump;
    private BlockerRegion _blocker;
    private ContentTableWrap _table;

    MyContentWrap(DownloadedContentGump gump) {
        _gump = gump;
    }

    @Override
    protected Node buildNode() {
        BorderPane pane = new BorderPane();

        _table = new ContentTableWrap(_gump, this);
        pane.setCenter(_table.peekNode());
        // The listener reads _table, so it is attached only after the table exists. updateDetail
        // is also called once directly, because the listener fires only on later changes.
        peekSelected().addListener(new ListChangeListener<DownloadedProduct>() {
            @Override
            public void onChanged(Change<? extends DownloadedProduct> c) {
                updateDetail();
            }
        });

        updateDetail();

        // The blocker region wraps the pane and is the node returned. The first scan is bound to
        // it through runSafe, and a failure to start that scan is only logged.
        _blocker = new BlockerRegion(pane);
        JFXThread.runSafe(() -> {
            try {
                _blocker.bindTo(new InitTask());
            } catch (Exception e) {
                lg.error("Failed to scan for products.", e);
            }
        });

        return _blocker;
    }

    private ObservableList<DownloadedProduct> peekSelected() {
        return _table.peekTable().getSelectionModel().getSelectedItems();
    }

    /**
     * Scans inside the blocker task and hands the list to updateTable.
     */
    private class InitTask extends BlockerTask {
        @Override
        protected void performTask() {
            updateTable(_gump.scanForProducts());
        }

    }

    /**
     * Replaces all unfiltered items with the full rescan instead of merging, so rows for products
     * no longer found disappear.
     */
    @JFXThreadSafe
    private void updateTable(List<DownloadedProduct> products) {
        JFXThread.runSafe(() -> {
            _table.peekUnfilteredItems().setAll(products);
        });
    }

    /**
     * Needs buildNode to have run first, since _blocker is unset before then.
     */
    void refresh() {
        _blocker.bindTo(new InitTask());
    }

    private void updateDetail() {
    }

    /**
     * Inside one gump transaction, this fetches the marketplace report and writes info for each
     * published product whose id is in the owned set. Any exception there is shown as an error
     * dialog over the blocker, and the table is still rescanned afterwards.
     */
    @JFXThreadNever
    void sync(BlockerView blocker) {
        MinPause paws = MinPause.quick();

        _gump.transact((live) -> {
            try {
                MarketplaceProductsReport report = MarketplaceProductsReport.populate(live);
                Set<Integer> ownedProductIDs = report.getOwnedProductIDs();
                for (ProductMetaData product : report.getAllPublishedProducts().values()) {
                    // Only products the user owns are synced
                    if (ownedProductIDs.contains(product.getId()))
                        syncProduct(product);
                }
            } catch (Exception e) {
                D20LF.Dlg.showError(blocker, "Problem occurred during sync", e);
            }
        });

        updateTable(_gump.scanForProducts());

        paws.conclude();
    }

    /**
     * Writes only the info XML, at a path derived from the product id and the licence holder; the
     * encrypted file is not created here. Errors are logged and swallowed, so one bad product does
     * not stop the loop in sync.
     */
    private void syncProduct(ProductMetaData product) {
        lg.debug("Syncing product: " + product);
        try {
            String owner = _gump.peekDM().peekLicenseHolder();

            DownloadedProductInfo info = new DownloadedProductInfo(product, owner);

            File encryptedFile = DownloadedContentGump.peekAssetLocalEncryptedFile(product.getId(), owner);

            File infoFile = MarketplaceContentLibrary.defineInfoFile(encryptedFile);
            FileCommon.ensurePathExists(infoFile);

            XML.toXML(info, infoFile);
        } catch (Exception e) {
            lg.error("Failed to sync.", e);
        }
    }

    /**
     * The confirmation is a Swing dialog, so it runs on the Swing event thread. All chosen
     * products go into one DeleteTask, bound only after the user confirms.
     */
    void deleteProducts(List<DownloadedProduct> products) {
        SwingUtilities.invokeLater(() -> {
            if (D20LF.Dlg.showConfirmation(_gump.accessFrame(), "Are you sure you want to delete your local copy?")) {
                _blocker.bindTo(new DeleteTask(products));
            }
        });
    }

    @Deprecated
    private class DetailWrap extends D20SimpleNodeWrap {

        private Label _labelName;
        private Button _buttonDelete;

        private ImageCoupling _coupling;

        @Override
        protected Node buildNode() {
            _labelName = new Label("?");

            _buttonDelete = new Button("Delete Local");
            _buttonDelete.setTooltip(new Tooltip("Deletes the local version of this Product"));
            _buttonDelete.setOnAction((event) -> {
            });

            ObjectProperty<Image> detailImage = new SimpleObjectProperty<>();
            ImageBestFitRegion imageRegion = new ImageBestFitRegion(detailImage);
            imageRegion.setPrefSize(100.0, 100.0);
            _coupling = new ImageCoupling(detailImage);

            BorderPane pane = new BorderPane();
            pane.setTop(_labelName);
            pane.setLeft(imageRegion);
            pane.setRight(_buttonDelete);
            return pane;
        }

        /**
         * An empty selection disables delete and clears the image. One product shows its name and
         * thumbnail, and several enable delete, show "Multiple selection" and clear the image.
         */
        private void update(List<DownloadedProduct> selected) {
            if (selected.isEmpty()) {
                _labelName.setText("Select a Product");
                _buttonDelete.setDisable(true);
                _coupling.clear();
            } else {
                _buttonDelete.setDisable(false);

                if (selected.size() == 1) {
                    update(selected.get(0));
                } else {
                    _labelName.setText("Multiple selection");
                    _coupling.clear();
                }
            }
        }

        private void update(DownloadedProduct product) {
            _labelName.setText(product.getInfo().getName());

            File imageFile = MarketplaceContentLibrary.defineThumbnailFile(product.getFile());
            _coupling.load(imageFile);
        }
    }

    /**
     * Each product is deleted on its own, and a failure is logged with its file while the loop
     * goes on. removeFromLocal deletes only the encrypted file, so the rows remain and are
     * refreshed afterwards through runSafe.
     */
    private class DeleteTask extends BlockerTask {

        private final List<DownloadedProduct> _selected;

        private DeleteTask(List<DownloadedProduct> selected) {
            _selected = selected;
        }

        @Override
        protected void performTask() {
            for (DownloadedProduct product : _selected) {
                lg.info("Deleting: " + product);
                try {
                    product.removeFromLocal();
                } catch (Exception e) {
                    lg.error("Failed to delete: " + product.getFile(), e);
                }
            }

            JFXThread.runSafe(() -> _table.updateTable());
        }
    }

    /**
     * This is a linear search over the unfiltered items, so a product hidden by the current filter
     * is still found. Ids are boxed Integers, so they are compared with equals, and the first
     * match wins.
     */
    @JFXThreadOnly
    Optional<DownloadedProduct> findExisting(Integer productID) {
        JFXThread.throwIfNotApplicationThread();

        for (DownloadedProduct item : _table.peekUnfilteredItems()) {
            if (productID.equals(item.peekID()))
                return Optional.of(item);
        }

        return Optional.empty();
    }

    @JFXThreadOnly
    private Optional<DownloadedProduct> findExisting(ProductMetaData product) {
        return findExisting(DownloadedProduct.peekID(product));
    }

    /**
     * The product's info is written and the table rescanned before the lookup, so the product has
     * a row. On the JavaFX thread its row is then found, the filter is reset so the row is not
     * hidden, its download is started and the DM frame is brought to the front. A missing row is
     * only logged.
     */
    @Override
    @JFXThreadNever
    public void startDownload(ProductMetaData product) {
        syncProduct(product);
        updateTable(_gump.scanForProducts());

        JFXThread.runSafe(() -> {
            Optional<DownloadedProduct> optProduct = findExisting(product);
            if (optProduct.isPresent()) {
                _table.peekFilter().reset();
                _table.startDownload(optProduct.get());
                _gump.peekDM().accessFrame().toFront();
            } else {
                lg.error("Failed to find product: " + product);
            }
        });
    }

    /**
     * This takes the same steps as startDownload but starts no download; only the filter is reset
     * once the row is found.
     */
    @Override
    public void recognizePurchase(ProductMetaData product) {
        syncProduct(product);
        updateTable(_gump.scanForProducts());

        JFXThread.runSafe(() -> {
            Optional<DownloadedProduct> optProduct = findExisting(product);
            if (optProduct.isPresent()) {
                _table.peekFilter().reset();
            } else {
                lg.error("Failed to find product: " + product);
            }
        });
    }

    /**
     * Both download outcomes are forwarded to the table through runSafe, since this class keeps no
     * download state of its own.
     */
    @Override
    @JFXThreadSafe
    public void recognizeAbortedDownload(ProductMetaData product) {
        JFXThread.runSafe(() -> _table.recognizeAbortedDownload(product));
    }

    @Override
    @JFXThreadSafe
    public void recognizeProductDownloaded(ProductMetaData product) {
        JFXThread.runSafe(() -> _table.recognizeProductDownloaded(product));
    }
}
