package Forms.dialogs;

import Forms.SettingsDialog;

import Syncronization.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Lists the mail file's folders with a check box each, the ones in settings.pendingFolders
 * ticked. OK writes the ticked ones back to pendingFolders; Cancel leaves it.
 */
public final class FolderSelectionDialog extends MainDialog {

  private static final long serialVersionUID = 1L;

  private final ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();

  public FolderSelectionDialog(ArrayList<String> notesFolders, Settings settings) {
    super(null, "Select folders");
    setIconImages(SettingsDialog.loadAppIcons());
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    JPanel list = new JPanel();
    list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
    for (String folder : notesFolders) {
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
      settings.pendingFolders = ticked;
      dispose();
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> dispose());

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    JPanel content = new JPanel(new BorderLayout(0, 10));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(new JScrollPane(list), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    getRootPane().setDefaultButton(okButton);
  }
}
