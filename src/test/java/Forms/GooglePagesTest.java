/*
 * Drives the Google pages of SettingsDialog against the configured Gmail account: verifying
 * credentials, listing folders and creating a new one. Dialogs.answering performs a click and
 * returns the message texts shown, optionally handing an opened window to a callback.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Dialogs.field;

import Forms.dialogs.CreateFolderDialog;

import Syncronization.Settings;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import testsupport.Dialogs;
import testsupport.Gmail;
import testsupport.StandInHome;

class GooglePagesTest {

  private StandIns standIns;
  private SettingsDialog dialog;

  @BeforeEach
  void setUp() throws Exception {
    standIns = StandIns.start(0, 0);
    StandInHome.create(standIns, "googleEmail=" + Gmail.ACCOUNT, "mailServer=Mail01/Acme",
        "mailDatabasePath=mail/jdoe.nsf");
    // The dialog is built on the event thread, as Swing requires.
    SwingUtilities.invokeAndWait(() -> dialog = new SettingsDialog(null));
  }

  @AfterEach
  void tearDown() {
    standIns.stop();
  }

  private void click(String button) {
    ((AbstractButton) field(dialog, button)).doClick();
  }

  @Test
  void verifyRefreshAndCreateFolderWorkOnTheGoogleAccount() throws Exception {
    // A successful check shows exactly this one message.
    assertEquals(Arrays.asList("Entered Google credentials are valid."), Dialogs.answering(() -> click("verifyGoogleButton")));

    // Refreshing shows no message; the folders land in folderComboBox.
    assertEquals(Arrays.asList(), Dialogs.answering(() -> click("refreshFoldersButton")));
    JComboBox<?> folders = field(dialog, "folderComboBox");
    List<Object> listed = new ArrayList<Object>();
    for (int i = 0; i < folders.getItemCount(); i++) {
      listed.add(folders.getItemAt(i));
    }
    // Nested folders are listed with a dot, as in "[Gmail].All Mail".
    assertTrue(listed.containsAll(Arrays.asList("Inbox", "[Gmail].All Mail")), listed.toString());

    // The callback types the new folder's name and presses the create dialog's default button.
    Dialogs.answering(() -> click("createFolderButton"), window -> {
      ((JTextField) field(window, "nameField")).setText("Archive");
      ((CreateFolderDialog) window).getRootPane().getDefaultButton().doClick();
    });
    assertEquals("Archive", folders.getSelectedItem());
    assertNotNull(standIns.gmail.folder(Gmail.ACCOUNT, "Archive"));
    // A new Settings reads the saved file, so the new folder was also stored as the target folder.
    assertEquals("Archive", new Settings().getTargetFolder());
  }
}
