/*
 * Shows the license store: it fetches purchasable options and coupons from the user-home services,
 * groups them into one row per collapsed option key, and gives each row a Purchase button. The
 * Purchase button starts a task that checks the chosen coupon against the server's coupon list,
 * requests the license, and may open the browser to a PayPal URL before returning to the user home
 * panel. A failed purchase shows the error and calls initialize() again, which rebuilds the option
 * list from fresh server data.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;

public class LivePanel_Purchase extends LivePanel_Abstract {
	private JComponent _areaOptions;

	@Override
	protected JComponent buildContent() {
		final JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));

		area.add(buildContent_Title("License Store"), BorderLayout.NORTH);
		area.add(buildContent_Options(), BorderLayout.CENTER);
		area.add(buildContent_Commands(), BorderLayout.SOUTH);

		return area;
	}

	private JComponent buildContent_Options() {
		// Single-column grid with one row per option; rows are added later by initialize(), not
		// here.
		_areaOptions = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

		JComponent area = buildContent_Center();
		area.setLayout(new BorderLayout(0, 4));
		// The options grid sits at the top of a hugging panel inside a vertical-only scroller, so
		// a long list scrolls instead of growing the panel sideways.
		area.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(_areaOptions), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		return area;
	}

	private JComponent buildContent_Commands() {
		JComponent area = buildContent_South();
		area.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		area.add(LAF.Button.cancel(new CancelAction()));
		return area;
	}

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			putValue(SHORT_DESCRIPTION, "Do not purchase anything at this time");
		}
		public void actionPerformed(ActionEvent e) {
			LiveFrameWRP wrp = accessWRP();
			wrp.assignPanel(wrp.panelUserHome());
		}
	}

	private class PurchaseOptionPanel extends LivePanelOption {
		private final CollaspedOptionKey _key;

		private PurchaseOptionPanel(CollaspedOptionKey key) {
			this._key = key;
		}

		protected JComponent buildContent_Initial() {
			JComponent areaSouth = PanelFactory.newClearPanel();
			areaSouth.add(buildLabel(_key.formatProductPrice(), 20), BorderLayout.WEST);
			areaSouth.add(LAF.Button.common(new PurchaseAction()), BorderLayout.EAST);

			// When an option carries a coupon, its text is appended after the name: name "X" with
			// coupon "Y" is shown as "X Y".
			String name = _key.formatName();
			{
				String coupon = _key.getOption().getCoupon();
				if (null != coupon)
					name += " " + coupon;
			}

			JComponent area = PanelFactory.newClearPanel();
			area.add(buildLabel(name, 20), BorderLayout.NORTH);
			area.add(areaSouth, BorderLayout.SOUTH);

			return area;
		}

		private class PurchaseAction extends AbstractAction {
			private PurchaseAction() {
				super("Purchase");
			}

			public void actionPerformed(ActionEvent e) {
				new PurchaseTask();
			}
		}

		private class PurchaseTask extends AbstractPanelTask {
			private PurchaseTask() {
				// The constructor starts the task itself, so creating one from the button is
				// enough to run logic().
				super(PurchaseTask.class);
				this.startThread();
			}

			protected void logic() {
				LiveFrameWRP wrp = accessWRP();
				PurchaseOption option = _key.getOption();

				try {
					// Runs before the purchase request, so a stale coupon stops the order with a
					// user-visible message and no license request is sent.
					verifyCoupon(wrp, _key);

					int slots = option.getExtraSlotsOrSlotsToAdd();
					int couponID = _key.resolveCouponId();
					PurchaseDirector result = wrp.accessUserHomeServices().purchaseNewLicense(option.getProduct(), slots, couponID);
					// A server reply that does not send the user to PayPal skips the browser step
					// and goes straight back to the user home panel.
					if (result.directToPaypal()) {
						D20LF.Dlg.showInfo(wrp, "Your web browser will now launch.  Please complete the transaction with PayPal and your new license will appear automatically.");
						BrowserLauncher.openURL(result.getPurchaseURL());
					}

					wrp.assignPanel(wrp.panelUserHome());

				} catch (Exception e) {
					D20LF.Dlg.showError(wrp, null, e);
					// Reloads the options so the list matches the server's current state after the
					// failure, for example once a coupon has been used.
					initialize();
				}
			}
		}
	}

	/**
	 * Looks up the key's coupon ID in the server's current coupon list. An exchanged coupon is
	 * reported before an expired one, and an ID missing from the list also fails. A key with no
	 * coupon passes, though the services are still fetched first.
	 */
	static void verifyCoupon(LiveFrameWRP wrp, CollaspedOptionKey key) throws UserVisibleException, LiveConnectionException {
		UserHomeServices userHome = wrp.accessUserHomeServices();

		if (!key.hasCoupon()) // Nothing to check
			return;

		// Verify that the coupon MUST be valid
		final int ID = key.accessCouponId();
		for (CouponDetails coupon : userHome.getCoupons()) {
			if (ID == coupon.getID()) {
				LoggingManager.info(LivePanel_Purchase.class, "Found coupon: " + coupon);
				if (coupon.isExchanged())
					throw new UserVisibleException("This coupon has already been exchanged.  Please try again.");
				if (coupon.isExpired())
					throw new UserVisibleException("This coupon has expired.  Please try again.");
				LoggingManager.info(LivePanel_Purchase.class, "Verified coupon.");
				return;
			}
		}

		throw new UserVisibleException("Your coupon was not recognized.  Please try again.");
	}

	@Override
	protected void initialize() {
		// Clearing the old rows and showing the progress message are Swing work, so they go
		// through swingSafe; the server calls that follow are made outside it.
		D20LF.swingSafe(new SafeRunnable(this.getClass().getName() + ".initialize-1") {
			@Override
			protected void safeRun() {
				_areaOptions.removeAll();
				accessWRP().accessBlockable().updateMessage("Updating options...");
			}
		}, true);

		LiveFrameWRP wrp = accessWRP();
		try {
			UserHomeServices userHome = wrp.accessUserHomeServices();

			// Options are grouped under collapsed keys, each mapped to its list of candidate
			// options, for the "new" purchase kind.
			final Map<CollaspedOptionKey, ArrayList<PurchaseOption>> collapsedOptions = CollaspedOptionKey.defineCollapsedOptions(userHome, "new");
			final List<CouponDetails> coupons = userHome.getCoupons();

			D20LF.swingSafe(new SafeRunnable(this.getClass().getName() + ".initialize-2") {
				@Override
				protected void safeRun() {
					if (!collapsedOptions.isEmpty()) {
						List<CollaspedOptionKey> keys = new ArrayList<CollaspedOptionKey>(collapsedOptions.keySet());
						// Sorting uses the keys' natural order so the rows come out in the same
						// order each time.
						Collections.sort(keys);
						for (CollaspedOptionKey key : keys) {
							// From each group's candidates, picks the option to show given the
							// user's coupons; a group with no pick is logged and left out rather
							// than shown.
							CollaspedOptionKey desiredKey = CollaspedOptionKey.determineDesiredOption(collapsedOptions.get(key),
									coupons);

							if (null != desiredKey)
								_areaOptions.add(new PurchaseOptionPanel(desiredKey).buildContent());
							else
								LoggingManager.severe(LivePanel_Purchase.class, "Unable to determine a valid option");
						}

					} else
						_areaOptions.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("the store will reopen shortly", 16)));

					// Called after all rows are added so the panel lays out the new contents.
					powerValidate();
				}
			}, true);

		} catch (Exception e) {
			D20LF.Dlg.showError(wrp, null, e);
			// A failure while loading options leaves the store unusable, so the user is sent back
			// to the user home panel.
			wrp.assignPanel(wrp.panelUserHome());
		}
	}
}
