/*
 * Publishes a product blueprint to the marketplace through upload(). For a product that was
 * uploaded before, it first asks which parts to resend. It can then export the blueprint's stored
 * references, resource paths, rule files, rules and the blueprint itself into a temp folder. Next
 * it pushes the description and images to a per-company, per-product directory, and then uploads
 * the archive over a live server connection. The publisher wrapper and blueprint are shared by
 * every step. One Stoppable carries cancellation throughout, and it is turned into
 * UserCancelledException.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.CreateNewProductWRP;
import com.calsatro.d20.common.util.Pusher;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.dm.product.addons.FileExportLogic;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class UploadProductLogic {
	private static final Logger lg = Logger.getLogger(UploadProductLogic.class);

	/**
	 * Supplies the model, blocker, DM, server connection and saving for every step.
	 */
	private final ProductPublisherWRP _wrp;
	/**
	 * Read to build the archive and URLs, and written back with Paizo data and the upload time.
	 */
	private final ProductBlueprintModel _blueprint;
	UploadProductLogic(ProductPublisherWRP wrp, ProductBlueprintModel blueprint) {
		this._wrp = wrp;
		this._blueprint = blueprint;
	}

	AllProductsCard.ProductRow upload() throws UserCancelledException, UserVisibleException {
	
		// Read before anything changes it, because a first upload skips the options dialog and
		// sends everything.
		boolean previouslyUploaded = _blueprint.isUploaded();
		UploadOptionsWRP uploadControlWRP = new UploadOptionsWRP();
		if(previouslyUploaded) {
			uploadControlWRP.showDialog(_wrp);

			if( uploadControlWRP.isCancelled() ) {
				throw new UserCancelledException("upload options canceled");
			}
		}

		// For a first upload both flags are true without the dialog being shown; otherwise they
		// follow the user's choices.
		final boolean doFTP = !previouslyUploaded || uploadControlWRP.doFTP();
		final boolean doProduct = !previouslyUploaded || uploadControlWRP.doProduct();

		ProductHandle handle = _blueprint.getHandle();
		final ProductMetaData product = _wrp.peekModel().buildProduct(handle);
		final PaizoProduct paizoProduct = _wrp.peekModel().buildPaizoProduct(handle);
		// The id must be set before doFTP, which builds the remote directory from it.
		product.setId(handle.getId());
		// Captured before uploadProduct can fill in the id, so the summary only mentions Paizo
		// data when this run created it.
		final boolean doPaizoCode = (paizoProduct.getId() == null || paizoProduct.getId() == 0);
		BlockerView blocker = _wrp.peekBlocker();
		Stoppable stopper = new Stoppable();
		// The cancel button is removed again in the finally block, whatever the outcome.
		LAF.Button.introduceCancel(blocker, stopper);
		File folder = null;
		try{
			if( doProduct) {
				folder = createTempFolder();
				prepArchiveFolder(folder, blocker, stopper);
			}

			doFTP(product, stopper, doFTP);
			// Stops before any server upload if the user cancelled during the description and
			// image push.
			if(!stopper.stillAlive())throw new UserCancelledException("Canceled after FTP");

			uploadProduct(product, paizoProduct, folder, blocker, stopper, doProduct);
			// The summary dialog is queued on the Swing event thread and shows after this method
			// has returned.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					final StringBuilder msg = new StringBuilder("Uploaded successfully:");
					if(doFTP)msg.append("\n - Description & Images");
					if(doProduct)msg.append("\n - Product Data");
					if(doPaizoCode && paizoProduct.getPaizoCodeVersion() != null && !paizoProduct.getPaizoCodeVersion().isEmpty())msg.append("\n - Paizo Product Data");
					D20LF.Dlg.showInfo(_wrp, msg.toString());
				}});

		}
		finally{
			// The folder is null when no product data was prepared; a failed delete is only logged
			// and does not fail the upload.
			if( null != folder) {
				boolean deleted = FileLibrary.deleteEntireTree(folder);
				if( !deleted) {
					lg.warn("Failed to delete temp folder: "+folder.getAbsolutePath());
				}
			}
			blocker.removeCancelButton();
		}
		// Built from product and paizoProduct as uploadProduct left them, including any
		// server-assigned Paizo fields.
		return new AllProductsCard.ProductRow(product, paizoProduct);
	}

	/**
	 * Exports in a fixed order: stored references, resource paths, add-on rule files, rules, and
	 * finally the blueprint serialized as blueprint.dat.
	 */
	private void prepArchiveFolder(File folder, ProgressListener progress, Stoppable stopper) throws UserVisibleException, UserCancelledException {

		ExportStoredRefLogic<?,?>[] storedLogics = new ExportStoredRefLogic<?,?> []{
			new ExportStoredMapLogic(),
			new ExportStoredCreatureLogic(),
			new ExportStoredHandoutLogic(),
			new ExportStoredFeatureBehaviorLogic(),
			new ExportStoredFeatureTriggerLogic(),
			new ExportStoredPoolLogic(),
			new ExportStoredCreatureClassTemplateLogic(),
			new ExportStoredScriptLogic(),
		};

		ExportRESLogic [] resLogics = new ExportRESLogic [] {
			new ExportRESLogic("FLR", _blueprint.getFlrPaths()),
			new ExportRESLogic("CTR", _blueprint.getCtrPaths()),
			new ExportRESLogic("ITEM", _blueprint.getItemPaths()),
			new ExportRESLogic("LIGHTS", _blueprint.getLightsPaths()),
			new ExportRESLogic("MARKERS", _blueprint.getMarkersPaths()),
			new ExportRESLogic("STATUS", _blueprint.getStatusPaths())};

		FileExportLogic [] otherFileExportLogics = new FileExportLogic [] {
			new FileExportLogic("rules", new ArrayList<String>(_blueprint.getAddonsRulesPaths())) };

		try{
			DM dm = _wrp.peekDM();
			for(ExportStoredRefLogic<?,?> logic : storedLogics) logic.export(dm, _blueprint, folder, progress, stopper);
			for(ExportRESLogic logic : resLogics) logic.export(dm, folder, progress, stopper);
			for(FileExportLogic logic : otherFileExportLogics) logic.export(dm, folder, progress, stopper);
			new ExportRulesLogic(_blueprint.getRules()).export(dm, folder, progress, stopper);
			XML.toXML(_blueprint, new File(folder, "blueprint.dat"));
		}
		catch(Stoppable.DeathSignaledException dse) {
			throw new UserCancelledException("prep canceled");
		}
		catch(Exception e){
			throw new UserVisibleException("Failed to prepare Product archive", e);
		}
	}

	static File createTempFolder() throws UserVisibleException {
		return JudgeTempDir.createTempDir2();
	}

	/**
	 * Builds the remote directory as mp/company/id, so company 12 and product 345 give mp/12/345
	 * with desc.html under it. The URLs on product are set even when doFTP is false, so the
	 * metadata always points at them.
	 */
	private void doFTP(final ProductMetaData product, Stoppable stopper, boolean doFTP) throws UserVisibleException, UserCancelledException {
		String dir = "mp/"+Integer.toString(product.getCompanyID())+"/"+Integer.toString(product.getId());
		// Keeps insertion order for the push; a later file with the same name replaces an earlier
		// entry.
		Map<String, File> files = new LinkedHashMap<>();

		String basePath = "https://marketplace.example/"+dir+'/';

		DescriptionPackage descPackage = null;
		if(doFTP) {
			descPackage = new DescriptionPackage(_wrp);
			descPackage.create(_blueprint, false, _wrp.peekBlocker(), stopper);
			files.put("desc.html", descPackage.peekDescFile());
			for(File file : descPackage.peekAdditionalFiles()) {
				files.put(file.getName(), file);
			}
		}

		product.setDescriptionURL(basePath+"desc.html");
		String imagePath = _blueprint.getImagePath();
		File fileImage = new File(imagePath);
		// The extension is taken from the constrained copy, not from the original path.
		fileImage = ProductPublisherWRP.createConstrainedTemp(fileImage, _wrp);
		final String extImage = FileLibrary.getExtension(fileImage);
		String nameImage = "image."+extImage;
		files.put(nameImage, fileImage);
		product.setFullImageURL(basePath+nameImage);

		String thumbPath = _blueprint.getThumbPath();
		String thumbnailURL = basePath;
		// When thumb and image share a path, the thumbnail URL reuses the image name (for example
		// image.png) and no thumb file is added.
		if(!thumbPath.equals(imagePath)) {
			File fileThumb = new File(thumbPath);
			fileThumb = ProductPublisherWRP.createConstrainedTemp(fileThumb, _wrp);
			final String extThumb = FileLibrary.getExtension(fileThumb);
			String nameThumb = "thumb."+extThumb;
			files.put(nameThumb, fileThumb);
			thumbnailURL += nameThumb;
		}
		else {
			thumbnailURL +=nameImage;
		}
		product.setThumbnailURL(thumbnailURL);

		if(doFTP) {
			try {
				Pusher.push(dir, files, _wrp.peekBlocker(), stopper);
			}
			finally {
				// The description package is disposed even if the push throws.
				if( null != descPackage) descPackage.dispose();
			}
		}
	}

	/**
	 * Always opens a connection and requests an upload key, even when only description and images
	 * were chosen.
	 */
	private void uploadProduct(final ProductMetaData product, final PaizoProduct paizoProduct, File folder, ProgressListener progress, Stoppable stopper, boolean doProduct) throws UserVisibleException, UserCancelledException {

		GMLive live = _wrp.connect();
		try {
			DLCCreatorServices creator = live.peekCreator();

			DLCContentUploadKey contentUploadKey = creator.requestDLCFileUpload(product,true);
			// A Paizo product is created only when a non-blank code exists and no version is set
			// yet. The server's reply is then copied into paizoProduct.
			if(paizoProduct.getPaizoCode() != null && !paizoProduct.getPaizoCode().trim().isEmpty() && (paizoProduct.getPaizoCodeVersion() == null || paizoProduct.getPaizoCodeVersion().trim().isEmpty())) {
				PaizoProduct paizoProductResp = creator.createPaizoProduct(paizoProduct);
				paizoProduct.setId(paizoProductResp.getId());
				paizoProduct.setPaizoCode(paizoProductResp.getPaizoCode());
				paizoProduct.setProductType(paizoProductResp.getProductType());
				paizoProduct.setProductCodeSuffix(paizoProductResp.getProductCodeSuffix());
				paizoProduct.setSuggestedRetailPrice(paizoProductResp.getSuggestedRetailPrice());
				paizoProduct.setOfferingPrice(paizoProductResp.getOfferingPrice());
				paizoProduct.setPaizoCodeVersion(paizoProductResp.getPaizoCodeVersion());

				// Copied onto the handle so that saveModel below persists the server's Paizo
				// values.
				_blueprint.getHandle().setPaizoProductId(paizoProduct.getId());
				_blueprint.getHandle().setPaizoCode(paizoProduct.getPaizoCode());
				_blueprint.getHandle().setPaizoType(paizoProduct.getProductType());
				_blueprint.getHandle().setPaizoSuffix(paizoProduct.getProductCodeSuffix());
				_blueprint.getHandle().setSuggestedRetailPrice(paizoProduct.getSuggestedRetailPrice());
				_blueprint.getHandle().setOfferingPrice(paizoProduct.getOfferingPrice());
				_blueprint.getHandle().setPaizoCodeVersion(paizoProduct.getPaizoCodeVersion());
			}

			if( doProduct) {
				File uploadedFile = CreateNewProductWRP.uploadFolder(contentUploadKey, product, folder, progress, stopper);
				validateUpload(product, creator, uploadedFile);
				// Gifting happens only on a first upload; a gift failure is shown to the user but
				// does not abort the upload.
				if(!_blueprint.isUploaded()) {
					try {
						giftToCreator(creator, product);
					}
					catch (Exception e) {
						D20LF.Dlg.showError(_wrp, "Failed to gift to Creator", e);
					}
				}
			}
			// Runs for both kinds of upload, so the timestamp and save follow every successful
			// run.
			_blueprint.setLastUploaded(System.currentTimeMillis());
			_wrp.saveModel();
		}catch(Stoppable.DeathSignaledException dse) {
			throw new UserCancelledException(dse.getMessage());
		}
		catch(Exception e) {
			throw new UserVisibleException("Failed to upload Product", e);
		}
		finally {
			// Disconnects whether the upload succeeded, failed or was cancelled.
			live.disconnect();
		}
	}	

	/**
	 * Hashes the uploaded file with SHA-256 and asks the server to confirm it under the product's
	 * file specifier. A false answer or a read error becomes UserVisibleException.
	 */
	private void validateUpload(final ProductMetaData product, DLCCreatorServices creator, File uploadedFile) throws UserVisibleException {
		try {
			String sha256 = FileLibrary.sha256File(uploadedFile);
			boolean validated = creator.validateDLCFileUpload(product.getFileSpecifier(), sha256);
			if(!validated)throw new UserVisibleException("Failed to validate upload.");
		} catch (IOException e) {
			throw new UserVisibleException("Failed to validate upload", e);
		}
	}

	private void giftToCreator(DLCCreatorServices creator, ProductMetaData product) throws UserVisibleException {
		// Gifts to the DM's license holder only; any returned name counts as a failure.
		List<String>failedUsernames = creator.giftToExactUsernames(product.getFileSpecifier(), Collections.singletonList(_wrp.peekDM().peekLicenseHolder()));
		if(!failedUsernames.isEmpty()) {
			throw new UserVisibleException("Failed to gift the Product to you.");
		}
	}
}
