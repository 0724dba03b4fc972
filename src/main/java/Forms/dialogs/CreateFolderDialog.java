package Forms.dialogs;

import Syncronization.Settings;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name of a new Google folder and its parent, chosen from the Google folders
 * already listed. The name starts as the default target folder.
 */
public final class CreateFolderDialog extends MainDialog {

  private static final long serialVersionUID = 1L;

  private static final String NO_PARENT = "(none)";

  public boolean confirmed = false;

  private final JTextField nameField;
  private final JComboBox<String> parentBox = new JComboBox<String>();
  private final String[] folders;

  public CreateFolderDialog(Window owner, Settings settings, Settings defaults) {
    super(owner, "Create folder");
    folders = settings.getGoogleFolders();
    parentBox.addItem(NO_PARENT);
    for (String folder : folders) {
      parentBox.addItem(folder.substring(0, folder.indexOf('|')));
    }
    nameField = new JTextField(defaults.getTargetFolder(), 20);

    JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
    fields.add(new JLabel("Folder name:"));
    fields.add(nameField);
    fields.add(new JLabel("Parent folder:"));
    fields.add(parentBox);

    JButton okButton = new JButton("OK");
    okButton.addActionListener(e -> {
      if (getFolderName().isEmpty()) {
        JOptionPane.showMessageDialog(this, "Enter folder name.", "Warning", JOptionPane.WARNING_MESSAGE);
        return;
      }
      confirmed = true;
      dispose();
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> dispose());
    layOut(fields, okButton, cancelButton);
  }

  public String getFolderName() {
    return nameField.getText().trim();
  }

  /** The full name of the parent folder; empty for a top-level folder */
  public String getParentFolder() {
    int index = parentBox.getSelectedIndex();
    return index <= 0 ? "" : folders[index - 1].substring(folders[index - 1].indexOf('|') + 1);
  }
}
