/*
 * Provides a modal dialog that creates a downloadable content product from a specifier and a local
 * folder, plus static helpers for validating, packing and uploading. Pressing Create, or Enter in
 * either field, starts CommitLogic, a BlockerControl started through startThread in its
 * constructor. CommitLogic validates the input and folder layout, asks DLCCreatorServices for an
 * upload key, packs the folder into a temporary file and PUTs it with a Content-MD5 header. It
 * then reports a SHA-256 of the packed file back to the services. When it reaches the end, it
 * stores the specifier, clears _isCanceled and closes the window; the parent reads the result
 * through isCanceled and getCreatedSpecifier.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPHeader;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.common.util.net.HTTPResponse;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public final class CreateNewProductWRP
		extends MGWindowReadyPanel {

	private final MyProductsArea _parent;
	private final DLCCreatorServices _services;
	private final JTextField _specifier, _filePath;
	private final BlockerView _blocker;

	private String _createdSpecifier;
	/**
	 * Starts true and is set false only at the end of a commit, so closing the dialog any other
	 * way reads as canceled.
	 */
	private boolean _isCanceled;

	CreateNewProductWRP(DLCCreatorServices services, String spec, MyProductsArea parent) {
		_isCanceled = true;
		_services = services;
		_parent = parent;

		_createdSpecifier = null;

		final int FF = 16;

		_specifier = D20LF.T.field(spec, FF, 50);
		_specifier.setToolTipText("A unique identifier for this Content.  Use / to create a folder structure");

		_filePath = D20LF.T.field("", FF);
		_filePath.setToolTipText("The path to the folder with the files and directories to be packaged for this Content");

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.add(D20LF.Pnl.labeled(
				new String[] { "Specifier", "Content Folder" },
				new JComponent[] { _specifier, buildContent_Path() }));

		class CommitAction
				extends AbstractAction {

			CommitAction() {
				super("Create");
			}

			/**
			 * Constructing CommitLogic is enough to start its work.
			 */
			public void actionPerformed(ActionEvent ae) {
				new CommitLogic();
			}
		}
		CommitAction commitAction = new CommitAction();

		area.add(PanelFactory.newFloatingPanelH(LAF.Button.common(commitAction)), BorderLayout.SOUTH);

		area.setBorder(D20LF.Brdr.padded(40, 8, 40, 8));

		// Enter in either text field commits, the same as the button.
		_specifier.addActionListener(commitAction);
		_filePath.addActionListener(commitAction);

		_blocker = MarketLAF.Area.blocker(area);

		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);
		setModal(true);
	}

	boolean isCanceled() {
		return _isCanceled;
	}

	private JComponent buildContent_Path() {
		JComponent area = LAF.Area.clear(2, 0);
		area.add(_filePath, BorderLayout.CENTER);
		area.add(LAF.Button.common(new PathAction()), BorderLayout.EAST);
		return area;
	}

	private class PathAction extends AbstractAction {

		PathAction() {
			super("Path");
			putValue(SHORT_DESCRIPTION, "Opens a file chooser to browse to the Content Folder");
		}

		/**
		 * Cancelling the chooser throws UserCancelledException, which leaves the field unchanged.
		 */
		public void actionPerformed(ActionEvent ae) {
			try {
				File file = FileChooserFactory.showBasicOpenDirectoryChooser(_blocker, null);
				_filePath.setText(file.getAbsolutePath());
			} catch (UserCancelledException uce) {
				// No-op
			}
		}
	}

	String getCreatedSpecifier() {
		return _createdSpecifier;
	}

	public String getTitle() {
		return "Create New Product";
	}

	/**
	 * Trims the text and turns backslashes into slashes; for example, " maps\\cave " becomes
	 * "maps/cave", and "mapscave" is what gets checked for illegal characters.
	 */
	public static String resolveFileSpecifier(JTextComponent field)
			throws UserVisibleException {
		String specifier = field.getText().trim();
		specifier = specifier.replace("\\", "/");

		// Slashes are removed before the check so that folder separators pass; a returned char of
		// 0 means no illegal character was found.
		char illegal = FileLibrary.hasIllegalFileCharacter(specifier.replace("/", ""));
		if (illegal != 0 && illegal != '/')
			throw new UserVisibleException("Specifier not allowed to have the character '" + illegal + "'");

		return specifier;
	}

	private String resolveFileSpecifier()
			throws UserVisibleException {
		return resolveFileSpecifier(_specifier);
	}

	/**
	 * Only converts separators; for example, C:\dlc\pack becomes C:/dlc/pack. This overload does
	 * not trim, while the instance overload trims first.
	 */
	static String resolveFilePath(String text) {
		text = text.replace("\\", "/");
		return text;
	}

	private String resolveFilePath() {
		String text = _filePath.getText().trim();
		return resolveFilePath(text);
	}

	private class CommitLogic
			extends BlockerControl {

		private CommitLogic() {
			super(CommitLogic.class.getName(), "Creating...", _blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			// Created before validation and concluded only on the path that closes the window.
			final MinPause paws = new MinPause(2000);
			// Cleared first so that a failed attempt leaves no stale specifier behind.
			_createdSpecifier = null;
			try {

				String resolveFileSpecifier = resolveFileSpecifier();
				if (resolveFileSpecifier.isEmpty()) {
					_blocker.setComponentRequestingFocus(_specifier);
					throw new UserVisibleException("Please choose a File Specifier");
				}

				String filePath = resolveFilePath().trim();
				if (filePath.isEmpty()) {
					_blocker.setComponentRequestingFocus(_filePath);
					throw new UserVisibleException("Please choose a Content Folder");
				}
				File dirContentToPackage = new File(filePath);

				// A plain file and a missing path are told apart only to give different messages.
				if (dirContentToPackage.isFile()) {
					_blocker.setComponentRequestingFocus(_filePath);
					throw new UserVisibleException("Please choose a folder not a file");
				}
				if (!dirContentToPackage.isDirectory()) {
					_blocker.setComponentRequestingFocus(_filePath);
					throw new UserVisibleException("Could not find folder: " + dirContentToPackage.getAbsolutePath());
				}

				try {
					validateFolder(dirContentToPackage);
				} catch (UserVisibleException uve) {
					_filePath.requestFocus();
					throw uve;
				}

				// All metadata except the specifier, the parent's company id and the version are
				// fixed placeholder values.
				ProductMetaData product = new ProductMetaData(
						resolveFileSpecifier,
						"Unnamed",
						"Uncategorized",
						0,
						"",
						"Anonymous",
						"",
						"",
						_parent._company.getId(),
						D20.VERSION);

				// The upload key is requested before anything is uploaded, which is why the cancel
				// message warns that the product may already exist.
				DLCContentUploadKey contentUploadKey = _services.requestDLCFileUpload(product, false);

				// A fresh Stoppable is wired to a cancel button for the duration of the upload;
				// the finally removes the button whatever the outcome.
				Stoppable stopper = new Stoppable();
				_blocker.setCancelButton(LAF.Button.stopperCancel(stopper));

				File uploadedFile;

				try {
					uploadedFile = uploadFolder(contentUploadKey, product, dirContentToPackage, _blocker, stopper);
				} catch (Stoppable.DeathSignaledException dse) {
					D20LF.Dlg.showInfo(_blocker, "Upload canceled, though the Product may have been created.");
					uploadedFile = null;
				} catch (Exception e) {
					uploadedFile = null;
					D20LF.Dlg.showError(_blocker, "Failure during upload", e);
				} finally {
					_blocker.removeCancelButton();
				}

				// Validation runs only when the upload returned a file. A validation failure is
				// shown but not rethrown.
				if (null != uploadedFile)
					try {
						String sha256 = FileLibrary.sha256File(uploadedFile);
						_services.validateDLCFileUpload(resolveFileSpecifier, sha256);
					} catch (Exception e) {
						D20LF.Dlg.showError(_blocker, "Failed to validate uploaded file", e);
					}

				// A canceled or failed upload, and a failed validation, all still reach this
				// point, so the dialog closes and reports the specifier as created.
				paws.conclude();

				_createdSpecifier = product.getFileSpecifier();
				_isCanceled = false;
				disposeWindow();
			} catch (ProductExistsException pde) {
				D20LF.Dlg.showError(_blocker, "There is already Content using this Specifier.  Please edit it instead.");
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(_blocker, uve);
			} catch (Exception e) {
				D20LF.Dlg.showError(_blocker, "Failed to create Content", e);
			}
		}
	}

	/**
	 * Matched by exact, case-sensitive name through a HashSet.
	 */
	private static final String[] VALID_DIRS = new String[] { "CTR", "FLR", "ITEM", "MARKERS", "LIGHTS", "STATUS", "creature", "maps", "handout", "ManuallySpecified", "creatureclasstemplate" };

	/**
	 * The folder must be non-empty, and every top-level entry must be a directory named in
	 * VALID_DIRS and holding some content. The first violation throws and stops the scan.
	 */
	static void validateFolder(File contentFolder)
			throws UserVisibleException {

		// Callers check isDirectory before calling, so listFiles is given a directory.
		List directoryContent = Arrays.asList(contentFolder.listFiles());
		if (directoryContent.isEmpty())
			throw new UserVisibleException("Content Folder must not be empty.\n\nPlease choose a parent directory that contains at least one file in at least one of the following Category subdirectories:\n" + ObjectLibrary.formatArray(VALID_DIRS, "\n"));

		Set<String> validDirs = new HashSet<String>();
		for (String validDir : VALID_DIRS)
			validDirs.add(validDir);

		Iterator<?> i = directoryContent.iterator();
		while (i.hasNext()) {
			File file = (File) i.next();

			// Any plain file at the top level fails this check before its name is looked at.
			if (!file.isDirectory())
				throw new UserVisibleException("Only valid directories are allowed at the top level of the Content Folder. Please remove: " + file.getAbsolutePath() + '.');

			String filename = file.getName();
			if (!validDirs.contains(filename))
				throw new UserVisibleException("'" + filename + "' is not a valid Category.\n\nPlease remove it or rename to one of:\n" + ObjectLibrary.formatArray(VALID_DIRS, "\n") + '.');

			// A category for which FileLibrary.getDirectoryContent returns nothing is rejected.
			if (FileLibrary.getDirectoryContent(file, true, null).isEmpty()) {
				throw new UserVisibleException("Category '" + filename + "' is not allowed to be empty.");
			}
		}
	}

	/**
	 * Packs the folder, uploads it, and returns the packed temporary file for the caller to hash.
	 * It throws on a packing failure, a stop signal, or a response without a success code.
	 */
	public static File uploadFolder(DLCContentUploadKey contentUploadKey, ProductMetaData product, File dirContentToPackage, ProgressListener blocker, Stoppable stopper) throws Exception {
		String uploadURL = contentUploadKey.getUploadURL();
		// The result of potentiallyOverrideDownloadURL is the URL used both for the PUT and in the
		// log lines.
		uploadURL = ContentMarketplaceWRP.potentiallyOverrideDownloadURL(contentUploadKey.getUploadURL());

		// The temporary file is marked for deletion at JVM exit; nothing here deletes it earlier.
		File glavball = File.createTempFile("dlc2up", "mg");
		glavball.deleteOnExit();

		class ListenerPack extends ProgressAdapter {

			public void updateProgress(float percentComplete) {
				blocker.updateMessage(ContentMarketplaceWRP.progressMessage("Packing", percentComplete));
			}
		}

		// The stopper is passed to packing too, so cancel can take effect before the upload
		// begins.
		GlavBall.packDirToFile(dirContentToPackage, glavball, stopper, new ListenerPack());

		blocker.updateMessage("Packing complete.");

		// Upload the File
		String md5 = FileLibrary.md5File(glavball);
		// The MD5 of the packed file is sent as a Content-MD5 header, which lets the receiving
		// side check the body.
		HTTPHeader rangeHeader = new HTTPHeader("Content-MD5", md5);

		HTTPRequest req = HTTPRequest.newPutRequest(uploadURL, glavball, Collections.singletonList(rangeHeader));

		class ListenerUpload extends ProgressAdapter {

			public void updateProgress(float percentComplete) {
				blocker.updateMessage(ContentMarketplaceWRP.progressMessage("Uploading", percentComplete));
			}
		}

		req.setProgressListener(new ListenerUpload());
		// 60*60*1000*8 = 28,800,000 ms, eight hours, which fits in an int.
		req.setTimeoutMillis(60 * 60 * 1000 * 8);
		req.setStopper(stopper);

		LoggingManager.info(CreateNewProductWRP.class, "Uploading product for fileSpec: " + product.getFileSpecifier() + ", to URL: " + uploadURL);
		HTTPResponse res = req.invoke();
		// On a non-success code, the caller's catch shows the error and skips SHA-256 validation.
		if (!res.hasSuccessfulCode()) {
			blocker.updateMessage("Upload failed.");
			throw new CommunicationException("Failed uploading product for fileSpec: " + product.getFileSpecifier() + ", to URL: " + uploadURL);
		}
		blocker.updateMessage("Upload complete.");
		return glavball;
	}
}
