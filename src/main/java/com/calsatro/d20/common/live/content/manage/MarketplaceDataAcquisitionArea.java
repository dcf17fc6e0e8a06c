/*
 * Shows one button that downloads the current marketplace state and turns it into a model for the
 * parent area. Each click starts AcquireMarketplaceLogic, a BlockerControl whose work downloads
 * the product data XML and three config XML files. It then loads them into a MarketplaceModel, in
 * order, and packs the files and model into an AcquisitionBundle. That bundle is passed to the
 * parent's unlock on the Swing event thread. The parent's _blocker is shared by every step for
 * progress messages and error dialogs.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.util.Pusher;
import com.calsatro.d20.dm.product.ProductPublisherFTPUtil;
import com.calsatro.d20.dm.product.ProductPublisherWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Of the parent, only its _blocker and its unlock method are used.
 */
final class MarketplaceDataAcquisitionArea
extends JComponent {
  private static final Logger lg = Logger.getLogger(MarketplaceDataAcquisitionArea.class);

  private final UpdateMarketplaceArea _parent;

  MarketplaceDataAcquisitionArea(UpdateMarketplaceArea parent) {
    this._parent = parent;
    setLayout(new BorderLayout());
    setBorder(D20LF.Brdr.padded(10));

    class AcquireAction extends AbstractAction {
      AcquireAction() {
        super("Download the latest state from LIVE Server");
      }

      public void actionPerformed(ActionEvent e)
      {
        // Each click starts a new acquisition, and the constructor launches the background work.
        new MarketplaceDataAcquisitionArea.AcquireMarketplaceLogic();
      }
    }
    add(LAF.Button.alternate(new AcquireAction()), BorderLayout.NORTH);
  }

  private class AcquireMarketplaceLogic extends BlockerControl {
    AcquireMarketplaceLogic() {
      // Progress messages and error dialogs all go through the parent's blocker.
      super(AcquireMarketplaceLogic.class, "Downloading data...", _parent._blocker);

      setBlockDelay(0);

      startThread();
    }

    protected void work() {
      try {
        // Product data is fetched first because loadCategories reads it and writes the categories
        // into the temp file created just after.
        File productDataFile = downloadProductData();

        Map<String, File> configFiles = downloadCurrentConfig();
        File categoriesOutputFile = ProductPublisherFTPUtil.createTempFile("MarketplaceConfig");

        MarketplaceModel model = new MarketplaceModel();
        model.loadProducts(productDataFile);
        model.loadCategories(productDataFile, categoriesOutputFile);
        // These lookup keys must match the names requested in downloadCurrentConfig, or the
        // loaders receive whatever the map holds for a missing key.
        model.loadConfig(configFiles.get("MarketplaceConfig.xml"));
        model.loadCategoryHeaders(configFiles.get("MarketplaceCategoryHeaders.xml"));
        model.loadTags(configFiles.get("MarketplaceTags.xml"));

        final AcquisitionBundle bundle = new AcquisitionBundle(productDataFile, categoriesOutputFile, model);
        // unlock runs on the Swing event thread instead of this worker thread; bundle is final so
        // the anonymous Runnable can capture it.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            _parent.unlock(bundle);
          }
        });
      } catch (UserVisibleException uve) {
        // On either failure path unlock is never called, so the parent receives no bundle.
        D20LF.Dlg.showError(MarketplaceDataAcquisitionArea.this._parent._blocker, uve);
      } catch (UserCancelledException uce) {
        lg.info("Canceled acquisition");
      }
    }

    private File downloadProductData() throws UserVisibleException {
      // A null host means no override, so the regenerate endpoint is asked for the data URL;
      // otherwise the catalog is read straight from the overridden host on port 8033.
      String url = LiveFrameWRP.peekOverriddenHostOrNull();
      String command;
      if (null == url) {
        // The regenerate endpoint replies with the URL to fetch the data from
        command = ProductPublisherWRP.downloadFile("Regenerate Command", "https://content.example/mp/regenerate");
      } else {
        command = "https://" + url + ":8033/dlcCatalog/viewAll";
      }

      lg.debug("Obtained command: " + command);

      // The message switches before the data download so the blocker shows which stage is running.
      MarketplaceDataAcquisitionArea.this._parent._blocker.updateMessage("Generating data...");

      MinPause paws = MinPause.quicker();
      String xml;
      try {
        xml = ProductPublisherWRP.downloadFile("Marketplace Data", command);
      }
      catch (UserVisibleException uve){
        // Rewrapped so the dialog shows a stage-specific message, with the original error kept as
        // the cause.
        throw new UserVisibleException("Failed to download data", uve);
      }
      paws.conclude();

      // Written to a temp file because the model's product and category loaders take files.
      File file = ProductPublisherFTPUtil.createTempFile("MarketplaceData");
      try {
        // downloadFile decodes as ISO-8859-1, so encoding back with it restores the downloaded bytes.
        FileLibrary.writeDataToFile(xml.getBytes(StandardCharsets.ISO_8859_1), file);
      }
      catch (Exception e) {
        throw new UserVisibleException("Failed to write XML to file", e);
      }

      lg.debug("Downloaded product data to: " + file.getAbsolutePath());

      return file;
    }

    private Map<String, File> downloadCurrentConfig() throws UserVisibleException, UserCancelledException {
      // These three names are the keys that work looks up in the returned map.
      List<String> filenames = new LinkedList<>();
      filenames.add("MarketplaceConfig.xml");
      filenames.add("MarketplaceCategoryHeaders.xml");
      filenames.add("MarketplaceTags.xml");

      try {
        // A fresh Stoppable is passed and not kept, so nothing in this class can stop the pull
        // early.
        Map<String, File> files = Pusher.pull("Data", filenames, MarketplaceDataAcquisitionArea.this._parent._blocker, new Stoppable());
        return files;
      }
      catch(Exception e){
        // Any exception from pull, whatever its type, becomes a single user-visible error.
        throw new UserVisibleException("Unable to download config files", e);
      }
    }
  }
}
