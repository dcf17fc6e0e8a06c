/*
 * Builds a Swing editor for one product's metadata, filled either from the given product or from a
 * deferred copy of earlier unapplied edits kept in a static map keyed by product id. Any edit
 * enables the Apply and Revert buttons through a shared Changer listener. Apply validates the
 * fields on the calling thread, then a background BlockerControl optionally uploads a replacement
 * folder, updates the product info and, for admins only, sends publish or delete changes measured
 * against the original product. defer() saves unapplied edits into the map so a later editor for
 * the same id restores them, while Revert and a successful Apply remove that entry.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class EditProductArea extends JComponent {
	/**
	 * Shared by every instance and keyed by memoryKey(); entries are written by defer(), read by
	 * the constructor, and removed by Revert or a successful Apply.
	 */
	private static Map<Integer, ProductMetaData> _memory = new HashMap<>();

	private final MyProductsArea _parent;
	private JTextField _id, _fileSpecifier, _name, _category, _price;
	private JTextField _descriptionURL, _publisher, _thumbnailURL, _fullImageURL;

	private JCheckBox _published, _deleted;
	private JTextField _replacementFile;

	private JButton _buttonApply, _buttonRevert;

	/**
	 * Set inside ApplyLogic.work() and read by defer(), so after a successful Apply no deferred
	 * copy is stored for this instance.
	 */
	private volatile boolean _applied;

	/**
	 * Always the product passed in, never the deferred copy: it is the baseline for the publish
	 * and delete comparisons, the fallback for lenient field parsing and the source of the memory
	 * key.
	 */
	private final ProductMetaData _originalProduct;

	private final boolean _isAdmin;

	EditProductArea(ProductMetaData product, MyProductsArea parent) {
		_parent = parent;
		_isAdmin = parent.wrp().isAdmin();
		boolean isApplyDirty;

		final Integer key = memoryKey(product);

		// When edits were deferred, the widgets show the deferred copy. The publish/delete
		// comparisons and Revert still use the passed product as _originalProduct.
		ProductMetaData shown = product;
		_originalProduct = product;
		// A deferred copy means the widgets already differ from the stored product, so Apply and
		// Revert start enabled.
		if (_memory.containsKey(key)) {
			shown = _memory.get(key);
			isApplyDirty = true;
		} else {
			isApplyDirty = false;
		}

		initWidgets(shown);

		JComponent areaTop = PanelFactory.newClearPanel(new BorderLayout(4, 0));
		areaTop.add(_id, BorderLayout.EAST);
		areaTop.add(_fileSpecifier, BorderLayout.CENTER);

		// texts[i] labels centers[i], so both arrays must stay the same length (12) and in
		// matching order; for example "Pic URL" at index 7 pairs with _fullImageURL.
		String[] texts = {
				"Id", null, "Name", "Publisher", "Category", "Price", "Desc. URL", "Pic URL", "Thumb URL",
				null, "Update Folder", null };

		JComponent areaReplacement = LAF.Area.clear(new BorderLayout(2, 0));
		areaReplacement.add(_replacementFile, BorderLayout.CENTER);
		areaReplacement.add(LAF.Button.common(new PathAction()), BorderLayout.EAST);

		JComponent[] centers = {
				areaTop, _published, _name, _publisher, _category,
				PanelFactory.newHuggingPanelW(_price), _descriptionURL, _fullImageURL, _thumbnailURL,
				PanelFactory.newClearPanel(), areaReplacement, _deleted };

		JComponent areaConsoleW = LAF.Area.clear(new BorderLayout(1, 0));
		areaConsoleW.add(LAF.Button.common(new MassGiftAction()), BorderLayout.WEST);

		AdminManagerWRP wrp = _parent.wrp();
		// Recovery is built from the original product, not from the edited fields.
		areaConsoleW.add(LAF.Button.common(new RecoverAction(_originalProduct, _parent.blocker(), wrp.svcCreator(), wrp.svcCatalog())), BorderLayout.EAST);

		JComponent areaConsole = LAF.Area.clear(new BorderLayout(2, 0));
		areaConsole.add(areaConsoleW, BorderLayout.WEST);
		areaConsole.add(_buttonRevert = LAF.Button.common(new RevertAction()), BorderLayout.EAST);
		areaConsole.add(_buttonApply = LAF.Button.common(new ApplyAction()), BorderLayout.CENTER);

		JComponent areaSouth = LAF.Area.clear(new BorderLayout(0, 8));
		areaSouth.add(areaConsole, BorderLayout.NORTH);
		if (_isAdmin)
			areaSouth.add(new GiftProductArea(_parent, _originalProduct), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(PanelFactory.newHuggingPanelN(D20LF.Pnl.labeled(texts, centers)));
		add(areaSouth, BorderLayout.SOUTH);

		setBorder(D20LF.Brdr.padded(4));

		// Must follow the button creation above, because updateButtons dereferences both buttons.
		updateButtons(isApplyDirty);

		_applied = false;
	}

	private class PathAction extends AbstractAction {
		PathAction() {
			super("Path");
			putValue(Action.SHORT_DESCRIPTION, "Opens a file chooser to browse to the replacement Content Folder");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Cancelling the chooser leaves the field's old text in place. Setting the text
				// fires the Changer, which enables Apply.
				File file = FileChooserFactory.showBasicOpenDirectoryChooser(EditProductArea.this, null);
				_replacementFile.setText(file.getAbsolutePath());
			} catch (UserCancelledException e1) {
				//Don't do anything
			}
		}
	}

	private class MassGiftAction extends AbstractAction {
		MassGiftAction() {
			super("Gift...");
			putValue(Action.SHORT_DESCRIPTION, "Brings up a window to mass-gift this product to a list of Usernames");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			new CreatorMassGiftWRP(peekFileSpecifier(), _parent.wrp().svcCreator()).showDialog(EditProductArea.this);
		}
	}

	/**
	 * Apply and Revert always share one enabled state.
	 */
	private void updateButtons(boolean isApplyDirty) {
		_buttonApply.setEnabled(isApplyDirty);
		_buttonRevert.setEnabled(isApplyDirty);
	}

	/**
	 * Each listener is added after its widget gets its initial value, so filling the form does not
	 * mark it as changed.
	 */
	private void initWidgets(ProductMetaData product) {
		Changer changer = new Changer();

		boolean deleted = product.isDeleted();

		int fieldWidth = 14;

		_id = D20LF.T.field(Integer.toString(product.getId()), fieldWidth, 4);
		_id.setEditable(false);
		_fileSpecifier = D20LF.T.field(product.getFileSpecifier(), fieldWidth);
		_fileSpecifier.setEditable(false);
		_name = D20LF.T.field(product.getName(), fieldWidth);
		_name.getDocument().addDocumentListener(changer);
		_category = D20LF.T.field(product.getCategory(), fieldWidth);
		_category.getDocument().addDocumentListener(changer);
		_price = D20LF.T.fieldNonNegInt(Integer.toString(product.getPrice()), fieldWidth);
		_price.setColumns(3);
		_price.getDocument().addDocumentListener(changer);
		_descriptionURL = D20LF.T.field(product.getDescriptionURL(), fieldWidth);
		_descriptionURL.getDocument().addDocumentListener(changer);
		_publisher = D20LF.T.field(product.getPublisher(), fieldWidth);
		_publisher.getDocument().addDocumentListener(changer);
		_thumbnailURL = D20LF.T.field(product.getThumbnailURL(), fieldWidth);
		_thumbnailURL.getDocument().addDocumentListener(changer);
		_fullImageURL = D20LF.T.field(product.getFullImageURL(), fieldWidth);
		_fullImageURL.getDocument().addDocumentListener(changer);

		_published = D20LF.Bttn.check("Published");
		_published.setSelected(product.isPublished());
		_published.setToolTipText("Only published products will appear in the Marketplace. Admin only");

		_deleted = D20LF.Bttn.check("Deleted");
		_deleted.setSelected(deleted);
		_deleted.setToolTipText("Deleted products will not appear in the Marketplace. Admin only");

		// Non-admins get no listeners on the two checkboxes, so their selections stay as loaded
		// and the Apply logic sees no publish or delete change.
		if (_isAdmin) {
			_published.addActionListener(changer);
			_deleted.addActionListener(changer);
			// This second listener on _deleted locks or unlocks the other fields as soon as it is
			// toggled.
			_deleted.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					configureDeletion(_deleted.isSelected());
				}
			});
		} else {
			_published.setEnabled(false);
			_published.setToolTipText("Only Marketplace Admins may publish");
			_deleted.setEnabled(false);
			_deleted.setToolTipText("Only Marketplace Admins may delete");
		}

		_replacementFile = D20LF.T.field("", fieldWidth);
		_replacementFile.getDocument().addDocumentListener(changer);
		_replacementFile.setToolTipText("The path to the local target directory that contains replacement assets files for the uploaded product file");

		configureDeletion(deleted);
	}

	/**
	 * Enables/Disables the editable fields depending on whether the product
	 * is deleted.
	 */
	private void configureDeletion(boolean deleted) {
		boolean enabled = !deleted;
		_name.setEnabled(enabled);
		_category.setEnabled(enabled);
		_price.setEnabled(enabled);
		_descriptionURL.setEnabled(enabled);
		_publisher.setEnabled(enabled);
		_thumbnailURL.setEnabled(enabled);
		_fullImageURL.setEnabled(enabled);
		// _published stays disabled for non-admins even when the product is not deleted. _deleted
		// is not touched here, so an admin can still undelete.
		_published.setEnabled(enabled && _isAdmin);
		_replacementFile.setEnabled(enabled);
	}

	private String peekFileSpecifier() {
		return _fileSpecifier.getText();
	}

	/**
	 * With trip true, a blank category or publisher or an unparsable price focuses that field and
	 * throws. With trip false, the original product's value is used instead; for example a price
	 * of "abc" yields the original price. Name and the URLs are taken as entered, even when blank.
	 */
	private ProductMetaData resolveProduct(boolean trip) throws UserVisibleException {
		String fileSpecifier = peekFileSpecifier();
		String name = _name.getText();

		String category = _category.getText().trim();
		if (category.isEmpty()) {
			if (trip) {
				_category.requestFocus();
				throw new UserVisibleException("Please provide a Category");
			}
			category = _originalProduct.getCategory();
		}

		int price;
		try {
			price = Integer.parseInt(_price.getText());
		} catch (NumberFormatException nfe) {
			if (trip) {
				_price.requestFocus();
				throw new UserVisibleException("Please provide a valid Price");
			}
			price = _originalProduct.getPrice();
		}

		String descriptionURL = _descriptionURL.getText().trim();

		String publisher = _publisher.getText().trim();
		if (publisher.isEmpty()) {
			if (trip) {
				_publisher.requestFocus();
				throw new UserVisibleException("Please provide a Publisher");
			}
			publisher = _originalProduct.getPublisher();
		}

		String thumbnailURL = _thumbnailURL.getText().trim();
		String fullImageURL = _fullImageURL.getText().trim();
		ProductMetaData product = new ProductMetaData(fileSpecifier, name, category, price, descriptionURL, publisher, thumbnailURL, fullImageURL, _parent._company.getId(), D20.VERSION);
		// _id holds Integer.toString of an id and is not editable, so this parse gets back that
		// number.
		product.setId(Integer.parseInt(_id.getText()));

		boolean published = _published.isSelected();
		product.setPublished(published);

		boolean deleted = _deleted.isSelected();
		product.setDeleted(deleted);

		return product;
	}

	private class RevertAction extends AbstractAction {
		private RevertAction() {
			super("Revert");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation(EditProductArea.this, "All changes to the Product will be reverted. Continue?"))
				removeAndRefresh();
		}

		private void removeAndRefresh() {
			// The deferred copy is dropped first, so any later editor for this id starts from the
			// original values instead of the discarded edits.
			_memory.remove(memoryKey(_originalProduct));
			_parent.revertProductTo(_originalProduct);
		}
	}

	private class ApplyAction extends AbstractAction {
		private ApplyAction() {
			super("Apply");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final ProductMetaData product;
			final File replacementFolder;
			try {
				// Validation runs before any background work starts; on error a dialog is shown
				// and nothing is sent.
				product = resolveProduct(true);
				replacementFolder = resolveReplacementFolder();
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(EditProductArea.this, uve);
				return;
			}

			class ApplyLogic extends BlockerControl {
				ApplyLogic() {
					super(ApplyLogic.class.getName(), "Applying...", _parent.blocker(), false);
					startThread();
				}

				@Override
				protected void work() {
					boolean success = true;

					final MinPause paws = new MinPause(1500);
					try {
						// An upload happens only when a folder was given. The stopper backs a
						// cancel button on the blocker, and that button is removed in finally
						// whatever the outcome.
						if (null != replacementFolder) {
							BlockerView blocker = _parent.blocker();
							final Stoppable stopper = new Stoppable();
							blocker.setCancelButton(LAF.Button.stopperCancel(stopper));
							try {
								CreateNewProductWRP.validateFolder(replacementFolder);
								DLCContentUploadKey contentUploadKey = _parent.wrp().svcCreator()
										.requestDLCFileUpload(product, true);
								CreateNewProductWRP.uploadFolder(contentUploadKey, product, replacementFolder, _parent.blocker(), stopper);
							} catch (Stoppable.DeathSignaledException dse) {
								D20LF.Dlg.showInfo(EditProductArea.this, "Upload canceled; Product may have been still updated.");
								success = false;
							} catch (Exception e) {
								D20LF.Dlg.showError(EditProductArea.this, "Failed to upload", e);
								success = false;
							} finally {
								blocker.removeCancelButton();
							}
						}

						// The metadata update runs only when the upload succeeded or was skipped;
						// a cancelled or failed upload leaves success false and skips it.
						if (success) {
							_parent.wrp().svcCreator().updateProductInfo(product);

							if (_isAdmin) {
								DLCAdminServices servicesAdmin = _parent.wrp().svcAdmin();
								final boolean published = product.isPublished();
								// Publish and delete requests go out only when the flag differs
								// from the original, and they are addressed by the original file
								// specifier.
								if (_originalProduct.isPublished() != published)
									servicesAdmin.publishProductInfo(_originalProduct.getFileSpecifier(), published);

								final boolean deleted = product.isDeleted();
								if (_originalProduct.isDeleted() != deleted)
									servicesAdmin.deleteProductInfo(_originalProduct.getFileSpecifier(), deleted);
							}
						}
					} catch (Exception e) {
						D20LF.Dlg.showError(EditProductArea.this, "Failed to update", e);
						success = false;
					}

					if (success)
						try {
							// _applied is set before refresh, so any defer() on this instance from
							// here on stores nothing.
							_applied = true;
							Integer key = memoryKey(_originalProduct);
							_memory.remove(key);
							_parent.refresh();
						} catch (Exception e) {
							D20LF.Dlg.showError(EditProductArea.this, "Failed to refresh", e);
						}
					
					paws.conclude();
				}
			}

			new ApplyLogic();
		}

		/**
		 * Returns null for a blank path, which means no upload. Any non-blank path that is not an
		 * existing directory focuses the field and throws.
		 */
		private File resolveReplacementFolder() throws UserVisibleException {
			String replacementFilePath = _replacementFile.getText().trim();
			if (!replacementFilePath.isEmpty()) {
				File file = new File(replacementFilePath);
				if (!file.isDirectory()) {
					_replacementFile.requestFocus();
					throw new UserVisibleException("Could not find folder: " + file.getAbsolutePath());
				}
				return file;
			}
			return null;
		}
	}

	/**
	 * Only ever enables the buttons; they are disabled again only by the constructor passing false
	 * when no deferred copy exists.
	 */
	private class Changer extends ContentChangedAdapter {
		protected void recognizeChange() {
			updateButtons(true);
		}
	}

	/**
	 * Stores a copy only when nothing was applied and Apply is enabled. The lenient
	 * resolveProduct(false) lets half-finished input fall back to original values rather than
	 * fail, and any other error is logged, not shown.
	 */
	void defer() {
		if (!_applied)
			if (_buttonApply.isEnabled())
				try {
					_memory.put(memoryKey(_originalProduct), resolveProduct(false));
				} catch (Exception e) {
					LoggingManager.severe(EditProductArea.class, "Unexpected error deferring", e);
				}
	}

	/**
	 * The product id serves as the key, so two products with the same id share one deferred slot.
	 */
	private static Integer memoryKey(ProductMetaData pdm) {
		return Integer.valueOf(pdm.getId());
	}

}// end EditProductArea
