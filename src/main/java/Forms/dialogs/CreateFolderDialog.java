package Forms.dialogs;

import Syncronization.Settings;

import java.awt.Window;

/**
 * Asks for the name of a new Google folder and its parent.
 */
public final class CreateFolderDialog extends MainDialog {

  private static final long serialVersionUID = 1L;

  public boolean confirmed = false;

  public CreateFolderDialog(Window owner, Settings settings, Settings defaults) {
    super(owner, "Create folder");
    throw new UnsupportedOperationException("[imap] CreateFolderDialog");
  }

  public String getFolderName() {
    throw new UnsupportedOperationException("[imap] CreateFolderDialog");
  }

  public String getParentFolder() {
    throw new UnsupportedOperationException("[imap] CreateFolderDialog");
  }
}
