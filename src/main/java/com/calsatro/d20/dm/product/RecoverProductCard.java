/*
 * Recovers an already published product: building the card's content starts a background worker
 * that downloads the product archive to a temp file, imports it, and waits for the import callback
 * before deleting the file. The callback rebuilds a blueprint from the archive's blueprint.dat,
 * applies the import report, downloads the full image, thumbnail and optional images into a
 * per-product recovery folder, and passes the blueprint to the parent card. helpWait and
 * helpNotify share the _notified flag under the card's monitor to join worker and callback. On
 * every path the card then switches back to its parent.
 */
package com.calsatro.d20.dm.product;

import com.evrenix.common.FileCommon;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.content.MyProductsArea;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.dlc.ContentImportReport;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class RecoverProductCard extends ProductCard {
    private static final Logger lg;
    private final AllProductsCard _parent;
    private final ProductMetaData _product;
    private final PaizoProduct _paizoProduct;
    /**
     * Set by helpNotify and cleared by helpWait, both under this card's monitor; it pairs one
     * import callback with one wait.
     */
    private boolean _notified;

    RecoverProductCard(final AllProductsCard parent, final ProductMetaData product, final PaizoProduct paizoProduct) {
        this._parent = parent;
        this._product = product;
        this._paizoProduct = paizoProduct;
    }

    // Blocks until the import callback signals completion via helpNotify.
    private void helpWait() {
        synchronized (this) {
            try {
                // Returns at once if the callback already notified before the wait began, and
                // waits again after a spurious wakeup.
                while (!this._notified) {
                    this.wait();
                }
                // Cleared so a later wait blocks until the next notify.
                this._notified = false;
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, leaving the flag as it is, and the worker goes
                // on to delete the temp file.
                RecoverProductCard.lg.warn("Interrupted", e);
            }
        }
    }

    private void helpNotify() {
        synchronized (this) {
            this._notified = true;
            this.notifyAll();
        }
    }

    @Override
    protected JComponent buildContent() {
        // The recovery thread starts while the content is built; the card itself shows only an
        // empty area.
        new RecoverLogic();
        return LAF.Area.clear();
    }

    private File peekRecoveryFile(final String filename) {
        final int id = this._product.getId();
        // Files go in a folder named by the product id, e.g. id 42 and "image.png" give
        // recovered<sep>42<sep>image.png appended to the assets path.
        return new File(DownloadedContentGump.peekAssetsPath() + "recovered" + File.separator + id, filename);
    }

    static {
        lg = Logger.getLogger(RecoverProductCard.class);
    }

    private class RecoverLogic extends AbstractBlockerControl {
        RecoverLogic() {
            super("Recovering...", false);
            this.startThread();
        }

        @Override
        protected void doLogic() {
            final ProductPublisherWRP wrp = RecoverProductCard.this.peekWRP();
            // Every step runs inside the transaction, whose live argument supplies the creator,
            // catalog and peekDM used for download and import.
            wrp.transact(live -> {
                final BlockerView blocker = RecoverProductCard.this.peekBlocker();
                final Stoppable stopper = new Stoppable();
                LAF.Button.introduceCancel(blocker, stopper);
                try {
                    File targetFile;
                    try {
                        targetFile = File.createTempFile("d20ProRecovery", ".tmp");
                    } catch (IOException e) {
                        throw new UserVisibleException("Failed to create temp file.");
                    }
                    // deleteOnExit covers the paths that leave before the explicit delete after
                    // the import.
                    targetFile.deleteOnExit();
                    MyProductsArea.downloadProduct(live.peekCreator(), live.peekCatalog(), RecoverProductCard.this._product, targetFile, blocker, stopper);
                    // The cancel button is removed once the download ends, so the stopper can
                    // abort only the download, not the import.
                    blocker.removeCancelButton();
                    live.peekDM().accessMyContent().startImport(RecoverProductCard.this._product.getName(), targetFile, false, report -> {
                        RecoverProductCard.lg.debug("Handling report: " + report);
                        blocker.updateMessage("Completing recovery...");
                        // A null report means the import was canceled; either way helpNotify runs
                        // afterwards, and any throwable from completion is caught first so the
                        // waiting worker is always released.
                        if (null != report) {
                            try {
                                this.completeRecovery(targetFile, report);
                            } catch (Throwable t) {
                                D20LF.Dlg.showError(blocker, "Unexpected exception completeing Recovery. The recovered Product may not be stable. Please try to recover it again.", t);
                            }
                        } else {
                            D20LF.Dlg.showInfo(blocker, "Recovery was canceled during import.");
                        }
                        RecoverProductCard.this.helpNotify();
                    });
                    // The worker blocks here until the callback has finished, so the temp file is
                    // deleted only after the import is done with it.
                    RecoverProductCard.this.helpWait();
                    targetFile.delete();
                } catch (UserVisibleException uve) {
                    D20LF.Dlg.showError(wrp, uve);
                } catch (LiveConnectionException lce) {
                    D20LF.Dlg.showError(wrp, "Unable to communicate with Server", lce);
                } catch (Stoppable.DeathSignaledException dse) {
                    RecoverProductCard.lg.info("Recovery canceled");
                } catch (Exception e2) {
                    D20LF.Dlg.showError(wrp, "Unexpected exception", e2);
                } finally {
                    blocker.removeCancelButton();
                    RecoverProductCard.this.pokeCard(RecoverProductCard.this._parent);
                }
            });
        }

        private void completeRecovery(final File targetFile, final ContentImportReport report) {
            // Order matters: the report is applied to the recovered blueprint, then the image and
            // thumbnail paths, emptied by obtainBlueprint, are refilled only by successful
            // downloads before the parent receives it.
            final ProductBlueprintModel blueprint = this.obtainBlueprint(targetFile);
            report.apply(blueprint);
            this.recoverOnlineResource(RecoverProductCard.this._product.getFullImageURL(), "image").ifPresent(path -> blueprint.setImagePath(path));
            this.recoverOnlineResource(RecoverProductCard.this._product.getThumbnailURL(), "thumb").ifPresent(path -> blueprint.setThumbPath(path));
            this.recoverOptionalImages(blueprint);
            RecoverProductCard.this._parent.recoveredBlueprint(blueprint);
        }

        private void recoverOptionalImages(final ProductBlueprintModel blueprint) {
            final List<String> originalPaths = blueprint.getOptionalPaths();
            final int numOptional = originalPaths.size();
            if (numOptional > 0) {
                final String descriptionURL = RecoverProductCard.this._product.getDescriptionURL();
                // Optional images are fetched from beside the description page; if its URL does
                // not end with desc.html, the optional paths are left as they were.
                if (!descriptionURL.endsWith("desc.html")) {
                    RecoverProductCard.lg.warn("Description URL malformed: " + descriptionURL);
                    return;
                }
                // Example: a description URL base/desc.html gives root base/, and originals a.png
                // and b.jpg are fetched as base/o0.png and base/o1.jpg into files o0.png and
                // o1.jpg.
                final String rootURL = descriptionURL.substring(0, descriptionURL.indexOf("desc.html"));
                final List<String> newPaths = new ArrayList<String>(numOptional);
                int i = 0;
                for (final String originalPath : originalPaths) {
                    final String extension = '.' + FileCommon.getExtension(originalPath);
                    final String filenameSansExtension = "o" + i;
                    final String optionalURL = rootURL + filenameSansExtension + extension;
                    RecoverProductCard.lg.debug("Looking for other image: " + optionalURL);
                    final File targetFile = RecoverProductCard.this.peekRecoveryFile(filenameSansExtension + extension);
                    try {
                        FileCommon.ensurePathExists(targetFile);
                        FileCommon.download(targetFile, optionalURL);
                        // A failed download is only logged and adds no entry, so the new list can
                        // be shorter, while the index still advances to keep names tied to
                        // positions.
                        newPaths.add(targetFile.getAbsolutePath());
                    } catch (Exception e) {
                        RecoverProductCard.lg.error("Failed to recover online resource", e);
                    }
                    ++i;
                }
                blueprint.setOptionalPaths(newPaths);
            }
        }

        private ProductBlueprintModel obtainBlueprint(final File archiveFile) {
            final Optional<ProductBlueprintModel> optBlueprint = this.extractBlueprint(archiveFile);
            final ProductHandle handle = new ProductHandle(RecoverProductCard.this._product, RecoverProductCard.this._paizoProduct);
            ProductBlueprintModel blueprint;
            if (optBlueprint.isPresent()) {
                blueprint = optBlueprint.get();
                // An extracted blueprint gets a handle built from this card's product data, and
                // its image and thumbnail paths are cleared so only recovered downloads fill them.
                blueprint.setHandle(handle);
                blueprint.setImagePath("");
                blueprint.setThumbPath("");
            } else {
                blueprint = new ProductBlueprintModel(handle);
            }
            return blueprint;
        }

        private Optional<String> recoverOnlineResource(final String url, final String name) {
            RecoverProductCard.lg.debug("Recovering: " + name + " from: " + url);
            final String extension = FileCommon.getExtension(url);
            // Example: name "image" and a URL ending in .png give image.png in the recovery
            // folder; no extension, or any download error, returns empty and is only logged.
            if (null == extension) {
                RecoverProductCard.lg.error("Failed to find extension on URL: " + url);
                return Optional.empty();
            }
            final String filename = name + '.' + extension;
            final File targetFile = RecoverProductCard.this.peekRecoveryFile(filename);
            try {
                FileCommon.ensurePathExists(targetFile);
                FileCommon.download(targetFile, url);
                return Optional.of(targetFile.getAbsolutePath());
            } catch (Exception e) {
                RecoverProductCard.lg.error("Failed to recover online resource", e);
                return Optional.empty();
            }
        }

        private Optional<ProductBlueprintModel> extractBlueprint(final File archiveFile) {
            try {
                final GlavBall glavBall = new GlavBall(archiveFile, GlavBall.MODE_UNPACK);
                // Only the blueprint.dat entry is read, into memory, and deserialized through
                // XML.fromXML; any failure, including a cast error, yields empty.
                final boolean hasBlueprint = glavBall.getFileKeys().contains("blueprint.dat");
                if (hasBlueprint) {
                    final byte[] data = glavBall.unpackToMemory("blueprint.dat");
                    final ProductBlueprintModel blueprint = (ProductBlueprintModel) XML.fromXML(data);
                    RecoverProductCard.lg.info("Recovered Blueprint: " + blueprint);
                    return Optional.of(blueprint);
                }
                RecoverProductCard.lg.warn("No Blueprint found");
            } catch (Exception e) {
                RecoverProductCard.lg.error("Failed to extract blueprint", e);
            }
            return Optional.empty();
        }
    }
}
