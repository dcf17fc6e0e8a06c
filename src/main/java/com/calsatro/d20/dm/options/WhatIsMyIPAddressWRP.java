/*
 * Shows a non-modal connection dialog with four read-only fields: link code, public IP, local IP
 * and port. The port is filled when the panel is built. The other three start as placeholders and
 * are resolved once the window opens by a DetermineIPTask, which runs the static resolvers one
 * after another under a blocker view showing their messages, then hands the results to the Swing
 * event thread. The two IP resolvers return Unavailable when no address is found.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class WhatIsMyIPAddressWRP extends D20OKReadyPanel {
   private BlockerView _blockable;
   private JTextField _textPublicIP,_textLocalIP,_textPort, _textLinkCode;
   /**
    * The text both IP resolvers return on failure; isAvailable compares against it.
    */
   private static final String UNAVAILABLE= "Unavailable";
   
   public WhatIsMyIPAddressWRP(DM adventurersGates) {
      buildContent(adventurersGates);
   }

   private void buildContent(DM adventurersGates) {
      int w = 11;
      _textLinkCode = D20LF.T.field("resolving...", 20, w);
      _textLocalIP = D20LF.T.field("resolving...", 20, w);
      _textPublicIP = D20LF.T.field("resolving...", 20, w);
      // The port comes from the DM when the panel is built and is not resolved again later.
      _textPort = D20LF.T.field(Integer.toString( adventurersGates.accessServerPort() ), 20, w );
      
      JComponent[] labels = {
    		  LAF.Label.dialog("Link Code"),
    		  LAF.Label.dialog("Public IP"),
    		  LAF.Label.dialog( "Local IP" ),
    		  LAF.Label.dialog( "Port" )
      };
      // Kept in the same order as labels, so the two arrays line up index by index.
      JTextField[] texts = { _textLinkCode, _textPublicIP, _textLocalIP, _textPort };
      
      for (int index = 0; index < texts.length; index++) {
    	  texts[ index ].setEditable( false ); 
      }      
      
      JComponent area = PanelFactory.newClearPanel();
      area.setBorder( D20LF.Brdr.padded( 4 ) ); 
      area.add( D20LF.Pnl.labeled( labels, texts, true ),
    		    BorderLayout.CENTER);
      
      setModal( false );
      // The content is wrapped in a blocker view, which DetermineIPTask uses to show its wait
      // messages.
      _blockable = D20LF.Spcl.blocker(area);
      
      setLayout( new BorderLayout() );
      add( _blockable, BorderLayout.CENTER );
   }
   
   @Override
   protected void recognizeWindowOpened(WindowEvent we) {
	   // Resolution starts only when the window opens; the task starts its own thread from its
	   // constructor, so no reference needs to be kept.
	   new DetermineIPTask();
   }
   
   /**
    * Returns false only for the exact, case-sensitive text Unavailable; any other string,
    * including the resolving... placeholder, counts as available.
    */
   public static boolean isAvailable(String result) {
      boolean availableYes = true;
      if ( UNAVAILABLE.equals( result ) ) {
    	  availableYes = false;
      } 
      return availableYes;
   }
   
   private class DetermineIPTask extends BlockerControl {
	private DetermineIPTask() {
	   super(DetermineIPTask.class.getName(),  "Please wait...", _blockable, false);
	   this.setBlockDelay(0);
	   // startThread is the last step in the constructor, so the task is fully set up before its
	   // work begins.
	   startThread();
	}

	/**
	 * Runs the resolvers in order (link code, public IP, local IP), so the blocker shows each
	 * message in turn before the fields change.
	 */
	@Override
	protected void work() {
		//resolve linkCode
		String linkCode = resolveLinkCode(_blockable);
		
		//resolve public IP
		String publicIP = resolvePublicIP(_blockable);
		
		//resolve local IP
		String localIP = resolveLocalIP(_blockable);
		
		//update UI w/EDT
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				_textLinkCode.setText( linkCode );
				_textPublicIP.setText( publicIP );
				_textLocalIP.setText( localIP );
			}
		};
		// The three results are final locals captured by the Runnable, and invokeLater runs it on
		// the Swing event thread, where the text fields may be changed.
		SwingUtilities.invokeLater( r );
	}
	   
   }
   
   /**
    * Reads the link code from the DM's game session; when the running app is not a DM the text ??
    * is returned.
    */
   public static String resolveLinkCode( BlockerView blocker) {
	   String linkCode = "??";
	   
	   if ( Rules.getInstance().getAbstractApp() instanceof DM ) {
		  DM dm = (DM)Rules.getInstance().getAbstractApp();
	      linkCode = ( dm.getGameSession().getPrivKey() );
	   }
	   
	   return linkCode;
   }
   
   /**
    * Reads the whole reply body line by line and joins the lines with no separator, so the public
    * IP is the body as one string. Any exception, while connecting or reading, is logged and gives
    * Unavailable.
    */
   public static String resolvePublicIP(BlockerView blocker) {
	   SwingSafe.throwIfEventThread();
	   
	   String publicIP = "UNAVAILABLE";
	   
	   blocker.updateMessage( "Resolving Public IP..." );
	   MinPause pause = new MinPause( 750 );
	   StringBuilder content = new StringBuilder();
	   
       try {
    	   URL url = new URL( "https://ip-lookup.example/dl/myip.php" );
           URLConnection urlConnection = url.openConnection();
           // try-with-resources closes the reader even when a read throws.
           try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
               String line;
               while ((line = bufferedReader.readLine()) != null) {
                   content.append(line);
               }
           }
           
           publicIP = content.toString();
       } catch (Exception e) {
           String msg = "Unable to determine public IP";
           LoggingManager.warn( WhatIsMyIPAddressWRP.class, msg, e);
           publicIP = "Unavailable";
       } finally {
    	   // conclude sits in finally, so it is reached on success and on failure alike.
    	   pause.conclude();
       }
	   
	   return publicIP;
   }
   
   /**
    * Takes the local host's address from InetAddress; on UnknownHostException it shows an error
    * over the blocker, logs it and returns Unavailable.
    */
   public static String resolveLocalIP(BlockerView blocker) {
	   SwingSafe.throwIfEventThread();
	   
	   blocker.updateMessage( "Resolving Private IP..." );
	   MinPause pause = new MinPause( 1000 );
	   
	   String localIP = "UNAVAILABLE";
	   
	   try {
		  InetAddress addr = InetAddress.getLocalHost();
		  localIP = addr.getHostAddress();
	   } catch (UnknownHostException uhe) {
		  String msg = "Unable to determine Local IP";
		  D20LF.Dlg.showError( blocker, msg );
		  LoggingManager.warn( DetermineIPTask.class, msg, uhe );
		  localIP = "Unavailable";
	   } finally {
		   pause.conclude();
	   }
	   
	   return localIP;
   }

	@Override
	public String getTitle() {
		String title = "Connection Details";
		
		// Only a DM app adds the session's campaign to the title; any other app keeps the plain
		// Connection Details.
		if ( Rules.getInstance().getAbstractApp() instanceof DM ) {
			DM dm = (DM)Rules.getInstance().getAbstractApp();
			title = "Connection Details: " + dm.getGameSession().getCampaign();
		}
		return title;
	}
}
