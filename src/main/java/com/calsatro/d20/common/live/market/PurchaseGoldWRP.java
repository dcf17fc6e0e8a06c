/*
 * Builds a modal dialog with one row per gold package and a voucher field, all inside a blocker
 * view. Buy opens the package's purchase URL in the browser and then runs the caller's callback.
 * Redeem sends the voucher code on a background thread through the live coupling and reports the
 * redeemed gold and the new balance. The same callback runs after a successful redemption, so the
 * caller can refresh the balance after either path.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.dm.dlc.LiveCoupling;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.GoldRedemption;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Offers the gold packages on sale and a field to redeem a gold voucher. A package is bought on
 * the vendor's payment page in the web browser; the gold arrives once the payment is completed
 * there, so onPurchaseStarted lets the caller watch the balance.
 */
public class PurchaseGoldWRP extends D20OKReadyPanel {
	private static final long serialVersionUID = 1L;

	private final LiveCoupling _live;
	private final Runnable _onPurchaseStarted;
	private final BlockerView _blocker;
	private final JTextField _textVoucher;

	public PurchaseGoldWRP(LiveCoupling live, List<PurchaseGold> goldPurchases, Runnable onPurchaseStarted) {
		_live = live;
		_onPurchaseStarted = onPurchaseStarted;

		JComponent areaPackages = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		for (PurchaseGold purchase : goldPurchases)
			areaPackages.add(buildPackageRow(purchase));
		// An empty package list shows a note instead of an empty grid, and the voucher field is
		// offered either way.
		if (goldPurchases.isEmpty())
			areaPackages.add(LAF.Label.common("No Gold packages are on sale at the moment."));

		_textVoucher = D20LF.T.field("", 14);
		JButton buttonRedeem = LAF.Button.common(new RedeemAction());
		// Pressing Enter in the voucher field clicks Redeem, so both paths go through the same
		// empty-code check.
		_textVoucher.addActionListener(ae -> buttonRedeem.doClick());

		JComponent areaVoucher = LAF.Area.clear(4, 0);
		areaVoucher.add(LAF.Label.common("Voucher "), BorderLayout.WEST);
		areaVoucher.add(_textVoucher, BorderLayout.CENTER);
		areaVoucher.add(buttonRedeem, BorderLayout.EAST);

		JComponent area = LAF.Area.clear(0, 8);
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(areaPackages, BorderLayout.CENTER);
		area.add(areaVoucher, BorderLayout.SOUTH);

		// Every dialog is shown over this blocker, and the redeem work uses it to block the panel
		// while it runs.
		_blocker = D20LF.Spcl.blocker(area);
		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);
		setModal(true);
	}

	@Override
	public String getTitle() {
		return "Add Gold";
	}

	private JComponent buildPackageRow(final PurchaseGold purchase) {
		JComponent row = LAF.Area.clear(8, 0);
		JLabel label = LAF.Label.common(purchase.getGold() + " Gold for " + purchase.getPrice());
		row.add(label, BorderLayout.CENTER);
		row.add(LAF.Button.alternate(new AbstractAction("Buy") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					// If opening the URL throws, both the info message and the callback are
					// skipped.
					BrowserLauncher.openURL(purchase.getPurchaseURL());
					D20LF.Dlg.showInfo(_blocker, "Please complete the purchase in your web browser. Your Gold balance updates once the payment is complete.");
					_onPurchaseStarted.run();
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(_blocker, uve);
				}
			}
		}), BorderLayout.EAST);
		return row;
	}

	private class RedeemAction extends AbstractAction {
		RedeemAction() {
			super("Redeem");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			final String code = _textVoucher.getText().trim();
			// An empty or whitespace-only code is refused here without contacting the server.
			if (code.isEmpty()) {
				D20LF.Dlg.showError(_blocker, "Please enter a voucher code.");
				_textVoucher.requestFocus();
				return;
			}

			class RedeemLogic extends BlockerControl {
				RedeemLogic() {
					super(RedeemLogic.class, "Redeeming...", _blocker);
					// A delay of zero shows the blocker at once instead of after a pause.
					setBlockDelay(0);
					startThread();
				}

				@Override
				protected void work() {
					_live.transact(_blocker, live -> {
						try {
							// Any failure, including a rejected code, is shown as one error, and
							// the callback is not run.
							GoldRedemption redemption = live.peekGold().redeemGoldVoucherCode(code);
							D20LF.Dlg.showInfo(_blocker, "Redeemed " + redemption.getGoldRedeemed() + " Gold. Your balance is " + redemption.getGoldBalance() + " Gold.");
							_onPurchaseStarted.run();
						} catch (Exception e) {
							D20LF.Dlg.showError(_blocker, "Unable to redeem the voucher", e);
						}
					});
				}
			}
			new RedeemLogic();
		}
	}
}
