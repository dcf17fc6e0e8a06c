/*
 * Builds the two-column marketplace detail pane: the product's full image on the left, and on the
 * right a header (name, publisher, price, version, one action button) above an embedded JavaFX web
 * view showing the product description. The list side calls show with a selected
 * ProductSummaryArea, and the pane refills only the parts that change when the same product is
 * shown again. The action button is either Purchase or Download. Purchase confirms in a dialog,
 * buys on a background blocker thread, then swaps in a Download button and may click it. Both
 * actions first pass the static version check, which compares the product's dotted version with
 * the running D20.VERSION.
 */
package com.calsatro.d20.common.live.market;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.StoppableRunnable;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.MessageWithCheckboxWRPFactory;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public final class MarketSlaveView extends JComponent {
	/**
	 * Full-size image pane; the outer show hands it the product's full image URL only when a
	 * different product id is shown.
	 */
	private class FullImageView extends BalancedImageArea {
	}

	/**
	 * Right-hand column; it owns the header labels, the swappable button area and the web engine
	 * that show refills for each product.
	 */
	private class DetailView extends JComponent {
		private JTextArea _labelName;
		private JLabel _labelPublisher;
		private MarketLAF.Lbl.PriceLabel _labelPrice;
		private JComponent _buttonArea;
		/**
		 * Starts true and keeps the checkbox choice from the last purchase dialog, so the next
		 * dialog in this view opens with that choice.
		 */
		private final AtomicBoolean _startDownload;
		private JLabel _labelVersion;
		/**
		 * Set inside the JavaFX-thread task in the constructor, not on the Swing thread; show
		 * touches it only from tasks passed to JFXThread.runSafe.
		 */
		private WebEngine _engine;

		private DetailView() {
			_startDownload = new AtomicBoolean(true);
			setLayout(new BorderLayout());
			JComponent header = buildHeader();
			add(header, BorderLayout.NORTH);

			JFXPanel desc = new JFXPanel();
			// The WebView and Scene are built inside the task handed to JFXThread.runSafe, and the
			// JFXPanel is added right after without waiting for them.
			JFXThread.runSafe(() -> {
				WebView webView = new WebView();
				webView.setContextMenuEnabled(false);
				_engine = webView.getEngine();
				desc.setScene(new Scene(webView));
			});


			add(desc, BorderLayout.CENTER);
		}

		/**
		 * Draws after the children so the one-pixel line at x = 0, spanning the full height, stays
		 * on top and separates this column from the image column.
		 */
		@Override
		public void paint(Graphics g) {
			super.paint(g);

			Dimension size = getSize();
			g.setColor(new Color(158, 152, 123));
			g.drawLine(0, 0, 0, (size.height - 1));
		}

		private JComponent buildHeader() {
			_labelPublisher = MarketLAF.Lbl.publisher();
			_labelPrice = new MarketLAF.Lbl.PriceLabel();
			_labelPrice.setBorder(D20LF.Brdr.padded(0,0,4,0));
			_labelVersion = MarketLAF.Lbl.version();

			_buttonArea = PanelFactory.newClearPanel(new BorderLayout());
			// A null product makes this placeholder Download button disabled until show installs
			// the real action.
			_buttonArea.add(LAF.Button.common(new DownloadAction(null)), BorderLayout.EAST);

			JComponent areaCluster = Box.createVerticalBox();
			areaCluster.add(_buttonArea);
			areaCluster.add(Box.createVerticalStrut(6));
			areaCluster.add(LAF.Area.Floating.horizontal(_labelPrice));
			areaCluster.add(LAF.Area.Floating.horizontal(_labelVersion));

			JComponent areaLeft = PanelFactory.newClearPanel(new BorderLayout());
			_labelName = MarketLAF.Lbl.title();
			areaLeft.add(_labelName, BorderLayout.NORTH);
			areaLeft.add(_labelPublisher, BorderLayout.SOUTH);

			D20TintPanel area = buildHeaderBG();
			area.add(areaCluster, BorderLayout.EAST);
			area.add(areaLeft, BorderLayout.CENTER);
			area.add(PanelFactory.fixHeight(PanelFactory.newClearPanel(), 6), BorderLayout.SOUTH);
			area.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 5));

			return area;
		}

		/**
		 * Created by show for products not owned. It is disabled, with an add-Gold tooltip, when
		 * the price is above the gold balance read at construction time.
		 */
		private class PurchaseAction extends AbstractAction {
			private final ProductMetaData _product;

			private PurchaseAction(ProductMetaData product) {
				super("Purchase");
				_product = product;

				if (product.getPrice() > _wrp.goldBalance()) {
					setEnabled(false);
					putValue(SHORT_DESCRIPTION, "Please add Gold to your account in order to unlock " + _product.getName());
				} else {
					putValue(SHORT_DESCRIPTION, "Purchase " + _product.getName());
				}
			}

			/**
			 * Feeds the modal confirm dialog; its checkbox reads and writes the shared
			 * _startDownload flag.
			 */
			private class CheckboxControl implements MessageWithCheckboxWRPFactory.Control {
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

			/**
			 * The version check runs before the dialog so an incompatible product is refused
			 * without a confirmation prompt.
			 */
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					verifyVersionIsSufficient(_product);
				} catch (UserVisibleException ve) {
					D20LF.Dlg.showError(_wrp.blocker(), ve);
					return;
				}

				MGOKCancelReadyPanel wrp = MessageWithCheckboxWRPFactory.buildOKCancel(new CheckboxControl());
				wrp.showDialog(_wrp);
				if (wrp.isCancelled()) {
					LoggingManager.info(PurchaseAction.class, "Purchase canceled");
					return;
				}

				// Copied into a final local before the thread starts, so a later dialog cannot
				// change this purchase's choice.
				final boolean startDownload = _startDownload.get();
				// The constructor starts the blocker thread with zero block delay, so the blocker
				// shows as soon as work begins.
				class PurchaseLogic extends BlockerControl {
					PurchaseLogic() {
						super(PurchaseLogic.class.getName(), "Completing purchase...", _wrp.blocker(), false);
						setBlockDelay(0);
						startThread();
					}

					@Override
					protected void work()  {
						// Nothing changes in the UI when purchaseProduct returns false.
						if (_wrp.purchaseProduct(_product.getId())) {
							// When the download is not auto-started, the download handler is told
							// of the purchase here; otherwise the button click below starts the
							// download.
							if (!startDownload) {
								_wrp.peekAspect().peekDownloadHandler().recognizePurchase(_product);
							}

							// Button swap and price update are posted to the Swing event thread
							// because work runs on the blocker thread.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									_buttonArea.removeAll();
									JButton button = LAF.Button.common(new DownloadAction(_product));
									_buttonArea.add(button);
									_labelPrice.setAvailable(false);
									powerValidate();
									// doClick runs the new DownloadAction, which still asks
									// confirmDownload and checks the version before downloading.
									if (startDownload) {
										button.doClick();
									}
								}
							});
						}
					}
				}
				new PurchaseLogic();
			}
		}

		/**
		 * Needed after removeAll and add on the button area so the new button is laid out and
		 * painted.
		 */
		private void powerValidate() {
			validate();
			repaint();
		}


		/**
		 * Enabled only for a real product; the tooltip reads AbstractAction's enabled field right
		 * after setEnabled, so a null product gives the "already downloaded" text with "?" as the
		 * name.
		 */
		private class DownloadAction extends AbstractAction {
			private final ProductMetaData _product;

			private DownloadAction(ProductMetaData product) {
				super("Download");
				setEnabled(null != product);
				String productName = (null != product) ? product.getName() : "?";
				putValue(SHORT_DESCRIPTION, enabled ? "Download a local copy of " + productName + "." : "A copy of " + productName + " is already downloaded.");
				_product = product;
			}

			/**
			 * Order is user confirmation, then version check, then a background thread, so the
			 * event thread never waits on the download itself.
			 */
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (!ContentMarketplaceWRP.confirmDownload(_wrp, _product, _wrp.peekLicenseHolder())) {
					return;
				}

				try {
					verifyVersionIsSufficient(_product);
				} catch (UserVisibleException ve) {
					D20LF.Dlg.showError(_wrp.blocker(), ve);
					return;
				}

				// Its constructor starts its own thread; any exception from startDownload is shown
				// as an error dialog instead of escaping the thread.
				class DownloadLogic extends StoppableRunnable {
					DownloadLogic() {
						super(DownloadLogic.class.getName());
						startThread();
					}

					@Override
					public void run() {
						try {
							_wrp.peekAspect().peekDownloadHandler().startDownload(_product);
						} catch (Exception e) {
							D20LF.Dlg.showError(_wrp, "Unexpected problem during download", e);
						}
					}
				}
				new DownloadLogic();
			}
		}

		/**
		 * With repeat true only price, price availability and the button are refreshed; name,
		 * description, publisher and version keep their earlier values.
		 */
		void show(ProductMetaData product, boolean owned, boolean repeat) {
			if (!repeat) {
				_labelName.setText(product.getName());

				final String descriptionURL = product.getDescriptionURL();

				JFXThread.runSafe(() -> {
					if (descriptionURL.startsWith("https://")) {
						_engine.load(descriptionURL);
					} else {
						_engine.loadContent("<html>No description is provided.</html>");

					}
				});

				String publisher = product.getPublisher();
				if (publisher.isEmpty()) {
					publisher = "Anonymous";
				}
				_labelPublisher.setText(publisher);
				_labelPublisher.setToolTipText("Published by: " + publisher);

				String productVersion = product.getVersion();
				// A null version is displayed as 3.10.0, while verifyVersionIsSufficient below
				// reads the product's own null version and treats it as sufficient, so the label
				// stays black.
				if (null == productVersion) {
					productVersion = "3.10.0";
				}
				_labelVersion.setText('v'+productVersion);
				try {
					verifyVersionIsSufficient(product);

					_labelVersion.setForeground(Color.BLACK);
					_labelVersion.setToolTipText(product.getName() + " is compatible with d20Pro version " + productVersion + " and greater.");
				} catch (UserVisibleException uve) {
					_labelVersion.setForeground(Color.RED);
					_labelVersion.setToolTipText(product.getName() + " requires an upgrade to at least d20Pro version " + productVersion + ".");
				}
			}

			// Price is highlighted as available only when not owned and affordable, e.g. price 50
			// with balance 40 is shown unavailable.
			int price = product.getPrice();
			_labelPrice.setText(Long.toString(price));
			_labelPrice.setAvailable((!owned) && (price <= _wrp.goldBalance()));

			// The button is rebuilt on every call, repeat or not, so ownership or balance changes
			// take effect.
			_buttonArea.removeAll();
			Action action = (owned) ? new DownloadAction(product) : new PurchaseAction(product);
			_buttonArea.add(LAF.Button.common(action));

			validate();
			repaint();
		}
	}

	/**
	 * Progress row with a percent bar, product name, status message and a cancel button tied to
	 * its own Stoppable.
	 */
	private class DownloadInProgressArea extends JComponent implements ProgressListener {
		private final Stoppable _stopper;
		private final JButton _buttonCancel;
		private final JLabel _labelMessage;
		private final JLabel _labelPercComplete;
		/**
		 * Fraction from 0 to 1; updateProgress divides incoming percentages by 100.
		 */
		private float _perComplete;

		private DownloadInProgressArea(ProductMetaData product) {
			_perComplete = 0f;
			_stopper = new Stoppable();
			_labelMessage = LAF.Label.common("Initializing...");
			D20LF.F.reduce(_labelMessage, 2f);
			_labelPercComplete = LAF.Label.common(" ");
			PanelFactory.fixWidth(_labelPercComplete, 36);
			_buttonCancel = LAF.Button.stopperCancel(_stopper);

			JComponent areaCenter = LAF.Area.clear();
			areaCenter.add(LAF.Label.common(product.getName()), BorderLayout.NORTH);
			areaCenter.add(_labelMessage, BorderLayout.SOUTH);

			JComponent area = buildHeaderBG();
			area.setLayout(new BorderLayout(2, 0));
			area.setBorder(D20LF.Brdr.padded(0, 4, 0, 2));
			class PercCompleteArea extends JComponent {
				PercCompleteArea() {
					setLayout(new BorderLayout());
					add(_labelPercComplete, BorderLayout.CENTER);
				}

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);

					final Dimension size = getSize();

					// Background
					g.setColor(Color.LIGHT_GRAY);
					final int pad = 4;
					// The bar leaves 4 pixels above and below, e.g. height 30 gives a 22-pixel bar
					// starting at y = 4.
					final int h = (size.height - (pad << 1));
					g.fillRect(0, pad, size.width, h);

					// Completed
					g.setColor(COMPLETE_BG);
					// Fill width is the fraction times width, e.g. 0.5 on a 36-pixel area fills 18
					// pixels and prints "50%".
					g.fillRect(0, pad, (int) (size.width * _perComplete), h);

					// Perc
					String percent = _percCompleteFormat.format(_perComplete * 100f) + '%';
					JAdvImageFactory.paintLabel(g, (size.width / 2), (size.height / 2) - 1, percent, _labelMessage.getFont(), Color.BLACK);
				}
			}
			area.add(new PercCompleteArea(), BorderLayout.WEST);
			area.add(areaCenter, BorderLayout.CENTER);
			area.add(LAF.Area.Floating.vertical(_buttonCancel), BorderLayout.EAST);

			setLayout(new BorderLayout());
			setBorder(D20LF.Brdr.padded(2, 0, 0, 0));
			add(area, BorderLayout.CENTER);
		}

		@Override
		public void updateMessage(String message) {
			SwingSafe.setText(_labelMessage, message);
		}

		@Override
		public void updateProgress(float percentComplete) {
			// Only a repaint of the percent label is requested; the new value is read when
			// painting runs.
			_perComplete = (percentComplete / 100f);
			_labelPercComplete.repaint();
		}

		@Override
		public void updateProgress(float percentComplete, String message) {
			updateProgress(percentComplete);
			updateMessage(message);
		}
	}

	/**
	 * Pattern "###" prints whole numbers with no fraction digits.
	 */
	private static DecimalFormat _percCompleteFormat = new DecimalFormat("###");

	/**
	 * Green with alpha 130 of 255, so the grey background shows through the filled part.
	 */
	private static final Color COMPLETE_BG = new Color(0,255,0,130);

	private final FullImageView _viewFullImage;
	private final DetailView _viewDetail;

	private final ContentMarketplaceWRP _wrp;

	/**
	 * Id of the product whose name, description and image are on screen; compared in show to
	 * detect a repeat.
	 */
	private int _productIdShown;


	MarketSlaveView(ContentMarketplaceWRP wrp) {
		_wrp = wrp;

		_viewFullImage = new FullImageView();
		_viewDetail = new DetailView();

		// Starts at -1 so the first show is not treated as a repeat unless a product id equals -1.
		_productIdShown = -1;

		JComponent areaFull = PanelFactory.newClearPanel();
		areaFull.add(_viewFullImage);
		areaFull.setBorder(D20LF.Brdr.padded(4));

		// Two equal columns: image on the left, details on the right.
		setLayout(new GridLayout(1, 2));
		add(areaFull);
		add(_viewDetail);
	}

	/**
	 * Static, so the selected-summary highlight is shared by every MarketSlaveView instance.
	 */
	private static ProductSummaryArea _priorSelection = null;

	/**
	 * The old selection is undecorated before the new one is decorated, so only one summary stays
	 * highlighted.
	 */
	void show(ProductSummaryArea productArea, boolean owned) {
		if (null != _priorSelection) {
			_priorSelection.decorate(false);
		}

		productArea.decorate(true);

		_priorSelection = productArea;

		ProductMetaData product = productArea.product;
		int productId = product.getId();
		boolean repeat = (_productIdShown == productId);
		_viewDetail.show(product, owned, repeat);

		// Image and shown id change only for a new product, which avoids reloading the full image
		// when the same product is shown again.
		if (!repeat) {
			_viewFullImage.assignImage(product.getFullImageURL());
			_productIdShown = product.getId();
		}
	}

	/**
	 * Clears only the button area; labels, description and image stay as they were.
	 */
	void showNothing() {
		_viewDetail._buttonArea.removeAll();
		_viewDetail._buttonArea.validate();
		_viewDetail._buttonArea.repaint();
	}

	/**
	 * Shared tinted background for the detail header and the download progress row.
	 */
	private static D20TintPanel buildHeaderBG() {
		D20TintPanel area = new D20TintPanel();
		area.assignColor(MarketLAF.Clr.slaveHeaderBG(), 150);
		return area;
	}

	/**
	 * Returns normally when the product can run; throws UserVisibleException when it needs a newer
	 * version or its version is not all integers.
	 */
	public static void verifyVersionIsSufficient(ProductMetaData product)
			throws UserVisibleException {
		final String productVersion=product.getVersion();

		if(null==productVersion || productVersion.isEmpty()){
			//No version provided by product; assume the running version is sufficient.
		}else{
			//Version parts are compared in order; all parts must be integers.
			final String[] productVersionParts=productVersion.split("\\.");
			final String[] versionParts=D20.VERSION.split("\\.");

			try{
				check_versions_comparable:{
					// Example: running 3.9.2 with product 3.10.0 gives equal 3, then 9 below 10,
					// so it throws; product 3.8 breaks at 9 above 8 and passes.
					for(int i=0; i<versionParts.length; i++){
						// Running parts beyond the product's length are skipped, so product 3.9
						// passes on running 3.9.2.
						if(i<productVersionParts.length){
							int productVal = Integer.parseInt(productVersionParts[i]);
							int versionVal = Integer.parseInt(versionParts[i]);

						if (versionVal>productVal)
								//d20 newer than product, sufficient.
								break check_versions_comparable;
							else if (productVal>versionVal)
								throw new UserVisibleException(product.getName() +
										" requires at least version " + productVersion +
										". Please first upgrade your d20Pro and then try again.");
						}
					}
					for(int i=versionParts.length; i<productVersionParts.length; i++){
						if (Integer.parseInt(productVersionParts[i])>0)
							throw new UserVisibleException(product.getName() +
									" requires at least version " + productVersion +
									". Please first upgrade your d20Pro and then try again.");
					}
					// Reached when every shared part is equal and any extra product parts are zero.
					// The labelled break also lands past this point, so both outcomes simply return.
					return;
				}

			}catch(NumberFormatException nfe){
				// Only parse failures reach here; the version exceptions thrown above are not
				// NumberFormatException and pass straight through.
				throw new UserVisibleException("Failed to parse product version: " + productVersion);
			}
		}
	}
}
