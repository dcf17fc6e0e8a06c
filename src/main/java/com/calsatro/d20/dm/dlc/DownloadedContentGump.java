/*
 * Builds the permanent "My Content" panel for the GM and the file layout behind it.
 * scanForProducts lists each product folder under the licence holder's owner folder that has an
 * info file. startImport looks a product up there and opens a JavaFX import window for its file.
 * The Marketplace and Sync buttons run their work through BlockerControl tasks. The marketplace
 * path fetches a product report and gold balance over the live connection, then shows or reuses
 * the web window on the Swing thread. _blocker exists only after buildGumpContent, so until then
 * peekAnchor falls back to the application's blocker view.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeFolderManager;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.dlc.jfx.MarketplaceWebWRP;
import com.calsatro.d20.dm.product.ProductPublisherWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.evrenix.jfx.thread.JFXThread;
import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.other.ImportMarketplaceProductWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * The GM's "My Content": the marketplace products the licence holder owns, to download and import,
 * and the way into the marketplace. Products live under {@link #peekAssetsPath()}, one folder per
 * licence holder and product, holding the encrypted product file, its info and its thumbnail.
 */
public class DownloadedContentGump extends AbstractTabletopGump {
	private static final Logger lg = Logger.getLogger(DownloadedContentGump.class);

	/**
	 * Name of the encrypted file inside each product's folder. The scan also uses it to find the
	 * info file.
	 */
	private static final String PRODUCT_FILENAME = "product.d20_dlc";

	private final DM _dm;
	private final MyContentWrap _wrap;
	/**
	 * Null until buildGumpContent runs.
	 */
	private BlockerView _blocker;
	/**
	 * The last web marketplace window wrapper. It is reused while its window is still showing.
	 */
	private MarketplaceWebWRP _web;

	public DownloadedContentGump(DM dm) {
		_dm = dm;
		_wrap = new MyContentWrap(this);
		assignHotKey(JudgeHotKeys.Gump.DOWNLOADS);
	}

	// ---------------------------------------------------------------- files

	/**
	 * The folder of all downloaded products, ending with a separator.
	 */
	public static String peekAssetsPath() {
		// For example, JUDGE_ROOT followed by a separator, "dlc" and another separator.
		return JudgeFolderManager.JUDGE_ROOT + File.separator + "dlc" + File.separator;
	}

	/**
	 * Where the encrypted file of a product downloaded for the licence holder is kept.
	 */
	public static File peekAssetLocalEncryptedFile(int productId, String licenseHolder) {
		// For example, product 42 for holder "a b" resolves to dlc/owners/a_b/42/product.d20_dlc
		// under the assets path.
		return new File(peekOwnerFolder(licenseHolder), Integer.toString(productId) + File.separator + PRODUCT_FILENAME);
	}

	private static File peekOwnerFolder(String licenseHolder) {
		// Each character outside letters, digits, dot, underscore and hyphen becomes an
		// underscore, so "a b/c" gives "a_b_c". A null holder maps to "_".
		String owner = null != licenseHolder ? licenseHolder.replaceAll("[^A-Za-z0-9._-]", "_") : "_";
		return new File(peekAssetsPath() + "owners", owner);
	}

	/**
	 * The products whose info was kept for the licence holder, downloaded or not, by name.
	 */
	List<DownloadedProduct> scanForProducts() {
		List<DownloadedProduct> products = new ArrayList<>();
		File[] dirs = peekOwnerFolder(_dm.peekLicenseHolder()).listFiles(File::isDirectory);
		// listFiles returns null when the owner folder is missing or cannot be read, which gives
		// an empty list.
		if (null == dirs)
			return products;

		for (File dir : dirs) {
			File file = new File(dir, PRODUCT_FILENAME);
			File infoFile = MarketplaceContentLibrary.defineInfoFile(file);
			// A folder counts only when its info file exists. The product file itself is not
			// required, which is how products that were not downloaded still appear.
			if (!infoFile.isFile())
				continue;
			try {
				products.add(new DownloadedProduct(file, (DownloadedProductInfo) XML.fromXML(infoFile)));
			} catch (Exception e) {
				// A folder whose info cannot be read is logged and skipped, so one bad folder does
				// not stop the scan.
				lg.warn("Failed to read product info: " + infoFile.getAbsolutePath(), e);
			}
		}
		Collections.sort(products, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getInfo().getName(), b.getInfo().getName()));
		return products;
	}

	// ---------------------------------------------------------------- access

	public DM peekDM() {
		return _dm;
	}

	public BlockerView blocker() {
		return _blocker;
	}

	public DownloadHandler peekDownloadHandler() {
		return _wrap;
	}

	/**
	 * Runs the logic with the GM's live connection, connecting (and asking for the password) first
	 * when needed. False when the user gave up connecting.
	 */
	public boolean transact(Consumer<GMLive> logic) {
		// The anchor is the view that blocks while connecting and asking for the password.
		return _dm.peekLive().transact(peekAnchor(), logic);
	}

	private BlockerView peekAnchor() {
		return null != _blocker ? _blocker : _dm.accessAppBlockerView();
	}

	void refresh() {
		_wrap.refresh();
	}

	// ---------------------------------------------------------------- marketplace

	public void showProductInMarketplace(Integer productID) {
		// A null id opens the marketplace with no product selected.
		openMarketplace(Optional.ofNullable(productID));
	}

	private void openMarketplace(final Optional<Integer> initialProduct) {
		class OpenMarketplaceLogic extends BlockerControl {
			OpenMarketplaceLogic() {
				// With no block delay and startThread called in the constructor, creating the
				// object is enough to run work.
				super(OpenMarketplaceLogic.class, "Opening the Marketplace...", peekAnchor());
				setBlockDelay(0);
				startThread();
			}

			@Override
			protected void work() {
				// The retro marketplace opens straight away, with no live connection.
				if (_dm.accessPreferences().peekRetroMarketplace()) {
					SwingSafe.runLater(new SafeRunnable("RetroMarketplace") {
						@Override
						protected void safeRun() {
							new ContentMarketplaceWRP(DownloadedContentGump.this, _dm.peekLicenseHolder(), false).showDialog(_dm.accessFrame());
						}
					});
					return;
				}

				// The report and gold balance are fetched inside transact, before the hop to the
				// Swing thread. If the user gives up connecting, nothing opens.
				transact(live -> {
					try {
						final MarketplaceProductsReport report = MarketplaceProductsReport.populate(live);
						final int gold = live.peekGold().getGoldBalance();
						SwingSafe.runLater(new SafeRunnable("WebMarketplace") {
							@Override
							protected void safeRun() {
								// A window that is still showing is reused: it jumps to the
								// requested product, if any, and comes to the front. Otherwise a
								// new window is built from the fresh report and gold.
								if (null != _web && _web.peekWindow().map(w -> w.isShowing()).orElse(false)) {
									initialProduct.ifPresent(_web::showProductInMarketplace);
									_web.peekWindow().ifPresent(w -> w.toFront());
								} else {
									_web = new MarketplaceWebWRP(DownloadedContentGump.this, report, gold, initialProduct);
									_web.showDialog(_dm.accessFrame());
								}
							}
						});
					} catch (Exception e) {
						// This catches failures while fetching the report or gold, not those
						// inside the posted Swing task.
						D20LF.Dlg.showError(peekAnchor(), "Failed to open the Marketplace", e);
					}
				});
			}
		}
		new OpenMarketplaceLogic();
	}

	// ---------------------------------------------------------------- import

	/**
	 * Imports a downloaded product; one not downloaded yet is reported.
	 */
	public void startImport(Integer productID) {
		// Rescans the folders on each call. A null id matches nothing and ends at the
		// not-downloaded message.
		for (DownloadedProduct product : scanForProducts()) {
			if (product.peekID().equals(productID)) {
				// isLocal decides whether the product file is there to import.
				if (product.isLocal())
					startImport(product.getInfo().getName(), product.getFile(), true, report -> lg.info("Imported: " + product));
				else
					D20LF.Dlg.showError(peekAnchor(), "Please download " + product.getInfo().getName() + " before importing it.");
				// Stops at the first product with a matching id.
				return;
			}
		}
		D20LF.Dlg.showError(peekAnchor(), "This Product has not been downloaded.");
	}

	/**
	 * Opens the import window for a product file. The callback gets the report of what was
	 * imported, or null when the import failed.
	 */
	public void startImport(final String name, final File file, final boolean encrypted, final Consumer<ContentImportReport> reportCallback) {
		// The import window is built on the JavaFX thread.
		JFXThread.runSafe(() -> new ImportMarketplaceProductWindow(_dm, name, file, this, encrypted, reportCallback));
	}

	// ---------------------------------------------------------------- gump

	@Override
	protected JComponent buildGumpContent() {
		JComponent areaButtons = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 4, 2));
		areaButtons.add(LAF.Button.common(new PublishAction()));
		areaButtons.add(LAF.Button.common(new SyncAction()));
		areaButtons.add(LAF.Button.alternate(new MarketplaceAction()));

		JComponent area = LAF.Area.clear();
		area.add(_wrap.wrapForSwing(), BorderLayout.CENTER);
		area.add(areaButtons, BorderLayout.SOUTH);

		// The blocker wraps the whole panel. Storing it here is what lets peekAnchor and SyncLogic
		// block this gump rather than the whole app.
		_blocker = LAF.Area.blocker(area);
		return _blocker;
	}

	private class MarketplaceAction extends AbstractAction {
		MarketplaceAction() {
			super("Marketplace");
			putValue(SHORT_DESCRIPTION, "Browse and buy content in the Marketplace");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			openMarketplace(Optional.empty());
		}
	}

	private class PublishAction extends AbstractAction {
		PublishAction() {
			super("Publish");
			putValue(SHORT_DESCRIPTION, "Publish your own content as Products in the Marketplace");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			ProductPublisherWRP.demand(_dm);
		}
	}

	private class SyncAction extends AbstractAction {
		SyncAction() {
			super("Sync");
			putValue(SHORT_DESCRIPTION, "List every Product you own in the Marketplace");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			class SyncLogic extends BlockerControl {
				SyncLogic() {
					// Uses _blocker directly. The Sync button exists only after buildGumpContent
					// has set it.
					super(SyncLogic.class, "Synchronizing...", _blocker);
					setBlockDelay(0);
					startThread();
				}

				@Override
				protected void work() {
					_wrap.sync(_blocker);
				}
			}
			new SyncLogic();
		}
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
		Dimension size = tabletop.getSize();
		Dimension dim = getGumpPrefSizeWithMinBound(size, 0.4, 0.5);
		// Centers the gump on the tabletop. For example, with a 1000x800 tabletop and a 400x400
		// preferred size, it starts at 300, 200.
		return new TabletopGumpModel(new Rectangle(size.width / 2 - dim.width / 2, size.height / 2 - dim.height / 2, dim.width, dim.height));
	}

	@Override
	public String accessTitle() {
		return "My Content";
	}

	@Override
	public boolean isPermanent() {
		// Permanent, so the gump stays registered rather than being discarded.
		return true;
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.LIBRARY_ICON;
	}

	@Override
	public Dimension defineMinimumSize() {
		// The gump cannot be shrunk below 320 by 240.
		return new Dimension(320, 240);
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}
}
