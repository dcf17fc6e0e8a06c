/*
 * Shows a beta warning before a campaign launches and can copy the campaign folder to a sibling
 * backup folder. The existence of that folder is the marker that the warning was handled, so both
 * backing up and declining the backup create it, while refusing the warning does not. Every path
 * hands control back to the launch panel through resumePostBetaBackup, except a failed backup,
 * which reports the error instead.
 */
package com.calsatro.d20.common.live;

import com.evrenix.common.FileCommon;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.lf.HTMLTooltip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

final class LivePanel_BetaBackup extends LivePanel_Abstract {
  private static final Logger lg = Logger.getLogger(LivePanel_BetaBackup.class);

  final static String BETA_BACKUP_PREFIX = "BetaBackup_";

  private final LivePanel_LaunchJudge _launchPanel;

  LivePanel_BetaBackup(LivePanel_LaunchJudge launchPanel) {
    this._launchPanel = launchPanel;
  }

  /**
   * All four conditions must hold: beta build, no auto-logon, beta not ignored, and no backup
   * folder yet. A null campaign is logged and treated as not applicable.
   */
  static boolean isApplicable(CampaignBootstrap_DM activeCampaign) {
    if (null == activeCampaign) {
      lg.error("Unexpected null activeCampaign");
      return false;
    }

    if (D20.VERSION_IS_BETA)
      if (!isAutoLogon())
        if (!isIgnoreBeta())
          if (!peekBackupFolder(activeCampaign).exists())
            return true;
    return false;
  }

  private static File peekBackupFolder(CampaignBootstrap_DM activeCampaign) {
    File root = activeCampaign.getRoot();
    return peekBackupFolder(root);
  }

  /**
   * A sibling of the campaign root: a root ".../Camp" with VERSION v gives ".../BetaBackup_v -
   * Camp".
   */
  private static File peekBackupFolder(File root) {
    return new File(root.getParentFile(), BETA_BACKUP_PREFIX + D20.VERSION + " - " + root.getName());
  }

  private JCheckBox _checkBackup;

  @Override
  protected JComponent buildContent() {
    this._checkBackup = D20LF.F.increase(LAF.Check.dialog("Make a backup (recommended)"), 4.0f);
    this._checkBackup.setSelected(true);

    HTMLTooltip msg = new HTMLTooltip();
    msg.append("Disclaimer: This is a BETA version of D20PRO.");
    msg.br().br().append("Any or all game content created with the BETA may not be compatible with any future OR previous versions. You assume this risk by using the BETA.");
    msg.br().br().append("The code should be stable; however, you are strongly encouraged to either create a new installation or make a backup of your campaigns first.");
    msg.br().br().append("That said, please enjoy this advanced look at the next release. Please report any bugs here: http://gameapp.example/contact/");
    JLabel txt = LAF.Label.dialog(msg.conclude());
    txt.setOpaque(true);
    txt.setBorder(D20LF.Brdr.padded(4));
    txt.setBackground(D20LF.C.withAlpha(Color.BLACK, 63));

    JComponent content = LAF.Area.clear(0, 8);
    content.add(txt, BorderLayout.CENTER);
    content.add(LAF.Area.Floating.horizontal(this._checkBackup), BorderLayout.SOUTH);

    LivePanelOKCancelConstruct construct = new LivePanelOKCancelConstruct("Beta Test Warning", content, new YesAction(), new NoAction());
    return construct;
  }

  private class YesAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent ae) {
      // When checked, BackupTask copies the folder and resumes the launch itself. Otherwise an
      // empty backup folder with a readme is created so the warning does not return for this
      // campaign, and the launch resumes; failing to create it is only logged.
      boolean doBackup = _checkBackup.isSelected();
      if (doBackup)
        new BackupTask();
      else {
        try {
          CampaignBootstrap_DM campaign = _launchPanel.peekActiveCampaign();
          File backupFolder = peekBackupFolder(campaign);
          FileCommon.ensureFolderExists(backupFolder);
          dropReadme("The backup declined by User request.", backupFolder);
        } catch (Exception e) {
          lg.error("Failed to create empty backup folder", e);
        }
        _launchPanel.resumePostBetaBackup(true);
      }
    }
  }

  /**
   * Marks a campaign created under a beta with a readme at its backup path; once that folder
   * exists, isApplicable skips the warning for it.
   */
  static void recognizeCampaignCreated(File newCampaignDir) {
    if (D20.VERSION_IS_BETA)
      if (!isIgnoreBeta()) {
        lg.info("Recognizing new Campaign created for Beta");
        dropReadme("This Campaign was created with a Beta", peekBackupFolder(newCampaignDir));
      }
  }

  public class BackupTask extends AbstractPanelTask {
    public BackupTask() {
      super(BackupTask.class);
      startThread();
    }

    @Override
    protected void logic() {
      CampaignBootstrap_DM campaign = _launchPanel.peekActiveCampaign();
      File backupFolder = peekBackupFolder(campaign);

      try {
        accessWRP().accessBlockable().updateMessage("Backing up...");

        // On success the launch resumes with true. On failure an error is shown and the partial
        // copy is deleted, which leaves the launch waiting and brings the warning back next time.
        FileCommon.copyDirectory(campaign.getRoot(), backupFolder, true);

        dropReadme("The backup was created by User request. To re-enable, rename the containing folder to remove: " + BETA_BACKUP_PREFIX, backupFolder);

        _launchPanel.resumePostBetaBackup(true);
      } catch (Exception e) {
        D20LF.Dlg.showError(LivePanel_BetaBackup.this.accessWRP(), "Failed to make a backup", e);
        FileCommon.deleteEntireTree(backupFolder);
      }
    }
  }

  private static void dropReadme(String msg, File backupFolder) {
    try {
      // getBytes uses the platform default charset, and write failures are only logged at debug
      // level.
      FileCommon.writeDataToFile(msg.getBytes(), new File(backupFolder, "readme.txt"));
    } catch (Exception e) {
      lg.debug("Failed to drop readme", e);
    }
  }

  private class NoAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Declining creates no folder, so the warning appears again on the next launch.
      _launchPanel.resumePostBetaBackup(false);
    }
  }

  @Override
  protected void initialize() {// Do nothing
  }

}
