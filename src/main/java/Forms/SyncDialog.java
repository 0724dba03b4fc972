package Forms;

import Forms.dialogs.MainDialog;

import Syncronization.Settings;

/**
 * The About window.
 */
public final class SyncDialog extends MainDialog {

  private static final long serialVersionUID = 1L;

  public SyncDialog(SettingsDialog owner, Settings settings, boolean modal) {
    super(owner, "About");
    throw new UnsupportedOperationException("[licence] SyncDialog");
  }
}
