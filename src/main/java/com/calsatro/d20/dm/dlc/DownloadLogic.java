/*
 * Downloads one product, off the JavaFX thread, inside the aspect's transaction, which supplies a
 * live connection. It resolves metadata through the supplied function and asks the catalog to
 * prepare the download. It writes the info XML and thumbnail next to the encrypted file, and
 * transfers the file unless an existing copy's MD5 already matches. On success it tells the
 * download handler and the server, then shows a hint. Cancellation is checked between steps and
 * passed into the transfer; a canceled or failed run ends in recognizeAbortedDownload.
 */
package com.calsatro.d20.dm.dlc;

import com.evrenix.jfx.thread.SafeRunnable;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

final class DownloadLogic extends SafeRunnable{
	private static final Logger lg = Logger.getLogger(DownloadLogic.class);
	
	private final DownloadedContentGump _aspect;
	private final Function<GMLive, Optional<ProductMetaData>> _fProduct;
	private final ProgressListener _progress;
	private final Stoppable _stopper;
	
	DownloadLogic(DownloadedContentGump aspect, Function<GMLive, Optional<ProductMetaData>> product, Stoppable stopper, ProgressListener progress) {
		_aspect = aspect;
		_fProduct = product;
		_stopper = stopper;
		_progress = progress;
	}

	@Override
	protected void safeRun() {
		// transact passes the GMLive connection that doIt uses for metadata lookup and catalog
		// calls.
		_aspect.transact(this::doIt);
	}
	
	private void doIt(GMLive live) {
		Optional<ProductMetaData> optProduct = _fProduct.apply(live);
		// If no metadata is found, the whole body is skipped and the download handler gets no
		// callback.
		optProduct.ifPresent( product->{
			try {
				File localEncyptedFile = DownloadedContentGump.peekAssetLocalEncryptedFile(product.getId(), _aspect.peekDM().peekLicenseHolder());
				FileLibrary.ensurePathExists(localEncyptedFile);
				
				int productId=product.getId();
				
				_progress.updateMessage("Preparing...");
		
				CatalogServices catalog = live.peekCatalog();
				
				DLCDownloadData downloadData = catalog.prepareProductForDownload(productId);
				
				// Cancellation is checked before the info file and before the thumbnail; after
				// that, only the transfer itself watches the stopper.
				_stopper.throwIfDead();
				downloadProductInfo(localEncyptedFile, product);
				_stopper.throwIfDead();
				downloadProductThumbnail(localEncyptedFile, product);
				
				String msg;
				// When the MD5 matches, no transfer happens, but the run still reports success
				// with a different message.
				if (!isFileAlreadyLocal(localEncyptedFile, downloadData)) {
					downloadProduct(product, localEncyptedFile, downloadData, catalog);
					msg = "Successfully downloaded product: " + product.getName();
				} else
					msg = "Product already local: " + product.getName();
				
				_progress.updateProgress(100, "Download complete.");
				_aspect.peekDownloadHandler().recognizeProductDownloaded(product);
				catalog.notifyOnDownloadComplete(productId, CatalogServices.DLCDownloadResult.SUCCESS.ordinal(), msg);
		
				lg.info("Encrypted Product: " + productId + " downloaded to: " + localEncyptedFile.getAbsolutePath());
				
				this.showDownloadHint();
			}catch(Stoppable.DeathSignaledException dse) {
				lg.info("User canceled download");
				_progress.updateProgress(0f, "Download canceled.");
				// The pause keeps the zero progress and the cancel message on screen before the
				// row reverts.
				SwingLibrary.providePause(1_270);
				_aspect.peekDownloadHandler().recognizeAbortedDownload(product);
			}catch(Exception e) {
				D20LF.Dlg.showError(_aspect.blocker(), "Failed to download", e);
				_aspect.peekDownloadHandler().recognizeAbortedDownload(product);
			}
		});
	}

	private void showDownloadHint() {
		_aspect.peekDM().triggerHint("marketplace_successful_download", _aspect.blocker());		
	}

	/**
	 * Any failure, including the two file checks below, is reported to the server as FAILURE with
	 * a stack trace and then rethrown. doIt then shows the error and reports an abort. A failure
	 * to notify the server is only logged, so the original exception still propagates.
	 */
	private void downloadProduct(ProductMetaData product, File localEncyptedFile, DLCDownloadData downloadData, CatalogServices catalog) throws Exception{
		try {
			ContentMarketplaceWRP.performSmartDownload(downloadData,
					localEncyptedFile,
					_progress, _stopper, catalog);
		
			if (!localEncyptedFile.isFile())
				throw new UserVisibleException("The local file does not exist.");
			
			// An empty result removes the whole parent folder, including the info and thumbnail
			// files written earlier.
			if (localEncyptedFile.length() == 0) {
				File parent = localEncyptedFile.getParentFile();
				lg.warn("Removing local Product folder: " + parent.getAbsolutePath());
				try {
					FileLibrary.deleteEntireTreeOrThrow(parent);
				} catch (Exception e) {
					// logged and swallowed
					lg.warn("Failed to delete local Product folder.", e);
				}
				// throwing error as there is nothing we can do to resurrect the empty file.
				throw new UserVisibleException(
						D20LF.Dlg.appendContactSupport("The downloaded Product is empty"));
			}
		}catch(Exception e) {
			// Product download failed, notify the server before rethrowing
			try {
				catalog.notifyOnDownloadComplete(product.getId(), CatalogServices.DLCDownloadResult.FAILURE.ordinal(), "Product download failed: " + product.getName() + ", error: " + ObjectLibrary.captureStackTrace(e));
			} catch (Exception e2) {
				lg.warn("Failed to notify server of DLC download failure.", e2);
			}
			throw e;
		}
	}
	
	/**
	 * Optional: a failure is logged and the download continues without a thumbnail.
	 */
	private void downloadProductThumbnail(File localEncyptedFile, ProductMetaData product) {
		try {
			File thumbnailFile = MarketplaceContentLibrary.defineThumbnailFile(localEncyptedFile);
			Image thumbnail = ContentMarketplaceWRP.obtainImage(product, _aspect.blocker());
			D20ImageUtil.writeToFile(thumbnailFile, thumbnail, _aspect.blocker(), D20ImageUtil.Format.PNG);
		} catch (Exception e) {
			// log and swallow
			lg.error("Failed to create thumbnail file", e);
		}
	}

	/**
	 * Optional: a failure is logged and the download continues without an info file.
	 */
	private void downloadProductInfo(File localEncyptedFile, ProductMetaData product) {
		try {
			File infoFile = MarketplaceContentLibrary.defineInfoFile(localEncyptedFile);
			XML.toXML(new DownloadedProductInfo(product, _aspect.peekDM().peekLicenseHolder()), infoFile);
		} catch (Exception e) {
			// log and swallow
			lg.error("Failed to create info file", e);
		}
	}

	/**
	 * True only if the file exists and its MD5 matches the download data. A file that cannot be
	 * read counts as not local, so it is downloaded again.
	 */
	private boolean isFileAlreadyLocal(File localEncyptedFile, DLCDownloadData downloadData) {
		boolean fileAlreadyLocal = false;
		if (localEncyptedFile.isFile()) {
			String fileMD5;
			try {
				fileMD5 = FileLibrary.md5File(localEncyptedFile);
			} catch (IOException e) {
				lg.error("Failed to determine md5 of: " + localEncyptedFile.getAbsolutePath());
				return false;
			}
			if (downloadData.matchesMD5(fileMD5))
				fileAlreadyLocal = true;
		}
		return fileAlreadyLocal;
	}
}
