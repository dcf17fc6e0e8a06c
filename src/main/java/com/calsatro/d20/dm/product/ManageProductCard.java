/*
 * Edits one product's marketplace listing: the constructor seeds text fields, a category combo,
 * two image choosers and one asset view per tab from a ProductBlueprintModel, and dialogs edit the
 * description, extra images and teaser in working copies held by the card. buildCenterContent lays
 * out the form and tabs and starts InitLogic, which initializes the asset views in a blocker and
 * then, on the event thread, selects a tab, attaches change listeners and titles the tabs.
 * acquireBlueprint validates the widgets and assembles a new blueprint; OK, Preview and Upload
 * each go through it. _dirty decides whether OK saves or just returns to the parent card and
 * whether Cancel asks first, while _busy makes OK and Cancel do nothing during an upload.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.card.AbstractCard;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * The OK and Cancel buttons of the base card arrive in recognizeOK and recognizeCancel below;
 * Preview and Upload are added separately by Floater.
 */
final class ManageProductCard extends ProductOKCancelCard {

	private static final Logger lg = Logger.getLogger(ManageProductCard.class);

	/**
	 * The id of this handle builds the chooser path key, excludes this product from the
	 * duplicate-name check, and is reused in every handle that acquireBlueprint builds.
	 */
	private final ProductHandle _productHandle;
	private final AllProductsCard _parent;

	private final JTextField _textName;
	private final JComboBox<String> _comboCategory;
	private final JTextField _textPrice;
	private final FileChooserVC _vcImage;
	private final FileChooserVC _vcThumb;
	/**
	 * Source of the initial widget values; acquireBlueprint copies its last-uploaded time into
	 * each new blueprint.
	 */
	private final ProductBlueprintModel _blueprint;
	private final JTextField _textPaizoCode;
	private final JTextField _textProdType;
	private final JTextField _textProdCodeSuffix;
	private final JTextField _textPaizoCodeVersion;

	private final JTabbedPane _tabs;
	/**
	 * Tab i always shows _vcs[i], because buildCenterContent adds exactly one tab per entry in
	 * this order; the tab selection in InitLogic and updateTabs both rely on that alignment.
	 */
	private final ProductAssetVC<?>[] _vcs;
	/**
	 * The floor, creature and item views are also kept in fields because qualifiesForTeasers
	 * checks them directly.
	 */
	private final FloorRESProductAssetVC _floorRESVC;
	private final MarkerRESProductAssetVC _markerRESVC;
	private final LightRESProductAssetVC _lightRESVC;
	private final StatusRESProductAssetVC _statusRESVC;
	private final CreatureRESProductAssetVC _creatureRESVC;
	private final ItemRESProductAssetVC _itemRESVC;
	private final HotJarProductAssetVC _jarAddonsVC;

	/**
	 * _busy is set while an upload is in progress; _dirty records any edit made after
	 * initialization.
	 */
	private boolean _busy, _dirty;

	/**
	 * These three working copies are changed only through their edit dialogs and are written into
	 * a blueprint only by acquireBlueprint.
	 */
	private String _description;
	private List<String> _optionalImagePaths;
	private ProductTeaserModel _teaser;

	ManageProductCard(ProductPublisherWRP wrp, ProductBlueprintModel blueprint, AllProductsCard parent) {
		this._parent = parent;

		this._blueprint = blueprint;
		this._productHandle = this._blueprint.getHandle();

		this._textName = D20LF.T.field(this._productHandle.getName(), 14);

		Vector<String> knownCategories = parent.peekKnownCategories();
		this._comboCategory = D20LF.Spcl.combo(knownCategories);
		String category = this._productHandle.getCategory();
		// An unknown category is only logged, and the combo keeps whatever it selected when it was
		// built.
		if (knownCategories.contains(category))
			this._comboCategory.setSelectedItem(category);
		else
			lg.warn("Unrecognized category: " + category);

		this._textPrice = D20LF.T.fieldNonNegInt(Integer.toString(this._productHandle.getPrice()), 14);

		// Both choosers and the other-images dialog share one key per product; for example, id 42
		// gives "ManageProductCard42".
		String pathKey = definePathKey();

		DM dm = wrp.peekDM();
		this._vcImage = new FileChooserVC(dm, pathKey);
		this._vcImage.pokeFilename(this._blueprint.getImagePath());

		this._vcThumb = new FileChooserVC(dm, pathKey);
		this._vcThumb.pokeFilename(this._blueprint.getThumbPath());

		this._textPaizoCode = D20LF.T.field(this._productHandle.getPaizoCode(), 14);
		this._textProdCodeSuffix = D20LF.T.field(this._productHandle.getPaizoSuffix(), 14, 4);
		this._textProdType = D20LF.T.field(this._productHandle.getPaizoType(), 14);
		this._textPaizoCodeVersion = D20LF.T.field(this._productHandle.getPaizoCodeVersion(), 14, 15);
		// The version field is always read-only, and once a version exists the code, type and
		// suffix fields are locked as well.
		this._textPaizoCodeVersion.setEditable(false);

		// Disable the text fields if they have a version
		if (this._productHandle.getPaizoCodeVersion() != null && !this._productHandle.getPaizoCodeVersion().isEmpty()) {
			this._textPaizoCode.setEditable(false);
			this._textProdType.setEditable(false);
			this._textProdCodeSuffix.setEditable(false);
		}

		this._description = this._blueprint.peekDescription();

		// A separate list, so the card's edits do not alter the blueprint's list.
		this._optionalImagePaths = new ArrayList<>(this._blueprint.getOptionalPaths());

		try {
			// Serialization gives a deep copy, so teaser edits stay inside this card; if cloning
			// fails, an empty teaser replaces it, and that empty teaser is what gets saved.
			this._teaser = (ProductTeaserModel) ObjectLibrary.deepCloneUsingSerialization(this._blueprint.getTeaser());
		} catch (Exception e) {
			lg.error("Failed to clone teaser", e);
			this._teaser = new ProductTeaserModel();
		}

		this._tabs = D20LF.Spcl.tabs();
		this._floorRESVC = new FloorRESProductAssetVC();
		this._creatureRESVC = new CreatureRESProductAssetVC();
		this._itemRESVC = new ItemRESProductAssetVC();
		this._jarAddonsVC = new HotJarProductAssetVC();

		this._markerRESVC = new MarkerRESProductAssetVC();
		this._lightRESVC = new LightRESProductAssetVC();
		this._statusRESVC = new StatusRESProductAssetVC();
		// This order fixes the tab order, and the same array is checked for emptiness by InitLogic
		// and acquireBlueprint.
		this._vcs = new ProductAssetVC[] {
				new MapLibraryProductAssetVC(),
				new CreatureLibraryProductAssetVC(),
				new HandoutLibraryProductAssetVC(),
				new FeatureBehaviorLibraryProductAssetVC(),
				new PoolLibraryProductAssetVC(),
				new CreatureClassTemplateLibraryProductAssetVC(),
				new FeatureTriggerLibraryProductAssetVC(),
				new ScriptLibraryProductAsset(),
				new ScriptFilesProductAssetVC(),
				this._floorRESVC,
				this._creatureRESVC,
				this._itemRESVC,
				this._markerRESVC,
				this._lightRESVC,
				this._statusRESVC,
				new RulesProductAssetVC(),
				this._jarAddonsVC,
		};

		this._busy = false;
	}

	private String definePathKey() {
		return ManageProductCard.class.getSimpleName() + this._productHandle.getId();
	}

	@Override
	protected JComponent buildCenterContent() {
		JComponent areaCategoryAndPrice = LAF.Area.clear(new BorderLayout(8, 0));
		areaCategoryAndPrice.add(LAF.Area.withHelp(this._comboCategory,
				"The Category is the primary way to organize Products on the Marketplace."
						+ " Please use one of the provided Categories unless your Product is not a good fit."
						+ " In this case you may type in your own Category.\n\n"
						+ "If you are using a custom Category, please make sure to spell it exactly the same each time it is used."),
				BorderLayout.CENTER);
		areaCategoryAndPrice.add(D20LF.Pnl.labeled("Gold ", LAF.Area.withHelp(this._textPrice,
				"The Gold is the cost of the Product in the d20Pro Gold, the currency of the Marketpalace.\n\n$1 = 10 Gold so please multiply dollar based prices by ten.")),
				BorderLayout.EAST);

		// The two extra Edit buttons are sized to match the image chooser's button.
		Dimension prefButtonSize = this._vcImage.peekButton().getPreferredSize();

		JButton buttonOtherImages = LAF.Button.common(new EditOtherImagesAction());
		JButton buttonPreviewImages = LAF.Button.common(new EditTeaserImagesAction());
		buttonOtherImages.setPreferredSize(prefButtonSize);
		buttonPreviewImages.setPreferredSize(prefButtonSize);

		JComponent areaImages = LAF.Area.clear(4, 0);
		areaImages.add(LAF.Area.withHelp("Other Images", buttonOtherImages,
				"Optional images that will appear beneath the Description."), BorderLayout.WEST);
		areaImages.add(LAF.Area.withHelp("Teaser Images", buttonPreviewImages,
				"Optional automatically generated teaser images that will appear beneath the Description. These are only applicable for Products that contain Floor Tiles, Creature Tokens, or Item Tokens."), BorderLayout.EAST);

		JComponent areaDescPlus = LAF.Area.clear(8, 0);
		areaDescPlus.add(LAF.Area.withHelp(LAF.Button.common(new EditDescriptionAction()),
				"The Description of your Product is an HTML file that appears on the Product's detail page."), BorderLayout.CENTER);
		areaDescPlus.add(areaImages, BorderLayout.EAST);

		JComponent areaPaizoCodeAndVersion = LAF.Area.clear(new BorderLayout(8, 0));
		areaPaizoCodeAndVersion.add(LAF.Area.withHelp(this._textPaizoCode, "Help Paizo Code"), BorderLayout.CENTER);
		areaPaizoCodeAndVersion.add(D20LF.Pnl.labeled("Paizo Version ", LAF.Area.withHelp(this._textPaizoCodeVersion, "Help Paizo Code created for electronic version")), BorderLayout.EAST);

		JComponent areaPaizoTypeAndSuffix = LAF.Area.clear(new BorderLayout(8, 0));
		areaPaizoTypeAndSuffix.add(LAF.Area.withHelp(this._textProdType, "Help Paizo Product Type"), BorderLayout.CENTER);
		areaPaizoTypeAndSuffix.add(D20LF.Pnl.labeled("Paizo Suffix ", LAF.Area.withHelp(this._textProdCodeSuffix, "Help Paizo Code Suffix")), BorderLayout.EAST);

		// texts and centers are parallel arrays of seven entries; each label pairs with the
		// component at the same index.
		String[] texts = new String[] {
				"Name", "Category", "Main Image", "Thumbnail", "Description", "Paizo Code", "Paizo Type" };

		JComponent[] centers = new JComponent[] {
				LAF.Area.withHelp(this._textName, "The Name of the Product is the primary identifier on the Marketplace."),
				areaCategoryAndPrice,
				LAF.Area.withHelp(this._vcImage.buildView(), "The Image is the primary image for your Product that will appear on the Product's detail page."),
				LAF.Area.withHelp(this._vcThumb.buildView(), "The Thumbnail is a smaller image of your Product that will be shown while exploring the Marketplace. You may use the same file for Image or specify one that is designed for smaller resolution."),
				areaDescPlus,
				areaPaizoCodeAndVersion,
				areaPaizoTypeAndSuffix };

		JComponent areaC = LAF.Area.clear(0, 4);
		areaC.add(D20LF.Pnl.labeled(texts, centers), BorderLayout.NORTH);

		// A view whose buildView throws still gets a tab, showing an error label, so tab indexes
		// stay aligned with _vcs.
		for (ProductAssetVC<?> vc : this._vcs) {
			JComponent content;
			try {
				content = vc.buildView();
			} catch (Exception e) {
				String msg = "Failed to access items.";
				lg.error(msg, e);
				content = LAF.Label.common(msg);
			}

			// Titles start empty and are filled in by updateTabs once InitLogic completes.
			this._tabs.addTab("", content);
		}

		JComponent area = LAF.Area.clear(0, 2);
		area.setBorder(D20LF.Brdr.padded(2, 2, 0, 2));
		area.add(areaC, BorderLayout.NORTH);
		area.add(this._tabs, BorderLayout.CENTER);

		// Started only after every tab exists, because its follow-up step selects and titles tabs
		// by index.
		new InitLogic();

		return area;
	}

	@Override
	protected JComponent buildCenterWrapper(JComponent center) {
		// Wraps the form so the Preview and Upload buttons float over its bottom corners.
		return new Floater(center);
	}

	private class InitLogic extends AbstractCard<ProductPublisherWRP>.AbstractBlockerControl {

		InitLogic() {
			super("Initializing...");
		}

		@Override
		protected void doLogic() {
			// A view that fails to initialize is reported in an error dialog, and the loop goes on
			// with the remaining views.
			for (ProductAssetVC<?> vc : _vcs) {
				try {
					vc.init(ManageProductCard.this, _blueprint);
				} catch (Exception e) {
					D20LF.Dlg.showError(peekWRP(), "Failed to initialize " + vc.peekType(), e);
				}
			}

			// Tab selection, listener setup and tab titles run on the event dispatch thread;
			// because listeners are attached only here, the values set in the constructor never
			// mark the card dirty.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Selects the first view that has content; if every view is empty, the tab
					// selection is left unchanged.
					for (int i = 0; i < _vcs.length; i++) {
						if (!_vcs[i].isEmpty()) {
							_tabs.setSelectedIndex(i);
							break;
						}
					}

					initDirtyListeners();
					_busy = false;

					updateTabs();
				}
			});
		}
	}

	// EVENT RECOGNITION

	private abstract class EditAbstractAction extends AbstractAction {

		EditAbstractAction() {
			super("Edit");
		}

	}

	private class EditDescriptionAction extends EditAbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			EditProductDescriptionWRP wrp = new EditProductDescriptionWRP(_description);
			wrp.showDialog(peekWRP());
			// On cancel, both the description and _dirty stay as they were.
			if (!wrp.isCancelled()) {
				_description = wrp.peekDescription();
				_dirty = true;
			}
		}

	}

	private class EditOtherImagesAction extends EditAbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			ProductPublisherWRP wrp = peekWRP();
			EditOtherImagesWRP otherWRP = new EditOtherImagesWRP(wrp.peekDM(), _optionalImagePaths, definePathKey());
			otherWRP.showDialog(wrp);
			if (!otherWRP.isCancelled()) {
				// The dialog's resolved list replaces the whole working list.
				_optionalImagePaths = otherWRP.resolvePaths();
				_dirty = true;
			}
		}

	}

	/**
	 * True when the floor, creature or item view holds at least one entry.
	 */
	private boolean qualifiesForTeasers() {
		return !this._floorRESVC.isEmpty() || !this._creatureRESVC.isEmpty() || !this._itemRESVC.isEmpty();
	}

	private class EditTeaserImagesAction extends EditAbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (!qualifiesForTeasers()) {
				D20LF.Dlg.showInfo(peekWRP(), "Teaser Images are only for Floor Tiles, Creature Tokens, or Item Tokens. Please add one of those to the Product and try again.");
				return;
			}

			ConfigureTeaserWRP teaserWRP = new ConfigureTeaserWRP(_teaser);
			teaserWRP.showDialog(peekWRP());
			if (!teaserWRP.isCancelled()) {
				try {
					// If acquire throws, _teaser and _dirty are left unchanged and the error is
					// shown.
					_teaser = teaserWRP.acquire();
					_dirty = true;
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(peekWRP(), "Failed to acquire Teaser options", uve);
				}
			}
		}

	}

	/**
	 * The content sits on the default layer and fills the pane, while the two buttons sit on the
	 * palette layer above it.
	 */
	private class Floater extends JLayeredPane {

		private final JComponent _content;

		private final JButton _buttonPreview;
		private final JButton _buttonUpload;

		Floater(JComponent content) {
			this._content = content;
			add(content, DEFAULT_LAYER);

			this._buttonPreview = LAF.Button.alternate(new PreviewAction());
			add(this._buttonPreview, PALETTE_LAYER);

			this._buttonUpload = LAF.Button.alternate(new UploadAction());
			add(this._buttonUpload, PALETTE_LAYER);

			// Both buttons get the same size, so the left and right corners look symmetric.
			PanelFactory.matchSize(new JComponent[] { this._buttonPreview, this._buttonUpload });
		}

		@Override
		public void doLayout() {
			// For an 800x600 pane with 90x24 buttons, Preview is placed at (2, 574) and Upload at
			// (708, 574).
			Dimension size = getSize();
			this._content.setBounds(0, 0, size.width, size.height);

			int gap = 2;

			Dimension previewSize = this._buttonPreview.getPreferredSize();
			this._buttonPreview.setBounds(
					gap, size.height - previewSize.height - gap, previewSize.width, previewSize.height);

			Dimension uploadSize = this._buttonUpload.getPreferredSize();
			this._buttonUpload.setBounds(
					size.width - uploadSize.width - gap, size.height - uploadSize.height - gap, uploadSize.width, uploadSize.height);
		}

	}

	private class PreviewAction extends AbstractAction {

		PreviewAction() {
			super("Preview");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			ProductPublisherWRP wrp = peekWRP();
			try {
				// Preview uses full validation, so images, description and at least one asset are
				// required.
				new ProductPreviewWRP(wrp, acquireBlueprint(true))
						.showDialog(wrp);
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(wrp, uve);
			}
		}

	}

	private class UploadAction extends AbstractAction {

		UploadAction() {
			super("Upload");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// _busy is set before validation and reset on every failure path; after a successful
			// upload it stays set while the card switches to the parent.
			_busy = true;
			try {
				final ProductBlueprintModel blueprint = acquireBlueprint(true);
				class UploadLogic extends AbstractCard<ProductPublisherWRP>.AbstractBlockerControl {

					UploadLogic() {
						super("Preparing...");
					}

					@Override
					protected void doLogic() {
						final ProductPublisherWRP wrp = peekWRP();
						final ProductPublisherModel model = wrp.peekModel();
						try {
							AllProductsCard.ProductRow productRow = new UploadProductLogic(wrp, blueprint).upload();
							// After the upload, the timestamp is set and local changes are
							// cleared, then the blueprint is stored and the model saved before the
							// parent is updated and shown.
							blueprint.setLastUploaded(System.currentTimeMillis());
							blueprint.setLocalChanges(false);
							model.pokeBlueprint(blueprint);
							wrp.saveModel();
							_parent.recognizeUpdatedProduct(productRow);
							pokeCard(_parent);
						} catch (UserCancelledException uce) {
							_busy = false;
						} catch (UserVisibleException uve) {
							D20LF.Dlg.showError(peekWRP(), uve);
							_busy = false;
						}
					}
				}
				new UploadLogic();
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(peekWRP(), uve);
				_busy = false;
			}
		}

	}

	// ACQUISITION

	String acquireName() throws UserVisibleException {
		return AllProductsCard.acquire("Name", this._textName);
	}

	public static void verifyProductName(String name) throws UserVisibleException {
		// Currently accepts any name
	}

	/**
	 * When requireCompleteness is true, the image paths, a description and at least one non-empty
	 * asset view are required; when false, only the name, category, price and Paizo fields are
	 * checked. Focus is moved to the name field on a duplicate name.
	 */
	private ProductBlueprintModel acquireBlueprint(boolean requireCompleteness) throws UserVisibleException {
		String name = acquireName();
		verifyProductName(name);

		// Another product already using this name fails validation; this product's own id is
		// excluded from the check.
		if (this._parent.hasProductByName(name, this._productHandle.getId())) {
			this._textName.requestFocus();
			throw new AllProductsCard.ExistingProductByNameException();
		}

		String category = AllProductsCard.acquire("Category", this._comboCategory.getSelectedItem().toString().trim(), this._comboCategory);

		String priceRaw = AllProductsCard.acquire("Gold", this._textPrice);
		int price = Integer.parseInt(priceRaw);

		String imagePath = AllProductsCard.acquire("Main Image", this._vcImage, requireCompleteness);
		String thumbPath = AllProductsCard.acquire("Thumbnail", this._vcThumb, requireCompleteness);

		String paizoCode = this._textPaizoCode.getText().trim();
		// Paizo type and suffix are mandatory only when a Paizo code is entered; otherwise their
		// trimmed text is taken as is, possibly empty.
		String paizoType = paizoCode.length() > 0 ? AllProductsCard.acquire("Paizo Type", this._textProdType) : this._textProdType.getText().trim();
		String paizoSuffix = paizoCode.length() > 0 ? AllProductsCard.acquire("Paizo Suffix", this._textProdCodeSuffix) : this._textProdCodeSuffix.getText().trim();

		// Keeps the id, the specifier and the Paizo product id from the existing handle and takes
		// everything else from the widgets.
		ProductHandle handle = new ProductHandle(this._productHandle.getId(), this._productHandle.getSpecifier(), name,
				category, price,
				this._productHandle.getPaizoProductId(), paizoCode, paizoType, paizoSuffix);

		ProductBlueprintModel blueprint = new ProductBlueprintModel(handle);

		blueprint.setImagePath(imagePath);
		blueprint.setThumbPath(thumbPath);

		if (requireCompleteness) {
			if (this._description.isEmpty())
				throw new UserVisibleException("Please provide the Description");
		}
		blueprint.pokeDescription(this._description);

		blueprint.setOptionalPaths(this._optionalImagePaths);
		blueprint.setTeaser(this._teaser);

		if (requireCompleteness) {
			boolean isEmpty = true;
			for (ProductAssetVC<?> vc : this._vcs) {
				if (!vc.isEmpty()) {
					isEmpty = false;
					break;
				}
			}

			if (isEmpty)
				throw new UserVisibleException("Please add at least one Map, Creature, Handout, Map Tile, Creature Token, Item Token or Rule to this Product.");
		}

		// Each asset view adds its own content to the new blueprint.
		for (ProductAssetVC<?> vc : this._vcs) {
			vc.writeToBlueprint(blueprint);
		}

		blueprint.setLastUploaded(this._blueprint.getLastUploaded());
		// Every acquired blueprint is marked as having local changes; only a successful upload
		// clears that flag.
		blueprint.setLocalChanges(true);

		return blueprint;
	}

	// ACTIONS

	@Override
	protected void recognizeOK() {
		// OK is swallowed during an upload.
		if (this._busy) {
			lg.warn("Consuming OK because busy");
			return;
		}

		final ProductPublisherWRP wrp = peekWRP();

		// Without edits nothing is saved, and the parent card is shown directly.
		if (!this._dirty) {
			wrp.pokeCard(this._parent);
			return;
		}

		try {
			// A local save skips the completeness checks, so a draft without images, description
			// or assets can be stored.
			final ProductBlueprintModel blueprint = acquireBlueprint(false);
			final ProductPublisherModel model = wrp.peekModel();
			model.pokeBlueprint(blueprint);

			class SaveLocalProductLogic extends AbstractCard<ProductPublisherWRP>.AbstractBlockerControl {

				SaveLocalProductLogic() {
					super("Saving...");
				}

				@Override
				protected void doLogic() {
					// The parent is told to refresh without a specific row, then the model is
					// saved and the parent shown.
					_parent.recognizeUpdatedProduct(null);
					wrp.saveModelAndProceed(_parent);
				}

			}
			new SaveLocalProductLogic();
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(peekWRP(), uve);
		}
	}

	private void initDirtyListeners() {
		ContentChangedAdapter dirtyAdapter = new ContentChangedAdapter() {

			@Override
			protected void recognizeChange() {
				lg.trace("Dirty");
				_dirty = true;
			}

		};

		// The chooser text fields are included, so picking a new image also marks the card dirty.
		for (JTextComponent text : new JTextComponent[] { this._textName, this._textPrice, this._vcImage.peekTextField(), this._vcThumb.peekTextField(), this._textPaizoCode, this._textProdType, this._textProdCodeSuffix })
			text.getDocument().addDocumentListener(dirtyAdapter);

		this._comboCategory.addActionListener(dirtyAdapter);

		ActionListener tabTitleAdapter = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				updateTabs();
			}

		};

		// Every change in an asset view both marks the card dirty and refreshes all tab titles.
		for (ProductAssetVC<?> vc : this._vcs) {
			vc.addActionListener(dirtyAdapter);
			vc.addActionListener(tabTitleAdapter);
		}
	}

	/**
	 * Each title is the count, a space and the view's type, with an "s" unless the count is 1; if
	 * peekType returned "Map", counts of 0, 1 and 3 would give "0 Maps", "1 Map" and "3 Maps".
	 */
	private void updateTabs() {
		for (int i = 0; i < this._vcs.length; i++) {
			int count = this._vcs[i].size();

			StringBuilder title = new StringBuilder();
			title.append(count).append(' ').append(this._vcs[i].peekType());
			if (count != 1)
				title.append('s');

			this._tabs.setTitleAt(i, title.toString());
		}
	}

	@Override
	protected void recognizeCancel() {
		// Unlike OK, a blocked Cancel also tells the user why.
		if (this._busy) {
			lg.warn("Consuming Cancel because busy");
			D20LF.Dlg.showInfo(peekWRP(), "You may not cancel during this operation.");
			return;
		}

		// Returning false from the confirmation keeps the user on this card with the edits intact.
		if (this._dirty) {
			String msg = "This Product has unsaved changes that will be discarded if you cancel. Are you sure you want to cancel?";
			if (!D20LF.Dlg.showConfirmation(peekWRP(), msg))
				return;
		}

		pokeCard(this._parent);
	}

}
