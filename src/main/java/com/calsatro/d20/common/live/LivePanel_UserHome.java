/*
 * Shows the logged-on account's licences and the commands that act on the account, and reloads all
 * of it from the server each time the frame initializes this page. initialize runs off the Swing
 * thread and gathers the username, the server's licences, old-format licence files on disk and the
 * creator role. It then rebuilds the title and the rows on the Swing thread. Buttons either move
 * the frame to another page or transition, or start a panel task that calls the server and reports
 * the outcome in a dialog. The upgrade and trial tasks then call initialize again to redraw the
 * list. A failure during initialize shows a dialog and logs the user out.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.LicenseData;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.userdb.communications.interfaces.UserRoles;
import com.calsatro.userdb.communications.messages.CalsatroUserHomeUpdate;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;

/**
 * The logged-on user's home: the account's licences (download, upgrade), local licences of the old
 * format (upgrade), the trial, coupons, the licence store and account management.
 */
public class LivePanel_UserHome extends LivePanel_Abstract {

	/**
	 * A licence file counts as legacy when the PRODUCT value read from it starts with this prefix.
	 */
	private static final String LEGACY_PREFIX = "D20_";

	/**
	 * These are emptied and refilled on every initialize, so rows from an earlier visit never pile
	 * up.
	 */
	private JComponent _areaTitle;
	private JComponent _areaLicenses;
	private JButton _buttonManageContent;

	@Override
	protected JComponent buildContent() {
		_areaTitle = PanelFactory.newClearPanel();
		// One column whose rows grow as licence rows are added, with a 2-pixel gap between rows.
		_areaLicenses = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

		JComponent areaCenter = buildContent_Center();
		areaCenter.setLayout(new BorderLayout(0, 4));
		// The hugging wrapper keeps the rows at their preferred height at the top, so a short list
		// is not stretched. Only vertical scrolling is offered.
		areaCenter.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(_areaLicenses), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

		_buttonManageContent = LAF.Button.common(new ManageContentAction());
		// Hidden until initialize finds the user holds the DLC creator or admin role.
		_buttonManageContent.setVisible(false);

		JComponent areaCommands = PanelFactory.newClearPanel(new GridLayout(0, 2, 4, 4));
		areaCommands.add(LAF.Button.common(new StartTrialAction()));
		areaCommands.add(LAF.Button.common(new PurchaseAction()));
		areaCommands.add(LAF.Button.common(new CouponAction()));
		areaCommands.add(LAF.Button.common(new ManageAccountAction()));
		areaCommands.add(_buttonManageContent);
		areaCommands.add(LAF.Button.common(new LogoutAction()));

		JComponent areaSouth = buildContent_South();
		areaSouth.add(areaCommands, BorderLayout.CENTER);

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.add(_areaTitle, BorderLayout.NORTH);
		area.add(areaCenter, BorderLayout.CENTER);
		area.add(areaSouth, BorderLayout.SOUTH);
		return area;
	}

	/**
	 * Runs behind the frame's blocker. When the server cannot be reached the welcome page follows.
	 */
	@Override
	protected void initialize() {
		final LiveFrameWRP wrp = accessWRP();
		wrp.accessBlockable().updateMessage("Updating licenses...");
		try {
			UserHomeServices userHome = wrp.accessUserHomeServices();
			CalsatroUserHomeUpdate update = userHome.refresh();
			// Uses the server's username when the refresh carries user details, and falls back to
			// the name the connection logged on with. If both are null, the title reads "User
			// Home".
			final String username = null != update && null != update.getUserDetails() ? update.getUserDetails().getUsername() : wrp.accessUser();
			final List<LicenseDetails> licenses = userHome.getLicenses();
			final List<File> legacy = collectLegacyLicenses();
			// Each isAuthorizedForRole call fetches the authorizations from the server again, so
			// the admin check costs a second call only when the creator check fails.
			final boolean creator = wrp.isAuthorizedForRole(UserRoles.ROLE_DLC_CREATOR) || wrp.isAuthorizedForRole(UserRoles.ROLE_DLC_ADMIN);

			// All the server calls above finish before any Swing component is touched. Only the
			// gathered results cross over to the Swing thread.
			D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize") {
				@Override
				protected void safeRun() {
					_areaTitle.removeAll();
					_areaTitle.add(buildContent_Title(null != username ? username : "User Home"), BorderLayout.CENTER);

					_areaLicenses.removeAll();
					for (LicenseDetails license : licenses)
						_areaLicenses.add(new LicenseOptionPanel(license).buildContent());
					for (File file : legacy)
						_areaLicenses.add(new LegacyLicenseOptionPanel(file).buildContent());
					// Shows a placeholder only when both the server list and the disk list are
					// empty.
					if (licenses.isEmpty() && legacy.isEmpty())
						_areaLicenses.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("no licenses yet", 16)));

					_buttonManageContent.setVisible(creator);
					powerValidate();
				}
			}, true);
		} catch (LiveConnectionException lce) {
			// The dialog comes first, then the logout transition takes the user back out of the
			// home page.
			new ServerUnavailableWRP(lce).showDialog(wrp);
			wrp.transition(new LiveTask_Logout());
		} catch (Exception e) {
			D20LF.Dlg.showError(wrp, "Unable to access your account", e);
			wrp.transition(new LiveTask_Logout());
		}
	}

	/**
	 * Licence files on disk whose PRODUCT is one of the old format's products.
	 */
	private static List<File> collectLegacyLicenses() {
		List<File> legacy = new ArrayList<>();
		// A null listing is treated as no files and yields an empty list.
		File[] files = collectLicensesOffDisk();
		if (null == files)
			return legacy;

		LicenseVerifier verifier = LicenseVerifier.getInstance();
		for (File file : files) {
			// The verifier is pointed at each file in turn through a JVM-wide system property. The
			// property stays set to the last file after the loop ends.
			System.setProperty(LicenseVerifier.LICENSE_FILE_PROPERTY, file.getAbsolutePath());
			LicenseVerifier.KeyValueVerification verification = verifier.verify("PRODUCT");
			if (verification.truth == (verification.key.length() % 2 == 0)) {
				verifier.verify(verification);
				if (null != verification.value && verification.truth == (verification.value.length() % 3 != 0)
						&& verification.value.startsWith(LEGACY_PREFIX))
					legacy.add(file);
			}
		}
		return legacy;
	}

	/**
	 * The server's file name, kept inside the licences folder.
	 */
	private static File resolveLicenseFile(String filename) throws IOException {
		// Both paths are made canonical, so "..", "." and symbolic links are resolved before the
		// comparison. For example, "../x.lic" resolves outside the licences folder and throws. An
		// empty name resolves to the folder itself and throws as well.
		File dir = new File(D20LF.Pth.licenses());
		File target = new File(dir, filename);
		Path base = dir.getCanonicalFile().toPath();
		Path resolved = target.getCanonicalFile().toPath();
		if (!resolved.startsWith(base) || resolved.equals(base))
			throw new IOException("Invalid license filename: " + filename);
		return target;
	}

	// ---------------------------------------------------------------- rows

	private class LicenseOptionPanel extends LivePanelOption {
		private final LicenseDetails _license;

		private LicenseOptionPanel(LicenseDetails license) {
			_license = license;
		}

		@Override
		protected JComponent buildContent_Initial() {
			JComponent areaButtons = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
			areaButtons.add(LAF.Button.common(new AbstractAction("Download") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					accessWRP().transition(new LiveTask_DownloadLicense(_license));
				}
			}));
			// A full licence offers Add Guests instead of Upgrade, and both labels open the same
			// upgrade page.
			areaButtons.add(LAF.Button.common(new AbstractAction(_license.isFull() ? "Add Guests" : "Upgrade") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					accessWRP().assignPanel(new LivePanel_Upgrade(_license));
				}
			}));

			JComponent area = PanelFactory.newClearPanel(new BorderLayout(4, 0));
			area.add(buildLabel(_license.getProduct(), 16), BorderLayout.CENTER);
			area.add(areaButtons, BorderLayout.EAST);
			return area;
		}
	}

	private class LegacyLicenseOptionPanel extends LivePanelOption {
		private final File _file;

		private LegacyLicenseOptionPanel(File file) {
			_file = file;
		}

		@Override
		protected JComponent buildContent_Initial() {
			String[] details = LicenseVerifier.extractDetailsFromFilename(_file.getName());

			JComponent area = PanelFactory.newClearPanel(new BorderLayout(4, 0));
			area.add(buildLabel(details[2] + " (Legacy)", 16), BorderLayout.CENTER);
			area.add(LAF.Button.common(new AbstractAction("Upgrade") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					new UpgradeLegacyTask(_file);
				}
			}), BorderLayout.EAST);
			return area;
		}
	}

	// ---------------------------------------------------------------- tasks

	private class UpgradeLegacyTask extends AbstractPanelTask {
		private final File _file;

		private UpgradeLegacyTask(File file) {
			super(UpgradeLegacyTask.class);
			_file = file;
			startThread();
		}

		@Override
		protected void logic() {
			LiveFrameWRP wrp = accessWRP();
			try {
				wrp.accessBlockable().updateMessage("Upgrading license...");
				// The whole old licence file is sent to the server as UTF-8 text. The server
				// returns the new licence's file name and contents.
				String contents = new String(Files.readAllBytes(_file.toPath()), StandardCharsets.UTF_8);
				LicenseData upgraded = wrp.accessUserHomeServices().upgradeOldFormatLicense(contents);
				// The file name comes from the server, so it is checked to stay inside the
				// licences folder before anything is written.
				File target = resolveLicenseFile(upgraded.getFilename());
				FileLibrary.writeDataToFile(upgraded.getContents().getBytes(), target);
				// The old file is removed only after the new one is written, and only when the two
				// paths differ. A failed delete is just logged, so the legacy row can show again
				// on the next refresh.
				if (!target.equals(_file) && !_file.delete())
					LoggingManager.warn(LivePanel_UserHome.class, "Failed to delete old license: " + _file.getAbsolutePath());
				D20LF.Dlg.showInfo(wrp, "Your license was upgraded.");
			} catch (LiveConnectionException lce) {
				new ServerUnavailableWRP(lce).showDialog(wrp);
			} catch (Exception e) {
				D20LF.Dlg.showError(wrp, "Unable to upgrade the license", e);
			}
			// Runs whether or not the upgrade succeeded, so the list reflects what is now on disk
			// and on the server.
			initialize();
		}
	}

	private class StartTrialAction extends AbstractAction {
		private StartTrialAction() {
			super("Start Trial");
			putValue(SHORT_DESCRIPTION, "Start the trial period of this account");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			class StartTrialTask extends AbstractPanelTask {
				StartTrialTask() {
					super(StartTrialTask.class);
					startThread();
				}

				@Override
				protected void logic() {
					LiveFrameWRP wrp = accessWRP();
					try {
						wrp.accessBlockable().updateMessage("Starting trial...");
						// The trial licence is not downloaded here. The user still has to press
						// Download on its row after the refresh.
						wrp.accessUserHomeServices().startTrialPeriod();
						D20LF.Dlg.showInfo(wrp, "Your trial has started. Download the trial license to use it.");
					} catch (LiveConnectionException lce) {
						new ServerUnavailableWRP(lce).showDialog(wrp);
					} catch (Exception e) {
						D20LF.Dlg.showError(wrp, "Unable to start the trial", e);
					}
					// Redraws the licence list so the new trial licence can appear.
					initialize();
				}
			}
			new StartTrialTask();
		}
	}

	private class CouponAction extends AbstractAction {
		private CouponAction() {
			super("Enter Coupon...");
			putValue(SHORT_DESCRIPTION, "Redeem a coupon code");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			final String code;
			try {
				// Cancelling the prompt, or entering only spaces, ends the action without
				// contacting the server.
				code = D20LF.Dlg.showPromptForText(accessWRP(), "Coupon code", "", 16).trim();
			} catch (UserCancelledException uce) {
				return;
			}
			if (code.isEmpty())
				return;

			class CouponTask extends AbstractPanelTask {
				CouponTask() {
					super(CouponTask.class);
					startThread();
				}

				@Override
				protected void logic() {
					LiveFrameWRP wrp = accessWRP();
					try {
						wrp.accessBlockable().updateMessage("Redeeming coupon...");
						List<CouponDetails> coupons = wrp.accessUserHomeServices().enterCouponCode(code);
						// The count is the size of the list the server returns after accepting the
						// code. This task does not refresh the page.
						D20LF.Dlg.showInfo(wrp, "Coupon accepted. You hold " + coupons.size() + " coupon(s); they apply in the License Store.");
					} catch (LiveConnectionException lce) {
						new ServerUnavailableWRP(lce).showDialog(wrp);
					} catch (Exception e) {
						D20LF.Dlg.showError(wrp, "Unable to redeem the coupon", e);
					}
				}
			}
			new CouponTask();
		}
	}

	private class PurchaseAction extends AbstractAction {
		private PurchaseAction() {
			super("License Store");
			putValue(SHORT_DESCRIPTION, "Purchase a new license");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			accessWRP().assignPanel(new LivePanel_Purchase());
		}
	}

	private class ManageAccountAction extends AbstractAction {
		private ManageAccountAction() {
			super("Manage Account");
			putValue(SHORT_DESCRIPTION, "Change your password or email address");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			accessWRP().assignPanel(new LivePanel_ManageAccount());
		}
	}

	private class ManageContentAction extends AbstractAction {
		private ManageContentAction() {
			super("Manage Content...");
			putValue(SHORT_DESCRIPTION, "Manage Marketplace Products, users and companies");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Opens a separate dialog over the frame and leaves the current page in place.
			new AdminManagerWRP(accessWRP()).showDialog(accessWRP());
		}
	}

	private class LogoutAction extends AbstractAction {
		private LogoutAction() {
			super("Log Out");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Logging out runs as a transition task behind the frame's blocker, and that task
			// decides the next page.
			accessWRP().transition(new LiveTask_Logout());
		}
	}
}
