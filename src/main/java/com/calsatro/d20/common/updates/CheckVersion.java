/*
 * Checks at run time whether a newer release can be downloaded. checkForUpdate reads an address
 * from res/updates.dat, fetches the text at that address and parses both it and the installed
 * version into major.minor.micro numbers. When the remote number is higher, it opens a modal
 * dialog. Failures along the way are logged rather than thrown. The dialog's checkbox, if unticked
 * when the window closes, stores a preference that turns the notification off.
 */
package com.calsatro.d20.common.updates;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.lf.D20SmartColorLabel;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.LivePreferences;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CheckVersion {
   private static String DEFAULT = "";

   public static void checkForUpdate(LiveFrameWRP wrp, LivePreferences prefs) {
      LoggingManager.info(CheckVersion.class, "Checking for d20Pro updates.");

      // Every line of the response is concatenated without separators, so the page should hold a
      // single version string such as 2.4.1. An empty result skips the comparison altogether.
      String availableVersionString = getAvailableVersion(getAvailableVersionPage());
      if (!availableVersionString.isEmpty()) {
         LoggingManager.info(CheckVersion.class, "Installed version: " + D20.VERSION + " :: Available Version: " + availableVersionString);
         Version installed;
         Version availableVersion;
         // Both versions are parsed inside one try, so a malformed installed version ends the
         // check just as a malformed remote one does.
         try {
            installed = new Version(D20.VERSION);
            availableVersion = new Version(availableVersionString);
         } catch (NumberFormatException e) {
            LoggingManager.warn(CheckVersion.class, "Could not parse version string. " + e);
            return;
         }
         // Equal versions give false, so the dialog opens only for a strictly higher remote
         // version.
         if (availableVersion.isNewerThan(installed)) {
            new NewVersionWRP(availableVersion, wrp).showDialog(wrp);
         }
      }
   }

   private static class Version {
      private int _major = 0;
      private int _minor = 0;
      private int _micro = 0;

      public Version(String versionString) {
         String[] parts = versionString.split("\\.");
         for (int i = 0; i < parts.length; ++i) {
            switch (i) {
               case 0:
                  _major = Integer.parseInt(parts[i]);
                  break;
               case 1:
                  _minor = Integer.parseInt(parts[i]);
                  break;
               case 2:
                  _micro = Integer.parseInt(parts[i]);
                  break;
               default:
                  break;
            }
         }
      }

      /**
       * A zero micro component is dropped, so 3.1.0 prints as 3.1 while 3.1.2 prints in full.
       */
      public String toString() {
         String ver = _major + "." + _minor;
         if (_micro > 0) {
            ver += "." + _micro;
         }
         return ver;
      }

      /**
       * Compares from major down and decides at the first component that differs. For example,
       * 2.0.0 is newer than 1.9.9 because the majors differ, and minor and micro are never
       * consulted.
       */
      public boolean isNewerThan(Version other) {
         if (getMajor() != other.getMajor()) {
            return getMajor() > other.getMajor();
         }
         if (getMinor() != other.getMinor()) {
            return getMinor() > other.getMinor();
         }
         if (getMicro() != other.getMicro()) {
            return getMicro() > other.getMicro();
         }
         return false;
      }

      public int getMajor() {
         return this._major;
      }

      public int getMinor() {
         return this._minor;
      }

      public int getMicro() {
         return this._micro;
      }
   }

   /**
    * Modal dialog announcing the newer version. Its checkbox starts ticked and is only read when
    * the window closes.
    */
   private static class NewVersionWRP extends D20OKReadyPanel {
      private final JCheckBox _checkRetain;
      private final LiveFrameWRP _wrp;

      NewVersionWRP(Version availableVersion, LiveFrameWRP wrp) {
         this._wrp = wrp;
         this._checkRetain = D20LF.Bttn.check("Check for updates on startup");
         this._checkRetain.setSelected(true);
         this._checkRetain.setForeground(Color.GRAY);

         String msg = "Version " + availableVersion.toString() + " of d20Pro is available! \nGo to www.vtt-updates.example to get the latest release.";

         setLayout(new BorderLayout());
         add(buildView(msg), BorderLayout.CENTER);

         this.setModal(true);
         setResizable(true);
      }

      private JComponent buildView(String message) {
         JComponent area = PanelFactory.newClearPanel();

         D20SmartColorLabel label = new D20SmartColorLabel(message, new Dimension(400, 350));
         area.add(label, BorderLayout.CENTER);

         area.add(PanelFactory.newFloatingPanelH(this._checkRetain), BorderLayout.SOUTH);
         area.setBorder(D20LF.Brdr.padded(4, 4, 0, 4));
         return area;
      }

      /**
       * Only an unticked box changes anything: the flag is cleared on the preferences from
       * prefRead and then persisted through prefWrite. A ticked box leaves stored settings
       * untouched.
       */
      protected void recognizeWindowClosed(WindowEvent event) {
         if (!this._checkRetain.isSelected()) {
            this._wrp.prefRead().setShowUpdateNotification(false);
            this._wrp.prefWrite();
         }
      }

      public String getTitle() {
         return "Update Available";
      }
   }

   /**
    * Reads res/updates.dat relative to the working directory and returns the first line
    * FileLibrary yields for it, with '#' passed as the second argument. DEFAULT is returned when
    * the file is missing, cannot be read, or yields no lines.
    */
   private static String getAvailableVersionPage() {
      String[] lines = null;
      File file = new File("res/updates.dat");
      if (!file.exists()) {
         LoggingManager.warn(CheckVersion.class, "Could not open updates.dat to get the updates url. Falling back to the default. " + DEFAULT);
         return DEFAULT;
      }
      try {
         lines = FileLibrary.readLinesFromFile(file, '#');
      } catch (IOException e) {
         LoggingManager.warn(CheckVersion.class, "Could not read updates.dat. The file may be corrupt!");
      }

      if (null == lines || lines.length == 0) {
         return DEFAULT;
      }
      return lines[0];
   }

   /**
    * Opens the address with 8000 ms connect and read timeouts and appends each response line with
    * line breaks dropped. A malformed address or I/O error is logged, and whatever was read before
    * it is returned, possibly nothing.
    */
   private static String getAvailableVersion(String url) {
      String result = "";
      BufferedReader in = null;
      try {
         URL page = new URL(url);
         URLConnection con = page.openConnection();
         con.setConnectTimeout(8000);
         con.setReadTimeout(8000);
         in = new BufferedReader(new InputStreamReader(con.getInputStream()));
         String inputLine;
         while ((inputLine = in.readLine()) != null) {
            result = result + inputLine;
         }
      } catch (MalformedURLException mue) {
         LoggingManager.warn(CheckVersion.class, "The url " + url + " is malformed. " + mue);
      } catch (IOException ex) {
         LoggingManager.warn(CheckVersion.class, "Could not get data from " + url + "." + ex);
      }
      // The reader exists only once the connection's stream opened, so it is closed here on both
      // the success path and the I/O-failure path.
      if (null != in) {
         try {
            in.close();
         } catch (IOException e) {
            LoggingManager.warn(CheckVersion.class, "Could not close input stream." + e);
         }
      }

      return result;
   }
}
