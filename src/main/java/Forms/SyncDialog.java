package Forms;

import Forms.dialogs.MainDialog;

import Syncronization.Settings;

import Utils.CommonUtils;

import java.awt.GridLayout;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About window: the program's name and version, Java and the system, the licence state as the
 * Activation page says it, and when mail and contacts were last synced (or that a sync is running).
 */
public final class SyncDialog extends MainDialog {

  private static final long serialVersionUID = 1L;

  /**
   * @param syncRunning A synchronization is running now
   */
  public SyncDialog(SettingsDialog owner, Settings settings, boolean syncRunning) {
    super(owner, "About " + AppInfo.NAME);
    JLabel licence = new JLabel();
    SettingsDialog.updateActivationLabel(settings, licence);
    JPanel lines = new JPanel(new GridLayout(0, 1, 0, 4));
    lines.add(new JLabel(AppInfo.NAME + " " + AppInfo.VERSION));
    lines.add(new JLabel(AppInfo.describe(true, true).substring(AppInfo.NAME.length() + AppInfo.VERSION.length() + 3)));
    lines.add(licence);
    if (syncRunning) {
      lines.add(new JLabel("Synchronization is running."));
    }
    else {
      lines.add(new JLabel("Last mail sync: " + describe(settings.getLastMailSyncTime(), settings)));
      lines.add(new JLabel("Last contacts sync: " + describe(settings.getLastContactsSyncTime(), settings)));
    }

    JButton closeButton = new JButton("Close");
    closeButton.addActionListener(e -> dispose());
    layOut(lines, closeButton);
  }

  private static String describe(Date time, Settings settings) {
    return time.getTime() <= settings.minDate.getTime() ? "never" : CommonUtils.formatDate(time);
  }
}
