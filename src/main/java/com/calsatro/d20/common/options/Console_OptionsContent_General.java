/*
 * Builds the General tab of the options console as one vertical stack. The stack holds preference
 * checkboxes, hint buttons, font override buttons, the image shaper panel, map zoom-to-scale
 * fields, log file buttons and a collapsible memory view, all inside a vertically scrolling pane.
 * The app's preference model is the shared state: values are read while the content is built, and
 * handlers write changes back and usually call savePreferences. Font overrides are applied either
 * at once through replaceFont or by writing a marker file, and both paths then ask the user to
 * restart. buildContent is the entry point, and every inner action reaches the app through the
 * outer instance's _app.
 */
package com.calsatro.d20.common.options;

import com.ralvavia.common.hyperlink.HyperlinkTriggerMode;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.evrenix.common.FileCommon;
import com.calsatro.common.systemextensions.ExtensionFactory;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.extensions.web.WebExtensionsGump;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;

import javafx.scene.control.Tab;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

/**
 * Subclasses supply whatever TabbedStackContent still leaves abstract; the tab title and body come
 * from here.
 */
public abstract class Console_OptionsContent_General
		extends
		TabbedStackContent {
	/**
	 * Used only to log a failure while setting up the hyperlink trigger combo.
	 */
	private static final Logger lg = Logger.getLogger(Console_OptionsContent_General.class);

	/**
	 * Every inner action and panel reads and writes preferences, views and dialogs through this
	 * app.
	 */
	private final AbstractApp<?> _app;

	public Console_OptionsContent_General(AbstractApp<?> app) {
		this._app = app;
	}

	@Override
	public String getName() {
		return "General";
	}

	/**
	 * Opens the log with the desktop's default handler; any failure, including a platform without
	 * Desktop support, ends in an error dialog anchored on the clicked button.
	 */
	private class ShowLogAction extends AbstractAction {

		ShowLogAction() {
			super("Show Log File");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {

			// The relative name resolves against the process working directory, not against any
			// configured log location.
			File log = new File("D20PRO.log");

			try {
				Desktop.getDesktop().open(log);
			} catch (Exception e) {
				D20LF.Dlg.showError((Component) ae.getSource(), "Failed to show Log file: " + log.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Empties the log in place rather than deleting it.
	 */
	private class ClearLogAction extends AbstractAction {

		ClearLogAction() {
			super("Clear Log File");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			File log = new File("D20PRO.log");

			try {
				// Opening a PrintWriter on the file truncates it to zero length, or creates it if
				// it is missing; printing "" then adds nothing.
				PrintWriter writer = new PrintWriter(log);
				writer.print("");
				writer.close();

			} catch (FileNotFoundException e1) {
				// Raised when the file cannot be opened for writing, for example a directory of
				// that name or no write permission.
				D20LF.Dlg.showError((Component) e.getSource(), "Failed to clear Log file: " + log.getAbsolutePath(), e1);
			}

		}

	}

	/**
	 * An "Advanced" checkbox that shows or hides a panel holding a MemoryView, with the choice
	 * kept under the showGeneralAdvanced preference.
	 */
	private class MemoryArea
			extends
			JComponent
			implements
			ActionListener {

		private final JPanel _south;

		MemoryArea() {
			// Read once so that the checkbox and the south panel start in the same state.
			boolean show = _app.accessPreferences().accessBoolean("showGeneralAdvanced");

			JCheckBox checkAdv = LAF.Check.common("Advanced");
			checkAdv.setSelected(show);
			checkAdv.addActionListener(this);


			setLayout(new BorderLayout(0, 4));
			add(LAF.Area.Floating.horizontal(checkAdv), BorderLayout.NORTH);

			JComponent areaS = LAF.Area.clear();
			areaS.add(new MemoryView(_app));

			_south = PanelFactory.newFloatingPanelH(areaS);
			add(_south, BorderLayout.SOUTH);
			_south.setVisible(show);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The checkbox is the only component this listener is registered on, so the cast
			// holds.
			boolean selected = ((JCheckBox) ae.getSource()).isSelected();

			D20PreferencesModel preferences = _app.accessPreferences();
			// Persisted at once so the panel reopens in the same state next time.
			preferences.assignBoolean("showGeneralAdvanced", selected);
			_app.savePreferences();

			_south.setVisible(selected);
			// Without revalidation the enclosing box keeps its old layout after the panel's
			// visibility changes.
			MGWinUtil.forceValidate(this);
			repaint();
		}
	}

	@Override
	public JComponent buildContent() {
		Box box = Box.createVerticalBox();

		box.add(buildContentToggles());
		box.add(Box.createVerticalStrut(4));
		box.add(buildContentHints());
		box.add(Box.createVerticalStrut(2));

		// In the two-column grid the two Set buttons form the first row and the two Reset buttons
		// the second, Chat on the left.
		Action[] fontActions = new Action[]{new ChangeChatFontAction(), new ChangeUserFontAction(),
				new RemoveChatFontAction(), new RemoveUserFontAction(),};
		JComponent areaFont = LAF.Area.clear(new GridLayout(0, 2, 2, 0));
		for (Action action : fontActions)
			areaFont.add(LAF.Button.common(action));

		box.add(areaFont);

		AreaSpacer as = new AreaSpacer(4, 4);
		box.add(as.getSpacer());

		// The image shaper held in preferences contributes its own panel.
		box.add(_app.accessPreferences().peekImageShaper().buildContent(_app));

		JComponent areaScaleHeader = LAF.Area.clear(new GridLayout(0, 1, 2, 2));
		areaScaleHeader.add(LAF.Label.common("Map Zoom-To Settings"));

		// Three columns put the X, Y and diagonal fields side by side on one row.
		JComponent areaScaleTo = LAF.Area.clear(new GridLayout(0, 3, 2, 2));

		Box xbox = Box.createHorizontalBox();
		xbox.add(LAF.Label.common("X-Pixels "));
		final JTextField xdim = LAF.Text.field();

		//Make a calculation for screen size.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The detected size and DPI only seed the fields when no saved value exists.
		int pixelsPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
		DecimalFormat df = new DecimalFormat("#");
		// With the "#" pattern and CEILING, any fractional part rounds up to the next whole
		// number; whole pixel counts format unchanged.
		df.setRoundingMode(RoundingMode.CEILING);

		double height = screen.getHeight() / (double) pixelsPerInch;
		double width = screen.getWidth() / (double) pixelsPerInch;
		// Diagonal in inches. For 1920x1080 at 96 DPI, width is 20 and height 11.25, so the result
		// is sqrt(400 + 126.5625) ≈ 22.95, shown as "23".
		double hypo = Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2));

		// A saved String overrides the detected width; any non-String stored value is ignored.
		Object input = _app.accessPreferences().accessObject("scaleToX");
		String keyX = df.format(screen.width);
		if (input != null && input instanceof String) {
			keyX = (String) input;
		}
		// Falls back to 1920 only when the chosen text is empty, such as a saved empty string.
		xdim.setText(keyX != null && !keyX.isEmpty() ? keyX : "1920");
		xbox.add(xdim);
		xbox.setToolTipText("Horizontal (X) pixel size of your display.");

		Box ybox = Box.createHorizontalBox();
		ybox.add(LAF.Label.common("Y-Pixels "));
		final JTextField ydim = LAF.Text.field();

		String keyY = df.format(screen.height);
		input = _app.accessPreferences().accessObject("scaleToY");
		if (input != null && input instanceof String) {
			keyY = (String) input;
		}
		ydim.setText(keyY != null && !keyY.isEmpty() ? keyY : "1080");
		ybox.add(ydim);
		ybox.setToolTipText("Vertical (Y) pixel size of your display.");

		Box dbox = Box.createHorizontalBox();
		dbox.add(LAF.Label.common("Diagonal (inches) "));
		final JTextField diag = LAF.Text.field();
		String dg = df.format(hypo);

		input = _app.accessPreferences().accessObject("scaleToDiag");
		if (input != null && input instanceof String) {
			dg = (String) input;
		}
		diag.setText(dg != null && !dg.isEmpty() ? dg : "20");
		dbox.add(diag);
		dbox.setToolTipText("Diagonal size of your display in inches.");

		areaScaleTo.add(xbox);
		areaScaleTo.add(ybox);
		areaScaleTo.add(dbox);

		// Four controls in three columns: Save, Zoom Map and Locked fill the first row, and the
		// blank label starts the second.
		JComponent areaScaleToActions = LAF.Area.clear(new GridLayout(0, 3, 2, 2));
		areaScaleToActions.add(LAF.Button.common(new AbstractAction("Save") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Save stores the raw text without checking that it is numeric; only Zoom Map
				// parses it.
				_app.accessPreferences().assignObject("scaleToX", xdim.getText());
				_app.accessPreferences().assignObject("scaleToY", ydim.getText());
				_app.accessPreferences().assignObject("scaleToDiag", diag.getText());
				_app.savePreferences();
			}
		}));

		areaScaleToActions.add(LAF.Button.common(new AbstractAction("Zoom Map") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int x, y;
				double d;
				try {
					// Only an exactly empty field takes the defaults 2560, 1600 and 30. A field of
					// spaces trims to "" and throws, which leads to the error dialog.
					x = xdim.getText().isEmpty() ? 2560 : Integer.parseInt(xdim.getText().trim());
					y = ydim.getText().isEmpty() ? 1600 : Integer.parseInt(ydim.getText().trim());
					d = diag.getText().isEmpty() ? 30 : Double.parseDouble(diag.getText());
				} catch (NumberFormatException nfe) {
					D20LF.Dlg.showError((Component) e.getSource(), "Map Zoom-To values must be numbers (pixels as whole numbers).", nfe);
					// On a parse error nothing is saved and the map is not zoomed.
					return;
				}

				// Values are persisted only after all three have parsed, so a stored zoom-to set
				// was valid when it was used.
				_app.accessPreferences().assignObject("scaleToX", xdim.getText());
				_app.accessPreferences().assignObject("scaleToY", ydim.getText());
				_app.accessPreferences().assignObject("scaleToDiag", diag.getText());
				_app.savePreferences();

				_app.accessMapConsoleView().zoomToScale(x, y, d);
			}
		}));

		// Bound to the zoomLock preference and needs no side effect beyond storing it.
		AbstractToggleAction zoomLock = new AbstractToggleAction("Locked", "zoomLock") {
			@Override
			protected void performAdditional(boolean isOn) {

			}
		};
		// SELECTED_KEY makes the toggle button start in the stored locked state.
		zoomLock.putValue(Action.SELECTED_KEY, _app.accessPreferences().accessBoolean("zoomLock"));
		areaScaleToActions.add(LAF.ToggleButton.common(zoomLock));
		areaScaleToActions.add(new JLabel(""));

		as = new AreaSpacer(4, 4);
		box.add(as.getSpacer());
		box.add(areaScaleHeader);

		as = new AreaSpacer(4, 2);
		box.add(as.getSpacer());
		box.add(areaScaleTo);

		as = new AreaSpacer(4, 2);
		box.add(as.getSpacer());
		box.add(areaScaleToActions);

		as = new AreaSpacer(4, 2);
		box.add(as.getSpacer());

		// Show Log and Clear Log share a row.
		Action[] logActions = new Action[]{new ShowLogAction(), new ClearLogAction()};
		JComponent areaLog = LAF.Area.clear(new GridLayout(0, 2, 2, 0));
		for (Action action : logActions)
			areaLog.add(LAF.Button.common(action));

		as = new AreaSpacer(4, 4);
		box.add(as.getSpacer());
		box.add(areaLog);

		as = new AreaSpacer(4, 4);
		box.add(as.getSpacer());
		box.add(new MemoryArea());

		box.setBorder(D20LF.Brdr.padded(2));

		// The hugging panel keeps the box at its preferred height at the top. With horizontal
		// scrolling disabled, the content must fit the viewport width.
		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(box), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);

		return sPane;
	}

	/**
	 * Only the inner grid returned by getSpacer is placed in the layout; its blank label gives the
	 * gap its height.
	 */
	private class AreaSpacer extends JComponent {

		JComponent _areaSpacer;

		public AreaSpacer(int hgap, int vgap) {
			_areaSpacer = LAF.Area.clear(new GridLayout(0, 2, hgap, vgap));
			_areaSpacer.add(new JLabel(" "));
		}

		public JComponent getSpacer() {
			return _areaSpacer;
		}

	}

	/**
	 * The 13 preference toggles fill a two-column grid of seven rows, the last row holding one
	 * check. The remaining toggles and the hyperlink combo are stacked in one column below it.
	 */
	private JComponent buildContentToggles() {
		AbstractToggleAction[] toggles = {new ToggleSoundAction(), new ToggleJXSoundAction(),
				new ToggleCreatureBorderAction(), new ToggleShowIDAction(), new ToggleAutocrollAction(),
				new ToggleMouseCursorZoomAction(), new ToggleNativeAction(), new ToggleHintsAction(),
				new ToggleGumpOpaqueAction(), new ToggleConfirmExitAction(), new ToggleShowGameTimeAction(),
				new ToggleTooltipsAction(), new ToggleAltSoundAction()};
		D20PreferencesModel prefs = this._app.accessPreferences();

		JComponent areaGrid = PanelFactory.newClearPanel(new GridLayout(0, 2));
		for (int i = 0; i < toggles.length; i++) {
			JCheckBox check = D20LF.Bttn.check(toggles[i]);
			// The check is only ever switched on here; a false preference leaves the state that
			// D20LF.Bttn.check gave it.
			if (prefs.accessBoolean(toggles[i].getKey()))
				check.setSelected(true);
			areaGrid.add(check);
		}

		JComponent areaStack = LAF.Area.clear(new GridLayout(0, 1));
		// These toggles build their own checkbox through wrapInCheck instead of going through the
		// preference lookup above.
		areaStack.add(new ToggleDeclareAttacksOneClickAction().wrapInCheck());
		areaStack.add(new ToggleShowCreatureMenuButtonAction().wrapInCheck());
		areaStack.add(new TogglePromptOnGroupableGumpCloseAction().wrapInCheck());
		areaStack.add(new ToggleShowNormalsAction().wrapInCheck());
		areaStack.add(new ToggleEnableDiscordNativeAction().wrapInCheck());
		new LAF.Label();
		// Blank labels add empty rows above and below the trigger mode combo.
		areaStack.add(LAF.Label.common(" "));
		areaStack.add(buildHyperlinkTriggerMode(prefs));
		new LAF.Label();
		areaStack.add(LAF.Label.common(" "));

		JComponent area = LAF.Area.clear();
		area.add(areaGrid, BorderLayout.NORTH);
		area.add(areaStack, BorderLayout.SOUTH);
		return area;
	}

	/**
	 * Shows a font chooser. On OK it finds the file behind the chosen font, passes it to the
	 * subclass's replaceFont, refreshes the game log font and asks for a restart.
	 */
	private abstract class ChangeFontAction extends AbstractAction {

		ChangeFontAction(String name) {
			super("Set " + name + " Font...");
			this.putValue(Action.SHORT_DESCRIPTION, "Select a different TrueType " + name + " font override.");
		}

		protected abstract void replaceFont(File asset) throws UserVisibleException;

		@Override
		public final void actionPerformed(ActionEvent ae) {
			// Captured before the dialog opens so that errors and the restart prompt anchor on
			// this tab.
			final JComponent anchor = accessContent();

			D20LF.Dlg.FontChooserDialog fc = new D20LF.Dlg.FontChooserDialog(ChangeFontAction.class.getName()) {
				@Override
				public void jOkActionPerformed(ActionEvent evt) {
					try {
						Font font = getCurrentFont();

						File physical = null;

						// The font's backing file is only exposed through the internal Font2D description
						Method method = font.getClass().getDeclaredMethod("getFont2D");
						method.setAccessible(true);
						String str = method.invoke(font).toString();

						// The Font2D description is parsed as text: everything after " fileName="
						// (10 characters) up to the next line break is taken as the path.
						if (str.contains(" fileName=")) {

							str = str.substring(str.indexOf(" fileName=") + 10);


							// Normalising CRLF and appending "\n" guarantees that indexOf finds a
							// newline even when the file name ends the description.
							str = str.replace("\r\n", "\n") + "\n";
							str = str.substring(0, str.indexOf("\n"));

							physical = new File(str);
						}

						// If no path was found or it is not a regular file, only a console message
						// is printed. No replacement happens and no restart prompt is shown.
						if (physical == null || !physical.isFile()) {
							System.out.println("not found");
						} else {
							System.out.println("font file: " + physical.getAbsolutePath());

							replaceFont(physical);

							// Only a game log window that is already open is refreshed.
							_app.peekGump(EnhancedGameLogGump.class).ifPresent(gump -> gump.refreshFont());

							pleaseRestart(anchor);
						}
					} catch (Throwable t) {
						D20LF.Dlg.showError(anchor, t.getMessage());

						t.printStackTrace();
					}

					// The dialog is marked ok and hidden whether or not the font was applied.
					ok = true;
					this.setVisible(false);
				}
			};
			fc.setVisible(true);
		}
	}

	private class ChangeUserFontAction extends ChangeFontAction {

		private ChangeUserFontAction() {
			super("User");
		}

		@Override
		protected void replaceFont(File asset) throws UserVisibleException {
			D20LF.F.replaceUserFont(asset);
		}

	}

	private class ChangeChatFontAction extends ChangeFontAction {

		private ChangeChatFontAction() {
			super("Chat");
		}

		@Override
		protected void replaceFont(File asset) throws UserVisibleException {
			D20LF.F.replaceChatFont(asset);
		}

	}

	/**
	 * Does not delete the font. After confirmation it writes a marker file whose text names the
	 * font file to reset, then asks for a restart.
	 */
	private abstract class RemoveFontAction extends AbstractAction {

		private final String _name;

		RemoveFontAction(String name) {
			super("Reset " + name + " Font");
			_name = name;
		}

		protected abstract File peekTargetFile();

		protected abstract File peekTargetMarkerFile();

		@Override
		public final void actionPerformed(ActionEvent e) {
			JComponent parentC = accessContent();
			if (D20LF.Dlg.showConfirmation(parentC, "Are you sure you want to reset the " + _name + " font?")) {
				try {
					String msg = "Will reset " + peekTargetFile().getName() + " during next bootstrap";
					FileCommon.writeDataToFile(msg.getBytes(), peekTargetMarkerFile());
					pleaseRestart(parentC);
				} catch (IOException ioe) {
					// If the marker cannot be written, the user sees the error and gets no restart
					// prompt.
					D20LF.Dlg.showError(parentC, "Failed to mark for removal", ioe);
				}
			}
		}
	}

	private class RemoveUserFontAction extends RemoveFontAction {

		private RemoveUserFontAction() {
			super("User");
		}

		@Override
		protected File peekTargetFile() {
			return D20LF.F.peekUserFontFile();
		}

		@Override
		protected File peekTargetMarkerFile() {
			return D20LF.F.peekRemoveUserFontMarker();
		}

	}

	private class RemoveChatFontAction extends RemoveFontAction {

		private RemoveChatFontAction() {
			super("Chat");
		}

		@Override
		protected File peekTargetFile() {
			return D20LF.F.peekChatFontFile();
		}

		@Override
		protected File peekTargetMarkerFile() {
			return D20LF.F.peekRemoveChatFontMarker();
		}

	}

	/**
	 * Shared by both the set and reset font paths.
	 */
	private static void pleaseRestart(JComponent content) {
		D20LF.Dlg.showInfo(content, "Please restart D20PRO for font changes to fully take effect.");
	}

	private JComponent buildHyperlinkTriggerMode(D20PreferencesModel prefs) {
		JComboBox<HyperlinkTriggerMode> combo = D20LF.Spcl.combo(HyperlinkTriggerMode.values());

		try {
			// A stored value of another type throws ClassCastException, which is caught and
			// logged. In that case the listener below is never attached, so changes to the combo
			// are not saved.
			HyperlinkTriggerMode mode = (HyperlinkTriggerMode) prefs.accessObject("triggerHyperlink");
			combo.setSelectedItem(mode);
			// Added after the initial selection so that restoring the stored mode does not trigger
			// a save.
			combo.addActionListener((event) -> {
				prefs.assignObject("triggerHyperlink", combo.getSelectedItem());
				_app.savePreferences();
			});
		} catch (Exception e) {
			lg.error("Failed to init trigger mode combo", e);
		}

		return D20LF.Pnl.labeled("URI Trigger Mode", combo);
	}

	private JComponent buildContentHints() {
		Action[] actions = {new ShowRandomHintsAction(), new ResetFrameMemoryAction(), new ResetRandomHintsAction(),
				new ResetContextHintsAction()};
		// Two rows of two: Show Random Hint and Reset Desktop, then the two hint resets.
		JComponent area = PanelFactory.newClearPanel(new GridLayout(2, 2, 2, 0));
		for (Action action : actions)
			area.add(LAF.Button.common(action));
		return area;
	}

	private class ResetFrameMemoryAction extends AbstractAction {

		private ResetFrameMemoryAction() {
			super("Reset Desktop");
			this.putValue(Action.SHORT_DESCRIPTION, "Resets the locations of the floating Windows");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Clears the in-memory window positions and deletes their preference file; the reset
			// takes full effect only after a restart.
			_app.accessFramesPersistModel().clear();
			_app.getPrefFile_GumpMemory().delete();

			D20LF.Dlg.showInfo(_app.accessFrame(), "Please restart d20Pro now for the reset to apply");
		}

	}

	private class ResetContextHintsAction extends AbstractAction {

		private ResetContextHintsAction() {
			super("Reset Context Hints");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_app.resetContextHints();
			D20LF.Dlg.showInfo(_app.accessFrame(),
					"Context popup hints have been reset.  Previously suppressed hints will now be shown.");
		}
	}

	private class ResetRandomHintsAction extends AbstractAction {

		private ResetRandomHintsAction() {
			super("Reset Random Hints");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_app.resetRandomHints();
			D20LF.Dlg.showInfo(_app.accessFrame(),
					"Random popup hints have been reset.  Previously suppressed hints will now be shown.");
		}
	}

	private class ShowRandomHintsAction extends AbstractAction {
		private ShowRandomHintsAction() {
			super("Show Random Hint");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Random hints are shown only while the allowHints preference is on; otherwise the
			// user is pointed to that toggle.
			if (!_app.accessPreferences().accessBoolean("allowHints")) {
				D20LF.Dlg.showInfo(_app.accessFrame(), "Click on Allow Hint Popups to turn on see hints.");
			} else {
				// A false result means no random hint is left to show because all were suppressed.
				if (!_app.triggerRandomHint()) {
					D20LF.Dlg.showInfo(_app.accessFrame(),
							"Each random popup hint has been suppressed.  Please click Reset Random Hints to get them back.");
				}
			}
		}
	}

	/**
	 * Supplies the outer app so that subclasses pass only a label and a preference key. They can
	 * override performAdditional for side effects and allow to gate a change.
	 */
	abstract protected class AbstractToggleAction extends BasicPreferenceToggleAction {

		protected AbstractToggleAction(String name, String key) {
			super(_app, name, key);
		}
	}

	private class ToggleNativeAction extends AbstractToggleAction {

		private ToggleNativeAction() {
			super("Native File Chooser", "nativeFileChooser");
			// Only Windows enables this toggle; elsewhere it stays disabled and the tooltip says
			// why.
			boolean enabled = ExtensionFactory.isWindows();
			this.setEnabled(enabled);
			String tooltip = enabled ? "Whether to Java's file chooser or the native one provided by you OS"
					: "Native component is not yet available on this OS";
			this.putValue(Action.SHORT_DESCRIPTION, tooltip);
		}

		@Override
		protected boolean allow(boolean isOn, JComponent anchor) {
			// Switching on needs the user to accept the warning; switching off is always allowed.
			if (isOn)
				return D20LF.Dlg
						.showConfirmation(anchor, "WARNING: the native file chooser does not work with all versions of Java.  After turning this option on, if d20Pro stops working correctly when choosing files you must force quit and then run again and turn this option back off.\n\nA more permanent solution to this problem will be released soon.");
			else
				return true;
		}
	}

	private class ToggleHintsAction extends AbstractToggleAction {

		private ToggleHintsAction() {
			super("Allow Hint Popups", "allowHints");
			this.putValue(Action.SHORT_DESCRIPTION, "Toggles whether popup hints are shown.");
		}
	}

	private class ToggleShowGameTimeAction extends AbstractToggleAction {

		private ToggleShowGameTimeAction() {
			super("Show Game Time", "showGameTime");
			this.putValue(Action.SHORT_DESCRIPTION, "Toggles whether the game time is shown.");
		}

		@Override
		protected void performAdditional(boolean isOn) {
			// Applies the new setting to the main view right away.
			_app.accessMainView().setTimeVisible(isOn);
		}
	}

	private class ToggleCreatureBorderAction extends AbstractToggleAction {

		private ToggleCreatureBorderAction() {
			super("Show Mini Border", "showCreatureBorder");
			this.putValue(Action.SHORT_DESCRIPTION, "Toggles whether the colored team borders are shown on the Map.");
		}

		@Override
		protected void performAdditional(boolean isOn) {
			// Repaints the map so that team borders appear or vanish right away.
			_app.accessMapView().repaint();
		}

	}

	/**
	 * Applies full screen from the button state, then reads the real state back. The button and
	 * the fullScreen preference therefore match what the app actually entered.
	 */
	private class ToggleFullScreenAction extends AbstractAction {

		private ToggleFullScreenAction() {
			super("Full Screen Mode");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			JToggleButton toggle = (JToggleButton) ae.getSource();
			if (toggle.isSelected())
				_app.enterFullScreen();
			else
				_app.exitFullScreen();

			boolean isFullScreen = _app.isFullScreen();
			toggle.setSelected(isFullScreen);
			_app.accessPreferences().assignBoolean("fullScreen", isFullScreen);
			_app.savePreferences();
		}

	}

	private class ToggleSoundAction extends AbstractToggleAction {

		private ToggleSoundAction() {
			super("Sound On", "soundOn");
		}

		@Override
		protected void performAdditional(boolean isOn) {
			// Switches the app's sound on or off immediately.
			_app.accessSound().setOn(isOn);
		}
	}

	private class ToggleJXSoundAction extends AbstractToggleAction {

		private ToggleJXSoundAction() {
			super("Extensions Sound On", "jxSoundOn");
		}

		@Override
		protected void performAdditional(boolean isOn) {
			// Mutes or unmutes the audio of every extension tab backed by a JxBrowser panel; tabs
			// with other content, or a missing tab map, are skipped.
			WebExtensionsGump gump = (WebExtensionsGump) _app.accessTabletop().retrieveGump(WebExtensionsGump.class);

			if (gump.accessTabs() != null) {
				for (Map.Entry<String, Tab> tab : gump.accessTabs().entrySet()) {
					if (tab.getValue().getContent() instanceof JxBrowserBasicPanel) {
						if (isOn) {
							((JxBrowserBasicPanel) tab.getValue().getContent()).getBrowser().audio().unmute();
						} else {
							((JxBrowserBasicPanel) tab.getValue().getContent()).getBrowser().audio().mute();
						}
					}
				}
			}
		}
	}

	private class ToggleAltSoundAction extends AbstractToggleAction {

		private ToggleAltSoundAction() {
			super("Use Alternate Sound", "altSound");
			this.putValue(Action.SHORT_DESCRIPTION,
					"Engage the alternate library for sound. Try this if you experience problems with sound playback.");
		}

		@Override
		protected void performAdditional(boolean isAlt) {
			// Writes the same altSound key that this toggle is bound to.
			_app.accessPreferences().assignBoolean("altSound", isAlt);
		}
	}


	private class ToggleShowIDAction extends AbstractToggleAction {

		private ToggleShowIDAction() {
			super("Show ID", "imageIDOn");
		}

		@Override
		protected void performAdditional(boolean isOn) {
			// Tells the app to re-read the imageIDOn setting.
			_app.recognizeCreatureIDShowing();
		}
	}

	private class ToggleAutocrollAction extends AbstractToggleAction {

		private ToggleAutocrollAction() {
			super("Map Autoscroll", "autoscroll");
		}
	}

	private class ToggleMouseCursorZoomAction extends AbstractToggleAction {

		private ToggleMouseCursorZoomAction() {
			super("Mouse Zoom", "mousezoom");
		}
	}

	private class ToggleConfirmExitAction extends AbstractToggleAction {

		private ToggleConfirmExitAction() {
			super("Confirm on Exit", "confirmExit");
			this.putValue(Action.SHORT_DESCRIPTION, "Whether to show a prompt when exiting d20Pro");
		}
	}

	private class ToggleGumpOpaqueAction extends AbstractToggleAction {

		private ToggleGumpOpaqueAction() {
			super("Opaque Windows", "opaqueGump");
			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Whether the windows will be see through or not.").br();
			ttip.append("Opaque windows are less processor intensive and").br();
			ttip.append("are recommended if your display is sluggish.");
			this.putValue(Action.SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected void performAdditional(boolean isOn) {
			// Repaints so that window opacity changes show right away.
			_app.accessMainView().repaint();
		}
	}

	/**
	 * Extends BasicPreferenceToggleAction directly and passes the app itself. It is placed through
	 * wrapInCheck in the single-column stack.
	 */
	private class ToggleDeclareAttacksOneClickAction extends BasicPreferenceToggleAction {

		private ToggleDeclareAttacksOneClickAction() {
			super(_app, "Declare Attacks without confirmation", "declareAttacksOneClick");
			this.putValue(Action.SHORT_DESCRIPTION,
					"When selected, Attacks are declared immediately by pressing them. Else you must also press OK (legacy)");
		}
	}

	private class ToggleShowCreatureMenuButtonAction extends BasicPreferenceToggleAction {

		private ToggleShowCreatureMenuButtonAction() {
			super(_app, "Show menu button when Creature selected", "showCreatureMenuButton");
			this.putValue(Action.SHORT_DESCRIPTION,
					"When selected, selecting a single Creature will cause a small button to appear to access the main menu");
		}
	}

	private class ToggleShowNormalsAction extends BasicPreferenceToggleAction {

		private ToggleShowNormalsAction() {
			super(Console_OptionsContent_General.this._app, "Show normals on regions in Mold Mode.", "showNormals");
			this.putValue(Action.SHORT_DESCRIPTION, "Show normals in Mold Mode.");
		}
	}

	private class ToggleEnableDiscordNativeAction extends BasicPreferenceToggleAction {

		private ToggleEnableDiscordNativeAction() {
			super(Console_OptionsContent_General.this._app, "Enable 'Z' hotkey to open creature specific Discord windows", "enableDiscordNative");
			this.putValue(Action.SHORT_DESCRIPTION,
					"When selected, pressing the 'z' with a token selected will open up a discord window named for the creature.");
		}
	}

	private class TogglePromptOnGroupableGumpCloseAction extends BasicPreferenceToggleAction {

		private TogglePromptOnGroupableGumpCloseAction() {
			super(_app, "Prompt before closing Windows", "promptGumpClose");
			this.putValue(Action.SHORT_DESCRIPTION,
					"When selected, you must confirm a prompt when closing non-permanent Windows ");
		}
	}

	private class ToggleTooltipsAction extends AbstractToggleAction {

		private ToggleTooltipsAction() {
			super("Enable tooltips/hover text", "showTooltips");
			this.putValue(Action.SHORT_DESCRIPTION,
					"When selected tooltips appear on mouse over. Touch screen users are recommended to disable tooltips.");
		}
	}
}
