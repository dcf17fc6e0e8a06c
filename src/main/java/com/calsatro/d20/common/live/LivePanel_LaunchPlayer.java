/*
 * Drives the player-side form that connects to a running judge and starts the PC application.
 * launchPreInit opens the connection with a LogonID built from the alias and an MD5 digest of the
 * password, turning each kind of failure into a user-visible message. launch then fetches the
 * campaign definition from the judge with retries and hands the transport and bridge to the PC.
 * The transport and bridge are static, so they are created once and shared by every instance and
 * later connection. The form also holds an SRD chooser whose choice is saved to player add-on
 * options, and an action that fills the fields from a launch file.
 */
package com.calsatro.d20.common.live;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.common.srd.SRDChooser;
import com.calsatro.d20.common.srd.SRDLocator;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.options.PlayerAddOnOptions;
import com.calsatro.d20.pc.transport.BridgeFromDM;
import com.calsatro.d20.pc.transport.DMStubOnPC;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.client.TransportClientImpl;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

public class LivePanel_LaunchPlayer extends LivePanel_LaunchAbstract<PC>{
	private static final Logger lg=Logger.getLogger(LivePanel_LaunchPlayer.class);

	private static String _gameChannel = null;

	/**
	 * Static and created lazily in launchPreInit; shut down on each failed connection attempt but
	 * kept for reuse.
	 */
	private static TransportClient _transport = null;
	private static BridgeFromDM _bridge = null;
	/**
	 * _ip and _port record the last attempted target and feed peekTitleIP; they stay "?" and 0
	 * until a connection is tried.
	 */
	private String _ip = "?";
	private int _port = 0;

	/**
	 * Found in preInit and used in initializeAdditional to build the chooser.
	 */
	private List<SRDPlugin> _srds;
	private SRDChooser _srdChooser;
	private boolean USE_SOCKETIO = false ;

	/**
	 * Empty holder placed in the form layout; the SRD chooser view is added to it only in
	 * initializeAdditional.
	 */
	private JComponent _areaAddOn;

	/**
	 * Loaded in preInit and saved each time the SRD selection changes.
	 */
	private PlayerAddOnOptions _options;

	@Override
	protected String defineType() {
		return "Player";
	}
	
	@Override
	protected void launchPreInit() throws UserVisibleException {
		// the transport is created once and reused for later connections
		if(_transport==null){
			_bridge=new BridgeFromDM();
			_transport=new TransportClientImpl(D20.VERSION, _bridge, DMStubOnPC.class);
			LoggingManager.info(LivePanel_LaunchPlayer.class, "Created transport: "+_transport);
		}
		
		String username=accessUsername();
				
		// Only an MD5 digest of the password goes into the LogonID; String.getBytes() without
		// arguments uses the platform default charset.
		String passHash=ObjectLibrary.md5Data(new String(this.accessPassword()).getBytes());

		LogonID id=new LogonID(AbstractApp.getUsernameFromLicenseFile(), username, passHash, D20.VERSION);
		
		try {
			// Recorded before the attempt so the title and the error message show the address that
			// was tried.
			_ip=accessIP();
			this._port=validatePort();

			LoggingManager.info( LivePanel_LaunchPlayer.class, "Connecting to: "+_ip+":"+_port+" as "+username );

			_transport.initiateServerConnection(id, _gameSession, _ip, _port,5000L);

		} catch (UnknownHostException uhe ){
			// This catch must stay ahead of the IOException one because UnknownHostException
			// extends IOException; it moves focus to the IP field.
			stashFocusComponent(this.getIP());
			_transport.shutdown();
			throw new UserVisibleException("Please enter a valid IP or domain name");

		} catch (IOException ioe) {
			// Any other I/O failure is reported as no judge found at the address.
			_transport.shutdown();
			LoggingManager.warn(LivePanel_LaunchPlayer.class, "Failed to initiateServerConnection",ioe);
			StringBuilder msg = new StringBuilder("A Judge Server was not found at ");
			msg.append(_ip).append(".  Please verify there is a Judge running at that address and their firewall and port forwarding are properly configured.");
			msg.append("\n\nPlease note that a Judge must be running to connect as a Player.  If you wish to host a game or create a Creature you must start a game as the Judge.");
			throw new UserVisibleException(msg.toString());

		} catch (AuthenticationException au) {
			// Authentication failures move focus to the password field and show the exception's
			// own message.
			_transport.shutdown();
			stashFocusComponent(this.getPassword());
			throw new UserVisibleException(au.getMessage());

		} catch (Exception e){
			//TODO: I think we should look at the exception to decide how NOT fall back on this message.
			_transport.shutdown();
			// Anything else is logged as severe and shown as a collapsed exception message.
			String msg="Unexpected exception";
			LoggingManager.severe(LivePanel_LaunchPlayer.class, msg, e);
			throw new UserVisibleException(ObjectLibrary.buildCollapsedExceptionMessage(e));
		}
		
	}

	/**
	 * Asks the judge stub for its campaign definition; a failed call becomes a
	 * UserVisibleException, and a null definition leaves the PC unchanged.
	 */
	private void assignCampaign(PC pc) throws UserVisibleException{
		DMStubOnPC stub=((DMStubOnPC)_transport.accessStub());
		CampaignDefinition def = null;
		try {
			def = stub.accessCampaign();
		}catch (Exception err){
			throw new UserVisibleException("[001: Local File Read/Write Error] Failed to accessCampaign from Judge.",err);
		}
		if(def!=null)
			pc.consumeCampaign(def);
	}

	@Override
	protected void launch(PC pc) throws Exception {
		Random rand = new Random();
		Exception err = null;
		// Up to four attempts; on success err is cleared and r is set to 5 so the loop ends. After
		// a failure it waits 100 to 1099 ms, e.g. nextInt returning 400 gives 500 ms.
		for (int r = 0; r < 4; r++) {
			try {
				assignCampaign(pc);
				err = null;
				r = 5;
			} catch (Exception e) {
				err=e;
				Thread.sleep(100+ rand.nextInt(1000));
			}
		}
		// Only the last failure is kept as the cause.
		if (err!=null)
			throw new UserVisibleException("[002: Local File Read/Write Error] Failed to accessCampaign from Judge.", err);

		// The transport is handed to the PC only after the campaign has been assigned.
		pc.initTransport(_transport,_bridge);

		pc.setJettyPort(validateHttpPort());
	}

	@Override
	protected LabeledPanel buildContent_LaunchOptions() {
		_areaAddOn = LAF.Area.clear();
		
		// Headers line up by index with the contents array; the nulls pair with the struts, the
		// clear panel before the IP field and the launch file button.
		JComponent[] headers=buildContent_Tints(new String[]{
				"alias",
				"Link Code",
				"sessions",
				"password",
				null,
				"Reference",
				null,
				"",
				null,
				null,
				"IP address",
				"host port",
				null,
				null
			}, 20);

		JComponent optioons=this.buildAdvancedButtonRow();
		
		JComponent[] contents=new JComponent[]{
			this.getUsername(),
			buildContent_LinkCode(),
			this.buildContent_Session(),
			this.getPassword(),
			LabeledPanel.strut(4),
			_areaAddOn,
			LabeledPanel.strut(4),
			optioons,
			LabeledPanel.strut(2),
			PanelFactory.newClearPanel(),
			getIP(),
			this.getPort(),
			LabeledPanel.strut(4),
			PanelFactory.newFloatingPanelH(LAF.Button.common(new OpenLaunchFileAction()))
		};
		
		return D20LF.Pnl.labeled(headers, contents, 0);
	}
	
	/**
	 * initializeAdditional needs this to have run, and needs _areaAddOn from
	 * buildContent_LaunchOptions.
	 */
	@Override
	protected void preInit(){
		_srds = SRDLocator.locatePlugins();
		
		_options=PlayerAddOnOptions.load();
	}
	
	@Override
	protected void initializeAdditional(Properties props) {
		_srdChooser = new SRDChooser(_srds);
		_srdChooser.setShowLabel(false);
		_areaAddOn.add(_srdChooser.buildView());
		// Optional.ofNullable lets an unset saved SRD reach the chooser as an empty Optional.
		_srdChooser.update(Optional.ofNullable(_options.getSRD()));
		
		// Each selection change is written to disk at once.
		_srdChooser.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent ce) {
				_options.setSRD(_srdChooser.peekSelectedSRD());
				writeOptions();
			}
		});
		
		// Revalidate and repaint because the chooser view was added after the form was laid out.
		JComponent content = this.accessContent();
		content.validate();
		content.repaint();
	}
	
	private void writeOptions(){
		// The BlockerControl starts its thread from the constructor, so creating the object is
		// enough; save errors show a dialog instead of propagating.
		class WriteOptionsLogic extends BlockerControl{

			WriteOptionsLogic(){
				super(WriteOptionsLogic.class, "Please wait...", LivePanel_LaunchPlayer.this.accessWRP().accessBlockable());
				this.startThread();
			}
			
			@Override
			protected void work() {
				try{
					_options.save();
				}catch(UserVisibleException uve){
					D20LF.Dlg.showError(LivePanel_LaunchPlayer.this.accessContent(), uve);
				}
			}
			
		}
		
		new WriteOptionsLogic();
	}
	
	/**
	 * Reads a ".d20pro" XML launch file into the form; alias, IP, password and port are required
	 * and the first missing one is reported, while http_port may be absent.
	 */
	private class OpenLaunchFileAction extends AbstractAction{

		private JComponent _anchor;
		
		private OpenLaunchFileAction() {
			super("Open Launch File...");
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			_anchor=accessContent();
			
			File file;
			try{
				file=FileChooserFactory.showBasicOpenChooser(_anchor, new FileFilterForExtension("d20pro", "D20PRO Launch File"));
			}catch(UserCancelledException uce){
				// Cancelling the chooser ends the action quietly.
				return;
			}
			
			try {
				XMLConfiguration config = new XMLConfiguration(file);
				String alias=config.getString("alias");
				String IP=config.getString("IP");
				String password=config.getString("password");
				String port=config.getString("port");
				String httpPort=config.getString("http_port");
				

				LoggingManager.info(OpenLaunchFileAction.class, "alias: "+alias);
				LoggingManager.info(OpenLaunchFileAction.class, "IP: "+IP);
				// The password is logged only as "***" or "null".
				LoggingManager.info(OpenLaunchFileAction.class, "password: "+(null==password?"null":"***"));
				LoggingManager.info(OpenLaunchFileAction.class, "port: "+port);
				LoggingManager.info(OpenLaunchFileAction.class, "http port: "+httpPort);
				

				
				if(null==alias){
					D20LF.Dlg.showError(_anchor, "Launch file is missing the alias");
					return;
				}
				
				if(null==IP){
					D20LF.Dlg.showError(_anchor, "Launch file is missing the IP address");
					return;
				}
				
				if(null==password){
					D20LF.Dlg.showError(_anchor, "Launch file is missing the password");
					return;
				}
				
				if(null==port){
					D20LF.Dlg.showError(_anchor, "Launch file is missing the port");
					return;
				}
				
				// Argument order differs from the read order: password comes before IP.
				populate(alias, password, IP, port, httpPort);
			}catch(Exception e){
				// Any failure while reading the file or populating the form ends up in this
				// dialog.
				D20LF.Dlg.showError(_anchor, new UserVisibleException("Unable to open launch file.", e));
			}
		}
	}
	
	@Override
	protected int defineFirstAdvancedRow() {
		// Index into the rows of buildContent_LaunchOptions; 5 is the "Reference" row holding the
		// SRD chooser.
		return 5;
	}

	@Override
	protected boolean showIP() {
		return true;
	}
	
	@Override
	protected String getLogonPropertiesPath(){
		return "pc/";
	}
	
	@Override
	protected Class<? extends PC> defineTarget() {
		return PC.class;
	}

	@Override
	protected File getFile_LogonPropertiesFolder() {
		return new File("player");
	}

	@Override
	protected String peekTitleIP() {
		return _ip+":"+_port;
	}

	@Override
	protected String peekSRD() throws UserVisibleException {
		// Loads the saved options again instead of reading _options.
		PlayerAddOnOptions options = PlayerAddOnOptions.load();
		return options.getSRD();
	}

	@Override
	protected String peekNature() {
		return "Join a Game";
	}


}
