/*
 * Builds the "Developer" tab of the options console for either a DM or a PC session. buildContent
 * stacks a campaign row above a panel of experimental toggles, two timeout fields and a read-only
 * list of JVM system property states, all inside a vertical-only scroll pane. The constructor used
 * decides which of _dm and _pc is set, and that choice selects the campaign row and whether the
 * DM-only toggles appear. Toggles and timeout fields write into the application's preferences and
 * save them on each change, so nothing waits for a separate apply step.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.pc.CampaignBootstrap_PC;
import com.calsatro.d20.pc.PC;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Console_OptionsContent_Developer extends TabbedStackContent {
	
	/**
	 * Exactly one of _dm and _pc is non-null; the code tests _dm for null to choose the PC or DM
	 * path, so both must never be set.
	 */
	private final DM _dm;
	private final PC _pc;
	/**
	 * Assigned when buildContent_EnableFeaturesButtons runs; here they are only added to the panel
	 * after being built.
	 */
	private JComponent _contentDownloadTimeout;
	private JComponent _contentNetworkTimeout;
	
	public Console_OptionsContent_Developer(DM dm) {
		this._dm=dm;
		this._pc=null;
	}
	
	public Console_OptionsContent_Developer(PC pc) {
		this._pc=pc;
		this._dm=null;
	}

	public String getName() {
		return "Developer";
	}

	/**
	 * The box is placed in the NORTH of a BorderLayout panel so it keeps its preferred height
	 * rather than stretching to the pane, and horizontal scrolling is disabled, so rows must fit
	 * the available width.
	 */
	public JComponent buildContent() {
		JComponent box=Box.createVerticalBox();
		box.add(buildContent_Campaign());
		box.add(Box.createVerticalStrut(4));
		box.add(buildContent_EnableFeaturesButtons());
		box.add(Box.createVerticalStrut(4));
		
		box.setBorder(D20LF.Brdr.padded(2));
		
		JComponent area=PanelFactory.newClearPanel(new BorderLayout(0, 8));
		area.add(box, BorderLayout.NORTH);
		
		JScrollPane sPane=LAF.Area.sPane(PanelFactory.newHuggingPanelN(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);
		
		return sPane;
	}
	
	/**
	 * GridLayout(0,1) gives every row the same height, so toggles, separators, timeout rows and
	 * the spacer label all get equal cells in one column.
	 */
	protected JComponent buildContent_EnableFeaturesButtons() {
		JComponent opt=PanelFactory.newClearPanel(new GridLayout(0,1));
		
		opt.add(new ToggleTrigger("Enable verbose AWT-EventQueue logging", "enableVerboseDispatchLogging").wrapInCheck());
		
		opt.add(new ToggleTrigger("Use movement mouse reticle", "enableMovementMouseReticle").wrapInCheck());
		
		opt.add(new JSeparator());
		_contentNetworkTimeout = buildContent_CustomNetworkTimeout();
		_contentDownloadTimeout = buildContent_CustomDownloadTimeout();
		opt.add(_contentNetworkTimeout);
		opt.add(_contentDownloadTimeout);
		opt.add(new JSeparator());
		
		// Fog-of-war and map-layer toggles are offered only in a DM session.
		if(_dm != null)
		{
			opt.add(new ToggleTrigger("Toggle FoW region highlighting (debugging view)", "enableFOWDebug").wrapInCheck());
			opt.add(new ToggleTrigger("Render FoW", "showAFOW").wrapInCheck());
			opt.add(new ToggleTrigger("Enable Map Browser Layers", "enableBrowserLayers").wrapInCheck());
		}
		// An empty label adds one blank grid row as spacing before the border inset.
		opt.add(D20LF.L.labelCommon(""));
		
		opt.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));

		JComponent area=PanelFactory.newClearPanel();
		area.add(new JLabel("Features in development (Experimental)"), BorderLayout.NORTH);
		area.add(opt, BorderLayout.CENTER);

		JComponent status=PanelFactory.newClearPanel(new GridLayout(0,1));
		status.add(D20LF.L.labelCommon("SYSTEM PROPERTIES"));
		// Each property is read once when the panel is built; a missing property is null, which
		// equalsIgnoreCase treats as unequal, so it shows DISABLED.
		status.add(D20LF.L.labelCommon("Direct 3D  " + ("true".equalsIgnoreCase(System.getProperty("sun.java2d.d3d")) ? "ENABLED" : "DISABLED")));
		status.add(D20LF.L.labelCommon("OpenGL " + ("true".equalsIgnoreCase(System.getProperty("sun.java2d.opengl")) ? "ENABLED" : "DISABLED")));
		// This property is compared with "on", not "true", so a value of "true" here still shows
		// DISABLED.
		status.add(D20LF.L.labelCommon("Use System Anti-Aliased Font Settings " + ("on".equalsIgnoreCase(System.getProperty("awt.useSystemAAFontSettings")) ? "ENABLED" : "DISABLED")));
		status.add(D20LF.L.labelCommon("Enable Swing Anti-Aliased Text Settings " + ("true".equalsIgnoreCase(System.getProperty("swing.aatext")) ? "ENABLED" : "DISABLED")));
		status.add(D20LF.L.labelCommon("Enable Preference for IPv4 Network Stack " + ("true".equalsIgnoreCase(System.getProperty("java.net.preferIPv4Stack")) ? "ENABLED" : "DISABLED")));
		status.add(D20LF.L.labelCommon("jxbrowser.jsaccessible.off set to " + ("true".equalsIgnoreCase(System.getProperty("jxbrowser.jsaccessible.off")) ? "TRUE" : "FALSE")));

		area.add(status, BorderLayout.SOUTH);

		return area;
	}

	protected JComponent buildContent_CustomDownloadTimeout()
	{
		final JTextField url=D20LF.T.fieldNonNegInt(String.valueOf(Rules.getInstance().getAbstractApp().accessPreferences().accessObject("defaultEntityDownloadTimeout")), D20LF.T.DEFAULT_FONT_SIZE);
		// The listener saves on every document change, so each keystroke can write and save
		// preferences, not just the final value.
		url.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(final DocumentEvent e)
			{
				saveValue();

			}

			@Override
			public void removeUpdate(final DocumentEvent e)
			{
				saveValue();
			}

			@Override
			public void changedUpdate(final DocumentEvent e)
			{
				saveValue();
			}

			public void saveValue()
			{
				// Empty text is skipped, so clearing the field keeps whatever value was last
				// stored.
				if(url.getText() == null || url.getText().isEmpty())
				{
					return;
				}
				final Long value= Long.parseLong(url.getText());
				// Typing 60000 one digit at a time fires updates for 6, 60, 600, 6000 and 60000;
				// only 6000 and 60000 reach 2000, so the stored value passes through 6000 before
				// ending at 60000, and smaller inputs leave the previous value untouched.
				if(value >= 2000) // values below 2 seconds are ignored
				{

					Rules.getInstance().getAbstractApp().accessPreferences().assignObject("defaultEntityDownloadTimeout", value);
					Rules.getInstance().getAbstractApp().savePreferences();
				}
			}
		});

		JComponent area = Box.createHorizontalBox();
		area.add(D20LF.Pnl.labeled("Content download timeout in milliseconds (default 60000)", url));
		return area;
	}
	protected JComponent buildContent_CustomNetworkTimeout()
	{
		final JTextField url=D20LF.T.fieldNonNegInt(String.valueOf(Rules.getInstance().getAbstractApp().accessPreferences().accessObject("defaultRemoteInvocationTimeout")), D20LF.T.DEFAULT_FONT_SIZE);
		url.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(final DocumentEvent e) {
				saveValue();

			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				saveValue();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				saveValue();
			}

			public void saveValue()
			{
				if(url.getText() == null  || url.getText().isEmpty())
				{
					return;
				}
				Long value = Long.parseLong(url.getText());
				// Unlike the download field, small values are raised rather than ignored: typing
				// 10000 stores 6000 for 1, 10, 100 and 1000 on the way, then 10000.
				if(value < 6000) // clamp to at least 6 seconds
				{
					value=6000l;
				}

				{
					Rules.getInstance().getAbstractApp().accessPreferences().assignObject("defaultRemoteInvocationTimeout", value);
					Rules.getInstance().getAbstractApp().savePreferences();
				}
			}
		});

		JComponent area=Box.createHorizontalBox();
		area.add(D20LF.Pnl.labeled("General network timeout in milliseconds (minimum 6000)", url));
		return area;
	}

	/**
	 * Binds one boolean preference key to an action that is shown as a checkbox; the tooltip names
	 * the key so the preference can be found from the UI.
	 */
	private class ToggleTrigger extends BasicPreferenceToggleAction {
		
		private ToggleTrigger(String name, String key) {
			super(Rules.getInstance().getAbstractApp(), name, key);
			
			putValue(SHORT_DESCRIPTION, "Enable usage of feature: " + key + ".");
		}

		/**
		 * Runs after the base action flips the preference, saving at once so the toggle survives a
		 * restart.
		 */
		protected void performAdditional(boolean isOn) {
			Rules.getInstance().getAbstractApp().savePreferences();
		}
		
	}
//-----------------------------------------------------------------------------------------
// BEGIN: Campaign

	private JComponent buildContent_Campaign() {
		// PC path: the label shows fixed text and puts the full game folder path in its tooltip,
		// and the row gets three buttons, including one to clear downloaded content.
		if(_dm==null) {
			// The cast assumes a PC session's campaign is always a CampaignBootstrap_PC; any other
			// type throws ClassCastException while the tab is built.
			CampaignBootstrap_PC campaign=(CampaignBootstrap_PC) _pc.accessCampaign();
			String campaignName=_pc.accessCampaign().getGameFolder().toString();
			JLabel labelCampaign=D20LF.L.labelCommon_Left("Player Folder...");
			D20LF.F.goBold(labelCampaign);
			labelCampaign.setToolTipText(campaignName);
			
			JComponent areaE=LAF.Area.clear(new GridLayout(1,3, 2, 0));
			
			areaE.add(campaign.buildOpenRootButton());
			
			class ShowGameLogAction extends AbstractAction{
				ShowGameLogAction() {
					putValue(SHORT_DESCRIPTION, "Ask the operating system to view the complete game log history in a browser.");
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					try{
						// The log is looked up when the button is clicked, so a Game.html created
						// after the tab was built is still found; if it is absent an info dialog
						// replaces the browser.
						File file=new File(_pc.accessCampaign().getGameFolder(), "Game.html");
						if(file.isFile())
							BrowserLauncher.openURL(file);
						else
							D20LF.Dlg.showInfo(_pc.accessFrame(), "Your game log history is empty.");
					}catch(BrowserLauncher.BrowserNotAvailbleException bnae){
						// A missing browser is reported in a dialog instead of propagating out of
						// the Swing event handler.
						D20LF.Dlg.showError(_pc.accessFrame(), bnae);
					}
				}
			};
			areaE.add(LAF.Button.icon(LAF.Icons.loadList(), new ShowGameLogAction()));

			areaE.add(campaign.buildClearDownloadedContentButton());

			JComponent area=LAF.Area.clear();
			area.add(D20LF.Pnl.labeled("Campaign:", labelCampaign));
			area.add(areaE, BorderLayout.EAST);
			return area;
		}else {
			// DM path: the label shows the campaign name itself, and the row has two buttons, with
			// no button to clear downloaded content.
			CampaignBootstrap_DM campaign=_dm.accessCampaignConcrete();
			String campaignName=campaign.accessCampaignName();
			JLabel labelCampaign=D20LF.L.labelCommon_Left(campaignName);
			D20LF.F.goBold(labelCampaign);
			labelCampaign.setToolTipText(campaignName);
			
			JComponent areaE=LAF.Area.clear(new GridLayout(1,2, 2, 0));
			class ShowGameLogAction extends AbstractAction{
				ShowGameLogAction() {
					putValue(SHORT_DESCRIPTION, "Ask the operating system to view the complete game log history in a browser.");
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					try{
						// The campaign is fetched again at click time rather than reusing the one
						// captured while the row was built.
						File file=new File(_dm.accessCampaignConcrete().getGameFolder(), "Game.html");
						if(file.isFile())
							BrowserLauncher.openURL(file);
						else
							D20LF.Dlg.showInfo(_dm.accessFrame(), "Your game log history is empty.");
					}catch(BrowserLauncher.BrowserNotAvailbleException bnae){
						D20LF.Dlg.showError(_dm.accessFrame(), bnae);
					}
				}
			};
			areaE.add(LAF.Button.icon(LAF.Icons.loadList(), new ShowGameLogAction()));

			areaE.add(campaign.buildOpenRootButton());
			
			JComponent area=LAF.Area.clear();
			area.add(D20LF.Pnl.labeled("Campaign:", labelCampaign));
			area.add(areaE, BorderLayout.EAST);
			return area;
		}
	}

// END: Campaign
//-----------------------------------------------------------------------------------------

}
