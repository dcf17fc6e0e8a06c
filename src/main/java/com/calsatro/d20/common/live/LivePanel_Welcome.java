/*
 * Builds the welcome screen of the live frame: a version title and logo, a scrollable list with
 * one row per license file found on disk, a login form and a memory-options row. The initialize
 * method fills the login fields from preferences and a system property, rebuilds the license rows,
 * and on first showing may auto-click a row's Host or Join button when a system property picks an
 * application. Choosing a row starts a background task that runs validateLicense and then swaps
 * the frame to a launch panel. Trial products add a network round trip: locate the server, send a
 * ticket, check the reply arithmetic and publish results as system properties. Every license read
 * first points the "com.calsatro.licensefile" system property at the file it is about to read
 * before using the LicenseVerifier singleton.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.exception.InvalidStateException;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.common.util.net.HTTPResponse;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.ActionLinkButton;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.PuffPane;
import com.calsatro.d20.common.options.MemoryViaLauncherWRP;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.PC;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * The widgets are built once in buildContent, while initialize refills them and is called again
 * after a license is deleted.
 */
public class LivePanel_Welcome extends LivePanel_Abstract {
	/**
	 * System property read by peekPassword to prefill the password field.
	 */
	private static final String MARKETPLACE_PASSWORD = "MarketplacePassword";

	/**
	 * System property key read by deriveTargetApplicationKey; its value must equal
	 * AUTO_SELECT_JUDGE or AUTO_SELECT_PLAYER to pick an application.
	 */
	public static final String AUTO_SELECT_APPLICATION_KEY = "App";

	private static final String AUTO_SELECT_JUDGE = "DM";

	public static final String AUTO_SELECT_PLAYER = "PC";

	/**
	 * Only used in the warning text logged by locateHelpURL.
	 */
	private static final String PW_RESET_SITE_LOCATOR = "https://www.gamevendor.example/passwordReset";

	private static final String DEFAULT_PW_RESET_SITE = "https://www.gamevendor.example/ls_status/";

	/**
	 * One-column grid of license rows; initialize clears it and adds rows again each time it runs.
	 */
	private JComponent _areaLicenses;

	private javax.swing.JTextField _username;

	private javax.swing.JPasswordField _password;

	private JButton _buttonLogin;

	/**
	 * Set in buildContent and cleared at the end of the first initialize; both the slideshow start
	 * and the auto-logon check it.
	 */
	private boolean _virgin;

	/**
	 * Shows the current memory setting until the edit callback replaces it with a restart notice.
	 */
	private JLabel _labelOptions;
	
	@Override
	protected JComponent buildContent() {
		// Resetting here makes a freshly built panel behave as if shown for the first time.
		_virgin = true;
		final D20TintPanel areaLogo = new D20TintPanel(191);
		areaLogo.add(new JLabel(new javax.swing.ImageIcon(LAF.Icons.product2())));
		
		areaLogo.pokeTintInsets(new Insets(0, 0, 7, 0));

		JPanel topper = LAF.Area.clear();
		// For example, a beta build produces the title "Version X (BETA)", where X is D20.VERSION.
		String title = "Version " + D20.VERSION;
		if( D20.VERSION_IS_BETA )
			title+=" (BETA)";
		topper.add(buildContent_Title(title), BorderLayout.NORTH);
		
		topper.add(areaLogo, BorderLayout.SOUTH);
		
        // In this BorderLayout the license list sits in the center and takes the spare height,
        // with title and logo above it and login and options below.
        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.add(topper, BorderLayout.NORTH);

		area.add(buildContent_Licenses(), BorderLayout.CENTER);
		
	    area.add(buildContent_Bottom(), BorderLayout.SOUTH);
		
		return area;
	}

	private JComponent buildContent_Bottom() {
		JComponent area = PanelFactory.newClearPanel();

		// Login
		area.add(buildContent_Login(), BorderLayout.NORTH);
		
		// Options
		area.add(buildContent_Options(), BorderLayout.SOUTH);
		
		return area;
	}

	private JComponent buildContent_Options() {
		// Passed to the memory edit action; when run it swaps the label text to a restart notice
		// and italicizes it.
		SafeRunnable callback = new SafeRunnable(MemoryViaLauncherWRP.class+" callback") {
			@Override
			protected void safeRun() {
				_labelOptions.setText("Restart d20Pro to apply memory changes.");
				D20LF.F.goItalic(_labelOptions);
			}
		};
		
		// The placeholder text is replaced at once by the formatted memory value.
		_labelOptions = LAF.Label.dialogLeft("---");
		_labelOptions.setText(MemoryViaLauncherWRP.formatMemory());
		
		JComponent area = PanelFactory.newClearPanel();
		area.setBorder(D20LF.Brdr.padded(4, 20, 4, 20));
		area.add(_labelOptions, BorderLayout.CENTER);
		area.add(LAF.Button.common(MemoryViaLauncherWRP.buildEditAction(area, callback)) , BorderLayout.EAST);
		
		return new PuffPane(area);
	}

	private JComponent buildContent_Licenses() {
		// Zero rows with one column lets the grid grow by one row per added license, with a 2
		// pixel gap between rows.
		_areaLicenses = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		
		// The list scrolls vertically when needed and never horizontally, so long rows must fit
		// the width.
		return new PuffPane(LAF.Area.sPane(PanelFactory.newHuggingPanelN(_areaLicenses), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
	}

	private JComponent buildContent_Login() {
		_username = D20LF.T.field("", 20);
		_password = D20LF.T.pass("", 20);

		_buttonLogin = LAF.Button.ok(new LoginAction());
		
	    // Enter in either field presses the login button, so keyboard and mouse logins both go
	    // through LoginAction.
	    final ActionListener actionLogin = new D20LF.ButtonPresserAction(_buttonLogin);
	    _username.addActionListener(actionLogin);
	    _password.addActionListener(actionLogin);

		// The header labels pair with the contents array by index, so both arrays must keep the
		// same order and length.
		JComponent[] headers = buildContent_Clears(new String[] { "Username:", "Password:" }, 20);
		JComponent[] contents = new JComponent[] { _username, _password };

		JComponent areaSouth = PanelFactory.newClearPanel();

		// Takes the base class's south area and replaces its layout with a BorderLayout using 4
		// and 2 pixel gaps.
		JComponent area = buildContent_South();
		area.setLayout(new BorderLayout(4, 2));

		// Top -- Header Content
		ActionLinkButton buttonRegister = new ActionLinkButton("Create Account.", new RegisterAction());
		
		JComponent header = PanelFactory.newClearPanel();
		header.add(buildContent_ClearLabel("Login to download a license or", JLabel.LEFT, 15), BorderLayout.WEST);
		header.add(buttonRegister, BorderLayout.EAST);
		area.add(PanelFactory.newFloatingPanelH(header), BorderLayout.NORTH);

		// Center -- Login Content
		JComponent login = PanelFactory.newClearPanel(new BorderLayout());
		// Lays out each header beside the field at the same index.
		login.add(D20LF.Pnl.labeled(headers, contents, 0), BorderLayout.CENTER);

		// Bottom -- Links
		JComponent okForgot = PanelFactory.newClearPanel();
		
		JComponent btn = PanelFactory.newHuggingPanelE(_buttonLogin);
		btn.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		
		
		ActionLinkButton forgot = new ActionLinkButton("Forgot Password?", new ForgotPWAction());
	    okForgot.add(forgot, BorderLayout.WEST);
	    okForgot.add(btn, BorderLayout.EAST);
	    okForgot.setBorder(D20LF.Brdr.padded(0, 0, 4, 0));
		login.add(okForgot, BorderLayout.SOUTH);

		area.add(login, BorderLayout.CENTER);

		area.add(areaSouth, BorderLayout.SOUTH);

		return new PuffPane(area);
	}
	
	/**
	 * Replaces the frame's current panel with the registration panel.
	 */
	private class RegisterAction extends AbstractAction {
		private RegisterAction() {
			super("Create Account");
			putValue(Action.SHORT_DESCRIPTION, "Gamers new to d20Pro should create an account to start a trial, redeem a coupon, or purchase a license");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			LiveFrameWRP wrp = accessWRP();
			wrp.assignPanel(new LivePanel_Register());
		}
	}

	/**
	 * Opens a password reset page in the default browser; launcher failures are shown as an error
	 * dialog.
	 */
	private class ForgotPWAction extends AbstractAction {
		private ForgotPWAction() {
			super("Reset Password");
			putValue(Action.SHORT_DESCRIPTION, "Launches the password reset page in your default web browser");
		}
		
		/**
		 * Returns a fixed string; constructing a URL from it only checks that it parses, and on
		 * any exception the same string is returned after a warning is logged.
		 */
		private String locateHelpURL(){
			String pwResetURLStr;
			try {
				pwResetURLStr = "https://live.gamevendor.example:8033/resetPassword";
				new URL(pwResetURLStr);
			}
			catch (Exception e) {
				String msg = "Error locating the password reset URL. Defaulting to " + PW_RESET_SITE_LOCATOR;
				if(e instanceof CommunicationException){
					CommunicationException ce = (CommunicationException)e;
					if(ce.isResponseAvailable()){
						msg+=", details - "+ce.getResponse().toString();
					}
				}
				LoggingManager.warn(ForgotPWAction.class, msg, e);
				pwResetURLStr = "https://live.gamevendor.example:8033/resetPassword";
			}
			return pwResetURLStr;
		}

		public void actionPerformed(ActionEvent ae) {
			try {
				String pwResetURLStr = locateHelpURL();
				BrowserLauncher.openURL(pwResetURLStr);
			}
			catch (UserVisibleException uve) {
				// Assumes the event source is a Component, which holds for the link button that
				// owns this action.
				D20LF.Dlg.showError((Component) ae.getSource(), uve);
			}
		}
	}

	/**
	 * Returns an empty string when the property is unset, which leaves the password field empty.
	 */
	public static String peekPassword() {
		return System.getProperty(MARKETPLACE_PASSWORD, "");
	}

	/**
	 * Runs in three stages: a Swing step fills the fields and clears the list, the license files
	 * are then collected on the calling thread, and a second Swing step adds the rows.
	 */
	@Override
	protected void initialize() {
		LiveFrameWRP wrp = accessWRP();

		final BlockerView blockable = wrp.accessBlockable();
		// Clears any message left on the blocker by an earlier task.
		blockable.updateMessage("");
		
		final LivePreferences prefs = wrp.prefRead();
		
		D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-1") {

			@Override
			protected void safeRun() {
				String password = peekPassword();
				_password.setText(password);
				// With a remembered username the cursor goes straight to the password field.
				if (prefs.hasUsername()) {
					String username = prefs.getUsername();
					_username.setText(username);
					blockable.setComponentRequestingFocus(_password);
				}
				// Without this, each call to initialize, such as the one after a delete, would add
				// the rows a second time.
				_areaLicenses.removeAll();
				
			}

		}, true);
		

		// Background Physically-required Activity
		final File[] files = collectLicensesOffDisk();

		// Foreground Swing updates
		D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-2") {

			@Override
			protected void safeRun() {
				try {
					// Holds only rows that built without an exception, so auto-logon never sees an
					// unreadable license.
					ArrayList<ExistingLicensePanel> licensePanels = new ArrayList<ExistingLicensePanel>();
					// Shows a single "no licenses found" label for a null or empty file array.
					if (null == files || files.length < 1) {
						_areaLicenses.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("no licenses found", 20)));
					}
					else {
						for (File file : files) {
							try {
								// An exception while building a row, such as an unknown product or
								// an expiry without a comma, skips that file and logs a warning.
								ExistingLicensePanel elp = new ExistingLicensePanel(file);
								licensePanels.add(elp);
								_areaLicenses.add(elp.buildContent());
							}
							catch (Exception e) {
								LoggingManager.warn(LivePanel_Welcome.class, "Invalid license", e);
								continue;
							}
						}
					}

					powerValidate();

					// Focus goes to the username field when it is empty, and to the password field
					// otherwise.
					blockable.setComponentRequestingFocus( _username.getText().isEmpty() ? _username : _password);
					
					// Auto-logon is tried only on the first showing and only when at least one row
					// built.
					if(_virgin && !licensePanels.isEmpty()){
						dispatchPotentialAutologon(licensePanels);
					}
				}
				catch (Exception e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
				}
			}

		}, true);

		// Customization

		if (_virgin) {
			// The slideshow is started only once per panel, because the flag is cleared straight
			// after.
			wrp.accessSlideshow().startSlideshow();

			_virgin = false;
		}

		// The welcome hint fires at most once per panel instance.
		if (!_welcomeHintTriggered) {
			wrp.accessHints().triggerHint("welcome");
			_welcomeHintTriggered = true;
		}
	}

	private boolean _welcomeHintTriggered = false;

	/**
	 * The body returned by this locator is itself the URL of the verification servlet.
	 */
	private static final String TRIAL_VERIFICATION_LOCATOR = "http://www.gamevendor.example/verifier";

	/**
	 * Returns without action unless the App property selects DM or PC. Otherwise it clicks the
	 * first row whose matching button is enabled. For example, with App=PC and rows [expired,
	 * valid], the expired row's Join is disabled, so the second row's Join is clicked.
	 */
	private static void dispatchPotentialAutologon(final ArrayList<ExistingLicensePanel> licensePanels){
		Class<?> autoTarget = deriveTargetApplicationKey();
		if(null == autoTarget){
			return;
		}

		final boolean isDM = DM.class.equals(autoTarget);
		final boolean isPC = PC.class.equals(autoTarget);
		if(!isDM&&!isPC){
			return;
		}
		
		// Deferred to a later event so the click happens after the current row-building step has
		// finished.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				for(ExistingLicensePanel elp : licensePanels){
					// These buttons exist because a row enters the list only after its content,
					// including both buttons, was built.
					JButton button = isDM ? elp._buttonJudge : elp._buttonPlayer;
					if(button.isEnabled()){
						button.doClick();
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Checks in order for an empty username, an empty password, then a password under 3
	 * characters; each failure shows an error and refocuses the field. A password such as "ab" is
	 * length 2 and is rejected. Valid input is handed to LiveTask_Login through a frame
	 * transition.
	 */
	private class LoginAction extends AbstractAction {
		
		public void actionPerformed(ActionEvent e) {

			String username = _username.getText();
			if (username.length() == 0) {
				D20LF.Dlg.showError(accessWRP(), "Please enter your user name");
				_username.requestFocus();
				return;
			}
			
			// The char array from the field is turned into a String for the length check and for
			// the login task.
			String password = new String(_password.getPassword());
			int lenPass = password.length();
			if (lenPass == 0) {
				D20LF.Dlg.showError(accessWRP(), "Please enter your password");
				_password.requestFocus();
				return;
			}
			else if (lenPass < 3) {
				D20LF.Dlg.showError(accessWRP(), "Your password must be at least 3 characters.");
				_password.requestFocus();
				return;
			}

			accessWRP().transition(new LiveTask_Login(username, password));
		}
		
	}

	/**
	 * One row per license file; the username and product name come from the filename, and the
	 * product, expiry and slot flags come from the license contents.
	 */
	private class ExistingLicensePanel extends LivePanelOption {
		private final File _file;

		private JButton _buttonPlayer;

		private JButton _buttonJudge;

		private String _username;

		private boolean _isGuest;

		private ExistingLicensePanel(File file) {
			_file = file;
		}

		/**
		 * Packages all the produce of the license verification into one
		 * spot
		 */
		private class Info {
			private boolean _legacy;
			private int _product;
			private boolean _expired;
			private int _extraSlots;
			private String _expireStr;
		}

		/**
		 * Reads PRODUCT, EXTRA_SLOTS and, for non-legacy licenses, EXPIRES. For each key, the
		 * value is used only when the truth flag matches the evenness of the key length, and also
		 * matches whether the value length is not a multiple of 3. When a check fails, the field
		 * keeps its default: product 0, no extra slots and expired true.
		 */
		private Info extractInfo() throws InvalidStateException {
			Info info = new Info();
			// Points the shared verifier at this row's file; any later verify reads whatever file
			// this property names at that time.
			System.setProperty("com.calsatro.licensefile", _file.getAbsolutePath());
			LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();
			String productStr = "";
			info._product = 0;
			info._legacy = false;
			LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("PRODUCT");
			if (verifier.truth == ((verifier.key.length() % 2 == 0))) {
				licenceVerifier.verify(verifier);
				if (verifier.value != null && verifier.truth == (((verifier.value.length() % 3 != 0)))) {
					productStr = verifier.value;
					if (productStr.equals("d20Pro_Full")) {
						info._product = 2;
					}
					else if (productStr.equals("d20Pro_Player")) {
						info._product = 1;
					}
					else if (productStr.equals("d20Pro_Trial")) {
						info._product = 0;
					}
					else if (productStr.equals("D20_DM_AND_PC")) {
						info._legacy = true;
					}
					else if (productStr.equals("D20_DM")) {
						info._legacy = true;
					}
					else if (productStr.equals("D20_PC")) {
						info._legacy = true;
					}
					else if (productStr.equals("D20_DM_AND_PC_TRIAL")) {
						info._legacy = true;
					}
					else {
						// An unknown product fails the whole row, and initialize then skips it.
						throw new InvalidStateException("Invalid license. Invalid product: " + productStr);
					}
				}
			}

			info._extraSlots = 0;
			verifier = licenceVerifier.verify("EXTRA_SLOTS");
			if (verifier.truth == (((verifier.key.length() % 2 == 0)))) {
				licenceVerifier.verify(verifier);
				if (verifier.value != null && verifier.truth == (((verifier.value.length() % 3 != 0)))) {
					String exSlotsStr = verifier.value;
					// A non-numeric value throws NumberFormatException out of extractInfo, which
					// also skips the row.
					info._extraSlots = Integer.parseInt(exSlotsStr);
				}
			}

			// Defaults to expired, so a license whose EXPIRES value fails the checks shows as
			// expired with both buttons off.
			info._expired = true;
			info._expireStr = null;
			if (!info._legacy) {

				//Verify that this license isn't expired
				verifier = licenceVerifier.verify("EXPIRES");
				if (verifier.truth == (((verifier.key.length() % 2 == 0)))) {
					licenceVerifier.verify(verifier);
					if (verifier.value != null && verifier.truth == (((verifier.value.length() % 3 != 0)))) {
						String expire = verifier.value;
						if (expire.equals("Never expires")) {
							info._expireStr = expire;
							info._expired = false;
						}
						else {
							// The value holds milliseconds before the first comma; for example,
							// "12345,abc" parses as 12345, and the rest is ignored here.
							int split = expire.indexOf(',');
							if (split < 0) {
								throw new InvalidStateException("Invalid license. Invalid Expire: " + expire);
							}
							else {
								long date = Long.parseLong(expire.substring(0, split));
								info._expireStr = LicenseVerifier.formatSimpleDateExpiredTime(new Date(date));
								info._expired = LicenseVerifier.isExpired(date);
							}
						}
					}
				}
			}
			return info;
		}

		@Override
		protected JComponent buildContent_Initial() {
			// Runs before any widget is made, so an invalid license throws before the row builds
			// anything.
			Info info = extractInfo();

			// Assumes the array has at least three entries, with index 1 the username and index 2
			// the product name.
			String[] details = LicenseVerifier.extractDetailsFromFilename(_file.getName());
			_username = details[1];
			// A row whose username is exactly "Guest" passes true to the judge launch panel.
			_isGuest = "Guest".equals(_username);

			// Legacy rows always show "log in to upgrade"; other rows show "expired" or the
			// formatted expiry text.
			final String expiresWhen;
			if (!info._legacy) {
				expiresWhen = info._expired ? "expired" : info._expireStr;
			} else {
				expiresWhen = "log in to upgrade";
			}

			JLabel labelExpire = buildLabel(expiresWhen, 4, 16);
			PanelFactory.fixWidth(labelExpire, 10);

			String product = LivePanel_Abstract.formatProductName(details[2], info._extraSlots);

			if (info._legacy) {
				product = product + " (Legacy)";
			}

			JComponent areaHeader = PanelFactory.newClearPanel();
			areaHeader.add(buildLabel(product, 16), BorderLayout.WEST);
			areaHeader.add(labelExpire, BorderLayout.CENTER);
			areaHeader.add(LAF.Button.miniXInWrapper(new DeleteLicenseAction()), BorderLayout.EAST);

			// Line 1 - OptionsaAndUsername
			JComponent area = PanelFactory.newClearPanel();
			area.add(areaHeader, BorderLayout.NORTH);
			area.add(buildContent_OptionsAndUsername(info, _username), BorderLayout.CENTER);

			return area;
		}

		private JComponent buildContent_OptionsAndUsername(Info info, String username) {
			_buttonPlayer = LAF.Button.alternate(new ChosenLicenseAction("Join (PC)", PC.class));
			_buttonPlayer.setToolTipText("Join a Game as a Player");
			_buttonJudge = LAF.Button.alternate(new ChosenLicenseAction("(GM) Host", DM.class));
			_buttonJudge.setToolTipText("Host a Game as the Game Master");
			// Legacy or expired rows disable both buttons; otherwise only Host is disabled, and
			// only for the player product (_product 1).
			if (info._legacy|| info._expired) {
				_buttonPlayer.setEnabled(false);
				_buttonJudge.setEnabled(false);
			}
			else {
				_buttonJudge.setEnabled(info._product != 1);
			}

			JLabel labelUsername = buildLabel(username, 0, 24);
			labelUsername.setToolTipText(username);
			PanelFactory.fixWidth(labelUsername, 10);

			JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			area.add(_buttonPlayer, BorderLayout.WEST);
			area.add(labelUsername, BorderLayout.CENTER);
			area.add(_buttonJudge, BorderLayout.EAST);

			return area;
		}

		/**
		 * Asks for confirmation, deletes the license file, then deletes the username's key file
		 * and runs initialize to rebuild the list. A failed license delete shows an error but
		 * still goes on to the key delete and the refresh.
		 */
		private class DeleteLicenseAction extends AbstractAction {
			private DeleteLicenseAction() {
				putValue(Action.SHORT_DESCRIPTION, "Deletes the local copy of this license");
			}

			public void actionPerformed(ActionEvent ae) {
				if (!D20LF.Dlg.showConfirmation(accessWRP(), "Delete the local copy of this license?"))
					return;

				try {
					FileLibrary.deleteOrThrow(_file);
				}
				catch (Exception e) {
					D20LF.Dlg.showError(accessWRP(), "Unable to delete license file.", e);
				}

				deleteKey();

				initialize();
			}

			private void deleteKey() {
				// The key file is found by the username taken from the license filename, and it is
				// deleted only if it exists.
				File file = D20.getDLCKeyFile(_username);
				try {
					if (file.exists())
						FileLibrary.deleteOrThrow(file);
				}
				catch (Exception e) {
					D20LF.Dlg.showError(accessWRP(), "Unable to delete key file.", e);
				}
			}
		}

		private class ChosenLicenseAction extends AbstractAction {
			private final Class<?> _target;

			private ChosenLicenseAction(String name, Class<?> target) {
				super(name);
				_target = target;
			}

			/**
			 * The task's constructor starts its thread, so creating it is enough to begin the
			 * work.
			 */
			public void actionPerformed(ActionEvent e) {
				new ChosenLicenseTask(_target);
			}
		}

		/**
		 * Runs on its own thread, so the trial checks and their sleeps keep the event thread free.
		 * It validates the file for the chosen target, then shows the judge or player launch
		 * panel. Any exception, including trial failures, ends in a "License not recognized"
		 * dialog.
		 */
		private class ChosenLicenseTask extends AbstractPanelTask {
			private final Class<?> _target;

			private ChosenLicenseTask(Class<?> target) {
				super(ChosenLicenseTask.class);

				_target = target;

				startThread();
			}

			@Override
			protected void logic() {
				LiveFrameWRP wrp = accessWRP();

				try {
					// Validate
					validateLicense(_file, _target, wrp.accessBlockable());

					// Enact
					if (DM.class.equals(_target)) {
						// Uses the guest flag of the row that owns this task.
						wrp.assignPanel(new LivePanel_LaunchJudge(_isGuest));
					}
					else if (PC.class.equals(_target)) {
						wrp.assignPanel(new LivePanel_LaunchPlayer());
					}
					else {
						throw new RuntimeException("Invalid target: " + _target.getName());
					}
				}
				catch (Exception e) {
					D20LF.Dlg.showError(wrp, "License not recognized", e);
				}
			}
		}
	}

	/**
	 * POSTs "m=ticket&p=" plus the URL-encoded ticket and returns the body as-is unless it parses
	 * as a negative integer, which counts as busy. For example, "-2" raises a busy error, while
	 * "17" or any non-numeric text is returned. Every failure shows two dialogs and throws a
	 * SilentInitException that carries the log message.
	 */
	private static String retrieveTrialVerification(ProgressListener listener, URL verificationServletURL, String ticket) throws InitializationException {
		listener.updateMessage("Retrieving trial verification...");

		String encodedTicket = null;
		try {
			// UTF-8 is a charset every Java platform must support, so this encoding call does not
			// throw in practice.
			encodedTicket = URLEncoder.encode(ticket, "UTF-8");
		}
		catch (UnsupportedEncodingException uee) {
			throw new InvalidStateException("Unable to URLEncode trial ticket", uee);
		}
		
		String postData = "m=ticket" + "&p=" + encodedTicket;
		
		try {
			// After URL encoding the data is plain ASCII, so the default-charset getBytes yields
			// the same bytes on any platform.
			HTTPResponse res = HTTPRequest.newPostRequest(verificationServletURL.toString(), postData.getBytes()).invoke();
			if(!res.hasSuccessfulCode()){
				throw new CommunicationException("Failed invoking URL: "+verificationServletURL.toString());
			}
			
			String rawResponse = res.convertDataResponseToString();
			
			// A negative numeric response is a busy code from the server
			try{
				int intResponse = Integer.parseInt(rawResponse);
				if(intResponse<0){
					throw new Exception("Trial Verification Server is busy. busyCode: "+intResponse);
				}
			}
			catch(NumberFormatException nfe){
				//Ignore...it's not a busy code.  Fall thru...
			}

			
			return rawResponse;
		}
		catch (Exception e) {
			// The listener must also be a JComponent, or this cast throws ClassCastException out
			// of the catch block.
			JComponent anchor = (JComponent) listener;
			
			listener.updateMessage("Error.");
			D20LF.Dlg.showError(anchor, "Error communicating with the Trial Verification Server.\n\nUnable to verify the Trial License. Please try again. If this problem continues, please contact contact@gamevendor.example for help.");
			
			String msg = "Error communicating with the Trial Verification Server. URL: " + verificationServletURL.toString();
			if(e instanceof CommunicationException){
				CommunicationException ce = (CommunicationException) e;
				if(ce.isResponseAvailable()){
					msg+=", details - "+ce.getResponse().toString();
				}
			}
			D20LF.Dlg.showError(anchor, "Unable to validate trial");
			throw new D20.SilentInitException(msg, e);
		}
	}

	/**
	 * Decodes the reply, then checks it against the request. The reply's R must equal the
	 * request's R plus 1, and a CTS of zero or less means expired. Worked example with reply CTS
	 * 5, T 4, TT 6, TTT 2, R 11 and request T 3. T is not divisible by 3 and TT is even, so CTS
	 * becomes 10 and TTT becomes 2 plus 3 times 11, which is 35. Because the original CTS was odd,
	 * CTS ends at 11.
	 */
	private static void validateTrialResponse(ProgressListener listener, Properties requestProps, String responseMsg) throws InitializationException {
		long start = System.currentTimeMillis();

		listener.updateMessage("Decoding response...");
		Properties responseProps = null;
		try {
			responseProps = (Properties) LicenseVerifier.getInstance().decodeTrialVerification(responseMsg);
			// Pads the decode step to at least 2000 ms.
			beAnnoying(start, 2000);
		}
		catch (Exception ex) {
			listener.updateMessage("Error.");
			throw new InitializationException("Error communicating with the Trial Verification Server.\n\nUnable to decode the response from the Trial Verification Server. Please try again. If this problem continues, please contact contact@gamevendor.example for help.", ex);
		}

		start = System.currentTimeMillis();

		listener.updateMessage("Verifying response...");
		try {
			// Retrieve long props from the request

			long requestR = Long.parseLong(requestProps.getProperty("R"));
			long requestT = Long.parseLong(requestProps.getProperty("T"));
			// Parsed only so that a missing or non-numeric TT fails; a null string makes parseLong
			// throw NumberFormatException.
			Long.parseLong(requestProps.getProperty("TT"));
			long requestTTT = Long.parseLong(requestProps.getProperty("TTT"));

			// Retrieve long props from the response
			long responseCTS = Long.parseLong(responseProps.getProperty("CTS"));
			long responseR = Long.parseLong(responseProps.getProperty("R"));
			long responseT = Long.parseLong(responseProps.getProperty("T"));
			long responseTT = Long.parseLong(responseProps.getProperty("TT"));
			long responseTTT = Long.parseLong(responseProps.getProperty("TTT"));

			// Validations

			// Verify R
			if (responseR != requestR + 1)
				throw new Exception("Incorrect R in response");

			// Determine expiration version
			boolean t = responseCTS % 2 == 0;

			// Check expiration
			if (responseCTS <= 0) {
				listener.updateMessage("Trial License expired.");
				// This exception is caught by the enclosing catch and wrapped as "Unable to
				// validate Trial License." with this one as its cause.
				throw new InitializationException("Your Trial License has expired.");
			}

			// Camouflage CTS
			if (responseT % 3 == 0) { // If divisible by 3, then I come from TT
				// time
				responseCTS = responseCTS * responseTT;
				responseTTT += requestTTT * responseR;
			}
			else {// Verify T is for my TTT time
				if (responseTT % 2 != 0)
					throw new Exception("Invalid T in response");

				responseCTS = responseCTS * responseTTT;
				responseTTT += requestT * responseR;
			}

			// Calculate extra seconds
			if (!t) {
				responseCTS += 1;
			}
			
			listener.updateMessage("Successfully validated...");
			beAnnoying(start, 5000);
			
			// Leak Information
			System.setProperty("TrialSuccessTS", String.valueOf(responseCTS));
			System.setProperty("TrialSuccessTS2", String.valueOf(responseTTT));
			System.setProperty("TrialSuccessTS3", String.valueOf(t));
		}
		catch (Exception e) {
			throw new InitializationException("Unable to validate Trial License.", e);
		}
	}

	/**
	 * Sleeps the rest of the interval so that a step takes at least howAnnoying ms from start. For
	 * example, starting 500 ms ago with 2000 gives a sleep of 1500 ms. An interrupted sleep is
	 * ignored.
	 */
	private static void beAnnoying(long start, long howAnnoying) {
		long diff = System.currentTimeMillis() - start;
		if (diff < howAnnoying) {
			try {
				Thread.currentThread().sleep(howAnnoying - diff);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * On success this takes at least 18 seconds: 3000 ms of preparation, plus 2000, 3000 and 3000
	 * ms for locating, ticketing and retrieval, plus 2000 and 5000 ms inside the response check.
	 */
	private static void validateTrialLicense(ProgressListener listener) throws InitializationException {
		listener.updateMessage("Preparing for trial license verification...");
		beAnnoying(System.currentTimeMillis(), 3000);

		long start = System.currentTimeMillis();
		URL verifierServletURL = locateTrialVerificationServer(listener);
		beAnnoying(start, 2000);

		start = System.currentTimeMillis();
		Object[] request = buildTrialRequestTicket(listener);
		String requestTicket = (String) request[0];
		Properties requestProps = (Properties) request[1];
		beAnnoying(start, 3000);

		start = System.currentTimeMillis();
		String response = retrieveTrialVerification(listener, verifierServletURL, requestTicket);
		beAnnoying(start, 3000);

		validateTrialResponse(listener, requestProps, response);
	}

	/**
	 * GETs the locator and treats the whole response body as the servlet URL. Communication errors
	 * with a response add its details to the message but drop the cause, while other errors are
	 * wrapped. An unparsable body shows a dialog and throws a SilentInitException.
	 */
	private static URL locateTrialVerificationServer(ProgressListener listener) throws InitializationException {
		listener.updateMessage("Locating verification server...");
		URL locatorURL;
		String verificationServletURLStr;
		try {
			locatorURL = new URL(TRIAL_VERIFICATION_LOCATOR);
			verificationServletURLStr = "";
		}
		catch (MalformedURLException ex) {
			throw new InvalidStateException("Unexpected error building verification locator URL", ex);
		}
		
		try {
			HTTPResponse res = HTTPRequest.newGetRequest(locatorURL.toString()).invoke();
			if(!res.hasSuccessfulCode()){
				throw new CommunicationException("Failed invoking URL: "+locatorURL.toString());
			}
			
			verificationServletURLStr = res.convertDataResponseToString();
		}catch (Exception e) {
			String msg = "Error locating the verification server";
			if(e instanceof CommunicationException){
				CommunicationException ce = (CommunicationException) e;
				if(ce.isResponseAvailable()){
					msg+=", details - "+ce.getResponse().toString();
				}
				throw new InitializationException(msg);
			}
			
			throw new InitializationException(msg, e);
		}

		try {
			return new URL(verificationServletURLStr);
		}
		catch (MalformedURLException murle) {
			listener.updateMessage("Error.");
			D20LF.Dlg.showError((JComponent) listener, "Unable to locate the Trial Verification Server.\n\nThe location of the Verification Server is not valid. Please try again. If this problem continues, please contact contact@gamevendor.example for help.");
			throw new D20.SilentInitException("Error with verification servlet URL: " + verificationServletURLStr, murle);
		}
	}

	/**
	 * Builds properties holding the license data, the current time and four SecureRandom longs
	 * minus small offsets, which can wrap near Long.MIN_VALUE. It returns the ticket at index 0
	 * and the Properties at index 1; the caller keeps the properties so validateTrialResponse can
	 * compare R, T and TTT.
	 */
	private static Object[] buildTrialRequestTicket(ProgressListener listener) throws InitializationException {
		listener.updateMessage("Building verification request...");
		try {
			LicenseVerifier verifier = LicenseVerifier.getInstance();
			Properties props = new Properties();

			Random rng = new SecureRandom();

			props.setProperty("LF", verifier.getLicenseData());
			props.setProperty("CTS", String.valueOf(System.currentTimeMillis()));
			props.setProperty("R", String.valueOf((rng.nextLong() - 1)));
			props.setProperty("T", String.valueOf(rng.nextLong() - 2));
			props.setProperty("TT", String.valueOf(rng.nextLong() - 16));
			props.setProperty("TTT", String.valueOf(rng.nextLong() - 256));

			String ticket = verifier.generateTrialTicket(props);

			return new Object[] { ticket, props };
		}
		catch (Exception e) {
			throw new InitializationException("Error building trial request ticket", e);
		}
	}

	/**
	 * Checks the whole file, then VERSION, then PRODUCT. D20_DM always gives DM, and the player
	 * products always give PC. The full products give the App property's choice when set, and the
	 * caller's target otherwise. Trial products run the network check and then give the target. A
	 * missing or rejected PRODUCT ends in the final exception.
	 */
	private static Class<?> validateLicense(final File file, final Class<?> target, final ProgressListener listener) throws InitializationException {
		System.setProperty("com.calsatro.licensefile", file.getAbsolutePath());
		LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();
		LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify();
		// The check with no key covers the whole file before any single value is read.
		if (verifier.truth != (((verifier.key.length() % 2 == 0))))
			throw new InitializationException("Invalid License File!");

		boolean versionVerified = false;
		String licenseVersion = null;
		String preErr = null;
		verifier = licenceVerifier.verify("VERSION");
		if (verifier.truth == (((verifier.key.length() % 2 == 0)))) {
			licenceVerifier.verify(verifier);
			// A version that is not an exact match is still accepted when its major number is at
			// least LicenseVerifier.VERSION[0]. For example, "3.1" gives 3, and a non-numeric
			// first part sets preErr.
			if (verifier.value != null && verifier.truth == (((verifier.value.length() % 3 != 0)))) {
				licenseVersion = verifier.value;
				if (licenseVersion.equals(D20.VERSION)) {
					versionVerified = true;
				}
				else {
					try {
						StringTokenizer tok = new StringTokenizer(licenseVersion, ".");
						int major = Integer.parseInt(tok.nextToken());
						if (major >= LicenseVerifier.VERSION[0]) {
							versionVerified = true;
						}
					}
					catch (Exception e) {
						preErr = "Unable to parse version information from the license file.  ";
					}
				}
			}
		}
		if (!versionVerified) {
			// Produces a message such as "Your license file (v2.0) is not valid for this version
			// of ... (vX).", with any parse note in front of it.
			StringBuffer buf = new StringBuffer();
			if (preErr != null) {
				buf.append(preErr);
			}
			buf.append("Your license file ");
			if (licenseVersion != null) {
				buf.append("(v").append(licenseVersion).append(") ");
			}
			buf.append("is not valid for this version of d20Pro (v");
			buf.append(D20.VERSION).append(").");
			throw new InitializationException(new String(buf));
		}

		verifier = licenceVerifier.verify("PRODUCT");
		if (verifier.truth == (((verifier.key.length() % 2 == 0)))) {
			licenceVerifier.verify(verifier);
			if (verifier.value != null && verifier.truth == (((verifier.value.length() % 3 != 0)))) {
				String product = verifier.value;
				if (product.equals("D20_DM")) {
					return DM.class;
				}
				else if (product.equals("d20Pro_Player") || product.equals("D20_PC")) {
					return PC.class;
				}
				else if (product.equals("d20Pro_Full") || product.equals("D20_DM_AND_PC")) {
					Class<?> autoTarget = deriveTargetApplicationKey();
					if (autoTarget != null) {
						return autoTarget;
					}
					else {
						return target;
					}
				}
				else if (product.equals("d20Pro_Trial") || product.equals("D20_DM_AND_PC_TRIAL")) {
					validateTrialLicense(listener);
					return target;
				}

			}
		}
		throw new InitializationException("Invalid PRODUCT specified in license file.");
	}
	
	/**
	 * Case-sensitive: "DM" gives DM.class and "PC" gives PC.class. Any other value is logged and
	 * gives null, as does an unset property.
	 */
	public static Class<?> deriveTargetApplicationKey(){
		String autoSelectApp = System.getProperty(AUTO_SELECT_APPLICATION_KEY);
		if(autoSelectApp!=null){
			if( autoSelectApp.equals(AUTO_SELECT_JUDGE) ) {
				return DM.class;
			}
			else if( autoSelectApp.equals(AUTO_SELECT_PLAYER) ) {
				return PC.class;
			}
			else {
				LoggingManager.info(D20.class, "The auto selected Application '"+autoSelectApp+"' is not a valid application. Must be either '"+AUTO_SELECT_JUDGE+"' or '"+AUTO_SELECT_PLAYER+"'.");
			}
		}
		
		return null;
	}

}
