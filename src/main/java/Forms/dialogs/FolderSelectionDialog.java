/*
 * Builds one check box per given Notes folder name, ticked when settings.pendingFolders already
 * holds that name. OK replaces pendingFolders with the ticked names in list order, and Cancel
 * closes without touching it.
 */
package Forms.dialogs;

import Syncronization.Settings;

import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the mail file's folders with a check box each, the ones in settings.pendingFolders
 * ticked. OK writes the ticked ones back to pendingFolders; Cancel leaves it.
 */
public final class FolderSelectionDialog extends MainDialog {

  private static final long serialVersionUID = 1L;

  /**
   * Kept in the order of notesFolders so OK can read each box's state back.
   */
  private final ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();

  public FolderSelectionDialog(ArrayList<String> notesFolders, Settings settings) {
    super(null, "Select folders");
    JPanel list = new JPanel();
    list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
    for (String folder : notesFolders) {
      // A null pendingFolders leaves every box unticked.
      JCheckBox box = new JCheckBox(folder, settings.pendingFolders != null && settings.pendingFolders.contains(folder));
      boxes.add(box);
      list.add(box);
    }

    JButton okButton = new JButton("OK");
    okButton.addActionListener(e -> {
      ArrayList<String> ticked = new ArrayList<String>();
      for (JCheckBox box : boxes) {
        if (box.isSelected()) {
          ticked.add(box.getText());
        }
      }
      // Replaces the whole list, so a pending folder missing from notesFolders is dropped.
      settings.pendingFolders = ticked;
      dispose();
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> dispose());
    layOut(new JScrollPane(list), okButton, cancelButton);
  }
}
