/*
 * Hosts the in-app store page in a JavaFX WebView, with a floating bar above it that shows the
 * gold balance. Once a page load succeeds, the page's scripts can call back into this node through
 * the MarketplaceJSInterop methods. Ownership and product lookups use the report passed to the
 * constructor. Purchase, download and import requests from the page move to the Swing thread,
 * where ProductRunnable turns the page's string id into a published product. A purchase runs on
 * its own thread inside a live transaction. It then updates the owned set, the gold count and the
 * page, and either starts a download or only records the purchase, depending on the checkbox flag.
 * Adding gold opens a Swing dialog and starts a GoldWatcher, which keeps the balance current until
 * stop is called.
 */
package com.calsatro.d20.dm.dlc.jfx;

import com.evrenix.common.util.HandleOptional;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.MessageWithCheckboxWRPFactory;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.common.live.market.MarketSlaveView;
import com.calsatro.d20.common.live.market.PurchaseGoldWRP;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.dlc.MarketplaceProductsReport;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.FadeTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

public final class MarketplaceNode extends StackPane implements MarketplaceJSInterop {

	private static final String MARKETPLACE_URL = "MarketplaceURL";

	/**
	 * Builds the page address from the MarketplaceURL system property, falling back to a built-in
	 * default. With a product, the detail page is appended, with a slash added only when the base
	 * lacks one. The query always carries inApp=1. Example: a base with no trailing slash and
	 * product 42 gives base + "/MarketplaceProductDetail.php?inApp=1&productId=42". With no
	 * product the result is base + "?inApp=1".
	 */
	private static String peekMarketplaceURL(Optional<Integer> initialProduct) {
		String baseURL = System.getProperty(MARKETPLACE_URL, "https://store.example");

		StringBuilder url = new StringBuilder(baseURL);

		initialProduct.ifPresent(id -> url.append(baseURL.endsWith("/") ? "" : "/").append("MarketplaceProductDetail.php"));

		url.append("?inApp=1");

		initialProduct.ifPresent(id -> url.append("&productId=").append(id.intValue()));

		return url.toString();
	}

	private static final Logger lg = Logger.getLogger(MarketplaceNode.class);

	private final DM _dm;
	private final MarketplaceWebWRP _wrp;
	private WebView _view;
	private WebEngine _webEngine;
	private Label _labelStatus;

	private final Set<Integer> _ownedProductIDs;
	private final Map<Integer, ProductMetaData> _allPublishedProducts;
	private Label _labelGold;
	private Button _buttonGold;
	private final FloaterRegion _center;
	/**
	 * The balance is read and written from the JavaFX thread, the Swing thread, the purchase
	 * thread and the watcher callback, which is why it is atomic.
	 */
	private final AtomicInteger _gold;
	/**
	 * Decides whether a finished purchase starts a download. It starts true, and the confirm
	 * dialog's checkbox changes it; the choice carries over to later purchases in this node.
	 */
	private final AtomicBoolean _startDownload;

	MarketplaceNode(MarketplaceWebWRP wrp, MarketplaceProductsReport report, int goldBalance, Optional<Integer> initialProduct) {
		super();

		this._dm = wrp.peekAspect().peekDM();
		this._wrp = wrp;
		this._gold = new AtomicInteger(goldBalance);

		_center = new FloaterRegion(buildWebViewNode(initialProduct), 5d);
		_center.pokeTop(buildGoldAvailableNode());
		getChildren().addAll(_center);

		this._ownedProductIDs = report.getOwnedProductIDs();
		this._allPublishedProducts = report.getAllPublishedProducts();
		_startDownload = new AtomicBoolean(true);
	}

	/**
	 * True only while the most recent load has reached SUCCEEDED. It keeps script calls away from
	 * a page that is still loading or has failed.
	 */
	private boolean _safeToCallJavascript = false;

	private Node buildWebViewNode(Optional<Integer> initialProduct) {
		this._view = new WebView();
		_view.setContextMenuEnabled(false);

		// Installs a fresh process-wide default cookie handler, which the WebView uses for its
		// requests. Any default set earlier is replaced.
		CookieHandler.setDefault(new CookieManager());
		this._webEngine = _view.getEngine();
		_webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
				lg.debug("stage.stateProperty() changed() " + oldState.toString() + " -> " + newState.toString() + "");
				// Any other state, including RUNNING when a new page starts loading, clears the
				// flag again.
				if (newState == Worker.State.SUCCEEDED) {
					// Expose this node to the page's scripts once loading is done
					JSObject windowJsObject = (JSObject) _webEngine.executeScript("window");
					windowJsObject.setMember("javaFxInterop", MarketplaceNode.this);
					_safeToCallJavascript = true;
					// The bridge object now exists, so the page is told to query ownership again.
					updateWhetherUserOwnsTheProduct();
				} else {
					_safeToCallJavascript = false;
				}
			}
		});

		String marketplaceURL = peekMarketplaceURL(initialProduct);
		lg.debug("Marketplace URL: " + marketplaceURL);
		_webEngine.load(marketplaceURL);

		return _view;
	}

	/**
	 * When disabling, the view is disabled and fades to half opacity over 750 ms while the gold
	 * flow runs. Otherwise it is re-enabled and fades back to full opacity.
	 */
	private void prepareWebView(boolean disable) {
		_view.setDisable(disable);

		FadeTransition ft = new FadeTransition(Duration.millis(750), _view);
		ft.setFromValue(disable ? 1.0 : 0.5);
		ft.setToValue(disable ? 0.5 : 1.0);
		ft.play();
	}

	private Label buildLabel(String text) {
		Label label = new Label(text);
		label.setStyle("-fx-text-fill: white");
		return label;
	}

	/**
	 * Sends progress reports to _labelStatus on the JavaFX thread, with -1 meaning there is no
	 * percentage. Example: updateProgress(40, "Downloading") shows "Downloading 40.0%", and
	 * updateMessage("Done") shows "Done".
	 */
	private class ProgressToLabel implements ProgressListener {

		@Override
		public void updateMessage(String message) {
			updateProgress(-1, message);
		}

		@Override
		public void updateProgress(float percentComplete) {
			updateProgress(percentComplete, null);
		}

		@Override
		public void updateProgress(float percentComplete, String message) {
			JFXThread.runSafe(() -> {
				String msg = null != message ? message : "";
				if (percentComplete != -1) {
					msg += (" " + percentComplete + '%');
				}
				_labelStatus.setText(msg);
			});
		}
	}

	/**
	 * Runs on the "AddGold" thread. It fetches the purchase options inside a transaction, then
	 * shows the purchase dialog on the Swing thread. The dialog's completion callback starts gold
	 * watching.
	 */
	private class AddGoldLogic implements Runnable {

		@Override
		public void run() {
			_wrp.peekAspect().transact(live -> {
				try {
					final List<PurchaseGold> goldPurchases = live.peekGold().getGoldPurchases();
					SwingSafe.runLater(new SafeRunnable("AddGoldWRPLaunch") {
						@Override
						protected void safeRun() {
							new PurchaseGoldWRP(_wrp.peekAspect().peekDM().peekLive(), goldPurchases, () -> startWatchingGold())
									.showDialog(_wrp);
							// Runs once showDialog returns, re-enabling the page and the button
							// whatever the dialog's outcome.
							restoreButton();
						}
					});
				} catch (Exception e) {
					// On failure the error dialog is shown and the UI is still restored, so the
					// button never stays disabled.
					D20LF.Dlg.showError(_wrp, "Failed to get Gold purchase options.", e);
					restoreButton();
				}
			});
		}

		private void restoreButton() {
			JFXThread.runSafe(() -> {
				prepareWebView(false);
				_buttonGold.setDisable(false);
			});
		}
	}

	private Node buildGoldAvailableNode() {
		this._labelGold = new Label(Integer.toString(_gold.get()));

		{
			try {
				// If the icon fails to load, the error is only logged and the label shows the
				// number without a graphic.
				Image image = new Image(MarketLAF.pngURL("d20pro-coin-shadow-20x20").toExternalForm());
				_labelGold.setGraphic(new ImageView(image));
			} catch (Exception e) {
				lg.warn("Failed to load gold icon", e);
			}
		}

		this._buttonGold = new Button("Add Gold");
		_buttonGold.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent ae) {
				// The page and button are disabled before the work leaves the JavaFX thread, so
				// further clicks cannot start a second gold flow until restoreButton runs.
				prepareWebView(true);
				_buttonGold.setDisable(true);

				new Thread(new AddGoldLogic(), "AddGold").start();
			}
		});

		_labelGold.setStyle("-fx-font-size: 18");

		HBox area = new HBox(8.0);
		area.getChildren().addAll(_labelGold, _buttonGold);
		area.setAlignment(Pos.CENTER);
		area.setStyle(styleFloater() + "-fx-padding: 5 5 2 5;");
		return area;
	}

	/**
	 * Style for a floating panel: layered gradients, rounded corners and a drop shadow. It is
	 * static and package-visible, so other code can share it.
	 */
	static String styleFloater() {
		StringBuilder style = new StringBuilder();
		style.append("-fx-background-color: linear-gradient(#f2f2f2, #d6d6d6), linear-gradient(#fcfcfc 0%, #d9d9d9 20%, #d6d6d6 100%), linear-gradient(#dddddd 0%, #f6f6f6 50%);");
		style.append("-fx-background-radius: 8,7,6; -fx-background-insets: 0,1,2;");
		style.append("-fx-effect: dropshadow( three-pass-box , rgba(0,0,0,0.6) , 5, 0.0 , 0 , 1 );");
		return style.toString();
	}

	/**
	 * Called by the load listener and after purchases. The page function is skipped unless a load
	 * has succeeded, and script errors are only logged.
	 */
	public void updateWhetherUserOwnsTheProduct() {
		try {
			if (_safeToCallJavascript)
				_webEngine.executeScript("UpdateWhetherUserOwnsTheProduct()");
		} catch (Exception e) {
			lg.error("Failed to updateWhetherUserOwnsTheProduct", e);
		}
	}

	/**
	 * The page passes ids as strings. A non-numeric or null id makes Integer.valueOf throw, which
	 * is logged and answered with false.
	 */
	public boolean userOwnsProduct(String productId) {
		try {
			return _ownedProductIDs.contains(Integer.valueOf(productId));
		} catch (Exception e) {
			lg.error("Failed to parse productId: " + productId);
			return false;
		}
	}

	/**
	 * True only for a published product whose encrypted file already exists locally for this
	 * license holder. Unknown ids, unpublished products and parse failures all give false.
	 */
	public boolean shouldShowImportButton(String productId) {
		try {
			ProductMetaData product = _allPublishedProducts.get(Integer.valueOf(productId));
			if (null == product)
				return false;

			File file = DownloadedContentGump.peekAssetLocalEncryptedFile(product.getId(), this._dm.peekLicenseHolder());
			return file.isFile();
		} catch (Exception e) {
			lg.error("Failed to parse productId: " + productId);
			return false;
		}
	}

	/**
	 * On the Swing thread, brings the main frame forward and starts the import. A bad id is logged
	 * and nothing is imported.
	 */
	@Override
	public void importProduct(String productId) {
		lg.info("Importing product: " + productId);
		SwingUtilities.invokeLater(() -> {
			try {
				this._dm.accessFrame().toFront();

				DownloadedContentGump aspect = this._dm.accessMyContent();
				aspect.startImport(Integer.valueOf(productId));
			} catch (Exception e) {
				lg.error("Failed to parse productId: " + productId);
			}
		});

	}

	/**
	 * Parses the id and looks up the published product, here always run on the Swing thread. A bad
	 * id or an unpublished product shows an error dialog, and handleProduct is never called for
	 * it.
	 */
	private abstract class ProductRunnable extends SafeRunnable {

		private final String _productId;

		ProductRunnable(String productId) {
			super(ProductRunnable.class.getName() + productId);
			this._productId = productId;
		}

		@Override
		protected final void safeRun() {
			Integer parsedProductId;
			try {
				parsedProductId = Integer.valueOf(_productId);
			} catch (Exception e) {
				D20LF.Dlg.showError(_wrp, "Unrecognized productId: " + _productId);
				return;
			}

			ProductMetaData product = _allPublishedProducts.get(parsedProductId);
			if (null != product)
				handleProduct(product);
			else
				D20LF.Dlg.showError(_wrp, "This Product is not available on the Marketplace. Please contact Support.");
		}

		protected abstract void handleProduct(ProductMetaData product);
	}

	@Override
	public void buyProduct(String productId) {
		SwingSafe.runLater(new ProductRunnable(productId) {

			@Override
			protected void handleProduct(ProductMetaData product) {
				try {
					// A product that needs a newer version stops here, with the exception's own
					// message shown to the user.
					MarketSlaveView.verifyVersionIsSufficient(product);
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(_wrp, uve);
					return;
				}

				// Example: with a balance of 100 and a price of 150, remaining is -50, so the user
				// is told 50 more Gold is needed. If they agree, the gold button is fired on the
				// JavaFX thread, which starts the add-gold flow.
				int remaining = _gold.get() - product.getPrice();
				if (remaining < 0) {
					int needed = -remaining;

					if (D20LF.Dlg.showConfirmation(_wrp, "You need " + needed + " more Gold to purchase this Product. Do you want to purchase Gold?"))
						JFXThread.runSafe(() -> _buttonGold.fire());
				} else {
					// The confirmation dialog's checkbox reads and writes _startDownload through
					// CheckboxControl.
					MGOKCancelReadyPanel wrp = MessageWithCheckboxWRPFactory.buildOKCancel(new CheckboxControl(product));

					wrp.showDialog(_wrp);
					if (wrp.isCancelled()) {
						lg.info("Purchase canceled");
						return;
					}

					// The purchase runs on a new thread, off the Swing thread.
					new Thread(new PurchaseProductLogic(product)).start();
				}
			}
		});

	}

	private class PurchaseProductLogic extends SafeRunnable {

		private final ProductMetaData _product;

		PurchaseProductLogic(ProductMetaData product) {
			super(PurchaseProductLogic.class.getName() + product);
			this._product = product;
		}

		@Override
		protected void safeRun() {
			try {
				final int productId = _product.getId();
				final HandleOptional<Exception> handleE = new HandleOptional<>();
				// Exceptions cannot leave the transaction lambda, so one is captured into handleE
				// and rethrown once transact returns. The wrapper's blocker is passed to the
				// transaction.
				_dm.peekLive().transact(_wrp.peekBlocker(), live -> {
					try {
						live.peekCatalog().purchaseProduct(productId);
					} catch (Exception e) {
						handleE.pokeOpt(e);
					}
				});
				if (handleE.isPresent())
					throw handleE.peekOpt();

				// Records ownership locally, so later userOwnsProduct calls from the page agree
				// without a new report.
				_ownedProductIDs.add(productId);
				JFXThread.runSafe(() -> {
					updateWhetherUserOwnsTheProduct();
					// The price is deducted locally on the JavaFX thread before the label is
					// refreshed; for example, 100 - 30 shows 70.
					_gold.set(_gold.get() - _product.getPrice());
					_labelGold.setText(Integer.toString(_gold.get()));
				});

				final String id = Integer.toString(productId);
				// downloadProduct asks for confirmation and then downloads, while
				// recognizePurchase only informs the download handler.
				if (_startDownload.get())
					downloadProduct(id);
				else
					recognizePurchase(id);
			} catch (Exception e) {
				// Any failure here, including one captured inside the transaction, is logged and
				// shown with a prompt to contact support.
				final String msg = "There was an issue with your purchase";
				lg.error(msg, e);
				D20LF.Dlg.showErrorContactSupport(_wrp, msg);
			}
		}
	}

	@Override
	public void downloadProduct(String productId) {
		// After the user confirms, starts the download and lays a DownloadAnimationRegion over
		// this node on the JavaFX thread.
		SwingSafe.runLater(new ProductRunnable(productId) {

			@Override
			protected void handleProduct(ProductMetaData product) {
				boolean confirmed = ContentMarketplaceWRP.confirmDownload(_wrp, product, _dm.peekLicenseHolder());
				if (!confirmed)
					return;

				_wrp.peekAspect().peekDownloadHandler().startDownload(product);

				JFXThread.runSafe(() -> getChildren().add(new DownloadAnimationRegion(MarketplaceNode.this)));
			}
		});
	}

	private void recognizePurchase(String productId) {
		SwingSafe.runLater(new ProductRunnable(productId) {

			@Override
			protected void handleProduct(ProductMetaData product) {
				_wrp.peekAspect().peekDownloadHandler().recognizePurchase(product);
			}
		});
	}

	/**
	 * Supplies the confirm dialog's text, for example "Purchase 'Maps' for 30 gold?", and binds
	 * its checkbox to _startDownload.
	 */
	private class CheckboxControl implements MessageWithCheckboxWRPFactory.Control {

		private final ProductMetaData _product;

		CheckboxControl(ProductMetaData product) {
			this._product = product;
		}

		@Override
		public String getTitle() {
			return "Confirm Purchase";
		}

		@Override
		public String getMessage() {
			return "Purchase '" + _product.getName() + "' for " + _product.getPrice() + " gold?";
		}

		@Override
		public Dimension getMessageSize() {
			return MessageWithCheckboxWRPFactory.getDefaultMessageSize();
		}

		@Override
		public String getCheckboxText() {
			return "Begin download automatically";
		}

		@Override
		public boolean isCheckboxSelected() {
			return _startDownload.get();
		}

		@Override
		public void recognizeSelected(boolean checkboxSelected) {
			_startDownload.set(checkboxSelected);
		}

		@Override
		public boolean isModal() {
			return true;
		}
	}

	void hideDownloadManager() {
		// Empties the bottom slot of the floating region.
		JFXThread.runSafe(() -> _center.pokeBottom(null));
	}

	MarketplaceWebWRP peekWRP() {
		return this._wrp;
	}

	@Deprecated
	void showDownloadHint() {
		_dm.triggerHint("marketplace_successful_download", this._wrp);
	}

	DM peekDM() {
		return this._dm;
	}

	public void showProductInMarketplace(Integer productID) {
		// Loads the product's detail page on the JavaFX thread. The load resets
		// _safeToCallJavascript until the new page succeeds.
		JFXThread.runSafe(() -> {
			String marketplaceURL = peekMarketplaceURL(Optional.of(productID));
			lg.debug("Show product URL: " + marketplaceURL);
			_webEngine.load(marketplaceURL);
		});
	}

	/**
	 * Created at most once, the first time the gold dialog reports completion; later requests only
	 * log.
	 */
	private GoldWatcher _updater = null;

	private void startWatchingGold() {
		JFXThread.runSafe(() -> {
			if (null == _updater) {
				// The callback stores the new balance in the atomic and updates the label on the
				// JavaFX thread.
				_updater = new GoldWatcher(this._dm.peekLive(), (Integer gold) -> {
					_gold.set(gold);
					JFXThread.runSafe(() -> {
						_labelGold.setText(gold.toString());
					});
				}, this._wrp);
				_updater.startWatchingGold();
			} else {
				lg.trace("Already watching gold");
			}
		});
	}

	/**
	 * Called when the window closes, and stops the watcher only if one was started.
	 */
	void stop() {
		lg.debug("Stopping");
		JFXThread.runSafe(() -> {
			if (null != _updater)
				_updater.stop();
		});
	}
}
