/*
 * Drives the host-side launch form that configures and starts the DM application around a selected
 * campaign. The active campaign is shared state: postInitialize loads it, pokeActiveCampaign
 * replaces it from the campaign manager panel, and both keep the campaign text field, the live
 * frame's campaign name and the OK button in step with it. Pressing launch goes through
 * launchHandler, which may detour to a beta backup panel that later calls resumePostBetaBackup.
 * Then launch hands the password, ports, campaign, session and a resolved host address to the DM.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.options.CampaignOptions;
import com.calsatro.d20.dm.options.WhatIsMyIPAddressWRP;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public final class LivePanel_LaunchJudge extends LivePanel_LaunchAbstract<DM>{
	private static final Logger lg=Logger.getLogger(LivePanel_LaunchJudge.class);
	/**
	 * Created in buildContent_Campaign; pokeActiveCampaign and postInitialize dereference it, so
	 * they rely on the content having been built first.
	 */
	private JTextField _textCampaigns;

	/**
	 * Fixed at construction; when true, launch tells the DM to refuse player connections.
	 */
	private final boolean _preventPlayerConnections;
	/**
	 * Null means no campaign is active, and OK stays disabled while it is null.
	 */
	private CampaignBootstrap_DM _activeCampaign;
	private boolean _hasOpenedLobby = false;
	
	LivePanel_LaunchJudge(boolean preventPlayerConnections) {
		_preventPlayerConnections = preventPlayerConnections;
		_activeCampaign = null;
	}

	public void pokeActiveCampaign(CampaignBootstrap_DM activeCampaign) {
		_activeCampaign=activeCampaign;
		
		// Manage Campaigns hands back null when no campaign is selected there.
		_textCampaigns.setText(null!=_activeCampaign?_activeCampaign.accessCampaignName():"<click here>");
		// The live frame gets the displayed text, so with no campaign it receives the prompt
		// string rather than a name.
		this.accessWRP().accessLive().assignCampaign(_textCampaigns.getText());
		
		this.peekConstruct().setEnabledOK(null!=_activeCampaign);
	}
	
	CampaignBootstrap_DM peekActiveCampaign(){
		return _activeCampaign;
	}

	@Override
	protected String defineType() {
		return "GM";
	}
	
	@Override
	protected LivePanelOKCancelConstruct buildConstruct() {
		LivePanelOKCancelConstruct construct = super.buildConstruct();
		// OK starts disabled; postInitialize and pokeActiveCampaign enable it once a campaign is
		// known.
		construct.setEnabledOK(false);
		return construct;
	}

	@Override
	protected void launchHandler() {
		// A beta build first offers a campaign backup, which resumes the launch (resumePostBetaBackup).
		if(LivePanel_BetaBackup.isApplicable(_activeCampaign))
			this.accessWRP().assignPanel(new LivePanel_BetaBackup(this));
		else
			this.doLaunch();
	}

	@Override
	protected void launchPreInit() throws UserVisibleException {}

	void resumePostBetaBackup(boolean launch) {
		// The panel is put back in the frame first, so either outcome returns the user to the
		// launch form; true continues the launch, false aborts it.
		this.accessWRP().assignPanel(this);
		if(launch)
			this.doLaunch();
		else
			this.abortLaunch();
	}

	@Override
	protected void launch(DM app) throws Exception {
		DM dm=app;
		
		if(_preventPlayerConnections)
			dm.preventPlayerConnections();

		// The password characters become a String for the authenticator's session password.
		dm.accessAuthenticator().setSessionPassword(new String(this.accessPassword()));
		
		// The same validated port is used for the server and for the window title.
		int port=this.validatePort();
		dm.assignServerPort(port);

		// Runs on the campaign folder before the campaign is assigned to the DM.
		CreateCampaignWRP.createMissingResFiles(_activeCampaign.getRoot());
		
		dm.assignCampaign(_activeCampaign);
		dm.setGameSession(_gameSession);

		String ip=resolveIP();
		String title=ip+":"+port;
		dm.pokeTitleIP(title);
		dm.setJettyPort(validateHttpPort());		
	}

	/**
	 * Chooses the address shown in the title: "offline" in offline mode, otherwise the public
	 * address, then the local one, then the literal "?IP?" when neither is reported available;
	 * both lookups are given the frame's blocker view.
	 */
	private String resolveIP() {
		String ip;
		if(D20.isOfflineMode())
			ip="offline";
		else{
			BlockerView blocker=this.accessWRP().accessBlockable();
			
			String externalIP=WhatIsMyIPAddressWRP.resolvePublicIP(blocker);
			if(WhatIsMyIPAddressWRP.isAvailable(externalIP))
				ip=externalIP;
			else{
				String internalIP=WhatIsMyIPAddressWRP.resolveLocalIP(blocker);
				if(WhatIsMyIPAddressWRP.isAvailable(internalIP))
					ip=internalIP;
				else
					ip="?IP?";
			}
		}
		return ip;
	}

	@Override
	protected LabeledPanel buildContent_LaunchOptions() {
		// Header labels line up by index with the contents array below; each null pairs with a
		// spacer strut and the empty string heads the advanced button row.
		JComponent[] headers=buildContent_Tints(new String[]{
			"alias",
			"session",
			"campaign",
			"password",
			null,
			"link code",
			null,
			"",
			null,
			"host port"}, 20);

		JComponent optioons=this.buildAdvancedButtonRow();
		
		String cn="";
		
		JComponent[] contents=new JComponent[]{
			this.getUsername(),
			this.buildContent_Session(),
			this.buildContent_Campaign(),
			this.getPassword(),
			LabeledPanel.strut(4),
			_linkCode,
			LabeledPanel.strut(4),
			optioons,
			LabeledPanel.strut(4),
			this.getPort()
		};
		
		return D20LF.Pnl.labeled(headers, contents, 0);
	}
	
	private void manageCampaigns(){
		this.accessWRP().assignPanel(new LivePanel_ManageCampaigns(this));
	}
	
	/**
	 * Builds a read-only campaign field beside a "Manage..." button; ButtonMimicAdapter wires the
	 * field to the same action as the button.
	 */
	private JComponent buildContent_Campaign(){
		_textCampaigns = LAF.Text.field();
		_textCampaigns.setFont(D20LF.F.common(16));
		_textCampaigns.setToolTipText("The active Campaign, which defines the rule-set and resources loaded to the tabletop");
		_textCampaigns.setEditable(false);
		_textCampaigns.setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		Action manageCampaignsAction=new AbstractAction("Manage..."){

			@Override
			public void actionPerformed(ActionEvent ev) {
				manageCampaigns();
			}};
		
		new ButtonMimicAdapter(_textCampaigns, manageCampaignsAction);
		
		JComponent area = LAF.Area.clear(new BorderLayout(2, 0));
		
		area.add(_textCampaigns, BorderLayout.CENTER);
		area.add(LAF.Button.common(manageCampaignsAction), BorderLayout.EAST);
		
		return area;
	}
	
	@Override
	protected int defineFirstAdvancedRow() {
		// Index into the rows of buildContent_LaunchOptions; 4 is the strut that follows the
		// password row.
		return 4;
	}
	
	/**
	 * True until the first postInitialize that finds no active campaign, so the automatic detour
	 * to campaign management happens at most once per panel instance.
	 */
	private boolean _virgin=true;
	
	@Override
	protected void postInitialize() {
		// The stored active campaign is reloaded on every initialization, replacing any earlier
		// value.
		_activeCampaign=LivePanel_ManageCampaigns.loadActiveCampaign();
		
		if(null==_activeCampaign && _virgin){
			// The fallback is this panel, so a failed task lands back on the launch form;
			// performTask shows a prompt between MinPause.shortSentence and conclude, then opens
			// campaign management.
			class LiveTask_NoActiveCampaign implements LivePanel_Transition.Task{

				@Override
				public LivePanel_Abstract defineFallback(LiveFrameWRP wrp) {
					return LivePanel_LaunchJudge.this;
				}

				@Override
				public void performTask(LiveFrameWRP wrp) throws UserVisibleException {
					MinPause paws=MinPause.shortSentence();
					wrp.accessBlockable().updateMessage("Please activate a Campaign...");
					paws.conclude();
					
					LivePanel_LaunchJudge.this.manageCampaigns();
				}
			}
			this.accessWRP().assignPanel(new LivePanel_Transition(new LiveTask_NoActiveCampaign()));
			_virgin=false;
		}
		
		// Runs even when the detour was just queued, so the form is consistent whenever it is
		// shown again.
		boolean hasValidActiveCampaign=null!=_activeCampaign;
		this.peekConstruct().setEnabledOK(hasValidActiveCampaign);
		_textCampaigns.setText(hasValidActiveCampaign?_activeCampaign.accessCampaignName():"<click here>");
		this.accessWRP().accessLive().assignCampaign(_textCampaigns.getText());
		
		// The default session is the alias lower-cased, e.g. alias "Host" gives session "host".
		String defaultSession=this.getUsername().getText().toLowerCase();
		super.setDefaultSessionName(defaultSession);

	}
	
	@Override
	protected boolean showIP() {
		return false;
	}
	
	@Override
	protected String getLogonPropertiesPath(){
		return "dm/";
	}
	
	@Override
	protected Class<? extends DM> defineTarget() {
		return DM.class;
	}
	
	@Override
	protected File getFile_LogonPropertiesFolder() {
		// Relative path, resolved against the working directory.
		return new File("judge");
	}
	
	@Override
	protected String peekTitleIP() {
		return "?";
	}
	
	@Override
	protected String peekSRD() throws UserVisibleException {
		// Options are loaded from the active campaign on each call rather than cached.
		CampaignOptions options = CampaignOptions.load(_activeCampaign);
		return options.getSRD();
	}
	
	@Override
	protected String peekNature() {
		return "Host a Game";
	}

	@Override
	protected void verifyAdditional() throws VerificationException {
	}



}
