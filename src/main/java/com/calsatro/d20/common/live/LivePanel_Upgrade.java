/*
 * Lets the user buy an upgrade or extra slots for an existing license. buildContent lays out a
 * title, a scrollable list of options and a cancel button. initialize then fetches purchase
 * options and coupons from the user home services on the calling thread, and fills the list on the
 * Swing thread. Each option row's purchase button starts a background task that places the order,
 * removes the local license file and may open the browser for PayPal. Because _areaOptions is only
 * assigned while building content, initialize's Swing step needs buildContent to have run first.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;

public class LivePanel_Upgrade extends LivePanel_Abstract {
    /**
     * The isFull flag chooses between adding slots and upgrading, both when listing options and
     * when purchasing. The ID and product identify the license being replaced.
     */
    private final LicenseDetails _existingLicense;

    /**
     * Holds one row per offered option; assigned in buildContent_Options and filled by initialize.
     */
    private JComponent _areaOptions;

    public LivePanel_Upgrade(LicenseDetails existingLicense) {
        _existingLicense = existingLicense;
    }

    @Override
    protected JComponent buildContent() {
        final JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));

        area.add(buildContent_Title("Upgrade License"), BorderLayout.NORTH);
        area.add(buildContent_Options(), BorderLayout.CENTER);
        area.add(buildContent_Commands(), BorderLayout.SOUTH);

        return area;
    }

    private JComponent buildContent_Options() {
        // A row count of 0 lets the grid take any number of rows in a single column, so each added
        // option stacks vertically.
        this._areaOptions = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        final JComponent area = buildContent_Center();
        area.setLayout(new BorderLayout(0, 4));
        // Only vertical scrolling is allowed, so a long option list scrolls instead of widening
        // the panel.
        area.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(this._areaOptions), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        return area;
    }

    private JComponent buildContent_Commands() {
        final JComponent area = buildContent_South();

        area.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        area.add(LAF.Button.cancel(new CancelAction()));

        return area;
    }

    @Override
    protected void initialize() {
        final LiveFrameWRP wrp = accessWRP();
        try {
            final UserHomeServices userHome = wrp.accessUserHomeServices();
            // Full licenses are offered "addSlots" options, any other license "upgrade" options;
            // the purchase task makes the same split.
            final String purchaseKey = this._existingLicense.isFull() ? "addSlots" : "upgrade";
            final Map<CollaspedOptionKey, ArrayList<PurchaseOption>> collapsedOptions = CollaspedOptionKey.defineCollapsedOptions(userHome, purchaseKey);
            final List<CouponDetails> coupons = userHome.getCoupons();
            // The server calls above run on the current thread; only the component changes are
            // handed to the Swing thread.
            D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-2") {
                protected void safeRun() {
                    if (!collapsedOptions.isEmpty()) {
                        final List<CollaspedOptionKey> keys = new ArrayList<>(collapsedOptions.keySet());
                        // Sorting gives the rows the keys' natural order, whatever order the map
                        // iterates in.
                        Collections.sort(keys);

                        for (final CollaspedOptionKey key : keys) {
                            // Picks one concrete option for this group given the user's coupons. A
                            // null result is logged and skipped, so a group can produce no row at
                            // all.
                            final CollaspedOptionKey desiredKey = CollaspedOptionKey.determineDesiredOption(collapsedOptions.get(key), coupons);
                            if (null == desiredKey) {
                                LoggingManager.severe(LivePanel_Purchase.class, "Unable to determine a valid option");
                                continue;
                            }
                            _areaOptions.add(new PurchaseOptionPanel(desiredKey).buildContent());
                        }
                    } else {
                        // With no options at all, a placeholder message is shown instead of an
                        // empty list.
                        _areaOptions.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("check back for upgrade options", 16)));
                    }

                    // Rows were added after layout, so the panel must be validated again before
                    // they appear.
                    LivePanel_Upgrade.this.powerValidate();
                }
            }, true);
        } catch (Exception e) {
            // Any failure while fetching options or coupons shows the error and leaves this panel
            // for the user home panel.
            D20LF.Dlg.showError(wrp, null, e);
            wrp.assignPanel(wrp.panelUserHome());
        }
    }

    /**
     * One option row: the description on top, with the price and purchase button beneath it.
     */
    private class PurchaseOptionPanel extends LivePanelOption {
        private final CollaspedOptionKey _key;

        private PurchaseOptionPanel(final CollaspedOptionKey key) {
            this._key = key;
        }

        @Override
        protected JComponent buildContent_Initial() {
            final JComponent areaSouth = PanelFactory.newClearPanel();
            areaSouth.add(buildLabel(this._key.formatProductPrice(), 20), BorderLayout.WEST);
            areaSouth.add(LAF.Button.common(new PurchaseAction()), BorderLayout.EAST);

            final String desc = this._key.getOption().getDescription();
            final JLabel labelDesc = buildLabel(desc, 20);
            labelDesc.setToolTipText(desc);
            // Fixing the width keeps long descriptions from stretching the list; the tooltip still
            // shows the full text.
            PanelFactory.fixWidth(labelDesc, 10);

            final JComponent area = PanelFactory.newClearPanel();
            area.add(labelDesc, BorderLayout.NORTH);
            area.add(areaSouth, BorderLayout.SOUTH);
            return area;
        }

        private class PurchaseAction extends AbstractAction {
            private PurchaseAction() {
                super("Purchase Upgrade");
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // The task's constructor starts its own thread, so creating it is enough to begin
                // the purchase.
                new PurchaseTask();
            }
        }

        private class PurchaseTask extends AbstractPanelTask {
            private PurchaseTask() {
                super(PurchaseTask.class);
                startThread();
            }

            @Override
            protected void logic() {
                LiveFrameWRP wrp = LivePanel_Upgrade.this.accessWRP();
                try {
                    // The coupon is checked before any order is placed; a failure jumps to the
                    // catch below.
                    LivePanel_Purchase.verifyCoupon(wrp, PurchaseOptionPanel.this._key);
                    final PurchaseOption option = PurchaseOptionPanel.this._key.getOption();
                    final int currentLicenseID = LivePanel_Upgrade.this._existingLicense.getID();
                    final int slotsToAdd = option.getExtraSlotsOrSlotsToAdd();
                    final int couponID = PurchaseOptionPanel.this._key.resolveCouponId();
                    final PurchaseDirector result;
                    // Uses the same isFull split as initialize, so the server call matches the
                    // kind of option that was listed.
                    if (_existingLicense.isFull()) {
                        result = wrp.accessUserHomeServices().purchaseExtraSlots(currentLicenseID, slotsToAdd, couponID);
                    } else {
                        result = wrp.accessUserHomeServices().purchaseLicenseUpgrade(currentLicenseID, slotsToAdd, couponID);
                    }

                    // The local license file for this product is deleted only after the purchase
                    // call returned without throwing.
                    final String existingFilename = LicenseVerifier.determineFilename("2.0.0", wrp.accessUser(), _existingLicense.getProduct());
                    final File existingFile = new File(D20LF.Pth.licenses(), existingFilename);
                    if (existingFile.isFile()) {
                        existingFile.delete();
                    }

                    // When the server does not direct to PayPal, the task goes straight back to
                    // the user home panel.
                    if (result.directToPaypal()) {
                        D20LF.Dlg.showInfo(wrp, "Your web browser will now launch.  Please complete the transaction with PayPal and your upgraded license will appear automatically.");

                        BrowserLauncher.openURL(result.getPurchaseURL());
                    }

                    wrp.assignPanel(wrp.panelUserHome());
                } catch (Exception e) {
                    // After a failed purchase, the error is shown and the options are fetched from
                    // the server again.
                    D20LF.Dlg.showError(wrp, null, e);
                    LivePanel_Upgrade.this.initialize();
                }
            }
        }
    }

    /**
     * Leaves for the user home panel without buying anything.
     */
    private class CancelAction extends AbstractAction {
        private CancelAction() {
            putValue(SHORT_DESCRIPTION, "Do not purchase anything at this time");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final LiveFrameWRP wrp = accessWRP();
            wrp.assignPanel(wrp.panelUserHome());
        }
    }
}
