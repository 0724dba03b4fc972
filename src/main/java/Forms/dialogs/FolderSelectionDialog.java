package Forms.dialogs;

import Syncronization.Settings;

import java.util.ArrayList;

/**
 * Lists the mail file's folders with a check box each; OK writes the ticked ones to
 * settings.pendingFolders.
 */
public final class FolderSelectionDialog extends MainDialog {

  private static final long serialVersionUID = 1L;

  public FolderSelectionDialog(ArrayList<String> notesFolders, Settings settings) {
    super(null, "Select folders");
    throw new UnsupportedOperationException("[notes] FolderSelectionDialog");
  }
}
